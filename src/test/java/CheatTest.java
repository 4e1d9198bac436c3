/*
 * Plays a quiet level and types the four cheat codes in turn, checking what each changes in the
 * level's static state: lives go to 1000, the barrier stays up past its expiry, one code ends
 * level 1 and shows its level time, and one jumps to level 14 so that Continue reaches level 15.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18: the four cheat codes, typed as digits in a row during play. */
public class CheatTest {
    @Test
    public void job18_cheatCodes() {
        // startToMenu declares Exception and this test method does not, so any failure is rethrown
        // as an AssertionError.
        try {
            GameDriver.startToMenu(false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GameDriver.playNewLevel();
        GameDriver.quiet(false);

        GameDriver.set(GameLevel.class, "lives", 10);
        GameDriver.type("67354337");
        assertEquals("full lives", 1000, GameDriver.intField("lives"));

        GameDriver.type("25363463");
        GameDriver.waitFor("the barrier", () -> GameDriver.objects(-6).length > 0);
        // Setting the barrier's timer just into the past would let the barrier drop; two frames
        // later the cheat must have pushed it more than 14 seconds ahead.
        GameDriver.timers()[2] = System.currentTimeMillis() - 1;
        GameDriver.frames(2);
        assertTrue("the barrier is kept up", GameDriver.timers()[2] > System.currentTimeMillis() + 14000);

        GameDriver.type("39853835");
        GameDriver.waitScreen(7);
        assertEquals(1, GameDriver.intField("level"));
        GameDriver.waitScreen(8);
        long seconds = (GameDriver.timers()[10] - GameDriver.timers()[0]) / 1000;
        assertTrue("the level time is small and not negative: " + seconds, seconds >= 0 && seconds < 600);
        assertArrayEquals(TextRenderer.encodeText("" + seconds), GameScreen.instance.getValueText(-5));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.playBriefedLevel();

        GameDriver.type("74692677");
        GameDriver.waitScreen(7);
        assertEquals(14, GameDriver.intField("level"));
        GameDriver.waitScreen(8);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(2);
        assertEquals("the last level", 15, GameDriver.intField("level"));
    }
}
