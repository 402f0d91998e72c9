/*
 * Package-private holder of a flag, alignment, and font size, face and style.
 */
package unnamed;

public final class Span
{
  boolean enabled;
  byte alignment;
  short fontSize;
  byte fontFace;
  byte fontStyle;
}
