/*
 * Brings the carrier in until it drops an item and lets that item fall past the player. It then
 * drops each of the seven item kinds onto the player, checking the coins, the effect and the
 * length of each timer. Finally it draws the HUD to an image and checks the six timer icons by
 * colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 12: the carrier drops items; each caught item gives 10 coins, its effect and its HUD timer. */
public class PowerUpTest {
    private static final int W = 176, H = 220;

    /** Drops item tt onto the player and returns the time it was caught. */
    private static long catchItem(int tt) {
        int coins = GameDriver.intField("coins");
        short[] player = GameDriver.sprites();
        GameDriver.place(SpriteSheet.animationCell(9 + tt), player[1], player[2] - 30, 3, 90, -3, -1, tt);
        GameDriver.waitFor("item " + tt + " caught", () -> GameDriver.objects(-3).length == 0);
        assertEquals("item " + tt + " gives 10 coins", coins + 10, GameDriver.intField("coins"));
        return System.currentTimeMillis();
    }

    private static void assertRuns(int timer, long caught, int seconds) {
        long left = GameDriver.timers()[timer] - caught;
        // The time left must fall within the last second of the full run: for 15 s, that is 14001
        // to 15000 ms after the catch.
        assertTrue("timer " + timer + " has " + left + " ms left", left > seconds * 1000 - 1000 && left <= seconds * 1000);
    }

    @Test
    public void job12_carrierDropsItemsAndEachItemWorks() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.playNewLevel();
        GameDriver.quiet(true);
        GameDriver.waitFor("an item to fall", () -> {
            if (GameDriver.objects(-5).length == 0 && GameDriver.objects(-7).length == 0) {
                // While no -5 or -7 object is out, timer 9 is reset to 0 so that one comes at
                // once; once an item falls, the timer is pushed an hour ahead again.
                GameDriver.timers()[9] = 0;
            }
            return GameDriver.objects(-3).length > 0;
        });
        GameDriver.timers()[9] = System.currentTimeMillis() + 3600000L;
        synchronized (GameScreen.instance) {
            short[] s = GameDriver.sprites();
            // The dropped item is moved 10 px from the screen edge on the side away from the
            // player, so the player misses it.
            s[GameDriver.objects(-3)[0] * 11 + 1] = (short) (s[1] < W / 2 ? W - 10 : 10);
        }
        GameDriver.waitFor("the item to fall past the player", () -> GameDriver.objects(-3).length == 0);
        // This type 2 enemy gives the freeze item something to mark.
        GameDriver.place(SpriteSheet.groupCell(0), 40, 60, 0, 0, 2, 100, 0);

        GameDriver.set(GameLevel.class, "lives", 500);
        catchItem(0);
        assertEquals(1000, GameDriver.intField("lives"));

        assertRuns(6, catchItem(1), 10);
        GameDriver.waitFor("the big shield", () -> GameDriver.sprites()[0] == SpriteSheet.groupCell(79));

        assertRuns(1, catchItem(2), 15);
        assertEquals(1, GameDriver.objects(-4).length);

        assertRuns(2, catchItem(3), 15);
        // (176 + 21) / 22 = 8 barrier pieces span the 176 px width.
        assertEquals("a barrier across the screen", (W + 21) / 22, GameDriver.objects(-6).length);

        assertRuns(3, catchItem(4), 15);

        assertRuns(4, catchItem(5), 15);
        assertEquals("a freeze marker on each enemy", GameDriver.objects(2).length + GameDriver.objects(3).length,
                GameDriver.objects(-10).length);

        assertRuns(5, catchItem(6), 15);
        GameDriver.waitFor("the helper to shoot", () -> GameDriver.objects(1).length == 2);

        Image screen = Image.createImage(W, H);
        GameScreen.instance.drawScreen(screen.getGraphics(), 5);
        int[] pixel = new int[1];
        for (int y = 20; y <= 130; y += 22) {
            screen.getRGB(pixel, 0, 1, 10, y, 1, 1);
            assertEquals("the HUD timer's icon at " + y, 0xE0E0E0, pixel[0] & 0xFFFFFF);
        }
    }
}
