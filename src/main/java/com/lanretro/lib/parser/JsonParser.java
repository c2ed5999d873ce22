package com.lanretro.lib.parser;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public final class JsonParser {

    private JsonParser() {}

    /**
     * Text after the first value fails the parse, so {"a":1} trailing is rejected instead of read
     * as {"a":1}.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    /**
     * Returns the value of one whole JSON text as maps, lists, strings, numbers, booleans or null.
     */
    public static Object parse(String text) throws JsonParseException {
        try {
            return MAPPER.readValue(text, Object.class);
        } catch (IOException e) {
            throw new JsonParseException("Not one JSON value", e);
        }
    }
}
