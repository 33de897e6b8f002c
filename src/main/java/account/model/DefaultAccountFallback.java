package account.model;

import android.util.Log;

import com.lanralia.leopold_flutter.service.FloatingWindowService;

/**
 * Runs when loading the books fails. It resets the service to an empty book id and the name 默认账本,
 * matching the fallback book in CallbackHandler.
 */
public final class DefaultAccountFallback implements A2.a_2 {
    public final FloatingWindowService service;
    public final A2.l_2 callback;

    public DefaultAccountFallback(FloatingWindowService floatingWindowService, A2.l_2 callback) {
        this.service = floatingWindowService;
        this.callback = callback;
    }

    @Override
    public final Object a() {
        V0.i_2 channel = FloatingWindowService.mainChannel;
        Log.e("FloatingWindowService", "加载账本数据失败，将使用默认账本");
        FloatingWindowService service = this.service;
        service.bookId = "";
        service.bookName = "默认账本";
        // The callback receives false, even though the service is left usable with the default
        // book.
        this.callback.h(Boolean.FALSE);
        return o2.g_2.a;
    }
}
