package com.vallelia.app.services;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 *
 * This class listens for changes within the screen and is useful for checking if the keyboard is already visible or hidden
 */
public class KeyboardAttachListener {

    KeyBoardAttachCallback callback;
    View rootLayout;
    Activity activity;

    public KeyboardAttachListener(Activity activity, KeyBoardAttachCallback callback, View rootLayout) {
        this.callback = callback;
        this.rootLayout = rootLayout;
        this.activity = activity;
        // The listener is registered once here and never removed, so it lives as long as the root
        // view's tree observer.
        attach();
    }

    /**
     * Sets the root-layout attach listener for the root-layout
     */
    private void attach() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * Layout listener that compares the visible display frame with the root view height
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(r);
            // The difference between the root view height and the visible frame height is roughly
            // the height covered by the keyboard.
            int heightDiff = rootLayout.getRootView().getHeight() - (r.bottom - r.top);
            // A difference from 0 to 100 pixels counts as hidden, which leaves room for system
            // bars; a negative difference is reported as shown.
            if (heightDiff <= 100 && heightDiff >=0) {
                callback.onHide();
            }
            else{
                callback.onShow();
            }
        }
    };

    /**
     * Called by the keyboard attach listener
     */
    public interface KeyBoardAttachCallback{

        /**
         * Called when the user shows a keyboard for text-inputs
         */
        public void onShow();

        /**
         * Called when the user hides a keyboard for text-inputs
         */
        public void onHide();
    }
}
