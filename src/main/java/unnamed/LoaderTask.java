package unnamed;

import main.TemplateMIDlet;

/**
 * Background task that opens {@link TemplateMIDlet#upsellUrl} through
 * the owner's canvas.
 */
final class LoaderTask implements Runnable {

    /** The Host instance that spawned this task. */
    private Host owner;

    /**
     * Creates a new task with a reference to the owner Host.
     *
     * @param owner  the Host instance to operate on
     */
    LoaderTask(Host owner) { this.owner = owner; }

    /**
     * Opens the URL; exceptions are printed.
     */
    public final void run() {
        try {
            ((GameCanvasBase) owner.canvas).openPlatformUrl(TemplateMIDlet.upsellUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
