/*
 * Serializes values to indented JSON text through one shared Jackson mapper configured when the
 * class loads.
 */
package com.lanretro.lib.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.UncheckedIOException;

public final class Json {

    private Json() {}

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Gives indented JSON text of maps, lists, sets, strings and numbers.
     */
    public static String format(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // The failure is rethrown unchecked, so callers need not handle a checked exception.
            throw new UncheckedIOException(e);
        }
    }
}
