/*
 * Closes an AlertDialog with a short vibration when its view is clicked. The type code picks a
 * branch, and every type value leads to the same vibrate-then-dismiss steps.
 */
package account.model;

import android.app.AlertDialog;
import android.view.View;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

/**
 * OnClickListener that vibrates and dismisses a dialog when clicked.
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final int type;
    public final FloatingWindowService service;
    public final AlertDialog dialog;

    /**
     * The type argument comes last in the constructor but is stored first. Only zero is matched
     * explicitly in onClick.
     */
    public DialogDismissListener(FloatingWindowService floatingWindowService, AlertDialog alertDialog, int i) {
        this.type = i;
        this.service = floatingWindowService;
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        FloatingWindowService service = this.service;
        AlertDialog dialog = this.dialog;
        switch (this.type) {
            case 0:
                service.vibrateShort();
                dialog.dismiss();
                break;
            default:
                service.vibrateShort();
                dialog.dismiss();
                break;
        }
    }
}
