package com.lanretro.elff.parser;

import java.util.Map;

/**
 * One parsed ELFF log entry: the directives in force when it was read, the line itself, and its
 * fields by name.
 */
public class Entry {

    private final Map<String, String> directives;

    private final String rawLine;

    private final Map<String, String> entryMap;

    /**
     * The maps are kept as given, not copied, so later changes by the caller show through the
     * getters.
     */
    public Entry(Map<String, String> directives, String rawLine, Map<String, String> entryMap) {
        this.directives = directives;
        this.rawLine = rawLine;
        this.entryMap = entryMap;
    }

    public Map<String, String> getDirectives() {
        return directives;
    }

    public String getRawLine() {
        return rawLine;
    }

    public Map<String, String> getEntryMap() {
        return entryMap;
    }
}
