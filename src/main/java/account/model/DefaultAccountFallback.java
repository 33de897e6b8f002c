/*
 * Failure listener for book loading. When invoked, it points the service at the default book by
 * setting an empty book id and the default book name, then passes false to the supplied callback.
 */
package account.model;

import android.util.Log;

import com.lanralia.leopold_flutter.service.FloatingWindowService;


import callback.FailureListener;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
public final class DefaultAccountFallback implements FailureListener {
    public final FloatingWindowService service;
    public final Function1<Object, Object> callback;

    public DefaultAccountFallback(FloatingWindowService floatingWindowService, Function1<Object, Object> callback) {
        this.service = floatingWindowService;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        Log.e("FloatingWindowService", "加载账本数据失败，将使用默认账本");
        FloatingWindowService service = this.service;
        service.bookId = "";
        service.bookName = "默认账本";
        this.callback.invoke(Boolean.FALSE);
        return Unit.INSTANCE;
    }
}
