/*
 * From the main menu, UP wraps to the last item and opens the exit question (screen -4). The right
 * soft key returns to the menu with the MIDlet still alive. The left soft key ends it, after which
 * the host no longer reports it as the current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the exit question; No returns to the menu, Yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void job07_exitAsksFirstThenEndsTheMidlet() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(-4);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(-5);
        assertEquals(false, M.destroyed);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(-4);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the MIDlet to end", () -> M.destroyed);
        GameDriver.waitFor("the host to take the MIDlet back", () -> MIDletBridge.getCurrentMIDlet() != M.instance);
        assertNotSame(M.instance, MIDletBridge.getCurrentMIDlet());
    }
}
