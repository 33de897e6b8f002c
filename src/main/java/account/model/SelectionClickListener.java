/*
 * Tap handler for an entry in the category popup. Mode 0 selects a top-level category and clears
 * any remembered sub-category. Any other mode records the item as the selected sub-category. Both
 * paths vibrate, pass the item to selectCategory, and then close the popup if the service still
 * holds one.
 */
package account.model;

import android.view.View;
import android.widget.FrameLayout;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

public final class SelectionClickListener implements View.OnClickListener {
    public final int mode;
    public final FloatingWindowService service;
    public final CategoryItem item;

    public SelectionClickListener(FloatingWindowService floatingWindowService, CategoryItem categoryItem, int mode) {
        this.mode = mode;
        this.service = floatingWindowService;
        this.item = categoryItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CategoryItem item = this.item;
        FloatingWindowService floatingWindowService = this.service;
        switch (this.mode) {
            case 0: {
                floatingWindowService.vibrateShort();
                // Set before selectCategory is called, so the service's field already holds the
                // new value during that call.
                floatingWindowService.selectedSubCategory = null;
                floatingWindowService.selectCategory(item);
                FrameLayout frameLayout = floatingWindowService.categoryPopupView;
                if (frameLayout != null) {
                    floatingWindowService.hideCategoryPopup(frameLayout);
                }
                return;
            }
            default: {
                floatingWindowService.vibrateShort();
                floatingWindowService.selectedSubCategory = item;
                floatingWindowService.selectCategory(item);
                FrameLayout frameLayout = floatingWindowService.categoryPopupView;
                if (frameLayout != null) {
                    floatingWindowService.hideCategoryPopup(frameLayout);
                }
                return;
            }
        }
    }
}
