// Stand-in for the Sensey library, which no registry serves: written for this project. Tells
// taps, long presses, vertical scrolls and swipes apart with Android's GestureDetector, and two-
// and three-finger taps by the most pointers seen in one gesture.
package com.github.nisrulz.sensey;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TouchTypeDetector {

    public interface TouchTypListener {
        void onTwoFingerSingleTap();

        void onThreeFingerSingleTap();

        void onDoubleTap();

        void onScroll(int scrollDirection);

        void onSingleTap();

        void onSwipe(int swipeDirection);

        void onLongPress();
    }

    public static final int SCROLL_DIR_UP = 1;
    public static final int SCROLL_DIR_DOWN = 3;
    public static final int SWIPE_DIR_UP = 5;
    public static final int SWIPE_DIR_DOWN = 7;

    private final TouchTypListener listener;
    private final GestureDetector gestureDetector;
    private int mostPointers;

    TouchTypeDetector(Context context, final TouchTypListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                listener.onSingleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the last position less the new one: positive when moving up.
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    // Only scrolls that are mostly vertical reach the listener in this stub;
                    // Sensey also reports left and right scroll directions.
                    listener.onScroll(distanceY > 0 ? SCROLL_DIR_UP : SCROLL_DIR_DOWN);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only flings that are mostly vertical become swipes in this stub; Sensey also
                // reports left and right swipes, which are dropped here.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    listener.onSwipe(velocityY < 0 ? SWIPE_DIR_UP : SWIPE_DIR_DOWN);
                }
                return true;
            }
        });
    }

    void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mostPointers = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mostPointers = Math.max(mostPointers, event.getPointerCount());
                break;
            case MotionEvent.ACTION_UP:
                if (mostPointers == 2) {
                    listener.onTwoFingerSingleTap();
                } else if (mostPointers == 3) {
                    listener.onThreeFingerSingleTap();
                }
                break;
        }
        gestureDetector.onTouchEvent(event);
    }
}
