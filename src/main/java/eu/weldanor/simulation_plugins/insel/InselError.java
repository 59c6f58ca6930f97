package eu.weldanor.simulation_plugins.insel;

import java.io.IOException;

/**
 * Signals an INSEL run that failed; the message holds what INSEL printed.
 */
public class InselError extends IOException {

    public InselError(String message) {
        super(message);
    }
}
