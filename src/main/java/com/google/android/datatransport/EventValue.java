/*
 * Value type for an Event holding an optional code plus a required payload and priority, with
 * toString, equals and hashCode all computed from those three values.
 */
package com.google.android.datatransport;

/**
 * Immutable Event value: the code may be null, but payload and priority never are.
 */
final class EventValue extends Event {
    private final Integer code;
    private final Object payload;
    private final Priority priority;

    /**
     * Payload is checked before priority, so with both null the message names payload.
     */
    EventValue(Integer code, Object payload, Priority priority) {
        this.code = code;
        if (payload != null) {
            this.payload = payload;
            if (priority != null) {
                this.priority = priority;
                return;
            }
            throw new NullPointerException("Null priority");
        } else {
            throw new NullPointerException("Null payload");
        }
    }

    public Integer getCode() {
        return this.code;
    }

    public Object getPayload() {
        return this.payload;
    }

    public Priority getPriority() {
        return this.priority;
    }

    public String toString() {
        return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + "}";
    }

    /**
     * Compares through the getters, so it can equal any Event implementation with matching fields.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Event) {
            Event that = (Event) o;
            // A null code equals only a null code. Payload and priority cannot be null here
            // because the constructor rejects them, so their equals is called directly.
            if ((this.code == null ? that.getCode() == null : this.code.equals(that.getCode())) && this.payload.equals(that.getPayload()) && this.priority.equals(that.getPriority())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The arithmetic is int and wraps on overflow. For a null code the first step is (0 ^ 1000003)
     * * 1000003; then the payload hash and the priority hash are folded in the same way.
     */
    public int hashCode() {
        // Multiply-xor with 1000003; a null code hashes as 0, matching the null handling in
        // equals.
        return ((((((this.code == null ? 0 : this.code.hashCode()) ^ 1000003) * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode());
    }
}
