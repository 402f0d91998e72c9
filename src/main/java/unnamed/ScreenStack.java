package unnamed;

/**
 * Static registry holding up to two {@link BitmapFont} slots.
 */
public final class ScreenStack {

    /** Singleton instance. */
    private static ScreenStack instance = null;

    /**
     * Number of {@link #getInstance()} calls.
     */
    private static short refCount = 0;

    /** Slot storage, created by the constructor. */
    private static BitmapFont[] screens;

    // ── Singleton access ────────────────────────────────────

    private ScreenStack() {
        // The slot array is static but only allocated here, so getInstance() must have run once
        // before any static method below touches screens.
        screens = new BitmapFont[2];
        // Clear all slots to null
        for (int i = 0; i < 2; i++)
            screens[i] = null;
    }

    /**
     * Get the singleton instance.
     *
     * <p>Increments the call counter each call.</p>
     *
     * @return the singleton ScreenStack
     */
    public static ScreenStack getInstance() {
        if (instance == null) instance = new ScreenStack();
        // Counts every call, including the first; nothing in this class ever decrements it.
        refCount++;
        return instance;
    }

    // ── Screen management ──────────────────────────────────────

    /**
     * Set a slot, releasing the entry it held before.
     *
     * @param slot     slot index (0–1)
     * @param screen   the entry to set; null is ignored
     */
    public static void setScreen(int slot, BitmapFont screen) {
        if (screen == null || slot < 0 || slot >= 2)
            return;
        if (screens[slot] != null) {
            // The replaced entry has its glyphs cleared, so it must not be drawn with afterwards;
            // passing the same entry again also clears it before storing it back.
            screens[slot].clearGlyphs();
            screens[slot] = null;
        }
        screens[slot] = screen;
    }

    /**
     * Get the first non-null entry.
     *
     * @return first non-null entry, or null
     */
    public static BitmapFont getFirstScreen() {
        for (int i = 0; i < 2; i++) {
            if (screens[i] != null) return screens[i];
        }
        return null;
    }

    /**
     * Get an entry by slot, falling back to the first non-null
     * entry if the slot is invalid or empty.
     *
     * @param slot     slot index (0–1)
     * @return         the entry at that slot or the first available
     */
    public static BitmapFont getScreen(int slot) {
        // Falls back to the first filled slot, and yields null when both slots are empty.
        if (slot < 0 || slot >= 2 || screens[slot] == null)
            return getFirstScreen();
        return screens[slot];
    }

    /**
     * Get the line height of the entry for a slot.
     *
     * @param slot     slot index (0–1)
     * @return         {@link BitmapFont#lineHeight} of that entry
     */
    public static int getLineHeight(byte slot) {
        BitmapFont scr = getScreen(slot);
        // Needs at least one slot to be filled, because getScreen returns null when both are
        // empty.
        return scr.lineHeight;
    }
}
