// Stand-in for LovelyDialog's standard dialog, which no registry here serves: a framework AlertDialog
// whose top, in the top colour, holds the icon and the title; up to three buttons, tinted, run their
// listeners and close it.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

/**
 * Builds and shows a framework AlertDialog from the values given to its chained setters, with a
 * coloured custom title and up to three buttons.
 */
public class LovelyStandardDialog {
    public enum ButtonLayout { HORIZONTAL, VERTICAL }

    private static final int[] WHICH = {
        DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL
    };

    private final Context context;
    private int topColor = Color.DKGRAY;
    private int iconRes;
    private CharSequence title;
    private CharSequence message;
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final View.OnClickListener[] listeners = new View.OnClickListener[3];
    private final int[] buttonColors = new int[3];

    /**
     * The button layout is ignored in this stub, so the buttons sit wherever AlertDialog places
     * them, unlike LovelyDialog, which stacks them for VERTICAL.
     */
    public LovelyStandardDialog(Context context, ButtonLayout buttonLayout) {
        this.context = context;
    }

    public LovelyStandardDialog setTopColorRes(int colorRes) {
        topColor = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public LovelyStandardDialog setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public LovelyStandardDialog setTitle(int titleRes) {
        title = context.getString(titleRes);
        return this;
    }

    public LovelyStandardDialog setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public LovelyStandardDialog setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setButton(0, textRes, listener);
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setButton(1, textRes, listener);
    }

    public LovelyStandardDialog setNeutralButton(int textRes, View.OnClickListener listener) {
        return setButton(2, textRes, listener);
    }

    public LovelyStandardDialog setPositiveButtonColorRes(int colorRes) {
        buttonColors[0] = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public LovelyStandardDialog setNeutralButtonColorRes(int colorRes) {
        buttonColors[2] = ContextCompat.getColor(context, colorRes);
        return this;
    }

    private LovelyStandardDialog setButton(int index, int textRes, View.OnClickListener listener) {
        buttonTexts[index] = context.getString(textRes);
        listeners[index] = listener;
        return this;
    }

    public AlertDialog show() {
        TextView top = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        top.setPadding(padding, padding, padding, padding);
        top.setCompoundDrawablePadding(padding);
        top.setBackgroundColor(topColor);
        top.setTextColor(Color.WHITE);
        top.setTextSize(20);
        top.setText(title);
        top.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

        AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(top).setMessage(message).create();
        for (int i = 0; i < 3; i++) {
            if (buttonTexts[i] == null) continue;
            View.OnClickListener listener = listeners[i];
            dialog.setButton(WHICH[i], buttonTexts[i], (shown, which) -> {
                if (listener != null) listener.onClick(((AlertDialog) shown).getButton(which));
            });
        }
        dialog.show();
        for (int i = 0; i < 3; i++) {
            if (buttonTexts[i] != null && buttonColors[i] != 0) dialog.getButton(WHICH[i]).setTextColor(buttonColors[i]);
        }
        return dialog;
    }
}
