// Plain stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map), which can't be had here: something drawn
// on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
