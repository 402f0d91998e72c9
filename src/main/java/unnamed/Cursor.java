/*
 * Holds five public int counters; reset, also run by the constructor, zeroes them but sets start
 * and end to -1.
 */
package unnamed;

public final class Cursor
{
    public int offset;
    public int start;
    public int end;
    public int depth;
    public int count;

    public Cursor()
    {
        reset();
    }

    public final void reset()
    {
        offset = 0;
        start = -1;
        end = -1;
        depth = 0;
        count = 0;
    }
}
