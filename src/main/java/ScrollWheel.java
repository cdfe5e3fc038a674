/*
 * Shows a scrolling menu strip cut from a sprite image, with three rows visible at a time.
 * handleKey moves selectedIndex with wraparound and keeps selectedRow and scrollOffset in step.
 * paint turns those fields into clip rectangles and image offsets. Select keys pass the index to
 * the canvas, and back leaves to a screen that depends on focused. focus() and reset() pick the
 * entry range.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollWheel {
    public ScrollWheel(Image normalFrame, Image highlightFrame) {
        lastIndex = 5;
        selectedIndex = 0;
        lastRow = 2;
        selectedRow = 0;
        scrollOffset = 0;
        normalImage = null;
        highlightImage = null;
        focused = false;
        itemWidth = 52;
        itemHeight = 13;
        this.originY = 0;
        focused = false;
        normalImage = normalFrame;
        highlightImage = highlightFrame;
        // reset() rewrites the selection fields, so a new wheel starts unfocused with entries 0 to
        // 5.
        reset();
    }
    /**
     * Narrows the range to entries 0 to 3 and switches paint to the centred highlightImage layout;
     * reset() leaves focused unchanged.
     */
    public final void focus() {
        selectedIndex = 0;
        selectedRow = 0;
        scrollOffset = 0;
        lastRow = 2;
        lastIndex = 3;
        focused = true;
    }
    public final void reset() {
        selectedIndex = 0;
        selectedRow = 0;
        scrollOffset = 0;
        lastRow = 2;
        lastIndex = 5;
    }
    /**
     * Only the normalized codes below act; any other key is ignored.
     */
    public final void handleKey(GameCanvas canvas, int keyCode) {
        switch (GameCanvas.normalizeKey(keyCode)) {
            case -1:
            case -3:
                // move up, wrapping to the last item
                --selectedIndex;
                // Selection runs 0..lastIndex, so 6 entries after reset() and 4 after focus().
                selectedIndex = ((selectedIndex < 0) ? lastIndex : selectedIndex);
                if (selectedIndex == lastIndex) {
                    // Wrapping to the last entry puts it in the bottom row; with lastIndex 5 and
                    // lastRow 2, the strip scrolls by 3 rows.
                    selectedRow = lastRow;
                    scrollOffset = lastIndex - lastRow;
                    break;
                }
                if (selectedRow > 0) {
                    --selectedRow;
                    break;
                }
                selectedRow = 0;
                // Already at the top row, so the strip scrolls instead; scrollOffset always equals
                // selectedIndex minus selectedRow.
                --scrollOffset;
                break;
            case -4:
            case -2:
                // move down, wrapping to the first item
                ++selectedIndex;
                selectedIndex = ((selectedIndex > lastIndex) ? 0 : selectedIndex);
                if (selectedIndex == 0) {
                    selectedRow = 0;
                    scrollOffset = 0;
                    break;
                }
                // selectedRow is the window row from 0 to lastRow, so the window shows three
                // rows.
                if (selectedRow < lastRow) {
                    ++selectedRow;
                    break;
                }
                // At the bottom row the strip scrolls: with lastIndex 5, going from index 2 (row
                // 2, offset 0) gives index 3, row 2, offset 1.
                selectedRow = lastRow;
                ++scrollOffset;
                break;
            case -6:
            case -5:
                canvas.handleMenuSelection(selectedIndex);
                break;
            case -7:
                // When focused, back reloads the background and sets screen state 7; otherwise it
                // opens the title menu at entry 0.
                if (focused) {
                    canvas.loadBackground();
                    GameCanvas.screenState = 7;
                    break;
                }
                canvas.showTitleMenu(0);
                break;
        }
    }
    public final void paint(final Graphics g) {
        if (focused) {
            // Centres the window: x = (176 - 52) >> 1 = 62, y = 110 - (39 >> 1) = 91.
            final int x = (176 - itemWidth) >> 1;
            final int y = 110 - (itemHeight * 3 >> 1);
            g.setColor(0);
            g.fillRect(x, y, itemWidth, itemHeight * 3);
            g.setClip(x, y, itemWidth, itemHeight * 3);
            g.drawImage(highlightImage, x, y - scrollOffset * itemHeight, 0);
            g.setClip(x, y + selectedRow * itemHeight, itemWidth, itemHeight);
            // Clipped to the selected row and shifted left by one itemWidth, this draw shows the
            // image's second column, which supplies that row's highlighted look.
            g.drawImage(highlightImage, x - itemWidth, y - scrollOffset * itemHeight, 0);
        }
        else {
            final int x = (176 - itemWidth) >> 1;
            // Anchors the window near the bottom: 220 - 15 * 3 = 175, plus originY.
            final int y = 220 - (itemHeight + 2) * 3 + this.originY;
            g.setClip(x, y, itemWidth, itemHeight * 3);
            g.drawImage(normalImage, x, y - scrollOffset * itemHeight, 0);
            g.setClip(x, y + selectedRow * itemHeight, itemWidth, itemHeight);
            g.drawImage(normalImage, x - itemWidth, y - scrollOffset * itemHeight, 0);
        }
        // Restores the full 176x220 clip so later drawing is not confined to the menu row.
        g.setClip(0, 0, 176, 220);
    }
    public int lastIndex;
    public int selectedIndex;
    public int lastRow;
    public int selectedRow;
    public int scrollOffset;
    public Image normalImage;
    public Image highlightImage;
    public boolean focused;
    public int itemWidth;
    public int itemHeight;
    public int originY;
}
