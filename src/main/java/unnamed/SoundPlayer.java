package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player: each slot holds a MIDI player made from a sound resource,
 * and one sound plays at a time. It is the canvas' frame task: a sound asked
 * for with {@link #play} starts on the next frame.
 */
public final class SoundPlayer {

    /** One player per slot; null where the phone could not make one. */
    private Player[] players = new Player[4];

    /** Whether sound may play (the application is shown). */
    private boolean enabled;

    /** Slot to start on the next frame, or -1. */
    private int requested = -1;

    /** What each slot was made from, to make it again. */
    private int[] resourceIds = new int[4];
    /**
     * Kept per slot, as with resourceIds, so run() can remake a closed player.
     */
    private int[] loopCounts = new int[4];

    /**
     * Registers itself as the canvas' handler, so that it runs as the frame task.
     */
    public SoundPlayer(GameCanvas2 canvas) {
        canvas.handler = this;
    }

    public final boolean hasItem(int slot) {
        // The slot must be 0-3, or the array access throws.
        return players[slot] != null;
    }

    /**
     * Makes the player of a slot.
     *
     * @param slot        slot index (0-3)
     * @param resourceId  id of the MIDI resource
     * @param loopCount   times to play it, -1 for ever
     */
    public final void setItem(int slot, int resourceId, int loopCount) {
        // These are stored before the player is made, so a remake in run() uses the same resource
        // and loop count.
        resourceIds[slot] = resourceId;
        loopCounts[slot] = loopCount;
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(ResourceArchive.readResource(resourceId)), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            players[slot] = player;
        } catch (Throwable t) {
            // a phone without sound plays nothing
            players[slot] = null;
        }
    }

    public final boolean isActive(int slot) {
        // A slot asked for but not yet started counts as active from the moment play() is called.
        return players[slot] != null && (requested == slot || players[slot].getState() == Player.STARTED);
    }

    public final void play(int slot) {
        // Only the last request before a frame starts. Earlier ones in the same frame are lost.
        requested = slot;
    }

    public final void setVisible(boolean visible) {
        // This only gates later starts. A sound already playing goes on until stop() is called.
        enabled = visible;
    }

    public final void stop() {
        // The pending request is cleared as well, so hiding cannot be followed by a late start.
        requested = -1;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                } catch (Throwable t) {
                }
            }
        }
    }

    /** Starts the sound asked for since the last frame. */
    public final void run() {
        int slot = requested;
        if (slot >= 0) {
            // stop() also clears requested, so each request is started once and any other sound is
            // stopped first.
            stop();
            if (enabled && players[slot] != null) {
                // a sound played to its end has closed its player (MicroEmulator does so): make it again
                if (players[slot].getState() == Player.CLOSED) {
                    setItem(slot, resourceIds[slot], loopCounts[slot]);
                }
                try {
                    // A slot played before is rewound, so it starts from the beginning.
                    players[slot].setMediaTime(0);
                    players[slot].start();
                } catch (Throwable t) {
                }
            }
        }
    }

    public final void release() {
        // After this hasItem is false for every slot and run() plays nothing.
        stop();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
