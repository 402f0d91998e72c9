/*
 * Lays out a text resource into lines and paints a scrollable, optionally word-wrapped view of it
 * with scroll bars and arrow glyphs. onOpen reads the whole stream into a zero-terminated buffer
 * and calls layoutLines. layoutLines splits the text at newlines, control codes and wrap points
 * into line records and measures the content. paint lays the text out again whenever
 * renderer.dirty is set, then draws the bars, the arrows and the visible lines. Layout and paint
 * both change the shared renderer.style while they work and restore it before returning.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextView extends ResourceStream
{
  /**
   * Holds the whole resource plus one trailing zero byte. The line records store offsets into this
   * buffer.
   */
  private byte textBytes[];
  /**
   * End offset from TextRenderer.findEnd; the outer layout loop stops there.
   */
  private int textSize;
  private int lineCount;
  private int lineCapacity;
  /**
   * Line records, grown ten slots at a time, of which only the first lineCount are filled. Each
   * ValueRecord field is reused: srcX is the start offset, srcY the byte length, srcWidth the font
   * id, srcHeight the colour and dstX the text flags. dstY holds the alignment flags, flags the
   * line height plus spacing, and frame and delay the justification pixels.
   */
  private ValueRecord lines[] = null;
  public TextRenderer renderer;
  /**
   * Bar, arrow and scroll-step settings; release sets this to null.
   */
  private MenuStyle style = new MenuStyle();
  /**
   * Thumb lengths in pixels, set by layoutLines and used by paint.
   */
  private int hThumbSize;
  private int vThumbSize;
  /**
   * Text area: the renderer clip minus the space taken by bars and arrows. Lines are painted
   * inside it.
   */
  private Rect view = new Rect();
  /**
   * Width of the widest line and total height of all lines, both from the last layout.
   */
  private int contentWidth;
  private int contentHeight;
  /**
   * Pixel offsets of the text. They are zero at the top-left and become negative as the text moves
   * up or left; vertical centring can make scrollY positive.
   */
  private int scrollX;
  private int scrollY;

  /**
   * The default style installed here marks the renderer dirty, so the first paint performs the
   * layout.
   */
  public TextView(Rect rect)
  {
    clearText();
    renderer = new TextRenderer(rect);
    setStyle(null);
  }

  /**
   * Every method except clearText reads style, so after this call the view must not be styled,
   * laid out or painted.
   */
  public final void release()
  {
    style = null;
    clearText();
  }

  /**
   * Drops the text and line records and zeroes the sizes and scroll offsets. renderer.dirty is
   * left unchanged.
   */
  public final void clearText()
  {
    textSize = 0;
    textBytes = null;
    if(lines != null)
    {
      for(int x = 0; x < lineCount; x++)
        lines[x] = null;

      lines = null;
    }
    lineCount = 0;
    lineCapacity = 0;
    contentHeight = 0;
    contentWidth = 0;
    scrollY = 0;
    scrollX = 0;
  }

  public final void copyStyleTo(MenuStyle miscScreenStyle)
  {
    miscScreenStyle.copyFrom(style);
  }

  public final void setStyle(MenuStyle miscScreenStyle)
  {
    if(miscScreenStyle != null)
    {
      // Only the bar, arrow-layout and text-flag fields compared here force a new layout. Other
      // fields, such as colours and scroll steps, are copied without one.
      if(style.hasHBar != miscScreenStyle.hasHBar || style.hBarHeight != miscScreenStyle.hBarHeight || style.hBarSpacing != miscScreenStyle.hBarSpacing || style.hasVBar != miscScreenStyle.hasVBar || style.vBarWidth != miscScreenStyle.vBarWidth || style.vBarSpacing != miscScreenStyle.vBarSpacing || style.arrowLayout != miscScreenStyle.arrowLayout || style.arrowOffset != miscScreenStyle.arrowOffset || style.arrowGap != miscScreenStyle.arrowGap || style.textFlags != miscScreenStyle.textFlags)
        renderer.dirty = true;
      style.copyFrom(miscScreenStyle);
      return;
    }
    else
    {
      // A null argument restores the defaults: 5-pixel bars with 5-pixel spacing, ARROWS_BESIDE,
      // 10-pixel scroll steps. It always forces a new layout.
      style.trackBorderColor = 0xFFB0B0B0;
      style.trackFillColor = 0xFFF0F0F0;
      style.thumbBorderColor = 0xFF979797;
      style.thumbFillColor = 0xFFB0B0B0;
      style.hasHBar = true;
      style.hBarHeight = 5;
      style.hBarSpacing = 5;
      style.hasVBar = true;
      style.vBarWidth = 5;
      style.vBarSpacing = 5;
      style.arrowOnColor = 0xFFFFFFFF;
      style.arrowOffColor = 0xFF404040;
      style.arrowLayout = ARROWS_BESIDE;
      style.arrowGap = 5;
      style.upArrowChar = 60;
      style.downArrowChar = 62;
      style.arrowOffset = 0;
      style.leftArrowChar = 94;
      style.rightArrowChar = 118;
      style.hScrollStep = 10;
      style.vScrollStep = 10;
      style.textFlags = 0;
      renderer.dirty = true;
      return;
    }
  }

  /**
   * The lowest value scrollY may take is view.height - contentHeight. With a view of 100 and
   * content of 125, this returns true until scrollY reaches -25.
   */
  public final boolean hasMoreBelow()
  {
    return contentHeight > view.height && scrollY > view.height - contentHeight;
  }

  /**
   * Behaves like scrollClamped, except that a downward step has no lower clamp. scrollY can
   * therefore pass the bottom limit by up to one step less one pixel.
   */
  public final void scrollNoClamp(int type)
  {
    switch(type)
    {
      case SCROLL_UP:
        // At the bottom limit, when the range is not a multiple of the step, the first step up
        // moves only by the remainder. Later steps then land on multiples of the step: with range
        // 25 and step 10 the offsets go -25, -20, -10, 0.
        if(scrollY == view.height - contentHeight && (contentHeight - view.height) % style.vScrollStep != 0)
          scrollY += (contentHeight - view.height) % style.vScrollStep;
        else
          scrollY += style.vScrollStep;
        if(scrollY > 0)
          scrollY = 0;
        break;

      case SCROLL_DOWN:
        // With no clamp, a step from -20 with limit -25 and step 10 lands on -30.
        if(contentHeight > view.height && scrollY > view.height - contentHeight)
          scrollY -= style.vScrollStep;
        break;

      case SCROLL_LEFT:
        if(scrollX == view.width - contentWidth && (contentWidth - view.width) % style.hScrollStep != 0)
          scrollX += (contentWidth - view.width) % style.hScrollStep;
        else
          scrollX += style.hScrollStep;
        if(scrollX > 0)
          scrollX = 0;
        break;

      case SCROLL_RIGHT:
        // Rightward steps stop exactly at view.width - contentWidth.
        if(contentWidth > view.width && scrollX > view.width - contentWidth)
        {
          scrollX -= style.hScrollStep;
          if(scrollX < view.width - contentWidth)
            scrollX = view.width - contentWidth;
        }
        break;

      default:
        break;

      // Reset puts both offsets back at the top-left.
      case SCROLL_RESET:
        scrollX = 0;
        scrollY = 0;
        break;
    }
  }

  /**
   * Moves one step, clamped to 0 at the top or left and to the view size minus the content size at
   * the bottom or right. With content 125, view 100 and step 10, down goes 0, -10, -20, -25.
   */
  public final void scrollClamped(int type)
  {
    switch(type)
    {
      case SCROLL_UP:
        if(scrollY == view.height - contentHeight && (contentHeight - view.height) % style.vScrollStep != 0)
          scrollY += (contentHeight - view.height) % style.vScrollStep;
        else
          scrollY += style.vScrollStep;
        if(scrollY > 0)
          scrollY = 0;
        break;

      case SCROLL_DOWN:
        // Nothing moves when the content fits or the bottom is already reached.
        if(contentHeight > view.height && scrollY > view.height - contentHeight)
        {
          scrollY -= style.vScrollStep;
          if(scrollY < view.height - contentHeight)
            scrollY = view.height - contentHeight;
        }
        break;

      case SCROLL_LEFT:
        if(scrollX == view.width - contentWidth && (contentWidth - view.width) % style.hScrollStep != 0)
          scrollX += (contentWidth - view.width) % style.hScrollStep;
        else
          scrollX += style.hScrollStep;
        if(scrollX > 0)
          scrollX = 0;
        break;

      case SCROLL_RIGHT:
        if(contentWidth > view.width && scrollX > view.width - contentWidth)
        {
          scrollX -= style.hScrollStep;
          if(scrollX < view.width - contentWidth)
            scrollX = view.width - contentWidth;
        }
        break;

      default:
        break;

      case SCROLL_RESET:
        scrollX = 0;
        scrollY = 0;
        break;
    }
  }

  /**
   * Stream open hook. It reads size bytes into a buffer one byte larger and zero-terminates it,
   * which the inner layout loop needs to end the last line. Layout runs at once with dirty
   * cleared; if the font is missing, layoutLines sets dirty again and leaves the work to paint.
   * The stream is then reset through the superclass.
   */
  protected final boolean onOpen()
  {
    clearText();
    textBytes = new byte[size + 1];
    read(textBytes, textBytes.length - 1);
    textBytes[textBytes.length - 1] = 0;
    textSize = TextRenderer.findEnd(textBytes);
    renderer.dirty = false;
    layoutLines();
    super.reset();
    return true;
  }

  /**
   * Rebuilds every line record and the content size from textBytes. It starts from
   * renderer.style's font, colour and flags and from the view style's text flags, and sets the
   * scroll offsets back to zero or to the centred offset. If no font exists for
   * renderer.style.fontId, it only sets dirty so a later paint retries, and the old lines stay.
   */
  private void layoutLines()
  {
    BitmapFont bitmapFont;
    if((bitmapFont = ScreenStack.getScreen(renderer.style.fontId)) == null)
    {
      renderer.dirty = true;
      return;
    }
    if(lines != null)
    {
      for(int i = 0; i < lineCount; i++)
        lines[i] = null;

      lines = null;
    }
    lineCount = 0;
    lineCapacity = 0;
    contentHeight = 0;
    contentWidth = 0;
    scrollY = 0;
    scrollX = 0;
    // Snapshot of renderer.style, restored at the end because the colour and text-flag codes write
    // into renderer.style during the scan.
    PaintState paintState = new PaintState();
    paintState.copyFrom(renderer.style);
    int fontID = renderer.style.fontId;
    int flags = style.textFlags;
    // Starts from the renderer clip; bar space comes off the bottom and the right.
    view.copyFrom(renderer.style.clip);
    if(style.hasHBar)
    {
      view.height -= style.hBarHeight + style.hBarSpacing;
      if(view.height < 0)
        view.height = 0;
    }
    if(style.hasVBar)
    {
      view.width -= style.vBarWidth + style.vBarSpacing;
      if(view.width < 0)
        view.width = 0;
    }
    // Layouts 1, 7, 8 and 9 reserve the up glyph on the left and the down glyph on the right.
    // Layouts 2, 10, 11 and 12 reserve the wider glyph on the left, and 3, 13, 14 and 15 reserve
    // it on the right only. For layout 2, advances of 6 and 8 with gap 5 give x += 13 and width -=
    // 13.
    switch(style.arrowLayout)
    {
      case 1: // '\001'
      case 9: // '\t'
      case 8: // '\b'
      case 7: // '\007'
        view.x += bitmapFont.getAdvance(style.upArrowChar) + style.arrowGap;
        view.width -= bitmapFont.getAdvance(style.upArrowChar) + bitmapFont.getAdvance(style.downArrowChar) + (style.arrowGap << 1);
        break;

      case 2: // '\002'
      case 12: // '\f'
      case 11: // '\013'
      case 10: // '\n'
        short arrowWidth = bitmapFont.getAdvance(style.upArrowChar);
        if(arrowWidth < bitmapFont.getAdvance(style.downArrowChar))
          arrowWidth = bitmapFont.getAdvance(style.downArrowChar);
        view.x += arrowWidth + style.arrowGap;
        view.width -= arrowWidth + style.arrowGap;
        break;

      case 3: // '\003'
      case 15: // '\017'
      case 14: // '\016'
      case 13: // '\r'
        short arrowWidth2 = bitmapFont.getAdvance(style.upArrowChar);
        if(arrowWidth2 < bitmapFont.getAdvance(style.downArrowChar))
          arrowWidth2 = bitmapFont.getAdvance(style.downArrowChar);
        view.width -= arrowWidth2 + style.arrowGap;
        break;
    }
    // Reserves a row of line height plus arrowOffset: layouts 4, 7, 10 and 13 at top and bottom,
    // 5, 8, 11 and 14 at the top only, and 6, 9, 12 and 15 at the bottom only. Values 7 to 15 thus
    // combine one choice from each switch.
    switch(style.arrowLayout)
    {
      case 4: // '\004'
      case 10: // '\n'
      case 13: // '\r'
      case 7: // '\007'
        view.y += bitmapFont.getLineHeight() + style.arrowOffset;
        view.height -= (bitmapFont.getLineHeight() + style.arrowOffset) << 1;
        break;

      case 5: // '\005'
      case 11: // '\013'
      case 8: // '\b'
      case 14: // '\016'
        view.y += bitmapFont.getLineHeight() + style.arrowOffset;
        view.height -= bitmapFont.getLineHeight() + style.arrowOffset;
        break;

      case 6: // '\006'
      case 12: // '\f'
      case 15: // '\017'
      case 9: // '\t'
        view.height -= bitmapFont.getLineHeight() + style.arrowOffset;
        break;
    }
    // Large reservations leave an empty area rather than a negative one.
    if(view.width < 0)
      view.width = 0;
    if(view.height < 0)
      view.height = 0;
    // the position advances inside the per-line loop below
    for(int n = 0; n < textSize;)
    {
      // Per-line scan state. breakPos, breakWidth and breakSpaceCount remember the last wrap point
      // that fitted; lineHeight grows with taller fonts. done ends the line, wrapped marks a wrap
      // break, and drop counts trailing bytes left out of the line's length.
      int lineStart = n;
      int breakPos = n;
      int breakSpaceCount = 0;
      int breakWidth = 0;
      int lineHeight = bitmapFont.getLineHeight();
      int lineWidth = 0;
      int wordCount = 0;
      int spaceCount = 0;
      int done = 0;
      int wrapped = 0;
      int drop = 0;
      lineCount++;
      // When full, the record array grows by ten entries and the existing entries are copied over.
      if(lineCount > lineCapacity)
      {
        lineCapacity += 10;
        if(lines == null)
          lines = new ValueRecord[lineCapacity];
        else
        {
          ValueRecord lines1[] = new ValueRecord[lineCapacity];
          System.arraycopy(lines, 0, lines1, 0, lines.length);
          lines = null;
          lines = lines1;
        }
      }
      lines[lineCount - 1] = new ValueRecord();
      ValueRecord lineRecord;
      (lineRecord = lines[lineCount - 1]).srcX = n;
      lineRecord.srcY = 0;
      lineRecord.srcWidth = fontID;
      lineRecord.srcHeight = renderer.style.color;
      lineRecord.dstX = renderer.style.textFlags;
      // Bit 2 is kept out of the per-line alignment flags; after the loop it centres the whole
      // text through scrollY instead.
      lineRecord.dstY = flags & ~2;
      do
      {
        // advance is the width in pixels that this byte adds; control codes add none.
        int advance = 0;
        drop = 0;
        // control bytes: 1 colour, 2 text flags, 7 alignment, 11 extra line gap, 12 font change
        switch(textBytes[n] & 0xff)
        {
          // A zero byte or a newline ends the line and is left out of its length. A carriage
          // return adds no width but stays in the length.
          case 0: // '\0'
            drop = 1;
            done = 1;
            break;

          case 10: // '\n'
            drop = 1;
            done = 1;
            break;

          case 13: // '\r'
            break;

          case 12: // '\f'
            // The font code spans 3 bytes, with the font id in the second. The line takes the
            // height of its tallest font. A code at the line start moves the start past the code,
            // so the record begins in the new font.
            fontID = textBytes[n + 1];
            bitmapFont = ScreenStack.getScreen(fontID);
            lineHeight = (lineHeight > bitmapFont.getLineHeight() ? lineHeight : bitmapFont.getLineHeight());
            if(n == lineStart)
            {
              lineStart = n + 3;
              lineRecord.srcX = lineStart;
              lineRecord.srcWidth = fontID;
            }
            n++;
            n++;
            break;

          case 11: // '\013'
            // The next byte's value is added to this line's height and the line ends. drop 3 keeps
            // the 3-byte code out of the length.
            lineHeight += textBytes[n + 1] & 0xff;
            n++;
            n++;
            drop = 3;
            done = 1;
            break;

          case 1: // '\001'
          case 2: // '\002'
            // The colour and text-flag codes span 5 bytes, with the next three giving a 24-bit
            // value. For example, bytes 1, 0xFF, 0x80, 0x00 set the colour to 0xFF8000.
            if((textBytes[n] & 0xff) == 1)
              renderer.style.color = (textBytes[n + 1] & 0xff) << 16 | (textBytes[n + 2] & 0xff) << 8 | textBytes[n + 3] & 0xff;
            else
              renderer.style.textFlags = (textBytes[n + 1] & 0xff) << 16 | (textBytes[n + 2] & 0xff) << 8 | textBytes[n + 3] & 0xff;
            // Only a code at the line start moves the start and updates the record; a code later
            // in the line leaves the record's starting values.
            if(n == lineStart)
            {
              lineStart = n + 5;
              lineRecord.srcX = lineStart;
              lineRecord.srcHeight = renderer.style.color;
              lineRecord.dstX = renderer.style.textFlags;
            }
            n += 4;
            break;

          case 7: // '\007'
            // A second byte of C, L or R selects 32, 8 or 16 within the alignment bits 0x38; any
            // other byte leaves them unchanged. The measured line width restarts at zero.
            int align = 0;
            switch(textBytes[n + 1] & 0xff)
            {
              case 67: // 'C'
              case 99: // 'c'
                align = 32;
                break;

              case 76: // 'L'
              case 108: // 'l'
                align = 8;
                break;

              case 82: // 'R'
              case 114: // 'r'
                align = 16;
                break;
            }
            if(align > 0)
              flags = flags & ~0x38 | align;
            if(n == lineStart)
            {
              lineStart = n + 3;
              lineRecord.srcX = lineStart;
              lineRecord.dstY = flags;
            }
            n++;
            n++;
            lineWidth = 0;
            break;

          case 32: // ' '
            advance = bitmapFont.getAdvance((byte)32);
            spaceCount++;
            break;

          case 9: // '\t'
            // A tab is renderer.style.y space widths wide.
            advance = renderer.style.y * bitmapFont.getAdvance((byte)32);
            break;

          default:
            // Each printable byte after the first on the line gets renderer.style.x extra pixels;
            // wordCount counts printable bytes, not words.
            advance = bitmapFont.getAdvance(textBytes[n]) + (wordCount > 0 ? renderer.style.x : 0);
            wordCount++;
            break;
        }
        // word wrap: end the line at the last space, tab or full stop that fits
        if((flags & 0x80) != 0 && done == 0)
        {
          // When this byte would pass view.width, a space or tab ends the line and is dropped.
          // Otherwise the scan rewinds to the last break point, dropping it and its width if it
          // was a space and keeping it if it was a tab or full stop. With no break point, the byte
          // moves to the next line, unless the line is still empty, in which case it stays.
          if(lineWidth + advance > view.width)
          {
            if((textBytes[n] & 0xff) == 32 || (textBytes[n] & 0xff) == 9)
            {
              drop = 1;
              wrapped = 1;
            }
            else
            if(breakWidth > 0)
            {
              if((textBytes[breakPos] & 0xff) == 32)
              {
                n = breakPos;
                lineWidth = breakWidth - bitmapFont.getAdvance((byte)32);
                spaceCount = breakSpaceCount - 1;
                drop = 1;
              }
              else
              {
                n = breakPos;
                lineWidth = breakWidth;
                spaceCount = breakSpaceCount;
              }
              wrapped = 1;
            }
            else
            if(lineWidth > 0)
            {
              n--;
            }
            done = 1;
          }
          else
          {
            lineWidth += advance;
            // Break points are never taken at the line's first byte.
            if(n != lineStart)
            {
              switch(textBytes[n] & 0xff)
              {
                default:
                  break;

                case 32: // ' '
                case 9: // '\t'
                case 46: // '.'
                  breakPos = n;
                  breakWidth = lineWidth;
                  breakSpaceCount = spaceCount;
                  break;
              }
            }
          }
        }
        else
        {
          lineWidth += advance;
        }
        n++;
      } while(done == 0);
      // The length leaves out the dropped trailing bytes. The stored height adds
      // renderer.style.regionWidth as spacing below the line.
      lineRecord.srcY = n - lineStart - drop;
      lineRecord.flags = lineHeight + renderer.style.regionWidth;
      // When both alignment bits in 0x18 are set, wrapped lines that contain spaces are justified.
      // With view 100, line width 87 and 4 spaces, frame gets 3 pixels per space and delay the
      // leftover 1. The 7 code never sets both bits, so justification comes only from the starting
      // text flags.
      if((flags & 0x18) == 24 && wrapped != 0 && spaceCount > 0)
      {
        int pixelDiff = view.width - lineWidth;
        lineRecord.frame = pixelDiff / spaceCount;
        lineRecord.delay = pixelDiff - lineRecord.frame * spaceCount;
      }
      else
      {
        lineRecord.frame = 0;
        lineRecord.delay = 0;
      }
      contentHeight += lineRecord.flags;
      contentWidth = (contentWidth > lineWidth ? contentWidth : lineWidth);
    }
    // The spacing after the last line is taken back off.
    contentHeight -= renderer.style.regionWidth;
    // Centring example: with view 100 and content 60, scrollY becomes 20.
    if((flags & 2) == 2)
      scrollY = view.height - contentHeight >> 1;
    if(style.hasHBar)
    {
      int trackWidth = view.width;
      if(contentWidth < view.width)
        hThumbSize = trackWidth;
      else
      {
        // The thumb is the track length squared over the content length, at least 5 pixels: track
        // 80 and content 320 give 20.
        hThumbSize = trackWidth * trackWidth / contentWidth;
        if(hThumbSize < 5)
          hThumbSize = 5;
      }
    }
    if(style.hasVBar)
    {
      int trackHeight = view.height;
      if(contentHeight < view.height)
        vThumbSize = trackHeight;
      else
      {
        vThumbSize = trackHeight * trackHeight / contentHeight;
        if(vThumbSize < 5)
          vThumbSize = 5;
      }
    }
    // Undoes the colour and flag changes made by control codes during the scan.
    renderer.style.copyFrom(paintState);
  }

  /**
   * Lays the text out again if dirty, then draws the bars, the arrow glyphs and the lines that
   * overlap the view, starting at scrollY. It draws nothing when ScreenStack.getFirstScreen() is
   * null or there are no lines.
   */
  public final void paint(Graphics graphics)
  {
    if(ScreenStack.getFirstScreen() == null)
      return;
    if(renderer.dirty)
    {
      // dirty is cleared first so that layoutLines can set it again when the font is missing.
      renderer.dirty = false;
      layoutLines();
    }
    if(lines == null || lineCount <= 0)
      return;
    // paintState is the renderer's live style, changed below for the arrows and the lines;
    // paintState2 keeps a copy to restore at the end.
    PaintState paintState = renderer.style;
    PaintState paintState2 = new PaintState();
    paintState2.copyFrom(paintState);
    Rect dummyRect = new Rect();
    graphics.setClip(paintState.clip.x, paintState.clip.y, paintState.clip.width, paintState.clip.height);
    if(style.hasHBar)
    {
      int trackWidth = view.width;
      dummyRect.x = view.x;
      dummyRect.y = paintState.clip.y + paintState.clip.height - style.hBarHeight;
      dummyRect.width = trackWidth;
      dummyRect.height = style.hBarHeight;
      graphics.setColor(style.trackBorderColor);
      graphics.drawRect(dummyRect.x, dummyRect.y, dummyRect.width, dummyRect.height);
      graphics.setColor(style.trackFillColor);
      graphics.fillRect(dummyRect.x, dummyRect.y, dummyRect.width, dummyRect.height);
      dummyRect.x = view.x;
      // scrollX and the divisor are both zero or negative, so the thumb moves right as the text
      // moves left. With track 80, thumb 20, view 80, content 320 and scrollX -120, the offset is
      // 30. The long product avoids int overflow, and the guard avoids dividing by zero.
      if(view.width != contentWidth)
        dummyRect.x += ((long)scrollX * (trackWidth - hThumbSize)) / (view.width - contentWidth);
      dummyRect.y = paintState.clip.y + paintState.clip.height - style.hBarHeight;
      dummyRect.width = hThumbSize;
      dummyRect.height = style.hBarHeight;
      graphics.setColor(style.thumbBorderColor);
      graphics.drawRect(dummyRect.x, dummyRect.y, dummyRect.width, dummyRect.height);
      graphics.setColor(style.thumbFillColor);
      graphics.fillRect(dummyRect.x, dummyRect.y, dummyRect.width, dummyRect.height);
    }
    if(style.hasVBar)
    {
      int trackHeight = view.height;
      dummyRect.x = paintState.clip.x + paintState.clip.width - style.vBarWidth;
      dummyRect.y = view.y;
      dummyRect.width = style.vBarWidth;
      dummyRect.height = trackHeight;
      graphics.setColor(style.trackBorderColor);
      graphics.drawRect(dummyRect.x, dummyRect.y, dummyRect.width, dummyRect.height);
      graphics.setColor(style.trackFillColor);
      graphics.fillRect(dummyRect.x, dummyRect.y, dummyRect.width, dummyRect.height);
      dummyRect.x = paintState.clip.x + paintState.clip.width - style.vBarWidth;
      dummyRect.y = view.y;
      // Maps scrollY to the thumb's offset below view.y in the same way.
      if(view.height != contentHeight)
        dummyRect.y += ((long)scrollY * (trackHeight - vThumbSize)) / (view.height - contentHeight);
      dummyRect.width = style.vBarWidth;
      dummyRect.height = vThumbSize;
      graphics.setColor(style.thumbBorderColor);
      graphics.drawRect(dummyRect.x, dummyRect.y, dummyRect.width, dummyRect.height);
      graphics.setColor(style.thumbFillColor);
      graphics.fillRect(dummyRect.x, dummyRect.y, dummyRect.width, dummyRect.height);
    }
    if(style.hasHBar)
      paintState.clip.height -= style.hBarHeight + style.hBarSpacing;
    if(style.hasVBar)
      paintState.clip.width -= style.vBarWidth + style.vBarSpacing;
    byte charBuffer[] = new byte[1];
    // The up and down glyphs follow scrollX: up is lit once scrollX leaves 0, and down is lit
    // while scrollX is above its lower limit. In these layouts each glyph is drawn in whichever
    // colour applies, provided that colour's alpha byte is nonzero.
    switch(style.arrowLayout)
    {
      case 1: // '\001'
      case 9: // '\t'
      case 8: // '\b'
      case 7: // '\007'
        if(scrollX != 0)
          paintState.color = style.arrowOnColor;
        else
          paintState.color = style.arrowOffColor;
        if((paintState.color & 0xff000000) != 0)
        {
          charBuffer[0] = style.upArrowChar;
          renderer.drawRun(graphics, 0, 0, charBuffer, 0, 1, 2);
        }
        if(scrollX > view.width - contentWidth)
          paintState.color = style.arrowOnColor;
        else
          paintState.color = style.arrowOffColor;
        if((paintState.color & 0xff000000) != 0)
        {
          charBuffer[0] = style.downArrowChar;
          renderer.drawRun(graphics, 0, 0, charBuffer, 0, 1, 18);
        }
        break;

      case 2: // '\002'
      case 12: // '\f'
      case 11: // '\013'
      case 10: // '\n'
      {
        // Stacked layouts draw only lit arrows. The offset of half a line height plus one applies
        // whenever both colours have alpha, so a single lit arrow still sits off-centre.
        int upColor = scrollX != 0 ? style.arrowOnColor : style.arrowOffColor;
        int downColor = scrollX <= view.width - contentWidth ? style.arrowOffColor : style.arrowOnColor;
        int offset = 0;
        if((upColor & 0xff000000) != 0 && (downColor & 0xff000000) != 0)
          offset = (ScreenStack.getScreen(paintState.fontId).getLineHeight() >> 1) + 1;
        if(upColor == style.arrowOnColor)
        {
          paintState.color = upColor;
          charBuffer[0] = style.upArrowChar;
          renderer.drawRun(graphics, 0, -offset, charBuffer, 0, 1, 2);
        }
        if(downColor == style.arrowOnColor)
        {
          paintState.color = downColor;
          charBuffer[0] = style.downArrowChar;
          renderer.drawRun(graphics, 0, offset, charBuffer, 0, 1, 2);
        }
        break;
      }

      case 3: // '\003'
      case 15: // '\017'
      case 14: // '\016'
      case 13: // '\r'
      {
        int upColor = scrollX != 0 ? style.arrowOnColor : style.arrowOffColor;
        int downColor = scrollX <= view.width - contentWidth ? style.arrowOffColor : style.arrowOnColor;
        int offset = 0;
        if((upColor & 0xff000000) != 0 && (downColor & 0xff000000) != 0)
          offset = (ScreenStack.getScreen(paintState.fontId).getLineHeight() >> 1) + 1;
        if(upColor == style.arrowOnColor)
        {
          paintState.color = upColor;
          charBuffer[0] = style.upArrowChar;
          renderer.drawRun(graphics, 0, -offset, charBuffer, 0, 1, 18);
        }
        if(downColor == style.arrowOnColor)
        {
          paintState.color = downColor;
          charBuffer[0] = style.downArrowChar;
          renderer.drawRun(graphics, 0, offset, charBuffer, 0, 1, 18);
        }
        break;
      }
    }
    // The left and right glyphs follow scrollY in the same way.
    switch(style.arrowLayout)
    {
      case 4: // '\004'
      case 10: // '\n'
      case 13: // '\r'
      case 7: // '\007'
        if(scrollY != 0)
          paintState.color = style.arrowOnColor;
        else
          paintState.color = style.arrowOffColor;
        if((paintState.color & 0xff000000) != 0)
        {
          charBuffer[0] = style.leftArrowChar;
          renderer.drawRun(graphics, 0, 0, charBuffer, 0, 1, 32);
        }
        if(scrollY > view.height - contentHeight)
          paintState.color = style.arrowOnColor;
        else
          paintState.color = style.arrowOffColor;
        if((paintState.color & 0xff000000) != 0)
        {
          charBuffer[0] = style.rightArrowChar;
          renderer.drawRun(graphics, 0, 0, charBuffer, 0, 1, 36);
        }
        break;

      case 5: // '\005'
      case 11: // '\013'
      case 8: // '\b'
      case 14: // '\016'
      {
        int leftColor = scrollY != 0 ? style.arrowOnColor : style.arrowOffColor;
        int rightColor = scrollY <= view.height - contentHeight ? style.arrowOffColor : style.arrowOnColor;
        int offset = 0;
        // The side-by-side offset is a quarter of the two glyph advances plus one, so advances of
        // 8 and 8 give 5.
        if((leftColor & 0xff000000) != 0 && (rightColor & 0xff000000) != 0)
          offset = (ScreenStack.getScreen(paintState.fontId).getAdvance(style.leftArrowChar) + ScreenStack.getScreen(paintState.fontId).getAdvance(style.rightArrowChar) >> 2) + 1;
        if(leftColor == style.arrowOnColor)
        {
          paintState.color = leftColor;
          charBuffer[0] = style.leftArrowChar;
          renderer.drawRun(graphics, -offset, 0, charBuffer, 0, 1, 32);
        }
        if(rightColor == style.arrowOnColor)
        {
          paintState.color = rightColor;
          charBuffer[0] = style.rightArrowChar;
          renderer.drawRun(graphics, offset, 0, charBuffer, 0, 1, 32);
        }
        break;
      }

      case 6: // '\006'
      case 12: // '\f'
      case 15: // '\017'
      case 9: // '\t'
      {
        int leftColor = scrollY != 0 ? style.arrowOnColor : style.arrowOffColor;
        int rightColor = scrollY <= view.height - contentHeight ? style.arrowOffColor : style.arrowOnColor;
        int offset = 0;
        if((leftColor & 0xff000000) != 0 && (rightColor & 0xff000000) != 0)
          offset = (ScreenStack.getScreen(paintState.fontId).getAdvance(style.leftArrowChar) + ScreenStack.getScreen(paintState.fontId).getAdvance(style.rightArrowChar) >> 2) + 1;
        if(leftColor == style.arrowOnColor)
        {
          paintState.color = leftColor;
          charBuffer[0] = style.leftArrowChar;
          renderer.drawRun(graphics, -offset, 0, charBuffer, 0, 1, 36);
        }
        if(rightColor == style.arrowOnColor)
        {
          paintState.color = rightColor;
          charBuffer[0] = style.rightArrowChar;
          renderer.drawRun(graphics, offset, 0, charBuffer, 0, 1, 36);
        }
        break;
      }
    }
    // Lines are limited to the text area computed during layout.
    paintState.clip.copyFrom(view);
    // Lines wholly above the view are skipped while y still advances. Drawing stops at the first
    // line that starts below the view's height.
    int y = scrollY;
    for(int i = 0; i < lineCount; i++)
    {
      if(y + lines[i].flags < 0)
      {
        y += lines[i].flags;
      }
      else
      {
        if(y > paintState.clip.height)
          break;
        // Each line restores the font, colour, flags and justification spacing recorded at its
        // start.
        paintState.fontId = lines[i].srcWidth;
        renderer.wordSpacing = lines[i].frame;
        renderer.letterSpacing = lines[i].delay;
        paintState.color = lines[i].srcHeight;
        paintState.textFlags = lines[i].dstX;
        byte lineBytes[] = new byte[lines[i].srcY];
        System.arraycopy(textBytes, lines[i].srcX, lineBytes, 0, lines[i].srcY);
        renderer.drawRun(graphics, scrollX, y, textBytes, lines[i].srcX, lines[i].srcY, lines[i].dstY);
        y += lines[i].flags;
      }
    }
    // Spacing is zeroed and the style restored, so later users of the renderer see the original
    // state.
    renderer.wordSpacing = 0;
    renderer.letterSpacing = 0;
    paintState.copyFrom(paintState2);
  }

  /**
   * Direction codes for scrollNoClamp and scrollClamped; other values do nothing.
   */
  public static final int SCROLL_RESET = 0;
  public static final int SCROLL_UP = 1;
  public static final int SCROLL_DOWN = 2;
  public static final int SCROLL_LEFT = 3;
  public static final int SCROLL_RIGHT = 4;
  /**
   * Default layout: it falls in the first group of both layout switches, so arrows go left, right,
   * top and bottom.
   */
  public static final int ARROWS_BESIDE = 7;
}
