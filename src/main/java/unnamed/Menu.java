package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The on-screen menu: pages of text rows with the selected row highlighted, or
 * of body text, each with an optional title and its two soft-key labels. Text
 * ids index {@link LoadingScreen#labels}; a page without rows shows the text set
 * into {@link LoadingScreen#dialog}.
 */
public final class Menu {

    /** Font of the body text. */
    public static byte fontId;

    /** Font of the rows. */
    public static byte screenIndex;

    /** Extra pixels between two rows. */
    public static byte screenOffset;

    /** Rows of the page whose rows were set last. */
    public Item[] items;

    /** Number of pages. */
    public int itemCount;

    /** Per page, its selected row. */
    public Slot[] slots;

    /** Number of rows shown at once. */
    public int slotCount;

    /** The rows shown, top to bottom: the scroll window. */
    public int[] slotOrder = new int[16];

    /** Least row height. */
    public int spacing;

    public int highlightColor;
    public int textColor;
    public int flags;
    public int originX;

    /** Background of a page drawn on its own, and the frame around its rows. */
    private int backColor;
    private int frameColor;

    // per page: rows, child pages, title, body, row count, back page, soft keys
    private int[][] texts;
    private int[][] children;
    private int[] titles;
    private int[] bodies;
    private int[] counts;
    private int[] backs;
    private int[] leftKeys;
    private int[] rightKeys;

    /** Page whose rows are in {@link #items}. */
    private int current;

    public static final class Item {
        public int textId;
        public int width;
        public int height;
    }

    public static final class Slot {
        public int selection;

        public final void restore() {
            selection = 0;
        }
    }

    public static void setTextMode(byte offset, byte font, byte rowFont) {
        screenOffset = offset;
        fontId = font;
        screenIndex = rowFont;
    }

    public final void open(int pages) {
        itemCount = pages;
        slots = new Slot[pages];
        for (int i = 0; i < pages; i++) {
            slots[i] = new Slot();
        }
        texts = new int[pages][];
        children = new int[pages][];
        titles = new int[pages];
        bodies = new int[pages];
        counts = new int[pages];
        backs = new int[pages];
        leftKeys = new int[pages];
        rightKeys = new int[pages];
    }

    /**
     * Sets a page.
     *
     * @param textIds       text ids of the rows, or null for a page of body text
     * @param childPages    per row the page it opens, -1 for none; or null
     * @param titleId       text id of the title, -1 for none
     * @param bodyId        -2 when the page shows the dialog's text
     * @param backPage      page the right soft key goes back to, -1 for none
     */
    public final void addItem(int page, int[] textIds, int[] childPages, int titleId, int bodyId, int count, int unused,
            int backPage, int leftSoftKey, int rightSoftKey) {
        texts[page] = textIds;
        children[page] = childPages;
        titles[page] = titleId;
        bodies[page] = bodyId;
        counts[page] = count;
        backs[page] = backPage;
        leftKeys[page] = leftSoftKey;
        rightKeys[page] = rightSoftKey;
    }

    /** Measures the rows of a page in the row font. */
    public final void setItems(int page, int[] textIds, int count) {
        current = page;
        items = new Item[count];
        for (int i = 0; i < count; i++) {
            items[i] = new Item();
            items[i].textId = textIds[i];
            items[i].width = LoadingScreen.textPainter.measureWidth(LoadingScreen.labels[textIds[i]].getBytes(), screenIndex);
            items[i].height = ScreenStack.getLineHeight(screenIndex);
        }
    }

    public final Item currentItem() {
        return items[slots[current].selection];
    }

    public final void setRowCount(int rows) {
        slotCount = rows;
        reset();
    }

    /** Scrolls the window back to the first row. */
    public final void reset() {
        for (int i = 0; i < slotOrder.length; i++) {
            slotOrder[i] = i;
        }
    }

    /** The body text is laid out in the given rectangle. */
    public final void setBounds(Rect rect) {
        originX = rect.x;
        LoadingScreen.setClip(LoadingScreen.dialog.renderer, rect);
    }

    public final void fill(int frame, int back) {
        frameColor = frame;
        backColor = back;
    }

    /** Selects the row above, from the first to the last; scrolls the body text of a page without rows. */
    public final void moveUp(int page) {
        if (texts[page] == null) {
            LoadingScreen.dialog.scrollClamped(TextView.SCROLL_UP);
            return;
        }
        int rows = Math.min(slotCount, counts[page]);
        if (--slots[page].selection < 0) {
            slots[page].selection = counts[page] - 1;
            for (int i = 0; i < rows; i++) {
                slotOrder[i] = counts[page] - rows + i;
            }
        } else if (slots[page].selection < slotOrder[0]) {
            for (int i = 0; i < rows; i++) {
                slotOrder[i]--;
            }
        }
    }

    /** Selects the row below, from the last to the first; scrolls the body text of a page without rows. */
    public final void moveDown(int page) {
        if (texts[page] == null) {
            LoadingScreen.dialog.scrollClamped(TextView.SCROLL_DOWN);
            return;
        }
        int rows = Math.min(slotCount, counts[page]);
        if (++slots[page].selection >= counts[page]) {
            slots[page].selection = 0;
            reset();
        } else if (slots[page].selection > slotOrder[rows - 1]) {
            for (int i = 0; i < rows; i++) {
                slotOrder[i]++;
            }
        }
    }

    public final boolean hasChild(int page) {
        return children[page] != null && children[page][slots[page].selection] >= 0;
    }

    public final int getChild(int page) {
        return children[page][slots[page].selection];
    }

    public final boolean isBack(int page) {
        return backs[page] >= 0;
    }

    public final int getBackTarget(int page) {
        return backs[page];
    }

    public final void release() {
        items = null;
        slots = null;
        texts = null;
        children = null;
    }

    /**
     * Draws a page.
     *
     * @param clearPage  when not -1 the page fills the screen with its background
     */
    public final void draw(Graphics g, int page, int clearPage) {
        int top = 0;
        if (clearPage != -1) {
            LoadingScreen.painter.fillArea(g, backColor);
        }
        if (titles[page] >= 0) {
            top = (LoadingScreen.barHeight << 1) - 2;
            LoadingScreen.painter.drawBox(g, 0, 0, LoadingScreen.screenWidth, top, -10000599, true);
            LoadingScreen.painter.drawBox(g, 0, 0, LoadingScreen.screenWidth - 1, top, -6908355, false);
            LoadingScreen.setFont(LoadingScreen.textPainter, 0);
            LoadingScreen.textPainter.draw(g, 0, LoadingScreen.barHeight >> 1, LoadingScreen.labels[titles[page]].getBytes(), 32);
        }
        if (bodies[page] == -2) {
            LoadingScreen.dialog.paint(g);
        }
        if (texts[page] != null) {
            int rows = Math.min(slotCount, counts[page]);
            int pitch = Math.max(spacing, ScreenStack.getLineHeight(screenIndex)) + 2 + screenOffset;
            int y = top + (LoadingScreen.screenHeight - top - rows * pitch >> 1);
            if (clearPage != -1) {
                LoadingScreen.painter.drawBox(g, originX + 1, y - 3, LoadingScreen.screenWidth - 3 - (originX << 1), rows * pitch + 5, frameColor, false);
            }
            LoadingScreen.setFont(LoadingScreen.textPainter, screenIndex);
            for (int i = 0; i < rows; i++) {
                if (slotOrder[i] == slots[page].selection) {
                    LoadingScreen.painter.drawBox(g, originX + 3, y, LoadingScreen.screenWidth - 6 - (originX << 1), pitch, highlightColor, true);
                }
                LoadingScreen.textPainter.draw(g, 0, y + 1 + (screenOffset >> 1), LoadingScreen.labels[texts[page][slotOrder[i]]].getBytes(), 32 | flags);
                y += pitch;
            }
        }
        LoadingScreen.drawSoftKeys(leftKeys[page], rightKeys[page], g);
    }
}
