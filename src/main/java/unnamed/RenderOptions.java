/*
 * Holds rendering settings for a scene in public fields that callers change after construction.
 * Defaults are delay 10, repeat and flipped off, and enabled, active and smooth on.
 */
package unnamed;

public final class RenderOptions {

    // properties
    public long delay;
    public boolean repeat;
    public boolean enabled;
    public boolean active;
    public boolean flipped;
    public boolean smooth;

    // constructor
    public RenderOptions() {
        // default values
        delay = 10;
        repeat = false;
        enabled = true;
        active = true;
        flipped = false;
        smooth = true;
    }
}
