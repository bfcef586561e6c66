/*
 * Builds a two-button dialog entirely in code: a centred message sits above a row where the left
 * and right buttons share the width. The setters return the dialog, so calls can be chained before
 * show(). The left action is stored and runs only when that button is clicked.
 */
package com.bririvan.sdk.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A question with two answers: the left one runs its action, the right one just closes.
 */
public class CustomDialog extends Dialog {
    public final TextView messageView;
    public final TextView leftView;
    public final TextView rightView;
    private Runnable leftAction;

    public CustomDialog(Activity activity) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(activity);
        leftView = new TextView(activity);
        rightView = new TextView(activity);
        // Zero width with weight 1 on both buttons makes them split the row evenly, whatever the
        // length of their text.
        buttons.addView(leftView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(rightView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        setContentView(root);
        // The action runs before dismiss. With a null action the click still dismisses, so calling
        // setLeftClickListener is optional.
        leftView.setOnClickListener(v -> {
            if (leftAction != null) {
                leftAction.run();
            }
            dismiss();
        });
        rightView.setOnClickListener(v -> dismiss());
    }

    public CustomDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public CustomDialog setRightText(String text) {
        rightView.setText(text);
        return this;
    }

    public CustomDialog setLeftClickListener(String text, Runnable action) {
        leftView.setText(text);
        // The field is read at click time, so an action set after construction still takes effect.
        leftAction = action;
        return this;
    }
}
