/*
 * Groups the look of a scrolled text view: track and thumb colors, optional horizontal and
 * vertical bars with their sizes, arrow colors, layout and glyph bytes, scroll steps and text
 * flags. copyFrom overwrites every field with another style's values, so a new style can start as
 * a copy and then change a few fields.
 */
package unnamed;

public final class MenuStyle {
    public int trackBorderColor;
    public int trackFillColor;
    public int thumbBorderColor;
    public int thumbFillColor;
    public boolean hasHBar;
    public int hBarHeight;
    public int hBarSpacing;
    public boolean hasVBar;
    public int vBarWidth;
    public int vBarSpacing;
    public int arrowOnColor;
    public int arrowOffColor;
    public int arrowLayout;
    public int arrowGap;
    public int arrowOffset;
    public byte upArrowChar;
    public byte downArrowChar;
    public byte leftArrowChar;
    public byte rightArrowChar;
    public int hScrollStep;
    public int vScrollStep;
    public int textFlags;

    /**
     * Copies each primitive field by hand, so a field added to the class keeps its default in
     * copies unless it is added here too; a null style throws NullPointerException.
     */
    final void copyFrom(MenuStyle style) {
        trackBorderColor = style.trackBorderColor;
        trackFillColor = style.trackFillColor;
        thumbBorderColor = style.thumbBorderColor;
        thumbFillColor = style.thumbFillColor;
        hasHBar = style.hasHBar;
        hBarHeight = style.hBarHeight;
        hBarSpacing = style.hBarSpacing;
        hasVBar = style.hasVBar;
        vBarWidth = style.vBarWidth;
        vBarSpacing = style.vBarSpacing;
        arrowOnColor = style.arrowOnColor;
        arrowOffColor = style.arrowOffColor;
        arrowLayout = style.arrowLayout;
        arrowGap = style.arrowGap;
        arrowOffset = style.arrowOffset;
        upArrowChar = style.upArrowChar;
        downArrowChar = style.downArrowChar;
        leftArrowChar = style.leftArrowChar;
        rightArrowChar = style.rightArrowChar;
        hScrollStep = style.hScrollStep;
        vScrollStep = style.vScrollStep;
        textFlags = style.textFlags;
    }
}
