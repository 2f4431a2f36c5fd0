package com.dorlaria.app;

/** Switches of optional app features. */
public class AppConfigConstance {
    /** Audio and video calls between users. */
    public static boolean isOpenAgora = true;
    /** A declined app upgrade is still downloaded in the background. */
    public static boolean isWifiLoadApp = false;
    /** The caller's name and department over the screen when a colleague's number rings. */
    public static boolean isIncomingToast = true;
    /** Own single-chat messages show whether the peer has read them. */
    public static boolean isSingleChatMsgRead = true;
    /** The image viewer looks for a QR code in the image shown and offers to follow it. */
    public static boolean isQRCodeImgDroid = true;
}
