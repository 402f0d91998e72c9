/*
 * Holds a placed unit: its position, state, sprite index, slot and three message ids, all written
 * at once by setup.
 */
package unnamed;

public final class Unit {

    // properties
    int x;
    int y;
    byte state;
    byte spriteIndex;
    short slot;
    short messageHit;
    short trigger;
    short messageMiss;

    // Places the unit and sets its messages, slot, sprite and state
    public final void setup(int x, int y, int messageHit, int messageMatch, int messageMiss, int slot, byte spriteIndex, byte state) {
        this.x = x;
        this.y = y;
        // Each int is narrowed to short, keeping only its low 16 bits, so 40000 is stored as
        // -25536. The messageMatch argument is stored in trigger.
        this.messageHit = (short) messageHit;
        this.trigger = (short) messageMatch;
        this.messageMiss = (short) messageMiss;
        this.slot = (short) slot;
        this.spriteIndex = spriteIndex;
        this.state = state;
    }
}
