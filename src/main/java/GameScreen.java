/*
 * Runs a full-screen MIDP canvas that drives a menu-driven game shell. A low-priority worker
 * thread repaints in a loop, and each paint call, once the screen size is known and at most every
 * 20 ms, runs update and then paintScreen. A screen change is requested by storing an id with
 * setNextScreen, and update applies it on the next frame: it rebuilds the shared static screenData
 * list, draws it into the back buffer, then holds the id -99 while paintScreen reveals that buffer
 * over ten frames. Key and pointer events only set flags in keyState, which update uses to move
 * the list selection or run item and soft key actions. Startup passes through splash images, a
 * threaded loading sequence and the language and sound choices, with settings kept in the record
 * store "ATRS"; subclasses supply their own screens and commands through the abstract methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends Canvas implements Runnable {
    /**
     * Static, so a size taken once is reused if another instance is created; 0 means the size is
     * not yet known.
     */
    private static int lastWidth = 0;
    private static int lastHeight = 0;
    /**
     * Set by the constructor; startTask starts its threads on this object.
     */
    public static GameScreen instance = null;
    /**
     * Counts the frames painted in the current second; paint resets it every 1000 ms.
     */
    private static int frames = 0;
    private static long lastFpsTime = 0L;
    /**
     * Forces a full redraw; paintScreen clears it after a full list redraw, and the splash and
     * loading screens clear it after drawing.
     */
    public static boolean needsRedraw = true;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Stays null until paint has seen two frames; while it is null, paint only counts frames.
     */
    public static int[] displayRect = null;
    /**
     * Cleared when the settings store already exists, which sends the end of loading to screen -7
     * instead of the language list.
     */
    private boolean isFirstLaunch = true;
    /**
     * Decides whether task 2 leads to the sound question (-6) or straight to the menu (-5).
     */
    private boolean askSound = true;
    /**
     * Selects the text table "t" + language; set from the language list by action -100.
     */
    private static int language = 0;
    /**
     * Cycles within 0 to 2 through the difficulty item and the left and right keys.
     */
    public static int difficulty = 0;
    /**
     * Handshake between startTask and run: a nonzero value means the new thread has not yet taken
     * its id.
     */
    private volatile int pendingTaskId = 0;
    /**
     * True while task 1 keeps calling loadStep; loadStep clears it after the last step or on
     * failure, which ends the task.
     */
    private boolean isLoading = false;
    public static int frameTick;
    /**
     * Time of the last rendered frame, used for the 20 ms limit in paint.
     */
    private long lastRenderTime = 0L;
    /**
     * Time the current splash image appeared; 0 makes the first image load at once.
     */
    private long loadStartTime = 0L;
    /**
     * Shared counter: the next splash image on screen -10, then the next loading step on screen
     * -9, which also sets the progress bar.
     */
    private int preloadIndex = 0;
    /**
     * Slot 0 holds the current splash image; getImage fills the other slots on demand.
     */
    private static Image[] images = new Image[21];
    /**
     * Holds the screen being entered; created in loading step 4 and revealed by the transitions.
     */
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    /**
     * -100 means no screen change is pending.
     */
    private static int pendingScreenId = -100;
    /**
     * Starts at -10, the splash; -99 marks a running transition, with the target kept in
     * nextScreenId.
     */
    private int currentScreenId = -10;
    private int nextScreenId = 0;
    /**
     * Frames elapsed in the current transition; 10 ends it.
     */
    private int transitionCounter = 0;
    /* saved selection and scroll position per screen, two bytes each */
    private static byte[] screenStates = new byte[50];
    /**
     * Indices 0 to 8 hold header text, left soft key text and action, right soft key text and
     * action, item width, item height, background mode and transition; each item then adds four
     * shorts: mode, text id, action, scroll value.
     */
    private static short[] screenData;
    /**
     * Index of the first item in screenData.
     */
    private static int OFFSET = 9;
    /**
     * Number of shorts per item in screenData.
     */
    private static int STRIDE = 4;
    /**
     * List area as left, top, right, bottom, set by initScreen.
     */
    private static int[] listRect;
    /**
     * Selected item and first visible item; the old copies let paintScreen redraw only what
     * changed.
     */
    private static int selectedIndex = 0;
    private static int oldSelectedIndex = 0;
    private static int scrollIndex = 0;
    private static int oldScrollIndex = 0;
    /**
     * Rows shown at once, capped by the list height in addItem.
     */
    private static int visibleRows = 0;
    public static int[] COLOR_TABLE = {
        0x220300, // background
        0xFFFFFF, // background-outline
        0x6F594C, // header
        0x351E11, // header-outline
        0x6F594C, // footer
        0x351E11, // footer-outline
        0x6F594C, // button
        0x351E11, // button-outline
        0xDE924A, // button selected
        0xEEB177, // button-selected-outline
        0xDE924A, // progress-fill
        0xDE924A // scroll-bar
    };
    /* Table of key codes and actions.
     * Each entry maps a game key code and two further key codes to one action:
     * (keyCode0 keyCode1 keyCode2 action)
     * */
    private static final short[] KEY_TABLE = {
        -3, '4', 0, 2, -4, '6', 0, 5,
        -1, '2', 0, 1, -2, '8', 0, 6,
        -5, '5', 0, 8, -6, 0, 0, 120,
        -7, 0, 0, 121,
    };
    /**
     * Pressed state of up, down, left, right, fire, left soft and right soft.
     */
    public static boolean[] keyState = new boolean[7];

    /**
     * The instance is set before startTask, since the repaint thread is started on it; frameTick 0
     * makes paint wait two frames for the screen size.
     */
    public GameScreen() {
        instance = this;
        SoundPlayer.preloadAll();
        frameTick = 0;
        setFullScreenMode(true);
        // starts the repaint loop
        startTask(0);
    }

    public final void showNotify() {
        onShow();
    }

    public abstract void onShow();

    /**
     * Cancels any queued sound and stops playback before the subclass handles hiding the current
     * screen.
     */
    public final void hideNotify() {
        SoundPlayer.cancelRequest();
        SoundPlayer.stopPlayback();
        onScreenHide(currentScreenId);
    }

    public abstract void onScreenHide(int screenId);

    /**
     * Starts a worker thread for the given task and waits until it has taken the task id.
     */
    public final void startTask(int id) {
        pendingTaskId = id;
        new Thread(instance).start();
        // For id 0 the loop ends at once and run still reads 0; for other ids it spins until the
        // new thread has copied the id, so a second startTask cannot overwrite it first.
        while (pendingTaskId != 0) {
            Thread.yield();
        }
    }

    /**
     * Each thread runs one task: 0 repaints for as long as M.destroyed is false, 1 repeats
     * loadStep until loading ends, and 2 applies the chosen language, picks the next screen and
     * returns.
     */
    public void run() {
        int id = pendingTaskId;
        pendingTaskId = 0;
        // The low priority leaves the event and system threads room to run.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        while (!M.destroyed) {
            switch (id) {
                case 0: {
                    // The lock is held through serviceRepaints, which waits for the requested
                    // paint, so a load step or task 2 never starts between the repaint request and
                    // the end of that paint.
                    synchronized (this) {
                        repaint();
                        serviceRepaints();
                        SoundPlayer.processQueue();
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
                case 1: {
                    synchronized (this) {
                        // Set before each step so that only loadStep can end the task, by clearing
                        // it.
                        isLoading = true;
                        loadStep();
                        if (!isLoading) {
                            return;
                        }
                    }
                    break;
                }
                case 2: {
                    synchronized (this) {
                        // Saves the language picked on the list before its text table is loaded.
                        saveSettings();
                        TextRenderer.tryLoad("t" + language);
                        if (askSound) {
                            setNextScreen(-6);
                        } else {
                            setNextScreen(-5);
                        }
                    }
                    return;
                }
                default:
                    break;
            }
            Thread.yield();
        }
    }

    public void paint(Graphics g) {
        if (displayRect == null) {
            // the screen size is taken after a few frames
            if (frameTick >= 2) {
                // A size saved by an earlier instance wins over the current canvas size.
                screenWidth = (lastWidth == 0) ? getWidth() : lastWidth;
                screenHeight = (lastHeight == 0) ? getHeight() : lastHeight;
                lastWidth = screenWidth;
                lastHeight = screenHeight;
                displayRect = new int[]{0, 0, screenWidth, screenHeight};
            }
            // Counts the waiting frames; the modulo keeps the counter from overflowing.
            frameTick = ++frameTick % 0xFFFFFF;
            return;
        }
        long time = System.currentTimeMillis();
        // at most one frame every 20 ms
        if ((time - lastRenderTime) * 50L > 1000L) {
            lastRenderTime = time;
            try {
                // Failures in update or drawing are printed and swallowed, so the repaint loop
                // keeps running; frameTick only advances after a successful draw.
                update();
            } catch (Throwable t) {
                System.out.println("U : " + currentScreenId + " q : " + pendingScreenId);
            }
            try {
                paintScreen(g);
                frameTick = ++frameTick % 0xFFFFFF;
            } catch (Throwable t) {
                System.out.println("R");
            }
            if (time - lastFpsTime >= 1000L) {
                frames = 0;
                lastFpsTime = time;
            } else {
                ++frames;
            }
        }
    }

    /**
     * Sets the pressed state of the action mapped to the key code.
     *
     * @return the mapped action, or 0 if the key is not mapped
     */
    public static int setKeyState(int keyCode, boolean pressed) {
        // Scans the table four shorts at a time, and the first entry that lists the code in any of
        // its three key slots wins. Example: '8' matches the fourth entry, whose action 6 sets
        // keyState[1], down.
        for (int j = 0; j < KEY_TABLE.length / 4; j++) {
            if (KEY_TABLE[j * 4] == keyCode
                    || KEY_TABLE[j * 4 + 1] == keyCode
                    || KEY_TABLE[j * 4 + 2] == keyCode) {
                short action = KEY_TABLE[j * 4 + 3];
                // Actions map onto the keyState slots described above: 1 up, 6 down, 2 left, 5
                // right, 8 fire, 120 and 121 the soft keys.
                switch (action) {
                    case 1:
                        keyState[0] = pressed;
                        break;
                    case 2:
                        keyState[2] = pressed;
                        break;
                    case 5:
                        keyState[3] = pressed;
                        break;
                    case 6:
                        keyState[1] = pressed;
                        break;
                    case 8:
                        keyState[4] = pressed;
                        break;
                    case 120:
                        keyState[5] = pressed;
                        break;
                    case 121:
                        keyState[6] = pressed;
                        break;
                    default:
                        break;
                }
                return action;
            }
        }
        return 0;
    }

    /**
     * The flag is set before handleKey runs, so the subclass already sees the new state.
     */
    public void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
        handleKey(keyCode);
    }

    public void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
        // Any release clears every flag, including those of keys still held.
        keyState = new boolean[7];
    }

    public abstract void handleKey(int keyCode);

    /**
     * Maps touches on the soft key areas, the scroll area and the list items
     * to key states; other touches go to {@link #onTap(int)}.
     *
     * @param x The x coordinate of a screen pixel
     * @param y The y coordinate of a screen pixel
     */
    public final void pointerPressed(int x, int y) {
        // The bottom 20 pixels of the left and right thirds act as soft keys; a tap in the middle
        // third of that strip falls through to the checks below.
        if (x <= screenWidth / 3 && y >= screenHeight - 20) {
            keyState[5] = true;
        } else if (x >= (screenWidth * 2) / 3 && y >= screenHeight - 20) {
            keyState[6] = true;
        } else if (screenData == null || itemCount() == 0 && TextRenderer.panelLines == null) {
            onTap(x);
        } else {
            // A 15-pixel strip at the right edge of the list scrolls: taps above the screen middle
            // press up, others press down, which also scrolls a panel, since drawPanel reads these
            // flags.
            if (x >= listRect[2] - 15
                    && x <= listRect[2]
                    && y >= (listRect[1])
                    && y <= listRect[3]) {
                if (y < screenHeight / 2) {
                    keyState[0] = true;
                } else {
                    keyState[1] = true;
                }
                return;
            }
            // Panel-only screens stop here, as there are no rows to hit.
            if (itemCount() == 0) {
                return;
            }
            // Only the visible rows are tested, using the same geometry drawList draws them with.
            for (int i = 0; i < visibleRows; i++) {
                int[] range = itemBounds(scrollIndex + i);
                if (MathUtils.containsPoint(range, x, y)) {
                    if (selectedIndex == scrollIndex + i) {
                        // a second tap confirms the item
                        keyState[4] = true;
                    } else {
                        selectedIndex = scrollIndex + i;
                    }
                    break;
                }
            }

        }
    }

    public abstract void onTap(int x);

    /**
     * Lifting the pointer clears all flags, including soft key and fire flags not yet used by
     * update.
     */
    public final void pointerReleased(int x, int y) {
        keyState = new boolean[7];
    }

    /**
     * Applies a pending screen change, handles list input and updates the current screen.
     */
    private void update() {
        // A pending change is applied first, so this frame already starts its transition.
        applyPendingScreen();
        // The counter counts transition frames; after 10 frames, or at once if there is no screen
        // data or its transition is 0, the target screen becomes current and handling goes on in
        // the same frame.
        if (currentScreenId == -99) {
            ++transitionCounter;
            if (transitionCounter < 10 && screenData != null && screenData[8] != 0) {
                return;
            }
            currentScreenId = nextScreenId;
        }

        if (screenData != null) {
            if (itemCount() != 0) {
                // Action of the selected item, used by fire and by left and right below.
                short action = screenData[OFFSET + selectedIndex * STRIDE + 2];
                // Only one kind of input is handled per frame, in the order up or down, fire, left
                // or right; each flag is cleared once used, so one press moves one step.
                if (keyState[0] || keyState[1]) {
                    boolean stepUp = keyState[0];
                    if (stepUp) {
                        // Up moves within the visible rows, then scrolls, and from the very top
                        // wraps to the last item. Example: 6 items with 4 rows at selection 0 and
                        // scroll 0 become selection 5 and scroll 2.
                        if (selectedIndex > scrollIndex) {
                            --selectedIndex;
                        } else if (scrollIndex > 0) {
                            --selectedIndex;
                            --scrollIndex;
                        } else {
                            selectedIndex = itemCount() - 1;
                            scrollIndex = itemCount() - visibleRows;
                        }
                        keyState[0] = false;
                    } else {
                        // Down mirrors this; from the last item (selection 5, scroll 2 in the same
                        // example) it wraps back to selection 0 and scroll 0.
                        if (selectedIndex < scrollIndex + visibleRows - 1) {
                            ++selectedIndex;
                        } else if (scrollIndex < itemCount() - visibleRows) {
                            ++selectedIndex;
                            ++scrollIndex;
                        } else {
                            selectedIndex = 0;
                            scrollIndex = 0;
                        }
                        keyState[1] = false;
                    }
                } else if (keyState[4]) {
                    executeAction(action);
                    keyState[4] = false;
                } else if (keyState[2] || keyState[3]) {
                    // Left and right only act on items whose action is -120, which toggles sound
                    // either way, or -121, where left counts the difficulty down and right counts
                    // it up, both wrapping within 0 to 2.
                    if (action == -120) {
                        boolean soundEnabled = !SoundPlayer.isEnabled();
                        SoundPlayer.setEnabled(soundEnabled);
                        needsRedraw = true;
                    } else if (action == -121) {
                        if (keyState[2]) {
                            if (difficulty > 0) {
                                --difficulty;
                            } else {
                                difficulty = 2;
                            }
                        } else {
                            if (difficulty < 2) {
                                ++difficulty;
                            } else {
                                difficulty = 0;
                            }
                        }
                        needsRedraw = true;
                    }
                    // The item may now show a longer value, so the shared item width grows to fit
                    // the selected text plus 6 pixels; it never shrinks.
                    if (needsRedraw) {
                        screenData[5] = (short) MathUtils.max(screenData[5], TextRenderer.measureTextById(screenData[OFFSET + selectedIndex * STRIDE + 1], 0) + 6);
                    }
                    keyState[2] = false;
                    keyState[3] = false;
                }
            }
            // Soft key flags run the actions at indices 2 and 4; where the action is -1 the flag
            // stays set until a release clears it.
            if (screenData[2] != -1 && keyState[5]) {
                executeAction(screenData[2]);
                keyState[5] = false;
            }
            if (screenData[4] != -1 && keyState[6]) {
                executeAction(screenData[4]);
                keyState[6] = false;
            }
        }

        // The built-in screens listed here need no work per frame beyond the input above; every
        // other id, including -2 and all positive ids, goes to updateScreen.
        switch (currentScreenId) {
            case -99:
                return;
            case -11:
                if (!keyState[5] && !keyState[6]) {
                    break;
                }
                exitApp();
                return;
            case -10:
                // Each splash image "l0", "l1", ... stays 3 seconds; when the next image comes
                // back null, the loading screen -9 follows.
                if (System.currentTimeMillis() - loadStartTime >= 3000L) {
                    images[0] = MathUtils.loadImage("l" + preloadIndex);
                    if (images[0] != null) {
                        loadStartTime = System.currentTimeMillis();
                        ++preloadIndex;
                        needsRedraw = true;
                        return;
                    }
                    setNextScreen(-9);
                    return;
                }
                break;
            case -9:
            case -8:
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -1:
                return;
            default:
                updateScreen(currentScreenId);
                break;
        }
    }

    /**
     * Runs a list or soft key action: values above -100 are screen ids, the others built-in commands.
     */
    private void executeAction(int action) {
        // Example: action 0 or -3 opens that screen, while -100 itself is a command, since the
        // test is strictly greater.
        if (action > -100) {
            setNextScreen(action);
            return;
        }
        switch (action) {
            case -121: {
                // Running the difficulty item only steps forward, wrapping from 2 to 0, and widens
                // the items as the left and right path does.
                difficulty = difficulty < 2 ? difficulty + 1 : 0;
                screenData[5] = (short) MathUtils.max(screenData[5], TextRenderer.measureTextById(screenData[OFFSET + selectedIndex * STRIDE + 1], 0) + 6);
                needsRedraw = true;
                return;
            }
            case -120: {
                boolean soundEnabled = !SoundPlayer.isEnabled();
                SoundPlayer.setEnabled(soundEnabled);
                needsRedraw = true;
                return;
            }
            case -106: {
                // The settings screen's right soft key stores the sound and difficulty choices
                // before returning to the menu.
                saveSettings();
                setNextScreen(-5);
                return;
            }
            case -105: {
                // The answers from the sound question: -105 turns sound off, -104 turns it on;
                // both lead to the menu.
                SoundPlayer.setEnabled(false);
                setNextScreen(-5);
                return;
            }
            case -104: {
                SoundPlayer.setEnabled(true);
                setNextScreen(-5);
                return;
            }
            case -103: {
                MathUtils.openUrlAndExit();
                return;
            }
            case -102: {
                goToMenu();
                return;
            }
            case -101: {
                exitApp();
                return;
            }
            case -100: {
                // The row index on the language list is used directly as the table number in "t" +
                // language.
                language = selectedIndex;
                setNextScreen(-7);
                return;
            }
            default: {
                // Commands below -100 that are not handled above go to the subclass.
                handleCommand(action);
                return;
            }
        }
    }

    /**
     * Handles actions that are not built in.
     */
    public abstract void handleCommand(int action);

    public abstract void updateScreen(int currentScreenId);

    /**
     * Performs one loading step; after the last step the next screen is chosen.
     */
    private void loadStep() {
        // One step per call, so task 1 releases its lock between steps and the loading bar can
        // advance. Only steps 0, 1, 2 and 4 do work; the rest just advance the counter, giving 11
        // calls in all.
        try {
            switch (preloadIndex) {
                case 0:
                    TextRenderer.loadFont("ft");
                    break;
                case 1:
                    SpriteSheet.load("ch");
                    break;
                case 2: {
                    // An existing store means settings were saved before: they are restored, and a
                    // saved sound-off also skips the sound question.
                    boolean exists = MathUtils.recordStoreExists("ATRS");
                    if (exists) {
                        isFirstLaunch = false;
                        loadSettings();
                        if (!SoundPlayer.isEnabled()) {
                            askSound = false;
                        }
                    }
                    break;
                }
                case 4:
                    // Update only runs once paint has taken the screen size, so the buffer is made
                    // at the final size, and only once.
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(screenWidth, screenHeight);
                        bufferGraphics = backBuffer.getGraphics();
                    }
                    break;
                default:
                    break;
            }
            ++preloadIndex;
            // After step 10 a first launch goes to the language list (-8); otherwise task 2
            // applies the saved language through screen -7.
            if (preloadIndex > 10) {
                isLoading = false;
            } else {
                return;
            }
            if (!isFirstLaunch) {
                setNextScreen(-7);
                return;
            }
            setNextScreen(-8);
        } catch (Exception e) {
            isLoading = false;
            setNextScreen(-11);
        }
    }

    /**
     * Only records the request; update applies it on the next frame, and a later call before then
     * replaces it.
     */
    public static void setNextScreen(int screenId) {
        pendingScreenId = screenId;
    }

    public static void goToMenu() {
        setNextScreen(-5);
    }

    /**
     * Sets the transition type of the current screen:
     * 1 to 4 slide in, 5 and 6 split horizontally, 7 and 8 split vertically,
     * 9 and above open from the middle.
     */
    public static void setTransition(int transitionId) {
        // Without screen data, an empty one is made that carries only the transition, with no
        // header, soft keys or items.
        if (screenData == null) {
            initScreen(transitionId, -1, -1, -1, -1, -1, -1);
            return;
        }
        screenData[8] = (short) transitionId;
    }

    /**
     * Builds the pending screen, keeping the list position of the screen that is left.
     */
    private void applyPendingScreen() {
        if (pendingScreenId == -100) {
            return;
        }
        clearScreen();
        // Ids map to slots in screenStates: negative ids use their absolute value and positive ids
        // add 12, so -5 uses bytes 10 and 11 and 3 uses bytes 30 and 31; ids whose slot is 25 or
        // more, such as -99, are not saved.
        int sid = currentScreenId > 0 ? currentScreenId + 12 : MathUtils.abs(currentScreenId);
        if (sid < screenStates.length / 2) {
            screenStates[sid * 2] = (byte) selectedIndex;
            screenStates[sid * 2 + 1] = (byte) scrollIndex;
        }
        switch (pendingScreenId) {
            case -10: {
                // Restarts the splash sequence from "l0" on the next update.
                loadStartTime = 0L;
                preloadIndex = 0;
                break;
            }
            case -9: {
                preloadIndex = 0;
                // Loading runs on its own thread; preloadIndex restarts at 0 because the splash
                // used it as well.
                startTask(1);
                break;
            }
            case -8: {
                byte[] data = new byte[0];
                short[] offs = new short[]{0};
                String str = "t";
                int i = 0;
                // Loads "t0", "t1", ... until tryLoad fails, appending getTextBytes(0) of each
                // table to one array and recording the end offset of each piece after a leading 0.
                while (TextRenderer.tryLoad(str + i++)) {
                    data = MathUtils.replaceRange(data, TextRenderer.getTextBytes(0), data.length, 0);
                    offs = MathUtils.resizeArray(offs, offs.length + 1);
                    offs[offs.length - 1] = (short) data.length;
                }
                TextRenderer.textData = data;
                TextRenderer.textOffsets = offs;
                // One item per entry that getTextCount reports, each running -100 to pick that
                // language.
                initScreen(0, 0, -1, -1, -1, -1, -1);
                for (short s = 0; s < TextRenderer.getTextCount(); s++) {
                    addItem((short) 0, s, (short) -100, 5);
                }
                break;
            }
            case -7: {
                startTask(2);
                break;
            }
            case -6: {
                // Sound question: the panel shows text 12, and the soft keys answer with -104 or
                // -105.
                initScreen(MathUtils.randomUpTo(8), 0,
                        24, 16,
                        -104, 17, -105);
                openPanel(12, 0);
                break;
            }
            case -5: {
                // Reaching the menu ends the sound question for the rest of the run.
                askSound = false;
                initScreen(MathUtils.randomUpTo(8), 0,
                        1, -1,
                        -1, -1, -1);
                addItem((short) 0, (short) 3, (short) 0, 5);
                addItem((short) 0, (short) 6, (short) -3, 5);
                addItem((short) 0, (short) 7, (short) -1, 5);
                addItem((short) 0, (short) 8, (short) -2, 5);
                if (M.siteEnabled) {
                    addItem((short) 0, (short) 9, (short) -103, 5);
                }
                addItem((short) 0, (short) 10, (short) -4, 5);
                SoundPlayer.requestSound(0);
                break;
            }
            case -4: {
                // The exit prompt: its left soft key exits with -101 and its right one returns to
                // the menu.
                initScreen(1, 0,
                        10, 16,
                        -101, 17, -5);
                openPanel(11, 0);
                break;
            }
            case -3: {
                initScreen(MathUtils.randomUpTo(8), 0,
                        6, -1,
                        -1, 18, -106);
                // The first two items use text ids -2 and -1 and toggle sound and step the
                // difficulty; the right soft key saves and returns to the menu through -106.
                addItem((short) 0, (short) -2, (short) -120, 5);
                addItem((short) 0, (short) -1, (short) -121, 5);
                addItem((short) 0, (short) 25, (short) -8, 5);
                break;
            }
            case -2: {
                initScreen(MathUtils.randomUpTo(8), 0,
                        8, -1,
                        -1, 18, -5);
                openPanel(15, 0);
                break;
            }
            case -1: {
                initScreen(MathUtils.randomUpTo(8), 0,
                        7, -1,
                        -1, 18, -5);
                openPanel(14, 0);
                break;
            }
            default: {
                // Other ids are built by the subclass, and the id it returns becomes the target.
                pendingScreenId = resolveScreen(pendingScreenId);
            }
        }
        // The new screen is drawn into the back buffer before the transition begins, so
        // paintScreen can reveal it.
        flushScreen();
        sid = pendingScreenId > 0 ? pendingScreenId + 12 : MathUtils.abs(pendingScreenId);
        if (sid < screenStates.length / 2) {
            selectedIndex = screenStates[sid * 2];
            scrollIndex = screenStates[sid * 2 + 1];
            // A saved position past the end of the new list resets to the top.
            if (screenData != null && selectedIndex >= itemCount()) {
                selectedIndex = 0;
                scrollIndex = 0;
            }
        }
        // -99 runs the transition into the new screen
        currentScreenId = -99;
        nextScreenId = pendingScreenId;
        pendingScreenId = -100;
        transitionCounter = 0;
        needsRedraw = true;
    }

    /**
     * Builds screens that are not built in.
     *
     * @return the screen id to switch to
     */
    public abstract int resolveScreen(int pendingScreenId);

    /**
     * Sets the current screen that should be rendered.
     */
    public final void setCurrentScreen(int id) {
        // Switches without a transition or a rebuild of the screen data.
        this.currentScreenId = id;
        needsRedraw = true;
    }

    /**
     * Creates the data of a new list screen and computes the list area.
     *
     * @param transition     transition type
     * @param backgroundMode 0 if the background is drawn
     * @param header  header text, or -1
     * @param button0 left soft key text, or -1
     * @param option0 left soft key action, or -1
     * @param button1 right soft key text, or -1
     * @param option1 right soft key action, or -1
     */
    public static void initScreen(int transition, int backgroundMode,
            int header, int button0, int option0,
            int button1, int option1) {
        screenData = new short[]{
            (short) header, (short) button0, (short) option0,
            (short) button1, (short) option1, (short) (screenWidth / 2),
            (short) TextRenderer.getBaseline(0), (short) backgroundMode, (short) transition
        };
        // Example: height 320 with a header and a soft key gives ty 20 and th 280, and the 5-pixel
        // margin then makes listRect {5, 25, width - 5, 295}.
        int ty = 0;
        int th = screenHeight;
        if (header != -1) {
            ty = 20;
            th -= ty;
        }
        if (button0 != -1 || button1 != -1) {
            th -= 20;
        }
        // margin around the list
        ty += 5;
        th -= 5 * 2;
        listRect = new int[]{5, ty, screenWidth - 5, ty + th};
        selectedIndex = 0;
        oldSelectedIndex = 0;
        scrollIndex = 0;
        // visibleRows starts at 0 and grows with each addItem.
        visibleRows = 0;
    }

    /**
     * Adds a list item and widens the items to fit its text.
     *
     * @param textId      text id
     * @param action      action of the item
     */
    public static void addItem(short mode, short textId, short action, int anim_scroll) {
        // The item width only grows, to the widest text plus 6 pixels of padding, starting at half
        // the screen width.
        screenData[5] = (short) MathUtils.max(screenData[5], TextRenderer.measureTextById(textId, 0) + 6);
        screenData = MathUtils.replaceRange(screenData, new short[]{mode, textId, action, (short) anim_scroll}, screenData.length, 0);
        // Rows shown are capped by how many item heights plus 2-pixel gaps fit. Example: list
        // height 270 and item height 14 allow 270 / 16 = 16 rows.
        visibleRows = MathUtils.min(visibleRows + 1, (listRect[3] - listRect[1]) / (screenData[6] + 2));
    }

    /**
     * Lays out a text panel as wide as the list area.
     */
    public static void openPanel(int textId, int style) {
        // The panel is laid out to the width of the list area.
        setPanel(textId, listRect[2] - listRect[0], style);
    }

    public static void setPanel(int textId, int width, int style) {
        TextRenderer.panelLines = TextRenderer.layoutLines(textId, width, style);
    }

    public abstract byte[] getValueText(int key);

    /**
     * Draws the text panel, scrolling it while up or down is held.
     */
    public static void drawPanel(Graphics g, int anchor, int[] clip) {
        // 0 scrolls up, 1 scrolls down, -1 holds still; the position returned is kept for the next
        // frame.
        int scroll = keyState[0] ? 0 : keyState[1] ? 1 : -1;
        // A panel's own text is used when set, otherwise the loaded text table.
        TextRenderer.scrollStep = TextRenderer.drawLines(g, (TextRenderer.panelText != null ? TextRenderer.panelText : TextRenderer.textData),
                TextRenderer.panelLines, TextRenderer.scrollStep, clip, anchor, scroll);
    }

    private static int itemCount() {
        return (screenData.length - OFFSET) / STRIDE;
    }

    private static void clearScreen() {
        screenData = null;
        // Asks the VM to reclaim the dropped arrays before the next screen is built.
        System.gc();
        TextRenderer.panelLines = null;
        TextRenderer.panelText = null;
    }

    /**
     * Draws the new screen into the back buffer.
     */
    private static void flushScreen() {
        // Screens without screen data, such as the splash and loading screens, leave the back
        // buffer as it is.
        if (screenData != null) {
            needsRedraw = true;
            drawOverlays(bufferGraphics);
            drawList(bufferGraphics);
        }
    }

    /**
     * Draws the current screen; during a transition the back buffer is
     * revealed according to the transition type.
     */
    private void paintScreen(Graphics g) {
        // Transition frames draw only the back buffer, offset or clipped according to
        // transitionCounter from 0 to 10.
        if (currentScreenId == -99 && backBuffer != null) {
            short trans = screenData[8];
            if (trans > 0 && trans <= 4) {
                int startTop = 0;
                int startLeft = 0;
                // Types 1 to 4 slide the whole image in from the right, left, bottom and top.
                // Example: width 240, counter 3 and type 1 put its left edge at 7 * 240 / 10 =
                // 168.
                if (trans == 1) {
                    startLeft = (10 - transitionCounter) * screenWidth / 10;
                } else if (trans == 2) {
                    startLeft = -screenWidth + transitionCounter * screenWidth / 10;
                } else if (trans == 3) {
                    startTop = (10 - transitionCounter) * screenHeight / 10;
                } else {
                    startTop = -screenHeight + transitionCounter * screenHeight / 10;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(backBuffer, startLeft, startTop, 0);
            } else if (trans >= 9) {
                int areaHeight = transitionCounter * screenHeight / 10;
                int startY = (screenHeight / 2) - (areaHeight / 2);
                g.setClip(0, startY, screenWidth, areaHeight);
                g.drawImage(backBuffer, 0, 0, 0);
            } else {
                int offTop = 0;
                int offLeft = 0;
                int offX = 0;
                int offY = 0;
                int width = screenWidth;
                int height = screenHeight;
                if (trans == 5 || trans == 6) {
                    int horzTiles = 10;
                    // half-width progress per frame
                    int psum = transitionCounter * (screenWidth / horzTiles / 2);
                    // Example: width 240 gives 12 pixels per frame, so counter 10 shows 120 on
                    // each side. Type 5 grows both halves inward from the outer edges, type 6
                    // opens them outward from the center.
                    if (trans == 5) {
                        offLeft = -screenWidth / 2 + psum;
                        offX = screenWidth / 2 - psum;
                        g.setClip(0, 0, psum, height);
                        g.drawImage(backBuffer, offLeft, offTop, 0);
                        g.setClip(width - psum, 0, psum, height);
                        g.drawImage(backBuffer, offX, offY, 0);
                    } else {
                        offLeft = screenWidth / 2 - psum;
                        offX = -screenWidth / 2 + psum;
                        g.setClip((width / 2) - psum, 0, psum, height);
                        g.drawImage(backBuffer, offLeft, offTop, 0);
                        g.setClip(width / 2, 0, psum, height);
                        g.drawImage(backBuffer, offX, offY, 0);
                    }
                } else {
                    int vertTiles = 10;
                    // Types 7 and 8 work the same way vertically: 7 grows from the top and bottom
                    // edges, 8 opens from the middle.
                    int vsum = transitionCounter * (screenHeight / vertTiles / 2);
                    if (trans == 7) {
                        offTop = -screenHeight / 2 + vsum;
                        offY = screenHeight / 2 - vsum;
                        g.setClip(0, 0, width, vsum);
                        g.drawImage(backBuffer, offLeft, offTop, 0);
                        g.setClip(0, height - vsum, width, vsum);
                        g.drawImage(backBuffer, offX, offY, 0);
                    } else {
                        offTop = screenHeight / 2 - vsum;
                        offY = -screenHeight / 2 + vsum;
                        g.setClip(0, (height / 2) - vsum, width, vsum);
                        g.drawImage(backBuffer, offLeft, offTop, 0);
                        g.setClip(0, height / 2, width, vsum);
                        g.drawImage(backBuffer, offX, offY, 0);
                    }
                }
            }
            return;
        }
        if (screenData != null) {
            // On a full redraw the overlays are drawn and the back buffer is copied to the screen
            // before the list is drawn on top.
            if (needsRedraw) {
                drawOverlays(g);
                g.drawImage(backBuffer, 0, 0, 0);
            }
            // The whole list is redrawn after a full redraw or a scroll, and on every frame while
            // a text panel is open, since the panel can scroll.
            if (needsRedraw || oldScrollIndex != scrollIndex || TextRenderer.panelLines != null) {
                drawList(g);
                oldSelectedIndex = selectedIndex;
                oldScrollIndex = scrollIndex;
                needsRedraw = false;
            } else if (selectedIndex != oldSelectedIndex) {
                // only the previously and the newly selected items are redrawn
                short itemWidth = screenData[5];
                int height = screenData[6];
                // Same centering formula as drawList and itemY, so the two redrawn rows land where
                // the full draw put them.
                int ystart = listRect[1] + ((listRect[3] - listRect[1]) - (visibleRows * (height + 2)) + 2) / 2;
                drawButton(g, screenData[OFFSET + oldSelectedIndex * STRIDE + 1], 0,
                        new int[]{(screenWidth / 2) - (itemWidth / 2),
                            ystart + ((oldSelectedIndex - scrollIndex) * (height + 2)),
                            (screenWidth / 2) + (itemWidth / 2),
                            ystart + ((oldSelectedIndex - scrollIndex) * (height + 2)) + height},
                        COLOR_TABLE[6], // bg
                        COLOR_TABLE[7]); // outline
                drawButton(g, screenData[OFFSET + selectedIndex * STRIDE + 1], 0,
                        new int[]{(screenWidth / 2) - (itemWidth / 2),
                            ystart + ((selectedIndex - scrollIndex) * (height + 2)),
                            (screenWidth / 2) + (itemWidth / 2),
                            ystart + ((selectedIndex - scrollIndex) * (height + 2)) + height},
                        COLOR_TABLE[8],
                        COLOR_TABLE[9]);
                oldSelectedIndex = selectedIndex;
            }
        }
        switch (currentScreenId) {
            case -99: {
                return;
            }
            case -11: {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFF0000);
                // Error screen: shows how far loading got before it failed.
                g.drawString("Loading : " + preloadIndex, 10, 20, 0);
                return;
            }
            case -10: {
                // Each new splash image is drawn once, centered on white.
                if (needsRedraw && images != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(images[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    needsRedraw = false;
                    return;
                }
                break;
            }
            case -9: {
                if (needsRedraw) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    needsRedraw = false;
                }
                g.setColor(COLOR_TABLE[10]);
                // Progress in 16.16 fixed point. Example: width 240 and step 5 give (240 << 16) /
                // 10 * 5 >> 16 = 120 pixels.
                int barWidth = (screenWidth << 16) / 10 * preloadIndex;
                g.fillRect(0, screenHeight - 15, barWidth >> 16, 15);
                return;
            }
            case -8:
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case -1: {
                return;
            }
            default: {
                drawScreen(g, currentScreenId);
            }
        }
    }

    /**
     * Fills the whole screen, or only the list area, with the background and
     * outlines the list area.
     *
     * @param isListBgOnly whether only the list area is filled
     */
    public static void drawBackground(Graphics g, boolean isListBgOnly) {
        // The outline is drawn 1 pixel in from the right and bottom of the list area, so it stays
        // inside the clip.
        int x = listRect[0], y = listRect[1];
        int w = listRect[2] - listRect[0];
        int h = listRect[3] - listRect[1];
        int clipW = w - 1, clipH = h - 1;
        if (!isListBgOnly) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(COLOR_TABLE[0]);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.setClip(x, y, w, h);
            g.setColor(COLOR_TABLE[0]);
            g.fillRect(x, y, w, h);
        }
        g.setColor(COLOR_TABLE[1]);
        g.drawRect(x, y, clipW, clipH);
    }

    /**
     * Draws the background, the header and the soft key labels of the current screen.
     */
    public static void drawOverlays(Graphics g) {
        // Background mode 0 fills the whole screen; any other value leaves the background undrawn
        // here.
        if (screenData[7] == 0) {
            drawBackground(g, false);
        }
        if (screenData[0] != -1) {
            drawHeader(g, screenData[0]);
        }
        if (screenData[1] != -1) {
            drawFooterLeft(g, screenData[1]);
        }
        if (screenData[3] != -1) {
            drawFooterRight(g, screenData[3]);
        }
    }

    /**
     * Draws the visible list items, the scroll bar and the text panel.
     */
    public static void drawList(Graphics g) {
        short itemWidth = screenData[5];
        int height = screenData[6];
        // the items are centered vertically in the list area
        int ystart = listRect[1] + ((listRect[3] - listRect[1]) - (visibleRows * (height + 2)) + 2) / 2;
        for (int i = 0; i < visibleRows; i++) {
            // Row i shows item scrollIndex + i, in colors 8 and 9 when it is selected and 6 and 7
            // otherwise.
            drawButton(g, screenData[OFFSET + (scrollIndex + i) * STRIDE + 1], 0,
                    new int[]{(screenWidth / 2) - (itemWidth / 2),
                        ystart,
                        (screenWidth / 2) + (itemWidth / 2),
                        ystart + height},
                    (scrollIndex + i) == selectedIndex ? COLOR_TABLE[8] : COLOR_TABLE[6],
                    (scrollIndex + i) == selectedIndex ? COLOR_TABLE[9] : COLOR_TABLE[7]);
            ystart += (height + 2);
        }
        if (visibleRows < itemCount()) {
            drawScrollBar(g, itemCount(), visibleRows, scrollIndex, listRect);
        }
        if (TextRenderer.panelLines != null) {
            // The panel is drawn with anchor 5 and clipped to the list area.
            drawPanel(g, 5, listRect);
        }
    }

    /**
     * rect is left, top, right, bottom; the clip is set to it, so the fill, the outline and the
     * centered text all stay inside.
     */
    private static void drawButton(Graphics g, int textId, int style,
            int[] rect, int fillColor, int outlineColor) {
        int x = rect[0], y = rect[1];
        int w = rect[2] - rect[0];
        int h = rect[3] - rect[1];
        g.setClip(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        g.setColor(outlineColor);
        g.drawRect(x, y, w - 1, h - 1);
        TextRenderer.drawTextById(g, textId, (x + w / 2), y + (h / 2), 5, rect, style);
    }

    private static int itemY(int i) {
        short height = screenData[6];
        int ystart = listRect[1] + ((listRect[3] - listRect[1]) - (visibleRows * (height + 2)) + 2) / 2;
        return ystart + ((i - scrollIndex) * (height + 2));
    }

    /**
     * Used by pointerPressed to hit-test a row; the bounds match the rectangle drawList uses for
     * that row.
     */
    private static int[] itemBounds(int i) {
        short itemWidth = screenData[5];
        short height = screenData[6];
        int x = (screenWidth / 2) - (itemWidth / 2);
        int y = itemY(i);
        // x=left, y=top, w=right, h=bottom
        return new int[]{x, y, x + itemWidth, y + height};
    }

    /**
     * The top 20 pixels across the full width, the same strip initScreen reserves when a header is
     * set.
     */
    public static void drawHeader(Graphics g, int textId) {
        drawButton(g, textId,
                1,
                new int[]{0, 0, screenWidth, 20},
                COLOR_TABLE[2], // bg
                COLOR_TABLE[3]); // outline
    }

    /**
     * The left half of the bottom 20 pixels; pointerPressed treats only the left third of that
     * strip as the soft key.
     */
    public static void drawFooterLeft(Graphics g, int textId) {
        drawButton(g, textId,
                1,
                new int[]{0, screenHeight - 20, screenWidth / 2, screenHeight},
                COLOR_TABLE[4], // bg
                COLOR_TABLE[5]); // outline
    }

    /**
     * The right half of the bottom 20 pixels; pointerPressed treats only the right third of that
     * strip as the soft key.
     */
    public static void drawFooterRight(Graphics g, int textId) {
        drawButton(g, textId,
                1,
                new int[]{screenWidth / 2, screenHeight - 20, screenWidth, screenHeight},
                COLOR_TABLE[4], // bg
                COLOR_TABLE[5]); // outline
    }

    public abstract void drawScreen(Graphics g, int screenId);

    /**
     * Draws a scroll bar at the right edge of the rectangle if not all items fit.
     *
     * @param numItems  number of items
     * @param visibleCount number of visible items
     * @param top       index of the first visible item
     */
    public static void drawScrollBar(Graphics g, int numItems, int visibleCount, int top, int[] rect) {
        // Bar sizes in fixed point with 7 fraction bits. Example: height 270, 20 items, 16 visible
        // and top 4 give step 1728, a thumb of 216 pixels and an offset of 54.
        if (numItems > visibleCount) {
            int height = rect[3] - rect[1];
            // fixed point with 7 fraction bits
            int step = (height << 7) / numItems;
            int areaHeight = step * visibleCount >> 7;
            int off = step * top >> 7;
            // The 2-pixel track is cleared with the background color before the thumb is drawn.
            g.setClip(rect[2] - 1 - 2, rect[1] - 1, 2, rect[3] - rect[1] - 2);
            g.setColor(COLOR_TABLE[0]);
            g.fillRect(rect[2] - 1 - 2, rect[1] - 1, 2, rect[3] - rect[1] - 2);
            g.setColor(COLOR_TABLE[11]);
            g.fillRect(rect[2] - 1 - 2, rect[1] + off, 2, areaHeight);
        }
    }

    /**
     * Returns the image with the given index, loading it on first use.
     */
    public static Image getImage(int index) {
        // Image i is loaded from the name "i" on first use; a null result leaves the slot empty,
        // so a later call tries again.
        if (images[index] == null) {
            images[index] = MathUtils.loadImage(("" + index));
        }
        return images[index];
    }

    public static void exitApp() {
        // Exceptions from destroyApp are ignored.
        try {
            M.instance.destroyApp(true);
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 in the order saveSettings writes it: sound flag, difficulty byte, language
     * byte. Failures are ignored, so fields read before a failure keep their new values and the
     * rest keep their old ones.
     */
    private static void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ATRS", false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            SoundPlayer.setEnabled(dis.readBoolean());
            difficulty = dis.readByte();
            language = dis.readByte();
            dis.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same three fields in the same order and hands the bytes to
     * MathUtils.saveToRecordStore; failures are ignored.
     */
    private static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(SoundPlayer.isEnabled());
            dos.writeByte(difficulty);
            dos.writeByte(language);
            MathUtils.saveToRecordStore(baos, "ATRS");
        } catch (Exception e) {
        }
    }
}
