/*
 * Runs the levels of an arcade game on a Java ME canvas. Enemies patrol lanes and fire shots; the
 * player turns shots back by catching them on parts of its sprite, and returned shots damage
 * enemies. A carrier drops power-ups, and lives fall when shots reach the ground. resolveScreen
 * prepares each screen state, updateScreen moves and resolves every object each frame, and
 * drawScreen paints the objects over a background already drawn into backBuffer. All state is
 * static: sprites holds 11 shorts per object with the player at index 0, effects holds 4 ints per
 * explosion, and timers holds millisecond deadlines. setupLevel must run before play because it
 * rebuilds sprites, timers and waveCounts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * A single screen class: the GameScreen state number passed to resolveScreen, drawScreen and
 * updateScreen selects the behaviour, and menu commands arrive through handleCommand.
 */
public final class GameLevel extends GameScreen {
    // ===== Tables =====
    private static final short[] shotTable = new short[]{
        SpriteSheet.animationCell(3), 3, 50,
        SpriteSheet.animationCell(5), 4, 60,
        SpriteSheet.animationCell(4), 5, 70,
        SpriteSheet.animationCell(0), 6, 80,
        SpriteSheet.animationCell(2), 5, 90,
        SpriteSheet.animationCell(1), 4, 100,
        SpriteSheet.animationCell(6), 5, 20
    };

    /**
     * Four shorts per enemy unit: base sprite cell, speed, shot type and hit points; the hit
     * points are also the coin reward for a kill. An enemy's object type is its row plus 2, so
     * type 5 reads offset 12. The base cells step by three because the attack code adds 0 to 2 to
     * show the aiming sprite. Shot type 7 in the last row is read as "random type, five-shot
     * spread" rather than as a shotTable row.
     */
    private static final short[] unitTable = new short[]{
        SpriteSheet.groupCell(0), 3, 0, 100,
        SpriteSheet.groupCell(3), 4, 1, 110,
        SpriteSheet.groupCell(6), 5, 2, 120,
        SpriteSheet.groupCell(9), 6, 3, 130,
        SpriteSheet.groupCell(12), 5, 6, 140,
        SpriteSheet.groupCell(15), 4, 4, 150,
        SpriteSheet.groupCell(18), 3, 5, 160,
        SpriteSheet.animationCell(7), 2, 7, 10000
    };

    /**
     * Thirteen shorts per level, fifteen levels. [0] is the mode: 0 means reach a spawn total, 1
     * means survive. [1] is that total or the survival minutes. [2..9] are spawn quotas for the
     * eight units, [10] is the most enemies alive at once, [11] is the seconds between carriers,
     * and [12] is the attack delay in tenths of a second before difficulty is subtracted. Row 1
     * needs 10 spawns from quotas 5 + 5, with at most 3 enemies alive. Column 10 never exceeds 6,
     * which is what keeps a free lane row available.
     */
    private static final short[] levelTable = new short[]{
		0, 10, 5, 5, 0, 0, 0, 0, 0, 0, 3, 5, 10,
	    0, 17, 7, 7, 3, 0, 0, 0, 0, 0, 3, 6, 10,
	    1, 2, 20, 20, 10, 0, 0, 0, 0, 0, 4, 6, 9,
	    0, 25, 10, 15, 10, 0, 0, 0, 0, 0, 3, 6, 9,
	    0, 50, 15, 15, 10, 10, 0, 0, 0, 0, 4, 5, 8,
	    1, 3, 10, 20, 20, 30, 0, 0, 0, 0, 5, 5, 5,
	    0, 40, 0, 0, 0, 20, 20, 0, 0, 0, 4, 6, 6,
	    0, 50, 10, 0, 15, 15, 10, 0, 0, 0, 6, 10, 7,
	    0, 60, 0, 0, 15, 15, 15, 15, 0, 0, 5, 10, 7,
	    1, 4, 0, 0, 0, 30, 30, 30, 0, 0, 6, 10, 4,
	    0, 45, 10, 0, 0, 10, 10, 10, 5, 0, 5, 10, 6,
	    0, 60, 10, 10, 5, 10, 5, 10, 10, 0, 5, 10, 5,
	    0, 75, 15, 10, 10, 5, 10, 15, 10, 0, 6, 10, 4,
	    1, 5, 40, 50, 50, 30, 20, 40, 50, 0, 6, 5, 3,
	    0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 5, 1
    };

    // ===== Variables =====
    private static int level = 1;
    /**
     * Enemies destroyed by shots this level; setupLevel clears it, and the level-end screen adds
     * it to score.
     */
    private static int kills;
    /**
     * Enemies spawned so far this level, one count per unitTable row; on a count level their sum
     * is compared with the target.
     */
    private static int[] waveCounts;
    /**
     * Ground hit points: a shot reaching the bottom subtracts its damage, and the game-over screen
     * follows at zero or below. setupLevel sets both to 1000.
     */
    private static int lives = 0, maxLives = 0;
    /**
     * Background layout built by setupLevel: [0] terrain style, [1] top row sprite, [2] row drawn
     * above the ground row (-1 skips that row), [3] decoration count, then three ints (sprite, x,
     * y) per decoration.
     */
    private static int[] mapConfig = null;
    /**
     * True while a level is in progress but not shown, so the menu offers resume. It is cleared by
     * game over, level end and the final-panel command.
     */
    private static boolean paused = false;
    /**
     * Running total of kills from finished levels; saved and loaded with the game.
     */
    private static int score = 0;
    /**
     * Whole seconds played across finished levels, added when each level ends.
     */
    private static long playSeconds = 0;
    /**
     * Currency earned from deflections, pickups and kills; shown in the HUD and saved.
     */
    private static int coins = 0;
    // [0]=startTime [1]=doubleDamageEnd [2]=barrierEnd [3]=slowEnd
    // [4]=freezeEnd [5]=helperEnd [6]=bigShieldEnd [7]=helperShotTimer
    // [8]=attackTimer [9]=carrierSpawnTimer [10]=pauseTime
    private static long[] timers = new long[11];
    /**
     * Object index of the enemy currently running its attack sequence, or -100 when none is
     * chosen.
     */
    private static int attacker = -100;
    /**
     * Attack phase of that enemy: 0 idle, 1 stopping, 2 firing, 3 resuming. Each phase waits until
     * timers[8] has passed.
     */
    private static int attackStep = 0;
    /**
     * Rolling value built from digit keys, four bits per key, so it holds only the latest eight
     * keys. Any other key resets it to -1.
     */
    public static int cheatCode = -1;
    /**
     * Sequences that handleKey compares against, in switch order: refill lives, finish the level,
     * jump to the last level, toggle the permanent barrier.
     */
    private static final int[] cheatCodes = new int[] {1731543863, 965031989, 1953048183, 624309347};
    /**
     * When set, updateScreen rebuilds the barrier whenever it is down and keeps pushing its end
     * time ahead.
     */
    private static boolean barrierCheat = false;
    /**
     * Every live object as 11 shorts: cell, x, y, speed | angle << 4, sub-pixel x and y
     * remainders, type, value (hit points or damage), low and high halves of the animation start
     * tick, and an extra slot (lane for enemies, item kind for items). Types: -1 player, -2 flyer,
     * -3 item, -4 overlay drawn at the player, -5 carrier, -6 barrier segment, -7 carrier that has
     * dropped its item, -10 freeze marker, 0 enemy shot, 1 player shot, 2 and up enemy.
     */
    private static short[] sprites = null;
    // ===== Effects array =====
    private static int[] effects = null;

    // ===== Frames drawn since the screen was shown =====
    private static int frameCounter = 0;

