package com.valvirex.util;

/**
 * Booleans carried as ints on the bus: 0 is false, anything else true.
 */
public class Booleans {
    public static boolean i2b(int value) {
        return value != 0;
    }

    public static int b2i(boolean value) {
        return value ? 1 : 0;
    }
}
