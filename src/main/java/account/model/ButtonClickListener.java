/*
 * One click handler whose kind field chooses among three actions on the floating window service:
 * saving a typed note, switching the current book, or forwarding a tap on a category grid cell.
 * The first constructor serves kinds 0 and 1 and receives the dialog to dismiss. The second fixes
 * kind 2 and takes a view holder and grid adapter. Kinds 0 and 1 always vibrate; kind 2 vibrates
 * only when the tap resolves to a valid position.
 */
package account.model;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanralia.leopold_flutter.R;
import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.ArrayList;

import kotlin.text.StringsKt;

import category.CategoryGridAdapter;

public final class ButtonClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * What source and owner hold depends on kind. For kind 0, source is an EditText; for kind 1, a
     * BookInfo; for kind 2, a CategoryViewHolder. Owner is the AlertDialog for kinds 0 and 1 and
     * the CategoryGridAdapter for kind 2.
     */
    public final Object owner;
    public final FloatingWindowService service;
    public final Object source;

    /**
     * Any kind other than 0 or 1 reaches the default branch, which casts source to
     * CategoryViewHolder.
     */
    public ButtonClickListener(FloatingWindowService floatingWindowService, Object source, AlertDialog alertDialog, int kind) {
        this.kind = kind;
        this.service = floatingWindowService;
        this.source = source;
        this.owner = alertDialog;
    }

    public ButtonClickListener(CategoryViewHolder holder, FloatingWindowService floatingWindowService, CategoryGridAdapter adapter) {
        this.kind = 2;
        this.source = holder;
        this.service = floatingWindowService;
        this.owner = adapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int position;
        RecyclerView.Adapter dispatchAdapter;
        TextView textView;
        switch (this.kind) {
            case 0:
                FloatingWindowService floatingWindowService = this.service;
                floatingWindowService.vibrateShort();
                // The note is stored trimmed. Whitespace-only input becomes empty, and an empty
                // note leaves the text color unchanged below.
                floatingWindowService.note = StringsKt.trim(((EditText) this.source).getText().toString()).toString();
                View view2 = floatingWindowService.floatingView;
                if (view2 != null && (textView = view2.findViewById(R.id.noteText)) != null) {
                    floatingWindowService.updateNoteText(textView);
                    if (floatingWindowService.note.length() > 0) {
                        textView.setTextColor(floatingWindowService.getResources().getColor(android.R.color.white));
                    }
                }
                ((AlertDialog) this.owner).dismiss();
                break;
            case 1:
                FloatingWindowService floatingWindowService2 = this.service;
                floatingWindowService2.vibrateShort();
                BookInfo bookInfo = (BookInfo) this.source;
                floatingWindowService2.bookId = bookInfo.bookId;
                floatingWindowService2.bookName = bookInfo.bookName;
                // Both id and name are copied from the chosen BookInfo before the book title is
                // refreshed.
                floatingWindowService2.updateBookName(bookInfo.bookName);
                ((AlertDialog) this.owner).dismiss();
                break;
            default:
                CategoryViewHolder holder = (CategoryViewHolder) this.source;
                // Uses -1 when the holder is unbound, detached from a RecyclerView, or bound to an
                // adapter other than the one its RecyclerView dispatches to. A tap that resolves
                // to -1 is dropped with no vibration and no callback.
                if (holder.getBindingAdapter() != null) {
                    RecyclerView recyclerView = (RecyclerView) holder.itemView.getParent();
                    if (recyclerView == null || (dispatchAdapter = recyclerView.getAdapter()) == null) {
                        position = -1;
                    } else {
                        position = holder.getAbsoluteAdapterPosition();
                        if (position == -1 || holder.getBindingAdapter() != dispatchAdapter) {
                            position = -1;
                        }
                    }
                } else {
                    position = -1;
                }
                if (position != -1) {
                    this.service.vibrateShort();
                    CategoryGridAdapter itemAdapter = (CategoryGridAdapter) this.owner;
                    itemAdapter.clickCallback.invoke(itemAdapter.items.get(position));
                    break;
                }
                break;
        }
    }
}
