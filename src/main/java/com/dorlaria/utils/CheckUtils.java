package com.dorlaria.utils;

import java.util.List;

public class CheckUtils {
    /** True when the list holds at least one element. */
    public static boolean checkIfListValid(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
