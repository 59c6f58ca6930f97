package eu.weldanor.weather.processing;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InselWeatherProcessingTest {

    @TempDir
    Path dir;

    @Test
    void writesHourlyWeatherFile() throws IOException {
        Path file = dir.resolve("weather.dat");
        InselWeatherProcessing.writeInselHourlyWeatherFile(WeatherProcessingTest.hourlyDataSet(false, -3.25, null, null),
                file);
        List<String> lines = Files.readAllLines(file);
        assertEquals(8760, lines.size());
        assertEquals("0\t0\t-3.25", lines.get(0));
        assertEquals("500\t250\t-3.25", lines.get(24 + 11));
    }
}
