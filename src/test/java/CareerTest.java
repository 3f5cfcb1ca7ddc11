/*
 * Plays career scenarios on the headless phone through Phone, using menu choices, key taps and
 * whole frames of game time, and checks the player's stats, rank and saved state. One program
 * instance is shared by every test. A reset through main menu entry 3 runs before each test, so
 * every test begins with a default career. restart builds a fresh MIDlet and canvas over the same
 * record store to check what a later run would read.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CareerTest {
    /**
     * Set once in start and kept for every test; the player and opponent are the canvas's players
     * 0 and 1.
     */
    static AppMidlet app;
    static GameCanvas canvas;
    static Agent player;
    static Agent opponent;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        app = Phone.app;
        canvas = Phone.canvas;
        player = canvas.players[0];
        opponent = canvas.players[1];
    }

    @Before
    public void newCareer() throws Exception {
        // Entry 3 calls resetGame, which puts the default boxer back in place and saves him.
        Phone.choose(app.menu, 3);
    }

    // A later start of the program: the settings read again, then the canvas loads.
    static GameCanvas restart() {
        // The new MIDlet is never started, so all it has is what loadSettings and loadResources
        // read from storage and the jar.
        AppMidlet next = new AppMidlet();
        next.loadSettings();
        GameCanvas later = new GameCanvas(next);
        later.loadResources();
        return later;
    }

    // From the main menu through the opponent choice into the first round of a career bout.
    static void careerFight() throws Exception {
        // With careerStarted set, menu entry 1 runs on to the opponent choice (state 1) without
        // the stat screen and name box that a fresh career passes through.
        canvas.careerStarted = true;
        Phone.choose(app.menu, 1);
        Phone.runUntilState(1);
        Phone.tap(Canvas.KEY_NUM5);
        Phone.runUntilState(4);
    }

    // The result stays at least five seconds; a key then leads back to the menu.
    static void leaveResult() {
        Phone.runUntilState(6);
        Phone.frames(5000);
        Phone.tap(Canvas.KEY_NUM5);
    }

    static int statTotal() {
        return player.maxStamina + player.maxHealth + player.reflexes + player.rate;
    }

    /**
     * A fresh career goes through the stat screen (state 2), where key 6 raises stamina to 93,
     * then soft key -6 opens the name box (screen 104). The first bout is set up so one held punch
     * ends it: the opponent has no reflexes and 1 health. winner 1 is the player's win, which
     * moves his rank from 11 to 10, and a restarted program reads the same name, rank, stamina and
     * fixed stats.
     */
    @Test
    public void aNewBoxerIsMadeNamedAndWinsHisFirstBoutToASavedRank() throws Exception {
        Phone.choose(app.menu, 1);
        Phone.runUntilState(2);
        Phone.tap(Canvas.KEY_NUM6);
        assertEquals(93, player.maxStamina);
        Phone.tap(-6);
        assertEquals(104, app.currentScreen);
        app.nameBox.setString("Ali");
        Phone.command(app.okCommand, app.nameBox);
        Phone.runUntilState(1);
        assertEquals("Ali", player.label);
        assertEquals(app.getString(240), opponent.label);
        Phone.tap(Canvas.KEY_NUM5);
        Phone.runUntilState(4);
        assertTrue(canvas.statsFixed);
        opponent.reflexes = 0;
        Phone.frames(3000);
        opponent.health = 1;
        Phone.hold(Canvas.KEY_NUM1, 400);
        Phone.runUntilState(6);
        assertEquals(1, canvas.winner);
        assertTrue(canvas.roundEnded);
        leaveResult();
        assertEquals(1, app.currentScreen);
        assertEquals(10, player.rank);
        GameCanvas later = restart();
        assertEquals("Ali", later.players[0].label);
        assertEquals(10, later.players[0].rank);
        assertEquals(93, later.players[0].maxStamina);
        assertTrue(later.statsFixed);
    }

    /**
     * Main menu entry 2 opens the ranking (state 3). Ten taps of key 8 stop at levelTable.length -
     * listOffset, key 2 moves back one place, and key 5 returns to the menu with the backdrop
     * released.
     */
    @Test
    public void rankingScrollsToItsEndAndGoesBack() throws Exception {
        Phone.choose(app.menu, 2);
        Phone.runUntilState(3);
        for (int i = 0; i < 10; i++) {
            Phone.tap(Canvas.KEY_NUM8);
        }
        assertEquals(canvas.levelTable.length - canvas.listOffset, canvas.scrollIndex);
        Phone.tap(Canvas.KEY_NUM2);
        assertEquals(canvas.levelTable.length - canvas.listOffset - 1, canvas.scrollIndex);
        Phone.tap(Canvas.KEY_NUM5);
        assertEquals(1, app.currentScreen);
        assertFalse(app.inGame);
        assertNull(canvas.backdrop);
    }

    /**
     * The career is changed and saved, then reset. A restart shows that the reset saved the
     * defaults: the label from string 223, rank 11, 90 maximum health and no career started.
     */
    @Test
    public void newCareerGivesTheDefaultBoxerAndSavesHim() throws Exception {
        player.label = "Ali";
        canvas.setDifficulty(3);
        player.maxHealth = 100;
        canvas.careerStarted = true;
        canvas.saveState();
        Phone.choose(app.menu, 3);
        GameCanvas later = restart();
        assertEquals(app.getString(223), later.players[0].label);
        assertEquals(11, later.players[0].rank);
        assertEquals(90, later.players[0].maxHealth);
        assertFalse(later.careerStarted);
    }

    /**
     * The display switches to the options list on its own thread, so showing waits for it. With
     * sound off a sound request queues nothing. With sound back on, id 146 is queued with type 4,
     * the index of ".wav" in extensions.
     */
    @Test
    public void optionsSwitchSoundAndVibrationAndAreKept() throws Exception {
        Phone.choose(app.menu, 4);
        assertTrue(Phone.showing(app.optionsMenu));
        app.optionsMenu.setSelectedFlags(new boolean[] {false, true});
        Phone.command(app.okCommand, app.optionsMenu);
        assertEquals(1, app.currentScreen);
        canvas.soundIds.removeAllElements();
        canvas.soundTypes.removeAllElements();
        canvas.playSoundIfEnabled(146);
        assertTrue(canvas.soundIds.isEmpty());
        AppMidlet next = new AppMidlet();
        next.loadSettings();
        assertFalse(next.soundOn);
        assertTrue(next.vibrationOn);
        Phone.choose(app.menu, 4);
        app.optionsMenu.setSelectedFlags(new boolean[] {true, false});
        Phone.command(app.okCommand, app.optionsMenu);
        canvas.playSoundIfEnabled(146);
        assertEquals(new Integer(146), canvas.soundIds.elementAt(0));
        assertEquals(new Integer(4), canvas.soundTypes.elementAt(0));
    }

    /**
     * Each step of key 6 or key 4 moves points between stats so that the four always add up to 4 *
     * defaultStat. Stamina stops at maxStat, and after key 8 moves on to health it stops at
     * minStat. Once statsFixed is set, taps change nothing.
     */
    @Test
    public void statPointsKeepTheirTotalStopAtTheBoundsAndAreFixedOnceFought() throws Exception {
        Phone.choose(app.menu, 1);
        Phone.runUntilState(2);
        for (int i = 0; i < 20; i++) {
            Phone.tap(Canvas.KEY_NUM6);
            assertEquals(4 * canvas.defaultStat, statTotal());
        }
        assertEquals(canvas.maxStat, player.maxStamina);
        Phone.tap(Canvas.KEY_NUM8);
        for (int i = 0; i < 20; i++) {
            Phone.tap(Canvas.KEY_NUM4);
            assertEquals(4 * canvas.defaultStat, statTotal());
        }
        assertEquals(canvas.minStat, player.maxHealth);
        canvas.statsFixed = true;
        Phone.tap(Canvas.KEY_NUM6);
        assertEquals(canvas.minStat, player.maxHealth);
    }

    /**
     * After setDifficulty(5), eight steps of key 6 offer only level table rows 6 to 9, and each
     * offered opponent takes the rank in column 4 of his row.
     */
    @Test
    public void theOpponentsOfferedFollowThePlayersRank() throws Exception {
        canvas.careerStarted = true;
        canvas.setDifficulty(5);
        Phone.choose(app.menu, 1);
        Phone.runUntilState(1);
        boolean[] offered = new boolean[canvas.levelTable.length];
        for (int i = 0; i < 8; i++) {
            offered[canvas.selectedOption] = true;
            assertEquals(canvas.levelTable[canvas.selectedOption][4], opponent.rank);
            Phone.tap(Canvas.KEY_NUM6);
        }
        assertArrayEquals(new boolean[] {false, false, false, false, false, false, true, true, true, true}, offered);
    }

    /**
     * player.applyDamage hurts the opponent, so the first bout is a win and the player takes rank
     * 1; opponent.applyDamage hurts the player, so the second bout is a loss (winner 0) and the
     * rank stays at 1.
     */
    @Test
    public void aWinTakesTheOpponentsRankAndALossKeepsTheOwn() throws Exception {
        canvas.setDifficulty(2);
        careerFight();
        player.applyDamage(1 << 20);
        leaveResult();
        assertEquals(1, player.rank);
        assertEquals(2, canvas.levelTable[9][4]);
        careerFight();
        opponent.applyDamage(1 << 20);
        Phone.runUntilState(6);
        assertEquals(0, canvas.winner);
        assertTrue(canvas.roundEnded);
        leaveResult();
        assertEquals(1, player.rank);
    }

    /**
     * Setting timeLeft to 0 in the final round makes the bout end on points. The opponent is
     * credited with 5000 of fight damage and wins (winner 0), and roundEnded stays false, unlike
     * in the knockouts above.
     */
    @Test
    public void theLastRoundIsDecidedOnPoints() throws Exception {
        careerFight();
        canvas.round = canvas.finalRound;
        player.roundDamage = 5000;
        opponent.fightDamage = 5000;
        canvas.timeLeft = 0;
        Phone.runUntilState(6);
        assertEquals(0, canvas.winner);
        assertFalse(canvas.roundEnded);
    }
}
