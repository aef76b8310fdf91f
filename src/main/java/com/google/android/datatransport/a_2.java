package com.google.android.datatransport;

/**
 * Immutable Event value: the code may be null, but payload and priority never are.
 */
final class a_2 extends Event {
    private final Integer a;
    private final Object b;
    private final Priority c;

    /**
     * Payload is checked before priority, so with both null the message names payload.
     */
    a_2(Integer code, Object payload, Priority priority) {
        this.a = code;
        if (payload != null) {
            this.b = payload;
            if (priority != null) {
                this.c = priority;
                return;
            }
            throw new NullPointerException("Null priority");
        } else {
            throw new NullPointerException("Null payload");
        }
    }

    public Integer getCode() {
        return this.a;
    }

    public Object getPayload() {
        return this.b;
    }

    public Priority getPriority() {
        return this.c;
    }

    public String toString() {
        return "Event{code=" + this.a + ", payload=" + this.b + ", priority=" + this.c + "}";
    }

    /**
     * Compares through the getters, so it can equal any Event implementation with matching fields.
     */
    public boolean equals(Object o) {
        boolean result = true;
        if (o == this) {
            return true;
        }
        if (o instanceof Event) {
            Event that = (Event) o;
            if ((this.a == null ? that.getCode() == null : this.a.equals(that.getCode())) && this.b.equals(that.getPayload()) && this.c.equals(that.getPriority())) {
                return result;
            }
        }
        result = false;
        return result;
    }

    public int hashCode() {
        // Multiply-xor with 1000003; a null code hashes as 0, matching the null handling in
        // equals.
        return ((((((this.a == null ? 0 : this.a.hashCode()) ^ 1000003) * 1000003) ^ this.b.hashCode()) * 1000003) ^ this.c.hashCode());
    }
}
