/*
 * Sorts MpAppHisV objects by ascending seqNo, with the long difference narrowed to int.
 */
package com.dorlaria.utils;

import com.dorlaria.beans.gen.MpAppHisV;

import java.util.Comparator;

public class SortComparator implements Comparator {
    public int compare(Object o, Object o1) {
        MpAppHisV appHisV1 = (MpAppHisV) o;
        MpAppHisV appHisV2 = (MpAppHisV) o1;
        return (int) (appHisV1.seqNo - appHisV2.seqNo);
    }
}
