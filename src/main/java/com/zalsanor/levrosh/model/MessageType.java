/*
 * Gives each message kind a fixed number from 1 to 7, read by getValue; getByValue scans values()
 * for the number and throws IllegalArgumentException for any other, such as 0 or 8.
 */
package com.zalsanor.levrosh.model;

public enum MessageType {
    BVP(1),
    TGSR(2),
    TTEMP(3),
    TRESP(4),
    BPHEG(5),
    PRES(6),
    SESSION_EVENT(7);

    private int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MessageType getByValue(final int value) {
        for (MessageType t: values()) {
            if (t.value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("No message type defined with value " + value);
    }
}
