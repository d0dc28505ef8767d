import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] spriteImages;
    public Image[][] frameImages;
    public int pendingChoice;
    public int baseSpeed;
    public boolean onGraphicsDepth;
    public boolean processPending;
    public boolean setUIState;
    public boolean assetsReady;
    public boolean enableVictoryOnlyMode;
    public boolean enableStoreFormat;
    public int cursor;
    public int angleScale;
    public int angleOffset;
    public int animTimer;
    public int viewportState;
    public int cycleIndex;
    public int world2PFlags;
    public String[] localeNames;
    public final int[] menuBubbleIds;
    public final String[] gameUINameMenuName;
    public final int[] textOffsets;
    public byte textPage;
    public String[] tutorialTexts;
    public int selectedLocale;
    public boolean gameHasEnded;
    public boolean advancePending;
    public final int[] cellData;
    public int tickCount;
    public boolean isTextboxActive;
    public static final int[] gameState;
    public String[][] textBlocks;
    public String[] menuLabels;
    public String[] infoLines;
    public int parScore;
    public int moveCount;
    public int scrollX;
    public int scrollY;
    public int cursorX;
    public int cursorY;
    public int score;
    public int[] menuData;
    public int currentMenu;
    public int menuFlags;
    public int historyCount;
    public int[] timersS;
    public long stateTime;
    public int cheatMask;
    public int loadProgress;
    public Image backgroundImage;
    public Image loadingImageB;
    public GameMidlet midlet;

    private void handleCommand2(int i) {
        processPending = false;
        // Commands with bit 0x40000000 set are matched whole. All others are dispatched by their
        // upper bits.
        if ((i & 0x40000000) != 0) {
            switch (i) {
                case 1073741824: {
                    if (gameHasEnded) {
                        gameState[18] = 0;
                        handleCommand(280);
                        return;
                    }
                    handleCommand(84);
                    return;
                }
                case 1073741825:
                    setTrack(-1, false);
                    gameHasEnded = true;
                    gameState[18] = -1;
                    setScreenFlags(12288);
                    startLoop(2);
                    return;
                case 1073741826: {
                    handleCommand(gameState[18] < 12 ? 244 : 220);
                    return;
                }
                case 1073741827:
                    break;
                case 1073741828: {
                    setTrack(-1, false);
                    setScreenBits(2);
                    resetScreen();
                    resetState();
                    handleCommand(496);
                    return;
                }
                case 1073741829:
                    clearCounters();
                    setScreenBits(gameState[16] != 1 ? gameState[16] : 4);
                    resetScreen();
                    return;
                case 1073741830: {
                    resetData();
                    assetsReady = true;
                    handleCommand(440);
                    return;
                }
                case 1073741831: {
                    setTrack(-1, false);
                    if (gameState[18] == -1) {
                        assetsReady = true;
                        gameState[18] = 0;
                        handleCommand(280);
                        return;
                    }
                    int rank;
                    int first;
                    if (gameState[18] < 12) {
                        rank = computeRank();
                        first = 0;
                    } else {
                        rank = score >= parScore ? 0 : 5;
                        first = 12;
                    }
                    // count cleared and won levels of this group before the result is stored
                    int wonBefore = 0;
                    int clearedBefore = 0;
                    for (int level = first; level < first + 12; level++) {
                        if (cellData[level * 3 + 2] < 3) {
                            clearedBefore++;
                            if (cellData[level * 3 + 2] == 0) {
                                wonBefore++;
                            }
                        }
                    }
                    if (gameState[18] != -1) {
                        // Each level keeps three ints. Field 0 holds the lowest gameState[22],
                        // field 1 the highest gameState[23], and field 2 the best (lowest) rank.
                        // Rank below 3 counts as cleared and 0 counts as won.
                        if (gameState[22] < cellData[gameState[18] * 3 + 0]) {
                            cellData[gameState[18] * 3 + 0] = gameState[22];
                        }
                        if (gameState[23] > cellData[gameState[18] * 3 + 1]) {
                            cellData[gameState[18] * 3 + 1] = gameState[23];
                        }
                        if (rank < cellData[gameState[18] * 3 + 2]) {
                            cellData[gameState[18] * 3 + 2] = rank;
                        }
                    }
                    int wonAfter = 0;
                    int clearedAfter = 0;
                    for (int level = first; level < first + 12; level++) {
                        if (cellData[level * 3 + 2] < 3) {
                            clearedAfter++;
                            if (cellData[level * 3 + 2] == 0) {
                                wonAfter++;
                            }
                        }
                    }
                    // These are true only for the result that completes the group for the first
                    // time, not when a finished group is replayed.
                    enableVictoryOnlyMode = clearedAfter == 12 && clearedBefore != 12;
                    enableStoreFormat = wonAfter == 12 && wonBefore != 12;
                    for (int slot = 0; slot < 6; slot++) {
                        menuBubbleIds[slot] = -1;
                    }
                    // rank must be 0..5. Rank 0 puts 360 in slot 1 so it does not overwrite the
                    // 365 in slot 0. Exactly four slots stay free for the four ids 361..364, so
                    // the random search always ends.
                    menuBubbleIds[rank] = 365;
                    menuBubbleIds[rank == 0 ? 1 : 0] = 360;
                    // spread the remaining dialogue ids over random free slots
                    for (int option = 1; option < 5; option++) {
                        int slot;
                        do {
                            slot = GameMidlet.random(6);
                        } while (menuBubbleIds[slot] != -1);
                        menuBubbleIds[slot] = 360 + option;
                    }
                    if (enableStoreFormat) {
                        advancePending = true;
                    }
                    assetsReady = true;
                    handleCommand(gameState[18] < 12 ? 388 : 292);
                    return;
                }
                case 1073741832:
                    showMessage(280);
                    return;
                case 1073741833: {
                    // viewportState stays within 0..2. Stepping past either end pops the menu
                    // stack instead.
                    if (viewportState == 0) {
                        popStack();
                        return;
                    }
                    viewportState--;
                    handleCommand(204);
                    return;
                }
                case 1073741834: {
                    if (viewportState == 2) {
                        popStack();
                        return;
                    }
                    viewportState++;
                    handleCommand(204);
                    return;
                }
                case 1073741835:
                    openUrl(tutorialTexts[2]);
                    return;
                case 1073741836:
                    resetLevel();
                    setScreenFlags(12291);
                    resetScreen();
                    historyCount = 1;
                    return;
                case 1073741837:
                    if (gameState[16] == 3) {
                        handleCommand2(1073741836);
                        return;
                    }
                    break;
                case 1073741838:
                    // world2PFlags is set to 262584, which is 0x40000 | 440. It has no 0x40000000
                    // bit, so the second switch turns it into handleCommand(440).
                    handleCommand2(world2PFlags);
                    return;
                case 1073741839:
                    isTextboxActive = true;
                    return;
                case 1073741840: {
                    gameState[18] = 12;
                    handleCommand(280);
                    return;
                }
                case 1073741841: {
                    if (gameState[16] == 3) {
                        showMessage(440);
                        return;
                    }
                    handleCommand(440);
                    return;
                }
                default:
                    // commands from 1073741874 on pick a locale
                    if (i >= 1073741874) {
                        int previousLocale = this.selectedLocale;
                        int localeIndex = i - 1073741874;
                        midlet.setLocale(localeNames[localeIndex]);
                        assetsReady = true;
                        textOffsets[0] = 0;
                        textOffsets[1] = 0;
                        this.selectedLocale = localeIndex;
                        menuLabels = null;
                        infoLines = null;
                        textPage = 0;
                        if (previousLocale == -1) {
                            setScreenFlags(4097);
                            return;
                        }
                        handleCommand(440);
                        return;
                    }
                    return;
            }
            // Only commands that break out of the switch reach here, namely 1073741827 and
            // 1073741837 outside mode 3.
            setTrack(-1, false);
            setScreenFlags(12288);
            startLoop(2);
            historyCount = 1;
            return;
        }
        // Without the 0x40000000 bit, the upper bits pick the action and the low 16 bits carry its
        // argument.
        switch (i & ~0xffff) {
            case 65536:
                midlet.setFlag(1, i & 1);
                setScreenFlags(4098);
                return;
            case 262144: {
                handleCommand(i & 0xffff);
                return;
            }
            case 524288:
                popStack();
                return;
            case 1048576:
                // A zero argument keeps the current menuFlags.
                if ((i & 0xffff) > 0) {
                    menuFlags = i & 0xffff;
                }
                storeAndJump(menuFlags);
                return;
            case 8388608:
                exitGame();
                return;
            case 67108864: {
                int flagIndex;
                // The flag index sits in bits 8..15, so 0x4000100 gives index 1, which also stops
                // the track.
                if ((flagIndex = (i & 0xff00) >> 8) == 1) {
                    setTrack(-1, false);
                }
                midlet.setFlag(flagIndex, midlet.getFlag(flagIndex));
                this.setUIState = true;
                assetsReady = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Two slots sit at timersS[4..7] and [8..11]. Field 1 is the soft key state and field 3 is its
     * command. When both match, slot 1 wins. The method always returns false.
     */
    private boolean selectEventSlot(int targetState) {
        for (int i = 0; i < 2; i++) {
            if (timersS[4 + i * 4 + 1] == (targetState == 0 ? 1 : 2)) {
                pendingChoice = i;
            }
        }
        return false;
    }

    private void handleKeyAction(int state, long heldKeys, long pressedKeys) {
        if (state == 4097) {
            handleCommand(16);
            resetScreen();
            return;
        }
        if ((state & 0xf000) != 8192 && state != 536875009 && state != 536883202 && state != 536875013) {
            switch (state) {
                case 4096:
                    startLoop(-1);
                    return;
                case 4098:
                    startLoop(-5);
                    // Restarts the clock that states 536875010 and 536875014 compare with 3000 and
                    // 6000 ms.
                    stateTime = 0L;
                    return;
                case 4099:
                    startLoop(1);
                    return;
                case 4100:
                    startLoop(-2);
                    return;
                case 4101: {
                    handleCommand(72);
                    resetScreen();
                    return;
                }
                case 4102:
                    startLoop(4);
                    return;
                case 536875008: {
                    assetsReady = true;
                    if (selectedLocale == -1) {
                        setScreenFlags(4101);
                        return;
                    }
                    getText(0);
                    midlet.setLocale(localeNames[selectedLocale]);
                    setScreenFlags(4097);
                    return;
                }
                case 536875010:
                    if (stateTime > 3000) {
                        setScreenFlags(4099);
                        return;
                    }
                    break;
                case 536875011:
                    setScreenFlags(4102);
                    return;
                case 536875012:
                    if (timersS[7] == 0 && timersS[11] == 0) {
                        setMenuSlot(322, 1, 0, 262584);
                        setVibrateOn(true);
                        midlet.setFlag(4, 30);
                    }
                    break;
                case 536875014:
                    if (stateTime > 6000) {
                        setScreenFlags(4100);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (state & 0xf0000000) {
            case 0:
                resetScreen();
                return;
            case 536870912:
                if (currentMenu == 440) {
                    setTrack(60, false);
                } else if (currentMenu == 100) {
                    setTrack(64, false);
                } else if (currentMenu == 388) {
                    setTrack(65, false);
                } else if (currentMenu == 328 || currentMenu == 292) {
                    setTrack(-1, false);
                }
                switch (menuData[1] & 0xff) {
                    case 6: {
                        // move through the 4 x 3 level grid
                        int target = gameState[18];
                        int col = gameState[18] % 4;
                        int row = gameState[18] / 4 % 3;
                        if ((pressedKeys & 0x10010L) != 0L && col != 0) {
                            target--;
                        } else if ((pressedKeys & 0x20040L) != 0L && col != 3) {
                            target++;
                        } else if ((pressedKeys & 0x40004L) != 0L && row != 0) {
                            target -= 4;
                        } else if ((pressedKeys & 0x80100L) != 0L && row != 2) {
                            target += 4;
                        }
                        // a level is reachable in the first row or when the one above it is cleared
                        if (target != gameState[18] && (target / 4 % 3 == 0 || cellData[(target - 4) * 3 + 2] < 3)) {
                            gameState[18] = target;
                            return;
                        }
                        return;
                    }
                    default: {
                        // A negative menuFlags means scrolling mode. A held key moves gameState[4]
                        // by 960 and pauses auto-scroll for 40 ticks. After that, it advances by
                        // 360 per tick.
                        if (menuFlags < 0) {
                            if ((heldKeys & 0x80100L) != 0L) {
                                gameState[4] += 960;
                                gameState[13] = 40;
                                return;
                            }
                            if ((heldKeys & 0x40004L) != 0L) {
                                gameState[4] -= 960;
                                gameState[13] = 40;
                                return;
                            }
                            if (gameState[13] == 0) {
                                gameState[4] += 360;
                                return;
                            }
                            gameState[13]--;
                            return;
                        }
                        if ((pressedKeys & 0x40004L) == 0L && (pressedKeys & 0x80100L) == 0L) {
                            return;
                        }
                        int step = (pressedKeys & 0x80100L) != 0L ? 1 : -1;
                        // skip entries that are hidden or disabled
                        do {
                            // Adding menuData[2] before the modulo keeps the index non-negative
                            // when stepping back from 0: with 5 entries, 0 - 1 + 5 = 4. At least
                            // one entry must have field 2 equal to 1 and an enabled key, or this
                            // loop never ends.
                            menuFlags = (menuFlags + step + menuData[2]) % menuData[2];
                        } while (menuData[4 + menuFlags * 4 + 2] != 1 || !isKeyEnabled(menuData[4 + menuFlags * 4 + 0]));
                        return;
                    }
                }
            default:
                break;
        }
    }

    // Turns elapsed time into fixed 50 ms ticks, collecting key bits between ticks
    private synchronized void accumulateTicks(long l, int i, long heldKeys1, long heldKeys2) {
        if (i == 536883201 || i == 536883203) {
            l = l * 256 >> 8;
            // Caps the backlog at 200 ms, which is four 50 ms ticks.
            if (cursor + l > 200) {
                l = 200 - cursor;
            }
        }
        cursor = (int) (cursor + l);
        if (cursor < 50) {
            // Between ticks, key bits are OR-ed together so a short press is not lost before the
            // next tick.
            angleScale = (int) (angleScale | heldKeys1);
            angleOffset = (int) (angleOffset | heldKeys2);
        } else {
            heldKeys1 |= angleScale;
            heldKeys2 |= angleOffset;
            angleScale = 0;
            angleOffset = 0;
            int j = 0;
            processPending = true;
            do {
                cursor -= 50;
                // At most four ticks run per call and any extra time is dropped. Starting from
                // cursor 0 with l = 300, the loop passes six times but calls processTick four
                // times and leaves cursor at 0. A tick that clears processPending stops the
                // catch-up.
                if (j == 0 || processPending && j < 4) {
                    processTick(50, i, heldKeys1, heldKeys2);
                    // Pressed keys go only to the first tick, so one press acts once even when
                    // several ticks run.
                    heldKeys2 = 0L;
                }
                j++;
            } while (cursor >= 50);
        }
        if (i == 536883201 || i == 536883203) {
            handleBeat(l, i & 0xfff);
        }
    }

    private void processTick(long elapsed, int state, long heldKeys, long pressedKeys) {
        int txt = state & 0xfff;
        gameState[17]++;
        if (this.baseSpeed != -1) {
            switch (state & 0xf0000000) {
                case 268435456:
                    // cycleIndex runs 0..10, so loadProgress steps 0, 10, ... 100.
                    cycleIndex = (cycleIndex + 1) % 11;
                    loadProgress = cycleIndex * 10;
                    return;
                case 536870912: {
                    if ((state & 0xf000) != 8192) {
                        setScreenFlags(8192);
                    }
                    handleCommand(this.baseSpeed);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (heldKeys != 0L && animTimer > 60) {
            // animTimer cycles 0..159. A held key after 60 jumps it to 120, which keeps the soft
            // keys hidden.
            animTimer = 120;
        } else {
            animTimer = (animTimer + 1) % 160;
        }
        if ((state & 0xf000) != 12288 || txt == 2) {
            // Outside the scene, or on text index 2, the timer is pinned at 10 so soft key labels
            // stay fully shown.
            animTimer = 10;
        }
        if (pendingChoice != -1) {
            int chosenCmd;
            // A choice made on one tick runs on the next tick, and only in a menu state. Otherwise
            // it is dropped.
            if ((state & 0xf0000000) == 536870912 && (chosenCmd = timersS[4 + pendingChoice * 4 + 3]) != 0) {
                handleCommand2(chosenCmd);
                pendingChoice = -1;
                processPending = false;
                return;
            }
            pendingChoice = -1;
        }
        if ((pressedKeys & 0x100020L) != 0L && (state & 0xf0000000) == 536870912 && (timersS[5] == 1 || timersS[9] == 1)) {
            selectEventSlot(0);
        }
        // Matches 0x20003000: top nibble 2 and scene nibble 0x3000 (12288), with any text index.
        if ((state & 0xf000f000) == 536883200 && txt != 2) {
            // Text index 4 runs the scene without replacing the mode kept in gameState[16].
            if (txt != 4) {
                gameState[16] = txt;
            }
            if (onGraphicsDepth) {
                onGraphicsDepth = false;
                handleCommand2(1073741828);
                return;
            }
            if (txt != 4 && animTimer == 0 && gameState[14] == -1) {
                // 159 wraps to 0 on the next tick, so the labels slide in from the start.
                animTimer = 159;
            }
            if (timersS[7] == 0 && timersS[11] == 0) {
                if (txt == 5) {
                    setMenuSlot(326, 2, 0, 1073741839);
                    setMenuSlot(325, 1, 0, 1073741837);
                } else {
                    setMenuSlot(321, 2, 0, 1073741828);
                    if (txt == 3) {
                        setMenuSlot(329, 1, 0, 0x40000 | (gameState[18] < 12 ? 328 : 292));
                    } else if (gameState[14] != -1) {
                        setMenuSlot(322, 1, 0, 1073741839);
                    } else if (txt == 1) {
                        animTimer = 159;
                    }
                }
                setVibrateOn(true);
            }
            updateScene(txt, heldKeys, pressedKeys);
            return;
        }
        onGraphicsDepth = false;
        handleKeyAction(state, heldKeys, pressedKeys);
        if (currentMenu == 280 && (cheatMask & 0xf) != 0) {
            int result = cellData[gameState[18] * 3 + 2];
            // Only an exact single bit changes the result. A mask such as 3 writes back the stored
            // value but still reloads the screen.
            if (cheatMask == 1) {
                result = 0;
            } else if (cheatMask == 2) {
                result = 1;
            } else if (cheatMask == 4) {
                result = 2;
            } else if (cheatMask == 8) {
                result = 5;
            }
            cellData[gameState[18] * 3 + 2] = result;
            assetsReady = true;
            handleCommand(280);
            cheatMask = 0;
        }
        if (currentMenu == 440 && (cheatMask & 0x70) != 0) {
            world2PFlags = 262584;
            if (cheatMask == 16) {
                handleCommand(116);
            } else if (cheatMask == 32) {
                handleCommand(132);
            } else if (cheatMask == 64) {
                handleCommand(148);
            }
            cheatMask = 0;
        }
        if (currentMenu == 440 && (cheatMask & 0x80) != 0) {
            advancePending = true;
            assetsReady = true;
            handleCommand(440);
            cheatMask = 0;
        }
    }

    private synchronized void paintScreen(Graphics g, int i) {
        if (g == null) {
            return;
        }
        int txt = i & 0xfff;
        // The screen is a fixed 240 x 320.
        g.setClip(0, 0, 240, 320);
        // Any load state other than 0x1000, or a set baseSpeed, draws only the progress bar.
        if ((i & 0xf0000000) == 268435456 && (i & 0xf000) != 4096 || baseSpeed != -1) {
            drawProgressBar(g, 0xCC2233, 0x99AAEE);
            return;
        }
        // A top nibble of 0 draws nothing.
        if ((i & 0xf0000000) == 0) {
            return;
        }
        switch (i & 0xf000) {
            case 4096:
                if (txt != 1 && txt != 5) {
                    // After 3 seconds the second image replaces the first, and the first is
                    // released.
                    if (i == 536875012 && stateTime > 3000 && loadingImageB != null) {
                        drawSplash(g, loadingImageB, 0xCC2233);
                        backgroundImage = null;
                        break;
                    }
                    drawSplash(g, backgroundImage, 0xFFFFFF);
                    // The bar shows only while progress is between 1 and 100.
                    if (i != 536875012 && loadProgress <= 100 && loadProgress > 0) {
                        drawProgressBar(g, 0xFF3333, 0xFFFFFF);
                    }
                    break;
                }
                paintMenu(g);
                break;
            case 12288:
                if (txt != 2) {
                    renderScene(g, txt);
                    break;
                }
                // fall through
            case 8192:
                paintMenu(g);
                break;
            default:
                break;
        }
        if (timersS[5] != 0) {
            paintSoftKey(g, i, timersS[5] == 2);
        }
        if (timersS[9] != 0) {
            paintSoftKey(g, i, timersS[9] == 2);
        }
    }

    // Draws a soft key label that slides in and out with animTimer
    private void paintSoftKey(Graphics g, int i, boolean isRedSoftkey) {
        if (animTimer < 60) {
            int iconAnimFrame = gameState[11];
            if (animTimer < 10) {
                // With gameState[11] = 20, the label is pushed 10 px down at animTimer 5. It stays
                // fully up from 10 to 49 and slides out from 50 to 59.
                iconAnimFrame = iconAnimFrame * (10 - animTimer) / 10;
            } else if (animTimer < 50) {
                iconAnimFrame = 0;
            } else if (animTimer < 60) {
                iconAnimFrame = iconAnimFrame * (animTimer - 50) / 10;
            }
            int softkeyLabel = isRedSoftkey ? 1 : 0;
            int softkeyW = measureWidth(gameUINameMenuName[softkeyLabel]);
            // The red key sits at the left edge. The other is right-aligned with a 2 px margin:
            // width 40 gives x = 198.
            int softkeyX = isRedSoftkey ? 0 : 240 - softkeyW - 2;
            // The backing box is drawn only over the scene, not over menus.
            if ((i & 0xf000) == 12288 && (i & 0xfff) != 2) {
                g.setColor(0x445599);
                g.fillRect(softkeyX, 320 - gameState[11] + iconAnimFrame - 1, softkeyW + 2, gameState[11] + 2);
            }
            drawStringIfVisible(g, gameUINameMenuName[softkeyLabel], softkeyX + 1, 320 + iconAnimFrame - gameState[11] - 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
