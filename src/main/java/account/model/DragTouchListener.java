/*
 * Drags a floating window by touch. On press it stores the window's x/y and the raw screen touch
 * point in caller-supplied Ref holders, so they persist until later move events. On each move it
 * sets the window to the stored start plus the finger's travel and pushes the new layout to the
 * service's window manager. Position changes only when the view carries
 * WindowManager.LayoutParams.
 */
package account.model;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import kotlin.jvm.internal.Ref;

public final class DragTouchListener implements View.OnTouchListener {
    public final Ref.IntRef initialX;
    public final Ref.IntRef initialY;
    public final Ref.FloatRef originX;
    public final Ref.FloatRef originY;
    public final FloatingWindowService service;
    public final View targetView;

    public DragTouchListener(View view, Ref.IntRef initialX, Ref.IntRef initialY, Ref.FloatRef originX, Ref.FloatRef originY, FloatingWindowService floatingWindowService) {
        this.targetView = view;
        this.initialX = initialX;
        this.initialY = initialY;
        this.originX = originX;
        this.originY = originY;
        this.service = floatingWindowService;
    }

    @Override
    // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent event) {
        WindowManager.LayoutParams layoutParams;
        int action = event.getAction();
        // Remember the window position and touch point on press
        if (action == 0) {
            ViewGroup.LayoutParams layoutParams2 = this.targetView.getLayoutParams();
            layoutParams = layoutParams2 instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) layoutParams2 : null;
            if (layoutParams != null) {
                this.initialX.element = layoutParams.x;
                this.initialY.element = layoutParams.y;
            }
            this.originX.element = event.getRawX();
            this.originY.element = event.getRawY();
            return true;
        }
        // Only action 2 (ACTION_MOVE) continues. Every other action, including ACTION_UP, returns
        // false and is not consumed.
        if (action != 2) {
            return false;
        }
        // Move the window by the distance dragged
        ViewGroup.LayoutParams layoutParams3 = this.targetView.getLayoutParams();
        layoutParams = layoutParams3 instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) layoutParams3 : null;
        if (layoutParams != null) {
            // Example: a window at x=100 pressed at rawX 300 and dragged to 350 moves to 100 + 50
            // = 150. The float offset is truncated toward zero.
            layoutParams.x = this.initialX.element + ((int) (event.getRawX() - this.originX.element));
            layoutParams.y = this.initialY.element + ((int) (event.getRawY() - this.originY.element));
            ViewManager viewManager = this.service.windowManager;
            // Without a window manager the params still change, but the window is not moved on
            // screen.
            if (viewManager != null) {
                viewManager.updateViewLayout(this.targetView, layoutParams);
            }
        }
        return true;
    }
}
