/*
 * Mutable drawing state: position, region size, colour, text flags, font id and clip. copyFrom
 * copies every field and puts the clip values into this object's own Rect instead of sharing it.
 */
package unnamed;

public final class PaintState
{
  public int x;
  public int y;
  public int regionWidth;
  public int regionHeight;
  public int color;
  public int textFlags;
  public int fontId;
  public Rect clip = new Rect();

  final void copyFrom(PaintState rendererState)
  {
    x = rendererState.x;
    y = rendererState.y;
    regionWidth = rendererState.regionWidth;
    regionHeight = rendererState.regionHeight;
    color = rendererState.color;
    textFlags = rendererState.textFlags;
    fontId = rendererState.fontId;
    clip.copyFrom(rendererState.clip);
  }
}
