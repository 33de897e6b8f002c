/*
 * Removes a RecyclerView child by index, clearing any running animation on the child first.
 */
package recycler.dispatch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** 从 RecyclerView 中移除子视图的回调 */
public final class ChildRemover {
	public final RecyclerView recyclerView;

	public ChildRemover(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	/** 移除父布局中指定索引的子部件 */
	public void removeChildAt(int index) {
		RecyclerView parent = recyclerView;
		View children = parent.getChildAt(index);
		if (children != null) {
			parent.getChildViewHolder(children);
			children.clearAnimation();
		}
		// Runs even when getChildAt returned null.
		parent.removeViewAt(index);
	}
}
