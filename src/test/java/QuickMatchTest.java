/*
 * Plays quick matches on the headless phone through Phone and checks the flow from menu to fight
 * and back, the pacing of the canvas's own loop, damage and its display, the decision on damage,
 * the counter hint and the pause menu. fight sets every match up the same way: menu entry 0, the
 * talk screen (state 5) held five seconds and closed with key 5, then the first round (state 4).
 * The canvas is shared across tests, and each test starts its own match.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuickMatchTest {
    static GameCanvas canvas;
    static Agent player;
    static Agent opponent;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Unlike CareerTest there is no reset before each test; every test begins a new match from
        // the menu.
        canvas = Phone.canvas;
    }

    // From the main menu through the trainer's talk into the first round of a quick match.
    static void fight() throws Exception {
        // Phone.command stops the canvas's own loop after the choice, so the match advances only
        // through Phone.frames.
        Phone.choose(Phone.app.menu, 0);
        Phone.runUntilState(5);
        Phone.frames(5000);
        Phone.tap(Canvas.KEY_NUM5);
        Phone.runUntilState(4);
        player = canvas.players[0];
        opponent = canvas.players[1];
        // with no reflexes the opponent neither punches nor dodges
        opponent.reflexes = 0;
    }

    @Test
    public void quickMatchRunsFromTheMenuThroughSixRoundsBackToTheMenu() throws Exception {
        canvas.talkIndex = 9; // as an earlier match leaves it
        Phone.choose(Phone.app.menu, 0);
        Phone.runUntilState(5);
        // The talk shown first opens with key help, found by its text starting with "Keys".
        assertTrue(((String) canvas.lines.elementAt(0)).startsWith("Keys"));
        int rounds = 0;
        // State 5 is closed by waiting five seconds and pressing key 5. Any other state is stepped
        // 50 ms at a time, recording the round, until the canvas gives way to the menu.
        for (int i = 0; i < 20000 && Phone.app.currentScreen == 2; i++) {
            if (canvas.state == 5) {
                Phone.frames(5000);
                Phone.tap(Canvas.KEY_NUM5);
            } else {
                rounds = canvas.round;
                Phone.frames(50);
            }
        }
        assertEquals(6, rounds);
        // A quick match leaves talkIndex where it found it.
        assertEquals(9, canvas.talkIndex);
        assertEquals(1, Phone.app.currentScreen);
        assertFalse(Phone.app.inGame);
    }

    @Test
    public void theGameLoopIsPacedSoTheOpponentLandsPunchesOnAPlayerStandingStill() throws Exception {
        // the canvas's own loop, as the menu starts it
        Phone.app.menu.setSelectedIndex(0, true);
        // Calls commandAction directly, not through Phone.choose, so the canvas's render thread
        // keeps running in real time.
        Phone.app.commandAction(List.SELECT_COMMAND, Phone.app.menu);
        // Key 5 every 100 ms gets through the talk screen until the fight state is reached with
        // nothing pending.
        for (int i = 0; i < 100 && (canvas.state != 4 || canvas.pendingState != -1); i++) {
            canvas.keyPressed(Canvas.KEY_NUM5);
            canvas.keyReleased(Canvas.KEY_NUM5);
            Thread.sleep(100);
        }
        opponent = canvas.players[1];
        // paced, most of the opponent's wind-ups land on a player standing still; unpaced, he calls
        // nearly all of them off; a slower machine only gives fewer frames and more landed punches
        int windUps = 0;
        int landed = 0;
        long end = System.currentTimeMillis() + 60000;
        // Polls every 2 ms. An entry into opponent state 33 counts as a wind-up, and any rise in
        // his roundDamage counts as a landed punch. The loop stops at 3 landed, 15 wind-ups or 60
        // seconds, so passing needs 3 landed before 15 wind-ups.
        for (int last = 0, dealt = 0; windUps < 15 && landed < 3 && System.currentTimeMillis() < end; Thread.sleep(2)) {
            int state = opponent.state;
            if (state == 33 && last != 33) {
                windUps++;
            }
            if (opponent.roundDamage > dealt) {
                landed++;
            }
            last = state;
            dealt = opponent.roundDamage;
        }
        Thread loop = canvas.renderThread;
        // Pause entry 1 stops the loop, so the thread can be joined before the assertion.
        Phone.choose(Phone.app.pauseMenu, 1);
        loop.join(2000);
        assertEquals("punches landed of " + windUps + " wind-ups", 3, landed);
    }

    /**
     * A held key 1 deals exactly the health the opponent lost as the player's roundDamage and uses
     * stamina, which is compared against maxStamina << 8. With the opponent's health set to
     * maxHealth << 7, the bar covers x 120 but not x 80.
     */
    @Test
    public void aLandedPunchTakesHealthAndShowsInTheHud() throws Exception {
        fight();
        Phone.frames(3000);
        int health = opponent.health;
        Phone.hold(Canvas.KEY_NUM1, 400);
        assertTrue(opponent.health < health);
        assertEquals(health - opponent.health, player.roundDamage);
        assertTrue(player.stamina < player.maxStamina << 8);
        assertTrue(opponent.hitTimer > 0);
        opponent.health = opponent.maxHealth << 7;
        Phone.frames(50);
        // the opponent's health bar ends at x 124 and is 50 long when full
        assertEquals(0xFFA000, Phone.pixel(Phone.screen, 120, 112));
        assertTrue(Phone.pixel(Phone.screen, 80, 112) != 0xFFA000);
    }

    /**
     * In the quick match the opponent's health stops at 2500 and his state stays 1; with
     * careerMode 1 the same damage takes it to 0 and state 2.
     */
    @Test
    public void healthStopsAtTheFloorInTheQuickMatchOnly() throws Exception {
        fight();
        player.applyDamage(1 << 20);
        assertEquals(2500, opponent.health);
        assertEquals(1, opponent.state);
        canvas.careerMode = 1;
        player.applyDamage(1 << 20);
        assertEquals(0, opponent.health);
        assertEquals(2, opponent.state);
    }

    /**
     * Zeroing timeLeft ends the round. The side with more roundDamage takes it: the opponent's
     * 5000 against 100 gives winner 0, and in the next round the player's 5000 gives winner 1.
     */
    @Test
    public void theRoundGoesToWhoDealtMoreDamage() throws Exception {
        fight();
        player.roundDamage = 100;
        opponent.roundDamage = 5000;
        canvas.timeLeft = 0;
        Phone.runUntilState(5);
        assertEquals(0, canvas.winner);
        Phone.frames(5000);
        Phone.tap(Canvas.KEY_NUM5);
        Phone.runUntilState(4);
        player.roundDamage = 5000;
        canvas.timeLeft = 0;
        Phone.runUntilState(5);
        assertEquals(1, canvas.winner);
    }

    /**
     * startPunch with true shows a hint whose circle is drawn at (92, 32). Countering with the
     * hinted key deals three times punchDamage. With careerMode 1 the same call shows no hint.
     */
    @Test
    public void theHintNamesTheKeyWhoseCounterIsNotHalved() throws Exception {
        fight();
        Phone.frames(3000);
        opponent.startPunch(1, 0, true);
        assertTrue(opponent.showHint);
        Phone.frames(50);
        // the hint's circle sits at the right quarter mark
        assertEquals(0x00FF00, Phone.pixel(Phone.screen, 96 - 4, 32));
        int health = opponent.health;
        Phone.hold(Canvas.KEY_NUM0 + GameCanvas.punchKeys[opponent.hintIndex], 300);
        assertEquals(player.punchDamage * 3, health - opponent.health);
        canvas.careerMode = 1;
        opponent.setState(0);
        opponent.startPunch(0, 0, true);
        assertFalse(opponent.showHint);
    }

    /**
     * Soft key -6 opens the pause menu (screen 105). Resuming finds timeLeft unchanged because the
     * loop was stopped while paused. Leaving clears the render thread, and the game layer is back
     * to a single element once the gloves are removed.
     */
    @Test
    public void pauseResumesTheFightAndLeavingLeavesTheCanvasClean() throws Exception {
        fight();
        Phone.tap(-6);
        assertEquals(105, Phone.app.currentScreen);
        assertTrue(Phone.showing(Phone.app.pauseMenu));
        int timeLeft = canvas.timeLeft;
        Phone.choose(Phone.app.pauseMenu, 0);
        assertEquals(2, Phone.app.currentScreen);
        assertEquals(timeLeft, canvas.timeLeft);
        Phone.tap(-6);
        Phone.choose(Phone.app.pauseMenu, 1);
        assertEquals(1, Phone.app.currentScreen);
        assertFalse(Phone.app.inGame);
        assertNull(canvas.renderThread);
        assertEquals(1, ((java.util.Vector) canvas.layers.elementAt(canvas.gameLayer)).size());
    }
}
