import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host, as shared/jobs.md describes,
 * and presses keys the way the phone does. One game a JVM: the game's state is static.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private GameDriver() {
    }

    /** A first start: chooses the first language and answers the sound question; ends at the main menu. */
    static void startToMenu(boolean sound) throws Exception {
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
        host.setDaemon(true);
        host.start();
        waitFor("the game screen", () -> GameScreen.instance != null);
        waitScreen(firstScreen);
    }

    static int screen() {
        return (Integer) get(GameScreen.instance, GameScreen.class, "currentScreenId");
    }

    static void waitScreen(int id) {
        waitFor("screen " + id, () -> screen() == id);
    }

    static void waitFor(String what, BooleanSupplier condition) {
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
        waitFor("the screen change", () -> (Integer) get(GameScreen.class, "pendingScreenId") == -100);
        waitScreen(id);
    }

    static int items() {
        short[] list = (short[]) get(GameScreen.class, "screenData");
        return list == null ? 0 : (list.length - 9) / 4;
    }

    static int selected() {
        return (Integer) get(GameScreen.class, "selectedIndex");
    }

    static void frames(int n) {
        int end = GameScreen.frameTick + n;
        waitFor(n + " frames", () -> GameScreen.frameTick >= end);
    }

    /** Holds the key for a few frames, then lets it go. */
    static void press(int keyCode) {
        GameScreen.instance.keyPressed(keyCode);
        sleep(100);
        GameScreen.instance.keyReleased(keyCode);
        sleep(60);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Class<?> type, String name) {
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
