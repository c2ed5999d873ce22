/*
 * Checked exception, with its cause, for text that is not one JSON value.
 */
package com.lanretro.lib.parser;

public class JsonParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
