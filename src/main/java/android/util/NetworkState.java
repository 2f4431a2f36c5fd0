package android.util;

import java.net.InetAddress;

/**
 * The network the call layer is told about: its type, the local address and the MAC.
 * NO_NETWORK stands for none.
 */
public class NetworkState {
    public static final int TYPE_NONE = -1;
    public static final NetworkState NO_NETWORK = new NetworkState(TYPE_NONE, null, null);

    public final int mType;
    public final InetAddress mAddress;
    public final String mMac;

    public NetworkState(int type, InetAddress address, String mac) {
        mType = type;
        mAddress = address;
        mMac = mac;
    }

    @Override
    public String toString() {
        return "NetworkState{type=" + mType + ", address=" + mAddress + ", mac=" + mMac + "}";
    }
}