    // =========================================================
    // State transition
    // =========================================================
    public final int resolveScreen(int targetScreen) {
        // With no save record and no level to resume, the menu is skipped and a new game starts at
        // level 1.
        if (targetScreen == 0 && !paused && !MathUtils.recordStoreExists("ATRG")) {
            resetGame();
            targetScreen = 2;
        }

        switch (targetScreen) {
            case 0 -> {
                // Menu entries: resume (-111) only while a level is paused, load (-112) only when
                // the save store exists, and new game (-110) always.
                initScreen(8, 0, 5, 20, -116, -1, -1);
                if (paused) addItem((short) 0, (short) 2, (short) -111, 5);
                if (MathUtils.recordStoreExists("ATRG")) addItem((short) 0, (short) 4, (short) -112, 5);
                addItem((short) 0, (short) 5, (short) -110, 5);
            }
            case 2 -> {
                // setupLevel must come first, because the background is drawn from the mapConfig
                // it creates.
                setupLevel();
                drawLevelBackground();
                setTransition(2);
            }
            case 3 -> {
                initScreen(8, 0, 1, -1, -1, 21, 5);
                // The briefing panel depends on the level's mode: 30 for a count level, 29 for a
                // survival level.
                short type = levelTable[(level - 1) * 13 + 0];
                int panel = type == 0 ? 30 : 29;
                openPanel(panel, 0);
            }
            case 5 -> {
                drawLevelBackground();
                long now = System.currentTimeMillis();
                // A zero start time means the level is just beginning, so it is recorded.
                // Otherwise play is resuming from pause, and every running deadline moves forward
                // by the pause length, so power-ups and the survival clock do not run while
                // paused. Example: paused at 10000 ms and resumed at 13000 ms, a freeze ending at
                // 12000 now ends at 15000.
                if (timers[0] == 0) {
                    timers[0] = now;
                    setTransition(9);
                } else {
                    long delta = now - timers[10];
                    // The loop stops before the last slot so the pause time itself is not shifted.
                    // Zero entries stay zero because zero means inactive.
                    for (int si = 0; si < timers.length - 1; si++) {
                        if (timers[si] != 0) timers[si] += delta;
                    }
                }
                paused = true;
            }
            case 6 -> {
                // Game over abandons the level, so resume disappears from the menu; panel 32
                // offers retry (-113) or menu (-114).
                paused = false;
                initScreen(8, 0, 1, 20, -114, 21, -113);
                openPanel(32, 0);
            }
            case 7 -> {
                // Level won: the player stops and gets a closing animation. It gets 20 when
                // mid-animation or at index 78, and 21 otherwise; updateScreen then waits for it
                // and walks the player out.
                paused = false;
                sprites[3] = 0;
                short spr = sprites[0];
                if (SpriteSheet.getFlag(spr) == 2) setObjectSprite(0, SpriteSheet.animationCell(20));
                else if (SpriteSheet.getIndex(spr) == 78) setObjectSprite(0, SpriteSheet.animationCell(20));
                else setObjectSprite(0, SpriteSheet.animationCell(21));
                // Kills and whole elapsed seconds are banked here, before the next setupLevel
                // clears them.
                score += kills;
                playSeconds += (System.currentTimeMillis() - timers[0]) / 1000;
            }
            case 8 -> {
                // Level complete panel: -117 saves and returns to the menu, -118 saves and starts
                // the next level; both increase level first.
                initScreen(8, 0, 1, 20, -117, 21, -118);
                openPanel(31, 0);
            }
            case 9 -> {
                // Shown after the last level; its command -115 puts level back to 1.
                initScreen(8, 0, 1, 20, -115, -1, -1);
                openPanel(35, 0);
            }
            // Recording when the pause began lets state 5 shift the timers on resume.
            case 10 -> timers[10] = System.currentTimeMillis();
        }
        // Restarting the count makes updateScreen skip three frames and lets the pause screen
        // repaint.
        frameCounter = 0;
        return targetScreen;
    }

    // =========================================================
    // Drawing — case IDs = GameScreen state values
    //   0=menu  2=level intro  5=gameplay  7=level end  10=paused
    // =========================================================
    public final void drawScreen(Graphics g, int state) {
        // The pause screen does not change, so after its first few frames nothing is redrawn.
        if (state == 10 && frameCounter > 3) return;
        // Every state except the menu starts from a copy of the prepared background, and objects
        // are drawn over it.
        if (state != 0 && backBuffer != null) {
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            g.drawImage(backBuffer, 0, 0, 0);
        }

        switch (state) {
            case 2:
            case 5:
            case 7:
            case 10: {
                long now = System.currentTimeMillis();

                // Draw sprites
                if (sprites != null) {
	                // Objects draw in array order, so type-0 objects inserted just after the
	                // player appear behind appended ones. Each animation start tick is rebuilt
	                // from its two short halves.
	                for (int i = 0; i < sprites.length / 11; i++) {
	                    short dx, dy;
	                    // Overlays (type -4) follow the player by taking its coordinates instead
	                    // of their own.
	                    if (sprites[i * 11 + 6] == -4) {
	                        dx = sprites[1];
	                        dy = sprites[2];
	                    } else {
	                        dx = sprites[i * 11 + 1];
	                        dy = sprites[i * 11 + 2];
	                    }
	                    SpriteSheet.drawCell(g, (int) sprites[i * 11 + 0], dx, dy, 0, sprites[i * 11 + 8] | (sprites[i * 11 + 9] << 16), GameScreen.displayRect, false);
	
	                    // Enemies get a bar at the top-left corner of their cell, scaled to their
	                    // unit's full hit points.
	                    if (sprites[i * 11 + 6] > 1) {
	                        int unit = sprites[i * 11 + 6] - 2;
	                        int w = SpriteSheet.getCellWidth(unitTable[unit * 4 + 0]);
	                        int h = SpriteSheet.getCellHeight(unitTable[unit * 4 + 0]);
	                        drawHealthBar(g, sprites[i * 11 + 7], unitTable[unit * 4 + 3], dx - w / 2, dy - h / 2, w);
	                    }
	                }
                }
                // Bottom strip, changes when lives drop below half
                int bottomStrip;
                // The strip set follows the terrain style and switches to its second image once
                // lives fall below half, e.g. under 500 of 1000.
                if (mapConfig[0] == 0) {
                    bottomStrip = lives < maxLives / 2 ? 10 : 9;
                } else {
                    bottomStrip = lives < maxLives / 2 ? 12 : 11;
                }
                drawSpriteRow(g, bottomStrip, 0, GameScreen.screenHeight - SpriteSheet.getHeight(bottomStrip), GameScreen.screenWidth, 0);
                // Health bar
                drawHealthBar(g, lives, maxLives, 0, GameScreen.screenHeight - 1, GameScreen.screenWidth);

                // Effects are drawn with their own start tick, so each explosion animates from the
                // frame it was added.
                if (effects != null)
                {
	                for (int i = 0; i < effects.length / 4; ++i)
	                {
	                	SpriteSheet.drawCell(g, effects[i * 4 + 0], effects[i * 4 + 1], effects[i * 4 + 2], 0, effects[i * 4 + 3], GameScreen.displayRect, false);
	                }
                }
                
                // HUD — timers & coin count
                if (timers == null || state != 5) {}
                else {
	                // Survival levels show time left: start + minutes × 60000 − now, always with
	                // hours. Count levels show the target minus kills. In both, the icon is placed
	                // left of the text using its measured width.
	                if (levelTable[(level - 1) * 13 + 0] == 1) {
	                    int w = drawTimer(g, timers[0] + levelTable[(level - 1) * 13 + 1] * 60000 - now, GameScreen.screenWidth - 5, 14, 6, true);
	                    SpriteSheet.drawSprite(g, 96, GameScreen.screenWidth - 5 - w - 2, 14, 10, GameScreen.displayRect);
	                } else {
	                    byte[] txt = TextRenderer.encodeText("" + (levelTable[(level - 1) * 13 + 1] - kills));
	                    TextRenderer.drawText(g, txt, GameScreen.screenWidth - 5, 14, 6, GameScreen.displayRect, 1);
	                    SpriteSheet.drawSprite(g, 95, GameScreen.screenWidth - 5 - TextRenderer.measureBytes(txt, 0, txt.length, 1) - 2, 14, 10, GameScreen.displayRect);
	                }
	
	                // Coin total, centred near the top.
	                TextRenderer.drawText(g, TextRenderer.encodeText("" + coins), GameScreen.screenWidth / 2, 14, 5, GameScreen.displayRect, 1);
	
	                // Active power-ups are listed down the left edge, 22 px apart, each with its
	                // time left: shield, double damage, slow, helper, barrier, freeze. An inactive
	                // timer is 0 or in the past, so its difference is not positive and the row is
	                // skipped.
	                if (timers[6] - now > 0) {
	                    SpriteSheet.drawSprite(g, 14, 10, 20, 3, GameScreen.displayRect);
	                    drawTimer(g, timers[6] - now, 20, 20, 4, false);
	                }
	                if (timers[1] - now > 0) {
	                    SpriteSheet.drawSprite(g, 15, 10, 42, 3, GameScreen.displayRect);
	                    drawTimer(g, timers[1] - now, 20, 42, 4, false);
	                }
	                if (timers[3] - now > 0) {
	                    SpriteSheet.drawSprite(g, 17, 10, 64, 3, GameScreen.displayRect);
	                    drawTimer(g, timers[3] - now, 20, 64, 4, false);
	                }
	                if (timers[5] - now > 0) {
	                    SpriteSheet.drawSprite(g, 19, 10, 86, 3, GameScreen.displayRect);
	                    drawTimer(g, timers[5] - now, 20, 86, 4, false);
	                }
	                if (timers[2] - now > 0) {
	                    SpriteSheet.drawSprite(g, 16, 10, 108, 3, GameScreen.displayRect);
	                    drawTimer(g, timers[2] - now, 20, 108, 4, false);
	                }
	                if (timers[4] - now > 0) {
	                    SpriteSheet.drawSprite(g, 18, 10, 130, 3, GameScreen.displayRect);
	                    drawTimer(g, timers[4] - now, 20, 130, 4, false);
                	}
                }

                // Soft key labels
                if (state == 5) {
                    // Soft key hints: during play only the right key label; while paused a centred
                    // message and both key labels.
                    TextRenderer.drawTextById(g, 22, GameScreen.screenWidth, GameScreen.screenHeight, 10, GameScreen.displayRect, 1);
                } else if (state == 10) {
                    TextRenderer.drawTextById(g, 22, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 5, GameScreen.displayRect, 1);
                    TextRenderer.drawTextById(g, 20, 0, GameScreen.screenHeight, 8, GameScreen.displayRect, 1);
                    TextRenderer.drawTextById(g, 18, GameScreen.screenWidth, GameScreen.screenHeight, 10, GameScreen.displayRect, 1);
                }
                // Clearing the flag lets the caller know the screen is up to date.
                needsRedraw = false;
                break;
                }
        }
        // Counted for every state, including the menu, and reset whenever the screen changes.
        ++frameCounter;
    }

