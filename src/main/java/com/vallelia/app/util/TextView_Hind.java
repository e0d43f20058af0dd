package com.vallelia.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that uses Hind-Light.ttf from the assets. Each constructor loads the font, so the
 * file must be in the assets or creating the view fails.
 */
public class TextView_Hind extends TextView {
    public TextView_Hind(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createFont();
    }
    public TextView_Hind(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
    }
    public TextView_Hind(Context context) {
        super(context);
        createFont();
    }
    public void createFont() {
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "Hind-Light.ttf");
        setTypeface(font);

    }
}
