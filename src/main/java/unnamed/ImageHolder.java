/*
 * Holds one image loaded from the resource archive, with its size stored as shorts. loadImage
 * clears the holder first, so a failed load leaves no image and zero size.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageHolder
{
  public Image image;
  public short width;
  public short height;

  public ImageHolder()
  {
    clear();
  }

  public final void clear()
  {
    image = null;
    width = 0;
    height = 0;
  }

  public final boolean loadImage(int resourceID)
  {
    clear();
    byte data[];
    GameCanvasBase.appendCrc32(data = ResourceArchive.readPalette(resourceID));
    image = ResourceArchive.getImage(resourceID, data);
    if(image != null)
    {
      width = (short)image.getWidth();
      height = (short)image.getHeight();
      return true;
    }
    else
    {
      return false;
    }
  }
}
