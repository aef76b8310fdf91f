package com.privebex.sdk.core;

/**
 * Builds the JSON payload of a log entry; values go through {@link Json} escaping.
 */
abstract class LogEntryJson {

    /**
     * A null message is written as an empty string; level and tag pass to Json unchanged.
     */
    static String build(String level, String tag, String message) {
        return Json.object()
                .put("level", level)
                .put("tag", tag)
                .put("message", message == null ? "" : message)
                .toString();
    }
}
