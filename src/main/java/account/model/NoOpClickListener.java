package account.model;

import android.view.View;

/**
 * Click handler with no effect.
 */
public final class NoOpClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
    }
}
