import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9 to 11 and 13 to 16: one game played through, level by level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * These tests assume a 176 by 220 screen.
     */
    private static final int W = 176, H = 220;

    /**
     * One game spans all the tests, in name order. Each test starts where the previous one
     * stopped.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMenu(false);
    }

    /**
     * Items are found by action, so their order in the list does not matter.
     */
    private static void chooseAction(int action) {
        short[] list = GameDriver.column(2);
        for (int i = 0; i < list.length; i++) {
            if (list[i] == action) {
                GameDriver.choose(i);
                return;
            }
        }
        throw new AssertionError("no item with action " + action);
    }

    private static DataInputStream savedGame() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ATRG", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    @Test
    public void job09_playWithNothingSavedStartsANewGameAtOnce() {
        // With nothing saved or paused, Play goes straight to the level's start, with level 1 and
        // 1000 lives.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(2);
        assertEquals(1, GameDriver.intField("level"));
        assertEquals(1000, GameDriver.intField("lives"));
    }

    @Test
    public void job10_playerWalksInThenTheBriefingLeadsIntoPlay() {
        GameDriver.waitScreen(3);
        // Field 1 is x. The walk-in ends at or past the middle.
        assertTrue("the player walked in", GameDriver.sprites()[1] >= W / 2);
        // The panel's first line is text 30, level 1's briefing.
        assertEquals(TextRenderer.textOffsets[30], TextRenderer.panelLines[0]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(5);
        // timers[0] holds the level's start time once play begins.
        assertTrue(GameDriver.timers()[0] > 0);
    }

    @Test
    public void job11_paddleMovesEnemiesComeInLanesAndDeflectionsEarnCoins() {
        int x = GameDriver.sprites()[1];
        GameScreen.instance.keyPressed(GameDriver.LEFT);
        GameDriver.frames(8);
        GameScreen.instance.keyReleased(GameDriver.LEFT);
        assertTrue("left moves left", GameDriver.sprites()[1] < x);
        x = GameDriver.sprites()[1];
        GameScreen.instance.pointerPressed(x + 40, H / 2);
        GameDriver.frames(8);
        GameScreen.instance.pointerReleased(x + 40, H / 2);
        assertTrue("a tap right of the paddle moves it right", GameDriver.sprites()[1] > x);

        // The level is quieted only after three enemies arrive, so the count stays fixed while
        // lanes are checked.
        GameDriver.waitFor("three enemies", () -> GameDriver.objects(2).length + GameDriver.objects(3).length == 3);
        GameDriver.quiet(false);
        Set<Integer> lanePairs = new HashSet<>();
        short[] s = GameDriver.sprites();
        // Index 0 is the player.
        for (int i = 1; i < s.length / 11; i++) {
            if (s[i * 11 + 6] > 1) {
                // Types 2 and 3 are enemies of kinds 0 and 1.
                assertTrue("level 1 has enemies of kinds 0 and 1", s[i * 11 + 6] <= 3);
                // Field 10 is the lane. Halving it pairs lanes, so lanes 4 and 5 both give 2, and
                // two enemies there fail.
                assertTrue("one enemy a pair of lanes", lanePairs.add(s[i * 11 + 10] / 2));
            }
        }

        int coins = GameDriver.intField("coins");
        short[] player = GameDriver.sprites();
        // An enemy shot (type 0) is placed 22 px above the player and moving down. Its turning
        // into type 1 is the deflection.
        GameDriver.place(SpriteSheet.animationCell(0), player[1], player[2] - 22, 3, 90, 0, 50, 0);
        GameDriver.waitFor("the deflection", () -> GameDriver.objects(1).length == 1);
        assertEquals(coins + 1, GameDriver.intField("coins"));

        Image screen = Image.createImage(W, H);
        GameScreen.instance.drawScreen(screen.getGraphics(), 5);
        int[] pixel = new int[1];
        // The mask drops the alpha so only the colour is compared.
        screen.getRGB(pixel, 0, 1, W / 2, H - 1, 1, 1);
        assertEquals("the health bar is full and green", 0x00FF00, pixel[0] & 0xFFFFFF);
        // a group drawn with no clip
        SpriteSheet.drawCell(screen.getGraphics(), SpriteSheet.groupCell(78), W / 2, H / 2, 0, 0, null, false);
    }

    @Test
    public void job13_pauseKeepsTimersAndTheMenuOffersContinue() {
        long start = GameDriver.timers()[0];
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(10);
        GameDriver.sleep(500);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(5);
        // The start time must move on by at least the 500 ms spent paused.
        assertTrue("the level's start moved on by the pause", GameDriver.timers()[0] >= start + 500);

        // Hiding during play brings up pause screen 10, and showing again must not leave it.
        GameScreen.instance.hideNotify();
        assertEquals(10, GameDriver.screen());
        GameScreen.instance.showNotify();
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitScreen(-5);
        GameScreen.setNextScreen(0);
        GameDriver.waitScreen(0);
        // With a game paused, Play offers continue (-111) and new game (-110).
        assertArrayEquals(new short[] {-111, -110}, GameDriver.column(2));
        chooseAction(-111);
        GameDriver.waitScreen(5);
    }

    @Test
    public void job14_levelCompleteSavesAndNextOrMenuGoOnAfterTheLastTheFinalPanel() throws Exception {
        // The code ends the level: screen 7, then the completion panel 8 with text 31.
        GameDriver.type("39853835");
        GameDriver.waitScreen(7);
        GameDriver.waitScreen(8);
        assertEquals(TextRenderer.textOffsets[31], TextRenderer.panelLines[0]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(2);
        assertEquals(2, GameDriver.intField("level"));
        // The saved game's first byte is the next level.
        assertEquals(2, savedGame().readByte());

        GameDriver.playBriefedLevel();
        GameDriver.type("39853835");
        GameDriver.waitScreen(8);
        // Going to the menu from the completion panel still saves the next level, 3.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitScreen(-5);
        assertEquals(3, savedGame().readByte());

        GameScreen.setNextScreen(0);
        GameDriver.waitScreen(0);
        assertArrayEquals(new short[] {-112, -110}, GameDriver.column(2));
        chooseAction(-110);
        // Level 15 is the last, so finishing it shows final panel 9 with text 35, and level resets
        // to 1.
        GameDriver.set(GameLevel.class, "level", 15);
        GameDriver.playBriefedLevel();
        GameDriver.type("39853835");
        GameDriver.waitScreen(9);
        assertEquals(TextRenderer.textOffsets[35], TextRenderer.panelLines[0]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitScreen(-5);
        assertEquals(1, GameDriver.intField("level"));
    }

    @Test
    public void job15_gameOverAtNoLivesThenRetryKeepsTheLevelAndMenuReturns() {
        GameScreen.setNextScreen(0);
        GameDriver.waitScreen(0);
        chooseAction(-112);
        GameDriver.waitScreen(2);
        assertEquals(3, GameDriver.intField("level"));
        GameDriver.playBriefedLevel();
        GameDriver.quiet(false);
        GameDriver.set(GameLevel.class, "lives", 10);
        // The shot lands on the side away from the player. Its 50 damage exceeds 10 lives and
        // brings game over, screen 6.
        GameDriver.place(SpriteSheet.animationCell(0), GameDriver.sprites()[1] < W / 2 ? W - 10 : 10, H - 12, 3, 90, 0, 50, 0);
        GameDriver.waitScreen(6);
        assertEquals(TextRenderer.textOffsets[32], TextRenderer.panelLines[0]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(2);
        // Retry keeps the level and refills lives to 1000.
        assertEquals(3, GameDriver.intField("level"));
        assertEquals(1000, GameDriver.intField("lives"));

        GameDriver.playBriefedLevel();
        GameDriver.set(GameLevel.class, "lives", 0);
        GameDriver.place(SpriteSheet.animationCell(0), 10, H - 12, 3, 90, 0, 50, 0);
        GameDriver.waitScreen(6);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitScreen(-5);
    }

    @Test
    public void job16_loadGameRestoresTheSavedLevelScoreTimeAndCoins() throws Exception {
        // The record holds a byte level, an int score, a long playSeconds and an int coins. The
        // fields are then spoiled so the load must restore each one.
        DataInputStream saved = savedGame();
        int level = saved.readByte();
        int score = saved.readInt();
        long playSeconds = saved.readLong();
        int coins = saved.readInt();
        GameDriver.set(GameLevel.class, "level", 1);
        GameDriver.set(GameLevel.class, "score", -1);
        GameDriver.set(GameLevel.class, "playSeconds", -1L);
        GameDriver.set(GameLevel.class, "coins", -1);

        GameScreen.setNextScreen(0);
        GameDriver.waitScreen(0);
        chooseAction(-112);
        GameDriver.waitScreen(2);
        // The level is 3 because job14's menu exit saved it and job15's retry did not change it.
        assertEquals(3, level);
        assertEquals(level, GameDriver.intField("level"));
        assertEquals(score, GameDriver.intField("score"));
        assertEquals(playSeconds, ((Long) GameDriver.get(GameLevel.class, "playSeconds")).longValue());
        assertEquals(coins, GameDriver.intField("coins"));
    }
}
