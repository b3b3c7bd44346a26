/*
 * Holds eight public static final int values named only by index; as compile-time constants they
 * are inlined into any class that refers to them.
 */
package com.google.zxing.pdf417.encoder.constants;

public final class EncoderConstants {
    public static final int CONSTANT_1 = -293391806;
    public static final int CONSTANT_2 = -1666598860;
    public static final int CONSTANT_3 = -1431552008;
    public static final int CONSTANT_4 = 1920259931;
    public static final int CONSTANT_5 = -1031261841;
    public static final int CONSTANT_6 = -2138524456;
    public static final int CONSTANT_7 = -173520941;
    public static final int CONSTANT_8 = -16788866;
}
