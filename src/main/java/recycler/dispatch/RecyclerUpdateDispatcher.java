/*
 * Applies updates to a RecyclerView's on-screen children and to its recycler's cachedViews.
 * dispatchUpdate forwards an operation to a method of recyclerView.m by its kind. markRangeUpdated
 * and the two offset methods walk the children list recyclerView.f first, then cachedViews, and
 * end by setting flags on the RecyclerView; the offset methods also request layout. The two
 * animate methods hand a holder to the animator host.O and call host.Q() only when the animator
 * reports that something was scheduled.
 */
package recycler.dispatch;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import M.o_2;
import io.flutter.plugin.platform.g_2;
import recycler.dispatch.B_2;
import recycler.dispatch.I_2;
import recycler.dispatch.a_2;
import recycler.dispatch.h_2;

/** 将数据更新事件分发到 RecyclerView 的子视图与缓存视图 */
public final class RecyclerUpdateDispatcher {
	public final RecyclerView recyclerView;

	public RecyclerUpdateDispatcher(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	/**
	 * Kinds 1, 2, 4 and 8 go to S, V, W and U on recyclerView.m with operation.b and operation.c;
	 * any other kind does nothing.
	 */
	public void dispatchUpdate(a_2 operation) {
		switch (operation.a) {
			case 1:
				recyclerView.m.S(operation.b, operation.c);
				break;
			case 2:
				recyclerView.m.V(operation.b, operation.c);
				break;
			case 4:
				recyclerView.m.W(operation.b, operation.c);
				break;
			case 8:
				recyclerView.m.U(operation.b, operation.c);
				break;
		}
	}

	/**
	 * The range is half-open: start 5 with count 3 touches holders whose c is 5, 6 or 7. Matching
	 * children get a(2), a(1024) and their layout params' c set to true. Matching cached holders
	 * get a(2) and are passed to recycleCachedViewAt.
	 */
	public void markRangeUpdated(int start, int count) {
		g_2 children = recyclerView.f;
		int childCount = children.i();
		int end = start + count;
		for (int i = 0; i < childCount; i++) {
			View child = children.h(i);
			I_2 vh = RecyclerView.F(child);
			// Children without a holder, or whose holder reports o() as true, are skipped.
			if (vh != null && !vh.o()) {
				int pos = vh.c;
				if (pos >= start && pos < end) {
					vh.a(2);
					vh.a(1024);
					((B_2) child.getLayoutParams()).c = true;
				}
			}
		}
		ViewRecycler recycler = recyclerView.c;
		ArrayList cachedViews = recycler.cachedViews;
		// Walking backwards keeps the lower indices valid if recycleCachedViewAt shrinks the list.
		for (int i = cachedViews.size() - 1; i >= 0; i--) {
			I_2 holder = (I_2) cachedViews.get(i);
			if (holder != null) {
				int holderPos = holder.c;
				if (holderPos >= start && holderPos < end) {
					holder.a(2);
					recycler.recycleCachedViewAt(i);
				}
			}
		}
		recyclerView.l0 = true;
	}

	/**
	 * Every child and cached holder whose c is at or above positionStart gets l(itemCount, false).
	 * Example: with positionStart 4 and itemCount 2, holders with c 4 and above get l(2, false),
	 * while c 3 is untouched. Only the children loop skips o() holders and sets i0.e.
	 */
	public void offsetPositionsForInsert(int positionStart, int itemCount) {
		g_2 children = recyclerView.f;
		int childCount = children.i();
		for (int i = 0; i < childCount; i++) {
			I_2 vh = RecyclerView.F(children.h(i));
			if (vh != null && !vh.o() && vh.c >= positionStart) {
				vh.l(itemCount, false);
				recyclerView.i0.e = true;
			}
		}
		ArrayList cachedViews = recyclerView.c.cachedViews;
		int cachedCount = cachedViews.size();
		for (int i = 0; i < cachedCount; i++) {
			I_2 cachedHolder = (I_2) cachedViews.get(i);
			if (cachedHolder != null && cachedHolder.c >= positionStart) {
				cachedHolder.l(itemCount, false);
			}
		}
		recyclerView.requestLayout();
		recyclerView.k0 = true;
	}

	/**
	 * Touches the inclusive span between the two positions, and neither loop filters by o(). The
	 * holder at fromPosition gets l(toPosition - fromPosition). The others in the span get l(-1)
	 * when fromPosition < toPosition and l(1) otherwise. Example: from 2 to 5 gives the holder at
	 * 2 l(3) and those at 3, 4 and 5 l(-1).
	 */
	public void offsetPositionsForMove(int fromPosition, int toPosition) {
		int start;
		int end;
		int offsetDirection;
		g_2 children = recyclerView.f;
		int childCount = children.i();
		if (fromPosition < toPosition) {
			start = fromPosition;
			end = toPosition;
			offsetDirection = -1;
		} else {
			start = toPosition;
			end = fromPosition;
			offsetDirection = 1;
		}
		for (int i = 0; i < childCount; i++) {
			I_2 vh = RecyclerView.F(children.h(i));
			if (vh != null) {
				int pos = vh.c;
				if (pos >= start && pos <= end) {
					if (pos == fromPosition) {
						vh.l(toPosition - fromPosition, false);
					} else {
						vh.l(offsetDirection, false);
					}
					recyclerView.i0.e = true;
				}
			}
		}
		ViewRecycler recycler = recyclerView.c;
		if (fromPosition < toPosition) {
			end = toPosition;
			start = fromPosition;
			offsetDirection = -1;
		} else {
			end = fromPosition;
			start = toPosition;
			offsetDirection = 1;
		}
		ArrayList cachedViews = recycler.cachedViews;
		int cachedCount = cachedViews.size();
		for (int i = 0; i < cachedCount; i++) {
			I_2 holder = (I_2) cachedViews.get(i);
			if (holder != null) {
				int pos = holder.c;
				if (pos >= start && pos <= end) {
					if (pos == fromPosition) {
						holder.l(toPosition - fromPosition, false);
					} else {
						holder.l(offsetDirection, false);
					}
				}
			}
		}
		recyclerView.requestLayout();
		recyclerView.k0 = true;
	}

	/**
	 * The holder is removed from the recycler's scrap and passed to host.g before any animation is
	 * chosen. A missing postInfo falls back to the view's current left and top.
	 */
	public void animatePersistence(I_2 holder, o_2 preInfo, o_2 postInfo) {
		boolean scheduled;
		RecyclerView host = recyclerView;
		ViewRecycler recycler = host.c;
		recycler.unscrapView(holder);
		host.g(holder);
		holder.n(false);
		h_2 animator = host.O;
		int leftFrom = preInfo.a;
		int topFrom = preInfo.b;
		android.view.View view = holder.a;
		int leftTo = postInfo == null ? view.getLeft() : postInfo.a;
		int topTo = postInfo == null ? view.getTop() : postInfo.b;
		// When h() is true or the coordinates did not change, the holder is queued on animator.h
		// after animator.l and counts as scheduled. Otherwise the view is first laid out at its
		// target, e.g. pre (0,100) and post (0,40) place the top at 40. animator.b then reports
		// whether a move was scheduled.
		if (holder.h() || (leftFrom == leftTo && topFrom == topTo)) {
			animator.l(holder);
			animator.h.add(holder);
			scheduled = true;
		} else {
			view.layout(leftTo, topTo, leftTo + view.getWidth(), topTo + view.getHeight());
			scheduled = animator.b(holder, leftFrom, topFrom, leftTo, topTo);
		}
		if (scheduled) {
			host.Q();
		}
	}

	/**
	 * postInfo is read only when preInfo is non-null. With no preInfo, or unchanged coordinates,
	 * the view is made fully transparent and queued on animator.i; otherwise animator.b receives
	 * the from and to coordinates.
	 */
	public void animateAppearance(I_2 holder, o_2 preInfo, o_2 postInfo) {
		RecyclerView host = recyclerView;
		holder.n(false);
		h_2 animator = host.O;
		boolean scheduled;
		if (preInfo == null) {
			animator.l(holder);
			holder.a.setAlpha(0.0f);
			animator.i.add(holder);
			scheduled = true;
		} else {
			int leftFrom = preInfo.a;
			int topFrom = preInfo.b;
			int leftTo = postInfo.a;
			int topTo = postInfo.b;
			if (leftFrom == leftTo && topFrom == topTo) {
				animator.l(holder);
				holder.a.setAlpha(0.0f);
				animator.i.add(holder);
				scheduled = true;
			} else {
				scheduled = animator.b(holder, leftFrom, topFrom, leftTo, topTo);
			}
		}
		if (scheduled) {
			host.Q();
		}
	}

	/** 返回位置匹配的子视图持有者；未命中或其视图处于隐藏列表中时返回 null */
	public I_2 findViewHolderForPosition(int position) {
		RecyclerView recyclerView = this.recyclerView;
		I_2 viewHolder = null;
		g_2 children = recyclerView.f;
		int childCount = children.i();
		for (int i = 0; i < childCount; i++) {
			I_2 viewHolder2 = RecyclerView.F(children.h(i));
			// Holders with h() true are skipped. A match whose view is in children.e is
			// remembered, but the search goes on, so a later match outside that list wins. If only
			// listed matches exist, the last one fails the check below and null is returned.
			if (viewHolder2 != null && !viewHolder2.h() && viewHolder2.c == position) {
				ArrayList chlid = (ArrayList) children.e;
				View view = viewHolder2.a;
				if (!chlid.contains(view)) {
					viewHolder = viewHolder2;
					break;
				}
				viewHolder = viewHolder2;
			}
		}
		if (viewHolder == null) {
			return null;
		}
		g_2 children2 = recyclerView.f;
		if (((ArrayList) children2.e).contains(viewHolder.a)) {
			int[] z0 = RecyclerView.z0;
			return null;
		}
		return viewHolder;
	}
}
