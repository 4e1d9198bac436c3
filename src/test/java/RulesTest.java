/*
 * Checks deflection angles, ground hits and the barrier, damage and double damage, boss stages,
 * the attack pause at each difficulty, pausing, and how a level ends. Each check places objects
 * through the game's addObject and waits for its own update. Every test starts with only a still
 * player, and the tests run in name order on one game, with the level-ending test named to run
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules that play rests on, each arranged in a quiet level and left to the game's own update. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    private static final int W = 176, H = 220;

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMenu(false);
        GameDriver.playNewLevel();
    }

    /** Only the player is left, standing still; nothing attacks, flies over or comes in. */
    @Before
    public void clear() {
        onlyThePlayer();
    }

    /**
     * Keeps only the first sprite record, the player, after quiet has held everything else off;
     * zeroing field 3 is what stops the player.
     */
    private static void onlyThePlayer() {
        GameDriver.quiet(false);
        synchronized (GameScreen.instance) {
            short[] player = Arrays.copyOf(GameDriver.sprites(), 11);
            player[3] = 0;
            GameDriver.set(GameLevel.class, "sprites", player);
        }
    }

    private static short object(int index, int field) {
        return GameDriver.sprites()[index * 11 + field];
    }

    /** The angle a shot leaves with after hitting part k of the shield (or the body, 5). */
    private static int deflect(int part) {
        short[] player = GameDriver.sprites();
        // The shield's parts start at partStart[78]. The low 13 bits of a part entry give its
        // sprite, and x is the middle of that sprite.
        int i = SpriteSheet.partStart[78] + part;
        int sprite = SpriteSheet.partData[i] & 0x1FFF;
        int x = player[1] + SpriteSheet.partOffsetX[i] + SpriteSheet.getWidth(sprite) / 2;
        int y = player[2] + SpriteSheet.partOffsetY[i];
        if (part == 5) {
            // The body is hit from the side by a shot that starts left of it and moves at angle 0;
            // a shield part is hit from 4 px above at angle 90. The deflected shot becomes type 1,
            // and its field 3 shifted right by 4 gives its angle.
            GameDriver.place(SpriteSheet.animationCell(0), player[1] + SpriteSheet.partOffsetX[i] - 5, y + 10, 1, 0, 0, 50, 0);
        } else {
            GameDriver.place(SpriteSheet.animationCell(0), x, y - 4, 1, 90, 0, 50, 0);
        }
        GameDriver.waitFor("the deflection", () -> GameDriver.objects(1).length == 1);
        int angle = object(GameDriver.objects(1)[0], 3) >> 4;
        onlyThePlayer();
        return angle;
    }

    @Test
    public void deflectionAngleFollowsThePartOfTheShieldHit() {
        int coins = GameDriver.intField("coins");
        // Angles step 30 degrees out from straight up: 270 in the middle, 300 and 240 for the
        // inner parts, 330 and 210 for the outer parts, and 180 off the body.
        assertEquals("middle: straight back up", 270, deflect(0));
        assertEquals("right inner", 300, deflect(1));
        assertEquals("left inner", 240, deflect(2));
        assertEquals("right outer", 330, deflect(3));
        assertEquals("left outer", 210, deflect(4));
        assertEquals("body: sideways", 180, deflect(5));
        assertEquals("a coin a deflection", coins + 6, GameDriver.intField("coins"));
    }

    @Test
    public void shotReachingTheGroundCostsLivesUnlessTheBarrierIsUp() {
        // The shot lands on the side away from the player, 12 px above the bottom, so the shield
        // cannot reach it and lives fall by its value, 50.
        int x = GameDriver.sprites()[1] < W / 2 ? W - 10 : 10;
        int lives = GameDriver.intField("lives");
        GameDriver.place(SpriteSheet.animationCell(0), x, H - 12, 1, 90, 0, 50, 0);
        GameDriver.waitFor("the shot to land", () -> GameDriver.objects(0).length == 0);
        assertEquals(lives - 50, GameDriver.intField("lives"));

        GameDriver.timers()[2] = System.currentTimeMillis() + 60000;
        GameDriver.place(SpriteSheet.animationCell(0), x, H - 12, 1, 90, 0, 50, 0);
        GameDriver.waitFor("the shot to land", () -> GameDriver.objects(0).length == 0);
        assertEquals(lives - 50, GameDriver.intField("lives"));
        GameDriver.timers()[2] = 0;
    }

    private static void hit(int damage) {
        // Puts a player's shot with speed 0 where the enemy sits and waits until the count of
        // player's shots is back to what it was.
        int shots = GameDriver.objects(1).length;
        GameDriver.place(SpriteSheet.animationCell(0), 40, 60, 0, 0, 1, damage, 0);
        GameDriver.waitFor("the hit", () -> GameDriver.objects(1).length == shots);
    }

    @Test
    public void deflectedShotsDamageEnemiesDoubleDamageDoublesAndKillsPay() {
        GameDriver.place(SpriteSheet.groupCell(0), 40, 60, 0, 0, 2, 100, 0);
        int enemy = GameDriver.objects(2)[0];
        hit(30);
        // 100 less 30 leaves 70. With timer 1 running, damage doubles, so 70 - 60 = 10, and the
        // next hit kills the enemy, paying 100 coins and one kill.
        assertEquals(70, object(enemy, 7));

        GameDriver.timers()[1] = System.currentTimeMillis() + 60000;
        hit(30);
        assertEquals(10, object(enemy, 7));

        int coins = GameDriver.intField("coins");
        int kills = GameDriver.intField("kills");
        hit(30);
        assertEquals(0, GameDriver.objects(2).length);
        assertEquals("kind 0 pays 100", coins + 100, GameDriver.intField("coins"));
        assertEquals(kills + 1, GameDriver.intField("kills"));
        GameDriver.timers()[1] = 0;

        GameDriver.place(SpriteSheet.animationCell(7), 40, 60, 0, 0, 9, 10000, 2);
        hit(4000);
        // A type 9 boss with 10000 health keeps cell 7 at 6000 health, then shows cell 8 once 1000
        // more damage brings it to 5000, half its health.
        assertEquals(SpriteSheet.animationCell(7), object(GameDriver.objects(9)[0], 0));
        hit(1000);
        assertEquals("the boss at half health", SpriteSheet.animationCell(8), object(GameDriver.objects(9)[0], 0));
    }

    @Test
    public void difficultyShortensThePauseBetweenAttacks() {
        GameDriver.place(SpriteSheet.groupCell(0), 40, 60, 0, 0, 2, 100, 0);
        for (int difficulty = 0; difficulty <= 2; difficulty += 2) {
            GameScreen.difficulty = difficulty;
            synchronized (GameScreen.instance) {
                // Making the enemy the attacker at attackStep 3 with timer 8 already past lets the
                // attack finish and set timer 8 to the next attack.
                GameDriver.set(GameLevel.class, "attacker", GameDriver.objects(2)[0]);
                GameDriver.set(GameLevel.class, "attackStep", 3);
                GameDriver.timers()[8] = 1;
            }
            GameDriver.waitFor("the attack to end", () -> GameDriver.intField("attackStep") == 0);
            long pause = GameDriver.timers()[8] - System.currentTimeMillis();
            // The next attack is due at most 1000 ms ahead at difficulty 0 and 800 ms at
            // difficulty 2; the 190 ms margin covers the frames that pass before the reading.
            int longest = 1000 - difficulty * 100;
            assertTrue("pause " + pause + " at difficulty " + difficulty, pause <= longest && pause > longest - 190);
        }
        GameScreen.difficulty = 0;
    }

    @Test
    public void pauseShiftsRunningTimersAndLeavesUnsetOnesUnset() {
        long[] timers = GameDriver.timers();
        long start = timers[0];
        timers[1] = 0;
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(10);
        GameDriver.sleep(300);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(5);
        // Pausing on screen 10 for 300 ms moves timer 0 on by at least that much. Timer 1, which
        // was unset, must stay at 0, so a hit after resuming still takes only 30.
        assertTrue(GameDriver.timers()[0] >= start + 300);
        GameDriver.place(SpriteSheet.groupCell(0), 40, 60, 0, 0, 2, 100, 0);
        hit(30);
        assertEquals("no double damage after a pause", 70, object(GameDriver.objects(2)[0], 7));
    }

    @Test
    public void zLevelsEndWhenAllEnemiesAreBeatenOrTheSurvivalTimeIsUp() {
        ((int[]) GameDriver.get(GameLevel.class, "waveCounts"))[0] = 9;
        GameDriver.frames(5);
        assertEquals("one enemy of ten still to come", 5, GameDriver.screen());
        ((int[]) GameDriver.get(GameLevel.class, "waveCounts"))[0] = 10;
        GameDriver.waitScreen(7);
        GameDriver.waitScreen(8);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitScreen(2);
        // Level 3 is set before its briefing. Its quotas are then filled and its start placed 119
        // s back, so with one second of the two minutes left it still runs and no enemy comes in;
        // one more second ends it.
        GameDriver.set(GameLevel.class, "level", 3);
        GameDriver.playBriefedLevel();
        onlyThePlayer();
        int[] waves = (int[]) GameDriver.get(GameLevel.class, "waveCounts");
        waves[0] = 20;
        waves[1] = 20;
        waves[2] = 10;
        GameDriver.timers()[4] = 0;
        GameDriver.timers()[0] = System.currentTimeMillis() - 119000;
        GameDriver.frames(5);
        assertEquals("a second of the two minutes left", 5, GameDriver.screen());
        assertEquals("every quota spent: no enemy comes in", 0, GameDriver.objects(2).length + waves[0] - 20);
        GameDriver.timers()[0] -= 1000;
        GameDriver.waitScreen(7);
    }
}
