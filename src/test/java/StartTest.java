/*
 * Tests the started game through the emulator. Phone.start launches it once, and each test then
 * reads or drives the same Phone.app and Phone.canvas, so state such as settings left by one test
 * stays visible to later ones.
 */
import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    /**
     * Runs once before all tests, so every test shares one started app and canvas.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startLoadsEveryResourceAndAKeyLeadsToTheMenu() throws Exception {
        GameCanvas canvas = Phone.canvas;
        assertNotNull(canvas.skyImage);
        assertNotNull(canvas.horizonImage);
        assertNotNull(canvas.groundTile);
        assertNotNull(canvas.groundImage);
        assertNotNull(canvas.iconImages[0]);
        // Both opponent palettes must hold exactly 33 entries.
        assertEquals(33, canvas.opponentPalettes[0].length);
        assertEquals(33, canvas.opponentPalettes[1].length);
        assertEquals(-6, canvas.softKeyCodes[0]);
        assertEquals(50, canvas.hudLayout[4]);
        assertEquals(Phone.app.getString(223), canvas.players[0].label);
        assertNull("the values are freed once loaded", Phone.app.values);
        assertEquals(1, Phone.app.currentScreen);
        assertTrue(Phone.showing(Phone.app.menu));
    }

    @Test
    public void aPauseAndResumeGoOnWithTheSameGame() throws Exception {
        GameCanvas canvas = Phone.canvas;
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.app);
        // Pausing then restarting through MIDletAccess must keep the existing canvas and stay on
        // screen 1.
        phone.pauseApp();
        phone.startApp();
        assertSame(canvas, Phone.app.canvas);
        assertEquals(1, Phone.app.currentScreen);
    }

    @Test
    public void onlySavedSettingsSurviveANewStart() {
        // With false the setting changes in memory only, so a fresh midlet's loadSettings does not
        // see it.
        Phone.app.setSetting("unsaved", "1", false);
        AppMidlet next = new AppMidlet();
        next.loadSettings();
        assertNull(next.getSetting("unsaved"));
        // Saving with true stores every setting held, so the earlier unsaved "1" survives too.
        Phone.app.setSetting("pn", "Ali", true);
        next = new AppMidlet();
        next.loadSettings();
        assertEquals("Ali", next.getSetting("pn"));
        assertEquals("1", next.getSetting("unsaved"));
    }

    @Test
    public void nextRandomStaysBelowItsBoundAndGivesZeroForNone() {
        // A bound of 0 yields 0 rather than failing.
        assertEquals(0, AppMidlet.nextRandom(0));
        boolean[] seen = new boolean[3];
        // Each draw indexes the array, so a result outside 0 to 2 would throw; 300 draws are
        // expected to reach all three values.
        for (int i = 0; i < 300; i++) {
            seen[AppMidlet.nextRandom(3)] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void resourcesAreTypedByTheirFiles() {
        // Resource 5 has no bytes, while 17 holds exactly 2048.
        assertNull(AppMidlet.getResourceBytes(5));
        assertEquals(2048, AppMidlet.getResourceBytes(17).length);
        assertNotNull(AppMidlet.getResourceBytes(149));
        assertEquals(4, Phone.app.getResourceType());
    }
}