    /**
     * Draws a black 3 px frame holding a 1 px bar that goes from green at full health to red at
     * empty. The bar is shifted right by the lost fraction in 7-bit fixed point, and the clip
     * trims its far end. Example: width 40, maxHp 100, hp 75 gives scale 5120 / 100 = 51, shift 25
     * × 51 >> 7 = 9 px, red 63 and green 191. Nothing is drawn at zero or below.
     */
    private static void drawHealthBar(Graphics g, int hp, int maxHp, int x, int y, int barWidth) {
        if (hp > 0) {
            int scale = (barWidth << 7) / maxHp;
            SpriteSheet.setClipBounds(g, MathUtils.intersection(GameScreen.displayRect, new int[]{x - 1, y - 1, x + barWidth + 2, y + 3}));
            g.setColor(0);
            g.fillRect(x - 1, y - 1, barWidth + 2, 3);
            g.setColor(255 * (1000 - 1000 * hp / maxHp) / 1000, 255 * hp / maxHp, 0);
            g.fillRect(x + ((maxHp - hp) * scale >> 7), y, barWidth, 1);
        }
    }

    /**
     * Formats a duration as h:mm:ss, drops zero hours and minutes unless force is set, draws the
     * text, and returns its width so callers can place an icon beside it. Example: 75000 ms gives
     * s = 15, m = 1, h = 0, so "01:15", or "0:01:15" when forced.
     */
    private static int drawTimer(Graphics g, long ms, int x, int y, int align, boolean force) {
        int s = (int) (ms / 1000) % 60;
        int m = (int) (ms / 60000) % 60;
        int h = (int) (ms / 3600000);
        String timeStr = "";
        if (force || h != 0) timeStr += h + ":";
        if (force || h != 0 || m != 0) timeStr += (m < 10 ? "0" : "") + m + ":";
        timeStr += (s < 10 ? "0" : "") + s;
        byte[] txt = TextRenderer.encodeText(timeStr);
        TextRenderer.drawText(g, txt, x, y, align, GameScreen.displayRect, 1);
        return TextRenderer.measureBytes(txt, 0, txt.length, 1);
    }

    // =========================================================
    // Data loader
    // =========================================================
    public final byte[] getValueText(int key) {
        // Supplies numbers for panel text by negative key: -7 total play seconds, -6 score, -5
        // seconds the level lasted (end or pause time minus start), -4 kills, -3 levelTable column
        // 1 × 60, -2 level. Column 1 × 60 is the survival time in seconds on mode-1 levels. Any
        // other key gives an empty array.
        byte[] result = new byte[0];

        switch (key) {
            case -7:
                result = TextRenderer.encodeText("" + playSeconds);
                break;
            case -6:
                result = TextRenderer.encodeText("" + score);
                break;
            case -5: {
                long t = (timers[10] - timers[0]) / 1000;
                result = TextRenderer.encodeText("" + t);
                break;
            }
            case -4:
                result = TextRenderer.encodeText(kills + "");
                break;
            case -3: {
                int t = levelTable[(level - 1) * 13 + 1] * 60;
                result = TextRenderer.encodeText("" + t);
                break;
            }
            case -2:
                result = TextRenderer.encodeText("" + level);
                break;
        }

        if (key == -2) {
            result = TextRenderer.encodeText("" + level);
        } else if (key == -3) {
            int t = levelTable[(level - 1) * 13 + 1] * 60;
            result = TextRenderer.encodeText("" + t);
        }

        return result;
    }

