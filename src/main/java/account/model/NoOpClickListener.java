package account.model;

import android.view.View;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

import io.flutter.plugin.common.MethodChannel;

/**
 * Click handler with no effect beyond reading the static channel field.
 */
public final class NoOpClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MethodChannel serviceLog = FloatingWindowService.mainChannel;
    }
}
