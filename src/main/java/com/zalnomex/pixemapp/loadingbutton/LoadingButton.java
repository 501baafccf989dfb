/*
 * A FrameLayout that stacks a centred TextView and a hidden indeterminate ProgressBar over a
 * rounded GradientDrawable background. showLoading and hideLoading swap which child is visible.
 * The colour setters store their value and rebuild the background through updateBackground, which
 * draws the shadow colour as a 2 dp stroke around the button colour. Initial text comes from
 * android:text in the layout XML.
 */
package com.zalnomex.pixemapp.loadingbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A rounded button whose text can be swapped for a spinning indicator while work is pending.
 * The shadow is drawn as a border in the shadow colour around the button colour.
 */
public class LoadingButton extends FrameLayout {

    private final TextView mTextView;
    private final ProgressBar mProgressBar;
    private final GradientDrawable mBackground = new GradientDrawable();
    private int mButtonColor = Color.WHITE;
    /**
     * Transparent by default, so no border shows until a shadow colour is set.
     */
    private int mShadowColor = Color.TRANSPARENT;
    private boolean mShadowEnabled = true;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so the layout itself receives clicks and the pressed state.
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        // An 8 dp radius converted to pixels. At density 2 it is 16 px.
        mBackground.setCornerRadius(8 * density);

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextColor(Color.BLACK);
        int pad = (int) (8 * density);
        mTextView.setPadding(pad, pad, pad, pad);
        // The text fills the whole button, so its padding sets the button's minimum size.
        addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.GONE);
        int size = (int) (32 * density);
        // The spinner is a 32 dp square centred over the text.
        addView(mProgressBar, new LayoutParams(size, size, Gravity.CENTER));

        if (attrs != null) {
            // Only android:text is read from the XML, so it sits at index 0 of the returned array.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = a.getText(0);
            a.recycle();
            if (text != null) {
                mTextView.setText(text);
            }
        }
        updateBackground();
    }

    public void setButtonText(String text) {
        mTextView.setText(text);
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setButtonColor(int color) {
        mButtonColor = color;
        updateBackground();
    }

    public void setShadowEnabled(boolean enabled) {
        mShadowEnabled = enabled;
        updateBackground();
    }

    public void setShadowColor(int color) {
        mShadowColor = color;
        updateBackground();
    }

    public void showLoading() {
        // INVISIBLE rather than GONE keeps the text's space, so the button does not shrink while
        // loading.
        mTextView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mProgressBar.setVisibility(View.GONE);
        mTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passed on so the text can show its disabled look.
        mTextView.setEnabled(enabled);
    }

    private void updateBackground() {
        mBackground.setColor(mButtonColor);
        float density = getResources().getDisplayMetrics().density;
        // A disabled shadow keeps the stroke but makes it transparent.
        mBackground.setStroke((int) (2 * density), mShadowEnabled ? mShadowColor : Color.TRANSPARENT);
        // The same drawable instance is set again after each change.
        setBackground(mBackground);
    }
}
