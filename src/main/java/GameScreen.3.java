import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] imageSets;
    public int screenState;
    public boolean needsRedraw;
    public boolean paused;
    public boolean dirty;
    public boolean running;
    public int pageOffset;
    public int tick;
    public int frameCounter;
    public String[] labels;
    public final int[] choiceIds;
    public byte level;
    public String[] dialogTexts;
    public int currentLevel;
    public boolean dirty3;
    public boolean advancePending;
    public final int[] cellData;
    public int menuIndex;
    public int menuCount;
    public boolean resourcesLoaded;
    public static final Image[] icons;
    public static final int[] gameState;
    public String[][] textTable;
    public String[] infoLines;
    public static final char[] fontCharset;
    public char separator;
    public int level2;
    public int activeLane;
    public boolean crashed;
    public boolean bonusStarted;
    public byte[] counters;
    public byte[] difficultyMap;
    public byte[] pixelBuf;
    public byte[] alphaBuf;
    public short[] scales;
    public int animTicks;
    public int score;
    public int scrollPos;
    public int cameraX2;
    public byte[] chartData;
    public byte[] layerFlags;
    public int[] menuData;
    public int menuFlags;
    public GameMidlet midlet;

    // ── Painting ──────────────────────────────────────────────────────────────

    private void paintMenu(Graphics g) {
        int yOff     = 0;
        int menuId   = menuData[1] & 0xFF;
        int footerH  = icons[19].getHeight();

        // fill background
        g.setColor(0x4477EE);
        g.fillRect(0, 0, 240, 320);

        // ── mode 7: scrollable text panel ─────
        if (menuId == 7) {
            int panelY = icons[33].getHeight() + (icons[32].getHeight() >> 2) - 8;
            int panelH = 320 - panelY - footerH;
            int txtId = menuData[4];
            String txt = null;
            if (dirty && txtId >= 0) {
                txt = getText(txtId);
            }
            int yLim = drawTextBlock(g, txt, 1, 0, 9, false) + gameState[11];
            if (yLim > panelH && gameState[4] >= 0) {
                // gameState[4] is the scroll offset in 8.8 fixed point, and the shift binds looser
                // than the minus. Example: yLim 400 and panelH 250 clamp it to 150 << 8 = 38400.
                if (gameState[4] > yLim - panelH << 8) gameState[4] = yLim - panelH << 8;
            } else {
                gameState[4] = 0;
            }
            drawTextBlock(g, txt, 1, panelY + gameState[11] - (gameState[4] >> 8), 9, true);
            g.setColor(0xffffff);
            // The white header is painted after the text, so it hides lines scrolled above panelY.
            g.fillRect(0, 0, 240, panelY);
            g.drawImage(icons[32], 0, icons[33].getHeight() - (icons[32].getHeight() * 3 >> 2), 20);
            g.drawImage(icons[33], 240, 0, 24);
        }

        // ── banner for title 300 ─────────────────────
        if (menuData[0] == 300) {
            int bh = icons[18].getHeight();
            g.setColor(0xCC2233);
            g.fillRect(0, 0, 240, bh * 5 >> 2);
            g.fillRect(0, 0 + (bh * 21 >> 4), 240, bh >> 4);
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT. This x value is (240 - width) / 2, which
            // centres the banner.
            g.drawImage(icons[18], 240 - icons[18].getWidth() >> 1, bh >> 3, 20);
            yOff = 0 + (bh * 11 >> 3);
        }

        // ── animated corner sprite ───────────────────
        if (menuId == 6) {
            int seg      = gameState[18] % 4;
            int stepN    = icons[24].getHeight() >> 1;
            int halfW    = icons[24].getWidth() >> 1;
            int slideH   = (icons[24].getHeight() << 2) / 10;
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, slideH);
            g.drawImage(icons[27], 0, slideH, 20);
            g.setClip(240 - halfW, 0, halfW, stepN);
            // icons[24] is a 2x2 sheet: seg & 1 picks the column and seg >> 1 the row. The clip at
            // 111 shows one quarter.
            g.drawImage(icons[24], 240 - halfW * (1 + (seg & 1)), -stepN * (seg >> 1), 20);
            // The full clip must be restored because everything drawn later assumes the whole
            // 240x320 screen.
            g.setClip(0, 0, 240, 320);
            yOff += stepN + 6;
        }

        // ── sub-header label bar ─────────────────────
        int barH    = icons[22].getHeight();
        int barStep = barH + 7;

        // ── level selection grid ─────────────────────
        if (menuId == 6) {
            String s;
            if (dirty) {
               s = getText(gameState[18] >= 12 ? 318 : 313);
            } else {
               s = null;
            }
            g.drawImage(icons[22], 40 - icons[20].getWidth() + 7, yOff, 20);
            drawTextBlock(g, s, 0, yOff + (barH - gameState[11] >> 1) + 2, 3, true);
            int cy = yOff + barStep;
            int cn = 320 - cy - footerH;
            int p;
            for (p = 0; p < 4; p++) {
                int vx = (p + 1) * 240 / 5;
                int vy = cy + 3 * cn / 6;
                Image iax = icons[25 + (p & 1)];
                g.drawImage(iax, vx - (iax.getWidth() * (3 - (p & 1)) >> 2), vy - (iax.getHeight() >> 1) - (240 * (1 - (p & 1)) >> 5), 20);
            }
            // Only the 12-cell page holding gameState[18] is drawn. Example: 14 gives cells
            // 12..23, laid out as 4 columns by 3 rows.
            p = (gameState[18] / 12) * 12;
            for (; p < (gameState[18] / 12 + 1) * 12; p++) {
                int c3 = p % 4;
                int r3 = p / 4 % 3;
                int vx = (c3 + 1) * 240 / 5;
                // Rows sit at 1/7, 3/7 and 5/7 of the area height. Columns sit at 48, 96, 144 and
                // 192.
                int vy = cy + ((r3 << 1) + 1) * cn / 7;
                // a cell stays locked while the one above it is not cleared
                if (r3 != 0 && cellData[(p - 4) * 3 + 2] >= 3) {
                    g.drawImage(icons[29], vx - (icons[29].getWidth() >> 1), vy - (icons[29].getHeight() >> 1), 20);
                } else {
                    boolean flag = true;
                    if (cellData[p * 3 + 2] < 3) {
                        // Ratings 0..2 select icons 36, 35 and 34. A rating of 3 or more draws the
                        // plain or selected marker instead.
                        Image iax = icons[36 - cellData[p * 3 + 2]];
                        g.drawImage(iax, vx - (iax.getWidth() >> 1), vy - (iax.getHeight() >> 1), 20);
                        flag = false;
                    }
                    if (flag) {
                        Image img = (p == gameState[18]) ? icons[30] : icons[31];
                        g.drawImage(img, vx - (img.getWidth() >> 1), vy - (img.getHeight() >> 1), 20);
                    }
                }
                if (p == gameState[18]) {
                    g.drawImage(icons[28], vx - (icons[28].getWidth() >> 1), vy - (icons[28].getHeight() >> 1), 20);
                }
            }
        } else if (menuId != 7) {
            // generic option list
            int menuTop = yOff;
            int contentH = 0;
            int panelH   = icons[23].getHeight();
            int maxH = 0;
            int scrollCalc = 0;
            // i == 0: measure; i == 1: paint
            for (int i = 0; i < 2; i++) {
                int oyTmp;
                if (i == 1) {
                    // Text is resolved and wrapped only in the measuring pass: clearing dirty
                    // makes the painting pass hand null to drawTextBlock, which then redraws the
                    // lines already cached in textTable. The title at 323 uses slot 0 the same
                    // way.
                    dirty = false;
                    maxH = 320 - menuTop - footerH - barStep - panelH;
                    if (contentH <= maxH) {
                        oyTmp = menuTop + (maxH - contentH >> 1);
                    } else {
                        oyTmp = menuTop;
                    }
                } else {
                    oyTmp = menuTop;
                }
                int startYy = yOff;
                icons[23].getHeight();
                int visibleH = contentH > maxH ? maxH : contentH;
                if (i == 1) {
                    // keep the selected option in view
                    if (menuFlags >= 0 && contentH > maxH) {
                        // This centres the selected option. scrollCalc is the bottom of that
                        // option measured in the first pass, and maxH / 2 is subtracted in pixels
                        // before the shift to 8.8.
                        gameState[4] = scrollCalc - (maxH >> 1) << 8;
                    }
                    if (contentH > maxH && gameState[4] >= 0) {
                        if (gameState[4] > contentH - maxH << 8) gameState[4] = contentH - maxH << 8;
                    } else {
                        gameState[4] = 0;
                    }
                    yOff = oyTmp + barStep - (gameState[4] >> 8);
                }
                int idx = 0;
                // menuData holds a 4-int header ([0] title id, [1] menu id in the low byte, [2]
                // option count), then 4 ints per option: text id or negative dynamic code, unused,
                // style, and flags.
                for (int j = 4; idx < menuData[2]; idx++, j += 4) {
                    int mOpt = menuData[j + 0];
                    String s;
                    if (dirty) {
                        // resolve option label (or dynamic info value)
                        if (mOpt >= 0) {
                            s = getText(mOpt);
                        } else if (mOpt == -3000) {
                            s = getText(345 + pageOffset);
                        } else if (mOpt == -2000) {
                            cameraX2 = level2;
                            s = infoLines[computeRank()];
                        } else if (mOpt == -2001) {
                            formatTime(gameState[22]);
                            s = new String(fontCharset);
                        } else if (mOpt == -2002) {
                            formatTime(cellData[gameState[18] * 3 + 0]);
                            s = new String(fontCharset);
                        } else if (mOpt == -2003) {
                            byte[] maxList = { 10, 9, 8, 10, 13, 11, 13, 12, 13, 11, 13, 12 };
                            s = (gameState[33] + "/" + maxList[gameState[18] % 12]);
                        } else if (mOpt == -2004) {
                            s = infoLines[2];
                        } else if (mOpt == -2005) {
                            s = infoLines[cellData[gameState[18] * 3 + 2]];
                        } else if (mOpt == -2006) {
                            s = cellData[gameState[18] * 3 + 1] + "";
                        } else if (mOpt == -2007) {
                            s = gameState[23] + "";
                        } else if (mOpt == -2008) {
                            s = getText(gameState[16] == 3 ? 340 : 336);
                        } else if (mOpt == -1000) {
                            s = (idx + 1) + " - " + getText(choiceIds[idx]);
                            // Entries with id 365 get style 5 in the first three places and style
                            // 6 after. All other entries get style 4.
                            menuData[j + 2] = (choiceIds[idx] == 365) ? ((idx < 3) ? 5 : 6) : 4;
                        } else if (mOpt == -4000) {
                            // level doubles as a guard. It is set to 1 before reading, so a
                            // missing or broken url.dat is not read again. It ends at 2 or 3
                            // depending on which of the three strings were filled.
                            if (level == 0) {
                                level = 1;
                                dialogTexts = new String[3];
                                try {
                                    InputStream inputStream = getClass().getResourceAsStream("/url.dat");
                                    if (inputStream != null) {
                                        boolean flag;
                                        int k = inputStream.read();
                                        // Header byte: bit 7 says each entry carries its own third
                                        // string, and bits 4..6 give the entry count (0..7). Each
                                        // entry is a 2-byte language code followed by
                                        // one-byte-length-prefixed strings.
                                        boolean flag2 = (k & 0x80) >> 7 == 1;
                                        int len = (k & 0x70) >> 4;
                                        if (len > 0) {
                                            for (int entry = 0; entry < len; entry++) {
                                                byte[] abyte2 = new byte[2];
                                                inputStream.read(abyte2);
                                                String language = new String(abyte2);
                                                // Entry 0 is always taken as the default. A later
                                                // entry replaces it only when its code equals
                                                // labels[currentLevel].
                                                if (entry == 0 || (labels != null && language.equals(labels[currentLevel]))) {
                                                    flag = true;
                                                } else {
                                                    flag = false;
                                                }
                                                // At end of stream read() returns -1, so this
                                                // allocation throws. The catch below then keeps
                                                // whatever strings were read so far, and the others
                                                // stay null.
                                                abyte2 = new byte[inputStream.read()];
                                                inputStream.read(abyte2);
                                                if (flag) {
                                                    dialogTexts[0] = new String(abyte2);
                                                }
                                                abyte2 = new byte[inputStream.read()];
                                                inputStream.read(abyte2);
                                                if (flag) {
                                                    dialogTexts[1] = new String(abyte2);
                                                    level = 2;
                                                }
                                                if (flag2) {
                                                    abyte2 = new byte[inputStream.read()];
                                                    inputStream.read(abyte2);
                                                    if (flag) {
                                                        dialogTexts[2] = new String(abyte2);
                                                        level = 3;
                                                    }
                                                }
                                            }
                                            // Without per-entry third strings, one shared third
                                            // string follows all entries.
                                            if (!flag2) {
                                                byte[] abyte2 = new byte[inputStream.read()];
                                                inputStream.read(abyte2);
                                                dialogTexts[2] = new String(abyte2);
                                                level = 3;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                            s = dialogTexts[0];
                        } else if (mOpt == -4001) {
                            s = (level == 3) ? getText(339) : dialogTexts[1];
                        } else {
                            s = null;
                        }
                        // append the on/off state for toggle options
                        if ((menuData[j + 3] & 0x4000000) > 0) {
                            s = s + ": " + getText(midlet.getSetting((menuData[j + 3] & 0xff00) >> 8) == 0 ? 326 : 325);
                        }
                    } else {
                        s = null;
                    }

                    // Options whose key is not enabled take no space in either pass, so both
                    // passes stay in step.
                    if (isKeyEnabled(mOpt)) {
                        yOff = drawTextBlock(g, s, idx + 1, yOff, (menuFlags == idx) ? 2 : menuData[j + 2], i == 1);
                        if (menuFlags == idx) {
                            scrollCalc = yOff - startYy;
                        }
                    }
                }
                // The first pass measures the list height here; the second pass uses that height
                // for centring and clamping.
                if (i == 0) {
                    contentH = yOff - startYy;
                }
                String sTitle;
                if (dirty) {
                    sTitle = (menuData[0] == -4000) ? dialogTexts[0] : getText(menuData[0]);
                } else {
                    sTitle = null;
                }
                if (i == 1) {
                    g.setColor(0x4477EE);
                    // This repaints the title bar after the list so rows scrolled up under it are
                    // covered.
                    g.fillRect(0, oyTmp, 240, 7 + barH);
                    g.drawImage(icons[22], 40 - icons[20].getWidth() + 7, oyTmp, 20);
                }
                drawTextBlock(g, sTitle, 0, oyTmp + (barH - gameState[11] >> 1) + 2, 3, i == 1);
                if (i == 1) {
                    g.setClip(0, 0, 240, oyTmp + barStep + visibleH);
                    // Starting at -3 and stepping 3/4 of a tile height makes the border tiles
                    // overlap with no gaps.
                    for (int k = -3; k < visibleH; k += icons[20].getHeight() * 3 >> 2) {
                        g.drawImage(icons[20], 40, oyTmp + barStep + k, 24);
                        g.drawImage(icons[21], 200, oyTmp + barStep + k, 20);
                    }
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(icons[23], 240 - icons[23].getWidth() >> 1, oyTmp + barStep + visibleH, 20);
                    // scroll arrows
                    if ((gameState[17] & 8) == 8 && contentH > maxH) {
                        int half = gameState[12] >> 1;
                        // The shift binds looser than the minus, so this is (80 - width) / 2.
                        int cx = 80 - icons[20].getWidth() >> 1;
                        g.setColor(0x440011);
                        if (gameState[4] != 0) {
                            for (int k = 0; k < half; k++) {
                                g.drawLine(cx - k, oyTmp + barStep + k, cx + k, oyTmp + barStep + k);
                            }
                        }
                        // Exact equality works only because 195 clamps gameState[4] to this same
                        // value.
                        if (gameState[4] != contentH - maxH << 8) {
                            for (int k = 0; k < half; k++) {
                                g.drawLine(cx - k, oyTmp + barStep + visibleH - k - 1, cx + k,
                                        oyTmp + barStep + visibleH - k - 1);
                            }
                        }
                    }
                }
            }
        }
        // footer bar
        g.drawImage(icons[19], 0, 320 - footerH, 20);
    }

    /**
     * Wraps s (when not null) into the line slot fontList, draws that slot's
     * lines in the given style when paint is set, and returns the Y below them.
     * Style 7 leaves the returned Y at the starting value.
     */
    private int drawTextBlock(Graphics g, String s, int fontList, int yOff, int lineSpacing, boolean paint) {
        int oyOrig = yOff;
        // ── cache pre-wrapped lines ───────────────────────────────────────────
        if (s != null) {
            wrapText(s, fontList, 152);
        }

        // ── top padding for bordered boxes ───────────────────────────────────
        int chromeMode = 0;
        if (lineSpacing == 1 || lineSpacing == 2 || lineSpacing == 4 ||
            lineSpacing == 7 || lineSpacing == 8 || lineSpacing == 5 || lineSpacing == 6) {
            chromeMode = 1;
        }
        // Bordered styles get 1 px of padding above and 1 px below (404).
        if (chromeMode != 0) yOff++;

        // ── background fill ───────────────────────────────────────────────────
        if (paint) {
            int bgColor = -1;
            if      (lineSpacing == 1) bgColor = 0x554444;
            else if (lineSpacing == 2) bgColor = 0xDD1133;
            else if (lineSpacing == 0 || lineSpacing == 4 || lineSpacing == 7) bgColor = 0x445599;
            else if (lineSpacing == 5) bgColor = 0x22AA44;
            else if (lineSpacing == 6) bgColor = 0xAA2244;
            if (bgColor != -1) {
                g.setColor(bgColor);
                // The fill height (lineH + 1) * lines - 1 matches the per-line advance at 400 less
                // the decrement at 402.
                g.fillRect(40, yOff, 160, (gameState[11] + 1) * textTable[fontList].length - 1);
            }
        }

        // ── render each wrapped line ──────────────────────────────────────────
        for (int j = 0; j < textTable[fontList].length; j++) {
            if (paint) {
                int xAnchor = 44;
                if (lineSpacing == 8) {
                    // right-aligned
                    xAnchor = 44 + (152 - measureWidth(textTable[fontList][j]));
                }
                drawStringIfVisible(g, textTable[fontList][j], xAnchor, yOff - 1, 20);
            }
            yOff += gameState[11] + 1;
        }
        yOff--;

        if (chromeMode != 0) yOff++;
        // Style 7 overlays rather than stacks, so the next block starts at the same Y.
        if (lineSpacing == 7) yOff = oyOrig;
        return yOff;
    }

    /**
     * Serializes the progress state into record 0.
     */
    private void saveState() {
        // short pause before saving
        try { Thread.sleep(500); } catch (Exception e) {}
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(2);              // format version
            // writeByte keeps the low 8 bits, and loadState reads them back signed, so only
            // -128..127 round-trips.
            dos.writeByte(currentLevel);
            dos.writeByte(dirty3 ? 1 : 0);
            dos.writeByte(advancePending ? 1 : 0);
            // 24 cells times 3 ints, each written big-endian in 4 bytes. This must match the loop
            // in loadState and the length of cellData.
            for (int i = 0; i < 24 * 3; i++) {
                dos.writeByte(cellData[i] >> 24);
                dos.writeByte(cellData[i] >> 16);
                dos.writeByte(cellData[i] >> 8);
                dos.writeByte(cellData[i]);
            }
        } catch (Exception e) {}
        midlet.saveRecord(0, baos.toByteArray(), true);
    }

    /**
     * Deserializes the progress state from record 0; falls back to
     * resetData() when the payload is missing or has another version.
     */
    private void loadState() {
        byte[] buf;
        boolean loaded = false;
        if ((buf = midlet.loadRecord(0)) != null) {
            try {
                DataInputStream dis;
                // A payload with any other version byte falls through to resetData.
                if ((dis = new DataInputStream(new ByteArrayInputStream(buf))).readByte() == 2) {
                    currentLevel = dis.readByte();
                    dirty3    = dis.readByte() == 1;
                    advancePending   = dis.readByte() == 1;
                    for (int n = 0; n < 24 * 3; n++) {
                        // Masking is needed because readByte sign-extends. Without it a negative
                        // byte would set all the higher bits.
                        cellData[n] = ((dis.readByte() & 0xff) << 24) | ((dis.readByte() & 0xff) << 16) | ((dis.readByte() & 0xff) << 8) | (dis.readByte() & 0xff);
                    }
                    loaded = true;
                }
            } catch (Exception e) {}
        }
        // Exceptions also land here after a partial read. resetData then overwrites every cell,
        // including those already loaded.
        if (!loaded) {
            resetData();
            currentLevel = -1;
        }
    }

    /**
     * Resets all cell data to defaults and sets setting 2 to 1.
     */
    private void resetData() {
        dirty3 = false;
        advancePending  = false;
        for (int i = 0; i < 24; i++) {
            byte offset = 0;
            cellData[i * 3 + offset++] = 599999;
            cellData[i * 3 + offset++] = 0;
            cellData[i * 3 + offset++] = 5;
        }
        midlet.setSetting(2, 1);
    }

    /**
     * Sets the needsRedraw flag and clears the key state.
     */
    private boolean requestRedraw() {
        needsRedraw = true;
        clearKeyState();
        // This always returns true so callers can use it inside a condition.
        return true;
    }

    /**
     * Loads the shared data tables once, then loads the current level and
     * resets the per-level state.
     */
    private void initResources() {
        if (!resourcesLoaded) {
            pixelBuf = GameMidlet.loadBytes(94);
            alphaBuf = GameMidlet.loadBytes(95);
            scales        = GameMidlet.loadShorts(93);
            layerFlags  = GameMidlet.loadBytes(108);
            resourcesLoaded = true;
        }
        if (gameState[18] != -1) {
            // The difficulty letter repeats every 12 indices: 0-3 give E, 4-7 give M, 8-11 give H,
            // then 12-15 give E again.
            separator = "EMH".charAt((gameState[18] / 4) % 3);
            loadLevel((gameState[18] % 4) + 1);
        } else {
            separator = 'E';
            loadLevel(0);
        }
        resetLevel();
        gameState[33] = 0;
    }

    /**
     * Resets the per-level counters and timers to their start values.
     */
    private void resetLevel() {
        cameraX2 = 0;
        activeLane = -1;
        // This also clears gameState[4], the menu scroll offset.
        for (int i = 0; i <= 10; i++) gameState[i] = 0;
        gameState[29] = -1;
        gameState[19] = 1;
        // Indices 12 and up start at 20 * 60 * 60 = 72000. The others start at 0.
        gameState[20] = (gameState[18] < 12) ? 0 : 20 * 60 * 60;
        gameState[21] = gameState[20];
        gameState[26] = 0;
        initCamera();
    }

    /**
     * Loads the time thresholds for the current chart position
     * into gameState[30..31].
     */
    private void loadStageTimes() {
        gameState[30] = readShort(animTicks + 1) * 50;
        // The & 255 makes the byte a duration of 0..255. Example: a short of 40 and a byte of 10
        // give 2000 and 2500.
        gameState[31] = gameState[30] + (chartData[animTicks + 3] & 255) * 50;
    }

    /**
     * Enters phase 1 and clears its counters.
     */
    private void startLevel() {
        crashed = true;
        gameState[34] = 0;
        gameState[35] = 0;
        for (int i = 0; i < 16; i++) {
            gameState[42 + i] = 0;
        }
        if (gameState[18] >= 12) {
            // counters[1] is the append position in difficultyMap. Each start for indices 12 and
            // up copies entry 1 there and moves the position on.
            difficultyMap[counters[1]] = difficultyMap[1];
            counters[1]++;
        }
        gameState[29] = 1;
        loadStageTimes();
    }

    /**
     * Enters phase 2 and clears its state; gameState[36] starts at a
     * random sign times 32768.
     */
    private void startBonus() {
        bonusStarted = true;
        // (r << 1) - 1 maps 0 to -1 and 1 to +1.
        gameState[36] = ((GameMidlet.random(2) << 1) - 1) * 32768;
        gameState[37] = 0;
        gameState[38] = 0;
        gameState[39] = 0;
        gameState[40] = 0;
        gameState[41] = 0;
        gameState[29] = 2;
        loadStageTimes();
    }
}
