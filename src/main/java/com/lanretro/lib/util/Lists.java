/*
 * Builds a fixed-size list backed by the given array of items.
 */
package com.lanretro.lib.util;

import java.util.Arrays;
import java.util.List;

public final class Lists {

    private Lists() {}

    @SafeVarargs
    public static <T> List<T> of(T... items) {
        return Arrays.asList(items);
    }
}
