import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host, as shared/jobs.md describes,
 * and presses keys the way the phone does. One game a JVM: the game's state is static.
 */
final class GameDriver {
    /**
     * Key codes are negative. Digits are sent as their character codes, which are positive, so the
     * two never clash.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameDriver() {
    }

    /** A first start: chooses the first language and answers the sound question; ends at the main menu. */
    static void startToMenu(boolean sound) throws Exception {
        // -8 is the first screen after loading. FIRE takes its first entry, and -6 is the sound
        // question, where left soft means yes.
        start(-8);
        press(FIRE);
        waitScreen(-6);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitScreen(-5);
    }

    /** Starts the MIDlet from the built JAD and waits for the screen it shows after loading. */
    static void start(int firstScreen) throws Exception {
        Thread host = new Thread(() -> Headless.main(
                new String[] {"--usesystemclassloader", "M", "--propertiesjad", "target/game.jad"}));
        // As a daemon, the host thread never keeps the JVM alive once the tests end.
        host.setDaemon(true);
        host.start();
        // screen() reads an instance field, so it cannot be called before the game has set its
        // instance.
        waitFor("the game screen", () -> GameScreen.instance != null);
        waitScreen(firstScreen);
    }

    static int screen() {
        return (Integer) get(GameScreen.instance, GameScreen.class, "currentScreenId");
    }

    /** Lists the screens shown, transitions left out, until one of the given ones. */
    static List<Integer> screensUntil(int... last) {
        List<Integer> screens = new ArrayList<>();
        waitFor("screen " + Arrays.toString(last), () -> {
            int id = screen();
            // Transition frames (-99) are skipped, and repeated polls of the same screen collapse.
            // For example, -5, -5, -99, -3 gives [-5, -3].
            if (id != -99 && (screens.isEmpty() || screens.get(screens.size() - 1) != id)) {
                screens.add(id);
            }
            return Arrays.stream(last).anyMatch(end -> end == id);
        });
        return screens;
    }

    static void waitScreen(int id) {
        waitFor("screen " + id, () -> screen() == id);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Every wait gives up after 15 s and reports the screen it was stuck on.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen " + screen());
            }
            sleep(10);
        }
    }

    /** Builds a screen through the game's own screen change, as its actions do. */
    static void show(int id) {
        GameScreen.setNextScreen(id);
        // Waiting only for the id would pass at once when the target is already showing. The
        // pending id returning to -100 shows the rebuild happened.
        waitFor("the screen change", () -> (Integer) get(GameScreen.class, "pendingScreenId") == -100);
        waitScreen(id);
    }

    static int items() {
        short[] list = (short[]) get(GameScreen.class, "screenData");
        // The list has 9 header shorts, then 4 per item. For example, 33 shorts is 6 items, and no
        // list is 0 items.
        return list == null ? 0 : (list.length - 9) / 4;
    }

    /** One field of every list item: 1 its text id, 2 its action. */
    static short[] column(int column) {
        short[] list = (short[]) get(GameScreen.class, "screenData");
        short[] values = new short[items()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list[9 + i * 4 + column];
        }
        return values;
    }

    static void select(int index) {
        // Only DOWN is pressed, so this relies on the list wrapping around. The index must lie
        // within the list.
        while (selected() != index) {
            press(DOWN);
        }
    }

    static void choose(int index) {
        select(index);
        press(FIRE);
    }

    static int selected() {
        return (Integer) get(GameScreen.class, "selectedIndex");
    }

    static void frames(int n) {
        int end = GameScreen.frameTick + n;
        // >= rather than == so the wait still ends if the counter moves on by more than one
        // between polls.
        waitFor(n + " frames", () -> GameScreen.frameTick >= end);
    }

    /** From the main menu, Play without a saved or paused game: the level starts, then its briefing is passed. */
    static void playNewLevel() {
        GameScreen.setNextScreen(0);
        waitScreen(2);
        playBriefedLevel();
    }

    /** From the level's start (screen 2): waits for the briefing and continues into play. */
    static void playBriefedLevel() {
        waitScreen(3);
        press(RIGHT_SOFT);
        waitScreen(5);
    }

    static short[] sprites() {
        return (short[]) get(GameLevel.class, "sprites");
    }

    static long[] timers() {
        return (long[]) get(GameLevel.class, "timers");
    }

    static int intField(String name) {
        return ((Number) get(GameLevel.class, name)).intValue();
    }

    /** Indexes of the objects of one type (-1 player, 0 enemy shot, 1 player's shot, 2 and up enemies, ...). */
    static int[] objects(int type) {
        short[] s = sprites();
        // Each object takes 11 shorts and field 6 is its type. For example, 33 shorts is 3
        // objects.
        return java.util.stream.IntStream.range(0, s.length / 11).filter(i -> s[i * 11 + 6] == type).toArray();
    }

    /** Places an object with the game's own addObject, between two frames. */
    static void place(int cell, int x, int y, int speed, int angle, int type, int value, int extra) {
        // Holding the screen's monitor keeps this from interleaving with any game code that
        // synchronizes on it.
        synchronized (GameScreen.instance) {
            call(GameLevel.class, "addObject", 1, cell, x, y, speed, angle, type, value, extra);
        }
    }

    /**
     * Holds off the enemies' attacks and the carrier, and with newEnemies false also new enemies;
     * a carrier on its way and the items it dropped are taken away.
     */
    static void quiet(boolean newEnemies) {
        // An hour ahead lies beyond any test's length.
        long later = System.currentTimeMillis() + 3600000L;
        synchronized (GameScreen.instance) {
            long[] timers = timers();
            timers[8] = later;
            timers[9] = later;
            if (!newEnemies) {
                timers[4] = later;
            }
            set(GameLevel.class, "attacker", -100);
            short[] s = sprites();
            short[] kept = new short[0];
            for (int i = 0; i < s.length / 11; i++) {
                int type = s[i * 11 + 6];
                // -3 is a dropped item, and -5 and -7 are the carrier's types as PowerUpTest waits
                // on them.
                if (type != -5 && type != -7 && type != -3) {
                    // The array is rebuilt and swapped in whole, so objects keep their order and
                    // the game never sees a half-edited list.
                    kept = Arrays.copyOf(kept, kept.length + 11);
                    System.arraycopy(s, i * 11, kept, kept.length - 11, 11);
                }
            }
            set(GameLevel.class, "sprites", kept);
        }
    }

    /** Holds the key for a few frames, then lets it go. */
    static void press(int keyCode) {
        GameScreen.instance.keyPressed(keyCode);
        // Each key is held for 100 ms, then 60 ms pass before the next key, so each press is seen
        // as its own.
        sleep(100);
        GameScreen.instance.keyReleased(keyCode);
        sleep(60);
    }

    /** Types digits one after another, as the cheat codes are typed. */
    static void type(String digits) {
        for (char digit : digits.toCharArray()) {
            // A char widens to its code, so '6' arrives as 54, the MIDP number-key code for that
            // digit.
            press(digit);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Class<?> type, String name) {
        // A null target reaches static fields only.
        return get(null, type, name);
    }

    static Object get(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of the game, such as the one that places an object. */
    static Object call(Class<?> type, String name, Object... args) {
        try {
            for (Method method : type.getDeclaredMethods()) {
                // The first method with this name and argument count wins, so overloads of equal
                // length cannot be told apart. invoke unboxes the arguments.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        set(null, type, name, value);
    }

    static void set(Object target, Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
