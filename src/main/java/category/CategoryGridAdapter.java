/*
 * Shows CategoryItem objects in CategoryViewHolder cells. Creation adds one FontIconView to each
 * holder's container. Binding then chooses, for each item, between that view and the plain
 * ImageView, and tints the name and icon by the item's selected flag. The adapter never changes
 * items or their selection itself: FloatingWindowService builds a new adapter over a copied list
 * after each selection.
 */
package category;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralia.leopold_flutter.R;
import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.List;

import account.model.CategoryItem;
import account.model.CategoryViewHolder;
import fonticon.FontIconView;
import kotlin.jvm.functions.Function1;

/**
 * The bookkeeping window's category grid: one cell per category, its icon from the category's icon
 * font (or its drawable when it names no font) over its name, the selected one highlighted. A
 * tap hands the item to clickCallback.
 */
public final class CategoryGridAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
    /**
     * Both colours are fully opaque, with alpha FF: the first is for cells that are not selected,
     * the second for the selected cell.
     */
    private static final int COLOUR_NORMAL = 0xFFBDBDBD;
    private static final int COLOUR_SELECTED = 0xFFFFB300;

    public final List<CategoryItem> items;
    public final Function1<Object, Object> clickCallback;
    public final FloatingWindowService service;

    public CategoryGridAdapter(List<CategoryItem> items, Function1<Object, Object> clickCallback, FloatingWindowService service) {
        this.items = items;
        this.clickCallback = clickCallback;
        this.service = service;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(this, view);
        // Added at creation, so every holder, recycled ones included, has the FontIconView as
        // child 0, which the bind step casts to.
        holder.frameView.addView(new FontIconView(parent.getContext()), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return holder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryItem item = items.get(position);
        int colour = item.selected ? COLOUR_SELECTED : COLOUR_NORMAL;
        holder.titleView.setText(item.name);
        holder.titleView.setTextColor(colour);
        // An empty fontFamily chooses the drawable path. fontFamily must not be null.
        boolean fontIcon = item.fontFamily.length() > 0;
        // Both visibilities are set on every bind because holders are reused: a cell that showed a
        // font icon must hide it when it gets a drawable item.
        holder.frameView.setVisibility(fontIcon ? View.VISIBLE : View.GONE);
        holder.iconView.setVisibility(fontIcon ? View.GONE : View.VISIBLE);
        if (fontIcon) {
            ((FontIconView) holder.frameView.getChildAt(0)).setIcon(item.codePoint, item.fontFamily, colour);
        } else {
            holder.iconView.setImageResource(item.icon);
            holder.iconView.setColorFilter(colour);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
