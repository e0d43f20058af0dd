package com.vallelia.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A EditText that uses Hind-Medium.ttf from the assets. Each constructor loads the font, so the
 * file must be in the assets or creating the view fails.
 */
public class EditText_Medium extends EditText {
    public EditText_Medium(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createFont();
    }
    public EditText_Medium(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }
    public EditText_Medium(Context context) {
        super(context);
        createFont();
    }
    public void createFont() {
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "Hind-Medium.ttf");
        setTypeface(font);

    }
}