    // =========================================================
    // Update — case IDs = GameScreen state values
    //   0=menu  2=level intro  5=gameplay  7=level end  10=paused
    // =========================================================
    public final void updateScreen(int state) {
        // Updates wait three frames after a screen change so drawScreen paints before anything
        // moves.
        if (frameCounter < 3) return;

        switch (state) {
            // state 2: level intro  state 5: gameplay  state 7: level end
            case 2:
            case 5:
            case 7: {
                // Occasionally send a background flyer across
                if (MathUtils.randomUpTo(100) == 25) {
                    spawnFlyer();
                }
                long now = System.currentTimeMillis();

                // Input -> player movement
                if (state == 5) {
                    // Key 6 pauses. Keys 2 and 3 walk left and right at speed 10: 2890 is speed 10
                    // with angle 180 (180 << 4 = 2880), and 10 is speed 10 at angle 0. With
                    // neither key held the player stops.
                    if (keyState[6]) {
                        setNextScreen(10);
                        keyState[6] = false;
                    } else if (keyState[2]) {
                        sprites[3] = 2890;
                    } else if (keyState[3]) {
                        sprites[3] = 10;
                    } else {
                        sprites[3] = 0;
                    }
                    // Pick a random on-screen enemy to attack next
                    if (attacker == -100 && now - timers[8] > 0) {
                        int[] enemyIds = new int[sprites.length / 11];
                        int pc = 0;
                        for (int i = 0; i < sprites.length / 11; i++) {
                            if (sprites[i * 11 + 6] > 1) {
                                int pw = SpriteSheet.getCellWidth(sprites[i * 11 + 0]);
                                if (sprites[i * 11 + 1] >= pw / 2 && sprites[i * 11 + 1] <= GameScreen.screenWidth - pw / 2)
                                    enemyIds[pc++] = i;
                            }
                        }
                        // If nothing qualifies, the choice is simply tried again next frame.
                        if (pc > 0) {
                            attacker = enemyIds[MathUtils.randomUpTo(pc - 1)];
                            attackStep = 1;
                        }
                    }

                    // Item carrier spawning — timers[9]
                    if (now - timers[9] > 0) {
                        short spr = SpriteSheet.groupCell(73);
                        addObject(2, spr, GameScreen.screenWidth + SpriteSheet.getCellWidth(spr) / 2 - 3, 10 + MathUtils.randomUpTo(GameScreen.screenHeight / 2), 2 + MathUtils.randomUpTo(3), 180, -5, -1, 0);
                        timers[9] = now + levelTable[(level - 1) * 13 + 11] * 1000;
                    }

                    // Enemy spawning
                    short levelMode = levelTable[(level - 1) * 13 + 0];
                    short killTarget = levelTable[(level - 1) * 13 + 1];

                    int participating = 0;
                    int totalFrequency = 0;
                    int minionToSpawn = -1;
                    int pathToUse = -1;
                    int[] pathOccupied = new int[12];

                    // Marks lanes held by enemies, read from their extra slot, and counts the
                    // enemies alive.
                    for (int i = 0; i < sprites.length / 11; i++) {
                        if (sprites[i * 11 + 6] > 1) {
                            pathOccupied[sprites[i * 11 + 10]] = 1;
                            participating++;
                        }
                    }

                    // Spawning is considered only below the level's enemy cap. totalFrequency, the
                    // number spawned so far, is summed only in this branch; at the cap it stays 0,
                    // which cannot end a count level because that also needs no enemies alive.
                    if (participating < levelTable[(level - 1) * 13 + 10]) {
                        // Pick an enemy type whose quota for this level is not yet reached
                        int minionCount = 0;
                        int[] minionIds = new int[waveCounts.length];
                        for (int i = 0; i < waveCounts.length; i++) {
                            totalFrequency += waveCounts[i];
                            short minKills = levelTable[(level - 1) * 13 + 2 + i];
                            // Only units with a positive quota that is not yet used up are
                            // candidates. Once every quota is met, minionToSpawn stays -1 and
                            // spawning stops.
                            if (minKills > 0 && waveCounts[i] < minKills)
                                minionIds[minionCount++] = i;
                        }
                        if (minionCount > 0) minionToSpawn = minionIds[MathUtils.randomUpTo(minionCount - 1)];
                        // Pick a random lane from a free lane pair
                        if (level < 15) {
                            // Lanes come in pairs, the left and right ends of one row. A row is
                            // offered only when both are free, so two enemies never share a row,
                            // and a random side is then chosen. Since the cap is at most 6, at
                            // most 5 rows are held here, so the list is never empty.
                            int pc = 0;
                            int[] pIds = new int[pathOccupied.length];
                            for (int i = 0; i < pathOccupied.length / 2; i++) {
                                if (pathOccupied[i * 2] == 0 && pathOccupied[i * 2 + 1] == 0)
                                    pIds[pc++] = i * 2 + MathUtils.randomUpTo(1);
                            }
                            pathToUse = pIds[MathUtils.randomUpTo(pc - 1)];
                        } else {
                            // The last level puts its single enemy in row 1, lane 2 or 3.
                            pathToUse = 2 + MathUtils.randomUpTo(1);
                        }
                    }

                    // End the stage when all enemies were spawned and none are left, or when the survival time is reached
                    if (levelMode == 0 && (totalFrequency >= killTarget)
                            || levelMode == 1 && (now >= timers[0] + killTarget * 60000)) {
                        // A count level ends once its spawn total is reached and no enemy remains;
                        // a survival level ends as soon as its minutes pass, even with enemies
                        // alive. Every shot and enemy is then cleared with an effect, without
                        // awarding coins or kills. The end time is recorded for the -5 value.
                        if (participating == 0 || levelMode == 1) {
                            // Walking backward keeps removals from shifting objects not yet
                            // visited.
                            for (int i = sprites.length / 11 - 1; i >= 0; --i) {
                                if (sprites[i * 11 + 6] == 0 || sprites[i * 11 + 6] == 1) {
                                    addEffect(0, sprites[i * 11 + 1], sprites[i * 11 + 2]);
                                    removeObject(i);
                                } else if (sprites[i * 11 + 6] > 1) {  // Destroy all remaining enemies
                                    addEffect(1, sprites[i * 11 + 1], sprites[i * 11 + 2]);
                                    removeObject(i);
                                }
                            }
                            setNextScreen(7);
                            timers[10] = System.currentTimeMillis();
                        }
                    } else {
                        // No enemy spawns while the freeze is active; the chosen unit waits for a
                        // later frame.
                        if (now > timers[4]) {
                            if (minionToSpawn == -1) {}
                            else {
                                // The spawn is counted before it is placed, so the totals include
                                // it on the next pass.
                                waveCounts[minionToSpawn]++;
                                spawnEnemy(minionToSpawn, pathToUse);
                            }
                        }
                    }
                    // Cheat: keep the barrier up
                    if (barrierCheat) {
                        // While the cheat is on, a barrier row is rebuilt whenever the barrier is
                        // down.
                        if (now > timers[2]) {
                            int bw = SpriteSheet.getCellWidth(SpriteSheet.animationCell(23));
                            // Enough segments to cover the width, rounded up: width 240 with 50 px
                            // segments gives 5, centred at 25, 75, …, 225.
                            int bc = (GameScreen.screenWidth + bw - 1) / bw;
                            int bx = bw / 2;
                            for (int bi = 0; bi < bc; ++bi) {
                                addObject(0, SpriteSheet.animationCell(23), bx, GameScreen.screenHeight - 15, 0, 0, -6, 0, 0);
                                bx += bw;
                            }
                        }
                        // Refreshed every frame, so the barrier never expires while the cheat
                        // stays on.
                        timers[2] = now + 15 * 1000;
                    }
                }
                // Main object pass. A removal uses si-- so the object that slides into this index
                // is still visited. Adding a type-0 object inserts at index 1, ahead of si, and is
                // matched with si++ for the same reason.
                int si = 0;
                boolean attackerFound = false;
                for (; si < sprites.length / 11; ++si) {
                    short type = sprites[si * 11 + 6];
                    // Speed is in the low four bits and the angle is above them.
                    int speedVal = sprites[si * 11 + 3] & 0x0F;
                    int angleRaw = sprites[si * 11 + 3] >> 4;

                    // Slow debuff effect
                    if (type == 0 || type == 1) {
                        if ((System.currentTimeMillis() - timers[3]) < 0) {
                            speedVal = MathUtils.max(1, speedVal / 2);
                        }
                    }

                    // Movement works in hundredths of a pixel. The stored remainder plus speed ×
                    // MathUtils sine or cosine / 100 gives an offset; its whole hundreds move x or
                    // y, and the rest is kept for the next frame.
                    int moveX = sprites[si * 11 + 4] + speedVal * MathUtils.sin(angleRaw) / 100;
                    int moveY = sprites[si * 11 + 5] + speedVal * MathUtils.cos(angleRaw) / 100;
                    sprites[si * 11 + 1] += moveX / 100;
                    sprites[si * 11 + 2] += moveY / 100;
                    sprites[si * 11 + 4] = (short) (moveX % 100);
                    sprites[si * 11 + 5] = (short) (moveY % 100);

                    short x0 = sprites[si * 11 + 1], y0 = sprites[si * 11 + 2];
                    short spriteId = sprites[si * 11 + 0];
                    int typeId = SpriteSheet.getIndex(spriteId);
                    int flag = SpriteSheet.getFlag(spriteId);
                    int[] cellBounds = SpriteSheet.getCellBounds(spriteId);
                    int[] sBnd = new int[]{x0 + cellBounds[0], y0 + cellBounds[1],
                                      x0 + cellBounds[2], y0 + cellBounds[3]};

                    // Turn units around at the screen edge; remove other objects that left the screen
                    if ((state == 5 && type == -1) || type > 1) {
                        // Enemies, and the player during play, stay on screen. When one reaches an
                        // edge while heading outward (angle 0 at the right, 180 at the left), it
                        // is clamped there, its remainder is cleared, and its heading becomes 180
                        // − angle, turning 0 into 180 and back. In the intro and outro the player
                        // may leave the view.
                        if ((x0 <= -cellBounds[0] || x0 >= GameScreen.screenWidth - cellBounds[2])
                                && ((angleRaw == 0 && x0 >= GameScreen.screenWidth - cellBounds[2])
                                || (angleRaw == 180 && x0 <= -cellBounds[0]))) {
                            sprites[si * 11 + 1] = (short) (x0 <= -cellBounds[0] ? -cellBounds[0] : GameScreen.screenWidth - cellBounds[2]);
                            sprites[si * 11 + 4] = 0;
                            sprites[si * 11 + 3] = (short) ((sprites[si * 11 + 3] & 0x0F) | (MathUtils.normalizeDegrees(180 - angleRaw) << 4));
                        }
                    } else {
                        // Other objects, except the player, are dropped once their bounds no
                        // longer meet the display, e.g. items falling below it.
                        if (type == -1 || MathUtils.intersects(GameScreen.displayRect, sBnd)) {
                        } else {
                            removeObject(si--);
                            continue;
                        }
                    }

                    // Player walk-in (level intro)
                    if (state == 2) {
                        // Intro: the player walks in until it passes the middle, then stops with
                        // animation 18. Once that has played, it switches to group 78 and the
                        // briefing screen (3) follows. Everything after this block is skipped in
                        // the intro.
                        if (sprites[3] == 0 || sprites[1] < GameScreen.screenWidth / 2) {
                            if (sprites[3] != 0) continue;
                            // player stopped - wait for the animation to end
                            if (!SpriteSheet.hasElapsed(SpriteSheet.getIndex(sprites[0]), (sprites[8] | (sprites[9] << 16))))
                                continue;
                            setObjectSprite(0, SpriteSheet.groupCell(78));
                            setNextScreen(3);
                        } else {
                            sprites[3] = 0;
                            setObjectSprite(0, SpriteSheet.animationCell(18));
                        }
                    } else if (state == 5 || state == 7) {
                        // Player walk-out (level end)
                        if (state == 7) {
                            // Outro: after the closing animation ends, animation 21 gives way to
                            // 20, and 20 gives way to group 77 walking right at speed 3.
                            if (sprites[3] == 0 && SpriteSheet.hasElapsed(SpriteSheet.getIndex(sprites[0]), (sprites[8] | (sprites[9] << 16)))) {
                                if (SpriteSheet.getIndex(sprites[0]) == 21) setObjectSprite(0, SpriteSheet.animationCell(20));
                                else {
                                    setObjectSprite(0, SpriteSheet.groupCell(77));
                                    setObjectMotion(0, 3, 0);
                                }
                            } else if (!MathUtils.intersects(GameScreen.displayRect, sBnd)) {
                                // Walking off screen ends the outro: panel 9 after the last level,
                                // panel 8 otherwise.
                                if (level >= 15) setNextScreen(9);
                                else setNextScreen(8);
                            }
                        }

                        // Object behaviour by type
                        short s0 = sprites[0];
                        int s0Idx = SpriteSheet.getIndex(sprites[0]);
                        short s1 = sprites[1], s2 = sprites[2];
                        // Player: an ended animation settles into group 79 after animation 19 (the
                        // shield pickup) or into group 78 otherwise.
                        if (type == -1) {
                            if (flag == 2 && SpriteSheet.hasElapsed(typeId, (sprites[8] | (sprites[9] << 16)))) {
                                int uType = typeId == 19 ? 79 : 78;
                                setObjectSprite(0, SpriteSheet.groupCell(uType));
                            }
                            // When the shield time runs out while in group 79, the player plays
                            // animation 21, and clearing timers[6] makes this happen once.
                            if (timers[6] != 0 && flag == 1 && typeId == 79
                                    && (System.currentTimeMillis() - timers[6]) > 0) {
                                setObjectSprite(0, SpriteSheet.animationCell(21));
                                timers[6] = 0;
                            }
                        } else if (type == -10) {
                            if (flag == 2 && SpriteSheet.hasElapsed(typeId, (sprites[si * 11 + 8] | (sprites[si * 11 + 9] << 16)))) {
                                setObjectSprite(si, SpriteSheet.groupCell(76));
                            }
                            // Freeze marker: removed when the freeze ends
                            if (now - timers[4] > 0) {
                                removeObject(si--);
                            }
                        } else if (type == -6) {
                            // Barrier segments play animation 23 into group 72. When timers[2]
                            // passes, each switches to animation 29. The first segment zeroes
                            // timers[2], but the others still see now past zero, so the whole row
                            // switches in one frame and each is removed when animation 29 ends.
                            if ((flag == 2 && typeId == 23) || (flag == 1 && typeId == 72)) {
                                if (flag == 2 && SpriteSheet.hasElapsed(typeId, (sprites[si * 11 + 8] | (sprites[si * 11 + 9] << 16)))) {
                                    setObjectSprite(si, SpriteSheet.groupCell(72));
                                }
                                if (now - timers[2] > 0 && flag == 1 && typeId == 72) {
                                    setObjectSprite(si, SpriteSheet.animationCell(29));
                                    timers[2] = 0;
                                }
                            } else if (SpriteSheet.hasElapsed(typeId, (sprites[si * 11 + 8] | (sprites[si * 11 + 9] << 16)))) {
                                removeObject(si--);
                            }
                        } else if (type == -5) {
                            int w = SpriteSheet.getCellWidth(spriteId);
                            if (x0 > w / 2 && x0 < GameScreen.screenWidth - w / 2) {
                                // Drop an item
                                if (MathUtils.randomUpTo(30) == 0) {
                                    sprites[si * 11 + 6] = -7;
                                    dropItem(MathUtils.randomUpTo(6), sprites[si * 11 + 1], sprites[si * 11 + 2]);
                                }
                            }
                        } else if (type == -4) {
                            // Helper overlay: animation 24 settles into group 100.
                            if ((flag == 2 && typeId == 24) || (flag == 1 && typeId == 100)) {
                                if (flag == 2 && SpriteSheet.hasElapsed(typeId, (sprites[si * 11 + 8] | (sprites[si * 11 + 9] << 16)))) {
                                    setObjectSprite(si, SpriteSheet.groupCell(100));
                                }
                                // Once a second the helper fires two type-6 player shots upward
                                // (angle 270), 15 px either side of the player and 20 px above it.
                                if (flag == 1 && now - timers[7] > 0) {
                                    timers[7] = now + (1 * 1000);
                                    spawnShot(6, s1 - 15, s2 - 20, 270, true);
                                    spawnShot(6, s1 + 15, s2 - 20, 270, true);
                                }
                                // The helper disappears when timers[5] passes; clearing the timer
                                // lets the next pickup spawn a new one.
                                if (now - timers[5] > 0) {
                                    removeObject(si--);
                                    timers[5] = 0;
                                }
                            } else if (flag == 2 && typeId == 22) {
                                if ((System.currentTimeMillis() - timers[1]) > 0) {
                                    removeObject(si--);
                                    timers[1] = 0;
                                }
                            } else {
                                // Any other overlay is a one-shot flash, removed when its
                                // animation ends.
                                if (flag == 2 && SpriteSheet.hasElapsed(typeId, (sprites[si * 11 + 8] | (sprites[si * 11 + 9] << 16)))) {
                                    removeObject(si--);
                                }
                            }
                        } else if (type != 0 && type != -3) {
                            // Flyers and spent carriers reach this branch but only drift.
                            if (type == 1) {
                                // Player-owned shot
                                if (y0 >= GameScreen.screenHeight - (timers[2] > now ? 20 : 10)) {
                                    addEffect(0, x0, y0);
                                    if (now - timers[2] > 0) lives -= sprites[si * 11 + 7];
                                    removeObject(si--);
                                    if (lives <= 0) setNextScreen(6);
                                    continue;
                                }
                                // Tests the shot against every enemy (type 2 and up) and stops at
                                // the first hit.
                                for (int oi = 0; oi < sprites.length / 11; ++oi) {
                                    if (si != oi) {
                                        if (sprites[oi * 11 + 6] <= 1) continue;
                                        int[] oBnd = SpriteSheet.getCellBounds(sprites[oi * 11 + 0]);
                                        short ox = sprites[oi * 11 + 1];
                                        short oy = sprites[oi * 11 + 2];
                                        if (MathUtils.intersects(new int[]{oBnd[0] + ox, oBnd[1] + oy, oBnd[2] + ox, oBnd[3] + oy}, sBnd)) {
                                            // Double damage applies while timers[1] is non-zero.
                                            sprites[oi * 11 + 7] -= sprites[si * 11 + 7] * (timers[1] != 0 ? 2 : 1);
                                            addEffect(0, x0, y0);
                                            if (sprites[oi * 11 + 7] <= 0) {
                                                int mType = sprites[oi * 11 + 6] - 2;
                                                // Kill reward is the unit's full hit points in
                                                // coins, plus one kill.
                                                coins += unitTable[mType * 4 + 3];
                                                kills++;
                                                addEffect(1, sprites[oi * 11 + 1], sprites[oi * 11 + 2]);
                                                removeObject(oi);
                                                // Removing an enemy that sits before the shot moves
                                                // the shot down one index, so si follows it.
                                                if (oi < si) {
                                                    si = si - 1;
                                                }
                                            } else {
                                                // The unit whose base animation is index 7 switches
                                                // to animation 8 once at half health or below.
                                                if (SpriteSheet.getFlag(sprites[oi * 11 + 0]) == 2
                                                        && SpriteSheet.getIndex(sprites[oi * 11 + 0]) == 7
                                                        && sprites[oi * 11 + 7] <= unitTable[(sprites[oi * 11 + 6] - 2) * 4 + 3] / 2) {
                                                    setObjectSprite(oi, SpriteSheet.animationCell(8));
                                                }
                                            }
                                            // The shot is spent on its first hit.
                                            removeObject(si--);
                                            break;
                                        }
                                    }
                                }
                            } else if (type > 1) {
                                // Enemy
                                int minIdx = type - 2;
                                boolean changedDirection = false;
                                // Attack sequence of the selected enemy
                                if (si == attacker && attackStep != 0) {
                                    attackerFound = true;
                                    if (now - timers[8] > 0) {
                                        if (attackStep == 1) {
                                            changedDirection = true;
                                            attackStep = 2;
                                            timers[8] = now + (300);
                                        } else if (attackStep == 2) {
                                            attackStep = 3;
                                            timers[8] = now + 300;
                                            // Shot type 6 fires three shots. Type 7 fires five
                                            // shots of a random type 0 to 6 and keeps its sprite.
                                            // The ox offsets spread them 0, ±20, ±40 px.
                                            int tt = unitTable[minIdx * 4 + 2];
                                            boolean showArmy = true;
                                            int shots = (tt == 6 ? 3 : 1);
                                            if (tt == 7) {
                                                tt = MathUtils.randomUpTo(6);
                                                showArmy = false;
                                                shots = 5;
                                            }
                                            // The aim is 90 tilted by up to 30 degrees, with the
                                            // sign taken from the half of the screen the enemy is
                                            // in. The sprite variant follows the aim: +1 at 100 or
                                            // more, +2 at 80 or less, +0 between.
                                            int ta = 90 + (x0 < GameScreen.screenWidth / 2
                                                    ? -MathUtils.randomUpTo(30) : MathUtils.randomUpTo(30));
                                            int[] ox = new int[]{0, 20, -20, 40, -40};
                                            for (int it = 0; it < shots; ++it) {
                                                spawnShot(tt, x0 + ox[it], y0 + 15, ta, false);
                                            }
                                            int off = 0;
                                            if (ta >= 100) off = 1;
                                            else if (ta <= 80) off = 2;
                                            if (showArmy) setObjectSprite(si, SpriteSheet.groupCell(unitTable[minIdx * 4 + 0] + off));
                                        } else if (attackStep == 3) {
                                            attacker = -100;
                                            attackStep = 0;
                                            // The enemy resumes in a random horizontal direction
                                            // at its unit speed. The next attack waits levelTable
                                            // column 12 × 100 − difficulty × 100 ms, at least 100:
                                            // level 1 at difficulty 2 waits 1000 − 200 = 800 ms.
                                            sprites[si * 11 + 3] = (short) (unitTable[minIdx * 4 + 1]
                                                    | ((MathUtils.randomUpTo(1) == 0 ? 0 : 180) << 4));
                                            timers[8] = now + MathUtils.max(100, levelTable[(level - 1) * 13 + 12] * 100
                                                    - difficulty * 100);
                                            // The last unit keeps its animation; the others go
                                            // back to their base cell.
                                            if (minIdx < 7) setObjectSprite(si, unitTable[minIdx * 4 + 0]);
                                        }
                                    }
                                } else {
                                    // Sometimes stop
                                    if (sprites[si * 11 + 3] != 0 && MathUtils.randomUpTo(200) == 10) {
                                        int w = SpriteSheet.getCellWidth(spriteId);
                                        if (sprites[si * 11 + 1] > w / 2 && sprites[si * 11 + 1] < GameScreen.screenWidth - w / 2) {
                                            changedDirection = true;
                                        }
                                    } else {
                                        // A stopped enemy restarts when randomUpTo(100) returns
                                        // 10. An enemy touching either edge also gets a new random
                                        // direction, and the edge bounce turns it back in if that
                                        // direction points out.
                                        if (x0 - SpriteSheet.getCellWidth(spriteId) / 2 > 0
                                                && x0 + SpriteSheet.getCellWidth(spriteId) / 2 < GameScreen.screenWidth
                                                && !(sprites[si * 11 + 3] == 0 && MathUtils.randomUpTo(100) == 10))
                                        {
                                            // keep moving
                                        } else {
                                            // at an edge or randomly restarted: move in a random direction
                                            sprites[si * 11 + 3] = (short) (unitTable[minIdx * 4 + 1]
                                                    | ((MathUtils.randomUpTo(1) == 0 ? 0 : 180) << 4));
                                        }
                                    }
                                }
                                // Frozen enemies don't move
                                if (timers[4] - now > 0) {
                                    changedDirection = true;
                                }
                                // Clearing speed, angle and remainders stops the enemy where it
                                // is.
                                if (changedDirection) {
                                    sprites[si * 11 + 3] = 0;
                                    sprites[si * 11 + 4] = 0;
                                    sprites[si * 11 + 5] = 0;
                                }
                            }
                        } else {
                            // Item animation
                            if (type == -3 && flag == 2
                                    && SpriteSheet.hasElapsed(typeId, (sprites[si * 11 + 8] | (sprites[si * 11 + 9] << 16)))
                                    && MathUtils.randomUpTo(50) == 10) {
                                // After its drop animation, an item switches now and then to its
                                // idle group, 63 + (cell index − 9), which pairs cells 9 to 15
                                // with groups 63 to 69.
                                setObjectSprite(si, SpriteSheet.groupCell(63 + (typeId - 9)));
                            }
                            // Player collision check
                            int checkItem;
                            int partImage;
                            // Collision is tested against the player's current image, taking the
                            // frame image during animations. findPartAt returns the part hit, or
                            // -1.
                            if ((checkItem = SpriteSheet.findPartAt(
                                    partImage = SpriteSheet.getFlag(s0) == 2 ? SpriteSheet.getFrameImage(SpriteSheet.getIndex(s0)) : SpriteSheet.getIndex(s0),
                                    s1, s2, sBnd)) != -1) {
                                if (type == 0) {
                                    // Deflect the shot; it now belongs to the player
                                    int a = 0;
                                    // The shot is mirrored about the hit part's angle: new = 2a −
                                    // old. A straight-down shot (90) hitting part 1 (a = 15)
                                    // leaves at 30 − 90 = −60, normalised to 300. Part 5 (a = 90)
                                    // gives 180 − old, a sideways bounce.
                                    if (checkItem == 1) a = 15;
                                    else if (checkItem == 2) a = 345;
                                    else if (checkItem == 3) a = 30;
                                    else if (checkItem == 4) a = 330;
                                    else if (checkItem == 5) a = 90;
                                    sprites[si * 11 + 3] = (short) ((sprites[si * 11 + 3] & 0x0F)
                                            | (MathUtils.normalizeDegrees(2 * a - angleRaw) << 4));
                                    int[] pBnd = SpriteSheet.getCellBounds(s0);
                                    // The shot is moved out of the player: above its top for parts
                                    // 1 to 4 (2 or 4 px lower on the sloped parts), or beside the
                                    // near side for part 5.
                                    int by = s2 + pBnd[1] - cellBounds[3];
                                    if (checkItem == 1 || checkItem == 3) by += 2;
                                    else if (checkItem == 2 || checkItem == 4) by += 4;
                                    if (checkItem != 5) {
                                        sprites[si * 11 + 2] = (short) by;
                                    } else {
                                        sprites[si * 11 + 1] = (short) (x0 < s1
                                                ? s1 + pBnd[0] - cellBounds[2] : s1 + pBnd[2] - cellBounds[0]);
                                    }
                                    coins++;
                                    // The returned shot becomes a player shot with no leftover
                                    // sub-pixel motion.
                                    sprites[si * 11 + 6] = 1;
                                    sprites[si * 11 + 4] = 0;
                                    sprites[si * 11 + 5] = 0;
                                    // A flash overlay marks the deflection: animation 26 when the
                                    // player is in group 79, 27 otherwise.
                                    if (partImage == 79) {
                                        addObject(0, SpriteSheet.animationCell(26), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 0, -4, 0, 0);
                                    } else {
                                        addObject(0, SpriteSheet.animationCell(27), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 0, -4, 0, 0);
                                    }
                                } else {
                                    // Item picked up
                                    coins += 10;
                                    // Each pickup gives 10 coins, and the item kind in the extra
                                    // slot picks the effect. Overlays and markers are inserted at
                                    // index 1, before this item, so si++ keeps si on the item for
                                    // the removal below.
                                    short tIdx = sprites[si * 11 + 10];
                                    switch (tIdx) {
                                        case 0:
                                            // Kind 0 restores lives to full.
                                            lives = maxLives;
                                            break;
                                        case 1:
                                            // Kind 1 is the shield for 10 s; the player shows
                                            // animation 19 unless already in group 79.
                                            timers[6] = System.currentTimeMillis() + 10 * 1000;
                                            if (s0Idx != 79) {
                                                setObjectSprite(0, SpriteSheet.animationCell(19));
                                            }
                                            break;
                                        case 2:
                                            // Kind 2 is double damage for 15 s; the overlay is
                                            // added only if none is active, and later pickups only
                                            // extend the time.
                                            if (timers[1] == 0) {
                                                addObject(0, SpriteSheet.animationCell(22), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 0, -4, 0, 0);
                                                si++;
                                            }
                                            timers[1] = System.currentTimeMillis() + 15 * 1000;
                                            break;
                                        case 3:
                                            // Kind 3 puts up a barrier row for 15 s, built only
                                            // when no barrier is active. The loop advances si once
                                            // per inserted segment.
                                            if (now > timers[2]) {
                                                int bw = SpriteSheet.getCellWidth(SpriteSheet.animationCell(23));
                                                int bc = (GameScreen.screenWidth + bw - 1) / bw;
                                                int bx = bw / 2;
                                                for (int bi = 0; bi < bc; ++bi, si++) {
                                                    addObject(0, SpriteSheet.animationCell(23), bx, GameScreen.screenHeight - 15, 0, 0, -6, 0, 0);
                                                    bx += bw;
                                                }
                                            }
                                            timers[2] = now + 15 * 1000;
                                            break;
                                        case 4:
                                            // Kind 4 slows shots for 15 s.
                                            timers[3] = now + 15 * 1000;
                                            break;
                                        case 5:
                                            // Kind 5 freezes enemies for 15 s and puts a marker on
                                            // each one. Each insert shifts the enemy just found to
                                            // oi + 1, so oi++ skips it, and si++ follows the item.
                                            if (now > timers[4]) {
                                                for (int oi = 0; oi < sprites.length / 11; ++oi) {
                                                    if (sprites[oi * 11 + 6] > 1) {
                                                        short ox = sprites[oi * 11 + 1], oy = sprites[oi * 11 + 2];
                                                        addObject(0, SpriteSheet.animationCell(28), ox, oy, 0, 0, -10, 0, 0);
                                                        oi++;
                                                        si++;
                                                    }
                                                }
                                            }
                                            timers[4] = now + 15 * 1000;
                                            break;
                                        case 6:
                                            // Kind 6 is the helper for 15 s; like double damage,
                                            // the overlay is added only once.
                                            if (now > timers[5]) {
                                                addObject(0, SpriteSheet.animationCell(24), GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 0, 0, -4, 0, 0);
                                                si++;
                                            }
                                            timers[5] = System.currentTimeMillis() + 15 * 1000;
                                            break;
                                    }
                                    // The item is removed after its effect, at its corrected
                                    // index.
                                    removeObject(si--);
                                }
                            } else {
                                // An enemy shot that was not caught and reaches the ground costs
                                // lives unless the barrier is up; the game-over screen follows at
                                // zero.
                                if (type == 0 && y0 >= GameScreen.screenHeight - (timers[2] > now ? 20 : 10)) {
                                    addEffect(0, x0, y0);
                                    if (now - timers[2] > 0) lives -= sprites[si * 11 + 7];
                                    removeObject(si--);
                                    if (lives <= 0) setNextScreen(6);
                                }
                            }
                        }
                    }
                }
                // If the attacker was not seen in this pass, for example because it was destroyed,
                // the sequence is dropped so a new attacker can be chosen.
                if (attacker != -100 && !attackerFound) {
                    attacker = -100;
                    attackStep = 0;
                }

                // Effects update -- removed when their animation ends
                if (effects != null)
                {
	                // Effects animate once and are removed when their animation ends; i-- revisits
	                // the effect that slides into the freed slot.
	                for (int i = 0; i < effects.length / 4; ++i)
	                {
	                	int effectId = effects[i * 4 + 0];
	                	int typeId = SpriteSheet.getIndex(effectId);
	                	int flag = SpriteSheet.getFlag(effectId);
	                	if (flag == 2)
	                	{
		                	if (SpriteSheet.hasElapsed(typeId, effects[i * 4 + 3]))
		                	{
		                		removeEffect(i--);
		                	}
	                	}
	                }
                }

                break;
            }

            // state 10: paused
            case 10:
                // In pause, key 5 quits to the menu and key 6 resumes play. Each key flag is
                // cleared so one press acts once.
                if (keyState[5]) {
                    goToMenu();
                    keyState[5] = false;
                    return;
                }
                if (keyState[6]) {
                    setNextScreen(5);
                    keyState[6] = false;
                }
                break;
        }
    }

