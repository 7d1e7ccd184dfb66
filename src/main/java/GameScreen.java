/*
 * Runs a small full-screen game on a 128 by 128 MIDP canvas as one state machine: a worker thread
 * repeatedly paints, applies any requested state change, and sends each screen numbered messages
 * for entering, updating, painting, leaving, showing and hiding. Loading screens work through
 * lists of step codes one per frame, pulling sprites, string tables, sound and level records out
 * of packed resource files that are split into numbered parts and indexed by an offset table.
 * Level records are parsed into objects and level parameters, and the score, medal, timer,
 * floating score labels and camera are kept in static fields shared by the screens. Progress
 * (stars, money, cars) lives in one 24-byte record in the record store. Keys are buffered by the
 * event callbacks and advanced once per paint, so every screen sees the same press or release for
 * exactly one frame.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends Canvas implements LookupTable, Runnable
{
    /**
     * Set to the state being left on every transition in run(); the main menu checks it to decide
     * whether to restart music, and the help screen returns to it on the back key.
     */
    private static int previousState;
    private static int currentState;
    private static int pendingState; // Next state to transition to
    private static boolean stateChanged; // Has state change been requested?
    private static boolean firstFrame; // Is this the first frame of a new state?
    /**
     * Reset to zero on entering each state and incremented once per loop iteration.
     */
    public static int frameCount;
    /**
     * Milliseconds of frame time since the current state was entered, summed from frameDelta; the
     * splash screen leaves once this passes 2000.
     */
    private static int stateFrameCount;
    private static int overlayId1 = -1; // Left soft key label
    private static int overlayId2 = -1; // Right soft key label
    private static boolean overlayFlag = false;

    // Loading steps executed one per frame by updateState()
    private static int[] startupLoadSteps = {38, 37, 33, 6, 8, 0, 34, 39, 43};
    /**
     * Step codes used when returning to a menu; like the other lists they are interpreted by the
     * switch in updateState().
     */
    private static int[] menuLoadSteps = {22, 21, 20, 33, 6, 8, 0};
    /**
     * Besides driving the loader, this array is compared by reference in state 4 to decide whether
     * to draw the level briefing, so a copy with equal contents would not show it.
     */
    private static int[] levelLoadSteps = {23, 6, 45, 0, 142, 46, 0, 47};
    /**
     * The list the loading state is working through; cleared when state 4 or state 15 is entered
     * or left.
     */
    private static int[] loadSteps;
    /**
     * Shared target state: the loading screen enters it once all steps are done, and
     * applyMenuAction enters it when menuAction is 4.
     */
    private static int nextState;
    /**
     * Index of the next load step; state 16 reuses it as the first wrapped line shown on the
     * current page.
     */
    private static int stepIndex;
    private static int stepCount;
    private static boolean loadingStarted;
    private static boolean loadingDone;
    private static boolean loadingInterrupted;
    private static int loadStepFrames;

    /**
     * Entries are string ids of item labels; applyMenuInput dispatches on the same ids after
     * masking off flag bits.
     */
    private static int[] mainMenuItems = {9, 15, 13, 11, 57, 1046, 1043, 1047};
    private static int[] pauseMenuItems = {2056, 2057, 2058, 2060, 1040, 1042, 1047};
    private static int[] optionsMenuItems = {1040, 1042, 1044};
    /**
     * One remembered selection per menu slot passed to setMenu: slot 0 main menu, 2 options, 3
     * pause.
     */
    private static int[] savedMenuSelection = new int[10];
    private static int[] menuSource;
    /**
     * Working copy of the current menu, up to 20 entries; the low 28 bits hold the label string
     * id, bit 31 marks a disabled item that navigation skips, bit 30 makes the row draw the marker
     * image and redraw every frame, bit 29 switches the label to palette 2.
     */
    private static int[] menuItems = new int[20];
    private static int menuSelection;
    private static int menuScroll;
    private static int menuItemCount;
    private static int menuVisibleCount;
    /**
     * Deferred action consumed by applyMenuAction: 1 starts loading, 2 opens the dialog, 3 closes
     * it, 4 moves to nextState; it is reset to 0 after each call.
     */
    private static int menuAction;

    private static boolean dialogActive;
    /**
     * Set by run() when the dialog is confirmed; the owning state's update reads dialogMessageId
     * and dialogChoice, then clears it.
     */
    private static boolean dialogConfirmed;
    /**
     * 0 shows a plain message, 1 a yes/no question with two options.
     */
    private static int dialogType;
    private static int dialogMessageId;
    private static String dialogText;
    /**
     * 1 selects the first option (string 4), 0 the second (string 5); up and down keys toggle it
     * with (choice + 1) % 2.
     */
    private static int dialogChoice;
    private static boolean dialogFlag;
    private static int dialogHeight;
    private static int dialogDefaultChoice;

    /**
     * Save layout: byte 0 version (4), bytes 1-2 completedLevels little-endian, bytes 3-17 stars
     * per level, bytes 18-21 money little-endian, byte 22 ownedCars, byte 23 selectedCar.
     */
    private static byte[] saveData = new byte[24];
    private static int money;
    /**
     * Bit world * 5 + level is set once that level has been won; 15 levels fit in the 16 bits
     * saved.
     */
    private static int completedLevels = 0;
    /**
     * Sum of levelStars, recomputed by loadProgress; world and level locks compare against it.
     */
    private static int totalStars;
    private static byte[] levelStars = new byte[15];
    public static int selectedCar;
    /**
     * Bit n set when car n is owned; the value 1 after a reset means only car 0 is owned.
     */
    private static int ownedCars = 1;
    /**
     * totalStars * 100 / 45, so for example 30 stars shows 66.
     */
    private static int completionPercent = 0;

    private static boolean soundEnabled;
    private static int currentTrack;
    public static long trackStartTime;
    /**
     * Sixteen music tracks read by load step 39 and handed to the media player by playMusicTrack.
     */
    private static byte[][] soundData = new byte[16][];
    private static Player musicPlayer;

    private static boolean showingIntro = false;
    /**
     * While set, the gameplay update decrements countdownTimer and keeps input locked.
     */
    static boolean countdownActive = false;
    /**
     * Milliseconds left in the start countdown, lowered by a fixed 50 per update rather than by
     * frameDelta.
     */
    static int countdownTimer = 0;
    /**
     * Current medal: time modes start at 3 and drop as thresholds pass, score mode 3 starts at 1
     * and rises with the score; -1 means the last time limit has passed.
     */
    private static int medalLevel;
    private static int savedMedal;
    /**
     * Whole second last drawn on the HUD timer, compared each update to decide whether to redraw
     * it.
     */
    private static long lastShownSecond;
    /**
     * Dirty flags let the HUD redraw only the kill count, medal or timer that changed instead of
     * the whole top bar.
     */
    static boolean killCountDirty = false;
    private static boolean medalDirty = false;
    private static boolean timeDirty = false;

    // Key sequences for the cheats
    private static int[] cheatCode1 = {13, 15, 13, 15, 6};
    /**
     * Both sequences are matched against released virtual key indices by checkCheatCodes.
     */
    private static int[] cheatCode2 = {12, 8, 10, 10, 8};
    /**
     * Position reached in each cheat sequence; any other released key resets it to 0.
     */
    private static int cheatProgress1;
    private static int cheatProgress2;
    /**
     * Lets world and level select start entries whose star requirement is not yet met.
     */
    private static boolean cheatUnlocked;

    /**
     * The pause menu disables its checkpoint items while this is 0 or below.
     */
    static int checkpointCount = 0;
    /**
     * Win payout parts: [0] time, [1] bonus time, [2] combo, [3] kills, [4] retry penalty, [5]
     * total.
     */
    private static int[] scoreBreakdown = new int[6];
    /**
     * Stars needed to open each world.
     */
    private static int[] worldStarRequirements = {0, 10, 20};
    public static int selectedWorld;
    /**
     * Stars needed to open each level, indexed [world][level].
     */
    private static int[][] levelStarRequirements = {{0, 0, 4, 6, 8}, {10, 12, 14, 16, 18}, {20, 22, 24, 26, 28}};
    private static int selectedLevel;
    // Price followed by four stat values per car
    private static int[][] carTable = {{0, 2, 4, 6, 7}, {5000, 4, 2, 7, 6}, {10000, 4, 4, 6, 6}, {15000, 6, 5, 4, 4}};
    private static int shopCar;
    private static boolean newStarsEarned = false;
    /**
     * [0] and [1] are a fixed camera position, [3] the mode: 0 fixed, 1 following the player.
     */
    private static int[] cameraParams = new int[4];
    public static int cameraX;
    public static int cameraY;
    /**
     * Look-ahead offset of the camera in 8.8 fixed point; renderCamera adds it to the position
     * after shifting right by 8.
     */
    private static int cameraOffsetX = 0;
    private static int cameraOffsetY = 0;
    private static boolean isHidden;
    /**
     * Image drawn as the blinking new-level marker and beside flagged menu rows.
     */
    private static Image markerImage;
    /**
     * Sprites in fixed slots: 15 menu background, 16 splash, 17 the font, 18 world tiles, 19 icons
     * and medals, 20 floater icons, 0-14 gameplay graphics.
     */
    public static MenuFont[] sprites;
    public static LevelData playerObject;
    /**
     * Scratch text shared by several screens; each screen refills it on entry or repaint before
     * use.
     */
    private static String textBuffer;
    /**
     * Line layout from wrapText for textBuffer; element 0 is read as the wrapped line count by the
     * about screen.
     */
    private static short[] textLayout;
    /**
     * Requests a full repaint; set by many updates and cleared at the end of every paint.
     */
    private static boolean redrawAll;
    static int airTime;
    static long bonusTime;
    private static long savedBonusTime;
    static int killCount;
    private static int comboCount;
    private static int missCount;
    private static int hitCount;
    private static int score;
    /**
     * Snapshot written by backupScoreState and restored by startGame(false) when play resumes from
     * a checkpoint.
     */
    private static int savedKillCount;
    private static int savedComboCount;
    private static int savedMissCount;
    private static int savedHitCount;
    private static int savedScore;
    /**
     * Nine rows of 20 level parameters from load step 43, indexed world * 3 + level % 3, so levels
     * 3 and 4 of a world reuse the rows of levels 0 and 1.
     */
    private static short[][] levelInfo;
    /**
     * Copy of one levelInfo row: [0] game mode, [1]-[4] medal thresholds (seconds in time modes,
     * score in mode 3), [16] and [17] an optional camera start.
     */
    private static short[] levelParams = new short[20];
    private static String[] medalLabels;
    /**
     * Mode stored at level load; startGame(true) restores gameMode from it.
     */
    private static int levelMode;
    public static int gameMode;
    public static boolean levelWon;
    private static byte[] levelData;
    /**
     * Race time in milliseconds, advanced by frameDelta only while the car is running.
     */
    private static long elapsedTime;
    /**
     * Counted on each restart from a checkpoint; each one subtracts 100 from the payout.
     */
    private static int retryCount;
    public static int[] sharedBuffer = null;
    /**
     * Horizontal scroll of a too-wide selected menu label; the about screen reuses it as its page
     * count.
     */
    private static int textScroll;
    private static String popupText;
    /**
     * Remaining paints for popupText; it is cleared when this reaches zero.
     */
    private static int popupFrames;
    private static int floaterIndex = 0;
    /**
     * Five floating labels of seven ints: [0] type string id or -1 when free, [1] count, [2] row,
     * [3] y offset in pixels, [4] milliseconds left, [5] drawn width plus 3, [6] icon frame.
     */
    private static int[][] floaters = new int[5][7];
    private static String[] floaterTexts = new String[5];
    private static int floaterCount = 0;

    /**
     * Graphics of the paint in progress; screens draw through it, so it is only meaningful inside
     * paint().
     */
    public static Graphics graphics = null;
    private static Graphics screenGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean paused;
    /**
     * Below zero the run loop ends and the MIDlet is destroyed; startLoop only starts when it is
     * negative.
     */
    static int loopState;
    private static long lastFrameTime;
    private static long lastPaintTime;
    /**
     * Set after a resume so every screen does a full repaint, and checked by gameplay to open the
     * pause menu.
     */
    private static boolean forceRedraw;
    static int screenWidth = 128;
    static int screenHeight = 128;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * Target frame length in milliseconds for the run loop's sleep.
     */
    private static int frameDelay = 40;
    private long frameStart;
    /**
     * -1 paces frames with frameDelay, 0 only yields, a positive value sleeps that long; the
     * loading state uses 1 to run steps quickly.
     */
    private static int sleepOverride = -1;
    /**
     * Milliseconds between the two latest paints, clamped to 0..1000.
     */
    static int frameDelta;
    private static long lastTickTime;
    private static int totalTime;
    private static int totalFrames;
    static GameScreen instance;
    /**
     * Per virtual key, copied from keyBuffer each paint: positive is the number of frames held,
     * negative marks a release seen this frame.
     */
    private static byte[] keyStates;
    private static byte[] keyBuffer;
    /**
     * -9999 means no key is being tracked as held.
     */
    private static int lastKeyCode = -9999;
    /**
     * While positive, every paint clears all key states; Integer.MAX_VALUE blocks keys without
     * counting down.
     */
    static int keyBlockTime;
    /**
     * Maps key codes to virtual key indices; checked before gameKeyMap.
     */
    private static Hashtable keyMap;
    private static Hashtable gameKeyMap;
    private static int keyCount = 24;
    /**
     * Number of ratio steps in atanTable beyond entry 0.
     */
    private static int angleMapSize = 256;
    private static Random random;
    private static int[] sines;
    private static int[] atanTable;
    /**
     * With 256 steps per turn the derived angles are 64, 128, 192 and 256.
     */
    private static int angleSteps = 256;
    static final int quarterAngle = 90 * angleSteps / 360;
    static final int halfAngle = 180 * angleSteps / 360;
    private static int threeQuarterAngle = 270 * angleSteps / 360;
    static final int fullAngle = 360 * angleSteps / 360;

    private static InputStream resourceStream;
    private static boolean streamMarkSupported;
    private static String resourceName;
    private static int resourcePart;
    private static int resourcePartSize;
    /**
     * Start offsets of the records in a packed resource, read from the header of part 0.
     */
    private static int[] resourceOffsets;
    private static String requestedResource;
    private static InputStream altStream;
    /**
     * 1 reads files from the application jar, 3 reads from resourceBuffer in memory.
     */
    private static int resourceSource;
    private static byte[] resourceBuffer;
    private static int resourceBufferOffset;
    /**
     * Byte position of resourceStream within its current part, used to skip forward to a record.
     */
    private static int streamPosition;
    private static short resourceEntryCount;
    private static int lastReadByte;
    private static boolean readFlag;
    private static byte[][] cachedData;
    private static int bytesRead = 0;
    private static String encoding = "UTF-8";
    /**
     * Maps a string table id to the slot its record declared, or -1 when not loaded.
     */
    private static int[] stringTableSlots;
    private static byte[][] stringData;
    private static int[] stringCounts;
    private static int[][] stringOffsets;
    private static RecordStore recordStore;
    private static int fillColor;
    /**
     * A 256-pixel (16 by 16) tile of fillColor used by fillRectClipped.
     */
    private static int[] fillPixels;

    private static void setNextState(int nextStateId)
    {
        // The request takes effect in run() after the current frame's update; a second call in the
        // same frame replaces the first target.
        pendingState = nextStateId;
        stateChanged = true;
    }

    // Messages: 0 enter, 1 update, 2 paint, 3 leave, 4 shown, 5 hidden
    private void runState(int message)
    {
        // Exceptions from any screen are printed and swallowed, so one failing message does not
        // stop the run loop.
        try
        {
            switch (currentState)
            {
            // Boot state: allocates the sprite slots on entry and moves to the splash screen on
            // its first update.
            case 1:
            {
                if (message == 0)
                {
                    encoding = "UTF-8";
                    sprites = new MenuFont[22];
                    soundEnabled = false;
                    isHidden = false;
                }
                if (message == 1)
                {
                    setNextState(2);
                }
                if (message == 4)
                {
                    isHidden = false;
                }
                if (message == 5)
                {
                    isHidden = true;
                }
                return;
            }
            case 2:
            {
                if (message == 0)
                {
                    // Resource /1 stays open here so the first splash update can read its further
                    // records without reopening it.
                    loadResource("/1");
                    sprites[16] = loadSprite(0, 1, true, true);
                    redrawAll = true;
                }
                if (message == 1)
                {
                    // The splash stays until about two seconds of frame time have passed; the
                    // startup list then runs and ends in the sound question, state 3.
                    if (stateFrameCount > 2000)
                    {
                        loadSteps = startupLoadSteps;
                        nextState = 3;
                        setNextState(4);
                    }
                    else if (sprites[19] == null)
                    {
                        // These loads run only on the first update where sprites[19] is still
                        // empty; each resource is released before the next one is opened.
                        byte[] imageData = loadBytes(2);
                        markerImage = Image.createImage(imageData, 0, imageData.length);
                        sprites[19] = loadSprite(1, 7, true, true);
                        sprites[20] = loadSprite(3, 7, true, true);
                        releaseResource();
                        loadStringTable("/4", 0);
                        loadStringTable("/4", 1);
                        loadStringTable("/4", 2);
                        loadResource("/2");
                        sprites[17] = loadSprite(1, 2, true, false);
                        // Object 0 of /2 is the character map that the font sprite needs before it
                        // can draw text.
                        short[] charMap = (short[]) loadObject(0);
                        sprites[17].setCharMap(charMap);
                        releaseResource();
                    }
                }
                if (message == 2 && (redrawAll || forceRedraw))
                {
                    graphics.setColor(-16777216);
                    fillRect(graphics, 0, 0, 128, 128);
                    sprites[16].drawFrame(graphics, 0, 64, 64, 0, 0, 0);
                }
                if (message == 3)
                {
                    // The splash image is dropped on leaving to free memory.
                    sprites[16] = null;
                }
                return;
            }
            // Sound question: the update only runs once run() has closed the dialog, so it reads
            // the answer and moves straight to the title screen.
            case 3:
            {
                if (message == 0)
                {
                    setOverlay(-1, -1, false);
                    setMessageId(54, 1);
                    // Dialog 54 defaults to choice 1, so confirming without moving enables sound.
                    dialogActive = true;
                }
                if (message == 1)
                {
                    if (dialogConfirmed)
                    {
                        dialogConfirmed = false;
                        if (dialogMessageId == 54)
                        {
                            if (dialogChoice == 1)
                            {
                                soundEnabled = true;
                            }
                            else
                            {
                                soundEnabled = false;
                            }
                        }
                    }
                    setNextState(5);
                }
                if (message == 2)
                {
                    graphics.setColor(-16777216);
                    fillRect(graphics, 0, 0, 128, 128);
                }
                return;
            }
            // Loading screen: each update runs one step of loadSteps until all are done, then
            // enters nextState.
            case 4:
            {
                if (message == 0)
                {
                    stopMusic();
                    setOverlay(-1, -1, false);
                    loadingDone = false;
                    loadingStarted = true;
                    stepIndex = 0;
                    stepCount = loadSteps.length;
                    loadingInterrupted = false;
                    // A 1 ms sleep instead of frame pacing makes the steps run close together.
                    sleepOverride = 1;
                    if (loadSteps == levelLoadSteps)
                    {
                        textBuffer = getString(1027 + gameMode);
                        textLayout = sprites[17].wrapText(textBuffer, 116, false);
                    }
                }
                if (message == 3)
                {
                    sleepOverride = -1;
                    loadSteps = null;
                }
                if (message == 1)
                {
                    updateState();
                    // loadingStarted is cleared at once so the transition is requested only one
                    // time.
                    if (loadingStarted && loadingDone)
                    {
                        setNextState(nextState);
                        loadingStarted = false;
                        nextState = -1;
                    }
                }
                if (message == 2)
                {
                    resetClipRect(graphics, 0, 0, 128, 128);
                    if (redrawAll || forceRedraw)
                    {
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, 128, 128);
                        if (loadSteps == levelLoadSteps)
                        {
                            drawPanelAt(8);
                            sprites[17].drawString(graphics, getString(1034 + selectedWorld), 64, 8, 3);
                            int lineHeight = sprites[17].getFontHeight() + sprites[17].getLineSpacing();
                            sprites[17].drawString(graphics, getString(2050), 64, 26, 17);
                            sprites[17].drawWrapped(graphics, textBuffer, textLayout, 64, 26 + lineHeight * 5 / 2, 0, 999, 3, -1);
                            for (int i = 0; i < 3; i++)
                            {
                                sprites[19].drawFrame(graphics, i, 32, 26 + lineHeight * (4 + i) + 6, 0, 0, 0);
                                sprites[17].drawString(graphics, medalLabels[i + 1], 96, 26 + lineHeight * (4 + i), 17);
                            }
                        }
                        sprites[17].drawString(graphics, getString(1031), 125, 114, 40);
                    }
                    // Progress is (stepIndex + 1) / stepCount of the width; with 9 steps and
                    // stepIndex 4 the bar is 128 * 5 / 9 = 71 pixels.
                    int barWidth = 128 * (stepIndex + 1) / stepCount;
                    // After the last step stepIndex equals stepCount, giving 128 * 10 / 9 = 142,
                    // so the width is held to 128.
                    if (barWidth > 128)
                    {
                        barWidth = 128;
                    }
                    graphics.setColor(-16616025);
                    fillRect(graphics, 0, 117, barWidth, 9);
                }
                return;
            }
            // Title screen: a released key 5 or 11 opens the main menu.
            case 5:
            {
                if (message == 0)
                {
                    setOverlay(-1, -1, false);
                    playMusicTrack(0);
                }
                if (message == 1)
                {
                    int key = findReleasedKey();
                    if (key == 5 || key == 11)
                    {
                        setNextState(6);
                    }
                    // Redrawing on every update keeps the blinking prompt animated.
                    redrawAll = true;
                }
                if (message == 2)
                {
                    sprites[15].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    sprites[17].drawString(graphics, getString(59), 64, 118, 33);
                    // Bit 0x200 of the clock flips every 512 ms, so the prompt shows for half of
                    // each second.
                    if ((System.currentTimeMillis() & 0x200L) != 0L)
                    {
                        resetClipRect(graphics, 0, 0, 128, 128);
                        drawText(17, 1, getString(1032), 64, 93, 3);
                        return;
                    }
                }
                return;
            }
            // Main menu; which items appear depends on SoundManager's availability checks.
            case 6:
            {
                if (message == 0)
                {
                    setMenu(0, mainMenuItems, 4);
                    setOverlay(-1, 1024, false);
                    redrawAll = true;
                    // Music restarts only when arriving from a loading screen or from state 43,
                    // both of which stop it.
                    if (previousState == 4 || previousState == 43)
                    {
                        playMusicTrack(0);
                    }
                    if (!SoundManager.isScreenAvailable())
                    {
                        // 1610612747 is 0x6000000B: item 11 with bits 30 and 29 set, so it is
                        // drawn with the marker image and palette 2; replaceMenuItem then no
                        // longer matches the plain id 11.
                        removeMenuItem(11, true);
                    }
                    else
                    {
                        replaceMenuItem(11, 1610612747);
                    }
                    if (!SoundManager.isActionAvailable())
                    {
                        removeMenuItem(57, true);
                    }
                    else
                    {
                        // 536870969 is 0x20000000 + 57: item 57 drawn with palette 2.
                        replaceMenuItem(57, 536870969);
                    }
                }
                if (message == 3)
                {
                    savedMenuSelection[0] = menuSelection;
                }
                if (message == 1)
                {
                    if (dialogConfirmed)
                    {
                        dialogConfirmed = false;
                        // Confirming dialog 1045 with choice 1 sets loopState to -1, which ends
                        // the run loop and destroys the MIDlet.
                        if (dialogMessageId == 1045 && dialogChoice == 1)
                        {
                            loopState = -1;
                            return;
                        }
                    }
                    else
                    {
                        // Both calls read the same released key of this frame; the cheat check can
                        // itself queue a dialog through menuAction.
                        checkCheatCodes();
                        applyMenuInput();
                    }
                    // Applies whatever the menu input or cheat check queued this frame.
                    applyMenuAction(true);
                }
                if (message == 2)
                {
                    if (redrawAll || forceRedraw)
                    {
                        sprites[15].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                        resetClipRect(graphics, 0, 0, 128, 128);
                    }
                    // The menu is left undrawn while a dialog is up; paint draws the dialog box
                    // over this state.
                    if (!dialogActive)
                    {
                        drawMenuItems(74);
                        resetClipRect(graphics, 0, 0, 128, 128);
                        return;
                    }
                }
                return;
            }
            // Options menu: the sound item shows its off label when sound is disabled, and the
            // progress reset item only exists once some level is completed.
            case 8:
            {
                if (message == 0)
                {
                    setMenu(2, optionsMenuItems, 4);
                    if (!soundEnabled)
                    {
                        replaceMenuItem(1040, 1041);
                    }
                    setOverlay(1025, 1024, false);
                    if (completedLevels == 0)
                    {
                        removeMenuItem(1044, true);
                    }
                    redrawAll = true;
                }
                if (message == 3)
                {
                    savedMenuSelection[2] = menuSelection;
                }
                if (message == 1)
                {
                    if (dialogConfirmed)
                    {
                        dialogConfirmed = false;
                        // A yes to dialog 55 wipes saved progress and drops the reset item, since
                        // there is nothing left to reset.
                        if (dialogMessageId == 55 && dialogChoice == 1)
                        {
                            removeMenuItem(1044, true);
                            resetLevel();
                            menuSelection = 0;
                        }
                    }
                    else
                    {
                        int key = findReleasedKey();
                        // The back key leaves only when applyMenuInput did not consume the frame's
                        // key as a confirm.
                        if (!applyMenuInput() && key == 19)
                        {
                            menuAction = 4;
                            nextState = 6;
                        }
                    }
                    applyMenuAction(true);
                }
                if (message == 2 && (redrawAll || forceRedraw))
                {
                    graphics.setColor(-8890284);
                    fillRect(graphics, 0, 0, 128, 128);
                    if (!dialogActive)
                    {
                        drawPanelAt(8);
                        sprites[17].drawString(graphics, getString(1046), 64, 8, 3);
                        drawMenuItems(74);
                        resetClipRect(graphics, 0, 0, 128, 128);
                        return;
                    }
                }
                return;
            }
            // Help pages: ten pages cycled left and right, and the back key returns to whichever
            // state opened them.
            case 9:
            {
                if (message == 0)
                {
                    setOverlay(1025, -1, false);
                    redrawAll = true;
                    menuSelection = 0;
                }
                if (message == 1)
                {
                    int key = findReleasedKey();
                    if (key == 19)
                    {
                        setNextState(previousState);
                    }
                    else if (key != 10 && key != 3)
                    {
                        if (key == 12 || key == 4)
                        {
                            menuSelection = (menuSelection + 1) % 10;
                            redrawAll = true;
                        }
                    }
                    else
                    {
                        // Adding 9 is subtracting 1 modulo 10, so page 0 wraps to page 9.
                        menuSelection = (menuSelection + 9) % 10;
                        redrawAll = true;
                    }
                }
                if (message == 2 && (redrawAll || forceRedraw))
                {
                    graphics.setColor(-8890284);
                    fillRect(graphics, 0, 0, 128, 128);
                    drawPanelAt(8);
                    int titleId;
                    // Pages 7-9 show icon frame 4 + selection - 7 beside text 1070 + selection - 7
                    // in a narrower column; pages 0-6 use title 1055 + 2 * selection and the next
                    // id as body, so page 2 shows 1059 and 1060.
                    if (menuSelection >= 7)
                    {
                        titleId = 1069;
                        sprites[20].drawFrame(graphics, 4 + menuSelection - 6 - 1, 24, 64, 0, 0, 0);
                        textBuffer = getString(1070 + menuSelection - 6 - 1);
                        short[] layout = sprites[17].wrapText(textBuffer, 93, false);
                        sprites[17].drawWrapped(graphics, textBuffer, layout, 25, 64, 0, 999, 6, -1);
                    }
                    else
                    {
                        titleId = 1055 + (menuSelection << 1);
                        textBuffer = getString(titleId + 1);
                        textLayout = sprites[17].wrapText(textBuffer, 112, false);
                        sprites[17].drawWrapped(graphics, textBuffer, textLayout, 64, 67, 0, 999, 3, -1);
                    }
                    sprites[17].drawString(graphics, getString(titleId), 64, 8, 3);
                    sprites[19].drawFrame(graphics, 4, 6, 72, 0, 0, 0);
                    sprites[19].drawFrame(graphics, 3, 121, 72, 0, 0, 0);
                    sprites[17].drawString(graphics, new StringBuffer().append(menuSelection + 1).append("/").append(10).toString(), 64, 127, 33);
                }
                return;
            }
            // Pause menu opened from gameplay; it stops the music, which gameplay restarts on
            // entry only for a fresh start.
            case 12:
            {
                if (message == 0)
                {
                    stopMusic();
                    setMenu(3, pauseMenuItems, 4);
                    // The two checkpoint entries are disabled, not removed, so they stay visible
                    // but navigation skips them.
                    if (checkpointCount <= 0 || countdownActive || showingIntro)
                    {
                        removeMenuItem(2057, false);
                        removeMenuItem(2058, false);
                    }
                    if (!soundEnabled)
                    {
                        replaceMenuItem(1040, 1041);
                    }
                    if (pendingState <= 0 && !dialogConfirmed)
                    {
                        setOverlay(1025, 1024, false);
                    }
                    redrawAll = true;
                }
                if (message == 3)
                {
                    // Leaving for anything other than help resets the selection, so the next pause
                    // opens at the top, while returning from help keeps the place.
                    if (nextState != 9)
                    {
                        menuSelection = 0;
                    }
                    savedMenuSelection[3] = menuSelection;
                }
                if (message == 1)
                {
                    if (dialogConfirmed)
                    {
                        // On a yes answer dialogConfirmed stays set; the paint branch below then
                        // skips the menu and clears it instead.
                        if (dialogChoice == 0)
                        {
                            dialogConfirmed = false;
                        }
                        // 2084 returns to the main menu through a loading screen, 2083 rebuilds
                        // the level from scratch, 2085 restarts from the last checkpoint, 1045
                        // quits.
                        if (dialogMessageId == 2084 && dialogChoice == 1)
                        {
                            loadSteps = menuLoadSteps;
                            nextState = 6;
                            setNextState(4);
                            return;
                        }
                        if (dialogMessageId == 2083 && dialogChoice == 1)
                        {
                            startGame(true);
                            menuAction = 4;
                            nextState = 15;
                            return;
                        }
                        if (dialogMessageId == 2085 && dialogChoice == 1)
                        {
                            menuAction = 4;
                            nextState = 15;
                            startGame(false);
                            return;
                        }
                        if (dialogMessageId == 1045 && dialogChoice == 1)
                        {
                            loopState = -1;
                            return;
                        }
                    }
                    else
                    {
                        int key = findReleasedKey();
                        if (!applyMenuInput() && key == 19)
                        {
                            menuAction = 4;
                            nextState = 15;
                        }
                        applyMenuAction(true);
                    }
                }
                if (message == 2)
                {
                    if (pendingState <= 0 && !dialogConfirmed)
                    {
                        if (redrawAll || forceRedraw)
                        {
                            graphics.setColor(-8890284);
                            fillRect(graphics, 0, 0, 128, 128);
                        }
                        if (!dialogActive)
                        {
                            drawMenuItems(64);
                            resetClipRect(graphics, 0, 0, 128, 128);
                        }
                        return;
                    }
                    dialogConfirmed = false;
                }
                return;
            }
            // Gameplay: the HUD occupies the top 20 pixels and the level the rest; the timer,
            // medal and countdown are all advanced here.
            case 15:
            {
                if (message == 0)
                {
                    LevelData.inputLocked = false;
                    setOverlay(-1, -2, false);
                    loadSteps = null;
                    redrawAll = true;
                    // Only a fresh start shows the briefing overlay and restarts the world music;
                    // resuming from pause keeps the race state.
                    if (checkpointCount == 0 || showingIntro)
                    {
                        LevelData.inputLocked = true;
                        textBuffer = getString(1027 + gameMode);
                        textLayout = sprites[17].wrapText(textBuffer, 116, false);
                        playMusicTrack(1 + selectedWorld);
                        LevelData.setCameraBounds();
                    }
                }
                if (message == 1)
                {
                    int key = findReleasedKey();
                    checkCheatCodes();
                    // After a crash, confirm restarts from the last checkpoint.
                    if (LevelData.crashed && (key == 5 || key == 11))
                    {
                        startGame(false);
                    }
                    else if (key == 18 || forceRedraw && !isHidden)
                    {
                        isHidden = true;
                        setNextState(12);
                    }
                    // The clock only runs while the car is driving, not during the briefing, the
                    // countdown or after a crash.
                    if (!LevelData.crashed && !countdownActive && !showingIntro)
                    {
                        elapsedTime += frameDelta;
                        if (gameMode != 3)
                        {
                            timeDirty = elapsedTime / 1000L != lastShownSecond;
                            // The next limit is levelParams[4 - medalLevel]: medal 3 checks [1], 2
                            // checks [2], down to 0 checking [4]; with [1] at 45, the medal drops
                            // at 46 whole seconds.
                            if (medalLevel >= 0 && elapsedTime / 1000L > levelParams[4 - medalLevel])
                            {
                                medalDirty = true;
                                medalLevel--;
                            }
                        }
                        LevelData.inputLocked = false;
                    }
                    else
                    {
                        LevelData.inputLocked = true;
                    }
                    if (!countdownActive && !showingIntro)
                    {
                        LevelData.setCameraBounds();
                    }
                    else if (showingIntro && (key == 5 || key == 11))
                    {
                        showingIntro = false;
                        countdownActive = true;
                        countdownTimer = 3999;
                        playMusicTrack(9);
                    }
                    else if (countdownActive)
                    {
                        // A beep sounds each time the whole-second digit changes while above 999,
                        // for example 3000 to 2950; once the value drops below 1000 the start
                        // popup shows and play begins.
                        int seconds = countdownTimer / 1000;
                        countdownTimer -= 50;
                        if (seconds != countdownTimer / 1000 && countdownTimer > 999)
                        {
                            playMusicTrack(9);
                        }
                        if (countdownTimer / 1000 == 0)
                        {
                            showPopup(getString(2064));
                            playMusicTrack(10);
                            countdownActive = false;
                        }
                    }
                }
                if (message == 2)
                {
                    // HUD drawing is clipped to the top bar; the full bar is repainted only on a
                    // full redraw, which also marks every HUD part dirty.
                    resetClipRect(graphics, 0, 0, 128, 20);
                    sprites[17].setPalette(1);
                    if (redrawAll || forceRedraw)
                    {
                        graphics.setColor(-14535086);
                        fillRect(graphics, 0, 0, 128, 20);
                        sprites[7].drawFrame(graphics, 0, 0, 20, 0, 0, 0);
                        sprites[4].drawFrame(graphics, 0, 58, 6, 0, 0, 0);
                        if (gameMode == 3)
                        {
                            sprites[7].drawFrame(graphics, 12, 103, 10, 0, 0, 0);
                        }
                        else
                        {
                            sprites[7].drawFrame(graphics, 11, 103, 10, 0, 0, 0);
                        }
                        timeDirty = true;
                        medalDirty = true;
                        killCountDirty = true;
                        LevelData.shownNitroCount = -1;
                        lastShownSecond = -1;
                    }
                    // shownNitroCount is set to -1 on full redraws so the nitro frame is always
                    // drawn then.
                    if (LevelData.shownNitroCount != LevelData.nitroCount)
                    {
                        sprites[7].drawFrame(graphics, 1 + LevelData.nitroCount, 0, 20, 0, 0, 0);
                        LevelData.shownNitroCount = LevelData.nitroCount;
                    }
                    if (killCountDirty)
                    {
                        graphics.setColor(-14535086);
                        killCountDirty = false;
                        fillRect(graphics, 66, 2, 15, 10);
                        sprites[17].drawString(graphics, String.valueOf(killCount), 66, 7, 6);
                    }
                    if (timeDirty)
                    {
                        graphics.setColor(-14535086);
                        timeDirty = false;
                        fillRect(graphics, 103, 5, 25, 10);
                        if (gameMode == 3)
                        {
                            sprites[17].drawString(graphics, String.valueOf(score), 103, 10, 6);
                        }
                        else
                        {
                            lastShownSecond = elapsedTime / 1000L;
                            sprites[17].drawString(graphics, formatTime(elapsedTime), 103, 10, 6);
                        }
                    }
                    if (medalDirty)
                    {
                        // In mode 2 a medal below 0 means the last time limit passed, so the race
                        // ends through finishLevel instead of drawing a medal.
                        if (medalLevel < 0 && gameMode == 2)
                        {
                            finishLevel();
                        }
                        else
                        {
                            medalDirty = false;
                            if (medalLevel >= 0)
                            {
                                sprites[7].drawFrame(graphics, 7 + medalLevel, 29, 7, 0, 0, 0);
                                if (gameMode == 3 || medalLevel == 0 && gameMode == 2 || medalLevel > 0)
                                {
                                    sprites[17].drawString(graphics, medalLabels[medalLevel], 29, 7, 6);
                                }
                            }
                        }
                    }
                    // The rest of the paint is clipped to the play area below the HUD.
                    resetClipRect(graphics, 0, 20, 128, 108);
                    LevelData.drawSprites();
                    if (popupText != null)
                    {
                        sprites[17].setPalette(2);
                        sprites[17].drawString(graphics, popupText, 64, 30, 17);
                        sprites[17].setPalette(1);
                        // The popup counts down once per paint, so 15 paints of display.
                        if (--popupFrames <= 0)
                        {
                            popupText = null;
                        }
                    }
                    updateFloaters();
                    if (showingIntro)
                    {
                        graphics.setColor(0);
                        sprites[17].setPalette(1);
                        int lineHeight = sprites[17].getFontHeight() + sprites[17].getLineSpacing();
                        fillRect(graphics, 0, 25, 128, lineHeight * 7);
                        sprites[17].drawString(graphics, getString(2050), 64, 26, 17);
                        sprites[17].drawWrapped(graphics, textBuffer, textLayout, 64, 26 + lineHeight * 5 / 2, 0, 999, 3, -1);
                        for (int i = 0; i < 3; i++)
                        {
                            sprites[19].drawFrame(graphics, i, 32, 26 + lineHeight * (4 + i) + 6, 0, 0, 0);
                            sprites[17].drawString(graphics, medalLabels[i + 1], 96, 26 + lineHeight * (4 + i), 17);
                        }
                        graphics.setColor(0);
                        fillRect(graphics, 0, 103, 128, 14);
                        if ((System.currentTimeMillis() & 0x200L) != 0L)
                        {
                            drawText(17, 1, getString(1033), 64, 110, 3);
                        }
                    }
                    if (countdownActive)
                    {
                        sprites[17].setPalette(2);
                        sprites[17].drawString(graphics, String.valueOf(countdownTimer / 1000), 64, 30, 17);
                    }
                    if (LevelData.crashed)
                    {
                        sprites[17].setPalette(2);
                        sprites[17].drawString(graphics, getString(2053), 64, 64, 17);
                        if ((System.currentTimeMillis() & 0x200L) != 0L)
                        {
                            drawText(17, 2, getString(1033), 64, 110, 3);
                        }
                    }
                }
                if (message == 4)
                {
                    isHidden = false;
                }
                if (message == 5)
                {
                    isHidden = true;
                }
                return;
            }
            // About screen: string 53 with the MIDlet-Version property substituted for $0, wrapped
            // and shown seven lines per page.
            case 16:
            {
                if (message == 0)
                {
                    setOverlay(1025, -1, false);
                    String template = getString(53);
                    textBuffer = template;
                    String version = midlet.getAppProperty("MIDlet-Version");
                    textBuffer = formatString(template, new String[] {version});
                    textLayout = sprites[17].wrapText(textBuffer, 118, false);
                    stepIndex = 0;
                    // Page count rounds up: 16 lines give 16 / 7 = 2 plus 1, so 3 pages.
                    textScroll = textLayout[0] / 7 + (textLayout[0] % 7 != 0 ? 1 : 0);
                }
                if (message == 1)
                {
                    // Reacts on the first frame of a press rather than on release.
                    int key = findPressedKey();
                    if (key == 8 || key == 1)
                    {
                        stepIndex -= 7;
                        if (stepIndex < 0)
                        {
                            // Going back from page 0 jumps to the start of the last page: 16 lines
                            // give 16 - 2 = 14; with 14 lines that equals the count, so it steps
                            // back to 7.
                            stepIndex = textLayout[0] - textLayout[0] % 7;
                            if (stepIndex == textLayout[0])
                            {
                                stepIndex -= 7;
                            }
                        }
                        redrawAll = true;
                    }
                    else if (key == 14 || key == 2)
                    {
                        stepIndex += 7;
                        if (stepIndex >= textLayout[0])
                        {
                            stepIndex = 0;
                        }
                        redrawAll = true;
                    }
                    else if (key == 19)
                    {
                        newStarsEarned = false;
                        setNextState(6);
                    }
                }
                if (message == 2 && (redrawAll || forceRedraw))
                {
                    graphics.setColor(-8890284);
                    fillRect(graphics, 0, 0, 128, 128);
                    drawPanelAt(8);
                    sprites[17].drawString(graphics, getString(1043), 64, 8, 3);
                    sprites[17].setPalette(1);
                    sprites[17].drawString(graphics, new StringBuffer().append(stepIndex / 7 + 1).append("/").append(textScroll).toString(), 64, 127, 33);
                    sprites[17].drawWrapped(graphics, textBuffer, textLayout, 64, 66, stepIndex, 7, 3, -1);
                    sprites[19].drawFrame(graphics, 5, 64, 24, 0, 0, 0);
                    sprites[19].drawFrame(graphics, 6, 64, 108, 0, 0, 0);
                }
                return;
            }
            case 36:
                runLevelScreen(message);
                return;
            // Result text after a race: a win shows the level's own text and continues to the
            // score screen, a loss offers a retry (key 18) or the menu (key 19).
            case 37:
            {
                if (message == 0)
                {
                    if (levelWon)
                    {
                        setOverlay(-1, -1, false);
                        textBuffer = getString(2067 + selectedWorld * 5 + selectedLevel);
                    }
                    else
                    {
                        playMusicTrack(4);
                        setOverlay(7, 8, false);
                        textBuffer = getString(2048);
                    }
                    textLayout = sprites[17].wrapText(textBuffer, 126, false);
                }
                if (message == 1)
                {
                    int key = findReleasedKey();
                    if (levelWon)
                    {
                        if (key == 5 || key == 11)
                        {
                            setNextState(38);
                        }
                    }
                    else if (key == 18)
                    {
                        startGame(true);
                        setNextState(15);
                    }
                    else if (key == 19)
                    {
                        loadSteps = menuLoadSteps;
                        nextState = 6;
                        setNextState(4);
                    }
                }
                if (message == 2)
                {
                    if (redrawAll || forceRedraw)
                    {
                        graphics.setColor(-8890284);
                        fillRect(graphics, 0, 0, 128, 128);
                        drawPanelAt(8);
                        if (levelWon)
                        {
                            sprites[17].drawString(graphics, getString(1048), 64, 8, 3);
                        }
                        else
                        {
                            sprites[17].drawString(graphics, getString(1049), 64, 8, 3);
                        }
                        sprites[17].drawWrapped(graphics, textBuffer, textLayout, 64, 66, 0, 999, 3, -1);
                    }
                    // The prompt strip is cleared and redrawn every paint so it can blink without
                    // a full redraw.
                    if (levelWon)
                    {
                        graphics.setColor(-8890284);
                        fillRect(graphics, 0, 114, 128, 12);
                        if ((System.currentTimeMillis() & 0x200L) != 0L)
                        {
                            drawText(17, 1, getString(1033), 64, 124, 33);
                        }
                    }
                }
                if (message == 4)
                {
                    isHidden = false;
                }
                if (message == 5)
                {
                    isHidden = true;
                }
                return;
            }
            case 38:
                runScoreScreen(message);
                return;
            case 39:
                runOptionsScreen(message);
                return;
            // World select: three worlds wrap around; a locked world hides the right soft key
            // label and cannot be started.
            case 40:
            {
                if (message == 1)
                {
                    int key = findReleasedKey();
                    if (key == 19)
                    {
                        setNextState(6);
                    }
                    else if (key != 3 && key != 10)
                    {
                        if (key == 4 || key == 12)
                        {
                            selectedWorld = (selectedWorld + 1) % 3;
                            redrawAll = true;
                        }
                    }
                    else
                    {
                        if (--selectedWorld < 0)
                        {
                            selectedWorld = 2;
                        }
                        redrawAll = true;
                    }
                    if (totalStars < worldStarRequirements[selectedWorld] && !cheatUnlocked)
                    {
                        setOverlay(1025, -1, false);
                    }
                    else
                    {
                        setOverlay(1025, 1024, false);
                        if (key == 5 || key == 11 || key == 18)
                        {
                            playMusicTrack(8);
                            setNextState(41);
                        }
                    }
                }
                if (message == 2 && (redrawAll || forceRedraw))
                {
                    graphics.setColor(-8890284);
                    fillRect(graphics, 0, 0, 128, 128);
                    drawPanelAt(8);
                    sprites[17].drawString(graphics, getString(21), 64, 8, 3);
                    sprites[19].drawFrame(graphics, 4, 6, 58, 0, 0, 0);
                    sprites[19].drawFrame(graphics, 3, 121, 58, 0, 0, 0);
                    sprites[17].drawString(graphics, getString(1034 + selectedWorld), 64, 58, 3);
                    sprites[17].drawString(graphics, new StringBuffer().append(selectedWorld + 1).append("/3").toString(), 64, 127, 33);
                    drawPanelAt(108);
                    if (totalStars < worldStarRequirements[selectedWorld])
                    {
                        String template = getString(26);
                        String required = Integer.toString(worldStarRequirements[selectedWorld]);
                        textBuffer = formatString(template, new String[] {required});
                        sprites[17].measureString(textBuffer, null);
                        int textWidth = MenuFont.lastTextWidth;
                        sprites[17].measureString(getString(27), null);
                        int suffixWidth = MenuFont.lastTextWidth;
                        int starWidth = sprites[19].getFrameWidth(0);
                        // The locked message is centred as text, a 4-pixel gap, a star and the
                        // suffix; widths 60, 20 and 8 give x = 64 - 92 / 2 = 18, the star at 82
                        // and the suffix at 90.
                        int textX = 64 - (textWidth + suffixWidth + starWidth + 4) / 2;
                        sprites[17].drawString(graphics, textBuffer, textX, 108, 6);
                        int afterText = textX + textWidth;
                        sprites[19].drawFrame(graphics, 0, afterText + 4, 108, 0, 0, 0);
                        sprites[17].drawString(graphics, getString(27), afterText + (starWidth + 4), 108, 6);
                    }
                    else
                    {
                        String template = getString(28);
                        String percent = String.valueOf(completionPercent);
                        sprites[17].drawString(graphics, formatString(template, new String[] {percent}), 64, 108, 3);
                    }
                }
                if (message == 4)
                {
                    isHidden = false;
                }
                if (message == 5)
                {
                    isHidden = true;
                }
                return;
            }
            // Level select within the chosen world: five levels wrap around, and an unlocked one
            // starts loading.
            case 41:
            {
                if (message == 0)
                {
                    setOverlay(1025, 1024, false);
                }
                if (message == 1)
                {
                    int key = findReleasedKey();
                    if (key == 19)
                    {
                        setNextState(40);
                    }
                    else if (key != 3 && key != 10)
                    {
                        if (key == 4 || key == 12)
                        {
                            selectedLevel = (selectedLevel + 1) % 5;
                            redrawAll = true;
                        }
                    }
                    else
                    {
                        if (--selectedLevel < 0)
                        {
                            selectedLevel = 4;
                        }
                        redrawAll = true;
                    }
                    if (totalStars < levelStarRequirements[selectedWorld][selectedLevel] && !cheatUnlocked)
                    {
                        setOverlay(1025, -1, false);
                    }
                    else
                    {
                        setOverlay(1025, 1024, false);
                        if (key == 5 || key == 11 || key == 18)
                        {
                            nextState = 15;
                            loadSteps = levelLoadSteps;
                            // Level parameters are copied before loading so the loading screen can
                            // show the briefing and medal labels.
                            loadLevelData();
                            playMusicTrack(8);
                            setNextState(4);
                        }
                    }
                }
                if (message == 2)
                {
                    if (redrawAll || forceRedraw)
                    {
                        graphics.setColor(-8890284);
                        fillRect(graphics, 0, 0, 128, 128);
                        drawPanelAt(8);
                        sprites[17].drawString(graphics, getString(20), 64, 8, 3);
                        sprites[19].drawFrame(graphics, 4, 6, 58, 0, 0, 0);
                        sprites[19].drawFrame(graphics, 3, 121, 58, 0, 0, 0);
                        // The name id is 1036 plus the level's mode, plus 1 for level index 13;
                        // the second line is string 29 + world * 5 + level.
                        textBuffer = new StringBuffer()
                                .append(getString(1036 + levelInfo[selectedWorld * 3 + selectedLevel % 3][0] + (selectedWorld * 5 + selectedLevel == 13 ? 1 : 0)))
                                .append("\n").append(getString(29 + selectedWorld * 5 + selectedLevel)).toString();
                        short[] nameLayout = sprites[17].wrapText(textBuffer, 112, false);
                        sprites[17].drawWrapped(graphics, textBuffer, nameLayout, 64, 18, 0, 999, 17, -1);
                        textBuffer = getString(1027 + levelInfo[selectedWorld * 3 + selectedLevel % 3][0] + (selectedWorld * 5 + selectedLevel == 13 ? 1 : 0));
                        short[] modeLayout = sprites[17].wrapText(textBuffer, 112, false);
                        sprites[17].drawWrapped(graphics, textBuffer, modeLayout, 64, 58, 0, 999, 3, -1);
                        drawPanelAt(108);
                        sprites[17].drawString(graphics, new StringBuffer().append("$").append(formatNumber(money, 0)).toString(), 25, 108, 3);
                        sprites[17].drawString(graphics, String.valueOf(totalStars), 103, 108, 6);
                        sprites[19].drawFrame(graphics, 0, 97, 108, 0, 0, 0);
                        sprites[17].drawString(graphics, new StringBuffer().append(selectedLevel + 1).append("/5").toString(), 64, 127, 33);
                        if (totalStars < levelStarRequirements[selectedWorld][selectedLevel])
                        {
                            String template = getString(26);
                            String required = Integer.toString(levelStarRequirements[selectedWorld][selectedLevel]);
                            textBuffer = formatString(template, new String[] {required});
                            sprites[17].measureString(textBuffer, null);
                            int textWidth = MenuFont.lastTextWidth;
                            sprites[17].measureString(getString(27), null);
                            int suffixWidth = MenuFont.lastTextWidth;
                            int starWidth = sprites[19].getFrameWidth(0);
                            int textX = 64 - (textWidth + suffixWidth + starWidth + 4) / 2;
                            sprites[17].drawString(graphics, textBuffer, textX, 93, 6);
                            int afterText = textX + textWidth;
                            sprites[19].drawFrame(graphics, 0, afterText + 4, 93, 0, 0, 0);
                            sprites[17].drawString(graphics, getString(27), afterText + (starWidth + 4), 93, 6);
                            sprites[17].drawString(graphics, getString(25), 64, 82, 3);
                        }
                        else
                        {
                            sprites[17].drawString(graphics, getString(1034 + selectedWorld), 64, 93, 3);
                        }
                    }
                    if (totalStars >= levelStarRequirements[selectedWorld][selectedLevel])
                    {
                        // Uncompleted levels blink the marker image; completed ones show their
                        // star frame, or string 52 when no stars were won.
                        if ((completedLevels & 1 << selectedWorld * 5 + selectedLevel) == 0)
                        {
                            // Blinking marker for levels not yet completed
                            graphics.setColor(-8890284);
                            fillRect(graphics, 101, 21, 25, 10);
                            if ((System.currentTimeMillis() & 0x200L) != 0L)
                            {
                                graphics.drawImage(markerImage, 125, 21, 24);
                            }
                        }
                        else if (levelStars[selectedWorld * 5 + selectedLevel] == 0)
                        {
                            sprites[17].drawString(graphics, getString(52), 64, 82, 3);
                        }
                        else
                        {
                            sprites[19].drawFrame(graphics, 0 + levelStars[selectedWorld * 5 + selectedLevel] - 1, 64, 82, 0, 0, 0);
                        }
                    }
                }
                if (message == 4)
                {
                    isHidden = false;
                }
                if (message == 5)
                {
                    isHidden = true;
                }
                return;
            }
            // Shown after the score screen once all 45 stars are held and new ones were earned; it
            // continues to the about screen.
            case 42:
            {
                if (message == 0)
                {
                    setOverlay(-1, -1, false);
                    textBuffer = getString(2082);
                    textLayout = sprites[17].wrapText(textBuffer, 118, false);
                }
                if (message == 1)
                {
                    int key = findReleasedKey();
                    if (key == 5 || key == 11)
                    {
                        newStarsEarned = true;
                        loadSteps = menuLoadSteps;
                        nextState = 16;
                        setNextState(4);
                    }
                }
                if (message == 2)
                {
                    graphics.setColor(-8890284);
                    fillRect(graphics, 0, 0, 128, 128);
                    drawPanelAt(8);
                    sprites[17].drawString(graphics, getString(1048), 64, 8, 3);
                    sprites[17].drawWrapped(graphics, textBuffer, textLayout, 64, 64, 0, 999, 3, -1);
                    if ((System.currentTimeMillis() & 0x200L) != 0L)
                    {
                        drawText(17, 1, getString(1032), 64, 126, 33);
                        return;
                    }
                }
                return;
            }
            // Screen run by SoundManager; keys are translated to its command codes and a true
            // result returns to the main menu with item 3 preselected.
            case 43:
            {
                if (message == 0)
                {
                    setOverlay(-1, -1, false);
                    stopMusic();
                    SoundManager.open(getString(1031), 0);
                }
                if (message == 1)
                {
                    int key = findReleasedKey();
                    int command = 0;
                    switch (key)
                    {
                    case 1:
                    case 8:
                        command = 21;
                        break;
                    case 2:
                    case 14:
                        command = 32;
                        break;
                    case 3:
                    case 10:
                        command = 23;
                        break;
                    case 4:
                    case 12:
                        command = 24;
                        break;
                    case 5:
                    case 11:
                    case 18:
                        command = 25;
                        break;
                    case 19:
                        command = 26;
                        break;
                    default:
                        break;
                    }
                    if (SoundManager.handleKey(command))
                    {
                        setNextState(6);
                        savedMenuSelection[0] = 3;
                    }
                }
                if (message == 2)
                {
                    SoundManager.draw(graphics);
                }
                if (message == 4)
                {
                    SoundManager.setPaused(false);
                }
                if (message == 5)
                {
                    SoundManager.setPaused(true);
                }
                return;
            }
            default:
                break;
            }
            return;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * The first argument goes to overlayId2 and the second to overlayId1, so callers pass the
     * right label first.
     */
    private static void setOverlay(int id2, int id1, boolean flag)
    {
        overlayId1 = id1;
        overlayId2 = id2;
        overlayFlag = flag;
    }

    // Draws the soft key labels in the bottom corners
    private static void drawOverlay()
    {
        // Nothing is drawn until the font is loaded; -1 hides a label and -2 draws a small
        // triangle instead of text.
        if (sprites != null && sprites[17] != null)
        {
            sprites[17].setPalette(1);
            if (overlayId1 != -1)
            {
                if (overlayId1 == -2)
                {
                    graphics.setColor(16777215);
                    fillTriangle(graphics, 2, 118, 12, 118, 7, 126);
                }
                else
                {
                    sprites[17].drawString(graphics, getString(overlayId1), 1, 127, 36);
                }
            }
            if (overlayId2 != -1)
            {
                if (overlayId2 == -2)
                {
                    graphics.setColor(16777215);
                    fillTriangle(graphics, 118, 118, 126, 118, 123, 126);
                    return;
                }
                // overlayId1 is drawn anchored at the left edge and overlayId2 at the right edge
                // of the bottom line.
                sprites[17].drawString(graphics, getString(overlayId2), 127, 127, 40);
            }
        }
    }

    /**
     * Runs one step of loadSteps; a failing step is printed and still counted as done, so loading
     * never stalls.
     */
    private static void updateState()
    {
        try
        {
            switch (loadSteps[stepIndex])
            {
            case 0:
                releaseResource();
                break;
            case 6:
                loadResource("/7");
                break;
            // Only empty slots are loaded, so running this step again reuses sprites already in
            // memory.
            case 8:
                if (sprites[0] == null)
                {
                    sprites[0] = loadSprite(0, 255, true, true);
                }
                if (sprites[1] == null)
                {
                    sprites[1] = loadSprite(1, 255, true, true);
                }
                if (sprites[8] == null)
                {
                    sprites[8] = loadSprite(8, 255, false, false);
                }
                if (sprites[9] == null)
                {
                    sprites[9] = loadSprite(9, 255, true, true);
                }
                break;
            case 20:
                sprites[8] = null;
                break;
            case 21:
                TextRenderer.freeLayer(0);
                TextRenderer.freeLayer(1);
                break;
            case 22:
                LevelData.clearAll();
                playerObject = null;
                levelData = null;
                break;
            case 23:
                sprites[8] = null;
                sprites[15] = null;
                break;
            case 33:
                loadResource("/6");
                sprites[15] = loadSprite(0, 1, true, true);
                releaseResource();
                break;
            case 34:
                SoundManager.init(GloftMOTR.instance, instance, 128, 128);
                break;
            case 36:
                nextState = 5;
                nextState = 3;
                break;
            case 37:
                loadResource("/5");
                sines = (int[]) loadObject(0);
                loadObject(1);
                releaseResource();
                angleTable(0, 1);
                break;
            case 38:
            {
                // Saved data is used only when the record holds at least 24 bytes and starts with
                // version 4; otherwise progress is reset and written back.
                byte[] record = readRecord("Trail2D");
                if (record != null && record.length >= 24 && record[0] == 4)
                {
                    System.arraycopy(record, 0, saveData, 0, record.length);
                    loadProgress();
                    break;
                }
                resetLevel();
                break;
            }
            case 39:
                loadResource("/3");
                try
                {
                    // An exception ends the loop early and leaves the remaining tracks unloaded.
                    for (int i = 0; i < 16; i++)
                    {
                        soundData[i] = loadBytes(i);
                    }
                }
                catch (Exception exception)
                {
                }
                releaseResource();
                break;
            case 43:
                // Records in each level file are a 7-byte header (type byte and three shorts) plus
                // countFieldsDefault bytes; type 234 has a variable size from skipRecord.
                loadResource("/18");
                levelInfo = new short[9][20];
                try
                {
                    for (int level = 0; level < 9; level++)
                    {
                        byte[] data = loadBytes(level);
                        int pos = 0;
                        while (pos < data.length)
                        {
                            int type = data[pos] & 0xff;
                            if (type != 228)
                            {
                                if (type == 234)
                                {
                                    pos += 7 + skipRecord(data, pos + 7);
                                    continue;
                                }
                                pos += 7 + countFieldsDefault(type);
                                continue;
                            }
                            // Level description record
                            int start = pos;
                            pos += 7;
                            levelInfo[level][0] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][1] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][2] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][3] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][4] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][5] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][6] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][7] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][8] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][9] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][10] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][11] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][12] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][13] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][14] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][15] = readShort(data, pos);
                            pos += 2;
                            levelInfo[level][18] = readShort(data, pos);
                            // When [15] is 1 the header's second and third shorts, at start + 3
                            // and start + 5, become the camera start in [16] and [17].
                            if (levelInfo[level][15] == 1)
                            {
                                levelInfo[level][16] = readShort(data, start + 3);
                                levelInfo[level][17] = readShort(data, start + 5);
                            }
                            break;
                        }
                    }
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                releaseResource();
                break;
            case 45:
                for (int i = 0; i < 15; i++)
                {
                    if (sprites[i] == null)
                    {
                        if (i == 8)
                        {
                            // Only the palette bit of the selected car is cached for the car
                            // sprite, for example mask 4 for car 2.
                            sprites[i] = loadSprite(i, 1 << selectedCar, true, true);
                        }
                        else
                        {
                            sprites[i] = loadSprite(i, 1, true, true);
                        }
                    }
                }
                break;
            case 46:
                // Reads the world's tile sprite from the resource opened by step 142, then opens
                // the map file 9 + world * 3 + level % 3, so world 1 level 4 uses /13.
                sprites[18] = loadSprite(0 + selectedWorld, 255, true, true);
                releaseResource();
                loadResource(new StringBuffer().append("/").append(9 + selectedWorld * 3 + selectedLevel % 3).toString());
                TextRenderer.init(128, 108, 10, 10);
                TextRenderer.loadLayer(1, loadBytes(0), loadBytes(1), null, sprites[18], true, 16, 1, 1);
                TextRenderer.layers[1][16] = 0;
                TextRenderer.layers[1][17] = 20;
                TextRenderer.loadLayer(3, loadBytes(2), loadBytes(3), null, null, false, 16, 1, 1);
                break;
            case 47:
                LevelData.loadMarkers();
                loadResource("/18");
                levelData = loadBytes(selectedWorld * 3 + selectedLevel % 3);
                startGame(true);
                releaseResource();
                break;
            case 142:
                loadResource("/8");
                break;
            default:
                break;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // After the last step stepIndex equals stepCount and loadingDone stops further increments.
        if (!loadingDone)
        {
            stepIndex++;
            loadStepFrames = 0;
            if (stepIndex >= stepCount)
            {
                loadingDone = true;
            }
        }
    }

    /**
     * palettes is a bitmask; mask 255 caches the first eight palettes, and the loop stops at the
     * highest set bit or at the sprite's palette count.
     */
    private static MenuFont loadSprite(int index, int palettes, boolean cachePalettes, boolean cached)
    {
        MenuFont sprite = new MenuFont();
        sprite.load(loadBytes(index), 0);
        for (int palette = 0; palettes >> palette != 0 && palette < sprite.paletteCount; palette++)
        {
            if ((palettes >> palette & 1) != 0 && cachePalettes)
            {
                sprite.buildPaletteCache(palette, 0, -1, -1);
            }
        }
        if (cachePalettes && cached)
        {
            sprite.setCached(true);
        }
        return sprite;
    }

    // Number of parameters stored for an object type
    private static int countFieldsAlt(int type)
    {
        // startGame sizes each object's value array as 4 header slots plus this count; type 205's
        // ten values fill slots 4-13.
        switch (type)
        {
        case 203:
            return 2;
        case 204:
            return 2;
        case 205:
            return 10;
        case 207:
            return 6;
        case 209:
            return 2;
        case 210:
            return 2;
        case 225:
            return 6;
        case 230:
            return 3;
        case 232:
            return 3;
        case 233:
            return 12;
        case 234:
            return 7;
        case 236:
            return 1;
        case 240:
            return 11;
        case 241:
            return 4;
        default:
            return 0;
        }
    }

    // Number of data bytes following the record header for an object type
    private static int countFieldsDefault(int type)
    {
        // Sizes agree with the fields startGame reads, for example type 205: three bytes plus
        // seven shorts = 17, type 207: one byte, four shorts and one byte = 10.
        switch (type)
        {
        case 201:
            return 12;
        case 202:
            return 12;
        case 203:
            return 2;
        case 204:
            return 2;
        case 205:
            return 17;
        case 207:
            return 10;
        case 209:
            return 4;
        case 210:
            return 4;
        case 225:
            return 10;
        case 228:
            return 34;
        case 230:
            return 3;
        case 232:
            return 3;
        case 233:
            return 18;
        case 234:
            return 10;
        case 235:
            return 14;
        case 236:
            return 2;
        case 237:
            return 10;
        case 238:
            return 3;
        case 239:
            return 10;
        case 240:
            return 17;
        case 241:
            return 5;
        default:
            return 0;
        }
    }

    // Size of a variable length record
    private static int skipRecord(byte[] data, int offset)
    {
        // offset points just past the 7-byte header; the record holds 9 fixed bytes, a count byte,
        // then per item an id byte and LookupTable.table[id - 100] more bytes.
        int size = 9;
        int pos = offset + 9;
        short count = (short) (data[pos] & 0xff);
        pos++;
        size++;
        // With two items whose table entries are 1 and 3 the size is 9 + 1 + 2 + 4 = 16, which
        // startGame turns into 7 + 16 - 10 = 13 parameters.
        for (int i = 0; i < count; i++)
        {
            short id = (short) (data[pos] & 0xff);
            pos++;
            size++;
            size += LookupTable.table[id - 100];
            pos += LookupTable.table[id - 100];
        }
        return size;
    }

    private static void setMenu(int slot, int[] items, int visibleCount)
    {
        menuSource = items;
        menuItemCount = items.length;
        for (int i = 0; i < menuItemCount; i++)
        {
            menuItems[i] = items[i];
        }
        menuScroll = 0;
        menuVisibleCount = visibleCount;
        // A negative slot starts at the top; otherwise the remembered selection is restored and
        // scrolled into view, so with 4 visible rows a saved 5 gives scroll 2, showing items 2-5.
        menuSelection = slot < 0 ? 0 : savedMenuSelection[slot];
        if (menuSelection > menuItemCount)
        {
            menuSelection = 0;
        }
        if (menuSelection > menuVisibleCount - 1)
        {
            menuScroll = menuSelection - (menuVisibleCount - 1);
        }
    }

    // Disables an item, or removes it from the list when remove is set
    private static void removeMenuItem(int id, boolean remove)
    {
        boolean removed = false;
        for (int i = 0; i < menuItemCount; i++)
        {
            if (menuItems[i] == id)
            {
                // The entry is marked disabled first; when removing, this and each later entry is
                // overwritten by its successor, shifting the list down one.
                menuItems[i] |= 0x80000000;
                if (remove)
                {
                    removed = true;
                }
            }
            if (removed)
            {
                menuItems[i] = menuItems[i + 1];
            }
        }
        if (removed)
        {
            menuItemCount--;
            // The selection is pulled back into range and kept visible after the list shrinks.
            if (menuSelection > menuItemCount)
            {
                menuSelection = 0;
            }
            if (menuSelection > menuVisibleCount - 1)
            {
                menuScroll = menuSelection - (menuVisibleCount - 1);
            }
        }
    }

    private static void replaceMenuItem(int id, int newId)
    {
        // Only the first entry whose full value, flag bits included, equals id is changed.
        for (int i = 0; i < menuItemCount; i++)
        {
            if (menuItems[i] == id)
            {
                menuItems[i] = newId;
                return;
            }
        }
    }

    /**
     * Moves the selection on up and down keys and handles confirm; returns true only when a
     * confirm key was released, so callers can give the back key a meaning of their own.
     */
    private static boolean applyMenuInput()
    {
        int key = findReleasedKey();
        if (key == 1 || key == 8)
        {
            textScroll = 0;
            // The loop keeps stepping past disabled entries, so at least one enabled item must
            // exist; wrapping up from 0 in 8 items with 4 visible gives selection 7 and scroll 4.
            do
            {
                if (--menuSelection < menuScroll)
                {
                    menuScroll--;
                }
                if (menuSelection < 0)
                {
                    menuSelection = menuItemCount - 1;
                    menuScroll = 0 > menuItemCount - menuVisibleCount ? 0 : menuItemCount - menuVisibleCount;
                }
            } while ((menuItems[menuSelection] & 0x80000000) == Integer.MIN_VALUE);
            redrawAll = true;
        }
        if (key == 2 || key == 14)
        {
            textScroll = 0;
            do
            {
                if (++menuSelection > menuScroll + menuVisibleCount - 1)
                {
                    menuScroll++;
                }
                if (menuSelection == menuItemCount)
                {
                    menuSelection = 0;
                    menuScroll = 0;
                }
            } while ((menuItems[menuSelection] & 0x80000000) == Integer.MIN_VALUE);
            redrawAll = true;
        }
        if (key != 18 && key != 5 && key != 11)
        {
            return false;
        }
        // Dispatch uses the low 28 bits, so flagged and plain entries behave alike.
        if ((menuItems[menuSelection] & 0xfffffff) == 9)
        {
            // Picks the last of the first three levels of each world that is unlocked; with 12
            // stars index 4 (requirement 12) wins, giving world 1, level 1.
            for (int i = 8; i >= 0; i--)
            {
                if (levelStarRequirements[i / 3][i % 3] <= totalStars)
                {
                    selectedWorld = i / 3;
                    selectedLevel = i % 3;
                    break;
                }
            }
            menuAction = 1;
            nextState = 15;
            loadSteps = levelLoadSteps;
            loadLevelData();
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 11)
        {
            menuAction = 4;
            nextState = 43;
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 57)
        {
            stopMusic();
            SoundManager.runAction();
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 1044)
        {
            menuAction = 2;
            setMessageId(55, 0);
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 2056)
        {
            menuAction = 4;
            nextState = 15;
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 2057)
        {
            menuAction = 2;
            setMessageId(2085, 0);
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 2058)
        {
            menuAction = 2;
            setMessageId(2083, 0);
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 1046)
        {
            menuAction = 4;
            nextState = 8;
            savedMenuSelection[2] = 0;
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 1042)
        {
            menuAction = 4;
            nextState = 9;
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 2060)
        {
            menuAction = 2;
            setMessageId(2084, 0);
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 15)
        {
            menuAction = 4;
            nextState = 40;
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 13)
        {
            menuAction = 4;
            nextState = 39;
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 1043)
        {
            menuAction = 4;
            nextState = 16;
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 1047)
        {
            menuAction = 2;
            setMessageId(1045, 0);
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 1040)
        {
            soundEnabled = false;
            replaceMenuItem(1040, 1041);
            stopMusic();
        }
        else if ((menuItems[menuSelection] & 0xfffffff) == 1041)
        {
            soundEnabled = true;
            replaceMenuItem(1041, 1040);
        }
        // Every confirmed item plays the click track, which does nothing while sound is off.
        playMusicTrack(8);
        redrawAll = true;
        return true;
    }

    /**
     * Turns the queued menuAction into a state request or a dialog change, then clears it.
     */
    private static boolean applyMenuAction(boolean flag)
    {
        if (menuAction == 4)
        {
            setNextState(nextState);
        }
        else if (menuAction == 1)
        {
            setNextState(4);
        }
        else if (menuAction == 2)
        {
            dialogActive = true;
        }
        else if (menuAction == 3)
        {
            dialogActive = false;
        }
        menuAction = 0;
        return true;
    }

    private static void drawPanelAt(int y)
    {
        drawPanel(0, y, 128);
    }

    private static void drawPanel(int x, int y, int width)
    {
        // The panel is 17 pixels tall centred on y: a 15-row gradient from y - 7 to y + 7 with
        // edge lines at y - 8 and y + 8.
        int bottomColor = -12758677;
        int topColor = -14537412;
        fillGradient(graphics, x, y - 9 + 2, width, 15, topColor, bottomColor, 32);
        graphics.setColor(-7500403);
        int right = x + width - 1;
        int top = y - 9 + 1;
        drawLineClipped(graphics, x, top, right, top);
        int bottom = y + 9 - 1;
        drawLineClipped(graphics, x, bottom, right, bottom);
    }

    private static void drawMenuItems(int y)
    {
        // Rows are 18 pixels apart and the first sits (rows - 1) * 9 above y, centring the block;
        // y 74 with 4 rows gives 47, 65, 83 and 101.
        int itemY = y - ((menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount) - 1) * 9;
        if (menuItemCount > menuVisibleCount)
        {
            graphics.setColor(-1);
            drawArrow(64, itemY - 10, 0, 5);
        }
        for (int row = 0; row < (menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount); row++)
        {
            int index = (menuScroll + row) % menuItemCount;
            // Outside a full redraw, only flagged rows and the selected row are repainted, which
            // keeps the selected label scrolling.
            if (index >= 0 && (redrawAll || forceRedraw || (menuItems[index] & 0x40000000) == 1073741824 || row + menuScroll == menuSelection))
            {
                drawPanel(9, itemY, 110);
                String label = menuSource != null ? getString(menuItems[index] & 0xfffffff)
                        : new StringBuffer().append(getString(0)).append(" ").append(index + 1).toString();
                sprites[17].measureString(label.toUpperCase(), null);
                int labelWidth = MenuFont.lastTextWidth;
                if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE)
                {
                    // Disabled item
                    sprites[17].setPalette(2);
                }
                else if (row + menuScroll == menuSelection)
                {
                    sprites[19].drawFrame(graphics, 3, 3, itemY, 0, 0, 0);
                    sprites[17].setPalette(0);
                    if ((menuItems[index] & 0x20000000) == 536870912)
                    {
                        sprites[17].setPalette(2);
                    }
                }
                else
                {
                    sprites[17].setPalette(1);
                    if ((menuItems[index] & 0x20000000) == 536870912)
                    {
                        sprites[17].setPalette(2);
                    }
                }
                if ((menuItems[index] & 0x40000000) == 1073741824)
                {
                    SoundManager.drawImage(graphics, markerImage, 119, itemY - 3, 24);
                }
                if (labelWidth <= 110)
                {
                    sprites[17].drawString(graphics, label.toUpperCase(), 64, itemY, 3);
                }
                else
                {
                    // Labels that are too wide scroll inside the panel
                    resetClipRect(graphics, 9, 0, 110, 128);
                    sprites[17].drawString(graphics, label.toUpperCase(), 9 + (row + menuScroll == menuSelection ? textScroll : 0), itemY, 6);
                    // The selected wide label moves 2 pixels left per repaint and restarts at the
                    // right edge once it has fully left the panel.
                    if (row + menuScroll == menuSelection && (textScroll -= 2) < -labelWidth)
                    {
                        textScroll = 110;
                    }
                    resetClipRect(graphics, 0, 0, 128, 128);
                }
            }
            itemY += 18;
        }
        itemY -= 18;
        if (menuItemCount > menuVisibleCount)
        {
            graphics.setColor(-1);
            drawArrow(64, itemY + 10, 1, 5);
        }
    }

    // Display plain text
    private static void setMessage(String message)
    {
        // Plain messages get id -1, so no state's dialog handler matches them.
        dialogType = 0;
        dialogMessageId = -1;
        dialogText = message;
        textBuffer = sprites[17].wrapToWidth(dialogText, 98);
        sprites[17].measureString(textBuffer, null);
        dialogHeight = MenuFont.lastTextHeight + sprites[17].getLineSpacing();
        redrawAll = true;
    }

    // Display a localised yes/no question
    private static void setMessageId(int messageId, int defaultChoice)
    {
        dialogType = 1;
        dialogFlag = false;
        dialogMessageId = messageId;
        // Message 24 has the price of shopCar put in for $0, for example $10,000 for car 2.
        if (messageId == 24)
        {
            String template = getString(messageId);
            String price = new StringBuffer().append("$").append(formatNumber(carTable[shopCar][0], 0)).toString();
            dialogText = formatString(template, new String[] {price});
        }
        else
        {
            dialogText = getString(messageId);
        }
        dialogChoice = defaultChoice;
        dialogDefaultChoice = defaultChoice;
        textBuffer = sprites[17].wrapToWidth(dialogText, 98);
        sprites[17].measureString(textBuffer, null);
        dialogHeight = MenuFont.lastTextHeight + sprites[17].getLineSpacing();
        redrawAll = true;
    }

    /**
     * Wipes all saved progress: zeroes the buffer, marks car 0 as owned, loads the values and
     * writes them back.
     */
    private static void resetLevel()
    {
        for (int i = 0; i < 24; i++)
        {
            saveData[i] = 0;
        }
        saveData[22] = 1;
        loadProgress();
        saveProgress();
    }

    private static void saveProgress()
    {
        // Fields are written in the order of the layout described at saveData, ending at byte 23.
        int pos = writeByte(saveData, 0, (byte) 4);
        short levels = (short) completedLevels;
        saveData[pos++] = (byte) levels;
        saveData[pos++] = (byte) (levels >>> 8);
        for (int i = 0; i < 15; i++)
        {
            pos = writeByte(saveData, pos, levelStars[i]);
        }
        int amount = money;
        saveData[pos++] = (byte) amount;
        saveData[pos++] = (byte) (amount >>> 8);
        saveData[pos++] = (byte) (amount >>> 16);
        saveData[pos++] = (byte) (amount >>> 24);
        pos = writeByte(saveData, pos, (byte) ownedCars);
        writeByte(saveData, pos, (byte) selectedCar);
        byte[] copy = new byte[24];
        System.arraycopy(saveData, 0, copy, 0, copy.length);
        writeRecord("Trail2D", saveData, 0, saveData.length);
    }

    private static void loadProgress()
    {
        int pos = 1;
        // readShort sign-extends, which is harmless here because only the low 15 bits are used.
        completedLevels = readShort(saveData, 1);
        pos += 2;
        totalStars = 0;
        for (int i = 0; i < 15; i++)
        {
            levelStars[i] = saveData[pos];
            pos++;
            totalStars += levelStars[i];
        }
        // Money is rebuilt from four little-endian bytes, the inverse of saveProgress.
        money = saveData[pos] & 0xff | (saveData[pos + 1] & 0xff) << 8 | (saveData[pos + 2] & 0xff) << 16 | (saveData[pos + 3] & 0xff) << 24;
        pos += 4;
        ownedCars = saveData[pos];
        pos++;
        selectedCar = saveData[pos];
        completionPercent = 0;
        completionPercent = totalStars * 100 / 45;
    }

    private static void drawText(int sprite, int palette, String text, int x, int y, int anchor)
    {
        sprites[17].setPalette(palette);
        sprites[17].drawString(graphics, text, 64, y, anchor);
    }

    private static void drawArrow(int x, int y, int direction, int size)
    {
        // Directions 0 and 1 draw an up or down arrow from horizontal lines that shrink by one
        // pixel per side: widths 11, 9, 7, 5, 3, 1 around x 64; other directions draw vertical
        // lines instead.
        if (direction != 0 && direction != 1)
        {
            int lineX = 64;
            int top = y - 5;
            int bottom = y + 5;
            while (top <= bottom)
            {
                drawLineClipped(graphics, lineX, top, lineX, bottom);
                top++;
                bottom--;
                lineX += direction == 2 ? -1 : 1;
            }
        }
        else
        {
            int left = 59;
            int right = 69;
            int lineY = y;
            while (left <= right)
            {
                drawLineClipped(graphics, left, lineY, right, lineY);
                left++;
                right--;
                lineY += direction == 0 ? -1 : 1;
            }
        }
    }

    public static void playMusic(int track)
    {
        playMusicTrack(track);
    }

    private static void playMusicTrack(int track)
    {
        // Requests are ignored while sound is off or for ids outside 0..15.
        if (soundEnabled && track >= 0 && track < 16)
        {
            // 400 is the media API's Player.STARTED state.
            boolean playing = musicPlayer != null && musicPlayer.getState() == 400;
            // A new player replaces the old one when nothing is playing or when a track other than
            // 0 is current and differs; while track 0 plays, requests for other tracks leave it
            // playing.
            if (currentTrack != 0 && currentTrack != track || !playing)
            {
                try
                {
                    stopMusic();
                    musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[track]), "audio/midi");
                    // Each track plays once; failures to create or start the player are ignored.
                    musicPlayer.setLoopCount(1);
                    musicPlayer.start();
                    currentTrack = track;
                    trackStartTime = System.currentTimeMillis();
                }
                catch (Exception exception)
                {
                }
            }
        }
    }

    private static void stopMusic()
    {
        // -1 marks that no track is current, so the next request always starts a player.
        currentTrack = -1;
        if (musicPlayer != null)
        {
            try
            {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Produces MM:SS: 125000 ms is 125 s, giving 0 tens of minutes, 2 minutes and 05 seconds, so
     * "02:05".
     */
    private static String formatTime(long millis)
    {
        StringBuffer sb = new StringBuffer(5);
        long seconds = millis / 1000L;
        sb.append(seconds / 600L);
        seconds %= 600L;
        sb.append(seconds / 60L);
        seconds %= 60L;
        sb.append(':');
        sb.append(seconds / 10L);
        sb.append(seconds % 10L);
        return sb.toString();
    }

    private static void loadLevelData()
    {
        popupText = null;
        levelWon = false;
        medalLabels = new String[4];
        // Levels 3 and 4 of a world reuse the rows of levels 0 and 1 and are made harder below.
        System.arraycopy(levelInfo[selectedWorld * 3 + selectedLevel % 3], 0, levelParams, 0, levelParams.length);
        gameMode = levelParams[0];
        levelMode = gameMode;
        if (selectedLevel > 2)
        {
            // Score targets rise by 200, 150 and 100, while time limits drop by 30 seconds each,
            // so a 90-second limit becomes 60.
            if (gameMode == 3)
            {
                levelParams[1] += 200;
                levelParams[2] += 150;
                levelParams[3] += 100;
            }
            else
            {
                levelParams[1] -= 30;
                levelParams[2] -= 30;
                levelParams[3] -= 30;
                levelParams[4] -= 30;
            }
        }
        // Score mode fills three labels and leaves medalLabels[0] null; time modes format all four
        // limits.
        if (gameMode == 3)
        {
            medalLabels[3] = String.valueOf(levelParams[1]);
            medalLabels[2] = String.valueOf(levelParams[2]);
            medalLabels[1] = String.valueOf(levelParams[3]);
            return;
        }
        medalLabels[3] = formatTime(levelParams[1] * 1000L);
        medalLabels[2] = formatTime(levelParams[2] * 1000L);
        medalLabels[1] = formatTime(levelParams[3] * 1000L);
        medalLabels[0] = formatTime(levelParams[4] * 1000L);
    }

    private static boolean checkCheatCodes()
    {
        int key = findReleasedKey();
        // The first code only counts in gameplay and ends the race as a win; the second only
        // counts in the main menu.
        if (key == cheatCode1[cheatProgress1] && currentState == 15)
        {
            if (++cheatProgress1 == cheatCode1.length)
            {
                cheatProgress1 = 0;
                levelWon = true;
                setNextState(36);
                return true;
            }
        }
        else if (key != -1)
        {
            // Any other released key resets that sequence; a frame with no release leaves it.
            cheatProgress1 = 0;
        }
        if (key == cheatCode2[cheatProgress2] && currentState == 6)
        {
            if (++cheatProgress2 == cheatCode2.length)
            {
                cheatProgress2 = 0;
                cheatUnlocked = true;
                // Completing the second code unlocks every world and level, sets money and queues
                // a message dialog.
                money = 50000;
                menuAction = 2;
                setMessage("CHEATER");
                return true;
            }
        }
        else if (key != -1)
        {
            cheatProgress2 = 0;
        }
        return false;
    }

    private static void runLevelScreen(int message)
    {
        if (message == 0)
        {
            setOverlay(-1, -1, false);
            if (levelWon)
            {
                // Modes 1 and 2 take the fast and slow limits from the level's thresholds [1] and
                // [3]; other modes use 60 and 300 seconds.
                long fastTime = 60000L;
                long slowTime = 300000L;
                if (gameMode == 1 || gameMode == 2)
                {
                    fastTime = levelParams[1] * 1000L;
                    slowTime = levelParams[3] * 1000L;
                }
                if (elapsedTime <= fastTime)
                {
                    scoreBreakdown[0] = 2000;
                }
                else if (elapsedTime >= slowTime)
                {
                    scoreBreakdown[0] = 200;
                }
                else
                {
                    // The time payout falls linearly from 2000 to 200; with limits 60 s and 300 s,
                    // a 180 s run earns 2000 - 1800 * 120000 / 240000 = 1100.
                    scoreBreakdown[0] = (int) (2000 + -1800 * (elapsedTime - fastTime) / (slowTime - fastTime));
                }
                // Bonus time is rounded to whole seconds and paid 10 per second: 2600 ms gives 3
                // seconds, 30.
                scoreBreakdown[1] = (int) ((bonusTime + 500L) / 1000L * 10L);
                scoreBreakdown[2] = 20 * comboCount;
                scoreBreakdown[3] = 10 * killCount;
                scoreBreakdown[4] = -100 * retryCount;
                scoreBreakdown[5] = 0;
                for (int i = 0; i < 5; i++)
                {
                    scoreBreakdown[5] += scoreBreakdown[i];
                }
                // A negative total is shown as 0 and never taken from money.
                if (scoreBreakdown[5] > 0)
                {
                    money += scoreBreakdown[5];
                }
                else
                {
                    scoreBreakdown[5] = 0;
                }
                int levelIndex = selectedWorld * 5 + selectedLevel;
                // Only an improvement on the stored star count for the level is kept.
                if (levelStars[levelIndex] < medalLevel)
                {
                    levelStars[levelIndex] = (byte) medalLevel;
                }
                // Stars are counted before saving, because loadProgress recomputes totalStars from
                // the saved data.
                int previousStars = totalStars;
                completedLevels |= 1 << levelIndex;
                // Saving first and then loading updates totalStars and completionPercent from the
                // new save buffer.
                saveProgress();
                loadProgress();
                if (!newStarsEarned)
                {
                    newStarsEarned = totalStars != previousStars;
                }
                playMusicTrack(5);
            }
        }
        if (message == 1)
        {
            int key = findReleasedKey();
            if (key == 5 || key == 11)
            {
                setNextState(37);
            }
        }
        if (message == 2)
        {
            graphics.setColor(-8890284);
            fillRect(graphics, 0, 0, 128, 128);
            sprites[17].drawString(graphics, getString(1048), 64, 30, 17);
            playerObject.drawCar(64, 93, true);
            if ((System.currentTimeMillis() & 0x200L) != 0L)
            {
                drawText(17, 1, getString(1033), 64, 118, 33);
            }
        }
        if (message == 4)
        {
            isHidden = false;
        }
        if (message == 5)
        {
            isHidden = true;
        }
    }

    private static void runScoreScreen(int message)
    {
        if (message == 0)
        {
            setOverlay(-1, -1, false);
            // Selects the highest of all 15 levels whose requirement is met, so the level list
            // opens there; 12 stars gives index 6, world 1, level 1.
            for (int i = 14; i >= 0; i--)
            {
                if (levelStarRequirements[i / 5][i % 5] <= totalStars)
                {
                    selectedWorld = i / 5;
                    selectedLevel = i % 5;
                    break;
                }
            }
        }
        if (message == 1)
        {
            int key = findReleasedKey();
            if (key == 5 || key == 11)
            {
                // Only a run that completes all 45 stars with new stars shows the final screen;
                // otherwise the level list is reloaded.
                if (totalStars == 45 && newStarsEarned)
                {
                    setNextState(42);
                }
                else
                {
                    newStarsEarned = false;
                    loadSteps = menuLoadSteps;
                    nextState = 41;
                    setNextState(4);
                }
            }
        }
        if (message == 2)
        {
            graphics.setColor(-8890284);
            fillRect(graphics, 0, 0, 128, 128);
            drawPanelAt(8);
            sprites[17].drawString(graphics, getString(51), 32, 8, 3);
            if (medalLevel > 0)
            {
                sprites[19].drawFrame(graphics, 0 + medalLevel - 1, 96, 8, 0, 0, 0);
            }
            else
            {
                sprites[17].drawString(graphics, getString(52), 96, 8, 3);
            }
            int lineHeight = sprites[17].getFontHeight() + sprites[17].getLineSpacing();
            for (int i = 0; i < 6; i++)
            {
                sprites[17].drawString(graphics, getString(i + 45), 10, 18 + i * lineHeight, 20);
                int value = scoreBreakdown[i];
                String text;
                if (value == 0)
                {
                    text = "0";
                }
                else
                {
                    // Values are shown with a sign and the amount; the retry row is the one that
                    // can be negative.
                    boolean negative = value < 0;
                    if (value < 0)
                    {
                        value = -value;
                    }
                    String amount = formatNumber(value, 0);
                    text = negative ? new StringBuffer().append("- $ ").append(amount).toString()
                            : new StringBuffer().append("+ $ ").append(amount).toString();
                }
                sprites[17].drawString(graphics, text, 118, 18 + i * lineHeight, 24);
            }
            if ((System.currentTimeMillis() & 0x200L) != 0L)
            {
                drawText(17, 1, getString(1033), 64, 126, 33);
            }
        }
        if (message == 4)
        {
            isHidden = false;
        }
        if (message == 5)
        {
            isHidden = true;
        }
    }

    /**
     * Car shop: shopCar browses the four cars; an owned car becomes the selected one, an unowned
     * one asks to buy or reports too little money.
     */
    private static void runOptionsScreen(int message)
    {
        if (message == 0)
        {
            shopCar = selectedCar;
        }
        if (message == 1)
        {
            if (dialogConfirmed)
            {
                dialogConfirmed = false;
                // A yes buys the car: it becomes selected, is marked owned, its price is
                // subtracted and progress is saved.
                if (dialogMessageId == 24 && dialogChoice == 1)
                {
                    selectedCar = shopCar;
                    ownedCars |= 1 << shopCar;
                    money -= carTable[shopCar][0];
                    saveProgress();
                }
                redrawAll = true;
                // The right label depends on whether the browsed car is owned, matching the browse
                // branch below.
                if ((ownedCars & 1 << shopCar) != 0)
                {
                    setOverlay(1025, 1024, false);
                }
                else
                {
                    setOverlay(1025, 6, false);
                }
            }
            else
            {
                int key = findReleasedKey();
                if (key == 19)
                {
                    setNextState(6);
                }
                else if (key != 3 && key != 10)
                {
                    if (key == 4 || key == 12)
                    {
                        shopCar = (shopCar + 1) % 4;
                        redrawAll = true;
                    }
                }
                else
                {
                    if (--shopCar < 0)
                    {
                        shopCar = 3;
                    }
                    redrawAll = true;
                }
                if ((ownedCars & 1 << shopCar) != 0)
                {
                    setOverlay(1025, 1024, false);
                    if (key == 5 || key == 11 || key == 18)
                    {
                        selectedCar = shopCar;
                        setNextState(6);
                    }
                }
                else
                {
                    setOverlay(1025, 6, false);
                    if (key == 5 || key == 11 || key == 18)
                    {
                        if (money < carTable[shopCar][0])
                        {
                            setMessage(getString(23));
                        }
                        else
                        {
                            setMessageId(24, 0);
                        }
                        dialogActive = true;
                    }
                }
            }
        }
        if (message == 2 && (redrawAll || forceRedraw))
        {
            graphics.setColor(-8890284);
            fillRect(graphics, 0, 0, 128, 128);
            drawPanelAt(8);
            sprites[17].drawString(graphics, getString(13), 64, 8, 3);
            sprites[17].drawString(graphics, getString(1050 + shopCar), 64, 29, 3);
            sprites[19].drawFrame(graphics, 4, 6, 29, 0, 0, 0);
            sprites[19].drawFrame(graphics, 3, 121, 29, 0, 0, 0);
            // Stat bars comparing the selected car with the one shown
            for (int stat = 0; stat < 4; stat++)
            {
                int barX = 64;
                int barY = 59 + stat * 12;
                int currentValue = carTable[selectedCar][stat + 1];
                int shownValue = carTable[shopCar][stat + 1];
                sprites[17].drawString(graphics, getString(stat + 16), 64, barY, 10);
                // Each stat has 10 segments 2 pixels wide with an extra pixel before every odd
                // segment, so segments come in touching pairs.
                for (int step = 1; step <= 10; step++)
                {
                    if (step % 2 == 1)
                    {
                        barX++;
                    }
                    // Four colours compare the selected car with the browsed one: speed 4 against
                    // 6 shares segments 1-4, marks 5-6 as gained and leaves 7-10 empty.
                    if (step <= currentValue)
                    {
                        if (step > shownValue)
                        {
                            graphics.setColor(16711680);
                        }
                        else
                        {
                            graphics.setColor(3444981);
                        }
                    }
                    else if (step <= shownValue)
                    {
                        graphics.setColor(65280);
                    }
                    else
                    {
                        graphics.setColor(8421504);
                    }
                    fillRect(graphics, barX, barY - 2 + 1, 2, 4);
                    barX += 2;
                }
            }
            drawPanelAt(108);
            if ((ownedCars & 1 << shopCar) == 0)
            {
                String template = getString(56);
                String price = new StringBuffer().append("$").append(formatNumber(carTable[shopCar][0], 0)).toString();
                sprites[17].drawString(graphics, formatString(template, new String[] {price}), 120, 108, 10);
            }
            sprites[17].drawString(graphics, new StringBuffer().append("$").append(formatNumber(money, 0)).toString(), 8, 108, 6);
        }
        if (message == 4)
        {
            isHidden = false;
        }
        if (message == 5)
        {
            isHidden = true;
        }
    }

    /**
     * Mode 0 uses the fixed position; mode 1 follows the player's mass centre with a look-ahead
     * offset; both are then clamped and applied to layers 1 and 3.
     */
    public static void renderCamera()
    {
        switch (cameraParams[3])
        {
        case 0:
            cameraX = cameraParams[0];
            cameraY = cameraParams[1];
            break;
        case 1:
            if (playerObject != null && !LevelData.crashed)
            {
                int velocityX = LevelData.getVelocityX();
                int velocityY = LevelData.getVelocityY();
                // Look ahead in the direction of movement
                int targetX = Math.abs(velocityX * 70 / 7);
                int targetY = Math.abs(velocityY * 50 / 7);
                // Look-ahead is capped at 17920 and 12800, which are 70 and 50 pixels in 8.8 fixed
                // point.
                if (targetX > 17920)
                {
                    targetX = 17920;
                }
                if (targetY > 12800)
                {
                    targetY = 12800;
                }
                // Speeds within 256 either way give no look-ahead on that axis.
                if (velocityX < -256)
                {
                    targetX = -targetX;
                }
                else if (velocityX <= 256)
                {
                    targetX = 0;
                }
                if (velocityY < -256)
                {
                    targetY = -targetY;
                }
                else if (velocityY <= 256)
                {
                    targetY = 0;
                }
                // The offset moves by a third (x) or a fifth (y) of the gap, at most 512 per
                // frame, and not at all when that step is under 256; a gap of 17920 from 0 moves
                // 512, 2 pixels.
                int stepX = Math.abs(targetX - cameraOffsetX) / 3;
                if (stepX > 512)
                {
                    stepX = 512;
                }
                if (stepX >= 256)
                {
                    cameraOffsetX = GameUtil.approach(cameraOffsetX, stepX, targetX);
                }
                int stepY = Math.abs(targetY - cameraOffsetY) / 5;
                if (stepY > 512)
                {
                    stepY = 512;
                }
                if (stepY >= 256)
                {
                    cameraOffsetY = GameUtil.approach(cameraOffsetY, stepY, targetY);
                }
                // The player sits 64 pixels from the left and 94 from the top of the view, plus
                // the look-ahead.
                cameraX = (LevelData.massCenterX >> 8) - 64 + (cameraOffsetX >> 8);
                cameraY = (LevelData.massCenterY >> 8) - 94 + (cameraOffsetY >> 8);
            }
            break;
        default:
            break;
        }
        // Clamped against the extents held in fields 5 and 6 of layer 1 so the view stays inside
        // them.
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        else if (cameraX > TextRenderer.layers[1][5] - 128)
        {
            cameraX = TextRenderer.layers[1][5] - 128;
        }
        if (cameraY > TextRenderer.layers[1][6] - 128)
        {
            cameraY = TextRenderer.layers[1][6] - 128;
        }
        TextRenderer.setLayerPosition(1, cameraX, cameraY);
        TextRenderer.setLayerPosition(3, cameraX, cameraY);
    }

    GameScreen(Object midletObject, Object displayObject)
    {
        super();
        instance = this;
        // -1 lets startLoop start the thread; painting stays true so paint does nothing until
        // run() begins.
        loopState = -1;
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        applyFullScreen();

        // Map key codes to the game's virtual keys
        gameKeyMap = new Hashtable();
        keyMap = new Hashtable();
        // Characters map to virtual key indices; the soft key codes -6 and -7 become 18 and 19.
        keyMap.put(new Integer('0'), new Integer(6));
        keyMap.put(new Integer('1'), new Integer(7));
        keyMap.put(new Integer('2'), new Integer(1));
        keyMap.put(new Integer('3'), new Integer(9));
        keyMap.put(new Integer('4'), new Integer(3));
        keyMap.put(new Integer('5'), new Integer(5));
        keyMap.put(new Integer('6'), new Integer(4));
        keyMap.put(new Integer('7'), new Integer(13));
        keyMap.put(new Integer('8'), new Integer(2));
        keyMap.put(new Integer('9'), new Integer(15));
        keyMap.put(new Integer('#'), new Integer(17));
        keyMap.put(new Integer('*'), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        gameKeyMap.put(new Integer(-5), new Integer(5));
        gameKeyMap.put(new Integer(-1), new Integer(1));
        gameKeyMap.put(new Integer(-2), new Integer(2));
        gameKeyMap.put(new Integer(-3), new Integer(3));
        gameKeyMap.put(new Integer(-4), new Integer(4));
        lastTickTime = System.currentTimeMillis();
        frameStart = lastTickTime;

        // These calls remap '2', '4', '6', '8' and '5' to 8, 10, 12, 14 and 11, replacing the
        // entries above, so screens test pairs such as 1 or 8 and 5 or 11.
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);

        // Startup values
        currentState = 1;
        previousState = -1;
        pendingState = -1;
        stateChanged = false;
        firstFrame = true;
        frameCount = 0;
        stateFrameCount = 0;
    }

    public final void hideNotify()
    {
        // Hiding pauses the loop, pauses the SoundManager screen when it is shown, stops music and
        // sends message 5 to the state.
        pauseGame();
        if (currentState == 43)
        {
            SoundManager.setPaused(true);
        }
        stopMusic();
        runState(5);
    }

    public final void showNotify()
    {
        resumeGame();
        redrawAll = true;
        runState(4);
        if (dialogActive && dialogType == 1)
        {
            // A yes/no dialog returns to its default answer after the app was hidden.
            dialogChoice = dialogDefaultChoice;
        }
    }

    /**
     * Length of the vector (x, y) from its angle: divides by whichever of cos and sin is larger in
     * magnitude, which avoids dividing by a value near zero.
     */
    public static int vectorLength(int x, int y)
    {
        int angle = angleTable(x, y);
        int cos = sinTable(quarterAngle - angle);
        int sin = sinTable(angle);
        if (Math.abs(cos) >= Math.abs(sin))
        {
            return (y << 8) / cos;
        }
        return (x << 8) / sin;
    }

    public static void backupScoreState()
    {
        // Taken when a checkpoint is reached, so startGame(false) can restore the counters to this
        // point.
        savedKillCount = killCount;
        savedScore = score;
        savedComboCount = comboCount;
        savedMissCount = missCount;
        savedHitCount = hitCount;
        savedBonusTime = bonusTime;
        if (gameMode == 3)
        {
            savedMedal = medalLevel;
        }
    }

    public static void showPopup(String text)
    {
        // The text shows for 15 paints of gameplay.
        popupText = text;
        popupFrames = 15;
    }

    public static void finishLevel()
    {
        // Score mode awards by score, falling back through the three targets, and loses below the
        // lowest; time modes award by time against [1]-[3].
        medalLevel = 0;
        levelWon = true;
        if (gameMode == 3)
        {
            if (score >= levelParams[1])
            {
                medalLevel = 3;
            }
            else if (score >= levelParams[2])
            {
                medalLevel = 2;
            }
            else if (score >= levelParams[3])
            {
                medalLevel = 1;
            }
            else
            {
                levelWon = false;
            }
        }
        else if (elapsedTime <= levelParams[1] * 1000)
        {
            medalLevel = 3;
        }
        else if (elapsedTime <= levelParams[2] * 1000)
        {
            medalLevel = 2;
        }
        else if (elapsedTime <= levelParams[3] * 1000)
        {
            medalLevel = 1;
        }
        else if (elapsedTime > levelParams[4] * 1000 && gameMode == 2)
        {
            levelWon = false;
        }
        // A win goes to the results state 36, a loss to state 37.
        if (levelWon)
        {
            setNextState(36);
            return;
        }
        setNextState(37);
    }

    /**
     * true starts the level over and rebuilds every object from levelData; false restores the
     * checkpoint snapshot and resets objects in place.
     */
    private static void startGame(boolean restart)
    {
        airTime = 0;
        redrawAll = true;
        floaterCount = 0;
        for (int i = 0; i < 5; i++)
        {
            clearFloater(i);
        }
        popupText = null;
        if (restart)
        {
            LevelData.previousSection = -1;
            countdownTimer = -1;
            gameMode = levelMode;
            elapsedTime = 0L;
            retryCount = 0;
            checkpointCount = 0;
            savedKillCount = 0;
            killCount = 0;
            savedScore = 0;
            score = 0;
            savedComboCount = 0;
            comboCount = 0;
            savedMissCount = 0;
            missCount = 0;
            savedHitCount = 0;
            hitCount = 0;
            savedBonusTime = 0L;
            bonusTime = 0L;
            if (gameMode == 3)
            {
                medalLevel = 1;
            }
            else
            {
                medalLevel = 3;
            }
        }
        else
        {
            // Each checkpoint restart counts as a retry and costs 100 in the payout.
            retryCount++;
            killCount = savedKillCount;
            score = savedScore;
            comboCount = savedComboCount;
            missCount = savedMissCount;
            hitCount = savedHitCount;
            bonusTime = savedBonusTime;
            if (gameMode == 3)
            {
                medalLevel = savedMedal;
            }
        }
        if (!restart)
        {
            // Restart from the last checkpoint
            LevelData next;
            for (LevelData object = LevelData.lists[0]; object != null; object = next)
            {
                next = object.next;
                // Objects of type 207 keep their state across the restart; all others are reset to
                // their creation parameters.
                if (object.type != 207)
                {
                    object.clearFlags();
                    object.setup(object.type, object.params);
                }
                // Objects collected before the current checkpoint get flags 16 and 512 again, so
                // they stay hidden; those collected after it come back.
                if ((object.type == 203 || object.type == 204 || object.type == 234 || object.type == 202) && object.hitSection >= 0
                        && object.hitSection != LevelData.sectionIndex)
                {
                    object.setFlag(16);
                    object.setFlag(512);
                }
            }
            LevelData checkpoint = LevelData.findById(LevelData.sectionIndex);
            if (checkpoint != null)
            {
                // The player is placed at the checkpoint's position, offset by 28 on y.
                playerObject.placeAt(checkpoint.posX, checkpoint.posY + 28);
            }
        }
        else
        {
            LevelData.clearAll();
            byte[] data = levelData;
            if (gameMode == 3)
            {
                medalLevel = 1;
            }
            else if (gameMode == 2)
            {
                medalLevel = 3;
            }
            showingIntro = true;
            countdownActive = false;
            try
            {
                int[] defaults = new int[5];
                // Objects 13 and 21 are created before the level records with zero parameters.
                LevelData.create(13, defaults);
                cameraParams[3] = 1;
                LevelData.create(21, defaults);
                int pos = 0;
                // Create the level objects from their records
                while (pos < data.length)
                {
                    // Each record starts with a type byte and three shorts in values[1..3]; the
                    // type then decides which fields follow, and unknown types skip
                    // countFieldsDefault bytes.
                    int type = data[pos] & 0xff;
                    int paramCount;
                    if (type == 234)
                    {
                        paramCount = countFieldsAlt(type) + (skipRecord(data, pos + 7) - countFieldsDefault(type));
                    }
                    else
                    {
                        paramCount = countFieldsAlt(type);
                    }
                    int[] values = new int[paramCount + 4];
                    values[0] = data[pos] & 0xff;
                    pos++;
                    values[1] = readShort(data, pos);
                    pos += 2;
                    values[2] = readShort(data, pos);
                    pos += 2;
                    values[3] = readShort(data, pos);
                    pos += 2;
                    switch (type)
                    {
                    case 203:
                    case 204:
                        values[4] = data[pos] & 0xff;
                        pos++;
                        values[5] = data[pos] & 0xff;
                        pos++;
                        break;
                    case 205:
                        values[4] = data[pos] & 0xff;
                        pos++;
                        values[5] = data[pos] & 0xff;
                        pos++;
                        values[6] = data[pos] & 0xff;
                        pos++;
                        values[7] = readShort(data, pos);
                        pos += 2;
                        values[8] = readShort(data, pos);
                        pos += 2;
                        values[9] = readShort(data, pos);
                        pos += 2;
                        values[10] = readShort(data, pos);
                        pos += 2;
                        values[11] = readShort(data, pos);
                        pos += 2;
                        values[12] = readShort(data, pos);
                        pos += 2;
                        // The last short is scaled to 8-bit fixed point divided by 20: 100 becomes
                        // 25600 / 20 = 1280.
                        values[13] = (readShort(data, pos) << 8) / 20;
                        pos += 2;
                        break;
                    case 207:
                    case 225:
                        values[4] = data[pos] & 0xff;
                        pos++;
                        values[5] = readShort(data, pos);
                        pos += 2;
                        values[6] = readShort(data, pos);
                        pos += 2;
                        values[7] = readShort(data, pos);
                        pos += 2;
                        values[8] = readShort(data, pos);
                        pos += 2;
                        values[9] = data[pos] & 0xff;
                        pos++;
                        break;
                    case 209:
                    case 210:
                        values[4] = readShort(data, pos);
                        pos += 2;
                        values[5] = readShort(data, pos);
                        pos += 2;
                        if (type == 209)
                        {
                            // For type 209 values 3 and 4 are moved 9999 apart in opposite
                            // directions.
                            values[3] -= 9999;
                            values[4] += 9999;
                        }
                        break;
                    case 230:
                        // The first data byte goes to values[6], the next two to values[4] and
                        // values[5].
                        values[6] = data[pos] & 0xff;
                        pos++;
                        values[4] = data[pos] & 0xff;
                        pos++;
                        values[5] = data[pos] & 0xff;
                        pos++;
                        break;
                    case 233:
                        values[4] = data[pos] & 0xff;
                        pos++;
                        values[5] = data[pos] & 0xff;
                        pos++;
                        values[6] = data[pos] & 0xff;
                        pos++;
                        values[7] = data[pos] & 0xff;
                        pos++;
                        values[8] = data[pos] & 0xff;
                        pos++;
                        values[9] = readShort(data, pos);
                        pos += 2;
                        values[10] = readShort(data, pos);
                        pos += 2;
                        values[11] = data[pos] & 0xff;
                        pos++;
                        values[12] = readShort(data, pos);
                        pos += 2;
                        values[13] = readShort(data, pos);
                        pos += 2;
                        values[14] = readShort(data, pos);
                        pos += 2;
                        values[15] = readShort(data, pos) * 1000;
                        pos += 2;
                        break;
                    case 234:
                    {
                        values[4] = readShort(data, pos);
                        pos += 2;
                        values[5] = readShort(data, pos);
                        pos += 2;
                        values[6] = readShort(data, pos);
                        pos += 2;
                        values[7] = data[pos] & 0xff;
                        pos++;
                        values[8] = data[pos] & 0xff;
                        pos++;
                        values[9] = data[pos] & 0xff;
                        pos++;
                        values[10] = data[pos] & 0xff;
                        pos++;
                        int slot = 1;
                        // Each item's id and its LookupTable.table[id - 100] data bytes fill slots
                        // 11 upward, matching the count worked out by skipRecord.
                        for (int item = 0; item < values[10]; item++)
                        {
                            int id = data[pos] & 0xff;
                            values[slot + 10] = id;
                            pos++;
                            slot++;
                            for (int j = 0; j < LookupTable.table[id - 100]; j++)
                            {
                                values[slot + 10] = data[pos] & 0xff;
                                pos++;
                                slot++;
                            }
                        }
                        break;
                    }
                    case 236:
                        values[4] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 240:
                        values[4] = data[pos] & 0xff;
                        pos++;
                        values[5] = data[pos] & 0xff;
                        pos++;
                        values[6] = data[pos] & 0xff;
                        pos++;
                        values[7] = readShort(data, pos);
                        pos += 2;
                        values[8] = readShort(data, pos);
                        pos += 2;
                        values[9] = readShort(data, pos);
                        pos += 2;
                        values[10] = readShort(data, pos);
                        pos += 2;
                        values[11] = readShort(data, pos) * 1000;
                        pos += 2;
                        values[12] = readShort(data, pos) * 1000;
                        pos += 2;
                        values[13] = data[pos] & 0xff;
                        pos++;
                        values[14] = data[pos] & 0xff;
                        pos++;
                        break;
                    case 241:
                        values[4] = data[pos] & 0xff;
                        pos++;
                        values[5] = data[pos] & 0xff;
                        pos++;
                        values[6] = data[pos] & 0xff;
                        pos++;
                        values[7] = readShort(data, pos);
                        pos += 2;
                        break;
                    default:
                        pos += countFieldsDefault(type);
                        break;
                    }
                    try
                    {
                        if (type == 232)
                        {
                            // The player object is kept in playerObject and the rest of the loop
                            // body is skipped. startGame then calls computeBounds on it, which needs a
                            // player record in every level.
                            playerObject = LevelData.create(232, values);
                            continue;
                        }
                        LevelData.create(type, values);
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            LevelData.updateAll(0);
        }
        playerObject.computeBounds();
        LevelData.crashed = false;
        LevelData.updateAll(0);
        int levelIndex = selectedWorld * 3 + selectedLevel % 3;
        // Without a stored start the camera is placed on the player as follow mode would,
        // otherwise at the stored point; one fixed render is done before switching to follow mode.
        if (levelInfo[levelIndex][15] == 0)
        {
            int startX = playerObject.posX;
            int startY = playerObject.posY;
            cameraParams[0] = startX - 64;
            cameraParams[1] = startY - 94;
            cameraParams[2] = -1;
            cameraParams[3] = 0;
            renderCamera();
            cameraParams[3] = 1;
        }
        else
        {
            short startX = levelInfo[levelIndex][16];
            short startY = levelInfo[levelIndex][17];
            cameraParams[0] = startX;
            cameraParams[1] = startY;
            cameraParams[3] = 0;
            renderCamera();
            cameraParams[3] = 1;
        }
        // Clearing keys stops the press that started the level from being read by gameplay.
        clearKeyStates();
    }

    public static void addBonus(int direction)
    {
        // Positive directions count as hits with string 2062, others as misses with 2063; both
        // score 100, play track 15 and raise the combo.
        if (direction > 0)
        {
            hitCount++;
            addScore(2062, 1, 100);
        }
        else
        {
            missCount++;
            addScore(2063, 1, 100);
        }
        playMusicTrack(15);
        LevelData.bonusPending = true;
        comboCount++;
    }

    public static void addScore(int type, int count, int points)
    {
        if (LevelData.crashed)
        {
            return;
        }
        score += points;
        // In score mode 3 the medal rises while the score reaches the next medal's score,
        // levelParams[3 - medalLevel], as finishLevel counts it, up to 3; one award can pass two.
        // Dirty flags make the HUD redraw the score and medal.
        if (gameMode == 3)
        {
            timeDirty = true;
            while (medalLevel < 3 && score >= levelParams[3 - medalLevel])
            {
                medalDirty = true;
                medalLevel++;
            }
        }
        // Repeated flips add to the floater already shown
        if (type == floaters[floaterIndex][0] && (type == 2062 || type == 2063))
        {
            floaters[floaterIndex][1]++;
            floaters[floaterIndex][4] = 3000;
            floaterTexts[floaterIndex] = new StringBuffer().append("x").append(floaters[floaterIndex][1]).toString();
            sprites[17].measureString(floaterTexts[floaterIndex], null);
            floaters[floaterIndex][5] = MenuFont.lastTextWidth + 3;
            return;
        }
        // Looks for the first free slot among the four after floaterIndex; when all are busy
        // nothing is added, but floaterIndex still advances.
        int slot = floaterIndex + 1;
        while (slot < floaterIndex + 5)
        {
            if (floaters[slot % 5][0] >= 0)
            {
                slot++;
                continue;
            }
            int index = slot % 5;
            floaters[index][0] = type;
            floaters[index][1] = count;
            int highestRow = -1;
            for (int i = 0; i < 5; i++)
            {
                if (floaters[i][0] >= 0 && floaters[i][2] > highestRow)
                {
                    highestRow = floaters[i][2];
                }
            }
            // A new label takes the row below the lowest one shown and starts at y offset row *
            // 16.
            floaters[index][2] = highestRow + 1;
            floaters[index][3] = floaters[index][2] << 4;
            floaters[index][4] = 3000;
            // Type 2049 shows its count in whole seconds with icon frame 2 (2500 gives "2s"); 2065
            // uses frame 3 with the slot's empty text; other types show "x" and the count with
            // frame type - 2062.
            if (floaters[index][0] == 2049)
            {
                floaterTexts[index] = new StringBuffer().append(floaters[index][1] / 1000).append("s").toString();
                floaters[index][6] = 2;
            }
            else if (floaters[index][0] != 2065)
            {
                floaterTexts[index] = new StringBuffer().append("x").append(floaters[index][1]).toString();
                floaters[index][6] = 0 + floaters[index][0] - 2062;
            }
            else
            {
                floaters[index][6] = 3;
            }
            sprites[17].measureString(floaterTexts[index], null);
            floaters[index][5] = MenuFont.lastTextWidth + 3;
            floaterCount++;
            break;
        }
        floaterIndex = (floaterIndex + 1) % 5;
    }

    private static void clearFloater(int index)
    {
        // A cleared slot has type -1, row -1 and y offset -16.
        floaters[index][0] = -1;
        floaters[index][1] = 0;
        floaters[index][2] = -1;
        floaters[index][3] = -16;
        floaters[index][4] = -1;
        floaters[index][5] = 0;
        floaterTexts[index] = "";
    }

    private static void updateFloaters()
    {
        if (floaterCount <= 0)
        {
            return;
        }
        for (int i = 0; i < 5; i++)
        {
            if (floaters[i][0] >= 0)
            {
                // When a floater expires, the floaters below it move up a row, given back this
                // frame's time, and it is cleared.
                if (floaters[i][4] <= 0)
                {
                    for (int j = i + 1; j < i + 5; j++)
                    {
                        if (floaters[i][2] < floaters[j % 5][2])
                        {
                            floaters[j % 5][2]--;
                            floaters[j % 5][4] += frameDelta;
                        }
                    }
                    floaterCount--;
                    clearFloater(i);
                }
                else
                {
                    // After rows shift up, the label slides up one pixel per paint until it
                    // reaches row * 16; from row 2 to row 1 that takes 16 paints.
                    if (floaters[i][3] > floaters[i][2] << 4)
                    {
                        floaters[i][3]--;
                    }
                    // Labels are right-aligned, their icon and text starting at 128 minus the
                    // stored width.
                    sprites[20].drawFrame(graphics, floaters[i][6], 128 - floaters[i][5], 28 + floaters[i][3], 0, 0, 0);
                    sprites[17].drawString(graphics, floaterTexts[i], 128 - floaters[i][5], 28 + floaters[i][3], 6);
                    floaters[i][4] -= frameDelta;
                }
            }
        }
    }

    // Replaces $0..$9 with the given arguments
    static String formatString(String template, String[] args)
    {
        String result = "";
        // Templates without $ are returned unchanged.
        if (template.indexOf('$') < 0)
        {
            return template;
        }
        int copyFrom = 0;
        int searchFrom = 0;
        do
        {
            // Searching stays in the template, so a $ inside an inserted argument is never
            // replaced; "Cost $0" with "$5,000" gives "Cost $5,000".
            int marker = template.indexOf('$', searchFrom);
            if (marker >= 0 && marker != template.length() - 1)
            {
                int argIndex = template.charAt(marker + 1) - 48;
                if (argIndex >= 0 && argIndex <= 9)
                {
                    String prefix = new StringBuffer().append(result).append(template.substring(copyFrom, marker)).toString();
                    result = new StringBuffer().append(prefix).append(args[argIndex]).toString();
                    copyFrom = marker + 2;
                    searchFrom = copyFrom;
                }
                else
                {
                    // A $ followed by a non-digit is dropped and the next character is kept, so
                    // "a$b" becomes "ab"; a $ at the very end is copied as is.
                    result = new StringBuffer().append(result).append(template.substring(copyFrom, marker)).toString();
                    copyFrom = marker + 1;
                    searchFrom = copyFrom + 1;
                }
            }
            else
            {
                result = new StringBuffer().append(result).append(template.substring(copyFrom)).toString();
                searchFrom = -1;
            }
        } while (searchFrom >= 0);
        return result;
    }

    protected final void startLoop()
    {
        // Runs only when stopped; allocates the key arrays, reseeds the random generator and
        // starts the thread that runs run().
        if (loopState >= 0)
        {
            return;
        }
        screenWidth = 128;
        screenHeight = 128;
        keyStates = new byte[keyCount];
        keyBuffer = new byte[keyCount];
        long time = System.currentTimeMillis();
        if (random == null)
        {
            random = new Random(time);
        }
        else
        {
            random.setSeed(time);
        }
        loopState = 0;
        new Thread(this).start();
    }

    protected static void pauseGame()
    {
        if (!paused)
        {
            paused = true;
            TextRenderer.suspend();
        }
    }

    protected final void resumeGame()
    {
        if (paused)
        {
            // Timing restarts from now so the first frameDelta after a pause does not include the
            // paused time.
            long time = System.currentTimeMillis();
            lastFrameTime = time;
            lastTickTime = time;
            frameStart = time;
            paused = false;
            applyFullScreen();
            forceRedraw = true;
            // Repaints at once unless a paint is already in progress; keys pressed during the
            // pause are cleared.
            if (!painting)
            {
                repaint();
            }
            clearKeyStates();
        }
    }

    public final void sizeChanged(int w, int h)
    {
        // Stored only; startLoop sets both back to 128.
        screenWidth = w;
        screenHeight = h;
    }

    private void applyFullScreen()
    {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this)
        {
            display.setCurrent(this);
        }
    }

    /**
     * Each iteration paints, then applies a requested state change, runs entry code on a state's
     * first frame, updates either the dialog or the state, and sleeps to pace the frame; an
     * exception ends the loop.
     */
    public final void run()
    {
        try
        {
            applyFullScreen();
            painting = false;
            while (loopState >= 0)
            {
                if (!paused)
                {
                    // serviceRepaints makes the paint, which also advances key states, finish
                    // before the update reads them.
                    repaint();
                    serviceRepaints();
                    // The old state gets its leave message after its last paint, and the new state
                    // is entered before its first update and painted on the next iteration.
                    if (stateChanged)
                    {
                        runState(3);
                        stateChanged = false;
                        firstFrame = true;
                        previousState = currentState;
                        currentState = pendingState;
                        pendingState = -1;
                        redrawAll = true;
                    }
                    if (firstFrame)
                    {
                        firstFrame = false;
                        frameCount = 0;
                        stateFrameCount = 0;
                        redrawAll = true;
                        runState(0);
                    }
                    // While a dialog is up it takes the input in place of the state; up and down
                    // toggle a yes/no choice.
                    if (dialogActive)
                    {
                        int key = findReleasedKey();
                        if (dialogType == 1 && (key == 2 || key == 14 || key == 1 || key == 8))
                        {
                            dialogChoice = (dialogChoice + 1) % 2;
                            redrawAll = true;
                        }
                        if (key == 18 || key == 5 || key == 11)
                        {
                            // Confirming plays the click track, except for the sound question 54.
                            if (dialogMessageId != 54)
                            {
                                playMusicTrack(8);
                            }
                            menuAction = 3;
                            dialogConfirmed = true;
                            redrawAll = true;
                        }
                        applyMenuAction(true);
                        // When the confirm closed the dialog, keys are cleared and the state's
                        // update runs once to read dialogConfirmed.
                        if (!dialogActive)
                        {
                            clearKeyStates();
                            runState(1);
                        }
                    }
                    else
                    {
                        runState(1);
                    }
                    frameCount++;
                    stateFrameCount += frameDelta;
                    forceRedraw = false;
                    long now = System.currentTimeMillis();
                    // Taking the minimum keeps frameStart sane if the clock went backwards.
                    frameStart = Math.min(frameStart, now);
                    if (sleepOverride >= 0)
                    {
                        if (sleepOverride == 0)
                        {
                            Thread.yield();
                        }
                        else
                        {
                            Thread.sleep(sleepOverride);
                        }
                    }
                    else
                    {
                        // Sleeps the rest of the frame, at least 1 ms: an update that took 15 ms
                        // sleeps 25 ms with frameDelay 40.
                        Thread.sleep(Math.max(1L, frameDelay - (now - frameStart)));
                    }
                    frameStart = System.currentTimeMillis();
                    continue;
                }
                // While paused the loop only polls every millisecond.
                frameStart = Math.min(frameStart, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        }
        catch (Exception exception)
        {
            loopState = -1;
        }
        keyStates = null;
        keyBuffer = null;
        cachedData = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g)
    {
        paintGraphics = g;
        long sinceLastPaint = System.currentTimeMillis() - lastPaintTime;
        lastPaintTime = System.currentTimeMillis();
        // A gap of more than three seconds between paints is treated like an interruption,
        // resetting timing through pause and resume.
        if (sinceLastPaint > 3000 && lastPaintTime != 0L)
        {
            pauseGame();
            resumeGame();
        }
        if (!paused && !painting)
        {
            painting = true;
            // Advance key states: positive while held, negative when released
            for (int i = 0; i < keyCount; i++)
            {
                // A released key is negative for one frame and then cleared; a held key counts up
                // to 126.
                keyStates[i] = keyBuffer[i];
                if (keyBuffer[i] != 0)
                {
                    if (keyBuffer[i] < 0)
                    {
                        keyBuffer[i] = 0;
                    }
                    else if (keyBuffer[i] < 126)
                    {
                        keyBuffer[i]++;
                        // Indices 18 and 19 turn negative after their first frame, so the soft
                        // keys give one press frame then one release frame even when held.
                        if (i >= 18)
                        {
                            keyBuffer[i] = (byte) -keyBuffer[i];
                        }
                    }
                }
            }
            if (keyBlockTime > 0)
            {
                if (keyBlockTime != Integer.MAX_VALUE)
                {
                    keyBlockTime -= frameDelta;
                }
                clearKeyStates();
            }
            lastFrameTime = System.currentTimeMillis();
            // Clamped so a long stall counts as at most 1000 ms; a 1500 ms gap gives 1000.
            frameDelta = (int) (lastFrameTime - lastTickTime);
            if (frameDelta < 0)
            {
                frameDelta = 0;
            }
            if (frameDelta > 1000)
            {
                frameDelta = 1000;
            }
            lastTickTime = lastFrameTime;
            totalTime += frameDelta;
            totalFrames++;
            try
            {
                screenGraphics = g;
                graphics = g;
                if (dialogActive)
                {
                    if (redrawAll || forceRedraw)
                    {
                        // The state is painted first and the dialog box drawn centred over it at y
                        // 64.
                        runState(2);
                        int height = dialogHeight;
                        if (dialogType == 0)
                        {
                            graphics.setColor(0);
                            fillRect(graphics, 0, 64 - (height >> 1), 128, height);
                            graphics.setColor(0);
                            drawLineClipped(graphics, 0, 64 - (height >> 1) - 1, 128, 64 - (height >> 1) - 1);
                            drawLineClipped(graphics, 0, 64 - (height >> 1) + height, 128, 64 - (height >> 1) + height);
                            sprites[17].drawSubstring(graphics, textBuffer, 64, 64, 3, 0, textBuffer.length());
                        }
                        else if (dialogType == 1)
                        {
                            height += 36;
                            graphics.setColor(0);
                            fillRect(graphics, 0, 64 - (height >> 1), 128, height);
                            graphics.setColor(0);
                            drawLineClipped(graphics, 0, 64 - (height >> 1) - 1, 128, 64 - (height >> 1) - 1);
                            drawLineClipped(graphics, 0, 64 - (height >> 1) + height, 128, 64 - (height >> 1) + height);
                            int textY = 64 - (height >> 1) + (dialogHeight >> 1);
                            sprites[17].drawSubstring(graphics, textBuffer, 64, textY, 3, 0, textBuffer.length());
                            int optionY = textY + ((dialogHeight >> 1) + 1 + 12);
                            sprites[17].measureString(getString(dialogChoice == 1 ? 4 : 5), null);
                            if (dialogChoice != 2)
                            {
                                sprites[19].drawFrame(graphics, 3, 64 - MenuFont.lastTextWidth / 2 - 10, optionY + (dialogChoice == 1 ? 0 : 12), 0, 0, 0);
                            }
                            sprites[17].setPalette(dialogChoice == 1 ? 0 : 1);
                            sprites[17].drawString(graphics, getString(4), 64, optionY, 3);
                            optionY += 12;
                            sprites[17].setPalette(dialogChoice == 0 ? 0 : 1);
                            sprites[17].drawString(graphics, getString(5), 64, optionY, 3);
                        }
                        // The dialog's own soft key labels replace the state's for this paint and
                        // are then restored.
                        int savedLeft = overlayId1;
                        int savedRight = overlayId2;
                        boolean savedFlag = overlayFlag;
                        if (dialogType == 1)
                        {
                            setOverlay(-1, 1024, true);
                        }
                        else
                        {
                            setOverlay(-1, 0, true);
                        }
                        drawOverlay();
                        setOverlay(savedRight, savedLeft, savedFlag);
                    }
                }
                else
                {
                    runState(2);
                    drawOverlay();
                }
                redrawAll = false;
            }
            catch (Exception exception)
            {
                loopState = -1;
            }
            // Collects garbage when less than 10000 bytes are free.
            if (Runtime.getRuntime().freeMemory() < 10000)
            {
                System.gc();
            }
            painting = false;
            paintGraphics = null;
        }
    }

    protected final void keyPressed(int key)
    {
        // Only one key is tracked as held: pressing another releases the previous one first.
        if (lastKeyCode != key && lastKeyCode != -9999)
        {
            keyReleased(lastKeyCode);
        }
        lastKeyCode = key;
        byte keyIndex = keyToIndex(key);
        if (keyBuffer == null)
        {
            return;
        }
        // A key already held is ignored, so key repeat events do not restart the count.
        if (keyBuffer[keyIndex] > 0)
        {
            return;
        }
        // A release not yet read is dropped so the new press starts at 1.
        if (keyBuffer[keyIndex] < 0)
        {
            keyBuffer[keyIndex] = 0;
        }
        if (keyBuffer[keyIndex] < 126)
        {
            keyBuffer[keyIndex]++;
        }
    }

    protected final void keyReleased(int key)
    {
        if (key == lastKeyCode)
        {
            lastKeyCode = -9999;
        }
        byte keyIndex = keyToIndex(key);
        if (keyBuffer == null)
        {
            return;
        }
        if (keyBuffer[keyIndex] > 0)
        {
            // Negating the hold count makes the next paint copy a release into keyStates.
            keyBuffer[keyIndex] = (byte) -keyBuffer[keyIndex];
        }
    }

    private static void setKeyMapping(boolean clear, int code, int gameKey)
    {
        Integer keyCode = new Integer(code);
        Hashtable map = keyMap;
        if ((Integer) map.get(keyCode) != null)
        {
            map.remove(keyCode);
        }
        map.put(keyCode, new Integer(gameKey));
    }

    /**
     * keyMap is checked first, then gameKeyMap; unmapped codes all fall on index 0.
     */
    private static byte keyToIndex(int key)
    {
        Integer keyCode = new Integer(key);
        if (keyMap == null)
        {
            return 0;
        }
        Integer index = (Integer) keyMap.get(keyCode);
        if (index != null)
        {
            return index.byteValue();
        }
        index = (Integer) gameKeyMap.get(keyCode);
        if (index != null)
        {
            return index.byteValue();
        }
        return 0;
    }

    private static void clearKeyStates()
    {
        if (keyStates != null && keyBuffer != null)
        {
            for (int i = 0; i < keyCount; i++)
            {
                keyStates[i] = 0;
                keyBuffer[i] = 0;
            }
        }
    }

    public static boolean isKeyDown(int key)
    {
        // True while held, from the first frame on.
        return keyStates[key] > 0;
    }

    private static int findPressedKey()
    {
        // Scans from the highest index, so only one key is returned per frame and higher indices
        // win.
        int i = keyCount;
        while (--i >= 0)
        {
            if (keyStates[i] == 1)
            {
                return i;
            }
        }
        return -1;
    }

    private static int findReleasedKey()
    {
        // Returns the highest index released this frame, so for example soft key 19 is reported
        // before key 5.
        int i = keyCount;
        while (--i >= 0)
        {
            if (keyStates[i] < 0)
            {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyTapped(int key)
    {
        // True only on the first frame of a press.
        return keyStates[key] == 1;
    }

    /**
     * Reads a quarter-wave table covering sines[0..64]: the angle is taken as a magnitude, masked
     * to 0..255 and mapped onto that quarter with a sign, so 100 reads -sines[28] and 200 reads
     * sines[56].
     */
    static int sinTable(int angle)
    {
        if (angle < 0)
        {
            angle = -angle;
        }
        int quadrant = angle & fullAngle - 1;
        if (quadrant <= quarterAngle)
        {
            return sines[quadrant];
        }
        if (quadrant < halfAngle)
        {
            return -sines[halfAngle - quadrant];
        }
        if (quadrant <= threeQuarterAngle)
        {
            return -sines[quadrant - halfAngle];
        }
        return sines[fullAngle - quadrant];
    }

    /**
     * Returns sinTable(quarterAngle - angle) shifted left 8 and divided by sinTable(angle), or
     * Integer.MAX_VALUE when the divisor is 0.
     */
    private static int tanFixed(int angle)
    {
        int sin = sinTable(angle);
        if (sin == 0)
        {
            return Integer.MAX_VALUE;
        }
        int cos = sinTable(quarterAngle - angle);
        return (cos << 8) / sin;
    }

    /**
     * Halves [low, high], moving low up while value exceeds tanFixed(mid), and finally picks high
     * when value is at least tanFixed(high).
     */
    private static int binarySearchAngle(int low, int high, int value)
    {
        while (low + 1 < high)
        {
            int mid = low + high >> 1;
            if (value > tanFixed(mid))
            {
                low = mid;
                continue;
            }
            high = mid;
        }
        if (value >= tanFixed(high))
        {
            return high;
        }
        return low;
    }

    private static int angleTable(int x, int y)
    {
        // Built on first use: with angleMapSize positive and i never negative, entry 0 is 0 and
        // each other entry i is binarySearchAngle(0, quarterAngle, i).
        if (atanTable == null)
        {
            atanTable = new int[angleMapSize + 1];
            for (int i = 0; i < angleMapSize + 1; i++)
            {
                int size = angleMapSize;
                atanTable[i] = size > 0
                        ? (i > 0 ? binarySearchAngle(0, quarterAngle, i * angleMapSize / size)
                                : i == 0 ? 0 : binarySearchAngle(threeQuarterAngle, fullAngle, i * angleMapSize / size))
                        : size == 0 ? (i > 0 ? quarterAngle : i == 0 ? 0 : threeQuarterAngle)
                        : (i > 0 ? binarySearchAngle(quarterAngle, halfAngle, i * angleMapSize / size)
                                : i == 0 ? halfAngle : binarySearchAngle(halfAngle, threeQuarterAngle, i * angleMapSize / size));
            }
        }
        // Points on the x axis or at the origin return the axis angles directly without dividing.
        if (x == 0)
        {
            if (y > 0)
            {
                return quarterAngle;
            }
            if (y == 0)
            {
                return 0;
            }
            return threeQuarterAngle;
        }
        // The smaller coordinate over the larger, scaled by 256, indexes the table, and the octant
        // adds or subtracts that from an axis angle; x 100, y 50 reads atanTable[128], and x -100,
        // y 50 gives halfAngle minus it.
        if (x > 0)
        {
            if (y >= 0)
            {
                if (x >= y)
                {
                    return atanTable[y * angleMapSize / x];
                }
                return quarterAngle - atanTable[x * angleMapSize / y];
            }
            int negY = -y;
            if (x >= negY)
            {
                return fullAngle - atanTable[negY * angleMapSize / x];
            }
            return threeQuarterAngle + atanTable[x * angleMapSize / negY];
        }
        int negX = -x;
        if (y >= 0)
        {
            if (negX >= y)
            {
                return halfAngle - atanTable[y * angleMapSize / negX];
            }
            return quarterAngle + atanTable[negX * angleMapSize / y];
        }
        int negY = -y;
        if (negX >= negY)
        {
            return halfAngle + atanTable[negY * angleMapSize / negX];
        }
        return threeQuarterAngle - atanTable[negX * angleMapSize / negY];
    }

    /**
     * Arrays hold left, top, right, bottom inclusive, so rectangles that only touch count as
     * overlapping.
     */
    static final boolean rectsOverlap(int a[], int b[])
    {
        if (a[2] < b[0])
        {
            return false;
        }
        if (a[0] > b[2])
        {
            return false;
        }
        if (a[3] < b[1])
        {
            return false;
        }
        return a[1] <= b[3];
    }

    private static void loadResource(String name)
    {
        // Reopening the resource already open is skipped, keeping its stream position.
        if (resourceStream != null && name != null && name.compareTo(resourceName) == 0)
        {
            return;
        }
        resourceSource = 1;
        openResource(name, 0, null, 0);
    }

    // Opens a packed resource file; part 0 holds the offset table
    private static InputStream openResource(String name, int part, byte[] data, int offset)
    {
        // Part 0 starts with a 16-bit count and that many 32-bit little-endian record offsets;
        // data past resourcePartSize bytes continues in files named name.1, name.2 and so on.
        requestedResource = name;
        resourceBuffer = null;
        resourceBufferOffset = 0;
        if (resourceStream != null)
        {
            // The same file in another part closes the stream; a different file also forgets the
            // name and offset table.
            if (name != null && name.compareTo(resourceName) == 0)
            {
                if (resourcePart == part)
                {
                    return resourceStream;
                }
                closeStream();
            }
            else
            {
                resetStream();
            }
        }
        if (resourceStream == null)
        {
            try
            {
                if (part > 0)
                {
                    name = new StringBuffer().append(name).append(".").append(part).toString();
                }
                InputStream stream = openStream(name);
                resourcePart = part;
                streamMarkSupported = stream.markSupported();
                if (part == 0)
                {
                    resourceName = name;
                    resourcePartSize = stream.available();
                    int count = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
                    resourceEntryCount = (short) count;
                    stream.available();
                    resourceOffsets = new int[count];
                    for (int i = 0; i < count; i++)
                    {
                        resourceOffsets[i] = (stream.read() & 0xff) + ((stream.read() & 0xff) << 8)
                                + ((stream.read() & 0xff) << 16) + ((stream.read() & 0xff) << 24);
                    }
                    // The stream stands at the first record once the header is read, which the
                    // first offset is taken to point at.
                    streamPosition = resourceOffsets[0];
                }
                else
                {
                    streamPosition = 0;
                }
                resourceStream = stream;
            }
            catch (Throwable throwable)
            {
            }
        }
        return resourceStream;
    }

    private static void closeStream()
    {
        try
        {
            if (resourceStream != null)
            {
                try
                {
                    resourceStream.close();
                }
                catch (Throwable throwable)
                {
                }
                resourceStream = null;
                altStream = null;
            }
        }
        catch (Throwable throwable)
        {
        }
    }

    private static void resetStream()
    {
        // Forgetting the name and offsets makes the next loadResource open the file again.
        closeStream();
        resourceName = null;
        resourceOffsets = null;
    }

    private static int seekRecord(int index)
    {
        // The returned size excludes one byte because the first byte of each record is read into
        // lastReadByte here.
        int offset = resourceOffsets[index];
        int size = resourceOffsets[index + 1] - offset - 1;
        int part = 0;
        try
        {
            // The offset is reduced part by part: part size 30000 and offset 70000 give part 2 at
            // offset 10000.
            while (offset > resourcePartSize)
            {
                offset -= resourcePartSize;
                part++;
            }
            InputStream stream = openResource(resourceName, part, null, 0);
            stream.available();
            // Streams only skip forward, so seeking backwards reopens the part from its start.
            if (streamPosition > offset)
            {
                closeStream();
                stream = openResource(resourceName, part, null, 0);
            }
            stream.skip(offset - streamPosition);
            lastReadByte = (byte) stream.read();
            readFlag = false;
            streamPosition = offset + 1;
        }
        catch (Throwable throwable)
        {
        }
        return size;
    }

    private static byte[] loadResourceBytes(String name, int index, boolean flag)
    {
        byte[] data = null;
        loadResource(name);
        try
        {
            int remaining = seekRecord(index);
            InputStream stream = resourceStream;
            int available = stream.available();
            int pos = 0;
            data = new byte[remaining];
            // A record that runs past the end of a part is finished by opening the next part and
            // reading on.
            while (remaining > 0)
            {
                int read = readBytes(stream, data, pos, Math.min(remaining, available));
                pos += read;
                streamPosition += read;
                if ((remaining -= read) == 0 || read == -1)
                {
                    return data;
                }
                // Continue in the next part of the file
                stream = openResource(name, resourcePart + 1, null, 0);
                available = stream.available();
            }
        }
        catch (Throwable throwable)
        {
        }
        return data;
    }

    private static int readBytes(InputStream stream, byte[] data, int offset, int length)
    {
        try
        {
            return stream.read(data, offset, length);
        }
        catch (Exception exception)
        {
            return -1;
        }
    }

    private static InputStream openStream(String name)
    {
        InputStream stream = null;
        // Source 3 reads resourceBuffer from resourceBufferOffset; source 1 loads from the
        // application jar through the String class's getResourceAsStream.
        if (resourceSource == 3)
        {
            stream = new ByteArrayInputStream(resourceBuffer, resourceBufferOffset, resourceBuffer.length - resourceBufferOffset);
        }
        else if (resourceSource != 2 && resourceSource == 1)
        {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    private static void releaseResource()
    {
        resetStream();
        if (resourceSource == 3)
        {
            resourceBuffer = null;
        }
        System.gc();
    }

    private static byte[] loadBytes(int index)
    {
        // Reads a record of whichever resource loadResource opened last.
        return loadResourceBytes(resourceName, index, false);
    }

    private static Object loadObject(int index)
    {
        return readObject(new ByteArrayInputStream(loadBytes(index)));
    }

    static final int clipX(Graphics g)
    {
        // While MenuFont.renderTarget is set, drawing goes to its software buffer and the clip is
        // kept in MenuFont's fields instead of the Graphics.
        if (MenuFont.renderTarget != null)
        {
            return MenuFont.clipX;
        }
        return g.getClipX();
    }

    static final int clipY(Graphics g)
    {
        if (MenuFont.renderTarget != null)
        {
            return MenuFont.clipY;
        }
        return g.getClipY();
    }

    static final int clipWidth(Graphics g)
    {
        if (MenuFont.renderTarget != null)
        {
            return MenuFont.clipWidth;
        }
        return g.getClipWidth();
    }

    static final int clipHeight(Graphics g)
    {
        if (MenuFont.renderTarget != null)
        {
            return MenuFont.clipHeight;
        }
        return g.getClipHeight();
    }

    static final void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        // Intersects with the stored clip: a clip of 0, 0, 128, 128 and a request of 10, 20, 200,
        // 50 gives 10, 20, 118, 50.
        if (MenuFont.renderTarget != null)
        {
            MenuFont.clipWidth += MenuFont.clipX;
            MenuFont.clipHeight += MenuFont.clipY;
            int right = width + x;
            int bottom = height + y;
            MenuFont.clipX = MenuFont.clipX > x ? MenuFont.clipX : x;
            MenuFont.clipY = MenuFont.clipY > y ? MenuFont.clipY : y;
            MenuFont.clipWidth = MenuFont.clipWidth < right ? MenuFont.clipWidth : right;
            MenuFont.clipHeight = MenuFont.clipHeight < bottom ? MenuFont.clipHeight : bottom;
            MenuFont.clipWidth -= MenuFont.clipX;
            MenuFont.clipHeight -= MenuFont.clipY;
            return;
        }
        g.clipRect(x, y, width, height);
    }

    static final void resetClipRect(Graphics g, int x, int y, int width, int height)
    {
        if (MenuFont.renderTarget != null)
        {
            MenuFont.clipX = x;
            MenuFont.clipY = y;
            MenuFont.clipWidth = width;
            MenuFont.clipHeight = height;
            return;
        }
        g.setClip(x, y, width, height);
    }

    static final void drawLineClipped(Graphics g, int x1, int y1, int x2, int y2)
    {
        if (MenuFont.renderTarget != null)
        {
            // Buffer drawing ORs in 0xff000000 so the colour is fully opaque.
            MenuFont.drawLineToBuffer(MenuFont.renderTarget, MenuFont.targetOffset, MenuFont.targetWidth, MenuFont.targetHeight, x1, y1, x2, y2, 0xff000000 | g.getColor());
            return;
        }
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height)
    {
        if (MenuFont.renderTarget != null)
        {
            MenuFont.fillRectToBuffer(MenuFont.renderTarget, MenuFont.targetOffset, MenuFont.targetWidth, MenuFont.targetHeight, x, y, width, height, 0xff000000 | g.getColor());
            return;
        }
        g.fillRect(x, y, width, height);
    }

    static final void drawRectClipped(Graphics g, int x, int y, int width, int height)
    {
        if (MenuFont.renderTarget != null)
        {
            MenuFont.drawRectToBuffer(MenuFont.renderTarget, MenuFont.targetOffset, MenuFont.targetWidth, MenuFont.targetHeight, x, y, width, height, 0xff000000 | g.getColor());
            return;
        }
        g.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawImageClipped(Graphics g, Image image, int x, int y, int anchor, boolean isFont)
    {
        if (MenuFont.renderTarget != null)
        {
            // Copy the image to the software buffer in strips
            int width = image.getWidth();
            int height = image.getHeight();
            int[] buffer = MenuFont.getTempBuffer((int[]) null);
            int rows = buffer.length / width;
            int row = 0;
            while (rows != 0)
            {
                rows = rows < height - row ? rows : height - row;
                getImageRgb(image, buffer, 0, width, 0, row, width, rows);
                drawRgbClipped(g, buffer, 0, width, x, y + row, width, rows, false, true, 0, -1, true);
                row += rows;
            }
            return;
        }
        try
        {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; exceptions from drawing are ignored.
            g.drawImage(image, x, y, 20);
        }
        catch (Exception exception)
        {
        }
    }

    static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void drawRgbClipped(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha,
            boolean scale, int rotation, int screenColor, boolean flipHorizontally)
    {
        if (MenuFont.renderTarget != null)
        {
            MenuFont.drawRgbToBuffer(MenuFont.renderTarget, MenuFont.targetOffset, MenuFont.targetWidth, MenuFont.targetHeight, x, y, rgbData, width, height,
                    processAlpha ? scale ? 2 : 1 : 0, rotation, -1);
            return;
        }
        // Rotation is applied by MenuFont.transformRgb before drawing; when bit 4 is set width and
        // height swap and the scan length becomes the new width.
        if (rotation != 0)
        {
            if ((rotation & 4) != 0)
            {
                int swap = width;
                width = height;
                height = swap;
                scanlength = width;
            }
            rgbData = MenuFont.transformRgb(rgbData, width, height, rotation, null);
        }
        // Drawing to the screen clips against the screen size, other targets against their clip
        // rectangle's right and bottom.
        if (g == screenGraphics)
        {
            drawRgbInternal(g, screenWidth, screenHeight, rgbData, scanlength, offset % scanlength, offset / scanlength, x, y, width, height, processAlpha);
            return;
        }
        drawRgbInternal(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), rgbData, scanlength, offset % scanlength, offset / scanlength,
                x, y, width, height, processAlpha);
    }

    private static void drawRgbInternal(Graphics g, int clipRight, int clipBottom, int[] rgbData, int scanlength, int offsetX, int offsetY, int x, int y,
            int w, int h, boolean processAlpha)
    {
        int offset = offsetX + offsetY * scanlength;
        if (g == screenGraphics)
        {
            // Clipping moves the offset with the cut edge: x -5 and width 20 become offset + 5,
            // width 15 at x 0.
            if (x >= clipRight || x + w <= 0 || y >= clipBottom || y + h <= 0)
            {
                return;
            }
            if (x <= 0)
            {
                offset -= x;
                w += x;
                x = 0;
            }
            if (x + w >= clipRight)
            {
                w = clipRight - x;
            }
            if (y + h >= clipBottom)
            {
                h = clipBottom - y;
            }
            if (y <= 0)
            {
                offset -= y * scanlength;
                h += y;
                y = 0;
            }
        }
        g.drawRGB(rgbData, offset, scanlength, x, y, w, h, processAlpha);
    }

    public static final void getImageRgb(Image src, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height)
    {
        src.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    private static int writeByte(byte[] data, int pos, byte value)
    {
        data[pos++] = value;
        return pos;
    }

    /**
     * Little-endian signed: bytes 0x34, 0x12 give 4660, and 0xFF, 0xFF give -1.
     */
    static short readShort(byte[] data, int pos)
    {
        return (short) (data[pos++] & 0xff | (data[pos] & 0xff) << 8);
    }

    // Reads a serialized array: header byte holds element size, flags and kind
    private static Object readObject(InputStream stream)
    {
        Object result = null;
        try
        {
            int header = readUnsignedByte(stream);
            int elementSize = header >> 4;
            int kind = header & 7;
            int length;
            if ((header & 8) != 0)
            {
                length = readUnsignedShort(stream);
            }
            else
            {
                length = readUnsignedByte(stream);
            }
            switch (kind)
            {
            case 0:
            {
                byte[] bytes = new byte[length];
                for (int i = 0; i < length; i++)
                {
                    bytes[i] = (byte) readUnsignedByte(stream);
                }
                result = bytes;
                break;
            }
            case 1:
            {
                short[] shorts = new short[length];
                if (elementSize == 0)
                {
                    for (int i = 0; i < length; i++)
                    {
                        // Size code 0 stores bytes, and the cast sign-extends them.
                        shorts[i] = (byte) readUnsignedByte(stream);
                    }
                }
                else
                {
                    for (int i = 0; i < length; i++)
                    {
                        shorts[i] = (short) readUnsignedShort(stream);
                    }
                }
                result = shorts;
                break;
            }
            case 2:
            {
                int[] ints = new int[length];
                if (elementSize == 0)
                {
                    for (int i = 0; i < length; i++)
                    {
                        ints[i] = (byte) readUnsignedByte(stream);
                    }
                }
                else if (elementSize == 1)
                {
                    for (int i = 0; i < length; i++)
                    {
                        ints[i] = (short) readUnsignedShort(stream);
                    }
                }
                else
                {
                    for (int i = 0; i < length; i++)
                    {
                        ints[i] = readInt(stream);
                    }
                }
                result = ints;
                break;
            }
            default:
            {
                Object[] array;
                // kind & 3 picks the element type; size code 2 gives one nesting level, other
                // codes two.
                switch (kind & 3)
                {
                case 0:
                    if (elementSize == 2)
                    {
                        array = new byte[length][];
                        break;
                    }
                    array = new byte[length][][];
                    break;
                case 1:
                    if (elementSize == 2)
                    {
                        array = new short[length][];
                        break;
                    }
                    array = new short[length][][];
                    break;
                default:
                    if (elementSize == 2)
                    {
                        array = new int[length][];
                        break;
                    }
                    array = new int[length][][];
                    break;
                }
                for (int i = 0; i < length; i++)
                {
                    array[i] = readObject(stream);
                }
                result = array;
                break;
            }
            }
        }
        catch (Exception exception)
        {
        }
        // Any read failure returns whatever was built so far, often null.
        return result;
    }

    private static int readUnsignedByte(InputStream stream) throws IOException
    {
        int value = stream.read();
        // End of stream returns -1 without counting a byte.
        if (value >= 0)
        {
            bytesRead++;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream stream) throws IOException
    {
        return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8;
    }

    private static int readInt(InputStream stream) throws IOException
    {
        return readUnsignedByte(stream) & 0xff | (readUnsignedByte(stream) & 0xff) << 8
                | ((readUnsignedByte(stream) & 0xff) << 16 | (readUnsignedByte(stream) & 0xff) << 24);
    }

    private static int readFully(InputStream stream, byte[] data, int offset, int length)
    {
        int pos = 0;
        int remaining = length;
        try
        {
            while (remaining > 0)
            {
                int read = stream.read(data, pos, remaining);
                remaining -= read;
                pos += read;
            }
        }
        catch (Exception exception)
        {
        }
        // The full length is counted even when reading stopped early.
        bytesRead += length;
        return length;
    }

    private static int readTableRecord(InputStream stream)
    {
        int slot = 0;
        try
        {
            // The record's first byte names the slot, followed by a string count capped at 1024
            // and count end offsets; offset 0 stays 0, so string i spans offsets[i] to offsets[i +
            // 1].
            slot = readUnsignedByte(stream);
            stringCounts[slot] = readInt(stream);
            if (stringCounts[slot] > 1024)
            {
                stringCounts[slot] = 1024;
            }
            stringOffsets[slot] = new int[stringCounts[slot] + 1];
            for (int i = 1; i < stringCounts[slot] + 1; i++)
            {
                stringOffsets[slot][i] = readInt(stream);
            }
            stringData[slot] = new byte[stringOffsets[slot][stringCounts[slot]]];
            readFully(stream, stringData[slot], 0, stringData[slot].length);
        }
        catch (Exception exception)
        {
        }
        return slot;
    }

    private static void loadStringTable(String name, int tableId)
    {
        clearStringTable(tableId);
        if (stringTableSlots == null)
        {
            // Thirty-two slots are created on first use, all marked unloaded.
            stringTableSlots = new int[32];
            for (int i = 0; i < 32; i++)
            {
                stringTableSlots[i] = -1;
            }
            stringData = new byte[32][];
            stringOffsets = new int[32][];
            stringCounts = new int[32];
        }
        loadResource(name);
        // tableId is also the record index inside the resource.
        int slot = readTableRecord(new ByteArrayInputStream(loadBytes(tableId)));
        stringTableSlots[tableId] = slot;
        releaseResource();
    }

    // The upper bits of the id select the table, the lower ten bits the string
    static String getString(int id)
    {
        // Ids 0-1023 are table 0, 1024-2047 table 1, and so on: 2056 is table 2, string 8.
        int table = id >> 10;
        int index = id & 0x3ff;
        try
        {
            int length = stringOffsets[table][index + 1] - stringOffsets[table][index];
            // Empty strings and any failed lookup return null.
            if (length == 0)
            {
                return null;
            }
            return new String(stringData[table], stringOffsets[table][index], length, encoding);
        }
        catch (Exception exception)
        {
            return null;
        }
    }

    private static void clearStringTable(int tableId)
    {
        if (stringTableSlots != null)
        {
            int slot = stringTableSlots[tableId];
            if (slot == -1)
            {
                return;
            }
            stringOffsets[slot] = null;
            stringData[slot] = null;
            stringCounts[slot] = 0;
            stringTableSlots[tableId] = -1;
        }
    }

    static String formatNumber(int value, int style)
    {
        String space = " ";
        int locale = 0;
        int number = value;
        // Values below 1000, including negatives, are returned without separators.
        if (value < 1000)
        {
            return String.valueOf(number);
        }
        String separator = "";
        // With locale fixed at 0 the separator is always a comma.
        switch (locale)
        {
        case 0:
        case 7:
        case 8:
        case 9:
            separator = ",";
            break;
        case 1:
        case 3:
        case 5:
            separator = ".";
            break;
        case 2:
        case 4:
        case 6:
        case 10:
            if (number >= 10000)
            {
                separator = space;
            }
            break;
        case 11:
        case 14:
            if (number >= 10000)
            {
                separator = ".";
            }
            break;
        case 12:
        case 13:
            separator = space;
            break;
        default:
            return String.valueOf(number);
        }
        String result = "";
        int group = number % 1000 < 0 ? -(number % 1000) : number % 1000;
        int rest = number / 1000;
        // Builds three-digit groups from the right: 1234567 gives "567", then "234,567", then
        // "1,234,567"; 5000 gives "000" and then "5,000".
        while (group != 0 || rest != 0)
        {
            if (group < 10)
            {
                result = new StringBuffer().append("00").append(group < 0 ? -group : group).append(result).toString();
            }
            else if (group < 100)
            {
                result = new StringBuffer().append("0").append(group < 0 ? -group : group).append(result).toString();
            }
            else
            {
                result = new StringBuffer().append(group < 0 ? -group : group).append(result).toString();
            }
            group = rest % 1000;
            if ((rest /= 1000) != 0)
            {
                result = new StringBuffer().append(separator).append(result).toString();
                continue;
            }
            if (group != 0)
            {
                result = new StringBuffer().append(group).append(separator).append(result).toString();
                group = 0;
            }
        }
        return result;
    }

    private static void closeRecordStore()
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException exception)
        {
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException
    {
        // The store is created when it does not exist yet.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] readRecord(String name)
    {
        byte[] data = null;
        try
        {
            openRecordStore(name);
            // Only record 1 is used; an empty store reads as null.
            if (recordStore.getNumRecords() > 0)
            {
                data = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException exception)
        {
            data = null;
        }
        closeRecordStore();
        return data;
    }

    private static void writeRecord(String name, byte[] data, int offset, int length)
    {
        try
        {
            openRecordStore(name);
            // Replaces record 1 or adds it as the first record; store errors are ignored and the
            // store is always closed.
            if (recordStore.getNumRecords() > 0)
            {
                recordStore.setRecord(1, data, 0, length);
            }
            else
            {
                recordStore.addRecord(data, 0, length);
            }
        }
        catch (RecordStoreException exception)
        {
        }
        closeRecordStore();
    }

    public static void fillBuffer(int color)
    {
        // The tile is refilled only when the colour changes.
        if (color != fillColor || fillPixels == null)
        {
            fillColor = color;
            if (fillPixels == null)
            {
                fillPixels = new int[256];
            }
            int i = 256;
            while (i > 0)
            {
                i--;
                fillPixels[i] = color;
            }
        }
    }

    // Fills a rectangle with the color set by fillBuffer(), using alpha
    public static void fillRectClipped(Graphics g, int x, int y, int width, int height)
    {
        int oldClipX = clipX(g);
        int oldClipY = clipY(g);
        int oldClipWidth = clipWidth(g);
        int oldClipHeight = clipHeight(g);
        // Fills only the part inside the current clip, which is restored afterwards.
        int left = x > oldClipX ? x : oldClipX;
        int top = y > oldClipY ? y : oldClipY;
        int rectWidth = (x + width < oldClipX + oldClipWidth ? x + width : oldClipX + oldClipWidth) - left;
        int rectHeight = (y + height < oldClipY + oldClipHeight ? y + height : oldClipY + oldClipHeight) - top;
        if (rectWidth > 0 && rectHeight > 0)
        {
            resetClipRect(g, left, top, rectWidth, rectHeight);
            // Areas under 256 pixels are drawn in one call using the rectangle's width as scan
            // length; 10 by 20 = 200 goes direct, 20 by 20 = 400 is tiled in 16 by 16 blocks cut
            // by the temporary clip.
            if (rectWidth * rectHeight < 256)
            {
                drawRgbClipped(g, fillPixels, 0, rectWidth, left, top, rectWidth, rectHeight, true, true, 0, -1, true);
            }
            else
            {
                int right = rectWidth + left;
                int bottom = rectHeight + top;
                for (int tileX = left; tileX < right; tileX += 16)
                {
                    for (int tileY = top; tileY < bottom; tileY += 16)
                    {
                        drawRgbClipped(g, fillPixels, 0, 16, tileX, tileY, 16, 16, true, true, 0, -1, true);
                    }
                }
            }
            resetClipRect(g, oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }

    // Direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int colorA, int colorB, int dir)
    {
        // Channels are interpolated in 16.16 fixed point, adding delta << 16 / span per line,
        // starting from colorA on the edge where the direction begins.
        int a1 = colorA >> 16 & 0xff;
        int a2 = colorA >> 8 & 0xff;
        int a3 = colorA & 0xff;
        int b1 = colorB >> 16 & 0xff;
        int b2 = colorB >> 8 & 0xff;
        int b3 = colorB & 0xff;
        int d1 = b1 - a1;
        int d2 = b2 - a2;
        int d3 = b3 - a3;
        int xw = x + w - 1;
        int yh = y + h - 1;
        int cr = a1 << 16;
        int cg = a2 << 16;
        int cb = a3 << 16;
        if (dir == 4)
        {
            int span = xw - x;
            int dr = (d1 << 16) / span;
            int dg = (d2 << 16) / span;
            int db = (d3 << 16) / span;
            for (int i = xw; i >= x; i--)
            {
                g.setColor((cr >> 16) << 16 | (cg >> 16) << 8 | (cb >> 16));
                drawLineClipped(g, i, y, i, yh);
                cr += dr;
                cg += dg;
                cb += db;
            }
            return;
        }
        if (dir == 8)
        {
            int span = xw - x;
            int dr = (d1 << 16) / span;
            int dg = (d2 << 16) / span;
            int db = (d3 << 16) / span;
            for (int i = x; i <= xw; i++)
            {
                g.setColor((cr >> 16) << 16 | (cg >> 16) << 8 | (cb >> 16));
                drawLineClipped(g, i, y, i, yh);
                cr += dr;
                cg += dg;
                cb += db;
            }
            return;
        }
        if (dir == 16)
        {
            int span = yh - y;
            int dr = (d1 << 16) / span;
            int dg = (d2 << 16) / span;
            int db = (d3 << 16) / span;
            for (int i = yh; i >= y; i--)
            {
                g.setColor((cr >> 16) << 16 | (cg >> 16) << 8 | (cb >> 16));
                drawLineClipped(g, x, i, xw, i);
                cr += dr;
                cg += dg;
                cb += db;
            }
            return;
        }
        if (dir == 32)
        {
            int span = yh - y;
            int dr = (d1 << 16) / span;
            int dg = (d2 << 16) / span;
            int db = (d3 << 16) / span;
            for (int i = y; i <= yh; i++)
            {
                g.setColor((cr >> 16) << 16 | (cg >> 16) << 8 | (cb >> 16));
                drawLineClipped(g, x, i, xw, i);
                cr += dr;
                cg += dg;
                cb += db;
            }
        }
    }

    /**
     * Touch input is not used; these handlers do nothing.
     */
    protected final void pointerReleased(int x, int y)
    {
    }

    protected final void pointerPressed(int x, int y)
    {
    }

    protected final void pointerDragged(int x, int y)
    {
    }
}
