package unnamed;

public final class FontSpec
{
  boolean enabled;
  byte alignment;
  short fontSize;
  byte fontFace;
  byte fontStyle;
}
