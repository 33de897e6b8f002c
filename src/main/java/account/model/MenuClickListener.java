/*
 * Dispatches clicks in the floating bookkeeping window by an integer type. The actions are:
 * reopening the main window after a delay, book selection, the note dialog, closing the window,
 * switching the category type, and picking a date. Every branch gives a short vibration.
 */
package account.model;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import java.util.Calendar;

/**
 * OnClickListener that handles various menu actions in the floating window:
 * category type switching, note dialog, book selection, date picker, etc.
 */
public final class MenuClickListener implements View.OnClickListener {

    public final int type;
    public final FloatingWindowService service;

    public MenuClickListener(FloatingWindowService service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public void onClick(View view) {
        FloatingWindowService service = this.service;
        switch (this.type) {
            case 0:
                Log.d("FloatingWindowService", "去记账按钮被点击");
                service.vibrateShort();
                service.stopCountdown();
                Log.d("FloatingWindowService", "调用hideDuplicateDetectionWindow()");
                service.hideDuplicateWindow();
                // Showing the main window is deferred by 300 ms through WindowDelayedTask type 0,
                // which calls showFloatingWindow after the countdown has stopped and the duplicate
                // window is hidden.
                new Handler(Looper.getMainLooper()).postDelayed(new WindowDelayedTask(service, 0), 300L);
                break;
            case 1: service.vibrateShort(); service.showBookSelectionDialog(); break;
            case 2: service.vibrateShort(); service.showNoteDialog(); break;
            case 3: service.vibrateShort(); service.hideFloatingWindow(false); break;
            case 4: service.vibrateShort(); service.showNoteDialog(); break;
            // Codes passed to switchCategoryType are: type 5 sends "1", type 6 sends "0" and type
            // 7 sends "2". These codes do not follow the order of the click types.
            case 5: service.vibrateShort(); service.switchCategoryType("1"); break;
            case 6: service.vibrateShort(); service.switchCategoryType("0"); break;
            case 7: service.vibrateShort(); service.switchCategoryType("2"); break;
            case 8: {
                service.vibrateShort();
                Calendar calendar = Calendar.getInstance();
                // The picker starts at the date of service.timestamp rather than today.
                // Calendar.MONTH is zero-based, which is the form DatePickerDialog takes.
                calendar.setTimeInMillis(service.timestamp);
                DatePickListener dateListener = new DatePickListener(service);
                Dialog dialog = new DatePickerDialog(service, 2131820800, 
                    dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                Window window = dialog.getWindow();
                if (window != null) {
                    // The dialog is built on the service context, so its window is typed as an
                    // application overlay before show. If getWindow returns null, the dialog is
                    // never shown.
                    window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    dialog.show();
                    // The width is applied after show, at 85% of the screen width. For example,
                    // 1080 px gives (int) 918.0 = 918 px; the height wraps its content.
                    int width = (int) (service.getResources().getDisplayMetrics().widthPixels * 0.85);
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                }
                break;
            }
            default: service.vibrateShort(); service.showBookSelectionDialog(); break;
        }
    }
}
