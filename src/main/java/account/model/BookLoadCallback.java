/*
 * On a failure signalled through FailureListener, posts a BookListFallback for the same service,
 * container and dialog to the main thread. The book dialog's fallback content is therefore built
 * by UI-thread code.
 */
package account.model;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.lanralia.leopold_flutter.service.FloatingWindowService;


import callback.FailureListener;
import kotlin.Unit;
/**
 * Callback that posts its follow-up work for the book list container to the main thread.
 */
public final class BookLoadCallback implements FailureListener {

    public final FloatingWindowService service;

    public final LinearLayout container;

    public final AlertDialog dialog;

    public BookLoadCallback(FloatingWindowService service, LinearLayout container, AlertDialog dialog) {
        this.service = service;
        this.container = container;
        this.dialog = dialog;
    }

    @Override
    public Object invoke() {
        // A new main-looper Handler is created on each call, and invoke returns Unit without
        // waiting for the posted work.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new BookListFallback(service, container, dialog));
        return Unit.INSTANCE;
    }

}
