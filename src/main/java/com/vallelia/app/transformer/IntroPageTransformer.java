package com.vallelia.app.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class IntroPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // A page fades out as it leaves and trails the swipe at half speed, so pages cross-fade.
        page.setAlpha(Math.max(0f, 1 - Math.abs(position)));
        page.setTranslationX(-position * page.getWidth() / 2);
    } // end transformPage( )

} // end IntroPageTransformer class
