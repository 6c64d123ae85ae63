/*
 * Session event types, each carrying the integer code written into event messages; getByValue maps
 * a code back to its constant and throws IllegalArgumentException for any other code, such as 0.
 */
package com.zalsanor.levrosh.model;

public enum SessionEventType {
    SESSION_STARTED(1),
    SESSION_FINISHED(9999);

    private int value;

    SessionEventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SessionEventType getByValue(final int value) {
        for (SessionEventType t: values()) {
            if (t.value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("No session event type defined with value " + value);
    }
}
