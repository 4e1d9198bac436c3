import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 17: the settings in ATRS are read at the next start, which then skips the language list. */
public class SettingsTest {
    /** Starts again from the logo with a screen as new as a new start makes, and lists the screens it shows. */
    private static List<Integer> startAgain() {
        // Both flags are set again so this run takes the same path a new start would, instead of
        // carrying on from the earlier run.
        GameDriver.set(GameScreen.instance, GameScreen.class, "isFirstLaunch", true);
        GameDriver.set(GameScreen.instance, GameScreen.class, "askSound", true);
        GameDriver.show(-10);
        return GameDriver.screensUntil(-5, -6);
    }

    @Test
    public void job17_nextStartReadsSoundDifficultyAndLanguage() throws Exception {
        GameDriver.startToMenu(false);
        GameScreen.difficulty = 2;
        GameDriver.show(-3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(-5);

        // These values differ from the saved ones, so the checks below pass only if the next start
        // reads them back from ATRS.
        GameScreen.difficulty = 0;
        SoundPlayer.setEnabled(true);
        // The language list is missing, because a saved language skips it.
        assertEquals(List.of(-10, -9, -7, -5), startAgain());
        assertEquals(2, GameScreen.difficulty);
        assertFalse(SoundPlayer.isEnabled());

        GameDriver.show(-3);
        // FIRE here changes the saved sound setting before saving.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(-5);
        assertEquals("with sound on, the sound question comes first", List.of(-10, -9, -7, -6), startAgain());
        assertTrue(SoundPlayer.isEnabled());
    }
}
