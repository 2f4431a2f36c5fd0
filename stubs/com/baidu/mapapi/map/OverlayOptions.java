// Plain stand-in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi.map), which can't be had here.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
