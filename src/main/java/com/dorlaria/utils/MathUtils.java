/*
 * Formats a double through one shared NumberFormat capped at the given fraction digits; for
 * example, 3.14159 with 2 gives "3.14".
 */
package com.dorlaria.utils;

import java.text.NumberFormat;

public class MathUtils {
    static  NumberFormat numberFormat = NumberFormat.getInstance();
    public static  String double2string(double value,int maxFractionDigits){
        numberFormat.setMaximumFractionDigits(maxFractionDigits);
        return numberFormat.format(value);
    }
}
