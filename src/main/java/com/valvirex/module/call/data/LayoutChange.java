package com.valvirex.module.call.data;

import java.util.ArrayList;

/**
 * A layout report of the call layer (bus message 3025): the flags and the participants' layout.
 */
public class LayoutChange {
    public final boolean video;
    public final boolean content;
    public final boolean mixMode;
    public final int nodeCount;
    public final ArrayList<SDKLayoutInfo> layoutInfos;

    public LayoutChange(boolean video, boolean content, boolean mixMode, int nodeCount, ArrayList<SDKLayoutInfo> layoutInfos) {
        this.video = video;
        this.content = content;
        this.mixMode = mixMode;
        this.nodeCount = nodeCount;
        this.layoutInfos = layoutInfos;
    }
}
