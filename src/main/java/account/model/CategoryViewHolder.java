/*
 * Looks up the title, container and icon views once, when the holder is built, for
 * CategoryGridAdapter's bind step to reuse. The Kotlin null checks throw at once if the inflated
 * layout lacks one of the ids, so a wrong layout fails here and not later at bind. Each holder
 * also gets one click listener that carries the adapter and the service.
 */
package account.model;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralia.leopold_flutter.R;
import com.lanralia.leopold_flutter.service.FloatingWindowService;

import androidx.recyclerview.widget.RecyclerView;

import category.CategoryGridAdapter;
import kotlin.jvm.internal.Intrinsics;

/**
 * Row holder that binds its title, container and icon views and installs its own click listener.
 */
public final class CategoryViewHolder extends RecyclerView.ViewHolder {
    public final FrameLayout frameView;
    public final ImageView iconView;
    public final TextView titleView;

    public CategoryViewHolder(CategoryGridAdapter adapter, View view) {
        super(view);
        View findViewById = view.findViewById(R.id.tv_name);
        // checkNotNullExpressionValue throws right away for a null lookup, naming the findViewById
        // call as the expression that was null.
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.titleView = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.ll_container);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        // The container view must be a FrameLayout, or this cast fails when the holder is built.
        this.frameView = (FrameLayout) findViewById2;
        View findViewById3 = view.findViewById(R.id.iv_asset_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        this.iconView = (ImageView) findViewById3;
        // The listener is installed once per holder, so a recycled holder keeps this adapter; the
        // click resolves its current position when it happens.
        view.setOnClickListener(new ButtonClickListener(this, (FloatingWindowService) adapter.service, adapter));
    }
}
