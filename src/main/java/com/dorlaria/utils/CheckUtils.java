package com.dorlaria.utils;

import java.util.List;

public class CheckUtils {
    /** True when the list holds at least one element. */
    public static boolean checkIfListValid(List<?> list) {
        return list != null && !list.isEmpty();
    }

    /** True when the text is a whole number that fits a long. */
    public static boolean isLong(String text) {
        if (text == null) {
            return false;
        }
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
