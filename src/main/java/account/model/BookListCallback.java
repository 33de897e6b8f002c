/*
 * Receives the book list delivered through AccountsListener. It hands that list, the dialog views
 * and the shared Boolean flag to a LedgerListUpdater run on the main thread. Posting keeps all
 * view work on the main thread whichever thread calls invoke, and invoke returns Unit at once.
 */
package account.model;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.List;

import callback.AccountsListener;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;

public final class BookListCallback implements AccountsListener {
	public final Ref.BooleanRef bookRef;
	public final TextView bookName;
	public final FloatingWindowService service;
	public final LinearLayout container;
	public final AlertDialog dialog;
	public final FrameLayout frameLayout;

	public BookListCallback(Ref.BooleanRef bookRef, TextView bookName, FloatingWindowService service, LinearLayout container, AlertDialog dialog, FrameLayout frameLayout) {
		this.bookRef = bookRef;
		this.bookName = bookName;
		this.service = service;
		this.container = container;
		this.dialog = dialog;
		this.frameLayout = frameLayout;
	}

	@Override
	public Object invoke(Object obj) {
		// The argument is cast unchecked, so a value that is not a List throws ClassCastException
		// here, before anything is posted.
		List list = (List) obj;
		// Render the received book list on the main thread
		new Handler(Looper.getMainLooper()).post(new LedgerListUpdater(list, bookRef, bookName, service, container, dialog, frameLayout));
		return Unit.INSTANCE;
	}

}
