package com.dorlaria.chat.interfaces;

import android.view.View;

/**
 * Lets a toolbar app put its own view in place of the chat screen's input bar, and give the bar back.
 */
public interface IITBActionClickListener {
    /** Shows the input bar again. */
    void resetLayout();

    /** Shows {@code view} in place of the input bar; {@code hidePanel}: the toolbar panel closes too. */
    void changeItbLayout(View view, boolean hidePanel);
}
