package account.model;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

/**
 * Callback that posts its follow-up work for the book list container to the main thread.
 */
public final class BookLoadCallback implements A2.a_2 {

    public final FloatingWindowService service;

    public final LinearLayout container;

    public final AlertDialog dialog;

    public BookLoadCallback(FloatingWindowService service, LinearLayout container, AlertDialog dialog) {
        this.service = service;
        this.container = container;
        this.dialog = dialog;
    }

    @Override
    public Object a() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new X.l_2(service, container, dialog, 4));
        return o2.g_2.a;
    }

}
