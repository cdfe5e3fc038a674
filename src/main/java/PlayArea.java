/**
 * A rectangle in screen pixels; the well is the area from left, top to right, bottom.
 */
public final class PlayArea {
	public int left;

	public int top;

	public int right;

	public int bottom;

	/**
	 * right and bottom are edges, not a width and a height.
	 */
	public PlayArea(int left, int top, int right, int bottom) {
		this.left = left;

		this.top = top;

		this.right = right;

		this.bottom = bottom;
	}
}
