/*
 * Holds string keys for a range minimum, a range maximum and a sample count.
 */
package com.zalsanor.levrosh.utils;

public class LevroshConstant {
    public static final String MIN_RANGE = "minrange";
    public static final String MAX_RANGE = "maxrange";
    public static final String SAMPLES_COUNT = "samplescount";
}
