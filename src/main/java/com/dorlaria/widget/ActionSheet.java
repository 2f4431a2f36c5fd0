/*
 * The Builder collects the titles, the tag, the outside-touch flag and the listener. show() puts
 * the first three into the fragment arguments, sets the listener directly on the fragment field,
 * and shows the fragment. onCreateDialog reads the arguments back and builds a vertical white
 * LinearLayout of plain Buttons inside a full-width window anchored to the bottom. The cancelled
 * flag starts true, and only a click on an other-button clears it, so onDismiss reports false
 * after such a click and true after cancel, an outside touch or any other dismissal.
 */
package com.dorlaria.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A sheet of buttons from the bottom of the screen: the other buttons (index 0, 1, ... in the listener) and a
 * cancel button. Built with {@link #createBuilder}; its fragment tag is the builder's tag.
 */
public class ActionSheet extends DialogFragment {
    /**
     * Argument keys; show() writes them, and onCreateDialog and changeItems read them.
     */
    private static final String ARG_CANCEL = "cancel";
    private static final String ARG_OTHERS = "others";
    private static final String ARG_OUTSIDE = "outside";

    private ActionSheetListener listener;
    /**
     * Stays true unless an other-button was clicked; this is the isCancle value passed to the
     * listener's onDismiss.
     */
    private boolean cancelled = true;
    /**
     * Set in onCreateDialog; it is null before that, which changeItems checks.
     */
    private LinearLayout sheet;

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancle);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet = new LinearLayout(getActivity());
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        // The other buttons are added first and the cancel button last, so cancel sits at the
        // bottom.
        addButtons(args.getStringArray(ARG_OTHERS), args.getString(ARG_CANCEL));
        dialog.setContentView(sheet);
        // Comes from the builder, where it defaults to false.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_OUTSIDE));
        Window window = dialog.getWindow();
        // Bottom gravity plus MATCH_PARENT width make the sheet span the screen's bottom edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /** Replaces the other buttons of the sheet (shown, or not yet shown; a dismissed sheet stays as it was) by these. */
    public void changeItems(String[] titles) {
        Bundle args = getArguments();
        // The titles are stored in the arguments first, so a dialog created later is built with
        // them.
        args.putStringArray(ARG_OTHERS, titles);
        // removeAllViews also drops the cancel button, so addButtons re-adds it after the new
        // titles.
        if (sheet != null && getActivity() != null) {
            sheet.removeAllViews();
            addButtons(titles, args.getString(ARG_CANCEL));
        }
    }

    private void addButtons(String[] others, String cancel) {
        // Null titles leave only the cancel button.
        for (int i = 0; others != null && i < others.length; i++) {
            final int index = i;
            sheet.addView(button(others[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared before dismiss() so that onDismiss reports false for this click.
                    cancelled = false;
                    dismiss();
                    if (listener != null) {
                        listener.onOtherButtonClick(ActionSheet.this, index);
                    }
                }
            }));
        }
        sheet.addView(button(cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves cancelled true, so the listener sees a cancel.
                dismiss();
            }
        }));
    }

    private Button button(String title, View.OnClickListener onClick) {
        Button button = new Button(getActivity());
        button.setText(title);
        button.setOnClickListener(onClick);
        return button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The fragment's own dismissal runs first; the listener is told afterwards.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss(this, cancelled);
        }
    }

    public static class Builder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private String cancelButtonTitle;
        private String[] otherButtonTitles;
        /**
         * Used when setTag is never called, so two sheets shown without tags share this tag.
         */
        private String tag = "actionSheet";
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        public Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelButtonTitle = title;
            return this;
        }

        /**
         * The resource id is resolved at once through the builder's context.
         */
        public Builder setCancelButtonTitle(int strId) {
            return setCancelButtonTitle(context.getString(strId));
        }

        public Builder setOtherButtonTitles(String... titles) {
            otherButtonTitles = titles;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet();
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL, cancelButtonTitle);
            args.putStringArray(ARG_OTHERS, otherButtonTitles);
            args.putBoolean(ARG_OUTSIDE, cancelableOnTouchOutside);
            sheet.setArguments(args);
            // The listener goes on the field, not into the arguments.
            sheet.listener = listener;
            // Shown through the builder's FragmentManager under the builder's tag.
            sheet.show(fragmentManager, tag);
            return sheet;
        }
    }
}
