import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener
{
  public Image[][][] spriteImages;
  public int frameCounter;
  public boolean needsRedraw;
  public boolean running;
  public boolean dirty;
  public int timeTarget;
  public int cursor;
  public int textStart;
  public short[] chartIndex;
  public String[] labels;
  public final int[] keyStates;
  public int font;
  public short[] fontLayout;
  public byte[] fontData;
  public static final Image[] hudImages;
  public static final int[] hudState;
  public String popupText;
  public String resultText;
  public String[][] textTable;
  public static final char[] scoreDigits;
  public static final char[] timeDigits;
  public char brace;
  public int timeBound;
  public int pos;
  public int lastOffset;
  public int[] chartFrame;
  public int activeLane;
  public byte[] chartLane;
  public byte[] combo;
  public byte[] objFills;
  public int phase;
  public int nextPlayIndex;
  public int objType;
  public int objFlags;
  public int objLen;
  public int blocks;
  public int len;
  public int endTiming;
  public int tx;
  public int ty;
  public int targetX;
  public int targetY;
  public int repeat;
  public int time;
  public int frameTime;
  public int timePerFrame;
  public int playerX;
  public int playerY;
  public int angle;
  public int extraB;
  public byte[] guideCircle;
  public byte[] guideCircleSize;
  public byte[] heartComboSize;
  public byte[] heartComboImg;
  public byte[] heartEffect;
  public byte[] objOffset;
  public short[] offsets;
  public int[][][] frameImages;
  public byte[] chartData;
  public int loadProgress;

  private void drawHud(Graphics g, int mode)
  {
    int shakeX = 0;
    int shakeY = 0;
    if (hudState[3] != 0) {
      shakeX = (GameMidlet.random(7) - 3) * 600 * 10 / 240;
      shakeY = (GameMidlet.random(10) - 5) * 600 * 10 / 240;
    }
    if (objType == 102 && hudState[18] < 12) {
      int rank;
      if ((rank = getRank()) == 0) {
        objType = 102;
      } else if (rank < 3) {
        objType = 103;
      } else {
        objType = 104;
      }
    }
    // The shake is added to the camera only for this drawScene call and removed straight after, so
    // it never builds up across frames.
    playerX -= shakeX;
    playerY -= shakeY;
    drawScene(g, 0, 0, 240, 320);
    playerX += shakeX;
    playerY += shakeY;
    g.setClip(0, 0, 240, 320);
    switch (mode) {
    case 0:
    case 1:
    case 4:
    case 5:
      {
        // distance is |hudState[6] - 256|. The panel is fully raised at 256 and fully below the
        // screen at 0 and 512, so 128 puts it half way. barSlide runs the other way: at 256 barY
        // is 320 and the bar is hidden, and at 0 or from 512 up it is fully shown.
        int distance = hudState[6] < 256 ? 256 - hudState[6] : hudState[6] - 256;
        int barSlide = hudState[6] < 512 ? 256 - distance : 0;
        if (hudState[6] > 0 && hudState[6] < 512) {
          // Shift binds looser than +, so this is the average of the two heights.
          int panelHeight = hudState[32] + hudImages[0].getHeight() >> 1;
          // Centres the two panel halves, which are drawn side by side with a one-pixel overlap.
          int panelX = 240 - (hudImages[0].getWidth() << 1) >> 1;
          int panelY = 320 - panelHeight + (panelHeight * distance >> 8);
          int jitterX = 0;
          int jitterY = 0;
          if (hudState[36] == 65536 || hudState[36] == -65536) {
            jitterX = GameMidlet.random(7) - 3;
            jitterY = GameMidlet.random(10) - 5;
          }
          g.translate(jitterX, jitterY);
          g.drawImage(hudImages[0], panelX, panelY, 20);
          g.drawImage(hudImages[1], panelX + hudImages[0].getWidth() - 1, panelY, 20);
          // hudState[36] is fixed point with 65536 as one. ±65536 gives ±49 pixels, the full ends,
          // and these are also the values that trigger the jitter above.
          int meter = hudState[36] * 49 >> 16;
          if (hudState[6] == 256) {
            g.setColor(16711680);
            // A negative meter fills leftward from x 119, so the width -meter stays positive.
            if (hudState[36] < 0) {
              g.fillRect(119 + meter, panelY + 12, -meter, 10);
            } else {
              g.fillRect(120, panelY + 12, meter, 10);
            }
            g.setClip(0, 0, 240, 320);
          }
          g.translate(-jitterX, -jitterY);
        }
        int barHeight = hudState[32] + 19;
        int barY = 320 - barHeight + (barHeight * barSlide >> 8);
        int color = -1;
        g.drawImage(hudImages[11], 0, barY + 19, 20);
        if (hudState[5] != 0) {
          color = hudState[24];
        }
        if (hudState[14] == 506 && (hudState[17] & 8) == 0) {
          color = 65280;
        }
        if (color != -1) {
          g.setColor(color);
          g.fillRect(15, barY + 25, 41, 41);
        }
        if (hudState[14] != 507 || (hudState[17] & 8) != 0) {
          int width = hudImages[14].getWidth();
          int height = hudImages[14].getHeight();
          g.drawImage(hudImages[14], 0, barY + 13, 20);
          g.setColor(16711680);
          // The fill shrinks as hudState[20] grows: 0 covers the whole bar, 36000 covers half and
          // 72000 covers none.
          g.fillRect(0, barY + 13, width * (72000 - hudState[20]) / 72000, height);
          g.drawLine(0, barY + 13 - 1, width, barY + 13 - 1);
          g.drawLine(0, barY + 13 + height, width, barY + 13 + height);
        }
        if (hudState[29] == 1 && hudState[6] != 256) {
          byte count = combo[1];
          int delta;
          // combo[1] must be nonzero here. A negative delta gets an extra cubic term of about
          // delta^3 / 2^19, so -256 becomes -288.
          if ((delta = time - hudState[30] - (hudState[31] - hudState[30]) / (count << 1)) < 0) {
            delta += (delta * delta >> 8) * delta >> 11;
          }
          // Items sit 48 pixels apart (240 / 5). Over the span from hudState[30] to hudState[31]
          // the strip moves count * 48 pixels.
          int scroll = -(delta * 240 * count) / ((hudState[31] - hudState[30]) * 5);
          for (int item = 0; item < count; item++) {
            int itemX = 35 + scroll + item * 240 / 5;
            int itemY = barY + 25 + 20;
            // Each hudState[42 + item] packs a step in the top byte, a signed 16-bit x offset in
            // bits 8-23 and a direction in the low byte (0 down, otherwise up). From step 20 on
            // the item is not drawn. Once the last item reaches that step, hudState[29] = -1 ends
            // the strip.
            if (hudState[42 + item] >> 24 < 20) {
              if (hudState[42 + item] >> 24 != 0) {
                // An offset of 2560 gives x = 35 - 240 = -205. Each step moves the item 1.25
                // pixels vertically.
                itemX = 35 - (short) (hudState[42 + item] >> 8 & 0xffff) * 240 / 2560;
                itemY += ((hudState[42 + item] >> 24) * 320 >> 8) * ((hudState[42 + item] & 0xff) == 0 ? 1 : -1);
              }
              if (item < hudState[34] && (hudState[42 + item] & 0xff) == 0) {
                g.drawImage(hudImages[10], itemX - (hudImages[10].getWidth() >> 1),
                    itemY - (hudImages[10].getHeight() >> 1), 20);
              } else {
                int imageIndex = objFills[item];
                if (hudState[42 + item] >> 24 != 0 && hudState[42 + item] >> 24 < 10) {
                  // Steps 1 to 9 use the second image set, hudImages[6..9]. objFills values must
                  // be 0 to 3 to stay within 2..9.
                  imageIndex += 4;
                }
                g.drawImage(hudImages[2 + imageIndex], itemX - 12, itemY - 12, 20);
              }
            } else if (item == count - 1) {
              hudState[29] = -1;
            }
          }
        }
        if ((hudState[2] & 4) == 0) {
          g.drawImage(hudImages[16], hudImages[14].getWidth(), barY, 20);
        }
        break;
      }
    default:
      break;
    }
    if ((hudState[18] == -1 || mode == 3) && (hudState[17] & 8) == 0) {
      // Anchor 24 is TOP | RIGHT, so with x at 240 minus half the width, half the image lies past
      // the right edge.
      g.drawImage(hudImages[17], 240 - (hudImages[17].getWidth() >> 1), 22 + hudState[12], 24);
    }
    if (hudState[8] > 0) {
      int lineCount;
      int boxHeight = (lineCount = textTable[11].length) * (hudState[12] + 1) + 3;
      int boxTop = 320 - boxHeight;
      int boxY;
      if (mode != 3) {
        boxY = boxTop - hudState[32];
      } else {
        boxY = boxTop - hudState[11];
      }
      g.setColor(39406);
      g.fillRect(38, boxY, 164, boxHeight);
      for (int line = 0; line < lineCount; line++) {
        drawStringIfVisible(g, textTable[11][line], 120, boxY + 2 - 4 + line * (hudState[12] + 1), 17);
      }
    }
    if (popupText != null) {
      // hudState[4] is in 1/256 pixel. At 0 the text starts at 248, past the right edge, and it
      // slides left as the value grows.
      int textX = 248 - (hudState[4] >> 8);
      int textY = 106 - (hudState[11] >> 1);
      g.setColor(39406);
      g.fillRect(textX - 10, textY - 5, hudState[15] + 20, hudState[11] + 10);
      drawStringIfVisible(g, popupText, textX, textY - 1, 20);
    }
  }

  private void loadImages()
    throws IOException
  {
    Image image = GameMidlet.loadImage(52);
    // The two images are merged into one mutable image so drawHud draws a single image. Its height
    // must be in hudState[32] before drawHud runs.
    hudImages[11] = Image.createImage(image.getWidth(), image.getHeight());

    Graphics g = hudImages[11].getGraphics();
    g.drawImage(image, 0, 0, 20);
    g.drawImage(GameMidlet.loadImage(53), 15, 6, 20);

    hudState[32] = hudImages[11].getHeight();

    hudImages[0] = GameMidlet.loadImage(40);
    hudImages[1] = GameMidlet.loadImage(41);

    loadProgress = 15;

    hudImages[2] = GameMidlet.loadImage(45);
    hudImages[3] = GameMidlet.loadImage(47);

    hudImages[4] = GameMidlet.loadImage(44);
    hudImages[5] = GameMidlet.loadImage(46);

    hudImages[6] = GameMidlet.loadImage(49);
    hudImages[7] = GameMidlet.loadImage(51);

    hudImages[8] = GameMidlet.loadImage(48);
    hudImages[9] = GameMidlet.loadImage(50);

    loadProgress = 20;

    hudImages[10] = GameMidlet.loadImage(42);
    hudImages[17] = GameMidlet.loadImage(43);

    hudImages[12] = GameMidlet.loadImage(54);
    hudImages[15] = GameMidlet.loadImage(55);

    hudImages[13] = GameMidlet.loadImage(56);
    hudImages[16] = GameMidlet.loadImage(57);

    loadProgress = 25;

    // hudImages[16] is drawn right after the timer bar, so bar plus cap stay 236 pixels wide. That
    // image must be loaded before this line.
    int barWidth = 236 - hudImages[16].getWidth();

    hudImages[14] = Image.createImage(barWidth, 5);

    g = hudImages[14].getGraphics();

    // Colour gradient of the timer bar
    for (int column = 0; column < barWidth; column++) {
      // column * 50 / barWidth is evaluated first, giving bands 0 to 49. With barWidth 200, column
      // 100 falls in band 25.
      g.setColor(16776960 + column * 50 / barWidth * -262399);
      g.drawLine(column, 0, column, 4);
    }

    fontLayout = GameMidlet.loadShorts(58);
    fontData = GameMidlet.loadBytes(59);

    // drawChars uses the widest digit as a fixed cell, so numbers don't shift as their digits
    // change.
    for (char c = '0'; c <= '9'; c++) {
      int width;
      if ((width = charWidth(c)) > hudState[28]) {
        hudState[28] = width;
      }
    }

    guideCircle = GameMidlet.loadBytes(68);
    guideCircleSize = GameMidlet.loadBytes(69);

    heartComboImg = GameMidlet.loadBytes(71);
    heartComboSize = GameMidlet.loadBytes(70);

    heartEffect = GameMidlet.loadBytes(72);

    offsets = GameMidlet.loadShorts(73);

    objOffset = GameMidlet.loadBytes(74);

    loadProgress = 30;
    byte[] frameBytes = GameMidlet.loadBytes(75);

    frameImages = new int[30][][];
    int readPos = 0;

    for (int group = 0; group < 2; group++) {
      for (int slot = 0; slot < 15; slot++) {
        int index = slot + group * 15;
        // Each (slot, group) has a 2-byte big-endian start in heartComboSize at slot * 4 + group *
        // 2. At that start, heartComboImg holds the part count, then 6 bytes per part with the
        // point count at offset 2.
        int start = (heartComboSize[(slot << 2) + (group << 1)] & 0xFF) << 8 | heartComboSize[(slot << 2) + (group << 1) + 1] & 0xFF;

        byte partCount = heartComboImg[start];
        frameImages[index] = new int[partCount][];
        for (int part = 0; part < partCount; part++) {
          byte pointCount = heartComboImg[(start + part * 6 + 2)];

          // frameBytes must be read in exactly this group, slot and part order. Each part has 4
          // signed bytes per point, then a 2-byte length and that many bytes of frame data.
          frameImages[index][part] = new int[pointCount << 2];
          for (int j = 0; j < pointCount << 2; j++)
          {
            frameImages[index][part][j] = frameBytes[(readPos++)];
          }

          int dataLength;
          if ((dataLength = (frameBytes[(readPos++)] & 0xFF) << 8 | frameBytes[(readPos++)] & 0xFF) != 0) {
            loadFrameData(frameBytes, readPos);
            readPos += dataLength;
            loadSpriteFrames(30, partCount, index, part, pointCount, frameImages);
          }
          // Runs from 30 toward 95 by slot and part, and starts over for the second group.
          loadProgress = 30 + (slot * partCount + part) * 65 / (15 * partCount); }
      }
    }
    releaseFrameData();
  }

  /**
   * Pass 0 only counts lines and allocates textTable[index], and pass 1 repeats the same breaks to
   * fill it. '\n' forces a break. '~' is measured as a space but never splits a word, and becomes
   * a space at the end.
   */
  private void wrapText(String text, int index, int maxWidth)
  {
    int spaceWidth = 0;
    int textWidth = measureWidth(text);
    if ((textWidth > maxWidth) || (text.indexOf('\n') != -1)) {
      char[] arrayOfChar = text.toCharArray();
      spaceWidth = charWidth(' ');
      for (int pass = 0; pass < 2; pass++) {
        int lineCount = 0;
        int lineStart = 0;
        int wordWidth = 0;
        int wordLength = 0;
        int lineWidth = 0;
        for (int c = 0; c < arrayOfChar.length; c++)
        {
          if ((arrayOfChar[c] != ' ') && (arrayOfChar[c] != '\n')) {
            wordWidth += ((arrayOfChar[c] == '~') ? spaceWidth : charWidth(arrayOfChar[c]));
            wordLength++;
          }
          if ((c == arrayOfChar.length - 1) || (arrayOfChar[c] == ' ') || (arrayOfChar[c] == '\n')) {
            // The fit test also counts a trailing space. A word wider than maxWidth still gets a
            // line of its own.
            if (lineWidth + wordWidth + spaceWidth > maxWidth) {
              // The last character belongs to the word rather than being a separator, hence the
              // +1.
              int wordStart = c - wordLength + ((c == arrayOfChar.length - 1) ? 1 : 0);
              if (lineWidth != 0)
              {
                if (pass == 1)
                  textTable[index][lineCount] = new String(arrayOfChar, lineStart, wordStart - 1 - lineStart);
                lineCount++;
              }
              lineStart = wordStart;
              lineWidth = 0;
            }
            else
            {
              lineWidth += spaceWidth;
            }
            lineWidth += wordWidth;
            wordWidth = 0;
            wordLength = 0;
            if ((c == arrayOfChar.length - 1) || (arrayOfChar[c] == '\n')) {
              if (pass == 1) {
                textTable[index][lineCount] = new String(arrayOfChar, lineStart, c - lineStart + ((c == arrayOfChar.length - 1) ? 1 : 0));
              }

              lineStart = c + 1;
              lineCount++;
              lineWidth = 0;
            }
          }
        }
        if (pass == 0) textTable[index] = new String[lineCount];
      }
    }
    else {
      textTable[index] = new String[1];
      textTable[index][0] = text;
    }

    for (int line = 0; line < textTable[index].length; line++)
      textTable[index][line] = stripTildes(textTable[index][line]);
  }

  // Replaces each '~' (non-breaking space marker) with a plain space
  private static String stripTildes(String text)
  {
    while (text.indexOf('~') != -1) {
      int tildeLength = "~".length();

      String tilde = "~";
      int index = text.indexOf(tilde);
      if (index == -1) {
        return text;
      }

      String replaced = new StringBuffer().append(text.substring(0, index)).append(" ").toString();
      if (index != text.length() - tilde.length()) replaced = new StringBuffer().append(replaced).append(text.substring(index + tildeLength)).toString();
      text = replaced;
    }

    return text;
  }

  private int measureWidth(String text)
  {
    if (font < 0) return 0;

    String chars = GameMidlet.fontChars[font];
    int length = text.length();
    int width = 0;
    int[] widths = GameMidlet.fontWidth[font];

    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      if (c == '\n') break;
      // A character missing from the font gives indexOf -1 and so takes widths[0].
      width += widths[(1 + chars.indexOf(c))];
    }

    return width;
  }

  private int charWidth(char ch)
  {
    return GameMidlet.fontWidth[font][(1 + GameMidlet.fontChars[font].indexOf(ch))];
  }

  private void drawString(Graphics g, String text, int x, int y, int mode)
  {
    // mode uses the Graphics anchor bits (0x1 HCENTER, 0x2 VCENTER, 0x8 RIGHT, 0x20 BOTTOM). The
    // glyphs themselves are drawn TOP | LEFT.
    if ((mode & 0x2) != 0)
      y -= GameMidlet.fontHeight[font] >> 1;
    else if ((mode & 0x20) != 0) {
      y -= GameMidlet.fontHeight[font];
    }

    int width = measureWidth(text);
    if ((mode & 0x1) != 0)
      x -= (width >> 1);
    else if ((mode & 0x8) != 0) {
      x -= width;
    }

    int imageSet = GameMidlet.fontFirstChar[GameMidlet.fontOffset[font] + 7];

    for (int i = 0; i < text.length(); i++) {
      int charIndex = GameMidlet.fontChars[font].indexOf(text.charAt(i));
      if (charIndex > -1)
        g.drawImage(GameMidlet.fontImages[imageSet][charIndex], x, y + GameMidlet.fontCharWidth[imageSet][(charIndex << 1) + 1], 20);
      // A missing character is not drawn but still advances x by widths[0].
      x += GameMidlet.fontWidth[font][(charIndex + 1)];
    }
  }

  private void drawStringIfVisible(Graphics g, String text, int x, int y, int mode)
  {
    if ((y < -80) || (y > 400)) return;
    drawString(g, text, x, y, mode);
  }

  private void drawChars(Graphics g, char[] chs, int x, int y, int mode)
  {
    int length = chs.length;
    int startX = 0;
    if ((mode & 0x8) != 0) {
      // Each character is centred in a cell hudState[28] wide. With 10-pixel cells, three
      // characters right-aligned at 100 get centres 75, 85 and 95.
      startX = x - ((hudState[28] * ((length << 1) - 1)) >> 1);
    }
    else if ((mode & 0x1) != 0) {
      startX = x - ((hudState[28] * (length - 1)) >> 1);
    }
    else {
      startX = x + (hudState[28] >> 1);
    }

    // Forces HCENTER and keeps the vertical bits. Every character must be in the font, since index
    // -1 has no image.
    mode = mode & 0xFFFFFFF2 | 0x1;
    int imageSet = GameMidlet.fontFirstChar[GameMidlet.fontOffset[font] + 7];
    for (int i = 0; i < length; i++) {
      int charIndex = GameMidlet.fontChars[font].indexOf(chs[i]);
      g.drawImage(GameMidlet.fontImages[imageSet][charIndex], startX + i * hudState[28], y + GameMidlet.fontCharWidth[imageSet][(charIndex << 1) + 1], mode);
    }
  }

  private void initCamera()
  {
    nextPlayIndex = -1;
    startTrack(time, 375, false);
    int nearX = frameTime;
    int nearY = timePerFrame;
    startTrack(time, 750, false);
    int farX = frameTime;
    int farY = timePerFrame;
    startTrack(time, 0, true);
    playerX = (nearX + farX + (frameTime << 1) >> 2);
    playerY = (nearY + farY + (timePerFrame << 1) >> 2) - 2000;
    playerY += 500;
    timePerFrame += 12;
  }

  private void loadLevel(int index)
  {
    chartData = GameMidlet.loadBytes(GameMidlet.loadTable(92)[index]);
    // Chart times are stored in units of 50.
    timeBound = (readShort(0) * 50);
    loadLevelExtras(index);
    byte count = chartData[2];
    chartFrame = new int[count * 11];
    for (int i = 0; i < count; i++) {
      chartFrame[(i * 11 + 0)] = 16777215;
      chartFrame[(i * 11 + 3)] = 16777215;
    }
    time = 0;
    // chartData and time must be set before this call.
    initCamera();
    // Set to -1 so the first loadEntity call is never mistaken for a repeat.
    lastOffset = -1;
    activeLane = -1;

    chartLane = new byte[count];
    combo = new byte[count];
    objFills = new byte[count * 32];
  }

  // Returns the bytes after "<brace>:" up to the next '/', or a plain copy of the range
  private byte[] extractBytes(byte[] in, int offset, int len)
  {
    byte[] arrayOfByte = new byte[len];
    // A range of 5 bytes or fewer is always copied unchanged.
    if (len > 5)
    {
      int found = 0;
      for (int i = 1; i < len; i++) {
        if ((in[(offset + i - 1)] != brace) || (in[offset + i] != ':'))
          continue;
        for (int j = i + 1; (j < len) && (in[offset + j] != '/'); j++) {
          arrayOfByte[(j - i - 1)] = in[(offset + j)];
          found = j - i;
        }
      }
      if ((found != len) && (found != 0)) {
        byte[] arrayOfByte2 = new byte[found];
        for (int i = 0; i < found; i++)
          arrayOfByte2[i] = arrayOfByte[i];
        return arrayOfByte2;
      }
    }
    for (int i = 0; i < len; i++) {
      arrayOfByte[i] = in[(offset + i)];
    }
    return arrayOfByte;
  }

  private int readShort(int offset)
  {
    return (chartData[offset] & 0xFF) << 8 | chartData[(offset + 1)] & 0xFF;
  }

  private void loadEntity(int offset, int startTime, int x, int y)
  {
    if (lastOffset == offset) {
      return;
    }
    lastOffset = offset;

    objType = (chartData[offset] & 0xFF);
    objFlags = (chartData[(offset + 1)] & 0xFF);
    repeat = ((objFlags >> 6 & 0x3) + 1);
    pos = (offset + 2);
    if ((objFlags & 0x20) == 0) {
      if (objType >= 3)
        len = ((objOffset[offsets[objType - 3] + 2] & 0xFF) * 50 * repeat);
      else
        len = 0;
    }
    else {
      len = ((chartData[(pos++)] & 0xFF) * 50);
    }

    blocks = startTime;
    if ((objFlags & 0x1) == 0) {
      blocks = (readShort(pos) * 50);
      pos += 2;
    }
    endTiming = (blocks + len);

    tx = x;
    ty = y;
    if ((objFlags & 0x2) == 0) {
      int value = readShort(pos);
      pos += 2;
      tx = value * 10;
      value = readShort(pos);
      pos += 2;
      ty = value * 10;
    }

    targetX = tx;
    targetY = ty;
    if (objType >= 3) {
      int base = offsets[objType - 3];
      byte shape = objOffset[base];
      int sign = ((objFlags & 0x4) == 0) ? 1 : -1;
      base += 3;

      // Bits 4-5 of the shape byte give the size of the x step, bits 6-7 that of the y step
      int xSize;
      // Size 1 is one signed byte and size 2 is a signed big-endian short. The y field follows the
      // x field.
      if ((xSize = (shape & 0x30) >> 4) == 2)
        targetX += sign * (short)((objOffset[base] & 0xFF) << 8 | objOffset[base + 1] & 0xFF) * 10 * repeat;
      else if (xSize == 1)
        targetX += sign * objOffset[base] * 10 * repeat;

      int yBase = base + xSize;
      int ySize;
      if ((ySize = (shape & 0xC0) >> 6) == 2)
        targetY += (short)((objOffset[yBase] & 0xFF) << 8 | objOffset[yBase + 1] & 0xFF) * 10 * repeat;
      else if (ySize == 1)
        targetY += objOffset[yBase] * 10 * repeat;
    }
    if ((objFlags & 0x8) != 0) {
      byte lead;
      int delta;
      // Bit 0 of the lead byte picks the form. When it is set, lead bits 1-7 and the next byte
      // make a 15-bit value, sign-extended from bit 14: lead 0x03 with next 0x10 gives 272, and
      // 0xFF with 0xFF gives -1. When it is clear, the value is lead >> 1, from -64 to 63.
      if (((lead = chartData[(pos++)]) & 0x1) == 1) {
        if (((delta = (lead & 0xFE) << 7 | chartData[(pos++)] & 0xFF) & 0x4000) != 0)
          delta = (short)(delta | 0x8000);
      }
      else {
        delta = lead >> 1;
      }
      targetX += delta * 10;
    }
    if ((objFlags & 0x10) != 0) {
      byte lead;
      int delta;
      // The same variable-length signed delta as for x, added to targetY.
      if (((lead = chartData[(pos++)]) & 0x1) == 1) {
        if (((delta = (lead & 0xFE) << 7 | chartData[(pos++)] & 0xFF) & 0x4000) != 0)
          delta = (short)(delta | 0x8000);
      }
      else {
        delta = lead >> 1;
      }
      targetY += delta * 10;
    }

    if (objType == 2) {
      angle = (chartData[(pos++)] * 5);
      extraB = (short)readShort(pos);
      extraB *= 10;
      pos += 2;
    }

    // The number of bytes consumed by this entity.
    objLen = (pos - offset);
  }

  private int getEntryLength(int index)
  {
    int length = 4;
    switch (chartData[index]) {
    case 0:
    case 1:
    case 4:
      length += 1 + (chartData[(index + 4)] & 0xFF);
      break;
    case 2:
      length++;
      break;
    case 3:
      length++;
      break;
    case 5:
      length += 2;
    }

    return length;
  }
}
