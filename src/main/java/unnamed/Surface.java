/*
 * Draws into an area whose size is fixed at construction. fillArea and drawBox first reset the
 * Graphics clip to that whole area, which discards any earlier clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Surface
{
  private int width;
  private int height;

  public Surface(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public final void fillArea(Graphics gc, int argb)
  {
    gc.setColor(argb);
    gc.setClip(0, 0, width, height);
    gc.fillRect(0, 0, width, height);
  }

  public final void drawBox(Graphics gc, int x, int y, int width, int height, int argb, boolean fill)
  {
    gc.setColor(argb);
    gc.setClip(0, 0, this.width, this.height);
    if(fill)
    {
      int alpha;
      // A colour whose top byte is 255 uses the plain fill. Any other alpha goes to fillRectAlpha,
      // so 0x80FF0000 passes 128.
      if((alpha = argb >>> 24) == 255)
        GameCanvasBase.fillRect(gc, x, y, width, height);
      else
        GameCanvasBase.fillRectAlpha(gc, x, y, width, height, alpha);
    }
    else
    {
      gc.drawRect(x, y, width, height);
    }
  }

  /**
   * Copies a source region of the held image with the given transform, placing its top-left corner
   * at dstX, dstY.
   */
  public static void drawImageRegion(Graphics g, ImageHolder imageHolder, int dstX, int dstY, int srcX, int srcY, int width, int height, int transform)
  {
    g.drawRegion(imageHolder.image, srcX, srcY, width, height, transform, dstX, dstY, Graphics.LEFT | Graphics.TOP);
  }
}
