/*
 * Hides the category popup frame through the service when the view is clicked. Type 0 gives a
 * short vibration first, while any other type hides the popup without vibrating.
 */
package account.model;

import android.view.View;
import android.widget.FrameLayout;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

public final class FrameClickListener implements View.OnClickListener {
    public final int type;
    public final FloatingWindowService service;
    public final FrameLayout categoryFrame;

    public FrameClickListener(FloatingWindowService floatingWindowService, FrameLayout frameLayout, int i) {
        this.type = i;
        this.service = floatingWindowService;
        this.categoryFrame = frameLayout;
    }

    @Override
    public final void onClick(View view) {
        FloatingWindowService floatingWindowService = this.service;
        FrameLayout categoryFrame = this.categoryFrame;
        // With type 0 the click vibrates before hiding. With 1 or any other value, only
        // hideCategoryPopup runs on the stored frame.
        switch (this.type) {
            case 0: {
                floatingWindowService.vibrateShort();
                floatingWindowService.hideCategoryPopup(categoryFrame);
                break;
            }
            default: {
                floatingWindowService.hideCategoryPopup(categoryFrame);
                break;
            }
        }
	}

}
