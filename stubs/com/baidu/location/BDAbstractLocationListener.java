// Plain stand-in for the Baidu location SDK's BDAbstractLocationListener (com.baidu.location), which can't be had
// here.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
