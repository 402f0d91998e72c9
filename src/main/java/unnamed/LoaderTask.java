package unnamed;

import main.TemplateMIDlet;

/**
 * Background task that opens {@link TemplateMIDlet#upsellUrl} through
 * the owner's canvas.
 */
final class LoaderTask implements Runnable {

    /** The main menu that spawned this task. */
    private MainMenu owner;

    /**
     * Creates a new task with a reference to the main menu.
     *
     * @param owner  the main menu to operate on
     */
    LoaderTask(MainMenu owner) { this.owner = owner; }

    /**
     * Opens the URL; exceptions are printed.
     */
    public final void run() {
        try {
            // Any exception from opening the URL is caught and printed here, so run() never throws
            // out of the task.
            owner.canvas.openPlatformUrl(TemplateMIDlet.upsellUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
