package com.dorlaria.utils;

/**
 * One switch shared by the screens' views: while a tap is being handled, further taps are turned away (the chat
 * rows set it off on a tap and on again a moment later, so a quick double tap opens one screen).
 */
public class ClickControl {
    private static final ClickControl instance = new ClickControl();
    private volatile boolean clickable = true;

    public static ClickControl getInstance() {
        return instance;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
