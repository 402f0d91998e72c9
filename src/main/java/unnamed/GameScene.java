/*
 * Base for the scenes SceneManager drives: subclasses override the empty hooks for update, events,
 * activation, visibility and painting. The static activeManager and sharedData are linked once
 * during loading, so any scene can request a switch through setState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class GameScene {

    // properties
    public RenderOptions settings;
    public static SceneManager activeManager;
    public static Object sharedData;
    int pending = 0;

    public GameScene() {
        settings = new RenderOptions();
    }

    // Virtual functions (meant to be overridden)
    public void update() {
    }

    protected void onEvent(int event) {
    }

    protected void onChange(int change) {
    }

    protected void setActive(boolean flag) {
    }

    protected void setVisible(boolean flag) {
    }

    protected void paint(Graphics graphics) {
    }

    public static void setState(int state) {
        // This does nothing before load step 12 links the manager; afterwards it stores the
        // requested index as pending and sets visible.
        if (activeManager != null) {
            activeManager.pending = state;
            activeManager.visible = true;
        }
    }
}
