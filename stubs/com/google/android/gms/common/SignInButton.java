// Stand-in for play-services-base's com.google.android.gms.common.SignInButton: a FrameLayout
// holding one Button ("Sign in", or "Sign in with Google" at SIZE_WIDE). Clicks on the inner
// button, or on the frame itself, reach the app's listener with the SignInButton as the view.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout implements View.OnClickListener {

    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;

    private Button button;
    private View.OnClickListener listener;

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        button = new Button(context);
        button.setOnClickListener(this);
        addView(button, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setSize(SIZE_STANDARD);
    }

    /**
     * Any size other than SIZE_WIDE shows "Sign in", so SIZE_ICON_ONLY (2) still shows text here,
     * where the real button shows only the icon.
     */
    public final void setSize(int buttonSize) {
        if (buttonSize == SIZE_WIDE) {
            button.setText("Sign in with Google");
        } else {
            button.setText("Sign in");
        }
    }

    @Override
    public final void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
        super.setOnClickListener(listener == null ? null : this);
    }

    @Override
    public final void onClick(View view) {
        if (listener != null) {
            listener.onClick(this);
        }
    }
}
