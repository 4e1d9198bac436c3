/*
 * Drives the main menu, options, help, about and touch input of one game started with sound on. It
 * reads the menu's item table through GameDriver.column and the saved settings from the ATRS
 * record store. The tests run in name order on that shared game, so each one starts by rebuilding
 * the main menu.
 */
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 4 to 6 and 19: the main menu, options, help and about, and touch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMenu(true);
    }

    @Test
    public void job04_mainMenuListsItsItemsWrapsAroundAndRequestsMusic() throws Exception {
        GameDriver.show(-5);
        assertArrayEquals(new short[] {3, 6, 7, 8, 9, 10}, GameDriver.column(1));
        // Column 1 holds the items' text ids and column 2 their actions, in the order Play,
        // Options, Help, About, More games, Exit.
        assertArrayEquals(new short[] {0, -3, -1, -2, -103, -4}, GameDriver.column(2));
        // With sound on, the menu requests sound 0, and a MIDI file for it must load from the jar.
        assertEquals(0, GameDriver.get(SoundPlayer.class, "requestedSound"));
        assertNotNull(MidiSystem.getSequence(M.class.getResourceAsStream("/0.mid")));

        GameDriver.select(0);
        GameDriver.press(GameDriver.UP);
        assertEquals(5, GameDriver.selected());
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.selected());

        // With siteEnabled false, the rebuilt menu drops the item with text 9 and action -103; the
        // flag is restored once that screen is built.
        M.siteEnabled = false;
        GameDriver.show(-5);
        M.siteEnabled = true;
        assertArrayEquals(new short[] {3, 6, 7, 8, 10}, GameDriver.column(1));
    }

    @Test
    public void job05_optionsToggleSoundCycleDifficultyAndBackSaves() throws Exception {
        GameDriver.show(-5);
        GameDriver.choose(1);
        GameDriver.waitScreen(-3);
        // Options has three rows: sound, difficulty, and one that leads to the language list
        // (screen -8).
        assertArrayEquals(new short[] {-120, -121, -8}, GameDriver.column(2));

        GameDriver.press(GameDriver.FIRE);
        assertEquals(false, SoundPlayer.isEnabled());
        assertEquals(-1, GameDriver.get(SoundPlayer.class, "requestedSound"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(true, SoundPlayer.isEnabled());
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(false, SoundPlayer.isEnabled());

        // Starting difficulty at 0 makes the cycle visible: LEFT wraps 0 to 2, RIGHT wraps 2 to 0,
        // and each FIRE steps up by one, so two presses go 0, 1, 2.
        GameScreen.difficulty = 0;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, GameScreen.difficulty);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameScreen.difficulty);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(2, GameScreen.difficulty);

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(-5);
        // Leaving Options saves record 1 of ATRS as a boolean for sound followed by two bytes, the
        // first being the difficulty; here they read false, 2, 0.
        RecordStore store = RecordStore.openRecordStore("ATRS", false);
        DataInputStream settings = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(false, settings.readBoolean());
        assertEquals(2, settings.readByte());
        assertEquals(0, settings.readByte());

        GameDriver.choose(1);
        GameDriver.waitScreen(-3);
        GameDriver.choose(2);
        GameDriver.waitScreen(-8);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(-5);
    }

    @Test
    public void job06_helpAndAboutPanelsScrollAndAboutNamesTheJad() {
        for (int item : new int[] {2, 3}) {
            GameDriver.show(-5);
            GameDriver.choose(item);
            // Item 2 opens screen -1 and item 3 opens screen -2, so -item + 1 is the panel to wait
            // for.
            GameDriver.waitScreen(-item + 1);
            // DOWN is held for five frames rather than pressed, so the panel has time to scroll
            // and scrollStep rises above 0.
            GameScreen.instance.keyPressed(GameDriver.DOWN);
            GameDriver.frames(5);
            GameScreen.instance.keyReleased(GameDriver.DOWN);
            int scrolled = TextRenderer.scrollStep;
            assertTrue("scrolled down", scrolled > 0);
            GameDriver.press(GameDriver.UP);
            assertTrue("scrolled up", TextRenderer.scrollStep < scrolled);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitScreen(-5);
        }
        String about = new String(TextRenderer.getTextBytes(15), ISO_8859_1);
        assertTrue(about.contains(new String(TextRenderer.encodeText("Shield Defender"), ISO_8859_1)));
        assertTrue(about.contains(new String(TextRenderer.encodeText("1.0.0"), ISO_8859_1)));
    }

    private static void tap(int x, int y) {
        GameScreen.instance.pointerPressed(x, y);
        GameDriver.sleep(100);
        GameScreen.instance.pointerReleased(x, y);
        GameDriver.sleep(60);
    }

    @Test
    public void job19_tapSelectsThenChoosesAndCornersAreSoftKeys() {
        GameDriver.show(-5);
        GameDriver.select(0);
        int[] help = (int[]) GameDriver.call(GameScreen.class, "itemBounds", 2);
        // itemBounds gives left, top, right and bottom, so the tap lands at their midpoints. The
        // first tap only moves the selection to Help; the second tap opens it.
        tap((help[0] + help[2]) / 2, (help[1] + help[3]) / 2);
        assertEquals(2, GameDriver.selected());
        assertEquals(-5, GameDriver.screen());
        tap((help[0] + help[2]) / 2, (help[1] + help[3]) / 2);
        GameDriver.waitScreen(-1);

        int[] list = (int[]) GameDriver.get(GameScreen.class, "listRect");
        // A tap 5 px inside the bottom-right corner of the list falls on its right edge, which
        // scrolls the panel.
        tap(list[2] - 5, list[3] - 5);
        assertTrue("the right edge scrolls the panel", TextRenderer.scrollStep > 0);

        // The bottom-right corner of the screen acts as the right soft key and goes back. On the
        // sound question, the bottom-left corner answers Yes.
        tap(GameScreen.screenWidth - 5, GameScreen.screenHeight - 5);
        GameDriver.waitScreen(-5);
        SoundPlayer.setEnabled(false);
        GameDriver.show(-6);
        tap(5, GameScreen.screenHeight - 5);
        GameDriver.waitScreen(-5);
        assertTrue(SoundPlayer.isEnabled());
    }
}
