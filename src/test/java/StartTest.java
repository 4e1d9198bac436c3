/*
 * Runs the first start in name order on one shared game. It passes the logo, loading and language
 * list, chooses the only language, which loads 36 texts and creates the ATRS store, and then
 * answers the sound question: the left soft key turns sound on, and the right soft key, asked
 * again, turns it off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 to 3: the first start, the language list and the sound question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void job1_startShowsLogoAndLoadingThenLanguageList() throws Exception {
        GameDriver.start(-10);
        assertEquals(List.of(-10, -9, -8), GameDriver.screensUntil(-8));
        // VservManager's flag shows the start went through it, and the displayed screen is the
        // game's GameLevel.
        assertTrue(VservManager.startMainApp);
        assertTrue(Display.getDisplay(M.instance).getCurrent() instanceof GameLevel);
        assertEquals("Shield Defender", M.appName);
    }

    @Test
    public void job2_languageListHasOneEntryPerTableAndChoosingLoadsAndSaves() {
        assertEquals(1, GameDriver.items());
        assertFalse(MathUtils.recordStoreExists("ATRS"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(-6);
        assertEquals(36, TextRenderer.getTextCount());
        assertTrue(MathUtils.recordStoreExists("ATRS"));
    }

    @Test
    public void job3_soundQuestionYesTurnsSoundOnAndNoTurnsItOff() {
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitScreen(-5);
        assertTrue(SoundPlayer.isEnabled());

        GameDriver.show(-6);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(-5);
        assertFalse(SoundPlayer.isEnabled());
    }
}