    // =========================================================
    // Shared helpers
    // =========================================================
    private static void addObject(int type, int id, int x, int y, int speed, int angle, int objectType, int value, int extra) {
	    // Inserts one object record. Type 0 goes to index 1, just after the player, or to 0 when
	    // the array is empty; it draws behind the rest and moves every later index up by one,
	    // including any index a loop is holding. Types 1 and 2 are appended. The animation start
	    // tick is stored as two 16-bit halves.
	    if (sprites == null) sprites = new short[0];
	    // Type 0 objects go right after the player sprite, others are appended
	    int insertAt = 0;
	    insertAt = type == 0 ? MathUtils.min(sprites.length, 11)  : sprites.length;
	    if (insertAt == 1) for (int ii = sprites.length / 11 - 1; ii > 0; --ii) if (sprites[ii * 11 + 6] < 2) {
	        insertAt = (ii + 1) * 11;
	        break;
	    }
	    sprites = MathUtils.replaceRange(sprites, new short[] { (short) id, (short) x, (short) y, (short) (speed | (angle << 4)), 0, 0, (short) objectType, (short) value, (short) (frameTick & 0xFFFF), (short) (frameTick >> 16), (short) extra }, insertAt, 0);
    }

    /**
     * Changes an object's cell and restarts its animation from the current tick.
     */
    private static void setObjectSprite(int idx, int cell) {
        if (sprites == null || sprites.length < idx * 11) return;
        sprites[idx * 11 + 0] = (short) cell;
        sprites[idx * 11 + 8] = (short) (frameTick & 0xFFFF);
        sprites[idx * 11 + 9] = (short) (frameTick >> 16);
    }

