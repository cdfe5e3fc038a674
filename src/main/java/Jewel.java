import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One 17-pixel cell. Colours 0 to colorCount - 2 are ordinary; colorCount - 1 is the magic jewel.
 * A matched jewel blinks for half a second, then isFinished() tells the canvas to remove it.
 */
public final class Jewel {
	public int x;

	public int y;

	public int size = 17;

	public int colorCount = 7;

	public boolean released;

	public boolean matched;

	private int color;

	private long clearTime;

	private Image image;

	public Jewel(GameCanvas canvas, Image image) {
		this.image = image;

		color = canvas.randomInt(colorCount - 1);
	}

	public final void setPosition(int x, int y) {
		this.x = x;

		this.y = y;
	}

	public final int getColor() {
		return color;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	public final int getWidth() {
		return size;
	}

	public final int getFallStep() {
		return size;
	}

	public final boolean isMagic() {
		return color == colorCount - 1;
	}

	public final void update(long frameDelta) {
		if (matched) {
			clearTime += frameDelta;
		}
	}

	public final boolean isFinished() {
		// Strictly more than 500 ms of frame time, which update counts only while matched.
		return matched && clearTime > 500L;
	}

	public final void draw(Graphics g) {
		// A matched jewel is hidden every other 100 ms.
		if (!released || matched && (clearTime / 100L & 1L) != 0L) {
			return;
		}

		g.setClip(x, y, size, size);

		// The image is a strip of 17-pixel tiles, one per colour. Shifting it left by color * size
		// under the cell's clip shows only that tile, so colour 3 draws from x - 51.
		g.drawImage(image, x - color * size, y, Graphics.LEFT | Graphics.TOP);

		// The clip goes back to the whole 176 by 220 screen so later drawing is not held to this
		// cell.
		g.setClip(0, 0, 176, 220);
	}
}
