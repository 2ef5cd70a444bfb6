package com.dortarix.stagingsdk.service;

/**
 * Thrown by a command that fails. It travels to SDK clients inside NamedException as a
 * Serializable.
 */
public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