    /**
     * Sets speed and angle together in the packed slot, leaving the sub-pixel remainders
     * untouched.
     */
    private static void setObjectMotion(int idx, int speed, int angle) {
        sprites[idx * 11 + 3] = (short) (speed | (angle << 4));
    }

    /**
     * Removes a record; every later object moves down one index.
     */
    private static void removeObject(int idx) {
        sprites = MathUtils.replaceRange(sprites, new short[0], idx * 11, 11);
    }

    /**
     * Even lanes start just off the left edge heading 0, and odd lanes just off the right edge
     * heading 180. The row is lane / 2, spaced evenly over the play band. With screen height 320,
     * a top row 20 px tall and a 10 px second row, midH = 320 − 35 − 20 − 10 − 60 = 195 and
     * spacing = 32, so lane 5 (row 2) gets y = 20 + 16 + 64 = 100. The lane is kept in the extra
     * slot.
     */
    private static void spawnEnemy(int monster, int lane) {
        short spriteId = unitTable[monster * 4 + 0];
        int bx = lane % 2 == 0 ? -SpriteSheet.getCellWidth(spriteId) / 2 + 1
                : GameScreen.screenWidth + SpriteSheet.getCellWidth(spriteId) / 2 - 1;
        int tileH = SpriteSheet.getCellHeight(mapConfig[1]);
        int midH = GameScreen.screenHeight - 35 - tileH - SpriteSheet.getCellHeight(mapConfig[2]) - 60;
        int spacing = midH / 6;
        int by = tileH + spacing / 2 + spacing * (lane / 2);
        addObject(0, spriteId, bx, by, 1, (lane % 2 == 0 ? 0 : 180), 2 + monster, unitTable[monster * 4 + 3], lane);
    }

