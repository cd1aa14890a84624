/*
 * Checked exception carrying only a message, which ProfileParser fills with the problem found.
 */
package com.velrolio.sdk.classes.core;

/**
 * Raised by ProfileParser for configuration text it cannot read.
 */
public class ConfigParseError extends Exception {
    public ConfigParseError(String message) {
        super(message);
    }
}
