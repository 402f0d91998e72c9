package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The images of the level's objects. The images of {@link LoadingScreen#objectImageIds}
 * for the level hold, one type under the other, the frames of the object types of
 * {@link #TYPES}, side by side; {@link #attach} cuts them out.
 */
public final class Widget {

    /** Per object type: image (index in objectImageIds), frame width, height and count; a null row has no image. */
    private static final int[][] TYPES = {
        null, null, null, null, null, null, null, null, null, null,
        null,               // 10 bridge not yet there
        {0, 20, 10, 1},     // 11 bridge
        {0, 10, 30, 1},     // 12 door
        {0, 10, 30, 4},     // 13 door opening
        {0, 20, 10, 1},     // 14 switch pressed
        {0, 20, 10, 1},     // 15 switch
        {0, 10, 10, 1},     // 16 pick-up
        {0, 12, 31, 1},     // 17 exit, shut
        {0, 12, 31, 1},     // 18 exit, open
        {1, 10, 10, 2},     // 19 tutorial sign
        {0, 10, 10, 1},     // 20 energy stone
        {0, 10, 10, 1},     // 21 health stone
    };

    /** First frame of each type, null for a type without image. */
    ImageHolder[] items;
    int itemCount;

    /** Frames of each type. */
    Group[] groups;

    static final class Group {
        byte size;
        Entry[] entries;
    }

    static final class Entry {
        Image data;
    }

    /** Cuts the frames of every type out of the images of the assets' layers. */
    public final void attach(Assets assets) {
        ImageHolder[] sheets = new ImageHolder[assets.cells.length];
        // Per sheet, the y where the next type's row starts. For example, on sheet 0, type 11 is
        // at y 0, 12 at y 10, 13 at y 40 and 14 at y 70.
        int[] top = new int[sheets.length];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = new ImageHolder();
            // objectImageIds of the level needs at least as many ids as assets.cells has layers.
            sheets[i].loadImage(LoadingScreen.objectImageIds[LoadingScreen.level][i]);
        }
        // Arrays are indexed by type, so types 0-21 give 22 entries.
        itemCount = TYPES.length;
        items = new ImageHolder[itemCount];
        groups = new Group[itemCount];
        for (int type = 0; type < itemCount; type++) {
            groups[type] = new Group();
            int[] layout = TYPES[type];
            // A skipped type keeps an empty Group and a null item, and does not move top.
            if (layout == null || layout[0] >= sheets.length) {
                continue;
            }
            int width = layout[1];
            int height = layout[2];
            // A byte, so a type may have at most 127 frames.
            groups[type].size = (byte) layout[3];
            groups[type].entries = new Entry[layout[3]];
            for (int frame = 0; frame < layout[3]; frame++) {
                groups[type].entries[frame] = new Entry();
                // Frame n is cut at x = n * width. For example, the 4th frame of type 13 is at
                // (30, 40), 10 by 30 pixels.
                groups[type].entries[frame].data = Image.createImage(sheets[layout[0]].image, frame * width, top[layout[0]], width, height, 0);
            }
            top[layout[0]] += height;
            items[type] = new ImageHolder();
            // items holds only the first frame, with the size of the type.
            items[type].image = groups[type].entries[0].data;
            items[type].width = (short) width;
            items[type].height = (short) height;
        }
        for (int i = 0; i < sheets.length; i++) {
            // The cut frames are images of their own, so the sheets can be cleared.
            sheets[i].clear();
        }
    }
}
