package com.dortarix.staging.data;

/**
 * Thrown when a script names a command, by "cmd" or by id, that the catalogue does not hold.
 */
public class CommandNotFoundException extends Exception {
    public CommandNotFoundException(String message) {
        super(message);
    }
}
