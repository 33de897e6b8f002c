/*
 * Runnable that fills the book-selection dialog for the first time. It decides whether the list
 * starts expanded, stores that in the shared BooleanRef, and has the service build the rows. It
 * then makes the background overlay's click handler an ExpandToggleListener sharing the same
 * state, items and views, so later overlay taps flip the list. Any exception is logged and
 * swallowed; if it occurs before the last step, the overlay handler is not set.
 */
package account.model;

import android.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import util.LogUtils;

public final class LedgerListUpdater implements Runnable {
    public final FrameLayout bgOverlay;
    public final LinearLayout contentContainer;
    public final AlertDialog dialog;
    public final Ref.BooleanRef expandState;
    public final List<BookInfo> items;
    public final TextView toggleButton;
    public final FloatingWindowService service;

    public LedgerListUpdater(List<BookInfo> list, Ref.BooleanRef expandState, TextView textView, FloatingWindowService floatingWindowService, LinearLayout linearLayout, AlertDialog alertDialog, FrameLayout frameLayout) {
        this.items = list;
        this.expandState = expandState;
        this.toggleButton = textView;
        this.service = floatingWindowService;
        this.contentContainer = linearLayout;
        this.dialog = alertDialog;
        this.bgOverlay = frameLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        List<BookInfo> items = this.items;
        Ref.BooleanRef expandState = this.expandState;
        LinearLayout contentContainer = this.contentContainer;
        AlertDialog dialog = this.dialog;
        FrameLayout bgOverlay = this.bgOverlay;
        try {
            FloatingWindowService floatingWindowService = this.service;
            // Takes the first book whose id equals the service's current bookId. If none matches,
            // currentBook stays null and counts as not hidden below.
            BookInfo currentBook = null;
            Iterator<BookInfo> it = items.iterator();
            while (it.hasNext()) {
                BookInfo bookInfo = it.next();
                if (Intrinsics.areEqual(bookInfo.bookId, floatingWindowService.bookId)) {
                    currentBook = bookInfo;
                    break;
                }
            }
            // The list starts collapsed by default, which leaves the toggle text as set elsewhere.
            // An empty items list has no visible books, so the list starts expanded.
            boolean expanded = false;
            boolean hidden = currentBook != null ? currentBook.hidden : false;
            TextView toggleButton = this.toggleButton;
            // Start expanded when the current book is hidden or no book is visible
            if (hidden) {
                toggleButton.setText("收起");
                expanded = true;
            } else {
                ArrayList<BookInfo> visibleBooks = new ArrayList<>();
                Iterator<BookInfo> it2 = items.iterator();
                while (it2.hasNext()) {
                    BookInfo bookInfo = it2.next();
                    if (!bookInfo.hidden) {
                        visibleBooks.add(bookInfo);
                    }
                }
                if (visibleBooks.isEmpty()) {
                    toggleButton.setText("收起");
                    expanded = true;
                }
            }
            expandState.element = expanded;
            Intrinsics.checkNotNull(dialog);
            floatingWindowService.populateBookList(items, contentContainer, expanded, dialog);
            // The toggle listener receives the same expandState object, so its first tap flips the
            // value just stored.
            bgOverlay.setOnClickListener(new ExpandToggleListener(floatingWindowService, expandState, toggleButton, items, contentContainer, dialog));
        } catch (Exception e) {
            LogUtils.logError("更新账本列表UI失败: ", e.getMessage(), "FloatingWindowService", e);
        }
    }
}
