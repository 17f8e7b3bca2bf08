/*
 * A round button floating over the game's content. The player drags it anywhere through its
 * FrameLayout margins; a touch that ends without moving past the touch slop is a click.
 */
package vn.prilerex.sdk.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FloatingButton extends ImageView {

    private final int touchSlop;
    private float downX;
    private float downY;
    private int downLeftMargin;
    private int downTopMargin;
    private boolean dragging;

    public FloatingButton(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                downLeftMargin = lp.leftMargin;
                downTopMargin = lp.topMargin;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    lp.leftMargin = downLeftMargin + Math.round(dx);
                    lp.topMargin = downTopMargin + Math.round(dy);
                    setLayoutParams(lp);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
