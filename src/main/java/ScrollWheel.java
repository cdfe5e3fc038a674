import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollWheel {
    public ScrollWheel(Image normalFrame, Image highlightFrame) {
        itemCount = 5;
        selectedIndex = 0;
        visibleCount = 2;
        topIndex = 0;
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
        reset();
    }
    public final void focus() {
        selectedIndex = 0;
        topIndex = 0;
        scrollOffset = 0;
        visibleCount = 2;
        itemCount = 3;
        focused = true;
    }
    public final void reset() {
        selectedIndex = 0;
        topIndex = 0;
        scrollOffset = 0;
        visibleCount = 2;
        itemCount = 5;
    }
    public final void handleKey(GameCanvas canvas, int keyCode) {
        switch (GameCanvas.normalizeKey(keyCode)) {
            case -1:
            case -3:
                // move up, wrapping to the last item
                final int n2 = --selectedIndex;
                // itemCount is the highest index, not a count: selection runs 0..itemCount, so 6
                // entries after reset() and 4 after focus().
                selectedIndex = ((n2 < 0) ? itemCount : n2);
                if (selectedIndex == itemCount) {
                    // Wrapping to the last entry puts it in the bottom row; with itemCount 5 and
                    // visibleCount 2, the strip scrolls by 3 rows.
                    topIndex = visibleCount;
                    scrollOffset = itemCount - visibleCount;
                    break;
                }
                if (topIndex > 0) {
                    --topIndex;
                    break;
                }
                topIndex = 0;
                // Already at the top row, so the strip scrolls instead; scrollOffset always equals
                // selectedIndex minus topIndex.
                --scrollOffset;
                break;
            case -4:
            case -2:
                // move down, wrapping to the first item
                final int n3 = ++selectedIndex;
                selectedIndex = ((n3 > itemCount) ? 0 : n3);
                if (selectedIndex == 0) {
                    topIndex = 0;
                    scrollOffset = 0;
                    break;
                }
                // topIndex is the window row from 0 to visibleCount, so the window shows three
                // rows.
                if (topIndex < visibleCount) {
                    ++topIndex;
                    break;
                }
                topIndex = visibleCount;
                ++scrollOffset;
                break;
            case -6:
            case -5:
                canvas.handleMenuSelection(selectedIndex);
                break;
            case -7:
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
            // The menu is centred on the 176x220 screen: (176-52)/2 = 62 and 110 - 39/2 = 91, for
            // a 39 px tall window.
            final int n = (176 - itemWidth) >> 1;
            final int n2 = 110 - (itemHeight * 3 >> 1);
            g.setColor(0);
            g.fillRect(n, n2, itemWidth, itemHeight * 3);
            g.setClip(n, n2, itemWidth, itemHeight * 3);
            // The first pass draws the left column of the strip across all three rows. The second
            // pass shifts the image left by one itemWidth, so only the selected row shows the
            // right column.
            g.drawImage(highlightImage, n, n2 - scrollOffset * itemHeight, 0);
            g.setClip(n, n2 + topIndex * itemHeight, itemWidth, itemHeight);
            g.drawImage(highlightImage, n - itemWidth, n2 - scrollOffset * itemHeight, 0);
        }
        else {
            final int n3 = (176 - itemWidth) >> 1;
            // The window sits above the bottom edge with 2 px per row spare: 220 - 15*3 = 175,
            // plus originY.
            final int n4 = 220 - (itemHeight + 2) * 3 + this.originY;
            g.setClip(n3, n4, itemWidth, itemHeight * 3);
            g.drawImage(normalImage, n3, n4 - scrollOffset * itemHeight, 0);
            g.setClip(n3, n4 + topIndex * itemHeight, itemWidth, itemHeight);
            g.drawImage(normalImage, n3 - itemWidth, n4 - scrollOffset * itemHeight, 0);
        }
        // Restore the full-screen clip so later drawing is not confined to the menu row.
        g.setClip(0, 0, 176, 220);
    }
    public int itemCount;
    public int selectedIndex;
    public int visibleCount;
    public int topIndex;
    public int scrollOffset;
    public Image normalImage;
    public Image highlightImage;
    public boolean focused;
    public int itemWidth;
    public int itemHeight;
    public int originY;
}
