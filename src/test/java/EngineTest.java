/*
 * Checks the drawing and animation code without the game loop. A tile layer is drawn to an Image
 * under a clip. A palette sprite is written to the test class directory as "_F0.sex" and loaded
 * through AppMidlet's resource lookup, then drawn into the canvas's 16-bit pixelBuffer, both plain
 * and flipped and at double scale. A picture sprite is drawn flipped straight to a Graphics, and
 * sequence timing is stepped through update. clearBuffer runs before each test and zeroes the
 * buffer, clears dirty and sets the scale back to 256, so no test depends on the pixels another
 * left behind.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
    static final short BLUE4 = (short) 0xF00F, RED4 = (short) 0xFF00;
    static GameCanvas canvas;
    static AnimatedSprite sprite;
    Graphics g = Image.createImage(128, 128).getGraphics();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = Phone.canvas;
        // writeSprite must run first so that the file exists when load looks it up by id.
        sprite = AnimatedSprite.load(Phone.app, writeSprite(0xF0));
    }

    // A palette-format sprite with a palette per cell: cell 0 is 3 x 2 with 4-bit pixels
    // (1 2 0 / 2 0 1), cell 1 is 2 x 1 with 8-bit pixels (16 1). Sequence 0 loops over both cells,
    // sequence 1 shows them flipped and ends.
    static int writeSprite(int id) throws Exception {
        // The file is written with DataOutputStream, so every short and int is big-endian.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x21524110);
        out.writeShort(0x1000);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeShort(2);
        // Cell 0 is 3 wide and 2 high with a palette of 3 entries, which follow as 0, BLUE4 and
        // RED4.
        out.write(new byte[] {3, 2, 3});
        out.writeShort(0);
        out.writeShort(BLUE4);
        out.writeShort(RED4);
        // Pixel nibbles are high first, and each 3-pixel row takes two bytes: 0x12 0x00 gives 1 2
        // 0 plus an unused nibble, and 0x20 0x10 gives 2 0 1.
        out.write(new byte[] {0x12, 0x00, 0x20, 0x10});
        // Cell 1 is 2 by 1 with 17 palette entries, all 0 except entry 1 (BLUE4) and entry 16
        // (RED4), so the pixels 16 1 draw RED4 then BLUE4.
        out.write(new byte[] {2, 1, 17});
        for (int i = 0; i < 17; i++) {
            out.writeShort(i == 16 ? RED4 : i == 1 ? BLUE4 : 0);
        }
        out.write(new byte[] {16, 1});
        out.writeByte(2);
        for (int s = 0; s < 2; s++) {
            // Only sequence 0 loops; each of its two steps shows one cell for 100 ms, and sequence
            // 1 sets the flip flag on both steps.
            out.writeBoolean(s == 0);
            out.writeByte(2);
            for (int cell = 0; cell < 2; cell++) {
                out.writeShort(cell);
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(100);
                out.writeBoolean(s == 1);
                out.writeBoolean(false);
            }
        }
        // The class sits in the default package, so its directory is the classpath root and
        // "/_F0.sex" resolves there; no .bin, .png or .ott file of that id exists, so the resource
        // type becomes 3.
        File dir = new File(EngineTest.class.getResource("EngineTest.class").toURI()).getParentFile();
        FileOutputStream file = new FileOutputStream(new File(dir, "_" + Integer.toHexString(id).toUpperCase() + ".sex"));
        file.write(bytes.toByteArray());
        file.close();
        return id;
    }

    @Before
    public void clearBuffer() {
        java.util.Arrays.fill(canvas.pixelBuffer, (short) 0);
        canvas.dirty = false;
        // A scale of 256 draws one buffer pixel per cell pixel; 512 doubles it.
        sprite.setScale(256);
    }

    static short[] row(int x, int y, int n) {
        short[] pixels = new short[n];
        // The buffer is row-major with viewWidth shorts per row.
        System.arraycopy(canvas.pixelBuffer, y * canvas.viewWidth + x, pixels, 0, n);
        return pixels;
    }

    /**
     * Tile indices start at 1, and tileOffsets holds an x and y per tile: tile 1 is the red half
     * at (0,0) and tile 2 the green half at (2,0). Index 0 draws nothing, so the mutable image
     * stays white there. The second row 2 1 2 gives green, red, then green only at x 4, because
     * the clip is 5 wide; the clip is then checked to be restored.
     */
    @Test
    public void aTileMapPaintsEachTileInItsCellWithinTheClip() {
        Image tiles = Image.createRGBImage(new int[] {
            0xFFFF0000, 0xFFFF0000, 0xFF00FF00, 0xFF00FF00,
            0xFFFF0000, 0xFFFF0000, 0xFF00FF00, 0xFF00FF00}, 4, 2, false);
        TileLayer map = new TileLayer();
        map.tileImage = tiles;
        map.tileWidth = 2;
        map.tileHeight = 2;
        map.columns = 3;
        map.rows = 2;
        map.tileIndex = new byte[] {1, 2, 0, 2, 1, 2};
        map.tileOffsets = new int[] {0, 0, 2, 0};
        map.maxX = 128;
        map.maxY = 128;
        int layer = canvas.addLayer();
        canvas.addToLayer(layer, map);
        Image screen = Image.createImage(16, 16);
        Graphics sg = screen.getGraphics();
        sg.setClip(0, 0, 5, 16);
        canvas.drawLayer(layer, sg, 0, 0);
        int[][] expected = {
            {RED, RED, GREEN, GREEN, WHITE, WHITE},
            {GREEN, GREEN, RED, RED, GREEN, WHITE},
            {WHITE, WHITE, WHITE, WHITE, WHITE, WHITE}};
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 6; x++) {
                assertEquals("pixel " + x + "," + y, expected[y / 2][x], Phone.pixel(screen, x, y));
            }
        }
        assertEquals(5, sg.getClipWidth());
    }

    /**
     * Sequence 1 mirrors each row, so 1 2 0 becomes 0 RED4 BLUE4. Its step 1 shows cell 1, whose
     * RED4 BLUE4 comes out as BLUE4 RED4.
     */
    @Test
    public void cellsDrawWithTheirOwnPalettesPlainAndFlipped() {
        sprite.setSequence(0);
        sprite.paint(canvas, g, 10, 10, false);
        assertEquals("the clip is given back", 128, g.getClipWidth());
        assertArrayEquals(new short[] {BLUE4, RED4, 0}, row(10, 10, 3));
        assertArrayEquals(new short[] {RED4, 0, BLUE4}, row(10, 11, 3));
        sprite.setSequence(1);
        sprite.paint(canvas, g, 20, 10, false);
        assertArrayEquals(new short[] {0, RED4, BLUE4}, row(20, 10, 3));
        assertArrayEquals(new short[] {BLUE4, 0, RED4}, row(20, 11, 3));
        sprite.setStep(1);
        sprite.paint(canvas, g, 30, 10, false);
        assertArrayEquals(new short[] {BLUE4, RED4}, row(30, 10, 2));
    }

    /**
     * At 512 each source pixel covers two by two buffer pixels, so buffer rows 11 and 12 are the
     * second copy of pixel row 0 and the first copy of pixel row 1.
     */
    @Test
    public void aScaledCellRepeatsItsPixelsAndFlips() {
        sprite.setScale(512);
        sprite.setSequence(0);
        sprite.paint(canvas, g, 10, 10, false);
        assertArrayEquals(new short[] {BLUE4, BLUE4, RED4, RED4, 0, 0}, row(10, 11, 6));
        assertArrayEquals(new short[] {RED4, RED4, 0, 0, BLUE4, BLUE4}, row(10, 12, 6));
        sprite.setSequence(1);
        sprite.paint(canvas, g, 20, 10, false);
        assertArrayEquals(new short[] {0, 0, RED4, RED4, BLUE4, BLUE4}, row(20, 10, 6));
    }

    /**
     * The 4 by 1 picture splits into two 2 by 1 cells. Cell 1 is blue then white, and flipped it
     * draws white at x 3 and blue at x 4, leaving the black at x 2 and x 5 untouched.
     */
    @Test
    public void aFlippedPictureCellShowsItsOwnPixelsMirrored() {
        Image picture = Image.createRGBImage(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, 4, 1, false);
        AnimatedSprite cells = new AnimatedSprite(picture, 2, 1);
        cells.setCell(1);
        cells.flipX = true;
        Image screen = Image.createImage(8, 8);
        screen.getGraphics().setColor(0);
        screen.getGraphics().fillRect(0, 0, 8, 8);
        cells.paint(canvas, screen.getGraphics(), 3, 3, false);
        assertEquals(WHITE, Phone.pixel(screen, 3, 3));
        assertEquals(BLUE, Phone.pixel(screen, 4, 3));
        assertEquals(0, Phone.pixel(screen, 2, 3));
        assertEquals(0, Phone.pixel(screen, 5, 3));
    }

    /**
     * Setting a null palette after an opponent palette puts the copy back on its own colours, and
     * painting it must still write into the buffer and mark the canvas dirty.
     */
    @Test
    public void aCopyOfTheGlovesGoesBackToTheirOwnPaletteAndPaints() {
        AnimatedSprite gloves = new AnimatedSprite(AnimatedSprite.load(Phone.app, 129));
        gloves.setPalette(canvas.opponentPalettes[1]);
        gloves.setPalette(null);
        gloves.paint(canvas, g, 10, 10, false);
        assertTrue(canvas.dirty);
    }

    /**
     * Step durations are 100 ms. In sequence 0, 150 ms reaches step 1 with 50 ms used, and 100 ms
     * more passes its end and wraps to step 0. The non-looping sequence 1 stays on step 1 after
     * 1000 ms. In the hand-built sequence, step 0 lasts 100 ms and step 1 has no duration, so 150
     * ms lands on a last step.
     */
    @Test(timeout = 5000)
    public void aLoopingSequenceStartsAgainAndAnEndingOneStaysOnItsLastStep() {
        sprite.setSequence(0);
        sprite.update(150);
        assertEquals(1, sprite.getStep());
        sprite.update(100);
        assertEquals(0, sprite.getStep());
        assertFalse(sprite.isLastStep());
        sprite.setSequence(1);
        sprite.update(1000);
        assertEquals(1, sprite.getStep());
        assertTrue(sprite.isLastStep());
        AnimatedSprite instant = new AnimatedSprite(Image.createImage(2, 1), 1, 1);
        instant.allocateSequences(1);
        instant.allocateCells(0, 2);
        instant.durations[0][0] = 100;
        instant.setSequence(0);
        instant.update(150);
        assertTrue("a last step of no duration ends the sequence too", instant.isLastStep());
    }
}
