/*
 * Copies the service's localBookCache under globalBookCacheLock and passes the copy, collapsed, to
 * populateBookList for this dialog's container. An empty cache becomes a one-book list holding a
 * placeholder with an empty id.
 */
package account.model;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs on the main thread after the book dialog's load failed: fills the dialog with the books
 * already cached, or with the default book when there are none.
 */
public final class BookListFallback implements Runnable {
    public final FloatingWindowService service;
    public final LinearLayout container;
    public final AlertDialog dialog;

    public BookListFallback(FloatingWindowService service, LinearLayout container, AlertDialog dialog) {
        this.service = service;
        this.container = container;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        List<BookInfo> books;
        // The copy is taken under the lock that clearUserData holds while it empties
        // localBookCache, so the list is never read halfway through that clear.
        synchronized (FloatingWindowService.globalBookCacheLock) {
            books = new ArrayList<>(service.localBookCache);
        }
        if (books.isEmpty()) {
            // The empty id matches bookId while bookId is empty, so in that case populateBookList
            // marks this placeholder as the current book.
            books.add(new BookInfo("", "默认账本", false, false, true, false, false));
        }
        service.populateBookList(books, container, false, dialog);
    }
}
