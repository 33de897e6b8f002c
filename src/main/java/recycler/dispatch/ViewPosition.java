/*
 * Mutable holder for a view's left and top coordinates plus changed and visible flags.
 */
package recycler.dispatch;

public final class ViewPosition {
	public int left;
	public int top;
	public boolean changed;
	public boolean visible;

	public ViewPosition() {
	}
}
