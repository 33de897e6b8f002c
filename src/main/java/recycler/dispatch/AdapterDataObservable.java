/*
 * Tells every registered adapter data observer that the whole data set changed.
 */
package recycler.dispatch;

import android.database.Observable;

import androidx.recyclerview.widget.RecyclerView;


/** 通知每个已注册观察者数据已整体变更的 Observable。 */
public final class AdapterDataObservable extends Observable {
	public AdapterDataObservable() {
	}

	/** 分发数据变化事件 */
	public final void dispatchDataChanged() {
		// Iterating backwards lets an observer unregister itself inside onChanged without skipping
		// others.
		for (int i = mObservers.size() - 1; i >= 0; i--) {
			((RecyclerView.AdapterDataObserver) mObservers.get(i)).onChanged();
		}
	}
}