    /**
     * Builds a shot from its shotTable row. It is owned by the player (type 1) or an enemy (type
     * 0), and its damage is stored as its value.
     */
    private static void spawnShot(int shotType, int x, int y, int angle, boolean isMine) {
        addObject(1, shotTable[shotType * 3 + 0], x, y,
                shotTable[shotType * 3 + 1], angle, isMine ? 1 : 0, shotTable[shotType * 3 + 2], 0);
    }

    /**
     * A flyer uses one of the first four plain sprite indices, enters from the left at speed 3,
     * and is kept above the bottom 60 px.
     */
    private static void spawnFlyer() {
        int spriteIdx = 0;
        spriteIdx += MathUtils.randomUpTo(3);
        addObject(2, spriteIdx, -SpriteSheet.getCellWidth(spriteIdx) + 1,
                10 + MathUtils.randomUpTo(GameScreen.screenHeight - 10 - 60), 3, 0, -2, -1, 0);
    }

    /**
     * Items fall straight down (angle 90) at speed 3 using animation 9 + kind, and keep their kind
     * for the pickup switch.
     */
    private static void dropItem(int itemType, int x, int y) {
        addObject(1, SpriteSheet.animationCell(9 + itemType), x, y, 3, 90, -3, -1, itemType);
    }

    /**
     * Type 0 adds the small hit effect (animation 17) and any other type adds the explosion (16).
     * Each entry records the tick it started.
     */
    private static void addEffect(int type, int x, int y) {
        if (effects == null) effects = new int[0];
        int sprite = (type == 0) ? 17 : 16;
        // Effect format: {spriteId, x, y, startTime} - 4 ints total
        effects = MathUtils.replaceRange(effects, new int[]{SpriteSheet.animationCell(sprite), x, y, frameTick}, effects.length, 0);
    }

