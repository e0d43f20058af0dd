package com.vallelia.app.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class IntroPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {

    } // end transformPage( )

} // end IntroPageTransformer class
