/*
 * Runs one deferred action on the floating window service, chosen by type. Type 0 shows the
 * floating window and type 1 runs the service's scheduled task. Type 2 asks Flutter for all books,
 * with the reply going to CallbackHandler type 1. Any other value logs the pending amount, note
 * and app before showing the window.
 */
package account.model;

import android.util.Log;

import com.lanralia.leopold_flutter.service.FloatingWindowService;


import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;

/**
 * Delayed work on the floating window service, selected by type.
 */
public final class WindowDelayedTask implements Runnable {
    public final int type;
    public final FloatingWindowService service;

    public WindowDelayedTask(FloatingWindowService service, int i) {
        this.type = i;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: this.service.showFloatingWindow(); break;
            case 1: this.service.runScheduledTask(); break;
            case 2: {
                FloatingWindowService floatingWindowService = this.service;
                try {
                    MethodChannel channel = FloatingWindowService.bookChannel;
                    // A null bookChannel skips the request with no log or fallback. The fallback
                    // below runs only when the request itself throws.
                    if (channel != null) {
                        channel.invokeMethod("getAllBookList", null, new CallbackHandler(floatingWindowService, 1));
                    }
                } catch (Exception e2) {
                    Log.e("FloatingWindowService", "预加载账本数据失败", e2);
                    // Fall back to a single default book
                    synchronized (FloatingWindowService.globalBookCacheLock) {
                        floatingWindowService.localBookCache.clear();
                        ArrayList list = FloatingWindowService.globalBookCache;
                        list.clear();
                        BookInfo defaultBook = new BookInfo("", "默认账本", false, false, true, false, false);
                        floatingWindowService.localBookCache.add(defaultBook);
                        list.add(defaultBook);
                        FloatingWindowService.globalBookCacheReady = true;
                    }
                }
                break;
            }
            default:
                Log.d("FloatingWindowService", "倒计时结束，延迟显示主悬浮窗，当前支付信息: 金额=" + this.service.amount + ", 备注=" + this.service.note + ", 应用=" + this.service.appName);
                this.service.showFloatingWindow();
                break;
        }
    }
}
