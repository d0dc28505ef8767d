import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen 240x320 canvas that builds sprite and tile images from indexed pixel data, loads
 * stages in steps with a progress bar, and drives the menus.
 */
public final class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] frameImages;
    public Image[][] tileImages;
    public int pendingChoice;
    public int baseSpeed;
    public boolean needsRedraw;
    public boolean running;
    public boolean dirty;
    public boolean dirty2;
    public boolean inDialog;
    public boolean inPause;
    public int cursor;
    public int angleScale;
    public int angleOffset;
    public int animTimer;
    public int pageOffset;
    public int cycleIndex;
    public int flags;
    public short[] charIndexes;
    public String[] labels;
    public final int[] choiceIds;
    public final String[] buttonLabels;
    public final int[] playerScores;
    public byte level;
    public String[] dialogTexts;
    public int currentLevel;
    public boolean dirty3;
    public boolean advancePending;
    public final int[] cellData;
    public int currentScene;
    public int currentTrack;
    public boolean hasCursor;
    public boolean audioMuted;
    public boolean soundPlaying;
    public short[] keyframes;
    public byte[] fontData;
    public static final Image[] icons;
    public static final int[] gameState;
    public String currentLabel;
    public String lastResultText;
    public String[][] textTable;
    public String[] commandLabels;
    public String[] infoLines;
    public static final char[] glyphChars;
    public static final char[] fontCharset;
    public char separator;
    public int level2;
    public int dataPos;
    public int activeLane;
    public int[] valueTable;
    public int valueIndex;
    public boolean crashed;
    public boolean finished;
    public byte[] counters;
    public byte[] difficultyMap;
    public byte[] comboMasks;
    public boolean flipped;
    public int[] pathBounds;
    public byte[] pixelBuf;
    public byte[] alphaBuf;
    public byte[] paletteBuf;
    public short[] scales;
    public byte[][] layerData;
    public int animStep;
    public int animTicks;
    public int cols;
    public int kind;
    public int flags2;
    public int bgFlags;
    public int hitCount;
    public int lives;
    public int durationA;
    public int cameraX;
    public int cameraY;
    public int dropCount;
    public int rowCount;
    public int spawnCount;
    public boolean initialized;
    public int cameraX2;
    public int targetX;
    public int cameraX3;
    public boolean tracking;
    public int cameraY2;
    public int angle;
    public int[] pointPositions;
    public int frameTimer;
    public int frameLimit;
    public int[] lastFrameTimes;
    public int[] hiScores;
    public int[] prevPositions;
    public byte[] pointBitDepths;
    public byte[] pointLinks;
    public byte[] linkLengths;
    public byte[] boneData;
    public byte[] levelData;
    public byte[] angleData;
    public byte[] enemyData;
    public short[] keyframeOffsets;
    public int[][][] animFrames;
    public int imageWidth;
    public int imageHeight;
    public int imgStride;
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
    public int menuFlags;
    public int[] commandHistory;
    public int[] keyHistory;
    public int historyCount;
    public int[] codes;
    public int[] counters2;
    public static final String[] audioExtensions;
    public static final String[] audioMimeTypes;
    private Player[] players;
    private InputStream[] streams;
    private int[] formats;
    private short[] playerIds;
    private short[] playerAges;
    private boolean[] looping;
    private int playerIndex;
    private int playerTimeout2;
    private int playerTimeout;
    private int lastPlayerSlot;
    public int keyState;
    public int keyPressed;
    private Thread gameThread;
    private long lastTime;
    public long elapsed;
    public boolean alive;
    public boolean focused;
    public boolean hidden;
    private int commandState;
    private static final int[] keyMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes;
    public long keysHeld;
    public long frameStartMs;
    public long frameDeltaMs;
    private int cheatCount;
    private int[] cheatCodes;
    private int cheatPosition;
    public int cheatsFound;
    public int loadProgress;
    public Image backgroundImage;
    public Image logoImage;
    public boolean resourcesLoaded;
    public static final byte[] pngTemplate = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
            0, 0, 8, 3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26,
            -40, 102};
    public int gameTimer;
    public GameMidlet midlet;
    private Graphics graphics;
    public int viewX;
    public int viewY;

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
        glyphChars = new char[6];
        fontCharset = new char[6];
    }

    public GameScreen(GameMidlet midlet) throws IOException {
        // false leaves key events flowing to the usual key callbacks as well as the key state.
        super(false);
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.setCamera(0, 0, 240, 320);
        this.graphics = this.getGraphics();
        // keyCodes pairs index for index with keyMasks, 26 entries each, keyMasks[i] being 1 << i;
        // 48 to 57, 42 and 35 are the standard codes for 0 to 9, * and #.
        this.keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48, 35, 0};
        int[] keyMaskValues = new int[]{8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        this.playerTimeout = 100;
        this.midlet = midlet;
        // Six player slots; the parallel arrays below share the same index.
        this.players = new Player[6];
        this.playerIds = new short[6];
        this.looping = new boolean[6];
        this.playerAges = new short[6];
        this.streams = new InputStream[6];
        this.formats = new int[6];
        int[] shapes = new int[]{1, 1, 1, 1};
        this.commandHistory = new int[8];
        this.keyHistory = new int[8];
        this.pointPositions = new int[50];
        this.lastFrameTimes = new int[2];
        this.hiScores = new int[50];
        this.prevPositions = new int[100];
        this.pointBitDepths = new byte[25];
        this.layerData = new byte[5][];
        this.initialized = true;
        this.pathBounds = new int[4];
        // -1 marks no scene, no track, no pending choice and no parked command.
        this.currentScene = -1;
        this.currentTrack = -1;
        this.textTable = new String[13][];
        this.pendingChoice = -1;
        this.baseSpeed = -1;
        this.choiceIds = new int[6];
        this.buttonLabels = new String[2];
        this.playerScores = new int[2];
        this.cellData = new int[72];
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
        int rightHalf = angle > -90 && angle < 90 ? 1 : 0;
        int leftHalf = angle > 0 ? 1 : 0;
        int ratio;
        if (angle != 30 && angle != -30) {
            int _cos = cosFixed(angle);
            int _sin = sinFixed(angle);
            // ratio is sin over cos shifted up 16 bits, so when both share one scale 45 degrees
            // gives 65536 and the triangle legs come out equal.
            ratio = (_sin << 16) / _cos;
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
        int offsetX = leftHalf != 0 ? 0 : w - triWidth;
        int offsetY = rightHalf != 0 ? 0 : h - triHeight;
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
            if (leftHalf != 0) {
                g.fillRect(x + triWidth, y, w - triWidth, triHeight);
            } else {
                g.fillRect(x, y, w - triWidth, triHeight);
            }
        } else if (triHeight != h) {
            if (rightHalf != 0) {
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
                this.currentScene = GameMidlet.readSlot(26);
                // With no scene both values fall back to -3 and -8.
                gameState[11] = (this.currentScene < 0 ? 0 : GameMidlet.cellSizes[this.currentScene]) - 3;
                gameState[12] = (this.currentScene < 0 ? 0 : GameMidlet.cellSizes[this.currentScene]) - 8;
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
                this.charIndexes = GameMidlet.loadShortArray(16);
                this.labels = new String[this.charIndexes.length];

                // Each short packs two characters, high byte first
                for(int i = 0; i < this.charIndexes.length; ++i) {
                    char[] chars = new char[]{(char)((this.charIndexes[i] & 0xff00) >> 8), (char)(this.charIndexes[i] & 255)};
                    this.labels[i] = new String(chars);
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
                this.cycleIndex = 0;
                this.saveState();
                this.dirty2 = false;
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

    private void resetState(int id, int value) {
        this.running = false;
        this.cheatsFound = 0;
        if ((value & 0xf0000000) != 0) {
            // Only the top four bits count: 0x20000000 (536870912) turns vibration on, any other
            // nonzero top nibble turns it off, and zero leaves it unchanged.
            this.setVibrateOn((value & 0xf0000000) == 536870912);
        }
    }

    private boolean isKeyEnabled(int key) {
        // -4000 is allowed only above level 1 and 318 only while an advance is pending; every
        // other key is enabled.
        if (key == -4000) {
            return this.level > 1;
        } else {
            return key == 318 ? this.advancePending : true;
        }
    }

    private int handleCommand(int command) {
        // 440 empties the history, drops logoImage and resets paging and flags; 280 trims the
        // history to its first entry.
        if (command == 440 || command == 388 || command == 328 || command == 292 || command == 280) {
            this.setScreenFlags(8192);
            if (command == 440) {
                this.historyCount = 0;
                this.logoImage = null;
                this.pageOffset = 0;
                this.flags = 524288;
            } else if (command == 280) {
                this.historyCount = 1;
            }
        }

        this.baseSpeed = -1;
        // While dirty2 is set, 440, 280 and 328 are held back: the command is parked in baseSpeed,
        // loop 3 is started and -1 is returned without opening a menu. baseSpeed is cleared to -1
        // just above on every call.
        if (this.dirty2 && (command == 440 || command == 280 || command == 328)) {
            this.baseSpeed = command;
            this.startLoop(3);
            return -1;
        } else {
            // Labels 400 to 433 and info lines 353 to 358 are fetched once and kept.
            if (this.commandLabels == null) {
                this.commandLabels = new String[34];

                for(int i = 0; i <= 33; ++i) {
                    this.commandLabels[i] = this.getText(i + 400);
                }

                this.infoLines = new String[6];

                for(int i = 0; i < 6; ++i) {
                    this.infoLines[i] = this.getText(i + 353);
                }
            }

            this.clearCounters();
            // A command is pushed only when it differs from the top of the history, and 328 never
            // is; the history holds 8 entries.
            if (this.historyCount == 0 || command != this.commandHistory[this.historyCount - 1]) {
                if (command != 328) {
                    this.commandHistory[this.historyCount++] = command;
                }
            }

            this.currentMenu = command;
            this.menuData = this.loadMenuData(command);
            // menuData layout: [2] item count, [3] flags, four ints per item from index 4, then
            // two four-int softkey slots. With 3 items the slots start at 16 and 20. A slot is
            // applied only when its second int is nonzero.
            this.menuFlags = this.menuData[3];
            int slot = 4 + this.menuData[2] * 4;
            if (this.menuData[slot + 1] != 0) {
                this.setMenuSlot(this.menuData[slot + 0], this.menuData[slot + 1], this.menuData[slot + 2], this.menuData[slot + 3]);
            }

            slot += 4;
            if (this.menuData[slot + 1] != 0) {
                this.setMenuSlot(this.menuData[slot + 0], this.menuData[slot + 1], this.menuData[slot + 2], this.menuData[slot + 3]);
            }

            this.setVibrateOn(true);
            this.dirty = true;
            gameState[4] = 0;
            gameState[13] = 60;
            return command;
        }
    }

    private void setMenuSlot(int textId, int side, int arg, int action) {
        this.setVibrateOn(false);
        // Odd sides fill the first slot, even sides the second
        int pos = 4 + (1 - (side & 1)) * 4;
        this.counters2[pos++] = textId;
        this.counters2[pos++] = side;
        this.counters2[pos++] = arg;
        this.counters2[pos] = action;
        // counters2[2] counts the slots filled.
        this.counters2[2]++;
        this.animTimer = 10;
        // Side 2 owns button label 1 and every other side label 0; the text is looked up again
        // only when the id changes.
        int labelIndex = side == 2 ? 1 : 0;
        if (this.playerScores[labelIndex] != textId) {
            this.playerScores[labelIndex] = textId;
            this.buttonLabels[labelIndex] = this.getText(textId);
        }

    }

    private int[] loadMenuData(int menu) {
        int extra = 0;
        // codes[menu + 2] is the item count; size covers the four-int header, the items and both
        // softkey slots, so 3 items give 4 + 5 * 4 = 24 ints.
        int size = 4 + (this.codes[menu + 2] + 2) * 4;
        int addsLink = menu == 496 ? 1 : 0;
        boolean addsPair = menu == 164 || menu == 496;
        int addsSingle = menu == 164 ? 1 : 0;
        int addsList = menu == 72 ? 1 : 0;
        if (addsLink != 0) {
            ++extra;
        }

        if (addsPair) {
            extra += 2;
        }

        if (addsList != 0) {
            extra += 5;
        } else if (addsSingle != 0) {
            ++extra;
        }

        // Injected items go first and the original items and slots follow. Menu 496 gains 323, 306
        // and 307 (3 extra, 12 ints), 164 gains 306, 307 and 311, and 72 gains the five items 250
        // to 254. Each injected entry's second int stays 0 from allocation.
        int[] result = new int[size + extra * 4];
        if (extra == 0) {
            System.arraycopy(this.codes, menu, result, 0, size);
        } else {
            System.arraycopy(this.codes, menu, result, 0, 4);
            // Raising the count keeps the slot index 4 + count * 4 pointing past all items,
            // injected ones included.
            result[2] += extra;
            int pos = 4;
            int entry;
            if (addsLink != 0) {
                entry = pos + 0;
                result[entry] = 323;
                result[entry + 2] = 1;
                result[entry + 3] = 1073741829;
                pos += 4;
            }

            if (addsPair) {
                entry = pos + 0;
                result[entry] = 306;
                result[entry + 2] = 1;
                result[entry + 3] = 67109120;
                pos += 4;
                entry = pos + 0;
                result[entry] = 307;
                result[entry + 2] = 1;
                result[entry + 3] = 67109376;
                pos += 4;
            }

            if (addsSingle != 0) {
                entry = pos + 0;
                result[entry] = 311;
                result[entry + 2] = 1;
                result[entry + 3] = 262216;
                pos += 4;
            }

            if (addsList != 0) {
                for(int i = 0; i < 5; ++i) {
                    entry = pos + 0;
                    result[entry] = 250 + i;
                    result[entry + 2] = 1;
                    result[entry + 3] = 0x40000000 | 50 + i;
                    pos += 4;
                }
            }

            // size - 4 ints from menu + 4 are the original items and both softkey slots, placed
            // after the injected ones.
            System.arraycopy(this.codes, menu + 4, result, pos, size - 4);
            if (addsList != 0) {
                // For menu 72 the flags word is offset by currentLevel when one is set; otherwise
                // the first softkey slot's second int is cleared, so handleCommand skips that
                // slot.
                if (this.currentLevel != -1) {
                    result[3] += this.currentLevel;
                } else {
                    result[4 + result[2] * 4 + 1] = 0;
                }
            }
        }

        if (menu == 424 && this.level != 3) {
            // Menu 424 loses its second softkey slot unless level is 3.
            result[4 + (result[2] + 1) * 4 + 1] = 0;
        }

        return result;
    }

    private void showMessage(int command) {
        // Below 12 in gameState[18], a pause opens menu 132 and a dialog opens 116; from 12 up
        // only a dialog diverts, to 148. Otherwise the command runs as given.
        if (gameState[18] < 12) {
            if (inPause) {
                // 262584 is 0x40000 | 440, the same form the dialog branch builds from the
                // caller's command.
                this.flags = 262584;
                this.handleCommand(132);
                return;
            }

            if (inDialog) {
                this.flags = 0x40000 | command;
                this.handleCommand(116);
                return;
            }
        } else if (inDialog) {
            this.flags = 262584;
            this.handleCommand(148);
            return;
        }

        this.handleCommand(command);
    }

}
