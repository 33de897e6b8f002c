/*
 * Tap handler that flips the book list in a dialog between expanded and collapsed. It inverts the
 * shared BooleanRef and sets the toggle text to "收起" (collapse) when the list is now expanded, or
 * "展开" (expand) when it is now collapsed. It then asks the service to rebuild the rows for the new
 * state. LedgerListUpdater installs this handler with the same state ref it set. An exception
 * during the rebuild is logged and swallowed, and the flag stays flipped.
 */
package account.model;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import util.LogUtils;

public final class ExpandToggleListener implements View.OnClickListener {
    public final LinearLayout contentContainer;
    public final AlertDialog dialog;
    public final Ref.BooleanRef expandState;
    public final List items;
    public final TextView toggleButton;
    public final FloatingWindowService service;

    public ExpandToggleListener(FloatingWindowService floatingWindowService, Ref.BooleanRef expandState, TextView textView, List list, LinearLayout linearLayout, AlertDialog alertDialog) {
        this.service = floatingWindowService;
        this.expandState = expandState;
        this.toggleButton = textView;
        this.items = list;
        this.contentContainer = linearLayout;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        final FloatingWindowService floatingWindowService = this.service;
        final Ref.BooleanRef expandState = this.expandState;
        final TextView toggleButton = this.toggleButton;
        final List items = this.items;
        final LinearLayout contentContainer = this.contentContainer;
        final AlertDialog dialog = this.dialog;
        try {
            floatingWindowService.vibrateShort();
            boolean expanded = expandState.element;
            expandState.element = !expanded;
            // The label is chosen from the old value: an old false means the list is now expanded.
            toggleButton.setText(!expanded ? "收起" : "展开");
            boolean expanded2 = expandState.element;
            Intrinsics.checkNotNull(dialog);
            floatingWindowService.populateBookList(items, contentContainer, expanded2, dialog);
        } catch (Exception e) {
            LogUtils.logError("更新账本列表UI失败: ", e.getMessage(), "FloatingWindowService", e);
        }
    }
}
