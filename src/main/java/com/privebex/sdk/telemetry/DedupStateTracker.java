package com.privebex.sdk.telemetry;

/** 状态去重：相邻同 state+errorCode 不重复上报（对象锁）。 */
final class DedupStateTracker {
    interface StateSink { void onStateChanged(String state, int httpStatus, String errorCode); }

    private final StateSink sink;
    private String lastState;
    private String lastErrorCode;

    DedupStateTracker(StateSink sink) { this.sink = sink; }

    /**
     * Null and "" are treated as the same state or code. httpStatus is not compared, so a change
     * in it alone is not reported. The sink runs while the lock is held. Returns true only when
     * the sink was called.
     */
    synchronized boolean updateState(String state, int httpStatus, String errorCode) {
        String safeState = state == null ? "" : state;
        String safeError = errorCode == null ? "" : errorCode;
        if (safeState.equals(lastState) && safeError.equals(lastErrorCode)) return false;
        lastState = safeState;
        lastErrorCode = safeError;
        if (sink != null) sink.onStateChanged(safeState, httpStatus, safeError);
        return true;
    }
}
