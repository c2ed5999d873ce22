package com.lanretro.lib.msg;

import java.util.Map;

public final class Message {

    private Message() {}

    /**
     * Gives a JSON object value back as a map. Anything else fails with ClassCastException.
     */
    public static Map<?, ?> cast(Object object) {
        // A null argument comes back as null instead of failing.
        return (Map<?, ?>) object;
    }
}
