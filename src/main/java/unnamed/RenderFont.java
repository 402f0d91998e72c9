/*
 * Holds a medium plain system font, created on construction, and a shared static char array.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class RenderFont
{
  public static char chars[];
  public Font font;

  public RenderFont()
  {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  }
}
