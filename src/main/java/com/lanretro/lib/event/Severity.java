/*
 * Ranks event severity, each level carrying a fixed integer value.
 */
package com.lanretro.lib.event;

public enum Severity {

    Info(1),
    Warning(2);

    public final int value;

    Severity(int value) {
        this.value = value;
    }
}
