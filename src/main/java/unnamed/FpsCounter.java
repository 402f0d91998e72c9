/*
 * Measures the milliseconds between successive tick calls: frameDelta holds the last interval, and
 * frameCount counts ticks in a window that restarts once more than windowMs have passed.
 */
package unnamed;

public final class FpsCounter {
    private int windowMs = 1000;
    private int frameCount;
    private long windowStart;
    private long lastTime;
    public int frameDelta;

    public FpsCounter() {
        reset();        
    }

    public final void reset() {
        frameDelta = frameCount = 0;
        lastTime = windowStart = System.currentTimeMillis();
    }
    
    public final int getFrameDelta(){
        return frameDelta;
    }
    
    public final void tick() {
        long now = System.currentTimeMillis();
        // Example: ticks at 1000 and 1040 ms give 40; the first tick after reset measures from the
        // reset time.
        frameDelta = (int) (now - lastTime);
        lastTime = now;
        frameCount++;
        if (now - windowStart > windowMs) {
            windowStart = now;
            frameCount = 0;
        }
    }
}
