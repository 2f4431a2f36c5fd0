/*
 * Logging helpers that write a HashMap's entries and the display metrics of a Context to the log
 * under one tag.
 */
package com.dorlaria.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

public class PrintUtils {
    public static final String TAG = "PrintUtils";
    public static void printHashMap(HashMap map){
        // Keys are read as String from a raw map, so a map with other key types throws
        // ClassCastException in the loop.
        Set<String> set  = map.keySet();
        for(String key:set){
            Log.i(TAG,"key="+key);
            Log.i(TAG,"value="+map.get(key));
        }
    }
    public static void printBaseInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        StringBuffer sb = new StringBuffer();
        sb.append(" heightPixels:" + dm.heightPixels);
        sb.append("  widthPixels:" + dm.widthPixels);
        sb.append(" xdpi:" + (dm.xdpi) );
        sb.append(" ydpi:" + dm.ydpi );
        sb.append(" density:" + dm.density );
        sb.append(" densityDpi:" + (float)dm.densityDpi);
        sb.append(" scaledDensity:" + dm.scaledDensity);
        Log.i(TAG, sb.toString());
    }
}
