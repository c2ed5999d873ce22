package com.lanretro.collector.common;

import java.util.Map;
import java.util.function.Supplier;

public class CollectorSettings {

    private final boolean sendOriginalData;

    /**
     * @param sendOriginalData whether the original data goes out with each event
     */
    public CollectorSettings(boolean sendOriginalData) {
        this.sendOriginalData = sendOriginalData;
    }

    /**
     * Adds the unused fields, when there are any, and the original data, only when the setting is
     * on. The supplier is not called otherwise.
     */
    public void enrichEvent(Map<String, Object> event, Supplier<Map<String, Object>> originalData,
            Map<String, Object> unusedData) {
        // A null or empty unused map adds no key.
        if (unusedData != null && !unusedData.isEmpty()) {
            event.put("unused_data", unusedData);
        }
        if (sendOriginalData) {
            // The supplier is called only here, so the original data costs nothing when the
            // setting is off.
            event.put("original_data", originalData.get());
        }
    }
}
