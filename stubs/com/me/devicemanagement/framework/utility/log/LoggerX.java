// Stand-in for the maker's utility library: logger over java.util.logging.
package com.me.devicemanagement.framework.utility.log;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thin wrapper over the java.util.logging logger of the given name.
 */
public class LoggerX {
    private final Logger logger;

    public LoggerX(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void severe(String message) {
        logger.severe(message);
    }

    /**
     * The supplier is called only when FINE is loggable.
     */
    public void fine(Supplier<String> message) {
        logger.fine(message);
    }

    /**
     * Logs at SEVERE with the stack trace.
     */
    public void exception(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public boolean isDebugLevel() {
        return logger.isLoggable(Level.FINE);
    }
}
