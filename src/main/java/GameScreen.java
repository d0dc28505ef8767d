import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen 240x320 canvas that builds sprite and tile images from indexed pixel data, loads
 * stages in steps with a progress bar, and drives the menus.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] frameImages;
    public Image[][] tileImages;
    public int pendingChoice;
    public int deferredCommand;
    public boolean pauseRequested;
    public boolean catchingUp;
    public boolean menuTextsStale;
    public boolean saveNeeded;
    public boolean groupCleared;
    public boolean groupWon;
    public int pendingMillis;
    public int pendingHeldKeys;
    public int pendingPressedKeys;
    public int softKeyTimer;
    public int pageOffset;
    public int saveBarFrame;
    public int afterPopupCommand;
    public short[] rawLocaleCodes;
    public String[] localeCodes;
    public final int[] leaderboardTextIds;
    public final String[] buttonLabels;
    public final int[] buttonTextIds;
    public byte linkState;
    public String[] dialogTexts;
    public int localeIndex;
    public boolean tutorialStarted;
    public boolean secondGroupUnlocked;
    public final int[] levelRecords;
    public int fontIndex;
    public int currentTrack;
    public boolean tablesLoaded;
    public boolean audioMuted;
    public boolean labelDismissed;
    public short[] rankThresholds;
    public byte[] bonusTable;
    public static final Image[] icons;
    public static final int[] gameState;
    public String currentLabel;
    public String lastResultText;
    public String[][] textTable;
    public String[] commandLabels;
    public String[] rankNames;
    public static final char[] scoreDigits;
    public static final char[] timeDigits;
    public char difficultyLetter;
    public int trackLength;
    public int dataPos;
    public int lastEntityOffset;
    public int[] laneCache;
    public int activeBranchEvent;
    public boolean rhythmMode;
    public boolean balanceMode;
    public byte[] branchLanes;
    public byte[] branchDataLengths;
    public byte[] branchData;
    public boolean surfaceBlocked;
    public int[] pathBounds;
    public byte[] stageColors;
    public byte[] layerTables;
    public byte[] stageStrips;
    public short[] scales;
    public byte[][] layerData;
    public int skyOffset;
    public int currentEvent;
    public int currentEntry;
    public int kind;
    public int entityFlags;
    public int entityLength;
    public int segmentStart;
    public int segmentLength;
    public int segmentEnd;
    public int entityStartX;
    public int entityStartY;
    public int entityEndX;
    public int entityEndY;
    public int repeatCount;
    public boolean skeletonEnabled;
    public int trackPosition;
    public int riderX;
    public int riderY;
    public boolean highDetail;
    public int cameraX;
    public int cameraY;
    public int[] pointPositions;
    public int groundAngle;
    public int groundHeight;
    public int[] lastFrameTimes;
    public int[] pointVelocities;
    public int[] prevPositions;
    public byte[] pointBitDepths;
    public byte[] pointLinks;
    public byte[] linkLengths;
    public byte[] boneData;
    public byte[] boneSpriteData;
    public byte[] angleData;
    public byte[] keyframeData;
    public short[] keyframeOffsets;
    public int[][][] animFrames;
    public int imageWidth;
    public int imageHeight;
    public int paletteSize;
    public byte[] palette;
    public byte[] imageData;
    public byte[] chartData;
    public byte[] layerFlags;
    public int[][] frameRects;
    public static final byte[] pngHeader;
    public static final byte[] pngFooter;
    public static final byte[] pngTransparencyChunk;
    public static int[] crcTable;
    public int[] menuData;
    public int currentMenu;
    public int selectedItem;
    public int[] menuHistory;
    public int[] selectionHistory;
    public int historyCount;
    public int[] menuTable;
    public int[] softKeySlots;
    public static final String[] audioExtensions;
    public static final String[] audioMimeTypes;
    private Player[] players;
    private InputStream[] streams;
    private int[] formats;
    private short[] playerIds;
    private short[] playerAges;
    private boolean[] selfReleasing;
    private int playerIndex;
    private int bufferedBytes;
    private int soundVolume;
    private int playsLeft;
    public int previousState;
    private Thread gameThread;
    private long lastTime;
    public long elapsed;
    public boolean alive;
    public boolean wasHidden;
    public boolean hidden;
    private int loaderStage;
    private static final int[] keyMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes;
    public long keysHeld;
    public long keysPressed;
    public long keysReleased;
    // Guards the three key fields between the key events and the game thread.
    private final Object keyLock = new Object();
    private int cheatCount;
    private int[] cheatCodes;
    private int typedDigits;
    public int cheatsFound;
    public int loadProgress;
    public Image backgroundImage;
    public Image logoImage;
    public boolean softKeysEnabled;
    public static final byte[] pngTemplate = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
            0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
            -40, 102};
    public int screenState;
    public GameMidlet midlet;
    private Graphics graphics;
    public int viewWidth;
    public int viewHeight;

    static {
        // audioMimeTypes lines up with the first six extensions; bin has no entry.
        audioExtensions = new String[]{"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
        audioMimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
        pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0,
                0, 0};
        pngFooter = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        pngTransparencyChunk = new byte[]{0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        icons = new Image[37];
        gameState = new int[58];
        scoreDigits = new char[6];
        timeDigits = new char[6];
    }

    public GameScreen(GameMidlet midlet) throws IOException {
        // false leaves key events flowing to the usual key callbacks as well as the key state.
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.setViewSize(0, 0, 240, 320);
        this.graphics = this.getGraphics();
        // keyCodes pairs index for index with keyMasks, 26 entries each, keyMasks[i] being 1 << i;
        // 48 to 57, 42 and 35 are the standard codes for 0 to 9, * and #.
        this.keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48, 35, 0};
        this.soundVolume = 100;
        // Six player slots; the parallel arrays below share the same index.
        this.players = new Player[6];
        this.playerIds = new short[6];
        this.selfReleasing = new boolean[6];
        this.playerAges = new short[6];
        this.streams = new InputStream[6];
        this.formats = new int[6];
        this.menuHistory = new int[8];
        this.selectionHistory = new int[8];
        this.pointPositions = new int[50];
        this.lastFrameTimes = new int[2];
        this.pointVelocities = new int[50];
        this.prevPositions = new int[100];
        this.pointBitDepths = new byte[25];
        this.layerData = new byte[5][];
        this.skeletonEnabled = true;
        this.pathBounds = new int[4];
        // -1 marks no scene, no track, no pending choice and no parked command.
        this.fontIndex = -1;
        this.currentTrack = -1;
        this.textTable = new String[13][];
        this.pendingChoice = -1;
        this.deferredCommand = -1;
        this.leaderboardTextIds = new int[6];
        this.buttonLabels = new String[2];
        this.buttonTextIds = new int[2];
        this.levelRecords = new int[72];
    }

    private void openUrl(String url) {
        try {
            // notifyDestroyed runs only if platformRequest returns; any exception is swallowed and
            // the MIDlet keeps running.
            this.midlet.platformRequest(url);
            this.midlet.notifyDestroyed();
        } catch (Exception e) {
        }

    }

    private void loadSpriteFrames(int groupCount, int animCount, int group, int anim, int frameNum, int[][][] spriteFrames) {
        this.setFrameSize(groupCount, animCount, group, anim, frameNum);
        // Each level of the nested array is sized by the first call that reaches it and never
        // grown, so later calls rely on the counts given then.
        if (this.frameImages == null) {
            this.frameImages = new Image[groupCount][][];
        }

        if (this.frameImages[group] == null) {
            this.frameImages[group] = new Image[animCount][];
        }

        if (this.frameImages[group][anim] == null) {
            this.frameImages[group][anim] = new Image[frameNum];
        }

        for(int j = 0; j < frameNum; ++j) {
            // Frames of one animation sit side by side in imageData, each frameRects[group][anim *
            // 2] pixels wide, so frame 2 of a 32-pixel animation starts 64 pixels in.
            int offs = j * this.frameRects[group][anim << 1];
            // Four bytes per frame: left, top, right and bottom of the trimmed rectangle,
            // inclusive and read as 0 to 255.
            int x1 = spriteFrames[group][anim][j << 2] & 255;
            int y1 = spriteFrames[group][anim][(j << 2) + 1] & 255;
            int x2 = spriteFrames[group][anim][(j << 2) + 2] & 255;
            int y2 = spriteFrames[group][anim][(j << 2) + 3] & 255;
            // Bounds are inclusive: x1 3 and x2 10 give a width of 8.
            int width = x2 + 1 - x1;
            int height = y2 + 1 - y1;

            byte[] buffer = new byte[width * height];

            for(int y = 0; y < height; ++y) {
                for(int x = 0; x < width; ++x) {
                    buffer[y * width + x] = this.imageData[(y1 + y) * this.imageWidth + x1 + x + offs];
                }
            }

            // The last argument is true only when the first palette entry is 255, 0, 255.
            byte[] png = buildPngBytes(width, height, 8, buffer, this.palette, this.palette[0] == -1 && this.palette[1] == 0 && this.palette[2] == -1);
            this.frameImages[group][anim][j] = Image.createImage(png, 0, png.length);
        }

    }

    private void drawSpriteFrame(Graphics g, int x, int y, int group, int anim, int frameNum, int[][][] spriteFrames, int frameId) {
        // frameId carries both the frame and the rotation: with 8 frames, id 19 draws frame 3 (19
        // % 8) turned by a half turn (19 / 8 = 2). Quotients above 3 draw unrotated.
        int index = frameId % frameNum;
        int left = spriteFrames[group][anim][index << 2] & 255;
        int top = spriteFrames[group][anim][(index << 2) + 1] & 255;
        int right = spriteFrames[group][anim][(index << 2) + 2] & 255;
        int bottom = spriteFrames[group][anim][(index << 2) + 3] & 255;
        int w = this.frameRects[group][anim << 1];
        int h = this.frameRects[group][(anim << 1) + 1];
        Image img = this.frameImages[group][anim][index];
        int tw = img.getWidth();
        int th = img.getHeight();
        // (x, y) is the centre of the w by h cell, so a 32x24 cell drawn at (100, 100) starts at
        // (84, 88). In the rotated cases the trimmed corner moves as the transform moves it: with
        // left 2 and bottom 20 in that cell, a quarter turn lands at (x + 24 - 20 - 1, y + 2) = (x
        // + 3, y + 2).
        x -= w >> 1;
        y -= h >> 1;
        // The quotient selects the rotation applied to the frame
        switch (frameId / frameNum) {
            case 1:
                g.drawRegion(img, 0, 0, tw, th, Sprite.TRANS_ROT90, x + h - bottom - 1, y + left, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawRegion(img, 0, 0, tw, th, Sprite.TRANS_ROT180, x + w - right - 1, y + h - bottom - 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawRegion(img, 0, 0, tw, th, Sprite.TRANS_ROT270, x + top, y + w - right - 1, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                g.drawImage(img, x + left, y + top, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void loadBackgroundImage(int groupCount, int imageCount, int group, int index) {
        if (this.tileImages == null) {
            this.tileImages = new Image[groupCount][];
        }

        if (this.tileImages[group] == null) {
            this.tileImages[group] = new Image[imageCount];
        }

        // The whole imageData becomes one image here, with the same palette test as for sprite
        // frames.
        byte[] png = buildPngBytes(this.imageWidth, this.imageHeight, 8, this.imageData, this.palette, this.palette[0] == -1 && this.palette[1] == 0 && this.palette[2] == -1);
        this.tileImages[group][index] = Image.createImage(png, 0, png.length);
    }

    private void releaseImage(int group, int index) {
        this.tileImages[group][index] = null;
    }

    private int getImageSize(int group, int index, int dimension) {
        // Returns 0 rather than failing when the group or image is not loaded; dimension 0 asks
        // for the width, anything else the height.
        return this.tileImages != null && this.tileImages[group] != null && this.tileImages[group][index] != null ? (dimension == 0 ? this.tileImages[group][index].getWidth() : this.tileImages[group][index].getHeight()) : 0;
    }

    private void drawImageAt(Graphics g, int x, int y, int group, int index, int anchor) {
        g.drawImage(this.tileImages[group][index], x, y, anchor);
    }

    private static void fillWedge(Graphics g, int x, int y, int x1, int y1, int angle, int color) {
        // rightHalf holds for angles strictly between -90 and 90, leftHalf for positive angles;
        // together they pick the corner the triangle hugs and which of the four shapes below is
        // drawn.
        boolean rightHalf = angle > -90 && angle < 90;
        boolean leftHalf = angle > 0;
        int ratio;
        if (angle != 30 && angle != -30) {
            int cos = cosFixed(angle);
            int sin = sinFixed(angle);
            // ratio is sin over cos shifted up 16 bits, so when both share one scale 45 degrees
            // gives 65536 and the triangle legs come out equal.
            ratio = (sin << 16) / cos;
            if (ratio < 0) {
                ratio = -ratio;
            }
        } else {
            // 37837 is tan(30 degrees) times 65536 (0.57735 x 65536), used directly for plus or
            // minus 30.
            ratio = 37837;
        }

        // x1 and y1 are inclusive corners. At 30 degrees in a 40x20 box, widthForHeight = (20 <<
        // 16) / 37837 = 34 and heightForWidth = 40 * 37837 >> 16 = 23, so the triangle is 34x20
        // and a 6x20 strip is filled beside it.
        int w = x1 + 1 - x;
        int h = y1 + 1 - y;
        int widthForHeight = ((h << 16) / ratio);
        int heightForWidth = w * ratio >> 16;
        int triWidth = widthForHeight < w ? widthForHeight : w;
        int triHeight = heightForWidth < h ? heightForWidth : h;
        g.setColor(color);
        int offsetX = leftHalf ? 0 : w - triWidth;
        int offsetY = rightHalf ? 0 : h - triHeight;
        if (angle > 90) {
            g.fillTriangle(x + offsetX, y + offsetY, x + offsetX + triWidth, y + offsetY, x + offsetX + triWidth, y + offsetY + triHeight);
        } else if (angle > 0) {
            g.fillTriangle(x + offsetX, y + offsetY + triHeight, x + offsetX + triWidth, y + offsetY, x + offsetX + triWidth, y + offsetY + triHeight);
        } else if (angle > -90) {
            g.fillTriangle(x + offsetX, y + offsetY, x + offsetX, y + offsetY + triHeight, x + offsetX + triWidth, y + offsetY + triHeight);
        } else {
            g.fillTriangle(x + offsetX, y + offsetY, x + offsetX, y + offsetY + triHeight, x + offsetX + triWidth, y + offsetY);
        }

        // When one triangle leg is shorter than the box, the leftover strip on that side is filled
        // so the wedge spans the whole box edge.
        if (triWidth != w) {
            if (leftHalf) {
                g.fillRect(x + triWidth, y, w - triWidth, triHeight);
            } else {
                g.fillRect(x, y, w - triWidth, triHeight);
            }
        } else if (triHeight != h) {
            if (rightHalf) {
                g.fillRect(x, y + triHeight, triWidth, h - triHeight);
            } else {
                g.fillRect(x, y, triWidth, h - triHeight);
            }
        }

    }

    private void loadStage(int stage) throws IOException {
        this.loadProgress = 0;
        switch (stage) {
            case -5:
                this.backgroundImage = GameMidlet.loadImage(17);
                break;
            case -2:
                this.logoImage = GameMidlet.loadImage(66);
                icons[18] = GameMidlet.loadImage(67);
                break;
            case -1:
                this.initGame();
                this.loadProgress = 10;
                this.midlet.releaseAudio();
                GameMidlet.prepareAssets();
                this.loadProgress = 20;
                this.fontIndex = GameMidlet.readSlot(26);
                // With no scene both values fall back to -3 and -8.
                gameState[11] = (this.fontIndex < 0 ? 0 : GameMidlet.cellSizes[this.fontIndex]) - 3;
                gameState[12] = (this.fontIndex < 0 ? 0 : GameMidlet.cellSizes[this.fontIndex]) - 8;
                this.loadProgress = 60;
                icons[32] = GameMidlet.loadImage(27);
                icons[33] = GameMidlet.loadImage(28);
                this.loadProgress = 70;
                icons[20] = GameMidlet.loadImage(19);
                icons[21] = GameMidlet.loadImage(20);
                icons[23] = GameMidlet.loadImage(21);
                icons[22] = GameMidlet.loadImage(22);
                icons[19] = GameMidlet.loadImage(23);
                this.loadProgress = 90;
                this.rawLocaleCodes = GameMidlet.loadShorts(16);
                this.localeCodes = new String[this.rawLocaleCodes.length];

                // Each short packs two characters, high byte first
                for(int i = 0; i < this.rawLocaleCodes.length; ++i) {
                    char[] chars = new char[]{(char)((this.rawLocaleCodes[i] & 0xff00) >> 8), (char)(this.rawLocaleCodes[i] & 255)};
                    this.localeCodes[i] = new String(chars);
                }

                this.loadState();
                int savedSetting = this.midlet.getSetting(1);
                // Setting 1 is forced to 1 only around this playSound call and then restored,
                // leaving the stored value as it was.
                this.midlet.setSetting(1, 1);
                this.playSound(0, 59, 0, false);
                this.midlet.setSetting(1, savedSetting);
                break;
            case 1:
                this.backgroundImage = GameMidlet.loadImage(18);
                this.loadProgress = 30;
                break;
            case 2:
                this.initResources();
                break;
            case 3:
                this.saveBarFrame = 0;
                this.saveState();
                this.saveNeeded = false;
                break;
            case 4:
                icons[24] = GameMidlet.loadImage(30);
                icons[27] = GameMidlet.loadImage(29);
                icons[29] = GameMidlet.loadImage(31);
                icons[31] = GameMidlet.loadImage(32);
                icons[25] = GameMidlet.loadImage(33);
                icons[26] = GameMidlet.loadImage(34);
                icons[28] = GameMidlet.loadImage(35);
                icons[30] = GameMidlet.loadImage(36);
                icons[34] = GameMidlet.loadImage(37);
                icons[35] = GameMidlet.loadImage(38);
                icons[36] = GameMidlet.loadImage(39);
                this.loadProgress = 10;
                this.loadImages();
                break;
            default:
                break;
        }

        // Reached for every stage, unknown ones included, so the bar always ends full.
        this.loadProgress = 100;
    }

    private static void drawSplash(Graphics g, Image img, int bgColor) {
        g.setColor(bgColor);
        g.fillRect(0, 0, 240, 320);
        if (img != null) {
            // The shift binds after the subtraction, so a 100-pixel-wide image is placed at (240 -
            // 100) >> 1 = 70.
            g.drawImage(img, 240 - img.getWidth() >> 1, 320 - img.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawProgressBar(Graphics g, int doneColor, int restColor) {
        // The bar is 100 pixels wide: progress 60 fills 59 pixels, and even 100 leaves one pixel
        // of restColor. drawRect with 99x5 outlines exactly the 100x6 area.
        int filled = this.loadProgress * 99 / 100;
        g.setColor(doneColor);
        g.fillRect(70, 300, filled, 6);
        g.setColor(restColor);
        g.fillRect(70 + filled, 300, 100 - filled, 6);
        g.setColor(0);
        g.drawRect(70, 300, 99, 5);
    }

    private void resetState(int id, int state) {
        this.catchingUp = false;
        this.cheatsFound = 0;
        if ((state & 0xf0000000) != 0) {
            // Only the top four bits count: 0x20000000 (536870912) enables the soft keys, any other
            // nonzero top nibble disables them, and zero leaves them unchanged.
            this.setSoftKeysEnabled((state & 0xf0000000) == 536870912);
        }
    }

    private boolean isKeyEnabled(int key) {
        // -4000 is allowed only above level 1 and 318 only while an advance is pending; every
        // other key is enabled.
        if (key == -4000) {
            return this.linkState > 1;
        } else {
            return key != 318 || this.secondGroupUnlocked;
        }
    }

    private int openMenu(int command) {
        // 440 empties the history, drops logoImage and resets paging and flags; 280 trims the
        // history to its first entry.
        if (command == 440 || command == 388 || command == 328 || command == 292 || command == 280) {
            this.setScreenFlags(8192);
            if (command == 440) {
                this.historyCount = 0;
                this.logoImage = null;
                this.pageOffset = 0;
                this.afterPopupCommand = 524288;
            } else if (command == 280) {
                this.historyCount = 1;
            }
        }

        this.deferredCommand = -1;
        // While saveNeeded is set, 440, 280 and 328 are held back: the command is parked in deferredCommand,
        // loop 3 is started and -1 is returned without opening a menu. deferredCommand is cleared to -1
        // just above on every call.
        if (this.saveNeeded && (command == 440 || command == 280 || command == 328)) {
            this.deferredCommand = command;
            this.startStageLoad(3);
            return -1;
        } else {
            // Labels 400 to 433 and info lines 353 to 358 are fetched once and kept.
            if (this.commandLabels == null) {
                this.commandLabels = new String[34];

                for(int i = 0; i <= 33; ++i) {
                    this.commandLabels[i] = this.getText(i + 400);
                }

                this.rankNames = new String[6];

                for(int i = 0; i < 6; ++i) {
                    this.rankNames[i] = this.getText(i + 353);
                }
            }

            this.clearCounters();
            // A command is pushed only when it differs from the top of the history, and 328 never
            // is; the history holds 8 entries.
            if (this.historyCount == 0 || command != this.menuHistory[this.historyCount - 1]) {
                if (command != 328) {
                    this.menuHistory[this.historyCount++] = command;
                }
            }

            this.currentMenu = command;
            this.menuData = this.loadMenuData(command);
            // menuData layout: [2] item count, [3] flags, four ints per item from index 4, then
            // two four-int softkey slots. With 3 items the slots start at 16 and 20. A slot is
            // applied only when its second int is nonzero.
            this.selectedItem = this.menuData[3];
            int slot = 4 + this.menuData[2] * 4;
            if (this.menuData[slot + 1] != 0) {
                this.setMenuSlot(this.menuData[slot + 0], this.menuData[slot + 1], this.menuData[slot + 2], this.menuData[slot + 3]);
            }

            slot += 4;
            if (this.menuData[slot + 1] != 0) {
                this.setMenuSlot(this.menuData[slot + 0], this.menuData[slot + 1], this.menuData[slot + 2], this.menuData[slot + 3]);
            }

            this.setSoftKeysEnabled(true);
            this.menuTextsStale = true;
            gameState[4] = 0;
            gameState[13] = 60;
            return command;
        }
    }

    private void setMenuSlot(int textId, int side, int arg, int action) {
        this.setSoftKeysEnabled(false);
        // Odd sides fill the first slot, even sides the second
        int pos = 4 + (1 - (side & 1)) * 4;
        this.softKeySlots[pos++] = textId;
        this.softKeySlots[pos++] = side;
        this.softKeySlots[pos++] = arg;
        this.softKeySlots[pos] = action;
        // softKeySlots[2] counts the slots filled.
        this.softKeySlots[2]++;
        this.softKeyTimer = 10;
        // Side 2 owns button label 1 and every other side label 0; the text is looked up again
        // only when the id changes.
        int labelIndex = side == 2 ? 1 : 0;
        if (this.buttonTextIds[labelIndex] != textId) {
            this.buttonTextIds[labelIndex] = textId;
            this.buttonLabels[labelIndex] = this.getText(textId);
        }

    }

    private int[] loadMenuData(int menu) {
        int extra = 0;
        // codes[menu + 2] is the item count; size covers the four-int header, the items and both
        // softkey slots, so 3 items give 4 + 5 * 4 = 24 ints.
        int size = 4 + (this.menuTable[menu + 2] + 2) * 4;
        boolean addsLink = menu == 496;
        boolean addsPair = menu == 164 || menu == 496;
        boolean addsSingle = menu == 164;
        boolean addsList = menu == 72;
        if (addsLink) {
            ++extra;
        }

        if (addsPair) {
            extra += 2;
        }

        if (addsList) {
            extra += 5;
        } else if (addsSingle) {
            ++extra;
        }

        // Injected items go first and the original items and slots follow. Menu 496 gains 323, 306
        // and 307 (3 extra, 12 ints), 164 gains 306, 307 and 311, and 72 gains the five items 250
        // to 254. Each injected entry's second int stays 0 from allocation.
        int[] result = new int[size + extra * 4];
        if (extra == 0) {
            System.arraycopy(this.menuTable, menu, result, 0, size);
        } else {
            System.arraycopy(this.menuTable, menu, result, 0, 4);
            // Raising the count keeps the slot index 4 + count * 4 pointing past all items,
            // injected ones included.
            result[2] += extra;
            int pos = 4;
            int entry;
            if (addsLink) {
                entry = pos;
                result[entry] = 323;
                result[entry + 2] = 1;
                result[entry + 3] = 1073741829;
                pos += 4;
            }

            if (addsPair) {
                entry = pos;
                result[entry] = 306;
                result[entry + 2] = 1;
                result[entry + 3] = 67109120;
                pos += 4;
                entry = pos;
                result[entry] = 307;
                result[entry + 2] = 1;
                result[entry + 3] = 67109376;
                pos += 4;
            }

            if (addsSingle) {
                entry = pos;
                result[entry] = 311;
                result[entry + 2] = 1;
                result[entry + 3] = 262216;
                pos += 4;
            }

            if (addsList) {
                for(int i = 0; i < 5; ++i) {
                    entry = pos;
                    result[entry] = 250 + i;
                    result[entry + 2] = 1;
                    result[entry + 3] = 0x40000000 | 50 + i;
                    pos += 4;
                }
            }

            // size - 4 ints from menu + 4 are the original items and both softkey slots, placed
            // after the injected ones.
            System.arraycopy(this.menuTable, menu + 4, result, pos, size - 4);
            if (addsList) {
                // For menu 72 the flags word is offset by localeIndex when one is set; otherwise
                // the first softkey slot's second int is cleared, so openMenu skips that
                // slot.
                if (this.localeIndex != -1) {
                    result[3] += this.localeIndex;
                } else {
                    result[4 + result[2] * 4 + 1] = 0;
                }
            }
        }

        if (menu == 424 && this.linkState != 3) {
            // Menu 424 loses its second softkey slot unless level is 3.
            result[4 + (result[2] + 1) * 4 + 1] = 0;
        }

        return result;
    }

    private void showMessage(int command) {
        // Below 12 in gameState[18], a pause opens menu 132 and a dialog opens 116; from 12 up
        // only a dialog diverts, to 148. Otherwise the command runs as given.
        if (gameState[18] < 12) {
            if (groupWon) {
                // 262584 is 0x40000 | 440, the same form the dialog branch builds from the
                // caller's command.
                this.afterPopupCommand = 262584;
                this.openMenu(132);
                return;
            }

            if (groupCleared) {
                this.afterPopupCommand = 0x40000 | command;
                this.openMenu(116);
                return;
            }
        } else if (groupCleared) {
            this.afterPopupCommand = 262584;
            this.openMenu(148);
            return;
        }

        this.openMenu(command);
    }

    private void runCommand(int command) {
        catchingUp = false;
        // Commands with bit 0x40000000 set are matched whole. All others are dispatched by their
        // upper bits.
        if ((command & 0x40000000) != 0) {
            switch (command) {
                case 1073741824: {
                    if (tutorialStarted) {
                        gameState[18] = 0;
                        openMenu(280);
                        return;
                    }
                    openMenu(84);
                    return;
                }
                case 1073741825:
                    playMusic(-1, false);
                    tutorialStarted = true;
                    gameState[18] = -1;
                    setScreenFlags(12288);
                    startStageLoad(2);
                    return;
                case 1073741826: {
                    openMenu(gameState[18] < 12 ? 244 : 220);
                    return;
                }
                case 1073741827:
                    break;
                case 1073741828: {
                    playMusic(-1, false);
                    setScreenBits(2);
                    resetScreen();
                    resetState(previousState, screenState);
                    openMenu(496);
                    return;
                }
                case 1073741829:
                    clearCounters();
                    setScreenBits(gameState[16] != 1 ? gameState[16] : 4);
                    resetScreen();
                    return;
                case 1073741830: {
                    resetData();
                    saveNeeded = true;
                    openMenu(440);
                    return;
                }
                case 1073741831: {
                    playMusic(-1, false);
                    if (gameState[18] == -1) {
                        saveNeeded = true;
                        gameState[18] = 0;
                        openMenu(280);
                        return;
                    }
                    int rank;
                    int first;
                    if (gameState[18] < 12) {
                        rank = computeRank();
                        first = 0;
                    } else {
                        rank = trackPosition >= trackLength ? 0 : 5;
                        first = 12;
                    }
                    // count cleared and won levels of this group before the result is stored
                    int wonBefore = 0;
                    int clearedBefore = 0;
                    for (int level = first; level < first + 12; level++) {
                        if (levelRecords[level * 3 + 2] < 3) {
                            clearedBefore++;
                            if (levelRecords[level * 3 + 2] == 0) {
                                wonBefore++;
                            }
                        }
                    }
                    if (gameState[18] != -1) {
                        // Each level keeps three ints. Field 0 holds the lowest gameState[22],
                        // field 1 the highest gameState[23], and field 2 the best (lowest) rank.
                        // Rank below 3 counts as cleared and 0 counts as won.
                        if (gameState[22] < levelRecords[gameState[18] * 3 + 0]) {
                            levelRecords[gameState[18] * 3 + 0] = gameState[22];
                        }
                        if (gameState[23] > levelRecords[gameState[18] * 3 + 1]) {
                            levelRecords[gameState[18] * 3 + 1] = gameState[23];
                        }
                        if (rank < levelRecords[gameState[18] * 3 + 2]) {
                            levelRecords[gameState[18] * 3 + 2] = rank;
                        }
                    }
                    int wonAfter = 0;
                    int clearedAfter = 0;
                    for (int level = first; level < first + 12; level++) {
                        if (levelRecords[level * 3 + 2] < 3) {
                            clearedAfter++;
                            if (levelRecords[level * 3 + 2] == 0) {
                                wonAfter++;
                            }
                        }
                    }
                    // These are true only for the result that completes the group for the first
                    // time, not when a finished group is replayed.
                    groupCleared = clearedAfter == 12 && clearedBefore != 12;
                    groupWon = wonAfter == 12 && wonBefore != 12;
                    for (int slot = 0; slot < 6; slot++) {
                        leaderboardTextIds[slot] = -1;
                    }
                    // rank must be 0..5. Rank 0 puts 360 in slot 1 so it does not overwrite the
                    // 365 in slot 0. Exactly four slots stay free for the four ids 361..364, so
                    // the random search always ends.
                    leaderboardTextIds[rank] = 365;
                    leaderboardTextIds[rank == 0 ? 1 : 0] = 360;
                    // spread the remaining dialogue ids over random free slots
                    for (int option = 1; option < 5; option++) {
                        int slot;
                        do {
                            slot = GameMidlet.random(6);
                        } while (leaderboardTextIds[slot] != -1);
                        leaderboardTextIds[slot] = 360 + option;
                    }
                    if (groupWon) {
                        secondGroupUnlocked = true;
                    }
                    saveNeeded = true;
                    openMenu(gameState[18] < 12 ? 388 : 292);
                    return;
                }
                case 1073741832:
                    showMessage(280);
                    return;
                case 1073741833: {
                    // pageOffset stays within 0..2. Stepping past either end pops the menu
                    // stack instead.
                    if (pageOffset == 0) {
                        popStack();
                        return;
                    }
                    pageOffset--;
                    openMenu(204);
                    return;
                }
                case 1073741834: {
                    if (pageOffset == 2) {
                        popStack();
                        return;
                    }
                    pageOffset++;
                    openMenu(204);
                    return;
                }
                case 1073741835:
                    openUrl(dialogTexts[2]);
                    return;
                case 1073741836:
                    resetLevel();
                    setScreenFlags(12291);
                    resetScreen();
                    historyCount = 1;
                    return;
                case 1073741837:
                    if (gameState[16] == 3) {
                        runCommand(1073741836);
                        return;
                    }
                    break;
                case 1073741838:
                    // afterPopupCommand is set to 262584, which is 0x40000 | 440. It has no 0x40000000
                    // bit, so the second switch turns it into openMenu(440).
                    runCommand(afterPopupCommand);
                    return;
                case 1073741839:
                    labelDismissed = true;
                    return;
                case 1073741840: {
                    gameState[18] = 12;
                    openMenu(280);
                    return;
                }
                case 1073741841: {
                    if (gameState[16] == 3) {
                        showMessage(440);
                        return;
                    }
                    openMenu(440);
                    return;
                }
                default:
                    // commands from 1073741874 on pick a locale
                    if (command >= 1073741874) {
                        int previousLocale = this.localeIndex;
                        int localeIndex = command - 1073741874;
                        midlet.setLocale(localeCodes[localeIndex]);
                        saveNeeded = true;
                        buttonTextIds[0] = 0;
                        buttonTextIds[1] = 0;
                        this.localeIndex = localeIndex;
                        commandLabels = null;
                        rankNames = null;
                        linkState = 0;
                        if (previousLocale == -1) {
                            setScreenFlags(4097);
                            return;
                        }
                        openMenu(440);
                        return;
                    }
                    return;
            }
            // Only commands that break out of the switch reach here, namely 1073741827 and
            // 1073741837 outside mode 3.
            playMusic(-1, false);
            setScreenFlags(12288);
            startStageLoad(2);
            historyCount = 1;
            return;
        }
        // Without the 0x40000000 bit, the upper bits pick the action and the low 16 bits carry its
        // argument.
        switch (command & ~0xffff) {
            case 65536:
                midlet.setSetting(1, command & 1);
                setScreenFlags(4098);
                return;
            case 262144: {
                openMenu(command & 0xffff);
                return;
            }
            case 524288:
                popStack();
                return;
            case 1048576:
                // A zero argument keeps the current selectedItem.
                if ((command & 0xffff) > 0) {
                    selectedItem = command & 0xffff;
                }
                storeAndJump(selectedItem);
                return;
            case 8388608:
                shutdown();
                return;
            case 67108864: {
                int flagIndex;
                // The flag index sits in bits 8..15, so 0x4000100 gives index 1, which also stops
                // the track.
                if ((flagIndex = (command & 0xff00) >> 8) == 1) {
                    playMusic(-1, false);
                }
                midlet.setSetting(flagIndex, 1 - midlet.getSetting(flagIndex));
                this.menuTextsStale = true;
                saveNeeded = true;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Two slots sit at softKeySlots[4..7] and [8..11]. Field 1 is the soft key state and field 3 is its
     * command. When both match, slot 1 wins. The method always returns false.
     */
    private boolean selectSoftKey(int targetState) {
        for (int i = 0; i < 2; i++) {
            if (softKeySlots[4 + i * 4 + 1] == (targetState == 0 ? 1 : 2)) {
                pendingChoice = i;
            }
        }
        return false;
    }

    private void handleKeyAction(int state, long heldKeys, long pressedKeys) {
        if (state == 4097) {
            openMenu(16);
            resetScreen();
            return;
        }
        if ((state & 0xf000) != 8192 && state != 536875009 && state != 536883202 && state != 536875013) {
            switch (state) {
                case 4096:
                    startStageLoad(-1);
                    return;
                case 4098:
                    startStageLoad(-5);
                    // Restarts the clock that states 536875010 and 536875014 compare with 3000 and
                    // 6000 ms.
                    elapsed = 0L;
                    return;
                case 4099:
                    startStageLoad(1);
                    return;
                case 4100:
                    startStageLoad(-2);
                    return;
                case 4101: {
                    openMenu(72);
                    resetScreen();
                    return;
                }
                case 4102:
                    startStageLoad(4);
                    return;
                case 536875008: {
                    saveNeeded = true;
                    if (localeIndex == -1) {
                        setScreenFlags(4101);
                        return;
                    }
                    getText(0);
                    midlet.setLocale(localeCodes[localeIndex]);
                    setScreenFlags(4097);
                    return;
                }
                case 536875010:
                    if (elapsed > 3000) {
                        setScreenFlags(4099);
                        return;
                    }
                    break;
                case 536875011:
                    setScreenFlags(4102);
                    return;
                case 536875012:
                    if (softKeySlots[7] == 0 && softKeySlots[11] == 0) {
                        setMenuSlot(322, 1, 0, 262584);
                        setSoftKeysEnabled(true);
                        midlet.setSetting(4, 30);
                    }
                    break;
                case 536875014:
                    if (elapsed > 6000) {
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
                    playMusic(60, false);
                } else if (currentMenu == 100) {
                    playMusic(64, false);
                } else if (currentMenu == 388) {
                    playMusic(65, false);
                } else if (currentMenu == 328 || currentMenu == 292) {
                    playMusic(-1, false);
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
                        if (target != gameState[18] && (target / 4 % 3 == 0 || levelRecords[(target - 4) * 3 + 2] < 3)) {
                            gameState[18] = target;
                            return;
                        }
                        return;
                    }
                    default: {
                        // A negative selectedItem means scrolling mode. A held key moves gameState[4]
                        // by 960 and pauses auto-scroll for 40 ticks. After that, it advances by
                        // 360 per tick.
                        if (selectedItem < 0) {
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
                            selectedItem = (selectedItem + step + menuData[2]) % menuData[2];
                        } while (menuData[4 + selectedItem * 4 + 2] != 1 || !isKeyEnabled(menuData[4 + selectedItem * 4 + 0]));
                        return;
                    }
                }
            default:
                break;
        }
    }

    // Turns elapsed time into fixed 50 ms ticks, collecting key bits between ticks
    private synchronized void accumulateTicks(long deltaMs, int state, long heldKeys, long pressedKeys) {
        if (state == 536883201 || state == 536883203) {
            deltaMs = deltaMs * 256 >> 8;
            // Caps the backlog at 200 ms, which is four 50 ms ticks.
            if (pendingMillis + deltaMs > 200) {
                deltaMs = 200 - pendingMillis;
            }
        }
        pendingMillis = (int) (pendingMillis + deltaMs);
        if (pendingMillis < 50) {
            // Between ticks, key bits are OR-ed together so a short press is not lost before the
            // next tick.
            pendingHeldKeys = (int) (pendingHeldKeys | heldKeys);
            pendingPressedKeys = (int) (pendingPressedKeys | pressedKeys);
        } else {
            heldKeys |= pendingHeldKeys;
            pressedKeys |= pendingPressedKeys;
            pendingHeldKeys = 0;
            pendingPressedKeys = 0;
            int j = 0;
            catchingUp = true;
            do {
                pendingMillis -= 50;
                // At most four ticks run per call and any extra time is dropped. Starting from
                // pendingMillis 0 with l = 300, the loop passes six times but calls processTick four
                // times and leaves pendingMillis at 0. A tick that clears catchingUp stops the
                // catch-up.
                if (j == 0 || catchingUp && j < 4) {
                    processTick(50, state, heldKeys, pressedKeys);
                    // Pressed keys go only to the first tick, so one press acts once even when
                    // several ticks run.
                    pressedKeys = 0L;
                }
                j++;
            } while (pendingMillis >= 50);
        }
        if (state == 536883201 || state == 536883203) {
            advanceTrack(deltaMs, state & 0xfff);
        }
    }

    private void processTick(long tickMs, int state, long heldKeys, long pressedKeys) {
        int txt = state & 0xfff;
        gameState[17]++;
        if (this.deferredCommand != -1) {
            switch (state & 0xf0000000) {
                case 268435456:
                    // saveBarFrame runs 0..10, so loadProgress steps 0, 10, ... 100.
                    saveBarFrame = (saveBarFrame + 1) % 11;
                    loadProgress = saveBarFrame * 10;
                    return;
                case 536870912: {
                    if ((state & 0xf000) != 8192) {
                        setScreenFlags(8192);
                    }
                    openMenu(this.deferredCommand);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (heldKeys != 0L && softKeyTimer > 60) {
            // softKeyTimer cycles 0..159. A held key after 60 jumps it to 120, which keeps the soft
            // keys hidden.
            softKeyTimer = 120;
        } else {
            softKeyTimer = (softKeyTimer + 1) % 160;
        }
        if ((state & 0xf000) != 12288 || txt == 2) {
            // Outside the scene, or on text index 2, the timer is pinned at 10 so soft key labels
            // stay fully shown.
            softKeyTimer = 10;
        }
        if (pendingChoice != -1) {
            int chosenCmd;
            // A choice made on one tick runs on the next tick, and only in a menu state. Otherwise
            // it is dropped.
            if ((state & 0xf0000000) == 536870912 && (chosenCmd = softKeySlots[4 + pendingChoice * 4 + 3]) != 0) {
                runCommand(chosenCmd);
                pendingChoice = -1;
                catchingUp = false;
                return;
            }
            pendingChoice = -1;
        }
        if ((pressedKeys & 0x100020L) != 0L && (state & 0xf0000000) == 536870912 && (softKeySlots[5] == 1 || softKeySlots[9] == 1)) {
            selectSoftKey(0);
        }
        // Matches 0x20003000: top nibble 2 and scene nibble 0x3000 (12288), with any text index.
        if ((state & 0xf000f000) == 536883200 && txt != 2) {
            // Text index 4 runs the scene without replacing the mode kept in gameState[16].
            if (txt != 4) {
                gameState[16] = txt;
            }
            if (pauseRequested) {
                pauseRequested = false;
                runCommand(1073741828);
                return;
            }
            if (txt != 4 && softKeyTimer == 0 && gameState[14] == -1) {
                // 159 wraps to 0 on the next tick, so the labels slide in from the start.
                softKeyTimer = 159;
            }
            if (softKeySlots[7] == 0 && softKeySlots[11] == 0) {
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
                        softKeyTimer = 159;
                    }
                }
                setSoftKeysEnabled(true);
            }
            updateStorySceneLogic(txt, heldKeys, pressedKeys);
            return;
        }
        pauseRequested = false;
        handleKeyAction(state, heldKeys, pressedKeys);
        if (currentMenu == 280 && (cheatsFound & 0xf) != 0) {
            int result = levelRecords[gameState[18] * 3 + 2];
            // Only an exact single bit changes the result. A mask such as 3 writes back the stored
            // value but still reloads the screen.
            if (cheatsFound == 1) {
                result = 0;
            } else if (cheatsFound == 2) {
                result = 1;
            } else if (cheatsFound == 4) {
                result = 2;
            } else if (cheatsFound == 8) {
                result = 5;
            }
            levelRecords[gameState[18] * 3 + 2] = result;
            saveNeeded = true;
            openMenu(280);
            cheatsFound = 0;
        }
        if (currentMenu == 440 && (cheatsFound & 0x70) != 0) {
            afterPopupCommand = 262584;
            if (cheatsFound == 16) {
                openMenu(116);
            } else if (cheatsFound == 32) {
                openMenu(132);
            } else if (cheatsFound == 64) {
                openMenu(148);
            }
            cheatsFound = 0;
        }
        if (currentMenu == 440 && (cheatsFound & 0x80) != 0) {
            secondGroupUnlocked = true;
            saveNeeded = true;
            openMenu(440);
            cheatsFound = 0;
        }
    }

    private synchronized void paintScreen(Graphics g, int state) {
        if (g == null) {
            return;
        }
        int txt = state & 0xfff;
        // The screen is a fixed 240 x 320.
        g.setClip(0, 0, 240, 320);
        // Any load state other than 0x1000, or a set deferredCommand, draws only the progress bar.
        if ((state & 0xf0000000) == 268435456 && (state & 0xf000) != 4096 || deferredCommand != -1) {
            drawProgressBar(g, 0xCC2233, 0x99AAEE);
            return;
        }
        // A top nibble of 0 draws nothing.
        if ((state & 0xf0000000) == 0) {
            return;
        }
        switch (state & 0xf000) {
            case 4096:
                if (txt != 1 && txt != 5) {
                    // After 3 seconds the second image replaces the first, and the first is
                    // released.
                    if (state == 536875012 && elapsed > 3000 && logoImage != null) {
                        drawSplash(g, logoImage, 0xCC2233);
                        backgroundImage = null;
                        break;
                    }
                    drawSplash(g, backgroundImage, 0xFFFFFF);
                    // The bar shows only while progress is between 1 and 100.
                    if (state != 536875012 && loadProgress <= 100 && loadProgress > 0) {
                        drawProgressBar(g, 0xFF3333, 0xFFFFFF);
                    }
                    break;
                }
                paintMenu(g);
                break;
            case 12288:
                if (txt != 2) {
                    drawHud(g, txt);
                    break;
                }
                // fall through
            case 8192:
                paintMenu(g);
                break;
            default:
                break;
        }
        if (softKeySlots[5] != 0) {
            paintSoftKey(g, state, softKeySlots[5] == 2);
        }
        if (softKeySlots[9] != 0) {
            paintSoftKey(g, state, softKeySlots[9] == 2);
        }
    }

    // Draws a soft key label that slides in and out with softKeyTimer
    private void paintSoftKey(Graphics g, int state, boolean isRedSoftkey) {
        if (softKeyTimer < 60) {
            int slideOffset = gameState[11];
            if (softKeyTimer < 10) {
                // With gameState[11] = 20, the label is pushed 10 px down at softKeyTimer 5. It stays
                // fully up from 10 to 49 and slides out from 50 to 59.
                slideOffset = slideOffset * (10 - softKeyTimer) / 10;
            } else if (softKeyTimer < 50) {
                slideOffset = 0;
            } else if (softKeyTimer < 60) {
                slideOffset = slideOffset * (softKeyTimer - 50) / 10;
            }
            int softkeyLabel = isRedSoftkey ? 1 : 0;
            int softkeyW = measureWidth(buttonLabels[softkeyLabel]);
            // The red key sits at the left edge. The other is right-aligned with a 2 px margin:
            // width 40 gives x = 198.
            int softkeyX = isRedSoftkey ? 0 : 240 - softkeyW - 2;
            // The backing box is drawn only over the scene, not over menus.
            if ((state & 0xf000) == 12288 && (state & 0xfff) != 2) {
                g.setColor(0x445599);
                g.fillRect(softkeyX, 320 - gameState[11] + slideOffset - 1, softkeyW + 2, gameState[11] + 2);
            }
            drawStringIfVisible(g, buttonLabels[softkeyLabel], softkeyX + 1, 320 + slideOffset - gameState[11] - 1, Graphics.TOP | Graphics.LEFT);
        }
    }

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
            if (menuTextsStale && txtId >= 0) {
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
            int cellH    = icons[24].getHeight() >> 1;
            int cellW    = icons[24].getWidth() >> 1;
            int slideH   = (icons[24].getHeight() << 2) / 10;
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, slideH);
            g.drawImage(icons[27], 0, slideH, 20);
            g.setClip(240 - cellW, 0, cellW, cellH);
            // icons[24] is a 2x2 sheet: seg & 1 picks the column and seg >> 1 the row. The clip
            // above shows one quarter.
            g.drawImage(icons[24], 240 - cellW * (1 + (seg & 1)), -cellH * (seg >> 1), 20);
            // The full clip must be restored because everything drawn later assumes the whole
            // 240x320 screen.
            g.setClip(0, 0, 240, 320);
            yOff += cellH + 6;
        }

        // ── sub-header label bar ─────────────────────
        int barH    = icons[22].getHeight();
        int barStep = barH + 7;

        // ── level selection grid ─────────────────────
        if (menuId == 6) {
            String s;
            if (menuTextsStale) {
               s = getText(gameState[18] >= 12 ? 318 : 313);
            } else {
               s = null;
            }
            g.drawImage(icons[22], 40 - icons[20].getWidth() + 7, yOff, 20);
            drawTextBlock(g, s, 0, yOff + (barH - gameState[11] >> 1) + 2, 3, true);
            int gridTop = yOff + barStep;
            int gridHeight = 320 - gridTop - footerH;
            int p;
            for (p = 0; p < 4; p++) {
                int vx = (p + 1) * 240 / 5;
                int vy = gridTop + 3 * gridHeight / 6;
                Image icon = icons[25 + (p & 1)];
                g.drawImage(icon, vx - (icon.getWidth() * (3 - (p & 1)) >> 2), vy - (icon.getHeight() >> 1) - (240 * (1 - (p & 1)) >> 5), 20);
            }
            // Only the 12-cell page holding gameState[18] is drawn. Example: 14 gives cells
            // 12..23, laid out as 4 columns by 3 rows.
            p = (gameState[18] / 12) * 12;
            for (; p < (gameState[18] / 12 + 1) * 12; p++) {
                int col = p % 4;
                int row = p / 4 % 3;
                int vx = (col + 1) * 240 / 5;
                // Rows sit at 1/7, 3/7 and 5/7 of the area height. Columns sit at 48, 96, 144 and
                // 192.
                int vy = gridTop + ((row << 1) + 1) * gridHeight / 7;
                // a cell stays locked while the one above it is not cleared
                if (row != 0 && levelRecords[(p - 4) * 3 + 2] >= 3) {
                    g.drawImage(icons[29], vx - (icons[29].getWidth() >> 1), vy - (icons[29].getHeight() >> 1), 20);
                } else {
                    boolean flag = true;
                    if (levelRecords[p * 3 + 2] < 3) {
                        // Ratings 0..2 select icons 36, 35 and 34. A rating of 3 or more draws the
                        // plain or selected marker instead.
                        Image icon = icons[36 - levelRecords[p * 3 + 2]];
                        g.drawImage(icon, vx - (icon.getWidth() >> 1), vy - (icon.getHeight() >> 1), 20);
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
            int selectedBottom = 0;
            // i == 0: measure; i == 1: paint
            for (int i = 0; i < 2; i++) {
                int titleY;
                if (i == 1) {
                    // Text is resolved and wrapped only in the measuring pass: clearing menuTextsStale
                    // makes the painting pass hand null to drawTextBlock, which then redraws the
                    // lines already cached in textTable. The title below uses slot 0 the same
                    // way.
                    menuTextsStale = false;
                    maxH = 320 - menuTop - footerH - barStep - panelH;
                    if (contentH <= maxH) {
                        titleY = menuTop + (maxH - contentH >> 1);
                    } else {
                        titleY = menuTop;
                    }
                } else {
                    titleY = menuTop;
                }
                int listStartY = yOff;
                icons[23].getHeight();
                int visibleH = contentH > maxH ? maxH : contentH;
                if (i == 1) {
                    // keep the selected option in view
                    if (selectedItem >= 0 && contentH > maxH) {
                        // This centres the selected option. selectedBottom is the bottom of that
                        // option measured in the first pass, and maxH / 2 is subtracted in pixels
                        // before the shift to 8.8.
                        gameState[4] = selectedBottom - (maxH >> 1) << 8;
                    }
                    if (contentH > maxH && gameState[4] >= 0) {
                        if (gameState[4] > contentH - maxH << 8) gameState[4] = contentH - maxH << 8;
                    } else {
                        gameState[4] = 0;
                    }
                    yOff = titleY + barStep - (gameState[4] >> 8);
                }
                int idx = 0;
                // menuData holds a 4-int header ([0] title id, [1] menu id in the low byte, [2]
                // option count), then 4 ints per option: text id or negative dynamic code, unused,
                // style, and flags.
                for (int j = 4; idx < menuData[2]; idx++, j += 4) {
                    int optionCode = menuData[j + 0];
                    String s;
                    if (menuTextsStale) {
                        // resolve option label (or dynamic info value)
                        if (optionCode >= 0) {
                            s = getText(optionCode);
                        } else if (optionCode == -3000) {
                            s = getText(345 + pageOffset);
                        } else if (optionCode == -2000) {
                            trackPosition = trackLength;
                            s = rankNames[computeRank()];
                        } else if (optionCode == -2001) {
                            formatTime(gameState[22]);
                            s = new String(timeDigits);
                        } else if (optionCode == -2002) {
                            formatTime(levelRecords[gameState[18] * 3 + 0]);
                            s = new String(timeDigits);
                        } else if (optionCode == -2003) {
                            byte[] maxList = { 10, 9, 8, 10, 13, 11, 13, 12, 13, 11, 13, 12 };
                            s = (gameState[33] + "/" + maxList[gameState[18] % 12]);
                        } else if (optionCode == -2004) {
                            s = rankNames[2];
                        } else if (optionCode == -2005) {
                            s = rankNames[levelRecords[gameState[18] * 3 + 2]];
                        } else if (optionCode == -2006) {
                            s = levelRecords[gameState[18] * 3 + 1] + "";
                        } else if (optionCode == -2007) {
                            s = gameState[23] + "";
                        } else if (optionCode == -2008) {
                            s = getText(gameState[16] == 3 ? 340 : 336);
                        } else if (optionCode == -1000) {
                            s = (idx + 1) + " - " + getText(leaderboardTextIds[idx]);
                            // Entries with id 365 get style 5 in the first three places and style
                            // 6 after. All other entries get style 4.
                            menuData[j + 2] = (leaderboardTextIds[idx] == 365) ? ((idx < 3) ? 5 : 6) : 4;
                        } else if (optionCode == -4000) {
                            // level doubles as a guard. It is set to 1 before reading, so a
                            // missing or broken url.dat is not read again. It ends at 2 or 3
                            // depending on which of the three strings were filled.
                            if (linkState == 0) {
                                linkState = 1;
                                dialogTexts = new String[3];
                                InputStream inputStream = null;
                                try {
                                    inputStream = getClass().getResourceAsStream("/url.dat");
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
                                                byte[] strBytes = new byte[2];
                                                inputStream.read(strBytes);
                                                String language = new String(strBytes);
                                                // Entry 0 is always taken as the default. A later
                                                // entry replaces it only when its code equals
                                                // localeCodes[localeIndex].
                                                if (entry == 0 || (localeCodes != null && language.equals(localeCodes[localeIndex]))) {
                                                    flag = true;
                                                } else {
                                                    flag = false;
                                                }
                                                // At end of stream read() returns -1, so this
                                                // allocation throws. The catch below then keeps
                                                // whatever strings were read so far, and the others
                                                // stay null.
                                                strBytes = new byte[inputStream.read()];
                                                inputStream.read(strBytes);
                                                if (flag) {
                                                    dialogTexts[0] = new String(strBytes);
                                                }
                                                strBytes = new byte[inputStream.read()];
                                                inputStream.read(strBytes);
                                                if (flag) {
                                                    dialogTexts[1] = new String(strBytes);
                                                    linkState = 2;
                                                }
                                                if (flag2) {
                                                    strBytes = new byte[inputStream.read()];
                                                    inputStream.read(strBytes);
                                                    if (flag) {
                                                        dialogTexts[2] = new String(strBytes);
                                                        linkState = 3;
                                                    }
                                                }
                                            }
                                            // Without per-entry third strings, one shared third
                                            // string follows all entries.
                                            if (!flag2) {
                                                byte[] strBytes = new byte[inputStream.read()];
                                                inputStream.read(strBytes);
                                                dialogTexts[2] = new String(strBytes);
                                                linkState = 3;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                            s = dialogTexts[0];
                        } else if (optionCode == -4001) {
                            s = (linkState == 3) ? getText(339) : dialogTexts[1];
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
                    if (isKeyEnabled(optionCode)) {
                        yOff = drawTextBlock(g, s, idx + 1, yOff, (selectedItem == idx) ? 2 : menuData[j + 2], i == 1);
                        if (selectedItem == idx) {
                            selectedBottom = yOff - listStartY;
                        }
                    }
                }
                // The first pass measures the list height here; the second pass uses that height
                // for centring and clamping.
                if (i == 0) {
                    contentH = yOff - listStartY;
                }
                String sTitle;
                if (menuTextsStale) {
                    sTitle = (menuData[0] == -4000) ? dialogTexts[0] : getText(menuData[0]);
                } else {
                    sTitle = null;
                }
                if (i == 1) {
                    g.setColor(0x4477EE);
                    // This repaints the title bar after the list so rows scrolled up under it are
                    // covered.
                    g.fillRect(0, titleY, 240, 7 + barH);
                    g.drawImage(icons[22], 40 - icons[20].getWidth() + 7, titleY, 20);
                }
                drawTextBlock(g, sTitle, 0, titleY + (barH - gameState[11] >> 1) + 2, 3, i == 1);
                if (i == 1) {
                    g.setClip(0, 0, 240, titleY + barStep + visibleH);
                    // Starting at -3 and stepping 3/4 of a tile height makes the border tiles
                    // overlap with no gaps.
                    for (int k = -3; k < visibleH; k += icons[20].getHeight() * 3 >> 2) {
                        g.drawImage(icons[20], 40, titleY + barStep + k, 24);
                        g.drawImage(icons[21], 200, titleY + barStep + k, 20);
                    }
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(icons[23], 240 - icons[23].getWidth() >> 1, titleY + barStep + visibleH, 20);
                    // scroll arrows
                    if ((gameState[17] & 8) == 8 && contentH > maxH) {
                        int half = gameState[12] >> 1;
                        // The shift binds looser than the minus, so this is (80 - width) / 2.
                        int cx = 80 - icons[20].getWidth() >> 1;
                        g.setColor(0x440011);
                        if (gameState[4] != 0) {
                            for (int k = 0; k < half; k++) {
                                g.drawLine(cx - k, titleY + barStep + k, cx + k, titleY + barStep + k);
                            }
                        }
                        // Exact equality works only because the clamp above sets gameState[4] to this same
                        // value.
                        if (gameState[4] != contentH - maxH << 8) {
                            for (int k = 0; k < half; k++) {
                                g.drawLine(cx - k, titleY + barStep + visibleH - k - 1, cx + k,
                                        titleY + barStep + visibleH - k - 1);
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
     * Wraps text (when not null) into the line slot, draws that slot's
     * lines in the given style when paint is set, and returns the Y below them.
     * Style 7 leaves the returned Y at the starting value.
     */
    private int drawTextBlock(Graphics g, String text, int slot, int yOff, int style, boolean paint) {
        int startY = yOff;
        // ── cache pre-wrapped lines ───────────────────────────────────────────
        if (text != null) {
            wrapText(text, slot, 152);
        }

        // ── top padding for bordered boxes ───────────────────────────────────
        boolean bordered = false;
        if (style == 1 || style == 2 || style == 4 ||
            style == 7 || style == 8 || style == 5 || style == 6) {
            bordered = true;
        }
        // Bordered styles get 1 px of padding above and 1 px below.
        if (bordered) yOff++;

        // ── background fill ───────────────────────────────────────────────────
        if (paint) {
            int bgColor = -1;
            if      (style == 1) bgColor = 0x554444;
            else if (style == 2) bgColor = 0xDD1133;
            else if (style == 0 || style == 4 || style == 7) bgColor = 0x445599;
            else if (style == 5) bgColor = 0x22AA44;
            else if (style == 6) bgColor = 0xAA2244;
            if (bgColor != -1) {
                g.setColor(bgColor);
                // The fill height (gameState[11] + 1) * lines - 1 matches the per-line advance below, less
                // the final decrement.
                g.fillRect(40, yOff, 160, (gameState[11] + 1) * textTable[slot].length - 1);
            }
        }

        // ── render each wrapped line ──────────────────────────────────────────
        for (int j = 0; j < textTable[slot].length; j++) {
            if (paint) {
                int xAnchor = 44;
                if (style == 8) {
                    // right-aligned
                    xAnchor = 44 + (152 - measureWidth(textTable[slot][j]));
                }
                drawStringIfVisible(g, textTable[slot][j], xAnchor, yOff - 1, 20);
            }
            yOff += gameState[11] + 1;
        }
        yOff--;

        if (bordered) yOff++;
        // Style 7 overlays rather than stacks, so the next block starts at the same Y.
        if (style == 7) yOff = startY;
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
            dos.writeByte(localeIndex);
            dos.writeByte(tutorialStarted ? 1 : 0);
            dos.writeByte(secondGroupUnlocked ? 1 : 0);
            // 24 cells times 3 ints, each written big-endian in 4 bytes. This must match the loop
            // in loadState and the length of levelRecords.
            for (int i = 0; i < 24 * 3; i++) {
                dos.writeByte(levelRecords[i] >> 24);
                dos.writeByte(levelRecords[i] >> 16);
                dos.writeByte(levelRecords[i] >> 8);
                dos.writeByte(levelRecords[i]);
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
                    localeIndex = dis.readByte();
                    tutorialStarted    = dis.readByte() == 1;
                    secondGroupUnlocked   = dis.readByte() == 1;
                    for (int n = 0; n < 24 * 3; n++) {
                        // Masking is needed because readByte sign-extends. Without it a negative
                        // byte would set all the higher bits.
                        levelRecords[n] = ((dis.readByte() & 0xff) << 24) | ((dis.readByte() & 0xff) << 16) | ((dis.readByte() & 0xff) << 8) | (dis.readByte() & 0xff);
                    }
                    loaded = true;
                }
            } catch (Exception e) {}
        }
        // Exceptions also land here after a partial read. resetData then overwrites every cell,
        // including those already loaded.
        if (!loaded) {
            resetData();
            localeIndex = -1;
        }
    }

    /**
     * Resets all cell data to defaults and sets setting 2 to 1.
     */
    private void resetData() {
        tutorialStarted = false;
        secondGroupUnlocked  = false;
        for (int i = 0; i < 24; i++) {
            byte offset = 0;
            levelRecords[i * 3 + offset++] = 599999;
            levelRecords[i * 3 + offset++] = 0;
            levelRecords[i * 3 + offset++] = 5;
        }
        midlet.setSetting(2, 1);
    }

    /**
     * Sets the pauseRequested flag and clears the key state.
     */
    private boolean requestPause() {
        pauseRequested = true;
        clearKeyState();
        // This always returns true so callers can use it inside a condition.
        return true;
    }

    /**
     * Loads the shared data tables once, then loads the current level and
     * resets the per-level state.
     */
    private void initResources() {
        if (!tablesLoaded) {
            stageColors = GameMidlet.loadBytes(94);
            layerTables = GameMidlet.loadBytes(95);
            scales        = GameMidlet.loadShorts(93);
            layerFlags  = GameMidlet.loadBytes(108);
            tablesLoaded = true;
        }
        if (gameState[18] != -1) {
            // The difficulty letter repeats every 12 indices: 0-3 give E, 4-7 give M, 8-11 give H,
            // then 12-15 give E again.
            difficultyLetter = "EMH".charAt((gameState[18] / 4) % 3);
            loadLevel((gameState[18] % 4) + 1);
        } else {
            difficultyLetter = 'E';
            loadLevel(0);
        }
        resetLevel();
        gameState[33] = 0;
    }

    /**
     * Resets the per-level counters and timers to their start values.
     */
    private void resetLevel() {
        trackPosition = 0;
        activeBranchEvent = -1;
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
        gameState[30] = readShort(currentEvent + 1) * 50;
        // The & 255 makes the byte a duration of 0..255. Example: a short of 40 and a byte of 10
        // give 2000 and 2500.
        gameState[31] = gameState[30] + (chartData[currentEvent + 3] & 255) * 50;
    }

    /**
     * Enters phase 1 and clears its counters.
     */
    private void startLevel() {
        rhythmMode = true;
        gameState[34] = 0;
        gameState[35] = 0;
        for (int i = 0; i < 16; i++) {
            gameState[42 + i] = 0;
        }
        if (gameState[18] >= 12) {
            // branchDataLengths[1] is the append position in branchData. Each start for indices 12 and
            // up copies entry 1 there and moves the position on.
            branchData[branchDataLengths[1]] = branchData[1];
            branchDataLengths[1]++;
        }
        gameState[29] = 1;
        loadStageTimes();
    }

    /**
     * Enters phase 2 and clears its state; gameState[36] starts at a
     * random sign times 32768.
     */
    private void startBonus() {
        balanceMode = true;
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

	private void advanceTrack(long step, int mode) {
		if (currentMenu == 388) {
			return;
		}
		switch (mode) {
			case 1:
			case 3:
				{
					if (gameState[9] > 0) {
						// At gameState[9] = 1000 the factor is (128 - 96)/256, so a step of 80
						// becomes 10 and the timer drops to 990. Rounding up keeps a short frame
						// from stopping both the track and the timer.
						step = step * (128 - gameState[9] * 96 / 1000) + 255 >> 8;
						gameState[9] -= step;
					}
					int distanceGain = (int) step;
					// Speed adds up to a quarter: at 72000, (72000 << 6)/72000 = 64, giving
					// 320/256 = 1.25×.
					long travel = step * (256 + (gameState[20] << 6) / 72000) >> 8;
					if (currentEvent != -1) {
						// Chart event layout: type byte, start short (×50), length byte (×50),
						// then a size byte at +4.
						int eventStart = readShort(currentEvent + 1) * 50;
						byte eventType = chartData[currentEvent];
						int eventLength = (chartData[currentEvent + 3] & 0xff) * 50;
						if (trackPosition >= eventStart) {
							if (eventType != 3 && eventType != 2) {
								if (eventType == 4 && activeBranchEvent == currentEvent && (balanceMode || rhythmMode)
										&& trackPosition < eventStart + eventLength && trackPosition + travel >= eventStart + eventLength) {
									int patternPos = 4;
									// gameState[18] packs group (mod 4) and level (/4 mod 3). A
									// value of -1 uses a fixed bonus of 2000.
									int group = gameState[18] % 4;
									int difficulty = gameState[18] / 4 % 3;
									int bonus;
									if (gameState[18] != -1) {
										for (int prevGroup = 0; prevGroup < group; prevGroup++) {
											patternPos += bonusTable[prevGroup] << 2;
										}
										int found = -1;
										// Finds the (gameState[10])-th 4-byte record of the group
										// whose byte 3 has the level bit set. Byte 2 of that
										// record is the bonus / 50.
										while (found < gameState[10]) {
											if ((bonusTable[patternPos + 3] & 1 << difficulty) != 0) {
												found++;
											}
											patternPos += 4;
										}
										bonus = (bonusTable[patternPos - 2] & 0xff) * 50;
									} else {
										bonus = 2000;
									}
									int quality;
									if (mode == 1) {
										int accuracy;
										if (balanceMode) {
											int percent;
											if (gameState[36] > 0) {
												// Position ±65536 maps to 0% and centre maps to
												// 100%. Below 50% the accuracy goes negative and the
												// beat fails.
												percent = 100 - (gameState[36] * 100 >> 16);
											} else {
												percent = 100 + (gameState[36] * 100 >> 16);
											}
											accuracy = (percent - 50) * 90 / 50;
										} else {
											accuracy = (gameState[35] / branchDataLengths[1] - 50) * 90 / 50;
										}
										if (accuracy >= 0) {
											// Rounds to multiples of 7. Accuracy 0 gives 14 and 90
											// gives 98; 98/26 = 3 picks commandLabels[29], and a failure
											// picks commandLabels[33].
											quality = (accuracy + 14) / 7 * 7;
											gameState[33]++;
										} else {
											quality = 0;
										}
										wrapText(commandLabels[(quality == 0 ? 433 : 432 - quality / 26) - 400], 11, 160);
										gameState[8] = 40;
									} else if ((quality = (chartData[currentEvent + 4 + (chartData[currentEvent + 4] > 5 ? 4 : 2)] >> 4 & 0xf) * 7) != 0) {
										String text = commandLabels[bonusTable[patternPos - 4]];
										if (bonusTable[patternPos - 3] != -1) {
											text = text + " + " + commandLabels[bonusTable[patternPos - 3]];
										}
										wrapText(text, 11, 160);
										gameState[8] = 50;
									}
									gameState[10]++;
									if (quality != 0) {
										// Adds an offset of -4..+2 taken from the event start.
										int points = quality + eventStart % 7 - 4;
										if (mode == 3 && points >= 75 && !balanceMode) {
											gameState[9] = 1000;
										}
										gameState[26] += points * bonus / 100 * gameState[19];
										gameState[21] += points * bonus / 100 * gameState[19];
										lastResultText = points * bonus / 100 + " X " + gameState[19];
										if (gameState[21] > 72000) {
											gameState[21] = 72000;
										}
										if (gameState[19] < 8) {
											gameState[19]++;
										}
										if (mode == 1) {
											gameState[2] = 19;
										}
									} else {
										vibrate(200);
										gameState[26] = 0;
										lastResultText = (bonus >> 1) + " X " + gameState[19];
										gameState[3] = 30;
										gameState[19] = 1;
										gameState[21] = 0;
										gameState[25] = 80;
									}
									gameState[7] = 60;
									gameState[27] = measureWidth(lastResultText);
									if (mode == 1) {
										// store the achieved mark back into the chart event
										byte mark = (byte) (branchLanes[quality != 0 ? 1 : 0] + 1 | quality / 7 << 4);
										byte eventSize;
										if ((eventSize = chartData[currentEvent + 4]) > 5) {
											// Large events repeat a 5-byte entry. Only k = 3 lands
											// on currentEvent + 8, the slot that the judgement reads. Small
											// events use currentEvent + 6.
											for (int k = 3; k < eventSize; k += 5) {
												chartData[currentEvent + 4 + 1 + k] = mark;
											}
										} else {
											chartData[currentEvent + 4 + 2] = mark;
										}
									}
									if (balanceMode) {
										gameState[29] = -1;
									}
								}
							} else {
								// stop exactly in the middle of the event
								int toMiddle;
								// Event types 2 and 3 halt the camera exactly at their middle.
								// updateStorySceneLogic tests that exact position and steps one unit
								// past it so the stop is not repeated.
								if ((toMiddle = eventStart + (eventLength >> 1) - trackPosition) != 0) {
									if (toMiddle > 0 && travel > toMiddle) {
										travel = toMiddle;
									}
								} else {
									distanceGain = 0;
									travel = 0L;
								}
							}
						}
					}
					gameState[0] += distanceGain;
					trackPosition = (int) (trackPosition + travel);
					if (mode == 1 && trackPosition < trackLength - 5100) {
						gameState[22] = gameState[0];
					}
					initCamera();
					break;
				}
			default:
				break;
		}
	}

	private void scrollLabel(long keys, int labelId) {
		if (labelId != gameState[14]) {
			gameState[14] = labelId;
			// the next tick lays the soft keys out again, with the one that dismisses the label
			clearCounters();
			currentLabel = getText(labelId);
			gameState[15] = measureWidth(currentLabel);
			gameState[4] = -840;
			gameState[13] = 0;
			if (!audioMuted) {
				playClick();
			}
			labelDismissed = false;
		}
		if ((keys & 0x10010L) != 0L) {
			gameState[4] += 960;
			gameState[13] = 40;
		} else if ((keys & 0x20040L) != 0L) {
			gameState[4] -= 960;
			gameState[13] = 40;
		} else if (gameState[13] == 0) {
			if (gameState[4] < 46080) {
				gameState[4] += 2880;
			} else {
				gameState[4] += 360;
			}
		} else {
			gameState[13]--;
		}
		// wrap the scroll position around the label width
		int span = 272 + gameState[15] << 8;
		gameState[4] = (gameState[4] + span) % span;
	}

	private void clearLabel() {
		gameState[14] = -1;
		clearCounters();
		labelDismissed = false;
		currentLabel = null;
		if (!audioMuted) {
			playClick();
		}
	}

	private void playClick() {
		// A tone of its own, so the players, and the music in them, go on.
		if (midlet.sfxEnabled && !hidden) {
			try {
				Manager.playTone(84, 40, soundVolume);
			} catch (Exception ignore) {
			}
		}
	}

	private void playMusic(int track, boolean loop) {
		if (track == -1) {
			if (this.currentTrack != -1) {
				stopSound();
				this.currentTrack = -1;
				return;
			}
		} else if (track != this.currentTrack) {
			if (this.currentTrack != -1) {
				stopSound();
			}
			this.currentTrack = track;
			playSound(0, track, loop ? -1 : 1, false);
		}
	}

	private void updateStorySceneLogic(int mode, long heldKeys, long pressedKeys) {
		switch (mode) {
			case 0:
				scrollLabel(heldKeys, 350);
				if (labelDismissed) {
					gameState[25] = 40;
					clearLabel();
					setScreenBits(1);
					resetScreen();
					return;
				}
				break;
			case 1:
			case 3:
				{
					if (!audioMuted) {
						int difficulty = gameState[18] / 4 % 3;
						if (gameState[18] != -1 && difficulty != 0) {
							if (difficulty == 1) {
								playMusic(62, true);
							} else {
								playMusic(63, true);
							}
						} else {
							playMusic(61, true);
						}
					}
					if (trackPosition < trackLength) {
						if (gameState[20] != gameState[21]) {
							// Eases a quarter of the gap per tick. The +1 below lets small
							// positive gaps close, since (gap >> 2) is 0 for gaps 1..3.
							gameState[20] += gameState[21] - gameState[20] >> 2;
						}
						if (gameState[20] < gameState[21]) {
							gameState[20]++;
						}
						if (gameState[2] != 0) {
							gameState[2]--;
						}
						if (gameState[5] != 0) {
							gameState[5]--;
						}
						// A failed beat sets this to 80, so the screen change fires 40 ticks after
						// a miss.
						if (gameState[25] != 0 && currentEntry >= 3) {
							gameState[25]--;
							if (gameState[18] >= 12 && gameState[25] == 40 && trackPosition > 5000) {
								setScreenBits(5);
								resetScreen();
							}
						}
						if (gameState[6] >= 256 && gameState[6] < 512) {
							gameState[6] += 13;
						}
						if (gameState[7] > 0) {
							if (gameState[7] <= 10) {
								// Over the last 10 ticks the pending score drains into the score.
								// At gameState[7] == 1 the whole remainder moves. gameState[7] > 0
								// rules out division by zero.
								int part = gameState[26] / gameState[7];
								gameState[1] += part;
								gameState[26] -= part;
							}
							gameState[7]--;
						}
						if (gameState[8] > 0) {
							gameState[8]--;
						}
						if (currentEvent != -1 && chartData[currentEvent] == 3) {
							if (readShort(currentEvent + 1) * 50 + ((chartData[currentEvent + 3] & 0xff) * 50 >> 1) - trackPosition == 0) {
								scrollLabel(heldKeys, 500 + (chartData[currentEvent + 4] & 0xff));
								// the replay passes the label as the play did; its soft key skips the replay
								if (labelDismissed || mode == 3) {
									trackPosition++;
									clearLabel();
								}
							}
						} else if (gameState[29] != -1) {
							if (trackPosition >= gameState[30]) {
								if (gameState[29] == 2) {
									// Once clamped to an end, the position stays there for the
									// rest of the section.
									if (gameState[36] != 65536 && gameState[36] != -65536) {
										gameState[36] += gameState[37] * 256 >> 8;
										if (gameState[36] > 65536) {
											gameState[36] = 65536;
										} else if (gameState[36] < -65536) {
											gameState[36] = -65536;
										} else {
											int difficulty = gameState[18] == -1 ? 0 : gameState[18] / 4 % 3;
											int steer = (heldKeys & 0x10010L) != 0L ? -1 : (heldKeys & 0x20040L) != 0L ? 1 : 0;
											if (gameState[18] == -1) {
												// With gameState[18] == -1, steering pushes back
												// toward the centre once the position leaves ±8192
												// or the velocity leaves ±1024.
												if (gameState[36] <= 8192 && gameState[37] <= 1024) {
													if (gameState[36] >= -8192 && gameState[37] >= -1024) {
														steer = 0;
													} else {
														steer = 1;
													}
												} else {
													steer = -1;
												}
											}
											int direction;
											int duration;
											if (steer != 0) {
												// Holding one direction raises the duration, so the
												// push grows by 64 + 32·duration.
												if (steer != gameState[38]) {
													gameState[38] = steer;
													gameState[39] = 0;
												} else {
													gameState[39]++;
												}
												gameState[41] = 0;
												direction = gameState[38];
												duration = gameState[39];
											} else {
												// random drift while no key is held
												if (gameState[41] > GameMidlet.random(6) + 4) {
													gameState[41] = 0;
													if (GameMidlet.random(8 - (difficulty << 1)) == 0) {
														gameState[40] = gameState[36] > 0 ? 1 : -1;
													} else {
														gameState[40] = GameMidlet.random(3) - 1;
													}
												} else {
													gameState[41]++;
												}
												gameState[39] = 0;
												direction = gameState[40];
												duration = gameState[41];
											}
											// For example, level 2 allows 1024 << 2 = 4096.
											int maxVelocity = (gameState[18] >= 12 ? 1130 : 1024) << difficulty;
											gameState[37] += direction * (64 + duration * 32);
											if (gameState[37] > maxVelocity) {
												gameState[37] = maxVelocity;
											} else if (gameState[37] < -maxVelocity) {
												gameState[37] = -maxVelocity;
											}
										}
									}
									gameState[6] = 256;
								} else {
									for (int i = 0; i < branchDataLengths[1]; i++) {
										// Ages 1..19 grow by one tick in the top byte and stop at
										// 20. Age 0 means the beat has not been judged yet.
										if (gameState[42 + i] >> 24 < 20 && gameState[42 + i] >> 24 != 0) {
											gameState[42 + i] += 16777216;
										}
									}
									if (gameState[34] < branchDataLengths[1]) {
										int pressedKey = -1;
										int beat = (trackPosition - gameState[30]) * branchDataLengths[1] / (gameState[31] - gameState[30]);
										if (gameState[18] != -1) {
											if ((pressedKeys & 0x40004L) != 0L) {
												pressedKey = 0;
											} else if ((pressedKeys & 0x80100L) != 0L) {
												pressedKey = 1;
											} else if ((pressedKeys & 0x10010L) != 0L) {
												pressedKey = 2;
											} else if ((pressedKeys & 0x20040L) != 0L) {
												pressedKey = 3;
											}
										}
										if (gameState[18] != -1 && pressedKey == -1) {
											if (beat > gameState[34]) {
												gameState[42 + beat - 1] = 16842496;
												gameState[34] = beat;
												gameState[5] = 5;
												gameState[24] = 16711680;
											}
										} else if (beat >= gameState[34]) {
											int beatLength = (gameState[31] - gameState[30]) / branchDataLengths[1];
											int offset = trackPosition - gameState[30] - beat * beatLength - (beatLength >> 1);
											int feedback = -1;
											// When gameState[18] is -1, no key is read, so each
											// beat is scored once the offset passes -25, unless
											// the expected key at that beat is -1.
											if ((gameState[18] != -1 || offset <= -25) && pressedKey != branchData[gameState[34]]) {
												if (gameState[18] != -1) {
													feedback = 0;
												}
											} else {
												int accuracy;
												if (offset < 0) {
													// The offset lies within half a beat of the centre,
													// giving 0..100. For example, beatLength 400 and
													// offset -100 give 100 - 10000/200 = 50.
													accuracy = 100 + 100 * offset / (beatLength >> 1);
												} else {
													accuracy = 100 - 100 * offset / (beatLength >> 1);
												}
												gameState[35] += accuracy;
												feedback = accuracy;
											}
											if (feedback != -1) {
												// Packed result: the low byte is accuracy (0..100),
												// bits 8..23 are the offset scaled to ±256 per half
												// beat, and the top byte is an age that starts at 1.
												gameState[42 + beat] = feedback | ((offset << 8) / (beatLength >> 1) & 0xffff) << 8 | 0x1000000;
												gameState[34] = beat + 1;
												gameState[5] = 5;
												int shade = feedback * 255 / 100;
												// Colour goes from red to green with accuracy: shade
												// 0 gives 0xFF0000, and shade 255 gives 0xFF0000 -
												// 254·0x10000 + 255·0x100 = 0x01FF00.
												gameState[24] = 16711680 - (shade * shade >> 8) * 65536
														+ (255 - ((255 - shade) * (255 - shade) >> 8)) * 256;
											}
										}
									}
								}
							} else if (gameState[29] == 2 && trackPosition >= gameState[30] - 1000 && trackPosition <= gameState[30]) {
								// Ramps gameState[6] from 0 to 256 over the 1000 units before the
								// section starts. After the section, updateStorySceneLogic carries it on toward
								// 512.
								gameState[6] = (trackPosition - gameState[30] + 1000 << 8) / 1000;
							}
						}
						if (gameState[3] > 0) {
							gameState[3]--;
							return;
						}
						break;
					}
					if (mode == 1) {
						gameState[23] = gameState[1];
						runCommand(1073741831);
						return;
					}
					openMenu(gameState[18] < 12 ? 328 : 292);
					break;
				}
			case 4:
				scrollLabel(heldKeys, 351);
				if (labelDismissed) {
					clearLabel();
					setScreenBits(gameState[16]);
					resetScreen();
					return;
				}
				break;
			case 5:
				scrollLabel(heldKeys, 352);
				if (labelDismissed) {
					clearLabel();
					gameState[23] = gameState[1];
					runCommand(1073741831);
					return;
				}
				break;
			default:
				break;
		}
	}

	private int computeRank() {
		if (gameState[18] == -1) {
			return 0;
		}

		int score;
		int progress;
		if (trackPosition > trackLength - 5100) {
			score = gameState[22];
			progress = 16384;
		} else {
			score = gameState[0];
			progress = (trackPosition << 14) / (trackLength - 5100);
		}
		// Progress f is 14-bit fixed point. The curve is (15f + f²/16384)/16, so f = 16384 gives
		// 16384 and f = 8192 gives 7936.
		int curve = progress * 15 + (progress * progress >> 14) >> 4;
		for (int i = 0; i < 5; ++i) {
			// Five thresholds per gameState[18] value. At full progress each threshold is table ×
			// 100.
			if (score < (rankThresholds[gameState[18] * 5 + i] * curve * 25 >> 12)) {
				return i;
			}
		}

		return 5;
	}

	private static void formatTime(int timeMs) {
		timeMs = (timeMs << 8) / 256;
		// Single-digit minutes, so times wrap every 10 minutes. For example, 83450 shows as
		// "1:23.4".
		timeDigits[0] = (char)('0' + ((timeMs / 60000) % 10));
		timeDigits[1] = ':';
		timeDigits[2] = (char)('0' + ((timeMs / 10000) % 6));
		timeDigits[3] = (char)('0' + ((timeMs / 1000) % 10));
		timeDigits[4] = '.';
		timeDigits[5] = (char)('0' + ((timeMs / 100) % 10));
	}

	private void paintOverlay(Graphics g, int layer) {
		if (layer == 2) {
			g.drawImage(icons[12], 240 - icons[12].getWidth(), 0, 20);
			if (gameState[7] > 20) {
				int x = 120;
				int y = 80;
				// Ticks 60..51 slide the result in from the left. From 29 down, a scored result
				// drifts up and right, and a miss drops off the bottom.
				if (gameState[7] > 50) {
					x = 120 - 240 * (gameState[7] - 50) / 10;
				} else if (gameState[7] < 30) {
					if (gameState[26] != 0) {
						x = 120 - 60 * (gameState[7] - 30) / 10;
						y = 80 + 62 * (gameState[7] - 30) / 10;
					} else {
						y = 80 - 320 * (gameState[7] - 30) / 10;
					}
				}

				g.setClip(0, 18, 240, 320);
				g.setColor(0xFF4400);
				g.fillRect(x - (gameState[27] >> 1) - 10, y - (gameState[12] >> 1) - 5, gameState[27] + 20, gameState[12] + 10);
				g.setClip(0, 0, 240, 320);
				drawStringIfVisible(g, lastResultText, x, y - 4 - (gameState[12] >> 1), 17);
			}
			int remaining = gameState[1];
			// Six digits with leading zeros; higher digits are dropped.
			for (int i = 0; i < 6; ++i) {
				scoreDigits[5 - i] = (char)('0' + (remaining % 10));
				remaining /= 10;
			}
			g.drawImage(icons[15], 240 - icons[15].getWidth(), 6, 20);
			drawChars(g, scoreDigits, 216, 14 - (gameState[12] >> 1), 24);
			if (gameState[14] != 509 || (gameState[17] & 0x8) == 0) {
				formatTime(trackPosition > trackLength - 5100 ? gameState[22] : gameState[0]);
				drawChars(g, timeDigits, 123, 18 - (gameState[12] >> 1), 24);
			}
			if (gameState[18] < 12) {
				g.drawImage(icons[13], 6, 6, 20);
				if (gameState[14] != 509 || (gameState[17] & 0x8) == 0) {
					String txt = rankNames[computeRank()];
					drawStringIfVisible(g, txt, 26 - (measureWidth(txt) >> 1), 21 - (gameState[12] >> 1), 20);
				}
			}
		}
		if (layer == 3 && (kind == 52 || kind == 53 || kind == 71)) {
			int x = (pointPositions[38] * 10 >> 8) + riderX - cameraX;
			int y = (pointPositions[39] * 10 >> 8) + cameraY - riderY;
			// 6000 world units span 240 pixels, centred on the screen with y pointing up.
			int originX = 120 + x * 240 / 6000;
			int originY = 160 - y * 240 / 6000;
			// trail of points fading from white to yellow
			for (int i = 71; i >= 0; i--) {
				int sx = originX - i * 240 / 864;
				int sy = originY - i * (GameMidlet.random(120) - 30) / 864;
				if (i < 36) {
					g.setColor(0xFFFFFF - 1 * ((i << 8) / 36));
				} else {
					// Past the midpoint, red and green fall as well, so the tail ends near
					// 0x830700.
					g.setColor(0xFFFF00 - 0x010200 * ((i - 36 << 7) / 36));
				}
				g.drawLine(sx, sy, sx, sy);
			}
		}
	}

  private void drawHud(Graphics g, int mode)
  {
    int shakeX = 0;
    int shakeY = 0;
    if (gameState[3] != 0) {
      shakeX = (GameMidlet.random(7) - 3) * 600 * 10 / 240;
      shakeY = (GameMidlet.random(10) - 5) * 600 * 10 / 240;
    }
    if (kind == 102 && gameState[18] < 12) {
      int rank;
      if ((rank = computeRank()) == 0) {
        kind = 102;
      } else if (rank < 3) {
        kind = 103;
      } else {
        kind = 104;
      }
    }
    // The shake is added to the camera only for this drawScene call and removed straight after, so
    // it never builds up across frames.
    cameraX -= shakeX;
    cameraY -= shakeY;
    drawScene(g, 0, 0, 240, 320);
    cameraX += shakeX;
    cameraY += shakeY;
    g.setClip(0, 0, 240, 320);
    switch (mode) {
    case 0:
    case 1:
    case 4:
    case 5:
      {
        // distance is |gameState[6] - 256|. The panel is fully raised at 256 and fully below the
        // screen at 0 and 512, so 128 puts it half way. barSlide runs the other way: at 256 barY
        // is 320 and the bar is hidden, and at 0 or from 512 up it is fully shown.
        int distance = gameState[6] < 256 ? 256 - gameState[6] : gameState[6] - 256;
        int barSlide = gameState[6] < 512 ? 256 - distance : 0;
        if (gameState[6] > 0 && gameState[6] < 512) {
          // Shift binds looser than +, so this is the average of the two heights.
          int panelHeight = gameState[32] + icons[0].getHeight() >> 1;
          // Centres the two panel halves, which are drawn side by side with a one-pixel overlap.
          int panelX = 240 - (icons[0].getWidth() << 1) >> 1;
          int panelY = 320 - panelHeight + (panelHeight * distance >> 8);
          int jitterX = 0;
          int jitterY = 0;
          if (gameState[36] == 65536 || gameState[36] == -65536) {
            jitterX = GameMidlet.random(7) - 3;
            jitterY = GameMidlet.random(10) - 5;
          }
          g.translate(jitterX, jitterY);
          g.drawImage(icons[0], panelX, panelY, 20);
          g.drawImage(icons[1], panelX + icons[0].getWidth() - 1, panelY, 20);
          // gameState[36] is fixed point with 65536 as one. ±65536 gives ±49 pixels, the full ends,
          // and these are also the values that trigger the jitter above.
          int meter = gameState[36] * 49 >> 16;
          if (gameState[6] == 256) {
            g.setColor(16711680);
            // A negative meter fills leftward from x 119, so the width -meter stays positive.
            if (gameState[36] < 0) {
              g.fillRect(119 + meter, panelY + 12, -meter, 10);
            } else {
              g.fillRect(120, panelY + 12, meter, 10);
            }
            g.setClip(0, 0, 240, 320);
          }
          g.translate(-jitterX, -jitterY);
        }
        int barHeight = gameState[32] + 19;
        int barY = 320 - barHeight + (barHeight * barSlide >> 8);
        int color = -1;
        g.drawImage(icons[11], 0, barY + 19, 20);
        if (gameState[5] != 0) {
          color = gameState[24];
        }
        if (gameState[14] == 506 && (gameState[17] & 8) == 0) {
          color = 65280;
        }
        if (color != -1) {
          g.setColor(color);
          g.fillRect(15, barY + 25, 41, 41);
        }
        if (gameState[14] != 507 || (gameState[17] & 8) != 0) {
          int width = icons[14].getWidth();
          int height = icons[14].getHeight();
          g.drawImage(icons[14], 0, barY + 13, 20);
          g.setColor(16711680);
          // The fill shrinks as gameState[20] grows: 0 covers the whole bar, 36000 covers half and
          // 72000 covers none.
          g.fillRect(0, barY + 13, width * (72000 - gameState[20]) / 72000, height);
          g.drawLine(0, barY + 13 - 1, width, barY + 13 - 1);
          g.drawLine(0, barY + 13 + height, width, barY + 13 + height);
        }
        if (gameState[29] == 1 && gameState[6] != 256) {
          byte count = branchDataLengths[1];
          int delta;
          // combo[1] must be nonzero here. A negative delta gets an extra cubic term of about
          // delta^3 / 2^19, so -256 becomes -288.
          if ((delta = trackPosition - gameState[30] - (gameState[31] - gameState[30]) / (count << 1)) < 0) {
            delta += (delta * delta >> 8) * delta >> 11;
          }
          // Items sit 48 pixels apart (240 / 5). Over the span from gameState[30] to gameState[31]
          // the strip moves count * 48 pixels.
          int scroll = -(delta * 240 * count) / ((gameState[31] - gameState[30]) * 5);
          for (int item = 0; item < count; item++) {
            int itemX = 35 + scroll + item * 240 / 5;
            int itemY = barY + 25 + 20;
            // Each gameState[42 + item] packs a step in the top byte, a signed 16-bit x offset in
            // bits 8-23 and a direction in the low byte (0 down, otherwise up). From step 20 on
            // the item is not drawn. Once the last item reaches that step, gameState[29] = -1 ends
            // the strip.
            if (gameState[42 + item] >> 24 < 20) {
              if (gameState[42 + item] >> 24 != 0) {
                // An offset of 2560 gives x = 35 - 240 = -205. Each step moves the item 1.25
                // pixels vertically.
                itemX = 35 - (short) (gameState[42 + item] >> 8 & 0xffff) * 240 / 2560;
                itemY += ((gameState[42 + item] >> 24) * 320 >> 8) * ((gameState[42 + item] & 0xff) == 0 ? 1 : -1);
              }
              if (item < gameState[34] && (gameState[42 + item] & 0xff) == 0) {
                g.drawImage(icons[10], itemX - (icons[10].getWidth() >> 1),
                    itemY - (icons[10].getHeight() >> 1), 20);
              } else {
                int imageIndex = branchData[item];
                if (gameState[42 + item] >> 24 != 0 && gameState[42 + item] >> 24 < 10) {
                  // Steps 1 to 9 use the second image set, icons[6..9]. branchData values must
                  // be 0 to 3 to stay within 2..9.
                  imageIndex += 4;
                }
                g.drawImage(icons[2 + imageIndex], itemX - 12, itemY - 12, 20);
              }
            } else if (item == count - 1) {
              gameState[29] = -1;
            }
          }
        }
        if ((gameState[2] & 4) == 0) {
          g.drawImage(icons[16], icons[14].getWidth(), barY, 20);
        }
        break;
      }
    default:
      break;
    }
    if ((gameState[18] == -1 || mode == 3) && (gameState[17] & 8) == 0) {
      // Anchor 24 is TOP | RIGHT, so with x at 240 minus half the width, half the image lies past
      // the right edge.
      g.drawImage(icons[17], 240 - (icons[17].getWidth() >> 1), 22 + gameState[12], 24);
    }
    if (gameState[8] > 0) {
      int lineCount;
      int boxHeight = (lineCount = textTable[11].length) * (gameState[12] + 1) + 3;
      int boxTop = 320 - boxHeight;
      int boxY;
      if (mode != 3) {
        boxY = boxTop - gameState[32];
      } else {
        boxY = boxTop - gameState[11];
      }
      g.setColor(39406);
      g.fillRect(38, boxY, 164, boxHeight);
      for (int line = 0; line < lineCount; line++) {
        drawStringIfVisible(g, textTable[11][line], 120, boxY + 2 - 4 + line * (gameState[12] + 1), 17);
      }
    }
    if (currentLabel != null) {
      // gameState[4] is in 1/256 pixel. At 0 the text starts at 248, past the right edge, and it
      // slides left as the value grows.
      int textX = 248 - (gameState[4] >> 8);
      int textY = 106 - (gameState[11] >> 1);
      g.setColor(39406);
      g.fillRect(textX - 10, textY - 5, gameState[15] + 20, gameState[11] + 10);
      drawStringIfVisible(g, currentLabel, textX, textY - 1, 20);
    }
  }

  private void loadImages()
    throws IOException
  {
    Image image = GameMidlet.loadImage(52);
    // The two images are merged into one mutable image so drawHud draws a single image. Its height
    // must be in gameState[32] before drawHud runs.
    icons[11] = Image.createImage(image.getWidth(), image.getHeight());

    Graphics g = icons[11].getGraphics();
    g.drawImage(image, 0, 0, 20);
    g.drawImage(GameMidlet.loadImage(53), 15, 6, 20);

    gameState[32] = icons[11].getHeight();

    icons[0] = GameMidlet.loadImage(40);
    icons[1] = GameMidlet.loadImage(41);

    loadProgress = 15;

    icons[2] = GameMidlet.loadImage(45);
    icons[3] = GameMidlet.loadImage(47);

    icons[4] = GameMidlet.loadImage(44);
    icons[5] = GameMidlet.loadImage(46);

    icons[6] = GameMidlet.loadImage(49);
    icons[7] = GameMidlet.loadImage(51);

    icons[8] = GameMidlet.loadImage(48);
    icons[9] = GameMidlet.loadImage(50);

    loadProgress = 20;

    icons[10] = GameMidlet.loadImage(42);
    icons[17] = GameMidlet.loadImage(43);

    icons[12] = GameMidlet.loadImage(54);
    icons[15] = GameMidlet.loadImage(55);

    icons[13] = GameMidlet.loadImage(56);
    icons[16] = GameMidlet.loadImage(57);

    loadProgress = 25;

    // icons[16] is drawn right after the timer bar, so bar plus cap stay 236 pixels wide. That
    // image must be loaded before this line.
    int barWidth = 236 - icons[16].getWidth();

    icons[14] = Image.createImage(barWidth, 5);

    g = icons[14].getGraphics();

    // Colour gradient of the timer bar
    for (int column = 0; column < barWidth; column++) {
      // column * 50 / barWidth is evaluated first, giving bands 0 to 49. With barWidth 200, column
      // 100 falls in band 25.
      g.setColor(16776960 + column * 50 / barWidth * -262399);
      g.drawLine(column, 0, column, 4);
    }

    rankThresholds = GameMidlet.loadShorts(58);
    bonusTable = GameMidlet.loadBytes(59);

    // drawChars uses the widest digit as a fixed cell, so numbers don't shift as their digits
    // change.
    for (char c = '0'; c <= '9'; c++) {
      int width;
      if ((width = charWidth(c)) > gameState[28]) {
        gameState[28] = width;
      }
    }

    pointLinks = GameMidlet.loadBytes(68);
    linkLengths = GameMidlet.loadBytes(69);

    boneSpriteData = GameMidlet.loadBytes(71);
    boneData = GameMidlet.loadBytes(70);

    angleData = GameMidlet.loadBytes(72);

    keyframeOffsets = GameMidlet.loadShorts(73);

    keyframeData = GameMidlet.loadBytes(74);

    loadProgress = 30;
    byte[] frameBytes = GameMidlet.loadBytes(75);

    animFrames = new int[30][][];
    int readPos = 0;

    for (int group = 0; group < 2; group++) {
      for (int slot = 0; slot < 15; slot++) {
        int index = slot + group * 15;
        // Each (slot, group) has a 2-byte big-endian start in boneData at slot * 4 + group *
        // 2. At that start, boneSpriteData holds the part count, then 6 bytes per part with the
        // point count at offset 2.
        int start = (boneData[(slot << 2) + (group << 1)] & 0xFF) << 8 | boneData[(slot << 2) + (group << 1) + 1] & 0xFF;

        byte partCount = boneSpriteData[start];
        animFrames[index] = new int[partCount][];
        for (int part = 0; part < partCount; part++) {
          byte pointCount = boneSpriteData[start + part * 6 + 2];

          // frameBytes must be read in exactly this group, slot and part order. Each part has 4
          // signed bytes per point, then a 2-byte length and that many bytes of frame data.
          animFrames[index][part] = new int[pointCount << 2];
          for (int j = 0; j < pointCount << 2; j++)
          {
            animFrames[index][part][j] = frameBytes[readPos++];
          }

          int dataLength;
          if ((dataLength = (frameBytes[readPos++] & 0xFF) << 8 | frameBytes[readPos++] & 0xFF) != 0) {
            loadFrameData(frameBytes, readPos);
            readPos += dataLength;
            loadSpriteFrames(30, partCount, index, part, pointCount, animFrames);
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
  private void wrapText(String text, int slot, int maxWidth)
  {
    int spaceWidth = 0;
    int textWidth = measureWidth(text);
    if ((textWidth > maxWidth) || (text.indexOf('\n') != -1)) {
      char[] chars = text.toCharArray();
      spaceWidth = charWidth(' ');
      for (int pass = 0; pass < 2; pass++) {
        int lineCount = 0;
        int lineStart = 0;
        int wordWidth = 0;
        int wordLength = 0;
        int lineWidth = 0;
        for (int pos = 0; pos < chars.length; pos++)
        {
          if ((chars[pos] != ' ') && (chars[pos] != '\n')) {
            wordWidth += ((chars[pos] == '~') ? spaceWidth : charWidth(chars[pos]));
            wordLength++;
          }
          if ((pos == chars.length - 1) || (chars[pos] == ' ') || (chars[pos] == '\n')) {
            // The fit test also counts a trailing space. A word wider than maxWidth still gets a
            // line of its own.
            if (lineWidth + wordWidth + spaceWidth > maxWidth) {
              // The last character belongs to the word rather than being a separator, hence the
              // +1.
              int wordStart = pos - wordLength + ((pos == chars.length - 1) ? 1 : 0);
              if (lineWidth != 0)
              {
                if (pass == 1)
                  textTable[slot][lineCount] = new String(chars, lineStart, wordStart - 1 - lineStart);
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
            if ((pos == chars.length - 1) || (chars[pos] == '\n')) {
              if (pass == 1) {
                textTable[slot][lineCount] = new String(chars, lineStart, pos - lineStart + ((pos == chars.length - 1) ? 1 : 0));
              }

              lineStart = pos + 1;
              lineCount++;
              lineWidth = 0;
            }
          }
        }
        if (pass == 0) textTable[slot] = new String[lineCount];
      }
    }
    else {
      textTable[slot] = new String[1];
      textTable[slot][0] = text;
    }

    for (int line = 0; line < textTable[slot].length; line++)
      textTable[slot][line] = stripTildes(textTable[slot][line]);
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

      String replaced = text.substring(0, index) + " ";
      if (index != text.length() - tilde.length()) replaced = replaced + text.substring(index + tildeLength);
      text = replaced;
    }

    return text;
  }

  private int measureWidth(String text)
  {
    if (fontIndex < 0) return 0;

    String chars = GameMidlet.fontChars[fontIndex];
    int length = text.length();
    int width = 0;
    int[] widths = GameMidlet.fontWidth[fontIndex];

    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      if (c == '\n') break;
      // A character missing from the font gives indexOf -1 and so takes widths[0].
      width += widths[1 + chars.indexOf(c)];
    }

    return width;
  }

  private int charWidth(char ch)
  {
    return GameMidlet.fontWidth[fontIndex][1 + GameMidlet.fontChars[fontIndex].indexOf(ch)];
  }

  private void drawString(Graphics g, String text, int x, int y, int mode)
  {
    // mode uses the Graphics anchor bits (0x1 HCENTER, 0x2 VCENTER, 0x8 RIGHT, 0x20 BOTTOM). The
    // glyphs themselves are drawn TOP | LEFT.
    if ((mode & 0x2) != 0)
      y -= GameMidlet.fontHeight[fontIndex] >> 1;
    else if ((mode & 0x20) != 0) {
      y -= GameMidlet.fontHeight[fontIndex];
    }

    int width = measureWidth(text);
    if ((mode & 0x1) != 0)
      x -= (width >> 1);
    else if ((mode & 0x8) != 0) {
      x -= width;
    }

    int imageSet = GameMidlet.fontFirstChar[GameMidlet.fontOffset[fontIndex] + 7];

    for (int i = 0; i < text.length(); i++) {
      int charIndex = GameMidlet.fontChars[fontIndex].indexOf(text.charAt(i));
      if (charIndex > -1)
        g.drawImage(GameMidlet.fontImages[imageSet][charIndex], x, y + GameMidlet.fontCharWidth[imageSet][(charIndex << 1) + 1], 20);
      // A missing character is not drawn but still advances x by widths[0].
      x += GameMidlet.fontWidth[fontIndex][charIndex + 1];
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
      // Each character is centred in a cell gameState[28] wide. With 10-pixel cells, three
      // characters right-aligned at 100 get centres 75, 85 and 95.
      startX = x - ((gameState[28] * ((length << 1) - 1)) >> 1);
    }
    else if ((mode & 0x1) != 0) {
      startX = x - ((gameState[28] * (length - 1)) >> 1);
    }
    else {
      startX = x + (gameState[28] >> 1);
    }

    // Forces HCENTER and keeps the vertical bits. Every character must be in the font, since index
    // -1 has no image.
    mode = mode & 0xFFFFFFF2 | 0x1;
    int imageSet = GameMidlet.fontFirstChar[GameMidlet.fontOffset[fontIndex] + 7];
    for (int i = 0; i < length; i++) {
      int charIndex = GameMidlet.fontChars[fontIndex].indexOf(chs[i]);
      g.drawImage(GameMidlet.fontImages[imageSet][charIndex], startX + i * gameState[28], y + GameMidlet.fontCharWidth[imageSet][(charIndex << 1) + 1], mode);
    }
  }

  private void initCamera()
  {
    currentEvent = -1;
    startTrack(trackPosition, 375, false);
    int nearX = riderX;
    int nearY = riderY;
    startTrack(trackPosition, 750, false);
    int farX = riderX;
    int farY = riderY;
    startTrack(trackPosition, 0, true);
    cameraX = (nearX + farX + (riderX << 1) >> 2);
    cameraY = (nearY + farY + (riderY << 1) >> 2) - 2000;
    cameraY += 500;
    riderY += 12;
  }

  private void loadLevel(int index)
  {
    chartData = GameMidlet.loadBytes(GameMidlet.loadInts(92)[index]);
    // Chart times are stored in units of 50.
    trackLength = (readShort(0) * 50);
    loadScene(index);
    byte count = chartData[2];
    laneCache = new int[count * 11];
    for (int i = 0; i < count; i++) {
      laneCache[i * 11 + 0] = 16777215;
      laneCache[i * 11 + 3] = 16777215;
    }
    trackPosition = 0;
    // chartData and trackPosition must be set before this call.
    initCamera();
    // Set to -1 so the first loadEntity call is never mistaken for a repeat.
    lastEntityOffset = -1;
    activeBranchEvent = -1;

    branchLanes = new byte[count];
    branchDataLengths = new byte[count];
    branchData = new byte[count * 32];
  }

  // Returns the bytes after "<difficultyLetter>:" up to the next '/', or a plain copy of the range
  private byte[] extractBytes(byte[] in, int offset, int len)
  {
    byte[] result = new byte[len];
    // A range of 5 bytes or fewer is always copied unchanged.
    if (len > 5)
    {
      int found = 0;
      for (int i = 1; i < len; i++) {
        if ((in[offset + i - 1] != difficultyLetter) || (in[offset + i] != ':'))
          continue;
        for (int j = i + 1; (j < len) && (in[offset + j] != '/'); j++) {
          result[j - i - 1] = in[offset + j];
          found = j - i;
        }
      }
      if ((found != len) && (found != 0)) {
        byte[] trimmed = new byte[found];
        for (int i = 0; i < found; i++)
          trimmed[i] = result[i];
        return trimmed;
      }
    }
    for (int i = 0; i < len; i++) {
      result[i] = in[offset + i];
    }
    return result;
  }

  private int readShort(int offset)
  {
    return (chartData[offset] & 0xFF) << 8 | chartData[offset + 1] & 0xFF;
  }

  private void loadEntity(int offset, int startTime, int defaultX, int defaultY)
  {
    if (lastEntityOffset == offset) {
      return;
    }
    lastEntityOffset = offset;

    kind = (chartData[offset] & 0xFF);
    entityFlags = (chartData[offset + 1] & 0xFF);
    repeatCount = ((entityFlags >> 6 & 0x3) + 1);
    dataPos = (offset + 2);
    if ((entityFlags & 0x20) == 0) {
      if (kind >= 3)
        segmentLength = ((keyframeData[keyframeOffsets[kind - 3] + 2] & 0xFF) * 50 * repeatCount);
      else
        segmentLength = 0;
    }
    else {
      segmentLength = ((chartData[dataPos++] & 0xFF) * 50);
    }

    segmentStart = startTime;
    if ((entityFlags & 0x1) == 0) {
      segmentStart = (readShort(dataPos) * 50);
      dataPos += 2;
    }
    segmentEnd = (segmentStart + segmentLength);

    entityStartX = defaultX;
    entityStartY = defaultY;
    if ((entityFlags & 0x2) == 0) {
      int value = readShort(dataPos);
      dataPos += 2;
      entityStartX = value * 10;
      value = readShort(dataPos);
      dataPos += 2;
      entityStartY = value * 10;
    }

    entityEndX = entityStartX;
    entityEndY = entityStartY;
    if (kind >= 3) {
      int base = keyframeOffsets[kind - 3];
      byte shape = keyframeData[base];
      int sign = ((entityFlags & 0x4) == 0) ? 1 : -1;
      base += 3;

      // Bits 4-5 of the shape byte give the size of the x step, bits 6-7 that of the y step
      int xSize;
      // Size 1 is one signed byte and size 2 is a signed big-endian short. The y field follows the
      // x field.
      if ((xSize = (shape & 0x30) >> 4) == 2)
        entityEndX += sign * (short)((keyframeData[base] & 0xFF) << 8 | keyframeData[base + 1] & 0xFF) * 10 * repeatCount;
      else if (xSize == 1)
        entityEndX += sign * keyframeData[base] * 10 * repeatCount;

      int yBase = base + xSize;
      int ySize;
      if ((ySize = (shape & 0xC0) >> 6) == 2)
        entityEndY += (short)((keyframeData[yBase] & 0xFF) << 8 | keyframeData[yBase + 1] & 0xFF) * 10 * repeatCount;
      else if (ySize == 1)
        entityEndY += keyframeData[yBase] * 10 * repeatCount;
    }
    if ((entityFlags & 0x8) != 0) {
      byte lead;
      int delta;
      // Bit 0 of the lead byte picks the form. When it is set, lead bits 1-7 and the next byte
      // make a 15-bit value, sign-extended from bit 14: lead 0x03 with next 0x10 gives 272, and
      // 0xFF with 0xFF gives -1. When it is clear, the value is lead >> 1, from -64 to 63.
      if (((lead = chartData[dataPos++]) & 0x1) == 1) {
        if (((delta = (lead & 0xFE) << 7 | chartData[dataPos++] & 0xFF) & 0x4000) != 0)
          delta = (short)(delta | 0x8000);
      }
      else {
        delta = lead >> 1;
      }
      entityEndX += delta * 10;
    }
    if ((entityFlags & 0x10) != 0) {
      byte lead;
      int delta;
      // The same variable-length signed delta as for x, added to entityEndY.
      if (((lead = chartData[dataPos++]) & 0x1) == 1) {
        if (((delta = (lead & 0xFE) << 7 | chartData[dataPos++] & 0xFF) & 0x4000) != 0)
          delta = (short)(delta | 0x8000);
      }
      else {
        delta = lead >> 1;
      }
      entityEndY += delta * 10;
    }

    if (kind == 2) {
      groundAngle = (chartData[dataPos++] * 5);
      groundHeight = (short)readShort(dataPos);
      groundHeight *= 10;
      dataPos += 2;
    }

    // The number of bytes consumed by this entity.
    entityLength = (dataPos - offset);
  }

  private int getEntryLength(int index)
  {
    int length = 4;
    switch (chartData[index]) {
    case 0:
    case 1:
    case 4:
      length += 1 + (chartData[index + 4] & 0xFF);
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

    /**
     * Traces {@code lane} from position {@code from} up to {@code limit + span}, following
     * branch and jump events, and leaves the rider position in {@link #riderX} and
     * {@link #riderY}. Returns the accumulated time at the target position.
     * When {@code commit} is set, the reached state is stored in {@link #laneCache}.
     */
    private int traceTrack(int start, int lane, int from, int limit, int span, int dist,
                           boolean record, boolean commit)
    {
        // follow lane redirects stored by earlier traces
        while (true) {
            // A stored redirect applies only when its position lies between from and limit. If it
            // points to this lane, the trace restarts there with the stored time. Otherwise the
            // lane is switched and the check runs again.
            if (limit >= laneCache[lane * 11 + 0] && from <= laneCache[lane * 11 + 0]) {
                if (laneCache[lane * 11 + 2] == lane) {
                    from = laneCache[lane * 11 + 0];
                    dist = laneCache[lane * 11 + 1];
                } else {
                    lane = laneCache[lane * 11 + 2];
                    continue;
                }
            }
            break;
        }

        for (int k = 0; k < 4; k++) {
            // The header holds 4 shorts per lane from byte 4, and + binds tighter than <<. For
            // lane 1 and k 2 the offset is 4 + (6 << 1) = 16.
            pathBounds[k] = readShort(4 + (lane * 4 + k << 1));
        }

        int entryP;
        int winP;
        int evtP;
        int prevEntry;
        int prevEnd;
        int prevCamX;
        int prevCamY;

        // The stored state is reused only when it was saved at or before from. A trace that starts
        // earlier rebuilds from the lane bounds.
        if (from >= laneCache[lane * 11 + 3]) {
            // resume from the stored lane state
            entryP    = laneCache[lane * 11 + 4];
            winP      = laneCache[lane * 11 + 5];
            evtP      = laneCache[lane * 11 + 6];
            prevEntry = laneCache[lane * 11 + 7];
            prevEnd   = laneCache[lane * 11 + 8];
            prevCamX  = laneCache[lane * 11 + 9];
            prevCamY  = laneCache[lane * 11 + 10];
        } else {
            // fresh lane entry
            entryP    = pathBounds[0];
            winP      = pathBounds[1];
            evtP      = pathBounds[2];
            // -1 marks that no earlier entry exists. Camera interpolation below then falls back to
            // the next entry alone.
            prevEntry = -1;
            prevEnd   = 0;
            prevCamX  = 0;
            prevCamY  = 0;
        }

        // skip entries that end before the start position
        boolean scanning = true;
        while (entryP < pathBounds[1] && scanning) {
            loadEntity(entryP, prevEnd, prevCamX, prevCamY);
            if (segmentEnd >= from) {
                scanning = false;
            }
            if (scanning) {
                prevEntry = entryP;
                prevEnd   = segmentEnd;
                prevCamX  = entityEndX;
                prevCamY  = entityEndY;
                entryP   += entityLength;
            }
            // Checkpoints the scan state while it is still more than 4500 behind limit. A later
            // trace whose from is at least the stored from can resume here instead of rescanning
            // from the lane start.
            if (prevEnd < limit - 4500) {
                laneCache[lane * 11 + 3]  = from;
                laneCache[lane * 11 + 4]  = entryP;
                laneCache[lane * 11 + 5]  = winP;
                laneCache[lane * 11 + 6]  = evtP;
                laneCache[lane * 11 + 7]  = prevEntry;
                laneCache[lane * 11 + 8]  = prevEnd;
                laneCache[lane * 11 + 9]  = prevCamX;
                laneCache[lane * 11 + 10] = prevCamY;
            }
        }
        // A window record is 5 bytes: type, start short and length short, in units of 50. Windows
        // that end before from are skipped.
        while (winP < pathBounds[2] && (readShort(winP + 1) + readShort(winP + 3)) * 50 < from) {
            winP += 5;
        }
        // Event records have a start short at +1 and a length byte at +3. For start 20 and length
        // 3 the end is (20 + 3) * 50 = 1150.
        while (evtP < pathBounds[3] && (readShort(evtP + 1) + (chartData[evtP + 3] & 0xff)) * 50 < from) {
            evtP += getEntryLength(evtP);
        }

        // state at the start of this trace, written back on commit
        int startFrom      = from;
        int startEntryP    = entryP;
        int startWinP      = winP;
        int startEvtP      = evtP;
        int startPrevEntry = prevEntry;
        int startPrevEnd   = prevEnd;
        int startPrevCamX  = prevCamX;
        int startPrevCamY  = prevCamY;

        do {
            boolean advanceEntry  = false;
            boolean advanceWindow = false;
            boolean advanceEvent  = false;
            if (entryP >= pathBounds[1]) {
                // An exhausted list reports trackLength << 1, which lies past every real position.
                // It therefore never wins the nearest-boundary choice below.
                segmentEnd = trackLength << 1;
            } else {
                loadEntity(entryP, prevEnd, prevCamX, prevCamY);
            }

            int winStart = winP < pathBounds[2] ? readShort(winP + 1) * 50 : trackLength << 1;
            int evtStart = evtP < pathBounds[3] ? readShort(evtP + 1) * 50 : trackLength << 1;
            int evtEnd   = evtP < pathBounds[3] ? evtStart + (chartData[evtP + 3] & 0xff) * 50 : trackLength << 1;

            if (evtP < pathBounds[3] && evtStart <= limit + span && evtEnd >= limit + span) {
                currentEvent = evtP;
                boolean enterBranch = chartData[evtP] == 4 && activeBranchEvent != evtP;
                // A new branch is not entered while the active one still covers trackPosition and
                // spans more than one lane.
                if (enterBranch && activeBranchEvent != -1
                        && trackPosition <= (readShort(activeBranchEvent + 1) + (chartData[activeBranchEvent + 3] & 0xff)) * 50) {
                    // the active branch still covers this position
                    byte[] lanes = extractBytes(chartData, activeBranchEvent + 4 + 1, chartData[activeBranchEvent + 4] & 0xff);
                    int count = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((lanes[0] & 1 << bit) != 0) {
                            count++;
                        }
                    }
                    if (count > 1) {
                        enterBranch = false;
                    }
                }
                if (enterBranch) {
                    byte[] lanes = extractBytes(chartData, evtP + 4 + 1, chartData[evtP + 4] & 0xff);
                    activeBranchEvent = evtP;
                    balanceMode = false;
                    rhythmMode = false;
                    int count = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((lanes[0] & 1 << bit) != 0) {
                            count++;
                        }
                    }
                    if (count > 1) {
                        for (int k = 0; k < branchLanes.length; k++) {
                            branchLanes[k] = -1;
                        }
                        int slot = 0;
                        for (int other = 0; other < 8; other++) {
                            if ((lanes[0] & 1 << other) != 0) {
                                branchLanes[slot] = (byte) other;
                                if (other != lane) {
                                    boolean found = false;
                                    // Each lane in the mask must hold an event starting at
                                    // evtStart, because this scan has no other exit.
                                    int entry = readShort(4 + (other * 4 + 2 << 1));
                                    do {
                                        int entryStart = readShort(entry + 1) * 50;
                                        int length = getEntryLength(entry);
                                        if (entryStart == evtStart) {
                                            found = true;
                                            byte[] data = extractBytes(chartData, entry + 4 + 1, chartData[entry + 4] & 0xff);
                                            branchDataLengths[slot] = (byte) data.length;
                                            for (int k = 0; k < branchDataLengths[slot]; k++) {
                                                branchData[k] = data[k];
                                            }
                                            if (chartData[entry] == 0) {
                                                startLevel();
                                            } else {
                                                startBonus();
                                            }
                                        }
                                        entry += length;
                                    } while (!found);
                                } else {
                                    branchDataLengths[slot] = 0;
                                }
                                slot++;
                            }
                        }
                    }
                }
            }

            // pick the nearest of entry end, window start and event end
            if (winStart <= segmentEnd && winStart <= evtEnd) {
                advanceWindow = true;
            } else if (evtEnd < segmentEnd && evtEnd < winStart) {
                advanceEvent = true;
            } else if (segmentEnd < evtEnd && segmentEnd < winStart || entryP < pathBounds[1] && kind == 1
                    || evtP >= pathBounds[3]) {
                advanceEntry = true;
            } else {
                advanceEvent = true;
            }

            if (advanceEvent) {
                dist += evtEnd - from;
                from = evtEnd;
                if (chartData[evtP] == 4) {
                    int remaining;
                    if ((remaining = limit + span - evtEnd) >= 0) {
                        byte[] lanes = extractBytes(chartData, evtP + 4 + 1, chartData[evtP + 4] & 0xff);
                        // The low nibble of the second data byte is the next lane plus one, and 0
                        // keeps the current lane.
                        int nextLane = (lanes[1] & 0xf) != 0 ? (lanes[1] & 0xf) - 1 : lane;
                        surfaceBlocked = false;
                        // The next lane is traced from just past the branch end without
                        // committing, so elapsed can be measured first.
                        int result = traceTrack(start, nextLane, from + 1, limit, span, dist + 1, record, false);
                        int elapsed = result - dist;
                        // The state is committed only when the next lane runs at least 1125 beyond
                        // the branch. Shorter runs are blended instead.
                        if (commit && elapsed >= 1125) {
                            traceTrack(start, nextLane, from + 1, limit, span, dist + 1, false, true);
                        }
                        if ((evtEnd >= limit || span != 0) && elapsed < 1125) {
                            // blend the camera with the other lanes of the branch
                            int laneCount = 1;
                            int sumX = riderX;
                            int sumY = riderY;
                            int ownX = riderX;
                            int ownY = riderY;
                            int savedEntry = this.currentEntry;
                            // A blocking window hit in the next lane suppresses blending.
                            // surfaceBlocked is cleared just before that trace so the flag
                            // reflects only that trace.
                            if (!surfaceBlocked) {
                                for (int other = 0; other < 8; other++) {
                                    if ((lanes[0] & 1 << other) != 0 && other != nextLane) {
                                        if (evtEnd > limit) {
                                            // Other lanes are traced without recording or
                                            // committing, so trackPosition and laneCache are not
                                            // moved by them. When the branch ends at or before
                                            // limit, they are traced the same elapsed distance
                                            // past its end.
                                            traceTrack(other, other, from + 1, limit, span, dist + 1, false, false);
                                        } else {
                                            traceTrack(other, other, from + 1, from, result - dist, dist + 1, false, false);
                                        }
                                        laneCount++;
                                        sumX += riderX;
                                        sumY += riderY;
                                        if (other == nextLane) {
                                            ownX = riderX;
                                            ownY = riderY;
                                            savedEntry = this.currentEntry;
                                        }
                                    }
                                }
                            }
                            this.currentEntry = savedEntry;
                            if (laneCount > 1 && remaining > 0) {
                                int avgX = sumX / laneCount;
                                int avgY = sumY / laneCount;
                                // Between 750 and 1125 the camera moves linearly from the lane
                                // average to this lane. At elapsed 900 the weights are 150/375 for
                                // this lane and 225/375 for the average. Values are divided by 16
                                // before multiplying and scaled back after, so the low 4 bits are
                                // dropped.
                                if (elapsed > 750) {
                                    riderX = ((ownX >> 4) * (elapsed - 750) + (avgX >> 4) * (1125 - elapsed)) / 375 << 4;
                                    riderY = ((ownY >> 4) * (elapsed - 750) + (avgY >> 4) * (1125 - elapsed)) / 375 << 4;
                                } else {
                                    riderX = avgX;
                                    riderY = avgY;
                                }
                                // The recursive traces overwrote the shared segment fields, so
                                // this lane's current entry is reloaded.
                                loadEntity(entryP, prevEnd, prevCamX, prevCamY);
                            } else {
                                riderX = ownX;
                                riderY = ownY;
                            }
                        }
                        return result;
                    }
                } else if (chartData[evtP] == 5 && evtStart <= limit && evtEnd > limit) {
                    // jump to another track position
                    int jumpTarget = readShort(evtP + 4) * 50;
                    if (record) {
                        trackPosition = jumpTarget;
                        activeBranchEvent = -1;
                    }
                    // Restarts from lane 0 at position 0 with the jump target as the new limit,
                    // and the span is discarded.
                    return traceTrack(0, 0, 0, jumpTarget, 0, 0, false, commit);
                }
                evtP += getEntryLength(evtP);
            }

            if (entryP < pathBounds[1] && advanceEntry) {
                if (kind == 1) {
                    if (segmentEnd > limit) {
                        // Kind 1 segments add nothing to dist. When one passes the limit, the
                        // target is pushed back by its length.
                        limit += segmentLength;
                        if (record) {
                            trackPosition += segmentLength;
                        }
                    }
                    from = segmentEnd;
                } else {
                    boolean reached = true;
                    int prevDist = dist;
                    int prevFrom = from;
                    dist += segmentEnd - from;
                    from = segmentEnd;
                    int target = limit + span;
                    // The target must lie inside the segment. Kinds below 3 exclude its start,
                    // kind 2 includes its end, and kinds 3 and up include both ends.
                    if (segmentStart > target) {
                        reached = false;
                    } else if (segmentStart == target && kind < 3) {
                        reached = false;
                    } else if (segmentEnd < target) {
                        reached = false;
                    } else if (segmentEnd == target && kind < 3 && kind != 2) {
                        reached = false;
                    }
                    if (reached) {
                        int offset = target - segmentStart;
                        if (kind >= 3) {
                            // This is linear between the segment's cameras. With start x 0, end x
                            // 1000, length 400 and offset 100, x is 250.
                            riderX = entityStartX + (entityEndX - entityStartX) * offset / segmentLength;
                            riderY = entityStartY + (entityEndY - entityStartY) * offset / segmentLength;
                        } else if (kind == 2) {
                            riderX = prevCamX;
                            riderY = prevCamY;
                        } else {
                            int nextX = entityEndX;
                            int nextY = entityEndY;
                            boolean hasPrev = false;
                            boolean hasNext = false;
                            if (prevEntry != -1) {
                                hasPrev = true;
                            }
                            if (entryP + entityLength < pathBounds[1]) {
                                int pos = entryP + entityLength;
                                // The next entry's camera is read from its raw bytes. It is
                                // present only when flag bit 2 is clear, and flags 0x20 and bit 1
                                // shift its position. The shorts are scaled by 10.
                                byte flags = chartData[pos + 1];
                                if ((flags & 2) == 0) {
                                    pos += 2;
                                    if ((flags & 0x20) != 0) {
                                        pos++;
                                    }
                                    if ((flags & 1) == 0) {
                                        pos += 2;
                                    }
                                    nextX = readShort(pos) * 10;
                                    nextY = readShort(pos + 2) * 10;
                                }
                                hasNext = true;
                            }
                            if (hasPrev && hasNext) {
                                riderX = prevCamX + (nextX - prevCamX) * offset / segmentLength;
                                riderY = prevCamY + (nextY - prevCamY) * offset / segmentLength;
                            } else if (hasNext) {
                                riderX = nextX;
                                riderY = nextY;
                            } else if (hasPrev) {
                                riderX = prevCamX;
                                riderY = prevCamY;
                            }
                        }
                        this.currentEntry = entryP;
                        if (commit) {
                            // A commit redirects every lane (count from chartData[2]) to this lane
                            // at limit. The stored time is the distance up to limit, not up to
                            // segmentEnd.
                            for (int k = 0; k < chartData[2]; k++) {
                                laneCache[k * 11 + 0] = limit;
                                laneCache[k * 11 + 1] = prevDist + limit - prevFrom;
                                laneCache[k * 11 + 2] = lane;
                            }
                            laneCache[lane * 11 + 3]  = startFrom;
                            laneCache[lane * 11 + 4]  = startEntryP;
                            laneCache[lane * 11 + 5]  = startWinP;
                            laneCache[lane * 11 + 6]  = startEvtP;
                            laneCache[lane * 11 + 7]  = startPrevEntry;
                            laneCache[lane * 11 + 8]  = startPrevEnd;
                            laneCache[lane * 11 + 9]  = startPrevCamX;
                            laneCache[lane * 11 + 10] = startPrevCamY;
                        } else if (laneCache[lane * 11 + 0] > limit) {
                            laneCache[lane * 11 + 0] = limit;
                            laneCache[lane * 11 + 1] = prevDist + limit - prevFrom;
                            laneCache[lane * 11 + 2] = lane;
                        }
                        // Here from equals segmentEnd, so any overshoot past the target is
                        // subtracted. With dist 3000, segmentEnd 1200 and target 1100, the result
                        // is 2900.
                        return dist + limit + span - from;
                    }
                    // An unreached kind 3 or higher segment leaves the camera at its end, so a
                    // target past the last entry holds there.
                    if (kind >= 3) {
                        riderX = entityEndX;
                        riderY = entityEndY;
                        this.currentEntry = entryP;
                        if (commit) {
                            laneCache[lane * 11 + 3]  = startFrom;
                            laneCache[lane * 11 + 4]  = startEntryP;
                            laneCache[lane * 11 + 5]  = startWinP;
                            laneCache[lane * 11 + 6]  = startEvtP;
                            laneCache[lane * 11 + 7]  = startPrevEntry;
                            laneCache[lane * 11 + 8]  = startPrevEnd;
                            laneCache[lane * 11 + 9]  = startPrevCamX;
                            laneCache[lane * 11 + 10] = startPrevCamY;
                        }
                    }
                }
                prevEntry = entryP;
                prevEnd   = segmentEnd;
                prevCamX  = entityEndX;
                prevCamY  = entityEndY;
                entryP   += entityLength;
            }

            if (winP < pathBounds[2] && advanceWindow) {
                if (winStart <= limit + span) {
                    // Bit 2 marks a blocking window. If it starts at or after limit, the result is
                    // the trace to just before it, on lane 0 without recording.
                    if ((chartData[winP] & 2) != 0) {
                        if (winStart + readShort(winP + 3) * 50 >= from) {
                            surfaceBlocked = true;
                        }
                        if (winStart >= limit) {
                            return traceTrack(0, 0, 0, winStart - 2, 0, 0, false, false);
                        }
                    }
                    // The last window passed before the target decides the detail flag.
                    highDetail = (chartData[winP] & 1) == 1;
                }
                winP += 5;
            }
        } while (entryP < pathBounds[1] || evtP < pathBounds[3]);
        return dist + limit + span - from;
    }

    private void startTrack(int limit, int span, boolean record)
    {
        // -1 marks that no entry has been reached yet. The detail flag starts set and only a
        // window can clear it.
        currentEntry = -1;
        highDetail = true;
        // Recording and committing are tied together here.
        traceTrack(0, 0, 0, limit, span, 0, record, record);
    }

    private void loadScene(int levelIndex) {

        skyOffset = 0;
        loadProgress = 10;

        // Resource 91 holds 5 layer ids per level, and -1 means the layer is absent.
        int[] layerIds = GameMidlet.loadInts(91);
        for (int i = 0; i < 5; i++) {
            layerData[i] = null;
        }
        for (int i = 0; i < 5; i++) {
            if (layerIds[levelIndex * 5 + i] != -1)
                layerData[i] = GameMidlet.loadBytes(layerIds[levelIndex * 5 + i]);
        }
        stageStrips = GameMidlet.loadBytes(109);
        loadProgress = 15;

        int[] imageIds = GameMidlet.loadInts(106);
        int[] offsetIds = GameMidlet.loadInts(107);
        for (int i = 0; i < 10; i++) {
            if (imageIds[i] != -1) {
                byte[] packedImages = GameMidlet.loadBytes(imageIds[i]);
                byte[] offsets = GameMidlet.loadBytes(offsetIds[i]);
                // The offsets hold one big-endian 2-byte start per frame, so frame count is length
                // / 2.
                boolean[] needed = new boolean[offsets.length >> 1];
                int trackEntry = ((stageStrips[chartData[3] << 1] & 0xFF) << 8) | (stageStrips[(chartData[3] << 1) + 1] & 0xFF);
                byte trackLayer = stageStrips[trackEntry];
                // Images i and i + 5 share a layer.
                int layer = i % 5;
                if (layer == trackLayer) {
                    int[] frameOffsets = GameMidlet.loadInts(offsetIds[stageStrips[trackEntry + 1]]);
                    for (int k = 0; k < frameOffsets.length >> 1; k++) {
                        int listOffset = ((stageStrips[trackEntry + 2 + (k << 1)] & 0xFF) << 8) | (stageStrips[trackEntry + 3 + (k << 1)] & 0xFF);
                        // A list offset of 0 means no list. Each list has its count at +2 and
                        // 3-byte records from +3, whose first byte is a frame index.
                        if (listOffset != 0) {
                            for (int n = 0; n < stageStrips[listOffset + 2]; n++) {
                                needed[stageStrips[listOffset + n * 3 + 3]] = true;
                            }
                        }
                    }
                }
                if (layerData[layer] != null && layerFlags[layer + 1] == 1) {
                    int table = ((layerTables[layer << 1] & 0xFF) << 8) | (layerTables[(layer << 1) + 1] & 0xFF);
                    table++;
                    int length = layerData[layer].length;

                    for (int pos = 0; pos < length; ) {
                        int frame = layerData[layer][pos] & 0x7F;
                        int frameEntry = ((layerTables[table + (frame << 1)] & 0xFF) << 8) | (layerTables[table + (frame << 1) + 1] & 0xFF);
                        int entryFlags = layerTables[frameEntry];

                        needed[frame] = true;
                        // Flag 0x4 makes the next two frames needed as well.
                        if ((entryFlags & 0x4) != 0) {
                            needed[frame + 1] = true;
                            needed[frame + 2] = true;
                        }
                        // A record is 5 bytes, plus 2 when entry flag bit 1 is set, or 4 when the
                        // record's high bit is also set.
                        pos += 5 + (entryFlags & 1) * (2 + ((layerData[layer][pos] & 0x80) >> 6));
                    }
                }
                for (int k = 0; k < offsets.length >> 1; k++) {
                    int dataStart = ((offsets[k << 1] & 0xFF) << 8) + (offsets[(k << 1) + 1] & 0xFF);
                    int dataLength;
                    if (k + 1 < offsets.length >> 1) {
                        dataLength = (((offsets[(k + 1) << 1] & 0xFF) << 8) + (offsets[((k + 1) << 1) + 1] & 0xFF)) - dataStart;
                    } else {
                        // The last frame runs to the end of the image data.
                        dataLength = packedImages.length - dataStart;
                    }
                    if (dataLength > 0) {
                        // Only missing frames are loaded, and loaded frames no longer needed are
                        // released. Frames shared with the previous level stay loaded.
                        if (needed[k] && getImageSize(i + 2, k, 0) == 0) {
                            loadFrameData(packedImages, dataStart + 2);
                            loadBackgroundImage(12, offsets.length >> 1, i + 2, k);
                            releaseFrameData();
                            // This spans 15 to 75. For layer 2 with frame 5 of 10, it gives 15 +
                            // (120 + 30) / 5 = 45.
                            loadProgress = 15 + (((i % 5) * 60) + (k * 60) / (offsets.length >> 1)) / 5;
                        } else if (!needed[k] && getImageSize(i + 2, k, 0) != 0) {
                            releaseImage(i + 2, k);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            int pos = ((layerTables[i << 1] & 0xFF) << 8) | (layerTables[(i << 1) + 1] & 0xFF);
            int count = layerTables[pos] & 0xFF;
            pos++;
            for (int n = 0; n < count; n++, pos += 2) {
                int frameEntry = ((layerTables[pos] & 0xFF) << 8) | (layerTables[pos + 1] & 0xFF);
                int entryFlags = layerTables[frameEntry];

                if ((entryFlags & 0x02) != 0) {
                    releaseFrameData();
                }
            }
        }
        loadProgress = 95;
    }

    /**
     * Draws sky and ground and then five layers back to front, all clipped to the given rectangle.
     * Layer 3 is the skeleton; an overlay is painted before each layer.
     */
    private void drawScene(Graphics graphics, int left, int top, int right, int bottom) {
        graphics.setClip(left, top, right-left, bottom-top);
        byte descFlags;
        byte stage = chartData[3];
        // stageStrips starts with one 16-bit big-endian pointer per stage.
        int stageOffset = (stageStrips[stage<<1]&0xff)<<8 | stageStrips[(stage<<1)+1]&0xff; // pointer to stage data
        byte actorType = stageStrips[stageOffset]; // Layer on which the stage's actors are drawn
        // Horizon row: with scales[1] at 256 the divisor is 6400, so cameraY of 2500 gives 160 -
        // 100 = 60.
        int horizon = 160-(scales[1]==0?0:((this.cameraY <<8) / (this.scales[1] * 6400 >> 8)));
        if (horizon - this.skyOffset > 0) {
            // Each stage has 6 colour bytes: sky RGB, then ground RGB.
            graphics.setColor((stageColors[stage*6]&0xff)<<16 | (stageColors[stage*6+1]&0xff)<<8 | stageColors[stage*6+2]&0xff);
            graphics.fillRect(0, 0, 240, horizon - this.skyOffset);
        }
        if (horizon < 320) {
            graphics.setColor((stageColors[stage*6+3]&0xff)<<16 | (stageColors[stage*6+4]&0xff)<<8 | stageColors[stage*6+5]&0xff);
            graphics.fillRect(0, horizon, 240, 320-horizon);
        }
        for (int layerIndex = 0; layerIndex < 5; layerIndex++) {
            paintOverlay(graphics, layerIndex);
            switch (layerIndex) {
                case 3:
                    // A currentEntry of -1 turns off skeleton drawing.
                    if (this.currentEntry == -1) {
                        break;
                    }
                    if (this.skeletonEnabled && this.kind != 0 && this.kind != 1) {
                        // Progress through the range segmentStart..segmentEnd, scaled so 0x10000 is one full
                        // pass, then repeated repeatCount times. Half way with repeatCount 3 gives
                        // 98304, which the mask turns into 32768.
                        int progress = (this.trackPosition - this.segmentStart << 8) * this.repeatCount / (this.segmentEnd - this.segmentStart) << 8;
                        // With a single pass the value is left unmasked, so reaching the end gives
                        // 0x10000 instead of wrapping to 0.
                        if (this.repeatCount != 1) {
                            progress &= 0xffff;
                        }
                        updateSkeleton(this.kind, progress, (this.entityFlags & 4) != 0);
                        drawBones(graphics);
                    }
                    break;
                default:
                    // layerFlags is offset by one from the layer index; only a value of 1 enables
                    // the layer.
                    if ((this.layerData[layerIndex] != null || layerIndex == actorType) && this.layerFlags[layerIndex+1] == 1) {
                        int imageGroup = layerIndex + 2;
                        int layerScale = 6400;
                        if (layerIndex != 0 && !this.highDetail) { // Low detail mode: half the size
                            imageGroup += 5;
                            layerScale = 12800;
                        }
                        // Scales are 8.8 fixed point. With a scale of 256, scaleX is 6400, so one
                        // screen pixel spans 25 world units and the box below reaches 6000 units
                        // (240 pixels) either side of the camera.
                        int scaleX = layerScale * this.scales[(layerIndex+1)<<1 | 0]>>8;
                        int scaleY = layerScale * this.scales[(layerIndex+1)<<1 | 1]>>8;
                        int layerCameraX = (this.cameraX <<8) / scaleX;
                        int layerCameraY = (this.cameraY <<8) / scaleY;

                        int boxLeft = this.cameraX - (240*scaleX>>8);
                        int boxTop = this.cameraY - (320*scaleY>>8);
                        int boxRight = this.cameraX + (240*scaleX>>8);
                        int boxBottom = this.cameraY + (320*scaleY>>8);

                        if (layerIndex == actorType) {
                            byte actorLayer = this.stageStrips[stageOffset + 1]; // Render actors
                            int actorOffset = ((this.layerTables[actorLayer<<1]&0xff)<<8 | this.layerTables[(actorLayer<<1)+1]&0xff) + 1;
                            // The step depends on the entry just read: 5 bytes for a point entry,
                            // 7 when bit 0 of its descriptor is set and the end is stored as two
                            // bytes, 9 when bit 7 of the id byte asks for two 16-bit words. The
                            // increment runs after the body, so descFlags already holds this entry's
                            // descriptor.
                            for (int dataIndex = 0, dataLimit = this.layerData[actorLayer].length; dataIndex < dataLimit; dataIndex += 5+((descFlags&1)*(2+((this.layerData[actorLayer][dataIndex]&0x80)>>6)))) {
                                int id = this.layerData[actorLayer][dataIndex]&0x7f;
                                int dataOfs = (this.layerTables[actorOffset+(id<<1)]&0xff)<<8 | this.layerTables[actorOffset+(id<<1)+1]&0xff; // Descriptor of this entry
                                descFlags = this.layerTables[dataOfs];
                                int tileList;
                                int itemLeft;
                                int itemTop;
                                // This pointer goes to the string of images that matches this actor (0 meaning this one doesn't render)
                                if ((tileList = (this.stageStrips[stageOffset+2+(id<<1)]&0xff)<<8 | this.stageStrips[stageOffset+3+(id<<1)]&0xff) != 0
                                // Check display condition
                                && (descFlags&1) != 0
                                && (itemLeft = ((this.layerData[actorLayer][dataIndex+1]&0xff)<<8 | this.layerData[actorLayer][dataIndex+2]&0xff)*10) < boxRight
                                && (itemTop = ((this.layerData[actorLayer][dataIndex+3]&0xff)<<8 | this.layerData[actorLayer][dataIndex+4]&0xff)*10) < boxBottom) {
                                    int sizeBytes = ((this.layerData[actorLayer][dataIndex]&0x80)>>7)+1; // Flag that determines if the ending point is stored in bytes or words
                                    int itemRight;
                                    if (sizeBytes == 1) {
                                        itemRight = itemLeft + (this.layerData[actorLayer][dataIndex+5]&0xff)*10;
                                    }
                                    else {
                                        itemRight = itemLeft + ((this.layerData[actorLayer][dataIndex+5]&0xff)<<8 | this.layerData[actorLayer][dataIndex+6]&0xff)*10;
                                    }
                                    if (itemRight > boxLeft) {
                                        int itemBottom;
                                        if (sizeBytes == 1) {
                                            itemBottom = itemTop + (this.layerData[actorLayer][dataIndex+6]&0xff)*10;
                                        }
                                        else {
                                            itemBottom = itemTop + ((this.layerData[actorLayer][dataIndex+7]&0xff)<<8 | this.layerData[actorLayer][dataIndex+8]&0xff)*10;
                                        }
                                        if (itemBottom > boxTop) {
                                            // World to screen: x/25 - cameraX/25 + 120 at scale
                                            // 6400. An item at 3000 with the camera at 2500 lands
                                            // at 120 + 120 - 100 = 140.
                                            int screenX1 = 120 + (itemLeft<<8)/scaleX - layerCameraX;
                                            int screenY1 = 160 + (itemTop<<8)/scaleY - layerCameraY;
                                            int screenX2 = 120 + (itemRight<<8)/scaleX - layerCameraX;
                                            int screenY2 = 160 + (itemBottom<<8)/scaleY - layerCameraY;

                                            // Tile width is a 16-bit fraction of the 240 pixel
                                            // screen: 128 gives 120 pixels.
                                            int tileWidth = ((this.stageStrips[tileList]&0xff)<<8 | this.stageStrips[tileList+1]&0xff)*240>>8;
                                            int slope = 0;
                                            int slopeAngle;
                                            // Angle; vertical and horizontal ones are ignored
                                            if ((descFlags&2) != 0 && (slopeAngle = this.layerTables[dataOfs+4]*5)%90 != 0 && slopeAngle > -90 && slopeAngle < 90) {
                                                // Tangent in 10-bit fixed point: 45 degrees gives
                                                // 1024.
                                                slope = (sinFixed(slopeAngle)<<10)/cosFixed(slopeAngle);
                                            }
                                            int slopeStart = 0;
                                            // Horizontal distance before the slope starts: the
                                            // item width plus the run needed to climb its height,
                                            // never below 0.
                                            if (slope != 0 && (slopeStart = screenX2-screenX1+(screenY2-screenY1<<10)/slope) < 0) {
                                                slopeStart = 0;
                                            }
                                            int startX = screenX1;
                                            // Skips whole tiles only, so the pattern keeps its
                                            // phase; startX keeps the unshifted origin for the
                                            // slope.
                                            while (screenX1 < -120-tileWidth) {
                                                screenX1 += tileWidth;
                                            }
                                            while (screenX2 > 360+tileWidth) {
                                                screenX2 -= tileWidth;
                                            }
                                            while (screenX1 < screenX2) {
                                                // Each tile holds a count byte and then 3 bytes per
                                                // piece: image id, unsigned x offset and signed y
                                                // offset, both in 1/256ths of the tile width.
                                                for (int piece = 0; piece < this.stageStrips[tileList+2]; ++piece) {
                                                    byte pieceImage = this.stageStrips[tileList+piece*3+3]; // Grab image id
                                                    int width;
                                                    int drawX;
                                                    if ((width = getImageSize(imageGroup, pieceImage, 0)) != 0 && // Groups of images are drawn in order
                                                    (drawX = screenX1 + ((this.stageStrips[tileList+piece*3+4]&0xff)*tileWidth>>8)) < screenX2) {
                                                        int ypos = screenY1;
                                                        if (drawX-startX > slopeStart) {
                                                            ypos -= (drawX-startX-slopeStart)*slope>>10;
                                                        }
                                                        // Pieces are centred on their point; 20 is the value
                                                        // of Graphics.TOP | Graphics.LEFT.
                                                        drawImageAt(graphics, drawX-(width>>1), ypos+(this.stageStrips[tileList+piece*3+5]*tileWidth>>8)-(getImageSize(imageGroup, pieceImage, 1)>>1), imageGroup, pieceImage, 20);
                                                    }
                                                }
                                                screenX1 += tileWidth;
                                            }

                                        }
                                    }
                                }
                            }
                            // Leaves the switch for this layer: static entries are drawn only
                            // where the layer has data.
                            if (this.layerData[layerIndex] == null) {
                                break; // Don't render a set of images for this layer if its data doesn't exist
                            }
                        }
                        // Each layer's table holds one byte that is skipped and then a 16-bit
                        // descriptor pointer per id. The descriptor has flags in byte 0, an RGB
                        // colour in bytes 1 to 3, and angle or run and rise in bytes 4 and 5.
                        int startOfs = ((this.layerTables[layerIndex<<1]&0xff)<<8 | this.layerTables[(layerIndex<<1)+1]&0xff) + 1;
                        // Same entry stride as the actor loop: 5, 7 or 9 bytes, chosen by
                        // descriptor bit 0 and id bit 7. A continue from the cull below still
                        // takes this step.
                        for (int dataIndex = 0, dataLimit = this.layerData[layerIndex].length; dataIndex < dataLimit; dataIndex += 5+((descFlags&1)*(2+((this.layerData[layerIndex][dataIndex]&0x80)>>6)))) {
                            int id = this.layerData[layerIndex][dataIndex]&0x7f;
                            int dataOfs = (this.layerTables[startOfs+(id<<1)]&0xff)<<8 | this.layerTables[startOfs+(id<<1)+1]&0xff; // Descriptor of this entry
                            descFlags = this.layerTables[dataOfs];
                            int itemLeft;
                            int itemTop;
                            if ((itemLeft = ((this.layerData[layerIndex][dataIndex+1]&0xff)<<8 | this.layerData[layerIndex][dataIndex+2]&0xff)*10) < boxRight
                            && (itemTop = ((this.layerData[layerIndex][dataIndex+3]&0xff)<<8 | this.layerData[layerIndex][dataIndex+4]&0xff)*10) < boxBottom) {
                                if ((descFlags&1) != 0) {
                                    int sizeBytes = ((this.layerData[layerIndex][dataIndex]&0x80)>>7)+1; // Flag that determines if the ending point is stored in bytes or words
                                    int itemRight;
                                    if (sizeBytes == 1) {
                                        itemRight = itemLeft + (this.layerData[layerIndex][dataIndex+5]&0xff)*10;
                                    }
                                    else {
                                        itemRight = itemLeft + ((this.layerData[layerIndex][dataIndex+5]&0xff)<<8 | this.layerData[layerIndex][dataIndex+6]&0xff)*10;
                                    }
                                    if (itemRight > boxLeft) {
                                        int itemBottom;
                                        if (sizeBytes == 1) {
                                            itemBottom = itemTop + (this.layerData[layerIndex][dataIndex+6]&0xff)*10;
                                        }
                                        else {
                                            itemBottom = itemTop + ((this.layerData[layerIndex][dataIndex+7]&0xff)<<8 | this.layerData[layerIndex][dataIndex+8]&0xff)*10;
                                        }
                                        if (itemBottom > boxTop) {
                                            int screenX1 = 120 + (itemLeft<<8)/scaleX - layerCameraX;
                                            int screenY1 = 160 + (itemTop<<8)/scaleY - layerCameraY;
                                            int screenX2 = 120 + (itemRight<<8)/scaleX - layerCameraX;
                                            int screenY2 = 160 + (itemBottom<<8)/scaleY - layerCameraY;
                                            // Entries wholly outside the scene rectangle are
                                            // skipped; right and bottom are exclusive.
                                            if (screenX1 >= right || screenY1 >= bottom || screenX2 <= left || screenY2 <= top) {
                                                continue;
                                            }
                                            if ((descFlags&2) != 0) {
                                                fillWedge(graphics, screenX1, screenY1, screenX2, screenY2, this.layerTables[dataOfs+4]*5, (this.layerTables[dataOfs+1]&0xff)<<16 | (this.layerTables[dataOfs+2]&0xff)<<8 | this.layerTables[dataOfs+3]&0xff);
                                            }
                                            else {
                                                int width;
                                                if ((width = getImageSize(imageGroup, id, 0)) != 0) {
                                                    int height = getImageSize(imageGroup, id, 1);
                                                    if ((descFlags&4) != 0) {
                                                        // Sloped strip: optional start and end pieces around a repeated middle image
                                                        int imageStart = getImageSize(imageGroup, id+1, 0);
                                                        int imageEnd = getImageSize(imageGroup, id+2, 0);
                                                        int run = this.layerTables[dataOfs+4]&0xff;
                                                        byte rise = this.layerTables[dataOfs+5];
                                                        // Avoids dividing by zero when the run byte is 0;
                                                        // rise is signed so the strip can climb or fall.
                                                        if (run == 0) {
                                                            run = 1;
                                                        }
                                                        if (imageStart != 0) {
                                                            drawImageAt(graphics, screenX1, screenY1, imageGroup, id+1, 20);
                                                        }
                                                        // Clips the repeated middle image between the start
                                                        // and end pieces so the last copy cannot overlap the
                                                        // end piece.
                                                        graphics.clipRect(screenX1+imageStart, 0, screenX2-screenX1-imageStart-imageEnd, 320);
                                                        for (int i = screenX1+imageStart; i < screenX2-imageEnd; i += width) {
                                                            drawImageAt(graphics, i, screenY1+(i-screenX1)*rise/run, imageGroup, id, 20);
                                                        }
                                                        // Restores the scene clip that the strip clip
                                                        // narrowed.
                                                        graphics.setClip(left, top, right-left, bottom-top);
                                                        if (imageEnd != 0) {
                                                            drawImageAt(graphics, screenX2-imageEnd, screenY1+(screenX2-imageEnd-screenX1)*rise/run, imageGroup, id+2, 20);
                                                        }
                                                    }
                                                    else {
                                                        // Tiles fill the whole box; the clip trims the last
                                                        // partial row and column.
                                                        graphics.clipRect(screenX1, screenY1, screenX2-screenX1, screenY2-screenY1);
                                                        for (int i = screenY1; i < screenY2; i += height) {
                                                            for (int j = screenX1; j < screenX2; j += width) {
                                                                drawImageAt(graphics, j, i, imageGroup, id, 20);
                                                            }
                                                        }
                                                        graphics.setClip(left, top, right-left, bottom-top);
                                                    }
                                                }
                                                else {
                                                    // Without an image the item is a solid box in the
                                                    // descriptor's colour.
                                                    graphics.setColor((this.layerTables[dataOfs+1]&0xff)<<16 | (this.layerTables[dataOfs+2]&0xff)<<8 | this.layerTables[dataOfs+3]&0xff);
                                                    graphics.fillRect(screenX1, screenY1, screenX2-screenX1, screenY2-screenY1);
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    int width;
                                    // Point entries are anchored at their bottom centre, so only
                                    // the top-left corner is tested against the box.
                                    if (itemLeft > boxLeft && itemTop > boxTop && (width = getImageSize(imageGroup, id, 0)) != 0) { // Render image
                                        int height = getImageSize(imageGroup, id, 1);
                                        int imageX = 120 + (itemLeft<<8)/scaleX - layerCameraX - (width>>1);
                                        // The +1 puts the image's bottom row on itemTop itself.
                                        int imageY = 160 + (itemTop<<8)/scaleY - layerCameraY - height + 1;
                                        if (imageX < right && imageY < bottom && imageX + width > left && imageY + height > top) {
                                            drawImageAt(graphics, imageX, imageY, imageGroup, id, 20);
                                        }
                                    }
                                }
                            }
                        }
                    }
            } // End switch layer
        } // End for layers

    }

	/**
	 * Animations 0 and 1 only update the time stamp, 2 is free fall, and 3 and up index
	 * keyframeOffsets. lastFrameTimes[0] is always set to trackPosition.
	 */
	private void updateSkeleton(int animation, int phase, boolean mirrored) {
		if (animation < 3) {
			if (animation == 2) {
				// Free fall: gravity, bounce on the sloped ground, then keep linked points within reach.
				int elapsed = this.trackPosition - this.lastFrameTimes[0];
				// The slope is tan(angle) times 1024. x in 8.8 times slope, shifted right by 18,
				// gives the rise in whole pixels.
				int slope = (sinFixed(this.groundAngle) << 10) / cosFixed(this.groundAngle);

				for (int point = 0; point < 25; point++) {
					int ground = this.groundHeight / 10 + (this.pointPositions[point << 1] * slope >> 18) + 8;
					// Velocities are in 8.8 units per 50 time units. Gravity adds 5 pixels of that
					// speed every 50 units.
					this.pointVelocities[(point << 1) + 1] -= 1280 * elapsed / 50;
					// When a point is below the ground and falling, it keeps 3/4 of its horizontal
					// speed and reverses its vertical speed at half. It moves halfway back to the
					// ground instead of integrating.
					if (this.pointPositions[(point << 1) + 1] < ground << 8 && this.pointVelocities[(point << 1) + 1] < 0) {
						this.pointVelocities[point << 1] = this.pointVelocities[point << 1] * 3 >> 2;
						this.pointVelocities[(point << 1) + 1] = -this.pointVelocities[(point << 1) + 1] >> 1;
						this.pointPositions[(point << 1) + 1] = (ground << 8) + (this.pointPositions[(point << 1) + 1] - (ground << 8) >> 1);
					} else {
						this.pointPositions[point << 1] += this.pointVelocities[point << 1] * elapsed / 50;
						this.pointPositions[(point << 1) + 1] += this.pointVelocities[(point << 1) + 1] * elapsed / 50;
					}
				}

				// Root points use two length bytes and linked points one, the same layout the
				// keyframe path reads.
				int lengthIndex = 0;

				for (int point = 0; point < 25; point++) {
					byte parent;
					if ((parent = this.pointLinks[point << 1]) != -1) {
						int maxLength = this.linkLengths[lengthIndex] & 255;
						int dx = this.pointPositions[point << 1] - this.pointPositions[parent << 1] >> 8;
						int dy = this.pointPositions[(point << 1) + 1] - this.pointPositions[(parent << 1) + 1] >> 8;
						int distanceSq;
						// Only stretched links are corrected. The point is pulled to maxLength
						// from its parent and both take their average velocity. distance is at
						// least 1 here.
						if ((distanceSq = dx * dx + dy * dy) > maxLength * maxLength) {
							int distance = distanceSq;
							if (distanceSq > 0) {
								int previous;
								do {
									previous = distance;
								} while ((distance = distance + distanceSq / previous >> 1) < previous && distance > 0);
							}

							this.pointPositions[point << 1] = this.pointPositions[parent << 1] + (dx * maxLength << 8) / distance;
							this.pointPositions[(point << 1) + 1] = this.pointPositions[(parent << 1) + 1] + (dy * maxLength << 8) / distance;
							this.pointVelocities[point << 1] = this.pointVelocities[point << 1] + this.pointVelocities[parent << 1] >> 1;
							this.pointVelocities[(point << 1) + 1] = this.pointVelocities[(point << 1) + 1] + this.pointVelocities[(parent << 1) + 1] >> 1;
							this.pointVelocities[parent << 1] = this.pointVelocities[point << 1];
							this.pointVelocities[(parent << 1) + 1] = this.pointVelocities[(point << 1) + 1];
						}

						++lengthIndex;
					} else {
						lengthIndex += 2;
					}
				}
			}
		} else {
			short start = this.keyframeOffsets[animation - 3];
			// Bring the phase into range according to the animation's play mode.
			switch(this.keyframeData[start] & 15) {
			// Mode 0 loops, so the phase wraps into 0..65535.
			case 0:
				while(phase < 0) {
					phase += 65536;
				}

				while(phase >= 65536) {
					phase -= 65536;
				}
				break;
			case 1:
				if(phase < 0) {
					phase = 0;
				} else if(phase >= 65536) {
					phase = 65535;
				}

				if((phase <<= 1) >= 65536) {
					phase = 131071 - phase;
				}
				break;
			// Mode 2 clamps the phase.
			case 2:
				if(phase < 0) {
					phase = 0;
				} else if(phase >= 65536) {
					phase = 65535;
				}
				break;
			default:
				break;
			}

			// The header is 3 bytes plus the counts held in bits 4-5 and 6-7. Keys follow as
			// 16-byte entries: a pose index, a phase, then 12 bytes of 4-bit curve codes.
			int headerSize = 3 + ((this.keyframeData[start] & 48) >> 4) + ((this.keyframeData[start] & 192) >> 6);
			int keyCount = this.keyframeData[start + 1] & 255;
			// A looping animation gets one extra key so its last span blends back to the first
			// key.
			if((this.keyframeData[start] & 15) == 0) {
				++keyCount;
			}

			int keyframe = start + headerSize;
			int key;

			// Finds the last key the phase has reached. Setting key past the end stops the search,
			// so key == keyCount - 1 means no later key exists.
			for(key = 1; key < keyCount - 1; ++key) {
				int candidate = start + headerSize + key * 16;
				if(phase >= ((this.keyframeData[candidate + 2] & 255) << 8) + (this.keyframeData[candidate + 3] & 255)) {
					keyframe = candidate;
				} else {
					key = keyCount << 1;
				}
			}

			int keyPhase = ((this.keyframeData[keyframe + 2] & 255) << 8) + (this.keyframeData[keyframe + 3] & 255);
			int nextKeyframe;
			int blend;
			if((this.keyframeData[start] & 15) == 0 && key == keyCount - 1) {
				nextKeyframe = start + headerSize;
				// blend runs from 0 to 256 across the span.
				blend = (phase - keyPhase << 8) / (65535 - keyPhase);
			} else {
				nextKeyframe = keyframe + 12 + 4;
				blend = (phase - keyPhase << 8) / (((this.keyframeData[nextKeyframe + 2] & 255) << 8) + (this.keyframeData[nextKeyframe + 3] & 255) - keyPhase);
			}

			// Each pose is 36 bytes of angleData: 23 angle bytes, then the bit-packed length
			// scales from offset 23.
			int fromPose = (((this.keyframeData[keyframe] & 255) << 8) + (this.keyframeData[keyframe + 1] & 255)) * 36;
			int toPose = (((this.keyframeData[nextKeyframe] & 255) << 8) + (this.keyframeData[nextKeyframe + 1] & 255)) * 36;
			keyframe += 4;
			int lengthIndex = 0;
			int bitOffset = 0;
			int angleIndex = 0;

			for(int point = 0; point < 25; ++point) {
				byte parent = this.pointLinks[point << 1];
				byte reflected;
				// A point with a reflected index mirrors that point through its parent. It still
				// uses a length byte, which keeps lengthIndex aligned.
				if((reflected = this.pointLinks[(point << 1) + 1]) == -1) {
					int length;
					if(parent != -1) {
						length = this.linkLengths[lengthIndex] & 255;
						this.pointPositions[point << 1] = this.pointPositions[parent << 1];
						this.pointPositions[(point << 1) + 1] = this.pointPositions[(parent << 1) + 1];
						++lengthIndex;
					} else {
						length = (this.linkLengths[lengthIndex] & 255) << 8 | this.linkLengths[lengthIndex + 1] & 255;
						this.pointPositions[point << 1] = 0;
						this.pointPositions[(point << 1) + 1] = 0;
						lengthIndex += 2;
					}

					// Angle bytes are 256 per turn, converted to degrees, so 64 gives 90.
					int fromAngle = (this.angleData[fromPose + angleIndex] & 255) * 360 >> 8;
					int toAngle = (this.angleData[toPose + angleIndex] & 255) * 360 >> 8;
					// Cache how many bits encode this point's length scale.
					if(this.pointBitDepths[point] == 0) {
						int remaining = length;
						this.pointBitDepths[point] = 0;

						for(; remaining > 1; remaining >>= 1) {
							this.pointBitDepths[point]++;
						}
					}

					int bitsLeft = this.pointBitDepths[point];
					int fromScale = 0;
					int toScale = 0;

					// Reads bitsLeft bits, most significant first, carrying bitOffset across
					// points and bytes.
					do {
						int bitsInByte = 8 - (bitOffset & 7);
						if(bitsLeft >= bitsInByte) {
							fromScale |= (this.angleData[fromPose + 23 + (bitOffset >> 3)] & (1 << bitsInByte) - 1) << bitsLeft - bitsInByte;
							toScale |= (this.angleData[toPose + 23 + (bitOffset >> 3)] & (1 << bitsInByte) - 1) << bitsLeft - bitsInByte;
							bitOffset += bitsInByte;
							bitsLeft -= bitsInByte;
						} else {
							fromScale |= this.angleData[fromPose + 23 + (bitOffset >> 3)] >> bitsInByte - bitsLeft & (1 << bitsLeft) - 1;
							toScale |= this.angleData[toPose + 23 + (bitOffset >> 3)] >> bitsInByte - bitsLeft & (1 << bitsLeft) - 1;
							bitOffset += bitsLeft;
							bitsLeft = 0;
						}
					} while(bitsLeft != 0);

					// The scale is a fraction of 256. With 5 bits, 31 gives 256 and 15 gives 123.
					int fromRatio = (fromScale << 8) / ((1 << this.pointBitDepths[point]) - 1);
					int toRatio = (toScale << 8) / ((1 << this.pointBitDepths[point]) - 1);
					// An even angleIndex takes the high nibble and an odd one the low nibble.
					int curve = this.keyframeData[keyframe + (angleIndex >> 1)] >> ((angleIndex + 1 & 1) << 2) & 15;
					int weight = blend;
					++angleIndex;
					// The low 3 bits select the curve: 1 and 6 ease in, 2 and 7 ease out, 3 holds
					// the from pose, 4 jumps to the to pose, and the rest are linear.
					switch(curve & 7) {
					case 1:
					case 6:
						weight = weight * weight >> 8;
						break;
					case 2:
					case 7:
						weight = 256 - ((256 - weight) * (256 - weight) >> 8);
						break;
					case 3:
						weight = 0;
						break;
					case 4:
						weight = 256;
						break;
					default:
						break;
					}

					// Codes 0 to 4 blend angle and length; codes 5 to 7 blend the end points in x
					// and y.
					if((curve & 7) <= 4) {
						// Interpolate angle and length.
						int delta = toAngle - fromAngle;
						// With bit 8 clear the angle turns the short way, within -180..180. With
						// it set, it turns the long way.
						if((curve & 8) == 0) {
							for(; delta < -180; delta += 360) {
							}

							for(; delta > 180; delta -= 360) {
							}
						} else {
							for(; delta < 0 && delta > -180 || delta < -360; delta += 360) {
							}

							for(; delta > 0 && delta < 180 || delta > 360; delta -= 360) {
							}
						}

						int pointAngle = fromAngle + (delta * weight >> 8);
						int pointLength = length * (fromRatio + ((toRatio - fromRatio) * weight >> 8)) >> 8;
						// Angle 0 points along +y.
						this.pointPositions[point << 1] += sinFixed(pointAngle) * pointLength >> 2;
						this.pointPositions[(point << 1) + 1] += cosFixed(pointAngle) * pointLength >> 2;
					} else {
						// Interpolate the end positions linearly.
						int fromX = sinFixed(fromAngle) * fromRatio * length >> 10;
						int fromY = cosFixed(fromAngle) * fromRatio * length >> 10;
						int toX = sinFixed(toAngle) * toRatio * length >> 10;
						int toY = cosFixed(toAngle) * toRatio * length >> 10;
						this.pointPositions[point << 1] += fromX + (toX - fromX >> 8) * weight;
						this.pointPositions[(point << 1) + 1] += fromY + (toY - fromY >> 8) * weight;
					}
				} else {
					this.pointPositions[point << 1] = (this.pointPositions[parent << 1] << 1) - this.pointPositions[reflected << 1];
					this.pointPositions[(point << 1) + 1] = (this.pointPositions[(parent << 1) + 1] << 1) - this.pointPositions[(reflected << 1) + 1];
					++lengthIndex;
				}
			}

			if(mirrored) {
				for(int point = 0; point < 25; ++point) {
					this.pointPositions[point << 1] = -this.pointPositions[point << 1];
				}
			}

			int elapsed;
			// Velocities come from the last two poses, per 50 time units. This is skipped when no
			// time has passed, to avoid dividing by zero. prevPositions 0-49 hold the current pose
			// and 50-99 the previous one.
			if((elapsed = this.trackPosition - this.lastFrameTimes[0]) != 0) {
				this.lastFrameTimes[1] = this.lastFrameTimes[0];
				for(int index = 0; index < 50; ++index) {
					this.prevPositions[50 + index] = this.prevPositions[index];
					this.prevPositions[index] = this.pointPositions[index];
					this.pointVelocities[index] = (this.prevPositions[index] - this.prevPositions[50 + index]) * 50 / elapsed;
				}
			}
		}

		this.lastFrameTimes[0] = this.trackPosition;
	}


	private void drawBones(Graphics g) {
		int spriteSet = this.highDetail ? 0 : 1;
		int scaleNumerator = this.highDetail ? 240 : 120;
		int scaleDenominator = 600;
		// Bone records start after a 60-byte sprite table with 4 bytes per sprite: one 16-bit
		// offset for each detail set, 15 sprites per set. Each record holds the sprite, the flags
		// and two point indices, plus two more indices each for flags 1 and 2.
		int cursor = 60;

		for (int boneIndex = 0; boneIndex < 26; ++boneIndex) {
			byte sprite = this.boneData[cursor++];
			byte flags = this.boneData[cursor++];
			int dx = this.pointPositions[this.boneData[cursor + 1] << 1] - this.pointPositions[this.boneData[cursor] << 1] >> 8;
			int dy = this.pointPositions[(this.boneData[cursor + 1] << 1) + 1] - this.pointPositions[(this.boneData[cursor] << 1) + 1] >> 8;
			int lengthSq;
			int root = lengthSq = dx * dx + dy * dy;
			// This is an integer square root by Newton's method, starting from the square and
			// stopping once the estimate stops falling. The same loop is used for every length
			// here.
			if (lengthSq > 0) {
				int previous;
				do {
					previous = root;
				} while ((root = root + lengthSq / previous >> 1) < previous && root > 0);
			}
			int boneLength = root;

			// Bone angle, 5760 units per full turn.
			int dirY = -dy;
			int dirX = dx;
			int boneAngle;
			if (dx != 0 || dirY != 0) {
				// Scale the direction into a range that keeps the fixed-point math precise.
				for (; dirX < 2048 && dirY < 2048 && dirX > -2048 && dirY > -2048; dirX <<= 1, dirY <<= 1) {
				}

				for (; dirX > 4096 || dirY > 4096 || dirX < -4096 || dirY < -4096; dirX >>= 1, dirY >>= 1) {
				}

				int absX = dirX > 0 ? dirX : -dirX;
				int absY;
				// The smaller component over the length stays near or below 0.71, where the series
				// is accurate. base picks the quadrant in quarter turns of 1440.
				int base = (absY = dirY > 0 ? dirY : -dirY) > absX ? 0 : -1440;
				int scaled = (absY > absX ? dirX : dirY) << 10;
				int normSq;
				int norm = normSq = dirX * dirX + dirY * dirY;
				if (normSq > 0) {
					int previous;
					do {
						previous = norm;
					} while ((norm = norm + normSq / previous >> 1) < previous && norm > 0);
				}

				int ratio = scaled / norm;
				if (absY > absX) {
					if (dirY > 0) {
						base += 2880;
					} else {
						ratio = -ratio;
					}
				} else if (dirX > 0) {
					base += 2880;
				} else {
					ratio = -ratio;
				}

				// Arcsine series of the ratio.
				boneAngle = base + (absY > absX ? -1 : 1) * ((ratio
						* (1024 + (ratio * ratio * (171 + (ratio * ratio * (77 + (ratio * ratio * 46 >> 20)) >> 20)) >> 20)) >> 4)
						* 3667 + 131072 >> 18);
			} else {
				boneAngle = 0;
			}

			int turn = boneAngle;
			if (boneAngle < 0) {
				turn += 5760;
			}

			int offsetX = ((this.pointPositions[this.boneData[cursor + 1] << 1] + this.pointPositions[this.boneData[cursor] << 1]) * 5 >> 8) + this.riderX - this.cameraX;
			int offsetY = ((this.pointPositions[(this.boneData[cursor + 1] << 1) + 1] + this.pointPositions[(this.boneData[cursor] << 1) + 1]) * 5 >> 8) + this.cameraY - this.riderY;
			// Points are in 8.8 pixels, so (a+b)*5>>8 is the midpoint in tenths of a pixel.
			// 240/600 scales by 0.4 (120/600 in low detail, as the layers), rounded, around the
			// centre 120,160, with y pointing up. For example, offsetX 1000 gives
			// (240000+3000)/6000 = 40, so x = 160.
			int screenX = 120 + (offsetX * scaleNumerator + scaleDenominator * 5) / (scaleDenominator * 10);
			int screenY = 160 - (offsetY * scaleNumerator + scaleDenominator * 5) / (scaleDenominator * 10);
			int spriteOffset = (this.boneData[(sprite << 2) + (spriteSet << 1)] & 255) << 8 | this.boneData[(sprite << 2) + (spriteSet << 1) + 1] & 255;
			cursor += 2;

			// Signed length of the segment that bends the bone.
			int bend;
			if ((flags & 1) != 0) {
				int bendX = this.pointPositions[this.boneData[cursor + 1] << 1] - this.pointPositions[this.boneData[cursor] << 1] >> 8;
				int bendY = this.pointPositions[(this.boneData[cursor + 1] << 1) + 1] - this.pointPositions[(this.boneData[cursor] << 1) + 1] >> 8;
				int bendSq;
				int bendLength = bendSq = bendX * bendX + bendY * bendY;
				if (bendSq > 0) {
					int previous;
					do {
						previous = bendLength;
					} while ((bendLength = bendLength + bendSq / previous >> 1) < previous && bendLength > 0);
				}

				bend = bendLength;
				// The sign of the cross product shows which side of the bone the bend segment lies
				// on.
				if (bendX * dy - bendY * dx > 0) {
					bend = -bend;
				}

				cursor += 2;
			} else {
				bend = 0;
			}

			int span;
			if ((flags & 2) != 0) {
				int spanX = this.pointPositions[this.boneData[cursor + 1] << 1] - this.pointPositions[this.boneData[cursor] << 1] >> 8;
				int spanY = this.pointPositions[(this.boneData[cursor + 1] << 1) + 1] - this.pointPositions[(this.boneData[cursor] << 1) + 1] >> 8;
				int spanSq;
				span = spanSq = spanX * spanX + spanY * spanY;
				if (spanSq > 0) {
					int previous;
					do {
						previous = span;
					} while ((span = span + spanSq / previous >> 1) < previous && span > 0);
				}

				cursor += 2;
			} else {
				span = 0;
			}

			// Pick the sprite frame whose shape is closest to the bone's.
			int bestFrame = -1;
			int bestDistance = 999999;
			byte frameCount = this.boneSpriteData[spriteOffset];
			// Entries are 6 bytes after the count byte: rotations, image, a 16-bit length, a
			// signed bend and the span. On a tie the earlier frame is kept.
			for (int frame = 0; frame < frameCount; frame++) {
				int frameLength = (this.boneSpriteData[spriteOffset + frame * 6 + 3] & 255) << 8 | this.boneSpriteData[spriteOffset + frame * 6 + 4] & 255;
				byte frameBend = this.boneSpriteData[spriteOffset + frame * 6 + 5];
				int frameSpan = this.boneSpriteData[spriteOffset + frame * 6 + 6] & 255;
				int distance;
				if ((distance = (boneLength - frameLength) * (boneLength - frameLength) + (span - frameSpan) * (span - frameSpan) + (bend - frameBend) * (bend - frameBend)) < bestDistance) {
					bestFrame = frame;
					bestDistance = distance;
				}
			}

			byte rotations;
			if (bestFrame != -1 && (rotations = this.boneSpriteData[spriteOffset + bestFrame * 6 + 1]) != 0) {
				int rotation;
				// Rounds the turn to the nearest of the rotation steps. With 8 rotations, turn
				// 5700 gives 8, which wraps to 0.
				if ((rotation = (turn * rotations + 2880) / 5760) == rotations) {
					rotation = 0;
				}

				this.drawSpriteFrame(g, screenX, screenY, sprite + spriteSet * 15, bestFrame, this.boneSpriteData[spriteOffset + bestFrame * 6 + 2], this.animFrames, rotation);
			}
		}

	}


	/**
	 * Reads a 16-bit width and height, the palette count minus one, and 3 bytes per palette entry.
	 * Two-colour images use nibble runs. Others have a mode byte: 0 means runs, anything else
	 * packed bits.
	 */
	private void loadFrameData(byte[] data, int offset) {
		this.imageWidth = (data[offset++] & 255) << 8 | data[offset++] & 255;
		this.imageHeight = (data[offset++] & 255) << 8 | data[offset++] & 255;
		int pixelCount = this.imageWidth * this.imageHeight;
		this.paletteSize = (data[offset++] & 255) + 1;
		this.palette = new byte[this.paletteSize * 3];

		for (int j = 0; j < this.paletteSize * 3; ++j) {
			this.palette[j] = data[offset++];
		}

		this.imageData = new byte[this.imageWidth * this.imageHeight];
		if (this.paletteSize == 2) {
			// Each byte holds a run of set pixels and a run of clear pixels.
			int pixel = 0;
			while (pixel < pixelCount) {
				for (int k = (data[offset] & 240) >> 4; k > 0; --k) {
					this.imageData[pixel++] = 1;
				}

				for (int k = data[offset] & 15; k > 0; --k) {
					this.imageData[pixel++] = 0;
				}

				++offset;
			}
		} else {
			int bits = 8;
			// Only a one-entry palette reaches 1 bit, since two entries are handled above.
			if (this.paletteSize <= 2) {
				bits = 1;
			} else if (this.paletteSize <= 4) {
				bits = 2;
			} else if (this.paletteSize <= 16) {
				bits = 4;
			}

			if (data[offset++] == 0) {
				// Run-length encoded.
				int pixel = 0;
				while (pixel < pixelCount) {
					byte value;
					int run;
					if (bits == 8) {
						value = data[offset++];
						run = (data[offset++] & 255) + 1;
					} else {
						// The top bits hold the value and the rest hold run minus 1. At 4 bits,
						// 0x3A gives value 3 eleven times. 8-bit images use a value byte followed
						// by a run byte.
						value = (byte) ((data[offset] & 255) >> 8 - bits);
						run = (data[offset++] & (1 << 8 - bits) - 1) + 1;
					}

					for (int k = 0; k < run; k++) {
						this.imageData[pixel++] = value;
					}
				}
			} else {
				// Packed bits.
				int mask = (1 << bits) - 1;

				for (int pixel = 0; pixel < pixelCount; ++pixel) {
					// Pixels are taken from the low bits of each byte first.
					this.imageData[pixel] = (byte) (data[offset + (pixel * bits >> 3)] >> (pixel * bits & 7) & mask);
				}
			}
		}
	}


	/**
	 * imageWidth and imageHeight stay set, so setFrameSize can still use them.
	 */
	private void releaseFrameData() {
		this.palette = null;
		this.imageData = null;
	}

	/**
	 * Frames sit side by side in the last loaded image, so this must be called after
	 * loadFrameData. An image 96 wide with 4 frames gives frames 24 wide. setCount and slotCount
	 * only size arrays that are not yet allocated.
	 */
	private void setFrameSize(int setCount, int slotCount, int set, int slot, int frameCount) {
		if(this.frameRects == null) {
			this.frameRects = new int[setCount][];
		}

		if(this.frameRects[set] == null) {
			this.frameRects[set] = new int[slotCount << 1];
		}

		this.frameRects[set][slot << 1] = this.imageWidth / frameCount;
		this.frameRects[set][(slot << 1) + 1] = this.imageHeight;
	}


	/**
	 * PNG signature, IHDR, PLTE, the optional extra chunk, IDAT and IEND are sized up front and
	 * filled in order. The image data is stored uncompressed.
	 */
	private static byte[] buildPngBytes(int width, int height, int bpp, byte[] rawRows, byte[] palette, boolean withExtraChunk) {
		// Rows are bit-packed and rounded up to whole bytes. rawRows holds height rows of this
		// size back to back.
		int bytesPerRow = width * bpp + 7 >> 3;
		int rawSize = (bytesPerRow + 1) * height;
		// Each stored block holds whole rows and stays under its 16-bit length limit. For example,
		// width 100 at 4 bpp gives 50 bytes per row, or 51 with the filter byte, so maxBlock =
		// 1254 * 51 = 63954.
		int maxBlock = 64000 / (bytesPerRow + 1) * (bytesPerRow + 1);
		// This is 2 zlib header bytes, plus 5 per block header, plus the raw data, plus 4 Adler-32
		// bytes. For example, 30 rows of 51 bytes give 6 + 5 + 1530 = 1541.
		int deflateSize = 6 + 5 * ((rawSize + maxBlock - 1) / maxBlock) + rawSize;
		byte[] png = new byte[8 + 25 + (12 + palette.length) + (withExtraChunk ? 13 : 0) + (12 + deflateSize) + 12];
		System.arraycopy(pngHeader, 0, png, 0, 29);
		// Only the low 16 bits of width and height are written; the higher bytes come from the
		// template. Offset 24 is the bit depth.
		png[16 + 2] = (byte) (width >> 8);
		png[16 + 3] = (byte) width;
		png[16 + 6] = (byte) (height >> 8);
		png[16 + 7] = (byte) height;
		png[16 + 8] = (byte) bpp;
		// crc32 takes an end offset and a length. Here the 17 bytes are the IHDR type and data,
		// which end at offset 29.
		int pos = writeIntBE(png, 29, crc32(png, 29, 17));
		pos = writeIntBE(png, pos, palette.length);
		// The chunk type "PLTE" as a big-endian int.
		pos = writeIntBE(png, pos, 1347179589);
		System.arraycopy(palette, 0, png, pos, palette.length);
		pos += palette.length;
		pos = writeIntBE(png, pos, crc32(png, pos, palette.length + 4));
		if (withExtraChunk) {
			System.arraycopy(pngTransparencyChunk, 0, png, pos, 13);
			pos += 13;
		}

		pos = writeIntBE(png, pos, deflateSize);
		// The chunk type "IDAT" as a big-endian int.
		pos = writeIntBE(png, pos, 1229209940);

		// zlib header.
		png[pos++] = 120;
		png[pos++] = -38;

		// Stored blocks, each row prefixed with filter type 0.
		for (int blockStart = 0; blockStart < rawSize; blockStart += maxBlock) {
			int blockSize;
			if ((blockSize = rawSize - blockStart) > maxBlock) {
				blockSize = maxBlock;
			}

			// The first byte is the final-block flag. It is followed by LEN in little-endian order
			// and by NLEN, its ones' complement.
			png[pos++] = ((byte) (blockSize + blockStart == rawSize ? 1 : 0));
			png[pos++] = ((byte) blockSize);
			png[pos++] = ((byte) (blockSize >> 8));
			png[pos++] = ((byte) (~blockSize));
			png[pos++] = ((byte) (~blockSize >> 8));

			for (int row = blockStart / (bytesPerRow + 1); row < (blockStart + blockSize) / (bytesPerRow + 1); ++row) {
				png[pos++] = 0;
				System.arraycopy(rawRows, row * bytesPerRow, png, pos, bytesPerRow);
				pos += bytesPerRow;
			}
		}

		// Adler-32 checksum for the zlib trailer, skipping the block headers.
		int dataEnd = pos;
		int dataSpan = rawSize + 5 * ((rawSize - 1) / maxBlock);
		int adlerA = 1;
		int adlerB = 0;
		int untilHeader = maxBlock;

		// Sums only the filter bytes and row bytes. dataSpan starts after the first block header,
		// and after each maxBlock data bytes the 5-byte header of the next block is skipped.
		for (int index = pos - dataSpan; index < pos; ++index) {
			adlerA = (adlerA + (png[index] & 255)) % 65521;
			adlerB = (adlerB + adlerA) % 65521;
			if (--untilHeader == 0) {
				index += 5;
				untilHeader = maxBlock;
			}
		}

		pos = writeIntBE(png, dataEnd, (adlerB << 16) + adlerA);
		// CRC of the IDAT chunk, then IEND.
		pos = writeIntBE(png, pos, crc32(png, pos, 15 + rawSize + 5 * ((rawSize - 1) / maxBlock)));
		System.arraycopy(pngFooter, 0, png, pos, 12);
		return png;
	}


	// Writes a big-endian int and returns the offset after it.
	private static int writeIntBE(byte[] buf, int offset, int val) {
		buf[offset++] = (byte) (val >> 24);
		buf[offset++] = (byte) (val >> 16);
		buf[offset++] = (byte) (val >> 8);
		buf[offset++] = (byte) val;
		return offset;
	}

    /**
     * CRC-32 over data[offset - length .. offset - 1]. The offset is the end of the range, not its
     * start: crc32(out, 29, 17) covers bytes 12..28. The table is built on first use and kept in
     * crcTable.
     */
    private static int crc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];

            for (int n = 0; n < 256; ++n) {
                int c = n;

                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) == 1) {
                        c = 0xEDB88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }

                crcTable[n] = c;
            }
        }

        for (int n = offset - length; n < offset; ++n) {
            crc = crcTable[(crc ^ data[n]) & 0xFF] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Sine of an angle in whole degrees, scaled so 1.0 = 1024. Inputs are first folded into
     * -180..180, then into -45..45, where the Taylor series is accurate.
     */
    private static int sinFixed(int angle) {
        while (angle > 180) {
            angle -= 360;
        }

        while (angle < -180) {
            angle += 360;
        }

        if (angle > 135) {
            return sinFixed(180 - angle);
        } else if (angle > 45) {
            return cosFixed(angle - 90);
        } else if (angle < -135) {
            return -sinFixed(180 + angle);
        } else if (angle < -45) {
            return -cosFixed(90 + angle);
        } else {
            // Degrees to radians scaled by 1024: 143/8 = 17.875 ≈ 1024·π/180. Range reduction
            // keeps |s| ≤ 804, so the products below stay within int.
            int s = angle * 143 >> 3;
            int term = 0;
            int x = term + s;
            // s³/6 in the same scale: the shifts divide by 2048·1024 and the /3 completes the 6.
            term = (s * s >> 11) * s / 3 >> 10;
            x = x - term;
            // Fifth-order term s⁵/120, built from the cubic term: term·s²/(4096·5·1024). Example:
            // sinFixed(30) gives s = 536, a cubic term of 24 and a fifth-order term of 0, so the
            // result is 512 = 0.5·1024.
            term = (term * s >> 12) * s / 5 >> 10;
            x += term;
            return x;
        }
    }

    /**
     * Cosine in the same units as sinFixed; cosFixed(0) = 1024.
     */
    private static int cosFixed(int angle) {
        while (angle > 180) {
            angle -= 360;
        }

        while (angle < -180) {
            angle += 360;
        }

        if (angle > 135) {
            return -cosFixed(180 - angle);
        } else if (angle > 45) {
            return sinFixed(90 - angle);
        } else if (angle < -135) {
            return -cosFixed(180 + angle);
        } else if (angle < -45) {
            return sinFixed(90 + angle);
        } else {
            int s = angle * 143 >> 3;
            // s²/2 in the 1024 scale.
            int term = s * s >> 11;
            int x = 1024;
            x -= term;
            // Fourth-order term s⁴/24 = (s²/2)·s²/12; it is shifted down by a further 12 bits on
            // the next line.
            term = (term * s / 3 >> 10) * s;
            x += term >> 12;
            return x;
        }
    }

    private void setSoftKeysEnabled(boolean on) {
        softKeysEnabled = on;
    }

    private void initGame() {
        GameMidlet.setState(1);
        cheatCount = 0;
        // Keypad sequences, one digit per nibble
        cheatCodes = new int[10];
        cheatCodes[cheatCount++] = 226097;
        cheatCodes[cheatCount++] = 226099;
        cheatCodes[cheatCount++] = 226103;
        cheatCodes[cheatCount++] = 226105;
        cheatCodes[cheatCount++] = 550545;
        cheatCodes[cheatCount++] = 550546;
        cheatCodes[cheatCount++] = 550547;
        cheatCodes[cheatCount++] = 41370216;
        menuTable = GameMidlet.loadInts(110);

        // Order matters: clearCounters turns softKeysEnabled off, and setSoftKeysEnabled(true) turns it
        // back on.
        clearCounters();
        setSoftKeysEnabled(true);
    }

    private void clearCounters() {
        setSoftKeysEnabled(false);

        // Allocated once; later calls zero the same array in place.
        if (softKeySlots == null) {
            softKeySlots = new int[12];
        } else {
            for (int i = 0; i < softKeySlots.length; i++) {
                softKeySlots[i] = 0;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
    }

    private int reopenMenu(int menu, int selection) {
        openMenu(menu);
        // Set after openMenu, so it overrides any selection openMenu made.
        selectedItem = selection;
        return menu;
    }

    private void popStack() {
        // Drops two entries and replays the one now at historyCount; with fewer than two entries
        // nothing happens.
        if (historyCount > 1) {
            historyCount -= 2;
            reopenMenu(menuHistory[historyCount], selectionHistory[historyCount]);
        }
    }

    private void storeAndJump(int selection) {
        // Unless bit 4096 of menuData[1] is set, the choice is remembered in the top history
        // entry, which requires historyCount ≥ 1.
        if ((menuData[1] & 4096) == 0) {
            selectionHistory[historyCount - 1] = selection;
        }

        // menuData has 4 header ints, then 4 ints per entry, the target being the fourth: entry 2
        // reads index 15.
        runCommand(menuData[4 + (selection * 4) + 3]);
    }

    private void playSound(int slot, int sfxId, int loopCount, boolean releaseWhenDone) {
        startPlayer(slot, sfxId, loopCount, releaseWhenDone, soundVolume);
    }

    /**
     * Refused when the channel for this slot is disabled, while hidden, or at volume 0. stopSound
     * releases every cached player first, so each call reloads the sound.
     */
    private void startPlayer(int slot, int sfxId, int loopCount, boolean releaseWhenDone, int volume) {
        if (slot == 0 && !midlet.musicEnabled || slot >= 1
                && !midlet.sfxEnabled || !midlet.musicEnabled && !midlet.sfxEnabled || hidden || volume <= 0) {
            return;
        } else {
            try {
                stopSound();
                int playerSlot = loadPlayer(sfxId);
                // The flag stored here decides whether playerUpdate counts down playsLeft and
                // releases this player when it ends.
                selfReleasing[playerSlot] = releaseWhenDone;
                playsLeft = loopCount;
                players[playerSlot].setLoopCount(loopCount);
                // 100 is left at the device level; lower values go through VolumeControl if the
                // player has one.
                if (volume < 100) {
                    try {
                        ((VolumeControl) players[playerSlot].getControl("VolumeControl")).setLevel(volume);
                    } catch (Exception ignore) {
                    }
                }

                try {
                    players[playerSlot].setMediaTime(0L);
                } catch (Exception ignore) {
                }

                players[playerSlot].start();
                // Counts starts; loadPlayer evicts the lowest count first.
                playerAges[playerSlot]++;
            } catch (Exception ignore) {
            }
        }
    }

    public final void stopAllSound() {
        // Reset before stopping so stop events from looping players are not counted as a remaining
        // repeat.
        playsLeft = 0;

        for (int i = 0; i < 6; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception ignore) {
                }
            }
        }

        releasePlayers();
    }

    public final void stopSound() {
        stopAllSound();
    }

    public final void setVolume(int value) {
        soundVolume = value;
    }

    public final void playerUpdate(Player player, String event, Object arg) {
        int slot = -1;

        for (int i = 0; i < 6; ++i) {
            if (players[i] == player) {
                slot = i;
                break;
            }
        }

        boolean ended = event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed");
        if (ended && slot != -1 && selfReleasing[slot]) {
            // playsLeft of -1 means endless looping, so end of media does not finish the sound.
            if (event.equals("endOfMedia") && playsLeft == -1) {
                return;
            }

            if (--playsLeft > 0) {
                return;
            }

            selfReleasing[slot] = false;
            releasePlayer(playerIds[slot]);
        }

    }

    /**
     * Returns the slot caching sfxId, loading it into the first free slot otherwise. Ids must be
     * non-zero and fit a short, since 0 in playerIds marks a free slot.
     */
    private int loadPlayer(int sfxId) throws IOException {
        int cachedSlot = -1;

        int slot;
        for (slot = 0; slot < 6; ++slot) {
            if (playerIds[slot] == sfxId) {
                cachedSlot = slot;
                break;
            }
        }

        slot = cachedSlot;
        if (cachedSlot == -1) {
            for (int j = 0; j < 6; ++j) {
                if (playerIds[j] == 0) {
                    slot = j;
                    break;
                }
            }
        }

        InputStream is = null;
        if (players[slot] == null) {
            int format = 0;
            if ((is = streams[slot]) == null) {
                byte[] data = GameMidlet.readSoundData(sfxId);
                if (data != null) {
                    format = GameMidlet.dataOffset() - 3;
                } else {
                    // format ends as the index of the first extension found and doubles as the
                    // index into audioMimeTypes.
                    for (format = 0; format < audioExtensions.length && (data = GameMidlet.readResource(GameMidlet.resourcePath(sfxId, audioExtensions[format]))) == null; ++format) {
                    }

                    if (data == null) {
                        throw new IOException();
                    }
                }

                int bytes = data.length;
                is = new ByteArrayInputStream(data);
                formats[slot] = format;
                bufferedBytes += bytes;
            }

            // Rewinds a cached stream so a reused sound is read from its start.
            is.reset();

            try {
                // Format 6 is fed to a ToneControl; the player is realized first, because the
                // control is obtained only from a realized player.
                if (formats[slot] == 6) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    int b;
                    while ((b = is.read()) != -1) {
                        output.write(b);
                    }

                    players[slot] = Manager.createPlayer("device://tone");
                    players[slot].realize();
                    ToneControl c = (ToneControl) players[slot].getControl("ToneControl");
                    c.setSequence(output.toByteArray());
                } else {
                    players[slot] = Manager.createPlayer(is, audioMimeTypes[formats[slot]]);
                }
            } catch (MediaException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e.toString());
            }

            streams[slot] = is;
            players[slot].addPlayerListener(this);
        }

        playerIds[slot] = (short) sfxId;
        playerAges[slot] = 0;
        int state = players[slot].getState();
        // 300 and 400 are the MMAPI PREFETCHED and STARTED states; 0 below is CLOSED.
        boolean wasPrefetched = state == Player.PREFETCHED || state == Player.STARTED;
        if (!wasPrefetched) {
            // Free the least used players until memory limits allow another prefetch
            while (playerIndex >= 1 || bufferedBytes > 32768) {
                int bestSlot = -1;
                int lowestAge = Integer.MAX_VALUE;

                int candidate;
                for (candidate = 0; candidate < 6; ++candidate) {
                    if (slot != candidate && players[candidate] != null) {
                        state = players[candidate].getState();
                        if (state == Player.PREFETCHED || state == Player.STARTED || bufferedBytes > 32768) {
                            int age = playerAges[candidate];
                            if (age < lowestAge) {
                                bestSlot = candidate;
                                lowestAge = age;
                            }
                        }
                    }
                }

                if (bestSlot == -1) {
                    break;
                }

                Player player;
                if ((player = players[bestSlot]) != null) {
                    state = player.getState();
                    boolean wasPlaying = state == Player.PREFETCHED || state == Player.STARTED;
                    player.close();
                    if (player.getState() == Player.CLOSED) {
                        if (wasPlaying) {
                            state = player.getState();
                            boolean stillPlaying = state == Player.PREFETCHED || state == Player.STARTED;
                            if (!stillPlaying) {
                                --playerIndex;
                            }
                        }

                        players[bestSlot] = null;
                        playerAges[bestSlot] = 0;
                    }
                }

                InputStream stream;
                if ((stream = streams[bestSlot]) != null) {
                    try {
                        stream.reset();
                        // For ByteArrayInputStream, reset returns to position 0, so available() is
                        // the full length added to bufferedBytes when loaded.
                        bufferedBytes -= stream.available();
                        streams[bestSlot] = null;
                    } catch (Exception ignore) {
                    }
                }

                playerIds[bestSlot] = 0;
            }

            try {
                players[slot].prefetch();
                ++playerIndex;
            } catch (Exception ignore) {
            }
        }

        // Loading time must not count as frame time in run().
        resetTimer();
        return slot;
    }

    private void releasePlayer(int sfxId) {
        int foundSlot = -1;
        for (int slot = 0; slot < 6; ++slot) {
            if (playerIds[slot] == sfxId) {
                foundSlot = slot;
                break;
            }
        }

        if (foundSlot != -1) {
            try {
                Player player;
                if ((player = players[foundSlot]) != null) {
                    int state = player.getState();
                    boolean wasPrefetched = state == Player.PREFETCHED || state == Player.STARTED;
                    player.close();
                    if (player.getState() == Player.CLOSED) {
                        if (wasPrefetched) {
                            state = player.getState();
                            boolean stillPrefetched = state == Player.PREFETCHED || state == Player.STARTED;
                            if (!stillPrefetched) {
                                --playerIndex;
                            }
                        }

                        players[foundSlot] = null;
                        playerAges[foundSlot] = 0;
                    }
                }

                InputStream stream;
                if ((stream = streams[foundSlot]) != null) {
                    try {
                        stream.reset();
                        bufferedBytes -= stream.available();
                        streams[foundSlot] = null;
                    } catch (Exception ignore) {
                    }
                }

                playerIds[foundSlot] = 0;
            } catch (Exception ignore) {
            }

        }
    }

    public final void releasePlayers() {
        for (int i = 0; i < playerIds.length; ++i) {
            if (playerIds[i] != 0) {
                releasePlayer(playerIds[i]);
            }
        }

    }

    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.MIN_PRIORITY);
            gameThread.start();
        }
    }

    public final void stopThread() {
        gameThread = null;
    }

    public final void run() {
        if (Thread.currentThread() == gameThread) {
            lastTime = System.currentTimeMillis();

            while (gameThread != null) {
                int time;
                long currentTime;
                currentTime = System.currentTimeMillis();
                time = (int) (currentTime - lastTime);
                lastTime = currentTime;
                elapsed += time;

                // Keys released since the last frame are dropped here, but keysPressed still carries
                // their press, so a tap shorter than a frame is still seen once.
                synchronized (keyLock) {
                    keysHeld &= ~keysReleased;
                    keysReleased = 0L;
                }

                if (wasHidden && requestPause()) {
                    wasHidden = false;
                } else {
                    // Gaps of 500 ms or more, and clock steps backwards, skip the update and only
                    // render.
                    if (time >= 0L && time < 500L) {
                        try {
                            long heldKeys = this.keysHeld;
                            long pressedKeys;
                            synchronized (keyLock) {
                                pressedKeys = this.keysPressed;
                                this.keysPressed = 0L;
                            }

                            // continue also skips rendering and the 5 ms sleep.
                            if (handleSoftKeys(pressedKeys)) {
                                continue;
                            }

                            if (!hidden) {
                                accumulateTicks(time, screenState, heldKeys, pressedKeys);
                            }
                        } catch (Exception ignore) {
                            continue;
                        }
                    }

                    if (!hidden) {
                        renderFrame();
                    }

                    sleepMillis(5L);
                }
            }
        } else {
            wasHidden = false;

            try {
                loadStage(loaderStage);
            } catch (IOException ignore) {
            }

            loadProgress = 101;
            loaderStage = 0;
            resetScreen();
        }
    }

    private boolean handleSoftKeys(long pressedKeys) {
        // Bits 14 and 15 of keys newly pressed this frame; acted on only while softKeysEnabled is
        // set.
        if ((pressedKeys & 16384L) != 0L && softKeysEnabled) {
            return selectSoftKey(0);
        } else {
            return (pressedKeys & 32768L) != 0L && softKeysEnabled && selectSoftKey(1);
        }
    }

    private static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception ignore) {
        }

    }

    private void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    public final void setScreenFlags(int flags) {
        clearCounters();

        previousState = screenState;
        // Only the low 28 bits are kept, which clears the bit 28 and bit 29 states set by
        // orScreenFlags.
        screenState = flags & 268435455;

        resetState(previousState, screenState);
    }

    private void setScreenBits(int bits) {
        // Replaces the low 12 bits: 0x12345 with bits 7 gives 0x12007.
        setScreenFlags(screenState & -4096 | bits);
    }

    private final void orScreenFlags(int flags) {
        previousState = screenState;
        // The previous top four bits are dropped before OR-ing, so only the new high flags remain.
        screenState = screenState & 268435455 | flags;
        resetState(previousState, screenState);
    }

    private void resetScreen() {
        clearKeyState();
        orScreenFlags(536870912);
    }

    private int keyToMask(int keyCode) {
        int mask = 0;
        int[] keyCodes = this.keyCodes;
        int[] keyMasks = GameScreen.keyMasks;

        // Bit i is set for each index whose keyCodes entry matches, so keyCodes may list at most
        // 26 codes.
        for (int i = keyCodes.length - 1; i >= 0; --i) {
            if (keyCode == keyCodes[i]) {
                mask |= keyMasks[i];
            }
        }

        return mask;
    }

    public final void keyPressed(int keyCode) {
        int digit = 0;
        switch (keyCode) {
            case KEY_POUND:
                digit = 11;
                break;
            case KEY_STAR:
                digit = 10;
                break;
            case KEY_NUM0:
                digit = 0;
                break;
            case KEY_NUM1:
                digit = 1;
                break;
            case KEY_NUM2:
                digit = 2;
                break;
            case KEY_NUM3:
                digit = 3;
                break;
            case KEY_NUM4:
                digit = 4;
                break;
            case KEY_NUM5:
                digit = 5;
                break;
            case KEY_NUM6:
                digit = 6;
                break;
            case KEY_NUM7:
                digit = 7;
                break;
            case KEY_NUM8:
                digit = 8;
                break;
            case KEY_NUM9:
                digit = 9;
                break;
            default:
                typedDigits = 0;
        }

        // typedDigits keeps the last eight digits, one per nibble. '*' is 10 and '#' is 11; any
        // other key clears the buffer and then appends a 0 nibble.
        typedDigits = typedDigits << 4 | digit;

        // The whole buffer is compared, so a code matches only if every higher nibble is zero,
        // i.e. it was entered after a reset or a previous match. Only the first matching code sets
        // its bit in cheatsFound.
        for (int i = 0; i < cheatCount; i++) {
            if (cheatCodes[i] == typedDigits) {
                cheatsFound |= 1 << i;
                typedDigits = 0;
                break;
            }
        }

        int mask = keyToMask(keyCode);
        synchronized (keyLock) {
            keysHeld |= mask;
            keysPressed |= mask;
            // A re-press in the same frame cancels a pending release.
            keysReleased &= ~mask;
        }
    }

    public final void keyRepeated(int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        synchronized (keyLock) {
            keysReleased |= mask;
        }
    }

    private void clearKeyState() {
        keysReleased = 0L;
        keysPressed = 0L;
        keysHeld = 0L;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    private void shutdown() {
        alive = false;
        setSoftKeysEnabled(false);
        midlet.destroyApp(true);
    }

    public final void showNotify() {
        hidden = false;
    }

    public final void hideNotify() {
        // Repeated hide events do nothing; while hidden, startPlayer refuses and run neither
        // updates nor renders.
        if (hidden) {
            return;
        } else {
            hidden = true;
            stopSound();
            wasHidden = true;
        }
    }

    /**
     * The slot and loading flag are set before the loader starts, since the loader reads
     * loaderStage and ends with resetScreen.
     */
    private void startStageLoad(int stage) {
        loaderStage = stage;
        loadProgress = 0;
        orScreenFlags(268435456);

        Thread loaderThread = new Thread(this);
        loaderThread.setPriority(Thread.NORM_PRIORITY);
        loaderThread.start();
    }

    private String getText(int index) {
        return midlet.getString(index);
    }

    /**
     * Same CRC-32 as crc32 with the same end-offset convention, computed bit by bit without a
     * table. -306674912 is 0xEDB88320 as a signed int.
     */
    private static int crc32Bitwise(byte[] data, int offset, int length) {
        int crc = -1;

        for (int n = offset - length; n < offset; ++n) {
            int c = (crc ^ data[n]) & 255;

            for (int k = 0; k < 8; ++k) {
                if ((c & 1) == 1) {
                    c = -306674912 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }

            crc = c ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Big-endian, as PNG requires; returns the offset just past the four bytes.
     */
    private static int writeInt(byte[] buf, int offset, int v) {
        buf[offset++] = (byte) (v >> 24);
        buf[offset++] = (byte) (v >> 16);
        buf[offset++] = (byte) (v >> 8);
        buf[offset++] = (byte) v;
        return offset;
    }

    public final int getHeight() {
        // Always 320, whatever the actual canvas height.
        return 320;
    }

    public final void setFullScreenMode(boolean fullscreen) {
        super.setFullScreenMode(fullscreen);
    }

    private void renderFrame() {
        // An exception from painting makes the next frame use a freshly fetched Graphics; this
        // frame is dropped.
        try {
            paintScreen(graphics, screenState);
            flushGraphics();
        } catch (Exception ignore) {
            graphics = getGraphics();
        }

    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    private void setViewSize(int x, int y, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    private void vibrate(long duration) {
        try {
            if (!midlet.vibrateEnabled) {
                return;
            } else {
                Display.getDisplay(midlet).vibrate((int) duration);
            }
        } catch (Exception ignore) {
        }

    }

    // Builds an indexed-colour PNG in memory from raw pixel rows and a palette
    public static Image createPngImage(int width, int height, int bitDepth,
            byte[] pixels, int pixelsLength, byte[] palette, int alpha,
            int flags) {
        // Bytes per row, rounded up: width 10 at 4 bits is 40 + 7 >> 3 = 5.
        int rowSize = width * bitDepth + 7 >> 3;

        int scanlineSize;
        if ((flags & 1) != 0) {
            scanlineSize = pixelsLength;
        } else {
            scanlineSize = (rowSize + 1) * height;
        }

        // Largest multiple of the scanline size (row plus filter byte) not above 64000. Stored
        // deflate blocks hold at most 65535 bytes, and this keeps every block made of whole rows,
        // which the row copy below needs. Example: rowSize 5 gives 10666·6 = 63996.
        int chunkSize = 64000 / (rowSize + 1) * (rowSize + 1);

        int paletteEntries = palette.length / 3;
        // Beyond the pixel data this adds 18 bytes (length, type, 2 zlib header bytes, Adler-32,
        // CRC) plus 5 header bytes per stored block.
        int scanlineChunkSize = scanlineSize + 18 + 5 * ((scanlineSize + chunkSize - 1) / chunkSize);

        byte[] out = new byte[33 + (12 + palette.length) + (12 + paletteEntries) + scanlineChunkSize + 12];

        // The first 29 template bytes are the signature and the header chunk up to its CRC. The
        // writes below patch only the low 16 bits of width and height, so larger sizes are not
        // representable.
        System.arraycopy(pngTemplate, 0, out, 0, 29);

        out[18] = (byte) (width >> 8);
        out[19] = (byte) width;
        out[22] = (byte) (height >> 8);
        out[23] = (byte) height;
        out[24] = (byte) bitDepth;

        int pos = 29;
        // The header CRC covers its type and 13 data bytes, the 17 bytes ending at pos.
        pos = writeInt(out, pos, crc32Bitwise(out, pos, 17));

        // Palette chunk: length, type, RGB triples, CRC over type plus data. paletteEntries
        // ignores a trailing partial triple.
        pos = writeInt(out, pos, palette.length);
        pos = writeInt(out, pos, 1347179589);
        System.arraycopy(palette, 0, out, pos, palette.length);
        pos += palette.length;
        pos = writeInt(out, pos, crc32Bitwise(out, pos, palette.length + 4));

        // Transparency chunk with one alpha byte per palette entry. With flag 4, entry 0 is fully
        // transparent and all others get alpha.
        pos = writeInt(out, pos, paletteEntries);
        pos = writeInt(out, pos, 1951551059);
        if ((flags & 4) != 0) {
            out[pos++] = 0;
        } else {
            out[pos++] = (byte) alpha;
        }

        for (int i = 1; i < paletteEntries; i++) {
            out[pos++] = (byte) alpha;
        }

        pos = writeInt(out, pos, crc32Bitwise(out, pos, paletteEntries + 4));

        int checksum;
        int chunkCount;
        int blockSize;
        int pixelOffset;
        int i;
        // With flag 1, pixels must already be a complete zlib stream of pixelsLength bytes; it is
        // copied into the data chunk unchanged.
        if ((flags & 1) != 0) {
            pos = writeInt(out, pos, scanlineSize);
            pos = writeInt(out, pos, 1229209940);
            System.arraycopy(pixels, 0, out, pos, scanlineSize);
            pos += scanlineSize;
            pos = writeInt(out, pos, crc32Bitwise(out, pos, 4 + scanlineSize));
        } else {
            // Chunk length = 2 header bytes + 4 Adler bytes + data + 5 bytes per block.
            pos = writeInt(out, pos, 6 + scanlineSize + 5 * ((scanlineSize + chunkSize - 1) / chunkSize));
            pos = writeInt(out, pos, 1229209940);
            // zlib stream header, as the PNG data chunk requires.
            out[pos++] = 120;
            out[pos++] = -38;

            // Uncompressed deflate blocks, each row prefixed with filter type 0
            checksum = 0;
            while (checksum < scanlineSize) {
                blockSize = scanlineSize - checksum;
                if (blockSize > chunkSize) {
                    blockSize = chunkSize;
                }

                // Stored-block header: the first byte is 1 only on the last block, then LEN and
                // its one's complement NLEN, both little-endian.
                out[pos++] = (byte) (checksum + blockSize == scanlineSize ? 1 : 0);
                out[pos++] = (byte) blockSize;
                out[pos++] = (byte) (blockSize >> 8);
                out[pos++] = (byte) ~blockSize;
                out[pos++] = (byte) (~blockSize >> 8);

                // Source rows carry no filter byte, so row r starts at r·rowSize in pixels while
                // the output adds a 0 byte before each row.
                for (pixelOffset = checksum / (rowSize + 1); pixelOffset < (checksum + blockSize) / (rowSize + 1); ++pixelOffset) {
                    out[pos++] = 0;
                    System.arraycopy(pixels, pixelOffset * rowSize, out, pos, rowSize);
                    pos += rowSize;
                }

                checksum += blockSize;
            }

            // Adler-32 over the stored data, skipping the block headers
            chunkCount = pos;
            // Covers the data plus the headers of every block after the first; the first header
            // lies just before the start.
            int dataLength = scanlineSize + 5 * ((scanlineSize - 1) / chunkSize);
            blockSize = 1;
            checksum = 0;
            pixelOffset = chunkSize;

            // blockSize and checksum are reused here as Adler-32's A and B sums; taking the
            // modulus on each byte keeps both far below int overflow.
            for (i = chunkCount - dataLength; i < chunkCount; i++) {
                blockSize = (blockSize + (out[i] & 255)) % 65521;
                checksum = (checksum + blockSize) % 65521;
                pixelOffset--;
                if (pixelOffset == 0) {
                    pixelOffset = chunkSize;
                    // After chunkSize data bytes, this plus the loop's ++ steps over the 5-byte
                    // header of the next block.
                    i += 5;
                }
            }

            checksum = checksum << 16;
            pos = writeInt(out, chunkCount, checksum + blockSize);
            // CRC covers type (4), zlib header (2), all block headers and data, and Adler (4): 15
            // + data + 5·(blocks − 1).
            pos = writeInt(out, pos, crc32Bitwise(out, pos, 15 + scanlineSize + 5 * ((scanlineSize - 1) / chunkSize)));
        }

        // The 12 template bytes after the header are appended as the closing chunk.
        System.arraycopy(pngTemplate, 29, out, pos, 12);

        return Image.createImage(out, 0, out.length);
    }
}