    /**
     * Removes one 4-int effect entry; later entries move down.
     */
    private static void removeEffect(int idx) {
        if (effects == null) return;
        effects = MathUtils.replaceRange(effects, new int[0], idx * 4, 4);
    }

    /**
     * Paints the static level backdrop into the back buffer: black fill, terrain rows, top row,
     * ground row 60 px above the bottom, the optional row above it, then decorations. Returns the
     * ground row's y.
     */
    private static int drawLevelBackground() {
        bufferGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        int terrain = mapConfig[0] == 0 ? 4 : 5;
        int h = SpriteSheet.getHeight(terrain);
        // Enough terrain rows to cover the buffer, rounded up; odd rows are shifted by 20 px so
        // the tiles do not line up.
        int theight = (backBuffer.getHeight() + h - 1) / h;
        for (int y = 0; y < theight; ++y)
            drawSpriteRow(bufferGraphics, terrain, 0, y * h, GameScreen.screenWidth, y % 2 == 0 ? 0 : 20);

        int x = 0;
        int bt = mapConfig[1];
        drawSpriteRow(bufferGraphics, bt, 0, x, GameScreen.screenWidth, 0);

        x = GameScreen.screenHeight - 60;
        drawSpriteRow(bufferGraphics, 8, 0, x, GameScreen.screenWidth, 0);

        bt = mapConfig[2];
        drawSpriteRow(bufferGraphics, bt, 0, x - SpriteSheet.getHeight(bt), GameScreen.screenWidth, 0);

        int objCount = mapConfig[3];
        for (int oi = 0; oi < objCount; ++oi) {
            SpriteSheet.drawSprite(bufferGraphics,
                    mapConfig[4 + oi * 3], mapConfig[4 + oi * 3 + 1],
                    mapConfig[4 + oi * 3 + 2], 3, GameScreen.displayRect);
        }
        return x;
    }

    /**
     * Tiles one sprite across a row so that one tile starts exactly at sx. Example: 16 px tiles, x
     * = 0, sx = 20, w = 240 give leftN = 35 / 16 = 2, rightN = 235 / 16 = 14, and 16 tiles from
     * −12 to 244. An id of -1 draws nothing.
     */
    private static void drawSpriteRow(Graphics g, int spriteId, int x, int y, int w, int sx) {
        if (spriteId == -1) return;
        short cw = SpriteSheet.getWidth(spriteId);
        short ch = SpriteSheet.getHeight(spriteId);
        int[] b = new int[]{x, y, w + cw, y + ch};
        SpriteSheet.setClipBounds(g, b);
        int leftN = (sx - x + cw - 1) / cw;
        int rightN = (w - (sx - x) + cw - 1) / cw;
        int ix = sx - leftN * cw;
        for (int i = 0, c = leftN + rightN; i < c; ++i, ix += cw)
            SpriteSheet.drawSprite(g, spriteId, ix, y, 20, b);
    }

    // =========================================================
    // Level state
    // =========================================================
    private static void resetGame() {
        // Starts a new run: level and totals go back to their start values. The save record is
        // left untouched.
        level = 1;
        score = 0;
        playSeconds = 0;
        coins = 0;
    }

    private static void setupLevel() {
        // Levels past the table's last row replay the last row.
        if (level >= levelTable.length / 13) level = levelTable.length / 13;

        // Terrain style 0 or 1, with up to 5 decorations for style 0 and exactly 2 for style 1.
        int bgType = MathUtils.randomUpTo(1);
        int objCount = bgType == 0 ? MathUtils.randomUpTo(5) : 2;

        mapConfig = new int[4 + objCount * 3];
        mapConfig[0] = bgType;
        mapConfig[3] = objCount;

        if (bgType == 0) {
            mapConfig[1] = 7;
            mapConfig[2] = -1;
        } else {
            mapConfig[1] = -1;
            mapConfig[2] = -1;
        }

        // Each level starts with full lives, and with no objects or effects left over.
        maxLives = 1000;
        lives = maxLives;
        sprites = null;
        effects = null;
        // The player is always the first object: it starts just off the left edge on the ground
        // row and walks in at speed 10, angle 0.
        int startSprite = SpriteSheet.groupCell(77);
        addObject(0, startSprite, -SpriteSheet.getBoundsWidth(77) + 1,
                GameScreen.screenHeight - 60 + SpriteSheet.getHeight(8) / 2,
                10, 0, -1, -1, 0);
        // Fresh timers mean no running power-ups and a zero start time, which state 5 reads as a
        // new level. They also make the first carrier and attacker come at once.
        timers = new long[11];
        waveCounts = new int[8];
        kills = 0;
    }

    public final void handleKey(int keyCode) {
        // Keys 0x30 to 0x3F add their low four bits to the rolling code, and any other key resets
        // it. A match acts once, when its last key arrives.
        if ((keyCode >> 4) == 3) {
            cheatCode = (cheatCode << 4) + (keyCode & 0x0F);
            for (int i = 0; i < cheatCodes.length; i++) {
                if (cheatCode == cheatCodes[i]) {
                    switch (i) {
                        case 0:
                            lives = maxLives;
                            break;
                        case 1:
                            setNextScreen(7);
                            timers[10] = System.currentTimeMillis();
                            break;
                        case 2:
                            level = 14;
                            setNextScreen(7);
                            timers[10] = System.currentTimeMillis();
                            break;
                        case 3:
                            barrierCheat = !barrierCheat;
                            break;
                    }
                }
            }
        } else {
            cheatCode = -1;
        }
    }

    public final void onTap(int x) {
        // A tap left of the player sets the walk-left key flag, and any other tap sets walk-right.
        if (x < sprites[1]) keyState[2] = true;
        else keyState[3] = true;
    }

    // =========================================================
    // handleCommand
    // =========================================================
    public final void handleCommand(int action) {
        // Menu and panel commands: -118 and -117 advance and save, -116 and -114 go to the menu,
        // -115 restarts from level 1, -113 retries, -112 loads, -111 resumes, -110 starts a new
        // game.
        switch (action) {
            case -118 -> {
                ++level;
                saveGame();
                setNextScreen(2);
            }
            case -117 -> {
                ++level;
                saveGame();
                goToMenu();
            }
            case -116 -> goToMenu();
            case -115 -> {
                level = 1;
                paused = false;
                goToMenu();
            }
            case -114 -> goToMenu();
            case -113 -> {
                setNextScreen(2);
            }
            case -112 -> {
                loadGame();
                setNextScreen(2);
            }
            case -111 -> setNextScreen(5);
            case -110 -> {
                resetGame();
                setNextScreen(2);
            }
        }
    }

    private static void saveGame() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The record holds level as one byte, then score, play seconds and coins, in the order
            // loadGame reads them. Failures are ignored and leave nothing saved.
            dos.writeByte(level);
            dos.writeInt(score);
            dos.writeLong(playSeconds);
            dos.writeInt(coins);
            MathUtils.saveToRecordStore(bos, "ATRG");
        } catch (Exception ignored) {
        }
    }

    private static void loadGame() {
        RecordStore rstore;
        try {
            rstore = RecordStore.openRecordStore("ATRG", false);
            // Reads record 1 field by field; on a failure, fields read before it keep their loaded
            // values and the rest keep their old ones.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rstore.getRecord(1)));
            level = dis.readByte();
            score = dis.readInt();
            playSeconds = dis.readLong();
            coins = dis.readInt();
            dis.close();
            rstore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public final void onScreenHide(int fromScreen) {
        // Leaving during play records the pause time and switches to the pause screen, so
        // returning resumes with shifted timers.
        if (fromScreen == 5) {
            timers[10] = System.currentTimeMillis();
            setCurrentScreen(10);
        }
        needsRedraw = true;
    }

    public final void onShow() {
        // A newly shown screen waits three frames before updating and is fully repainted.
        frameCounter = 0;
        needsRedraw = true;
    }
}
