/*
 * Text input field drawn in the Hind Light font: each of its three constructors, whichever one
 * inflation or code calls, ends by calling createFont.
 */
package com.vallelia.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditText_Hind extends EditText {
    public EditText_Hind(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createFont();
    }
    public EditText_Hind(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }
    public EditText_Hind(Context context) {
        super(context);
        createFont();
    }
    public void createFont() {
        // Loads the font from the app assets again for every field.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "Hind-Light.ttf");
        setTypeface(font);

    }
}
