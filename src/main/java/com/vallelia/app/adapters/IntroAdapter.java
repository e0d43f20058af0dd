/*
 * Supplies the four intro pages, each an IntroFragment built from a background color and its page
 * position.
 */
package com.vallelia.app.adapters;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.vallelia.app.fragments.IntroFragment;

public class IntroAdapter extends FragmentPagerAdapter {

    public IntroAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        // Pages 1 and 2 share one color. Page 3 shares its color with the default branch, which
        // getCount keeps from being reached.
        switch (position) {
            case 0:
                return IntroFragment.newInstance(Color.parseColor("#31A9B9"), position);
            case 1:
                return IntroFragment.newInstance(Color.parseColor("#CF3720"),position);
            case 2:
                return IntroFragment.newInstance(Color.parseColor("#CF3720"), position);
            case 3:
                return IntroFragment.newInstance(Color.parseColor("#F5BE40"), position);
            default:
                return IntroFragment.newInstance(Color.parseColor("#F5BE40"), position);
        }
    }

    @Override
    public int getCount() {
        // This count must agree with the cases handled in getItem.
        return 4;
    }
}
