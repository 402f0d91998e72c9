/*
 * Switches among a fixed array of scenes and forwards input and timed repaints to the selected
 * one. A switch is requested by writing an index into pending. The next render call then tears
 * down the old scene according to its settings, activates the new one and clears pending. While a
 * switch is pending, key and select calls are ignored. After a paint, a deadline of settings.delay
 * milliseconds is armed, and render repaints when it passes if the scene's repeat flag is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneManager {
    public GameScene[] items = null;
    /**
     * Index of the current scene, -1 before the first switch.
     */
    private int selected = -1;
    public int pending = -1;
    public boolean visible = false;
    /**
     * Absolute deadline in milliseconds for the next timed repaint, or -1 when none is armed.
     */
    private long timeout = -1L;

    public final void setItem(int index, GameScene item, RenderOptions options) {
        // Ignored for a null array or item, an out-of-range index, or an item equal to the current
        // one. A replaced item gets update() before it is dropped.
        if (items != null && item != null && index >= 0 && index < items.length && !item.equals(items[index])) {
            if (items[index] != null) {
                items[index].update();
                items[index] = null;
            }

            items[index] = item;
            if (options != null) {
                // Copies the six option fields into the item's own settings rather than sharing
                // the options object.
                RenderOptions current = item.settings;
                RenderOptions source = options;
                RenderOptions target = current;
                current.delay = source.delay;
                target.repeat = source.repeat;
                target.enabled = source.enabled;
                target.active = source.active;
                target.flipped = source.flipped;
                target.smooth = source.smooth;
            }

        }
    }

    public final int getSelected() {
        return items != null && selected >= 0 ? selected : -1;
    }

    public final void keyPressed(int keyCode) {
        if (items != null && pending < 0 && selected >= 0 && items[selected] != null) {
            // Sets bit keyCode - 16 in the scene's key mask, e.g. keyCode 18 sets bit 2 (value 4).
            // Java masks the shift distance to five bits.
            items[selected].pending |= 1 << keyCode - 16;
            items[selected].onEvent(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        if (items != null && pending < 0 && selected >= 0 && items[selected] != null) {
            items[selected].pending &= ~(1 << keyCode - 16);
            items[selected].onChange(keyCode);
        }
    }

    public final void deselect() {
        if (items != null && pending < 0 && selected >= 0 && items[selected] != null) {
            timeout = -1L;
            items[selected].setActive(true);
        }
    }

    public final void select() {
        if (items != null && pending < 0 && selected >= 0 && items[selected] != null) {
            items[selected].setVisible(true);
            if (items[selected].settings.smooth) {
                items[selected].pending = 0;
            }

            if (items[selected].settings.active) {
                this.resetTimer();
            }
        }
    }

    public final void render(Graphics g) {
        if (items != null) {
            // On a switch, the outgoing scene is deactivated if enabled and discarded if flipped,
            // and then the pending one becomes selected.
            if (pending >= 0) {
                timeout = -1L;
                if (selected >= 0 && items[selected] != null) {
                    if (items[selected].settings.enabled) {
                        items[selected].setActive(false);
                    }

                    if (items[selected].settings.flipped) {
                        items[selected].update();
                        items[selected] = null;
                    }
                }

                // If the pending index is out of range or its slot is empty, selected stays
                // unchanged, but pending is still cleared.
                if (pending < items.length && items[pending] != null) {
                    selected = pending;
                    if (items[pending].settings.smooth) {
                        items[pending].pending = 0;
                    }

                    if (items[pending].settings.enabled) {
                        items[pending].setVisible(false);
                    }

                    if (visible) {
                        items[pending].paint(g);
                        this.resetTimer();
                    }
                }

                pending = -1;
            } else if (selected >= 0 && timeout >= 0L) {
                long now = System.currentTimeMillis();
                // Comparing the difference keeps the check correct across wraparound. A
                // non-repeating scene just disarms the timer.
                if (timeout - now < 0L) {
                    if (items[selected].settings.repeat) {
                        items[selected].paint(g);
                        this.resetTimer();
                    } else {
                        timeout = -1L;
                    }
                }
            }

        }
    }

    private void resetTimer() {
        timeout = System.currentTimeMillis() + items[selected].settings.delay;
    }
}
