/*
 * Handles a tap on one choice in a note-picking dialog. The chosen text is copied into an edit
 * field and into the service's note. The floating window's note label is refreshed if that window
 * exists, and then the dialog is closed.
 */
package account.model;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralia.leopold_flutter.R;
import com.lanralia.leopold_flutter.service.FloatingWindowService;

public final class AccountSelectListener implements View.OnClickListener {
    public final EditText editText;
    public final String text;
    public final FloatingWindowService service;
    public final AlertDialog dialog;

    public AccountSelectListener(EditText editText, String text, FloatingWindowService floatingWindowService, AlertDialog alertDialog) {
        this.editText = editText;
        this.text = text;
        this.service = floatingWindowService;
        this.dialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        this.editText.setText(this.text);
        this.service.vibrateShort();
        this.service.note = this.text;
        View floatingView = this.service.floatingView;
        // The floating window may not be shown. In that case the label refresh is skipped, but the
        // field and the service note are still set.
        if (floatingView != null) {
            TextView noteTextView = floatingView.findViewById(R.id.noteText);
            if (noteTextView != null) {
                this.service.updateNoteText(noteTextView);
            }
        }
        this.dialog.dismiss();
    }
}
