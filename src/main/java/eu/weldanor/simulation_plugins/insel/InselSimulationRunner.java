package eu.weldanor.simulation_plugins.insel;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Fills INSEL model templates with Velocity and runs them with the INSEL command-line program
 * ("insel" on the PATH).
 */
public abstract class InselSimulationRunner {
    private static final Logger LOGGER = Logger.getLogger(InselSimulationRunner.class.getName());

    /**
     * Reads the template "templates/templateName" beside the caller class, writes it filled with
     * the parameters to modelFile and runs INSEL on it.
     *
     * @throws InselError if INSEL exits with an error
     */
    public static void generateModelAndRunInsel(Class<?> caller, String templateName, Map<String, Object> parameters,
                                                Path modelFile) throws IOException {
        try (Reader template = new InputStreamReader(caller.getResourceAsStream("templates/" + templateName),
                StandardCharsets.UTF_8);
             Writer model = Files.newBufferedWriter(modelFile)) {
            new VelocityEngine().evaluate(new VelocityContext(parameters), model, templateName, template);
        }
        Process insel = new ProcessBuilder("insel", modelFile.toString()).redirectErrorStream(true).start();
        String output = new String(insel.getInputStream().readAllBytes());
        try {
            if (insel.waitFor() != 0) {
                throw new InselError("INSEL failed on " + templateName + ":\n" + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InselError("INSEL run interrupted: " + templateName);
        }
        LOGGER.fine(output);
    }
}
