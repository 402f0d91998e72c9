/*
 * Plain integer rectangle. copyFrom copies another rectangle's values, and setSize moves the
 * origin to zero while setting the size.
 */
package unnamed;

public final class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect()
  {
    x = 0;
    y = 0;
    width = 0;
    height = 0;
  }

  public final void copyFrom(Rect rect)
  {
    x = rect.x;
    y = rect.y;
    width = rect.width;
    height = rect.height;
  }

  public final void setSize(int width, int height)
  {
    x = 0;
    y = 0;
    this.width = width;
    this.height = height;
  }
}
