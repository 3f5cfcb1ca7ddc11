/*
 * Runs a one-on-one fight game on a full-screen canvas. A first thread shows a splash and loads
 * resources behind a progress bar, then a render thread loops over update and repaint until stop
 * clears its reference. update drives a numbered state machine (level select, stats editor,
 * ranking, fight, trainer talk, result). Transitions are queued with queueState and applied at the
 * start of the next update, so loading and unloading happen between frames while a black screen is
 * painted. Layered sprites are drawn into a shared 16-bit pixel buffer that flushBuffer pushes
 * through DirectGraphics, and during a fight a small 3D scene is rotated around player 0, clipped
 * at a near plane and projected each frame. Key presses become a bit mask, then a one-shot
 * inputCode on the game screen that each update branch resets after reading.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    /* ---------------------------------------------------------------------- */
    /*  Engine */
    /* ---------------------------------------------------------------------- */

    Vector layers = new Vector();
    /**
     * Set by addLayer to the vector it just created; the rest of the code addresses layers by the
     * index addLayer returns.
     */
    Vector currentLayer;
    /**
     * paint sets this after drawing and runLoop clears it after its check, so update runs at most
     * once per painted frame and never ahead of the screen.
     */
    public boolean needsRedraw = true;

    /**
     * Sound cache: soundIds holds each resource index already requested, soundTypes its resource
     * type, and sounds the Sound objects built for tone and WAV data; playSound finds a request's
     * slot by its position in soundIds.
     */
    Vector sounds = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
        
    private int speedLimit = 100;
    
    /**
     * The midlet set by attachGame; it supplies settings, strings, the sound and vibration flags
     * and screen navigation.
     */
    public AppMidlet game;
    /**
     * Row-major viewWidth × viewHeight pixels in 16-bit ARGB 4444 form, allocated lazily by
     * ensureBuffers and dropped by setViewport; sprite drawing writes here and flushBuffer blits
     * it.
     */
    public short[] pixelBuffer;
    /**
     * One row that flushBuffer copies over every row of pixelBuffer after a blit when repeatRow is
     * set, resetting the buffer before the next frame.
     */
    public short[] lineBuffer;
    
    int viewWidth;
    int viewHeight;   
    int viewX;
    int viewY;
     
    /**
     * Set by drawSprite and drawScaledSprite whenever they touch pixelBuffer; flushBuffer blits
     * only while it is set and clears it on every call.
     */
    public boolean dirty;
    public boolean repeatRow = true;
    
    /**
     * runLoop keeps going only while it runs on this thread, so setting this to null or to a new
     * thread ends the current loop at its next check.
     */
    public Thread renderThread = null;
    /**
     * Target milliseconds per frame; runLoop subtracts the frame's own work time and never sleeps
     * less than 5 ms, so with 0 it simply sleeps 5 ms.
     */
    int frameDelay = 0;
    
    /* ---------------------------------------------------------------------- */
    /*  Menu and Input */
    /* ---------------------------------------------------------------------- */
    
    public boolean altControls = false;
    /**
     * Raw bytes of resource 5, read once in initGame.
     */
    public byte[] introData;
    /**
     * Key codes of the two soft keys, read from lookup values 5000 and 5001; keyPressed maps them
     * to bits 0x4000 and 0x8000.
     */
    public int[] softKeyCodes = new int[2];
    
    /**
     * Bit mask of pressed keys: digit n sets bit n (0x1 to 0x200), star 0x400, pound 0x800, soft
     * keys 0x4000 and 0x8000, and with altControls the five game actions use 0x400000 to
     * 0x4000000.
     */
    public long keyState;
    Thread logicThread = null;
    /**
     * Loading progress in percent; setProgress drives it from 0 to 100 and loadResources ends by
     * setting 0 again, which handleKeys treats as loading finished.
     */
    int progress = 1;
    /**
     * Holds the splash image first and later the loading screen image; paintLoading drops the
     * splash after drawing it once, and the render thread clears the field when it starts.
     */
    Image introImage = null;
    public boolean firstRun = true;
    public int progressFillColor = 0;
    int progressX = 1;
    /**
     * Field initialisers run during construction; the constructor overwrites these through
     * setProgressBar.
     */
    int progressY = getHeight() - 6;
    int progressWidth = getWidth() - 2;
    int progressHeight = 5;
    int progressBorderColor = 0;
    boolean ready = false;
    boolean introShown = false;
    /**
     * Copy of the loading image's region under the progress bar, sized to the bar; paintLoading
     * shows it at 100 percent in place of the bar.
     */
    Image introBuffer;
    
    /* ---------------------------------------------------------------------- */
    /*  Display */
    /* ---------------------------------------------------------------------- */
       
    static final int[] punchKeys = new int[]{1,3,6,4};
    
    /**
     * Same midlet as game: the constructor passes one object to both.
     */
    AppMidlet resources;
    /**
     * Current screen state: 1 level select, 2 stats editor, 3 ranking, 5 trainer talk, 6 result; 4
     * and any value without a case, including -1 after leaving, take the fight branch of update
     * and paintScreen.
     */
    int state;
    /**
     * State waiting for applyState, or -1; while it is set update does nothing else and
     * paintScreen paints black.
     */
    int pendingState = -1;
    /**
     * State at the moment queueState was called; applyState uses it to choose what to unload.
     */
    int previousState;
    int mode;
    
    DirectGraphics directGraphics;
    /**
     * Milliseconds since the last applied state change; blinking uses (elapsedMs / 250 & 1) and
     * the talk and result screens time their phases from it.
     */
    int elapsedMs;
    int round;
    /**
     * Round clock in milliseconds; the fight branch takes twice the frame time from it, so the
     * 120000 of roundDuration lasts 60 seconds of play.
     */
    int timeLeft;
    /**
     * Countdown before each round, reset to 3000 ms by startRound; fighting logic waits until it
     * reaches zero.
     */
    int startDelay;
    /**
     * Zero while a round is being fought. A finish by animation sets it to -4000, a time-out lets
     * it fall from 0, and once it drops below -3000 the next state is queued; any non-zero value
     * stops the fighting logic.
     */
    int phaseTimer;
    int shakeTimer;
    /**
     * Either 0 or 512, picking which half of the sine table the shake reads while shakeTimer
     * counts down from 255.
     */
    int shakeOffset;
    /**
     * Horizontal shake offset in pixels, shifting the opponent sprite and added to the scene
     * rotation.
     */
    int tilt;
    /**
     * 1 after player 1's finishing sequence completes or when player 0's damage value is at least
     * player 1's at a deciding time-out, 0 otherwise; a result of 1 moves player 0 up the ranking.
     */
    int winner;
    /**
     * Trainer text number: loadTrainerTalk shows string 230 + talkIndex.
     */
    int talkIndex;
    int angle;
    int distance;
    /**
     * Rotation index in 1024 steps per turn; projectScene sets it from angle and tilt, and
     * paintScreen also shifts the background tiles by its low six bits.
     */
    int scroll;
    
    /**
     * Camera-space x, y, z of each vertex, filled by projectScene.
     */
    int[][] projected = new int[vertices.length][3];
    /**
     * Screen x, y per vertex index; the second half holds vertices created by near-plane clipping,
     * and x = -1 marks an entry not yet projected this frame.
     */
    int[][] screenVerts = new int[vertices.length * 2][2];
    /**
     * Next free index for a clipped vertex; projectScene resets it to the number of fixed
     * vertices.
     */
    int vertexCount;
    /**
     * Flat draw list built by projectScene: each visible face contributes its vertex indices
     * followed by its colour, and the array leaves room for five entries per face.
     */
    int[] faceList = new int[faces.length * 5];
    int faceCount;
    
    /**
     * Loaded from resource 17 when a fight starts and released after it; projectScene wraps
     * indices with & 1023, reads cosine 256 entries ahead and its >> 15 treats 32768 as one.
     */
    short[] sineTable;
    /**
     * Inverse table built from sineTable: index 512 + 512·c for a ratio c in -1..1 gives an angle
     * index from 0 to 511.
     */
    short[] atanTable;
    Image skyImage;
    Image horizonImage;
    Image groundTile;
    Image groundImage;
    Image barImage;
    Image[] iconImages;
    Image tankImage;
    Image rowImage;
    Image headerImage;
    Image checkImage;
    Image fontImage;
    /**
     * Loaded once and never removed from gameLayer; selectLevel swaps its palette.
     */
    AnimatedSprite opponentSprite;
    AnimatedSprite leftGlove;
    AnimatedSprite rightGlove;
    AnimatedSprite backdrop;
    AnimatedSprite trainer;
    AnimatedSprite talkBackdrop;
    /**
     * Two palettes from resources 160 and 161; column 5 of a levelTable row picks one.
     */
    short[][] opponentPalettes;
    int gameLayer;
    int menuLayer;
    int overlayLayer;
    
    /**
     * Index 0 is driven by key input and index 1 is marked as the opponent; loadResources links
     * each to the other through peer.
     */
    Agent[] players = new Agent[2];
    int minDistance = 150;
    int maxDistance = 400;
    
    /**
     * Fifteen HUD layout bytes read from lookup values 5100 to 5114; drawHud reads them as
     * positions, lengths and heights of the health and stamina bars and the round number.
     */
    byte[] hudLayout;
    /**
     * Offset subtracted from elapsedMs on the talk and result screens; quick matches set it to
     * -4500, so the 3000 ms mark is passed at once and the 5000 ms mark after 500 ms.
     */
    int timeBase;
    boolean stateChanged;
    /**
     * First ranking row shown; update keeps it between 0 and levelTable.length - listOffset.
     */
    int scrollIndex = 0;
    
    /**
     * Last key press on the game screen as a keypad digit 1 to 9, 10 or 11 for the soft keys, or
     * -1 for none; each update branch resets it to -1 so one press acts once.
     */
    int inputCode = -1;
    /**
     * Keys pressed since the last fight frame; after player 0 handles them they are masked with
     * currentKeys, so a press shorter than a frame still counts once.
     */
    long lastKeys;
    long currentKeys;
    
    /**
     * Selected stat row on the stats screen, 0 to 3, wrapping in both directions.
     */
    int selectedColumn = 0;
    /**
     * levelTable row chosen as the opponent.
     */
    int selectedOption = 0;
    /**
     * Persisted as "c" and "ch"; statsFixed, set when a career fight is confirmed, stops further
     * stat edits.
     */
    boolean careerStarted;
    boolean statsFixed;
    Vector lines = new Vector();
    /**
     * Talk screen phase: 0 at start, 1 once the trainer sprite has been inserted into the overlay,
     * 2 once the wrapped text is shown.
     */
    int bannerState = 0;
    /**
     * 0 or 1, chosen at random; it selects trainer sprite 132 or 133 and which vertical band of
     * the screen keeps full-width text.
     */
    int side;
    int margin;
    /**
     * Rows whose y lies between textTop and textBottom wrap to the full width less margins; other
     * rows wrap to textWidth, which leaves room for the trainer's cell.
     */
    int textTop;
    int textBottom;
    int textWidth;
    
    /* ---------------------------------------------------------------------- */
    /*  Configuration */
    /* ---------------------------------------------------------------------- */
     
    int screenWidth;
    int screenHeight;
    /**
     * Round clock length in milliseconds.
     */
    int roundDuration = 120000;
    /**
     * Stat bounds used by the stats editor and by the bars of drawStatsScreen; defaultStat is the
     * starting value of all four.
     */
    int maxStat = 100;
    int minStat = 60;
    int defaultStat = 90;
    int defaultSum = defaultStat*4;
    /**
     * Starting rank; 11 - rank gives the first levelTable row a player may fight.
     */
    int levelMax = 11;
    /**
     * A time-out in this round ends the fight on total damage and goes to the result instead of a
     * trainer talk.
     */
    int finalRound = 12;
    /**
     * In a quick match, the talk after this round leads back to the menu instead of another round.
     */
    int roundLimit = 6;
    /**
     * Lookup value 5500, limiting how far the ranking list can scroll.
     */
    int listOffset;
    int listTop;
    int listX;
    int playerCenter = 16;
    int statsOpponentScale;
    int statsOpponentX;
    int opponentScale;
    int gloveScale;
    int slotX;
    int slotY;
    int iconX;
    int iconY;
    int meterWidth;
    int hudOffset;
    int distanceScale;
    int nameY;
    int bottomMargin;
    int leftOffset = 15;
    int rightOffset = 5;
    boolean bitmapFont;
    
    int[][] levelTable = new int[][]{
        {65,60,60,60,10,0},
        {60,65,65,60, 9,1},
        {65,70,64,60, 8,0},
        {70,75,70,65, 7,1},
        {75,77,85,60, 6,0},
        {80,83,85,75, 5,1},
        {85,89,88,83, 4,0},
        {90,92,92,86, 3,0},
        {95,95,90,92, 2,1},
        {100,100,100,100, 1,0}
    };
    
    /**
     * 0 for a quick match, 1 for a career fight; it changes talk timing, talk texts, the banner
     * and how the talk screen ends.
     */
    int careerMode;
    /**
     * Set only when a finishing animation ends the fight rather than the clock; the result screen
     * picks its texts by it.
     */
    boolean roundEnded;
    
    Font smallFont;
    Font largeFont;
    /**
     * Projection constants set by loadResources: screen centre, horizon at 40/128 of the height
     * and focal lengths of twice the screen size.
     */
    int centerX;
    int horizonY;
    int focalX;
    int focalY;
    
    /**
     * World geometry around the origin: a square floor at y = -400 spanning ±1000 in x and z, a
     * vertical pair of triangles standing diagonally across each corner up to y = -100, and line
     * loops at y = -100, -200 and -300.
     */
    static final int[][] vertices = new int[][]{
        {-1000,-400, 1000}, // 0
        { 1000,-400, 1000}, // 1
        {-1000,-400,-1000}, // 2
        { 1000,-400,-1000}, // 3
        {-1000,-400,  970}, // 4
        {- 970,-400, 1000}, // 5
        {-1000,-100,  970}, // 6
        {- 970,-100, 1000}, // 7
        { 1000,-400,  970}, // 8
        {  970,-400, 1000}, // 9
        { 1000,-100,  970}, // 10
        {  970,-100, 1000}, // 11
        {-1000,-400,- 970}, // 12
        {- 970,-400,-1000}, // 13
        {-1000,-100,- 970}, // 14
        {- 970,-100,-1000}, // 15
        { 1000,-400,- 970}, // 16
        {  970,-400,-1000}, // 17
        { 1000,-100,- 970}, // 18
        {  970,-100,-1000}, // 19
        {-1000,-200, 1000}, // 20
        { 1000,-200, 1000}, // 21
        { 1000,-200,-1000}, // 22
        {-1000,-200,-1000}, // 23
        {-1000,-300, 1000}, // 24
        { 1000,-300, 1000}, // 25
        { 1000,-300,-1000}, // 26
        {-1000,-300,-1000} // 27
    };
    
    // Lines hold two vertex indices and a colour, triangles three vertex indices and a colour.
    static final int[][] faces = new int[][]{
        {7, 11, -1048576},       //  0
        {10, 18, -1048576},      //  1
        {19, 15, -1048576},      //  2
        {14, 6, -1048576},       //  3
        {20, 21, -986896},       //  4
        {21, 22, -986896},       //  5
        {22, 23, -986896},       //  6
        {23, 20, -986896},       //  7
        {24, 25, -16776976},     //  8
        {25, 26, -16776976},     //  9
        {26, 27, -16776976},     // 10
        {27, 24, -16776976},     // 11
        {0, 1, 2, -6246160},     // 12
        {2, 1, 3, -6246160},     // 13
        {4, 5, 6, -65536},       // 14
        {6, 7, 5, -65536},       // 15
        {8, 9, 10, -65536},      // 16
        {10, 11, 9, -65536},     // 17
        {12, 13, 14, -65536},    // 18
        {14, 15, 13, -65536},    // 19
        {16, 17, 18, -65536},    // 20
        {18, 19, 17, -65536}     // 21
    };
    
    /* ---------------------------------------------------------------------- */
    /*  Layers */
    /* ---------------------------------------------------------------------- */
    
    public void attachGame(AppMidlet p) {
        // Resetting the viewport to the whole canvas also drops the pixel buffers so they are
        // reallocated at that size.
        this.game = p;
        setViewport(0, 0, getWidth(), getHeight()); 
    }
        
    // Creates a new empty layer and returns its index.
    public int addLayer() {
        currentLayer = new Vector();
        layers.addElement(currentLayer);
        // Indices stay valid because layers are only ever appended.
        return layers.size() - 1;
    }
    
    // Paints the screen and allows the next update.
    public void paint(Graphics g) {
        paintScreen(g);
        needsRedraw = true;
    }
    
    public void playSoundNow(int index) {
        playSoundWith(index, false);
    }
    
    public void playSoundWith(int index, boolean loop) {
        playSound(index, loop, true);
    }
    
    /**
     * Plays a resource once (loop count 1) or endlessly (count 0). A first request loads the
     * bytes, records index and type, and builds and caches a Sound for type 2 (tone) or 4 (WAV);
     * later requests replay the cached Sound. All cached sounds are stopped first, and nothing
     * plays while sound is off or the resource cannot be read.
     */
    public void playSound(int index, boolean loop, boolean start) {
        if (!game.soundOn) return;
        stopSounds();
        byte[] data = null;
        if (soundIds.indexOf(new Integer(index)) > -1) {
            int type = ((Integer) soundTypes.elementAt(soundIds.indexOf(new Integer(index)))).intValue();
            try {
                ((Sound) sounds.elementAt(soundIds.indexOf(new Integer(index)))).play(loop ? 0 : 1);
            } catch (Exception e) { }
        } else {
            try {
                data = AppMidlet.getResourceBytes(index);
                if (data == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            // The type is read from the midlet after the bytes have been fetched; a type other
            // than 2 or 4 is still recorded but gets no Sound.
            int type = game.getResourceType();
            soundIds.addElement(new Integer(index));
            soundTypes.addElement(new Integer(type));
            if (type == 2) {
                Sound sound = new Sound(data, Sound.FORMAT_TONE);
                try {
                    sounds.addElement(sound);
                    sound.play(loop ? 0 : 1);
                } catch (Exception e) { }
            } else if (type == 4) {
                Sound sound = new Sound(data, Sound.FORMAT_WAV);
                try {
                    sounds.addElement(sound);
                    sound.play(loop ? 0 : 1);
                } catch (Exception e) { }
            }
        }
    }
    
    public void stopSounds() {
        for (int i = 0; i < sounds.size(); i++) {
            ((Sound) sounds.elementAt(i)).stop();
        }
    }
    
    // Adds an object to a layer
    public void addToLayer(int layer, Object o) {
        ((Vector)layers.elementAt(layer)).addElement(o);
    }
    
    public void insertInLayer(int layer, Object o, int index) {
        ((Vector)layers.elementAt(layer)).insertElementAt(o, index);
    }
    
    public void removeFromLayer(int layer, Object o) {
        ((Vector)layers.elementAt(layer)).removeElement(o);
    }
    
    // Clears all the objects in the specified layer.
    public void clearLayer(int layerId) {
        // The layer vector itself stays in layers, so its index remains usable after clearing.
        Vector layer = (Vector)layers.elementAt(layerId);
        while (layer.size() > 0) {
            layer.removeElementAt(0);
        }
    }
    
    /**
     * Draws the layer's sprites and tile layers from the last element to the first, so element 0
     * ends up on top; if any draw set dirty, the pixel buffer is flushed once after the whole
     * layer.
     */
    public void drawLayer(int layerId, Graphics g, int x, int y) {
        Vector layer = ((Vector)layers.elementAt(layerId));
        for (int i = layer.size() - 1; i >= 0; i--) {
            Object obj = layer.elementAt(i);
            if (obj instanceof AnimatedSprite) {
                ((AnimatedSprite)obj).paint(this, g, x, y, false);
            } else if (obj instanceof TileLayer) {
                ((TileLayer)obj).paint(g, x, y);
            }
        }
        if (dirty) {
            flushBuffer(g);
        }
    }
    
    // Advances the animations of the sprites in the specified layer.
    public void updateLayer(int layerId, long delta) {
        // Only AnimatedSprite elements advance; tile layers are left as they are.
        Vector layer = (Vector)layers.elementAt(layerId);
        for (int i = 0; i < layer.size(); i++) {
            Object obj = layer.elementAt(i);
            if (obj instanceof AnimatedSprite) {
                ((AnimatedSprite)obj).update(delta);
            }
        }
    }
    
    /**
     * Dropping both buffers makes ensureBuffers allocate them at the new size on the next sprite
     * draw.
     */
    public void setViewport(int x, int y, int w, int h) {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = w;
        this.viewHeight = h;
        lineBuffer = null;
        pixelBuffer = null;
    }
    
    public void flushBuffer(Graphics g) {
        if (dirty) {
            DirectGraphics dig = DirectUtils.getDirectGraphics(g);
            // The clip stays at the viewport after the blit, so callers reset it before drawing
            // elsewhere.
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            // One short per pixel with scanline length viewWidth; with transparency on, clear
            // pixels let what is already on screen show through.
            dig.drawPixels(pixelBuffer, true, 0, viewWidth, viewX, viewY, viewWidth, viewHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            // Copying lineBuffer into each row resets the whole buffer to that row's content for
            // the next frame.
            if (repeatRow) {
                for (int i = 0; i < pixelBuffer.length; i += viewWidth) {
                    System.arraycopy(lineBuffer, 0, pixelBuffer, i, viewWidth);
                }
            }
            
        }
        // Cleared even when nothing was drawn, so a later call blits only new work.
        dirty = false;
    }
    
    protected void ensureBuffers() {
        // Allocates only when the buffer is missing; lineBuffer is created only if repeatRow is
        // set at that moment.
        if (pixelBuffer == null) {
            pixelBuffer = new short[viewWidth * viewHeight];
            if (repeatRow) {
                lineBuffer = new short[viewWidth];
            }
        }
    }
    
    // Packed sprites hold two 4-bit pixels per byte.
    public void drawSprite(Graphics g, byte data[], boolean packed, int sw, int sh, short palette[], int x, int y, boolean flipH, boolean flipV) {
        // Copies an sw × sh sprite into pixelBuffer at canvas position x, y, clipped to the
        // graphics clip and the viewport; palette entries of 0 are skipped, which makes 0 the
        // transparent colour. sourceSkip counts source rows skipped at the top and destSkip source
        // columns skipped at the left.
        int sourceSkip = 0;
        int destSkip = 0;
        int ow = sw;
        int oh = sh;
        x = x - viewX;
        y = y - viewY;
        // Clip bounds in viewport coordinates, with the start clamped at 0 and the end at the
        // buffer size.
        int clipX = Math.max(0, g.getClipX() - viewX);
        int clipY = Math.max(0, g.getClipY() - viewY);
        int clipWidth = Math.min(viewWidth, g.getClipX() - viewX + g.getClipWidth());
        int clipHeight = Math.min(viewHeight, g.getClipY() - viewY + g.getClipHeight());
        if (y < clipY) { // Clip top
            // Rows above the clip come off the height and are counted in sourceSkip: y = -3 with
            // clipY 0 gives sh 3 smaller, sourceSkip 3 and y 0.
            sh = sh +  (y - clipY);
            if (sh <= 0) return;
            sourceSkip = -(y - clipY);
            y = 0;
        }
        // Bottom and right clipping only shorten the copy; a sprite wholly outside returns without
        // drawing.
        if (y + sh > clipHeight) {
            sh = clipHeight - y;
            if (sh <= 0) return;
        }
        if (x < clipX) { // Clip left
            // Columns left of the clip work the same way: x = -5 gives sw 5 smaller and destSkip
            // 5.
            sw = sw +  (x - clipX);
            if (sw <= 0) return;
            destSkip = -(x - clipX);
            x = 0;
        }
        if (x + sw > clipWidth) {
            sw = clipWidth - x;
            if (sw <= 0) return;
        }
        // p is the first buffer index to write; skip moves p from the end of one drawn row to the
        // start of the next.
        int p = x + y * viewWidth;
        int skip = viewWidth - sw; 
        ensureBuffers();
        // With vertical flipping reading starts from the mirrored row and moves up; with
        // horizontal flipping it starts from the mirrored column and moves left.
        if (flipV) {
            sourceSkip = oh - 1 - sourceSkip;
        }
        if (flipH) {
            
            destSkip = ow - 1 - destSkip;
        }
        if (packed) {
            // oddStart and oddEnd mark a lone pixel at either end that sits in half a byte; w
            // counts the whole bytes between them and sbadd moves sb from the end of one source
            // row to the start of the next.
            boolean oddStart = (destSkip & 1) == 1;
            boolean oddEnd = ((destSkip + sw) & 1) == 1;
            // Byte width of a source row, two pixels per byte rounded up: 7 pixels take 4 bytes.
            int owb = (ow + 1) >> 1;
            int w;
            int sbadd;
            if(!flipH) { 
                // Example without flipping: destSkip 1 and sw 4 give w 3 and sbadd owb - 3;
                // oddStart and oddEnd each remove one, so a row draws the low nibble of byte 0,
                // both nibbles of byte 1 and the high nibble of byte 2, four pixels from three
                // bytes.
                w = ((destSkip & 1) + sw + 1) >> 1;
                if(!flipV) {
                    sbadd = owb - w;
                } else {
                    // Going backwards through the rows, sbadd steps back over the bytes just read
                    // and one more row.
                    sbadd = -owb - w;
                }
            }else {
                // Reading right to left swaps which nibble sits alone at each end, hence the
                // inverted flags.
                w = (1 - (destSkip & 1) + sw + 1) >> 1;
                oddStart = !oddStart;
                oddEnd = !oddEnd;
                sbadd = owb + w;
            }
            int sb = sourceSkip * owb + (destSkip >> 1);
            if (oddStart) {
                w--;
            }
            if (oddEnd) {
                w--;
            }
            int h = sh;
            int c;
            int pair;
            int wb;
            if (!flipH) {
                for (; h > 0; h--, sb += sbadd, p += skip) {
                    if (oddStart) {
                        // The left-hand pixel of a byte is its high nibble, so a row starting on
                        // an odd column begins with a low nibble.
                        if ((c = palette[data[sb++] & 0xf]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                    }
                    for (wb = w; wb > 0; wb--) {
                        pair = data[sb++];
                        // The high nibble is used unshifted as the palette index (0x00 to 0xF0);
                        // loadPalette's copies at multiples of 16 give it the same colour as the
                        // matching low-nibble index.
                        if ((c = palette[(pair & 0xf0)]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                        if ((c = palette[(pair & 0x0f)]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                    }   
                    if (oddEnd) {
                        if ((c = palette[data[sb++] & 0xf0]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                    }  
                }    
            } else {
                // Mirrored rows read bytes from high to low addresses and take the low nibble
                // before the high one.
                for (; h > 0; h--, sb += sbadd, p += skip) {
                    if (oddStart) {
                        if ((c = palette[data[sb--] & 0xf0]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                    }
                    for (wb = w; wb > 0; wb--) {
                        pair = data[sb--];
                        if ((c = palette[(pair & 0x0f)]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                        if ((c = palette[(pair & 0xf0)]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                    }    
                    if (oddEnd) {
                        if ((c = palette[data[sb--] & 0xf]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                    }   
                }          
            }
        }
        else {
            // Unpacked data holds one palette index per byte, so sbadd is measured in pixels.
            int c, h, w, sbadd;
            if (!flipH) {
                if(!flipV) {
                    sbadd = ow - sw;
                } else {
                    sbadd = -ow - sw;
                }
            }
            else {
                sbadd = ow + sw;
            }
            int sb = sourceSkip * ow+ destSkip;
            if (!flipH) {
                for (h = sh; h > 0; h--, sb += sbadd, p += skip) {
                for (w = sw; w > 0; w--) {
                    if ((c = palette[data[sb++]]) != 0) pixelBuffer[p] = (short)c;
                    p++;
                }       
            }
            } else {
                for (h = sh; h > 0; h--, sb += sbadd, p += skip) {
                    for (w = sw; w > 0; w--) {
                        if ((c = palette[data[sb--]]) != 0) pixelBuffer[p] = (short)c;
                        p++;
                    }       
                }
            }
        }
        // Marks the buffer for the next flushBuffer.
        dirty = true;
    }

    /**
     * Scales an sw × sh sprite to dw × dh at tx, ty by nearest-neighbour sampling with 16.16
     * fixed-point steps, clipped like drawSprite, writing non-zero palette colours into
     * pixelBuffer.
     */
    public void drawScaledSprite(Graphics g, byte data[], boolean packed, int sw, int sh, short palette[], int tx, int ty, int dw, int dh, boolean flipH, boolean flipV) {
        int destSkip = 0;
        int sourceSkipY = 0;
        int sourceSkipX = 0;
        // A zero target size would divide by zero in the step computation below.
        if (dw == 0 || dh == 0) {
            return;
        }
        // Source pixels per target pixel in 16.16: sh 32 drawn at dh 64 gives 32768, half a source
        // row per target row.
        int drawY = sh * 65536 / dh;
        int drawX = sw* 65536 / dw;
        int clipX = Math.max(0, g.getClipX() - viewX);
        int clipY = Math.max(0, g.getClipY() - viewY);
        int clipWidth = Math.min(viewWidth, g.getClipX() - viewX + g.getClipWidth());
        int clipHeight = Math.min(viewHeight, g.getClipY() - viewY + g.getClipHeight());
        if (ty < clipY) { // Clip top
            dh = dh +  (ty - clipY);
            if (dh <= 0) return;
            // Skipped target rows advance the source start by the same number of steps.
            sourceSkipY += -(ty - clipY) * drawY;
            ty = 0;
        }
        if (ty + dh > clipHeight) {
            dh = clipHeight - ty;
            if (dh <= 0) return;
        }
        if (tx < clipX) { // Clip left
            dw = dw +  (tx - clipX);
            if (dw <= 0) return;
            sourceSkipX += -(tx - clipX) * drawX;
            tx = 0;
        }
        if (tx + dw > clipWidth) {
            dw = clipWidth - tx;
            if (dw <= 0) return;
        }
        int i = tx + ty * viewWidth;
        int p = viewWidth - dw;
        int c, h, w, sourceY, sourceX;
        if (flipH) {
            // Horizontal flipping starts at the last source column plus almost one whole pixel,
            // less the skipped part, and steps backwards; without it, vertical flipping does the
            // same for rows.
            sourceSkipX = (sw - 1<< 16) + 65535 - sourceSkipX;
            drawX = -drawX;
        } else if (flipV) {
            sourceSkipY = (sh - 1<< 16) + 65535 - sourceSkipY;
            drawY = -drawY;
        }
        ensureBuffers();
        int owb;
        if (packed) {
            owb = ((sw + 1) >> 1);
            for (h = dh; h > 0; h--, sourceSkipY += drawY, i += p) {
                // sourceX holds the integer source row and sourceY the 16.16 source column.
                sourceX = sourceSkipY >> 16;
                sourceY = sourceSkipX;
                for (w = dw; w > 0; w--, sourceY += drawX) {
                    // Bit 16 of the column is its lowest integer bit: even columns take the high
                    // nibble, odd ones the low nibble, and >> 17 gives the byte within the row.
                    if ((sourceY & 0x10000) == 0) {
                        c = palette[data[sourceX * owb + (sourceY >> 17)] & 0xf0];
                    } else {
                        c = palette[data[sourceX * owb + (sourceY >> 17)] & 0xf];
                    }
                    if (c != 0) pixelBuffer[i] = (short)c;
                    i++;
                }
            }
        } else {
            for (h = dh; h > 0; h--, sourceSkipY += drawY, i += p) {
                sourceX = sourceSkipY >> 16;
                sourceY = sourceSkipX;
                for (w = dw; w > 0; w--, sourceY += drawX) {
                    if ((c = palette[data[sourceX * sw + (sourceY >> 16)]]) != 0) pixelBuffer[i] = (short)c;
                    i++;
                }
            }
        }
        dirty = true;
    }
    
    // Small palettes are also stored at multiples of 16 so that a high nibble can index them directly.
    public short[] loadPalette(int index) {
        // Reads big-endian 16-bit colours, two bytes each. With 16 colours or fewer the array gets
        // size × 16 + 1 entries and colour i is also stored at i × 16, so 16 colours give 257
        // entries with colour 3 at both 3 and 48. Any failure, including a missing resource,
        // returns null.
        try {
            byte[] data = AppMidlet.getResourceBytes(index);
            int size = data.length>>1;
            boolean doubleSize = size <= 16;
            short[] colors;
            if (doubleSize) {
                colors = new short[(size << 4) + 1];
            } else {
                colors = new short[size];
            }
            for (int i = 0; i < size; i++) {
                colors[i] = (short)((data[i << 1] << 8) | (data[(i << 1) + 1] & 0xff));
                if (doubleSize) {
                    colors[i << 4] = colors[i];
                }
            }
            return colors;
        } catch (Exception e) {
            return null;
        }
    }
    
    public void vibrate(long duration) {
        try {
            // Any exception from the device call is swallowed, so vibration is skipped where
            // unsupported.
            if (game.vibrationOn) {
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception e) {}
    }
    
    public void onVisibility(boolean visible) {}
    
    public void initGame(AppMidlet midlet) {
        attachGame(midlet);
        introData = AppMidlet.getResourceBytes(5);
        for (int i = 0; i < 2; i++) {
            softKeyCodes[i] = midlet.lookupValue(5000 + i);
            // Soft key codes are stored as unsigned 16-bit values; anything above 32767 is turned
            // back into a negative key code, so 65530 becomes -6.
            if (softKeyCodes[i] > Short.MAX_VALUE) {
                softKeyCodes[i] -= 65536;
            }
        }
    }
    
    public void runLoop() {
        // Each delta spans the previous iteration including its sleep, so update receives real
        // elapsed time.
        long t = System.currentTimeMillis();
        
        long delay = 5;
        while (Thread.currentThread() == renderThread && renderThread != null) {
            long t2 = System.currentTimeMillis();
            long d = t2 - t;
            t = t2;
            
            // Game state advances only after the previous frame has been painted; repaint and
            // serviceRepaints then draw the new frame before sleeping.
            if (needsRedraw) {
                update(d);
            }
            needsRedraw = false;
            repaint();
            serviceRepaints();
            
            try {
                // Sleeps whatever is left of frameDelay after this frame's work, but at least 5
                // ms.
                Thread.sleep(Math.max(5, frameDelay - (System.currentTimeMillis() - t2)));
            } catch (Exception e) {
                System.out.println("ERRIR: " + e);
            }
        }
    }
    
    public void keyPressed(int keyCode) {
        // Keypad and soft keys are checked before game actions, so a key that is both sets only
        // its own bit. Without altControls the game actions reuse the bits of 4, 6, 2, 8 and 5, so
        // a joystick acts as the keypad.
        int action = 0;
        if (keyCode == KEY_NUM0) {
            keyState |= 0x1L;
        } else if (keyCode == KEY_NUM1) {
            keyState |= 0x2L;
        } else if (keyCode == KEY_NUM2) {
            keyState |= 0x4L;
        } else if (keyCode == KEY_NUM3) {
            keyState |= 0x8L;
        } else if (keyCode == KEY_NUM4) {
            keyState |= 0x10L;
        } else if (keyCode == KEY_NUM5) {
            keyState |= 0x20L;
        } else if (keyCode == KEY_NUM6) {
            keyState |= 0x40L;
        } else if (keyCode == KEY_NUM7) {
            keyState |= 0x80L;
        } else if (keyCode == KEY_NUM8) {
            keyState |= 0x100L;
        } else if (keyCode == KEY_NUM9) {
            keyState |= 0x200L;
        } else if (keyCode == KEY_POUND) {
            keyState |= 0x800L;
        } else if (keyCode == KEY_STAR) {
            keyState |= 0x400L;
        } else if (keyCode == softKeyCodes[0]) {
            keyState |= 0x4000L;
        } else if (keyCode == softKeyCodes[1]) {
            keyState |= 0x8000L;
        } else {
            try {
                // getGameAction can throw for codes with no game action; action then stays 0 and
                // no bit is set.
                action = getGameAction(keyCode);
            } catch (Exception e) {}
            if (action == LEFT) {
                if (altControls) {
                    keyState |= 0x400000L;
                } else {
                    keyState |= 0x10L;
                }
            } else if (action == RIGHT) {
                if (altControls) {
                    keyState |= 0x800000L;
                } else {
                    keyState |= 0x40L;
                }
            } else if (action == UP) {
                if (altControls) {
                    keyState |= 0x1000000L;
                } else {
                    keyState |= 0x4L;
                }
            } else if (action == DOWN) {
                if (altControls) {
                    keyState |= 0x2000000L;
                } else {
                    keyState |= 0x100L;
                }
            } else if (action == FIRE) {
                if (altControls) {
                    keyState |= 0x4000000L;
                } else {
                    keyState |= 0x20L;
                }
            }
        }
        
        // processKeys runs only when some mapped bit is set.
        if (keyState != 0) {
            processKeys(keyState);
        }
    }
    
    public final void keyReleased(int keyCode) {
        keyState = 0;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) { }
        if (action == LEFT) {
            if (altControls) {
                keyState &= ~0x400000L;
            } else {
                keyState &= ~0x10L;
            }
        } else if (action == RIGHT) {
            if (altControls) {
                keyState &= ~0x800000L;
            } else {
                keyState &= ~0x40L;
            }
        } else if (action == UP) {
            if (altControls) {
                keyState &= ~0x1000000L;
            } else {
                keyState &= ~0x4L;
            }
        } else if (action == DOWN) {
            if (altControls) {
                keyState &= ~0x2000000L;
            } else {
                keyState &= ~0x100L;
            }
        } else if (action == FIRE) {
            if (altControls) {
                keyState &= ~0x4000000L;
            } else {
                keyState &= ~0x20L;
            }
        }
        
        if (keyCode == KEY_NUM0) {
            keyState &= ~0x1L;
        } else if (keyCode == KEY_NUM1) {
            keyState &= ~0x2L;
        } else if (keyCode == KEY_NUM2) {
            keyState &= ~0x4L;
        } else if (keyCode == KEY_NUM3) {
            keyState &= ~0x8L;
        } else if (keyCode == KEY_NUM4) {
            keyState &= ~0x10L;
        } else if (keyCode == KEY_NUM5) {
            keyState &= ~0x20L;
        } else if (keyCode == KEY_NUM6) {
            keyState &= ~0x40L;
        } else if (keyCode == KEY_NUM7) {
            keyState &= ~0x80L;
        } else if (keyCode == KEY_NUM8) {
            keyState &= ~0x100L;
        } else if (keyCode == KEY_NUM9) {
            keyState &= ~0x200L;
        } else if (keyCode == KEY_POUND) {
            keyState &= ~0x800L;
        } else if (keyCode == KEY_STAR) {
            keyState &= ~0x400L;
        } else if (keyCode == softKeyCodes[0]) {
            keyState &= ~0x4000L;
        } else if (keyCode == softKeyCodes[1]) {
            keyState &= ~0x8000L;
        }
        // currentKeys is what the fight branch masks lastKeys with after each frame.
        setCurrentKeys(keyState);
    }

    public void startGame(AppMidlet midlet) {
        initGame(midlet);
    }
    
    public void setProgressBar(int x, int y, int w, int h, int fill, int border) {
        progressX = x;
        progressY = y;
        progressWidth = w;
        progressHeight = h;
        progressFillColor = fill;
        progressBorderColor = border;
    }
    
    /**
     * Leaves for screen 1 once loading has finished (progress 0), either when the previous screen
     * was 7 or when the left soft key bit 0x4000 is set.
     */
    public void handleKeys(long keys) {
        if (game.previousScreen == 7) {
            if (progress == 0) {
                game.navigate(1);
            }
            keyReleased((int)keys);
        } else if ((keys & 0x4000L) > 0) {
            if (progress == 0) {
                game.navigate(1);
            }
            keyReleased((int)keys);
        }
    }
    
    public void start() {
        // The first call starts the loading thread; each later call drops that reference and
        // starts a new render thread, and run tells the two apart by the current thread.
        if (firstRun) {
            firstRun = false;
            logicThread = new Thread(this);
            logicThread.start();
        } else {
            logicThread = null;
            renderThread = new Thread(this);
            renderThread.start();
        }
    }
    
    public void stop() {
        // Only the references are cleared: runLoop ends at its next check, while a running
        // loadIntro carries on to its end.
        renderThread = null;
        logicThread = null;
    }
    
    public void run() {
        Thread t = Thread.currentThread();
        if (t == logicThread) {
            loadIntro();
        } else if (t == renderThread) {
            // Frees the loading images before the game loop so their memory can be reclaimed.
            introImage = null;
            introBuffer = null;
            System.gc();
            runLoop();
        }
    }
    
    public void loadIntro() {
        try {
            // The splash (image 0) is shown for 2 seconds only on the first call and only if it
            // loads.
            if (!introShown) {
                introImage = game.loadImage(0);
                if (introImage != null) {
                repaint();
                Thread.sleep(2000);
                }
                introShown = true;
            }
        } catch (Exception e) {}
        introImage = game.loadImage(2);
        // Cuts the region under the progress bar out of image 2 by drawing the image, shifted by
        // the bar's position, into a bar-sized image.
        introBuffer = Image.createImage(progressWidth, progressHeight);
        introBuffer.getGraphics().drawImage(introImage, -progressX, -progressY, Graphics.TOP | Graphics.LEFT);
        repaint();
        // game.loaded keeps resources from loading twice.
        if (!game.loaded) {
            loadResources();
            game.loaded = true;
        }
        System.out.println("intro komplett");
    }
    
    public void setProgress(int progress) {
        // repaint plus serviceRepaints paints the new value before loading continues on this
        // thread.
        this.progress = progress;
        repaint();
        serviceRepaints();
        try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
    }
    
    public void paintLoading(Graphics g) {
            g.setClip(0, 0, getWidth(), getHeight());
            // Only screen 7 shows loading graphics; the splash is drawn once centred on black and
            // then forgotten.
            if (game.currentScreen == 7) {
                if (introImage != null) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.drawImage(introImage, (getWidth() - introImage.getWidth()) / 2, (getHeight() - introImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    introImage = null;
                }
                if (progress == 100) {
                    if (introBuffer != null) {
                        g.drawImage(introBuffer, progressX, progressY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (progress > 0) {
                    g.setColor(progressFillColor);
                    // The fill covers (progress - 1) percent of the width: progress 50 with width
                    // 174 gives 49 × 174 / 100 = 85 pixels.
                    g.fillRect(progressX, progressY, (progress - 1) * progressWidth / 100, progressHeight);
                    g.setColor(progressBorderColor);
                    g.drawRect(progressX, progressY, progressWidth - 1, progressHeight - 1);
                }
            }
    }

    public void vibrateIfEnabled(long duration) {
        if (game.vibrationOn) {
            vibrate(duration);
        }
    }
    
    public void playSoundIfEnabled(int index) {
        if (game.soundOn) {
            playSoundNow(index);
        }
    }
    
    public GameCanvas(AppMidlet resources) {
        startGame(resources);
        this.resources = resources;
        // The bar takes the bottom sixteenth of the screen: height 208 gives 13, so the bar starts
        // at y 195 and is 12 high.
        int barHeight = getHeight() / 16;
        setProgressBar(1, getHeight() - barHeight, getWidth() - 2, barHeight - 1, 0xffc000, 0x800000);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
    
    public void loadResources() {
        setProgress(0);
        playSoundIfEnabled(144);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth/2;
        // The horizon lies at 40/128 of the height, 65 on a 208-pixel screen.
        horizonY = screenHeight * 40 / 128;
        focalX = screenWidth * 2;
        focalY = screenHeight * 2;
        
        hudLayout = new byte[15];
        for (int i = 0; i < hudLayout.length; i++) {
            hudLayout[i] = (byte)game.lookupValue(5100 + i);
        }
        setProgress(5);
        System.gc();
        skyImage = resources.loadImage(6);
        horizonImage = resources.loadImage(7);
        groundTile = resources.loadImage(8);
        setProgress(10);
        groundImage = resources.loadImage(4);
        // Allocates the full-screen pixel buffer now so the first frame does not have to.
        setViewport(0,0,screenWidth,screenHeight);
        ensureBuffers();
        setProgress(15);
        // With no layers created before, these get indices 0, 1 and 2.
        gameLayer = addLayer();
        menuLayer = addLayer();
        overlayLayer = addLayer();
        setProgress(30);
        opponentPalettes = new short[2][];
        for (int i = 0; i < 2; i++) {
            opponentPalettes[i] = loadPalette(160 + i);
        }
        setProgress(50);
        // Players must exist before loadState, because it and setDifficulty write player 0's
        // fields.
        for (int i = 0; i < 2; i++) {
            players[i] = new Agent(this);
        }
        players[0].peer = players[1];
        players[1].peer = players[0];
        players[1].isOpponent = true;
        setProgress(60);
        loadState();
        setProgress(80);
        loadConfig();
        setProgress(90);
        iconImages = new Image[4];
        // Only icon 0 is loaded here; loadHud loads the other three.
        iconImages[0] = resources.loadImage(33);
        setProgress(100);
    
        System.gc();
        game.clearValues();
        // Progress 0 marks loading as finished for handleKeys.
        setProgress(0);
    }
    
    String levelName(int i) {
        return game.getString(240 + i);
    }
    
    public void resetGame() {
        // A reset returns to rank levelMax with all four stats at defaultStat and both flags
        // cleared, then stores that.
        setDifficulty(levelMax);
        statsFixed = false;
        careerStarted = false;
        players[0].label =  resources.getString(223);
        players[0].maxStamina = defaultStat;
        players[0].maxHealth = defaultStat;
        players[0].reflexes = defaultStat;
        players[0].rate = defaultStat;
        saveState();
    }
    
    public void saveState() {
        // Only the last call passes true.
        resources.setSetting("pn", players[0].label, false);
        resources.setSetting("r", Integer.toString(players[0].rank), false);
        resources.setSetting("p", Integer.toString(players[0].maxStamina), false);
        resources.setSetting("s", Integer.toString(players[0].maxHealth), false);
        resources.setSetting("sp", Integer.toString(players[0].reflexes), false);
        resources.setSetting("rl", Integer.toString(players[0].rate), false);
        resources.setSetting("c", careerStarted ? "1" : "0", false);
        resources.setSetting("ch", statsFixed ? "1" : "0", true);
    }

    public void loadState() {
        String name = null;
        try {
            name = resources.getSetting("pn");
        } catch (Exception e) { }
        if (name == null) {
            name = resources.getString(223);
        }
        // A missing or unparsable rank falls back to levelMax; setDifficulty runs last so the
        // levelTable ranks match the loaded rank.
        int level = levelMax;
        try {
            level = Integer.parseInt(resources.getSetting("r"));
        } catch (Exception e) { };
        players[0].label = name;
        players[0].maxStamina = readInt("p", defaultStat);
        players[0].maxHealth = readInt("s", defaultStat);
        players[0].reflexes = readInt("sp", defaultStat);
        players[0].rate = readInt("rl", defaultStat);
        careerStarted = readBool("c");
        statsFixed = readBool("ch");
        setDifficulty(level);
    }
    
    public int readInt(String key, int defaultValue) {
        int value;
        try {
            value = Integer.parseInt(resources.getSetting(key));
            // A stored 0 counts as missing: "p" saved as "0" reads back as the default.
            if (value == 0)
                value = defaultValue;
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }
        
    public boolean readBool(String key) {
        // Only a stored 1 is true; a missing key gives the default 0 and so false.
        return (readInt(key, 0) == 1);
    }
    
    public void resetRound() {
        round = 0;
        roundEnded = false;
    }
    
    public void startRound() {
        round++;
        boolean reachAdvantage = false;
        // Only the first round passes true to the agents' reset.
        if (round == 1) {
            reachAdvantage = true;
        }
        players[0].reset(reachAdvantage);
        players[1].reset(reachAdvantage);
        timeLeft = roundDuration;
        startDelay = 3000;
        phaseTimer = 0;
        playSoundIfEnabled(149);
    }
    
    void loadConfig() {
        listOffset = resources.lookupValue(5500);
        listTop = resources.lookupValue(5501);
        listX = resources.lookupValue(5502);
        statsOpponentScale = resources.lookupValue(5504);
        statsOpponentX = resources.lookupValue(5505);
        opponentScale = resources.lookupValue(5506);
        gloveScale = resources.lookupValue(5507);
        meterWidth = resources.lookupValue(5508);
        hudOffset = resources.lookupValue(5509);
        distanceScale = resources.lookupValue(5510);
        nameY = resources.lookupValue(5511);
        bottomMargin = resources.lookupValue(5512);
        // The stored values are used minus 10: 25 gives an offset of 15.
        leftOffset = resources.lookupValue(5513) - 10;
        rightOffset = resources.lookupValue(5514) - 10;
        slotX = resources.lookupValue(5550);
        slotY = resources.lookupValue(5551);
        iconX = resources.lookupValue(5552);
        iconY = resources.lookupValue(5553);
        margin = resources.lookupValue(5554);
        // With value 1, text uses the bitmap font in image 42 instead of system fonts.
        bitmapFont = resources.lookupValue(5010) == 1;
        if (bitmapFont) {
            fontImage = resources.loadImage(42);
        }
    }
    
    void queueState(int newState) {
        // Nothing changes until the next update, which calls applyState.
        previousState = state;
        pendingState = newState;
    }
    
    void applyState() {
        // Loads what the new state needs, unloads what the previous one used, then makes it
        // current; state 7 instead chains to state 5 without becoming current.
        switch (pendingState) {
        case 1:
        case 2:
            playSoundIfEnabled(145);
            loadHud();
            loadOpponent();
            // Picks the row for the player's rank, capped at the last row: rank 11 gives row 0,
            // rank 1 row 9.
            selectLevel(Math.min(levelTable.length - 1, 11 - players[0].rank));
            inputCode = -1;
            break;
        case 3:
            loadBackdrop();
            break;
        case 4:
            // A fight entered from level select drops the HUD images, one entered from a talk
            // drops the talk sprites and text.
            if (previousState == 1) {
                unloadHud();
            } else if (previousState == 5) {
                unloadTrainerTalk();
            }
            createGloves();
            buildTrigTables();
            startRound();
            break;
        case 5:
            if (previousState == 4) {
                removeGloves();
                releaseRenderData();
            }
            playSoundIfEnabled(145);
            loadTrainerTalk(talkIndex, previousState == 4);
            break;
        case 6:
            reservedHook();
            removeGloves();
            releaseRenderData();
            // Each outcome plays its own sound; a win against a rank-1 opponent has a separate
            // one.
            if (winner == 1) {
                if (players[1].rank == 1) {
                    playSoundIfEnabled(148);
                    loadBackdrop();
                } else {
                    playSoundIfEnabled(146);
                    loadBackdrop();
                }
            } else {
                playSoundIfEnabled(147);
                loadBackdrop();
            }
            break;
        case 7:
            loadOpponent();
            // Random opponent row from AppMidlet.nextRandom, bounded by min(10, 12 - rank).
            selectLevel(AppMidlet.nextRandom(Math.min(10, 11 - players[0].rank + 1)));
            // queueState records the unchanged current state as previous, since 7 never becomes
            // current; the talk is treated as between rounds only if that state was 4.
            queueState(5);
            // Returning skips the lines below, leaving pendingState at 5 for the next update.
            return;
        default:
            break;
        }
        state = pendingState;
        pendingState = -1;
        // Makes the next update restart elapsedMs and timeBase.
        stateChanged = true;
    }
    
    void buildTrigTables() {
        System.gc();
        // Whole resource 17 as big-endian shorts.
        sineTable = readShorts(17, 0);
        atanTable = new short[1024];
        for (int i = 0; i < 512; i++) {
            // For each angle i from 0 to 511, the entry a quarter turn later is scaled by >> 6 to
            // about ±512 and offset by 511; the first angle to land on an index claims it.
            int j = Math.max(0, Math.min(1023, (511 + (sineTable[256 + i] >> 6))));
            if (atanTable[j] == 0) {
                atanTable[j] = (short)i;
            }
        }
        // Indices no angle landed on (still 0) take the value of the nearest filled index below
        // them, with index 0 preset to 511.
        atanTable[0] = 511;
        short a = 511;
        for (int i = 0; i < 1023; i++) {
            if (atanTable[i] == 0) {
                atanTable[i] = a;
            } else {
                a = atanTable[i];
            }
        }
    }
    
    void releaseRenderData() {
        // Frees the trig tables between fights; buildTrigTables rebuilds them for the next one.
        atanTable = null;
        sineTable = null;
        System.gc();
    }
   
    void loadHud() {
        System.gc();
        // barImage doubles as the loaded flag, so a second call loads nothing.
        if (barImage == null) {
            for (int i = 1; i < 4; i++) {
                iconImages[i] = resources.loadImage(33 + i);
            }
            barImage = resources.loadImage(32);
            tankImage = resources.loadImage(37);
            rowImage = resources.loadImage(38);
            headerImage = resources.loadImage(39);
            checkImage = resources.loadImage(40);
        }
    }
    
    void unloadHud() {
        barImage = null;
        for (int i = 1; i < 4; i++) {
            iconImages[i] = null;
        }
        tankImage = null;
        rowImage = null;
        headerImage = null;
        checkImage= null;
        System.gc();
    }
    
    void loadOpponent() {
        if (opponentSprite == null) {
            System.gc();
            // Appended, so it is drawn before elements inserted at index 0, such as the gloves,
            // which therefore cover it.
            opponentSprite = AnimatedSprite.load(resources, 128);
            addToLayer(gameLayer, opponentSprite);
        }
    }
    
    void reservedHook() {
        
    }
    
    void createGloves() {
        System.gc();
        leftGlove = AnimatedSprite.load(resources, 129);
        leftGlove.setOffset(screenWidth / 3, screenHeight - 15);
        leftGlove.setScale(gloveScale);
        leftGlove.setSequence(0);
        // The right glove is built from the left one and then gets its own offset, scale and
        // sequence.
        rightGlove = new AnimatedSprite(leftGlove);
        rightGlove.setOffset(screenWidth - screenWidth / 3, screenHeight - 5);
        rightGlove.setScale(gloveScale);
        rightGlove.setSequence(1);
        // Inserted at index 0 so drawLayer draws them last, above the opponent.
        insertInLayer(gameLayer, leftGlove, 0);
        insertInLayer(gameLayer, rightGlove, 0);
    }
    
    void removeGloves() {
        removeFromLayer(gameLayer,  leftGlove);
        removeFromLayer(gameLayer, rightGlove);
        leftGlove = null;
        rightGlove = null;
        System.gc();
    }
    
    void loadBackdrop() {
        System.gc();
        backdrop = AnimatedSprite.load(resources, 130);
        backdrop.setOffset(0, 0);
        addToLayer(menuLayer, backdrop);
    }
        
    void unloadBackdrop() {
        removeFromLayer(menuLayer, backdrop);
        backdrop = null;
        System.gc();
    }
    
    void loadTrainerTalk(int index, boolean betweenRounds) {
        System.gc();
        // Talks between rounds use backdrop 131, others 130.
        talkBackdrop = AnimatedSprite.load(resources, betweenRounds ? 131 : 130);
        side = AppMidlet.nextRandom(2);
        trainer = AnimatedSprite.load(resources, 132 + side);
        // Rows beside the trainer get the width left after both margins and the trainer's cell.
        textWidth = getWidth() - margin * 2 - trainer.getCellWidth();
        // side 0 keeps full-width rows from the top down to above the trainer's cell; side 1 from
        // below the cell to the bottom.
        if (side == 0) {
            textTop = 0;
            textBottom = getHeight() - trainer.getCellHeight() - margin - textHeight(smallFont);
        } else {
            textTop = margin + trainer.getCellHeight() + textHeight(smallFont);
            textBottom = getHeight();
        }
        wrapText(resources.getString(230 + index));
        // Outside between-round talks the trainer is shown at once; update also inserts it at
        // index 0 once the 3000 ms mark is passed.
        if (!betweenRounds) {
            addToLayer(overlayLayer, trainer);
        }
        // Appended after the trainer, so the backdrop is drawn first and the trainer over it.
        addToLayer(overlayLayer, talkBackdrop);
        bannerState = 0;
    }
  
    void unloadTrainerTalk() {
        clearLayer(overlayLayer);
        lines.removeAllElements();
        talkBackdrop = null;
        trainer = null;
        System.gc();
    }

    public void setCurrentKeys(long keys) {
        this.currentKeys = keys;
    }
    
    public void processKeys(long keys) {
        // lastKeys takes the new mask so a tap is seen by the next fight frame even if released
        // before it.
        currentKeys = keys;
        lastKeys = keys;
        // On the game screen the first set bit in this order becomes inputCode: 5, 2, 8, 4, 6, 1,
        // 3, 7, 9, then 10 and 11 for the soft keys; FIRE without altControls sets 0x20 and gives
        // 5. Other screens go to handleKeys.
        if (game.currentScreen == 2) {
            if ((keys & 0x20L) > 0L) {
                inputCode = 5;
            } else if ((keys & 0x4L) > 0L) {
                inputCode = 2;
            } else if ((keys & 0x100L) > 0L) {
                inputCode = 8;
            } else if ((keys & 0x10L) > 0L) {
                inputCode = 4;
            } else if ((keys & 0x40L) > 0L) {
                inputCode = 6;
            } else if ((keys & 0x2L) > 0L) {
                inputCode = 1;
            } else if ((keys & 0x8L) > 0L) {
                inputCode = 3;
            } else if ((keys & 0x80L)> 0L) {
                inputCode = 7;
            } else if ((keys & 0x200L) > 0L) {
                inputCode = 9;
            } else if ((keys & 0x4000L) > 0L) {
                inputCode = 10;
            } else if ((keys & 0x8000L) > 0L) {
                inputCode = 11;
            }
        }
        if (game.currentScreen != 2) {
            handleKeys(keys);
            return;
        }
    }
    
    public void update(long delta) {
        // A queued state is applied before anything else; the repaint first shows paintScreen's
        // black screen while applyState loads.
        if (pendingState != -1) {
            repaint();
            serviceRepaints();
            applyState();
            return;
        }
        // The first update after a change restarts the clocks; quick matches start timeBase at
        // -4500.
        if (stateChanged) {
            timeBase = 0;
            elapsedMs = 0;
            if (careerMode == 0) {
                timeBase -= 4500;
            }
            stateChanged = false;
        } else {
            elapsedMs = (int) (elapsedMs + delta);
        }
        switch (state) {
        case 1:
            updateLayer(gameLayer, delta);
            updateLevelSelect();
            return;
        case 2:
            updateLayer(gameLayer, delta);
            updateStats();
            return;
        case 3:
            // On the ranking screen 5 or either soft key leaves, stopping the render loop; 8 and 2
            // scroll within bounds.
            if (inputCode != 5 && inputCode != 10 && inputCode != 11) {
                if (inputCode == 8) {
                    scrollIndex++;
                    scrollIndex = Math.min(levelTable.length - listOffset, scrollIndex);
                } else if (inputCode == 2) {
                    scrollIndex--;
                    scrollIndex = Math.max(0, scrollIndex);
                }
            } else {
                unloadBackdrop();
                stop();
                game.inGame = false;
                game.navigate(1);
            }
            inputCode = -1;
            return;
        case 5:
        case 6:
            // After the 5000 ms mark any key moves on: from a talk to the next round, except after
            // round roundLimit of a quick match, which leaves; from the result screen to screen 1.
            if (elapsedMs - timeBase >= 5000 && inputCode != -1) {
                if (state == 5) {
                    if (careerMode != 0 || round != roundLimit) {
                        queueState(4);
                        return;
                    }
                    unloadTrainerTalk();
                    state = -1;
                    game.inGame = false;
                    game.navigate(1);
                } else {
                    unloadBackdrop();
                    state = -1;
                    if (winner == 1) {
                        // A win moves player 0 to the beaten opponent's rank unless already at
                        // rank 1, then saves.
                        if (players[0].rank > 1) {
                            setDifficulty(players[1].rank);
                        }
                        saveState();
                    }
                    game.inGame = false;
                    game.navigate(1);
                }
            }
            if (elapsedMs - timeBase >= 3000 && bannerState == 0) {
                bannerState = 1;
                insertInLayer(overlayLayer, trainer, 0);
            }
            if (elapsedMs - timeBase >= 5000) {
                bannerState = 2;
            }
            inputCode = -1;
            return;
        default:
            {
                // The left soft key during a fight navigates to screen 105.
                if (inputCode == 10) {
                    game.navigate(105);
                    inputCode = -1;
                    return;
                }
                int time = (int) delta;
                startDelay -= time;
                shakeTimer -= time;
                // Fighting input and the clock run only after the countdown and while no end phase
                // is running; agent ticks and animations continue regardless.
                if (startDelay <= 0 && phaseTimer == 0) {
                    timeLeft = Math.max(0, timeLeft - time * 2);
                    players[0].handleKeys(lastKeys, time);
                    // Keys released during the frame drop out, keys still held stay.
                    lastKeys &= currentKeys;
                    players[1].reactTo(time);
                    // A shake starts only when player 0's hitTimer is exactly 1000 and no shake is
                    // running.
                    if (players[0].hitTimer == 1000 && shakeTimer <= 0) {
                        shakeOffset = AppMidlet.nextRandom(2) * 512;
                        shakeTimer = 255;
                    }
                }
                players[0].tick(time);
                players[1].tick(time);
                updateLayer(gameLayer, time);
                inputCode = -1;
                if (shakeTimer > 0) {
                    // During a shake the tilt follows half a sine period over 255 ms and player
                    // 0's bob swings in coarser, larger steps; otherwise tilt is 0 and the bob
                    // follows a slow sine.
                    tilt = sineTable[shakeOffset + shakeTimer * 2] >> 11;
                    players[0].bob = (sineTable[(((elapsedMs / 25) * 50) & 0x3ff)] - 32768) >> 11;
                } else {
                    tilt = 0;
                    players[0].bob = sineTable[elapsedMs & 0x3ff] >> 13;
                }
                players[1].bob = sineTable[(elapsedMs + 200) & 0x3ff] >> 12;
                
                // The opponent's distance and direction relative to player 0, unpacked from one
                // long.
                long polar = computeDistanceAngle(players[0].posX, players[0].posY, players[1].posX, players[1].posY);
                distance = (int)(polar >> 32);
                angle = (int)(polar & -1);
                // Closer than 400 units the opponent is drawn larger.
                int i = Math.max(0, 400 - distance) / 2;
                // Closer opponents sit lower and grow: at distance 300, i is 50, so the scale is
                // opponentScale + 50 and the y offset grows by 50 / distanceScale.
                opponentSprite.setOffset(screenWidth/2+8-tilt, screenHeight-hudOffset+i/distanceScale+players[1].bob/2);
                int j = i+opponentScale;
                opponentSprite.setScale(j);
                leftGlove.setOffset(screenWidth/3, screenHeight+leftOffset - players[0].bob);
                rightGlove.setOffset(screenWidth - screenWidth/3, screenHeight+rightOffset - ( players[0].bob + players[1].bob) / 2);
       
                // Must run after angle and tilt are set; it also stores the new scroll.
                projectScene();
                boolean end = false;
                int impactState = -1;
                // A player in state 2 switches to the matching finishing sequences; once one
                // reaches its last step the fight ends, player 0's giving winner 0 and player 1's
                // winner 1.
                if (players[0].state == 2 && leftGlove.getSequence() != 12) {
                    leftGlove.setSequence(12);
                    rightGlove.setSequence(13);
                } else if (players[1].state == 2 && opponentSprite.getSequence() != 7) {
                    opponentSprite.setSequence(7);
                }
                if (players[0].state == 2 && leftGlove.isLastStep()) {
                    roundEnded = true;
                    winner = 0;
                    impactState = 6;
                    phaseTimer = -4000;
                    end = true;
                }
                if (players[1].state == 2 && opponentSprite.isLastStep()) {
                    roundEnded = true;
                    winner = 1;
                    impactState = 6;
                    phaseTimer = -4000;
                    end = true;
                }
                // A time-out ends the round unless a finish already did; ties go to winner 1. The
                // final round compares fightDamage and goes to the result, other rounds compare
                // roundDamage and go to a talk.
                if (!end && (timeLeft <= 0)) {
                    playSoundIfEnabled(149);
                    end = true;
                    if (round == finalRound) {
                        if (players[0].fightDamage >= players[1].fightDamage) {
                            winner = 1;
                        } else {
                            winner = 0;
                        }
                        impactState = 6;
                    } else {
                        if (players[0].roundDamage >= players[1].roundDamage) {
                            winner = 1;
                        } else {
                            winner = 0;
                        }
                        impactState = 5;
                    }
                }
                if (end) {
                    // The time-out end phase counts down from 0 for 3000 ms; a finish starts at
                    // -4000 and queues on the same frame.
                    phaseTimer -= time;
                    if (phaseTimer < -3000) {
                        if (impactState == 5) {
                            // Quick matches show texts 1 to 3 in the first rounds and 9 after the
                            // last; other talks are picked through nextRandom.
                            if (careerMode == 0) {
                                if (round == roundLimit) {
                                    talkIndex = 9;
                                } else if (round < 4) {
                                    talkIndex = round;
                                } else {
                                    talkIndex = 2 + AppMidlet.nextRandom(6);
                                }
                            } else {
                                talkIndex = 1 + AppMidlet.nextRandom(7);
                            }
                        }
                        queueState(impactState);
                    }
                }
                return;
            }
        }
    }
    
    void paintBanner(Graphics g) {
        drawLayer(overlayLayer, g, 0, 0);
        // The win or loss line shows only in career fights, before the trainer appears.
        if (bannerState == 0 && careerMode == 1) {
            g.setFont(smallFont);
            g.setColor(16777215);
            if (winner == 1) {
                drawShadowedText(g, resources.getString(216), screenWidth / 2 + 1, screenHeight / 2 + 1, 17);
            } else {
                drawShadowedText(g, resources.getString(217), screenWidth / 2 + 1, screenHeight / 2 + 1, 17);
            }
        }
        if (bannerState == 2) {
            drawShadowedLines(g, margin, margin * 2, 16776960);
        }
    }
    
    public void paintScreen(Graphics g) {
        // Other screens only get the loading painter.
        if (game.currentScreen != 2) {
            paintLoading(g);
            return;
        }
        // Black while a queued state is loading.
        if (pendingState != -1) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        switch (state) {
        case 1:
            drawStatsScreen(g, players[1], true, -1);
            drawLayer(gameLayer, g, 0, 0);
            return;
        case 2:
            drawStatsScreen(g, players[0], false, selectedColumn);
            drawLayer(gameLayer, g, 0, 0);
            return;
        case 3:
            // The backdrop loads in applyState; until then the ranking is not drawn.
            if (backdrop == null) {
                return;
            }
            drawRanking(g);
            return;
        case 5:
            paintBanner(g);
            return;
        case 6:
            {
                drawLayer(menuLayer, g, 0, 0);
                g.setFont(largeFont);
                g.setColor(16777215);
                // Anchor 33 is BOTTOM | HCENTER, so each line's bottom sits on y.
                int y = screenHeight / 3;
                int lineHeight = textHeight(largeFont);
                if (winner == 1) {
                    drawShadowedText(g, resources.getString(209), screenWidth / 2, y, 33);
                } else {
                    drawShadowedText(g, resources.getString(210), screenWidth / 2, y, 33);
                }
                y += lineHeight;
                if (roundEnded) {
                    drawShadowedText(g, resources.getString(225), screenWidth / 2, y, 33);
                    y += lineHeight;
                    drawShadowedText(g, resources.getString(226) + " " + round, screenWidth / 2, y, 33);
                } else {
                    drawShadowedText(g, resources.getString(227), screenWidth / 2, y, 33);
                }
                y += lineHeight;
                if (winner == 1) {
                    g.setFont(smallFont);
                    drawShadowedText(g, resources.getString(211), screenWidth / 2, y, 33);
                    y += smallFont.getHeight() + 2;
                    if (players[0].rank == 2) {
                        // Blinks every 250 ms when player 0 has reached rank 2.
                        if ((elapsedMs / 250 & 1) == 0) {
                            g.setColor(16776960);
                            drawShadowedText(g, resources.getString(214), screenWidth / 2, y, 33);
                        }
                    } else {
                        drawShadowedText(g, "" + players[1].rank, screenWidth / 2, y, 33);
                    }
                }
                return;
            }
        default:
            {
                // Nothing is drawn until createGloves has run for this fight.
                if (leftGlove == null) {
                    return;
                }
                directGraphics = DirectUtils.getDirectGraphics(g);
                int groundTop = screenHeight - groundImage.getHeight();
                int yOffset = -3 - (players[0].bob >> 5);
                g.setClip(0, 0, screenWidth, groundTop);
                g.setColor(0);
                g.fillRect(0, yOffset, screenWidth, groundTop + 6);
                // Background tiles repeat every 64 pixels, shifted by the low six bits of scroll
                // so rotation slides them; yOffset bobs them with player 0.
                int tileX = -(scroll & 0x3f);
                int rowOffset = screenHeight / 4;
                for (; tileX < screenWidth; tileX += 64) {
                    g.drawImage(horizonImage, tileX, yOffset, 20);
                    g.drawImage(groundTile, tileX, yOffset + rowOffset, 20);
                    g.drawImage(groundTile, tileX + 32, yOffset + rowOffset, 20);
                    g.drawImage(skyImage, tileX, yOffset + screenHeight - groundImage.getHeight() + 5, 36);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // With player 0 in state 2 the frame is a single fill and the scene is skipped.
                if (players[0].state == 2) {
                    g.setColor(16711680);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    return;
                }
                // Order matters: background, then the projected scene, then sprites with the pixel
                // buffer flush, then the HUD on top.
                drawFaces(g);
                drawLayer(gameLayer, g, 0, 0);
                drawHud(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Shown while player 1's state has bit 0x20 and showHint is set; hintSide 0 or 1
                // puts the circle at a quarter or three quarters of the width, and the digit is
                // punchKeys[hintIndex].
                if ((players[1].state & 0x20) != 0 && players[1].showHint) {
                    g.setFont(smallFont);
                    g.setColor(65280);
                    int quarter = getWidth() / 4;
                    int hintX = getWidth() / 2 - quarter + players[1].hintSide * quarter * 2;
                    int hintY = getHeight() / 4;
                    int radius = smallFont.getHeight() / 2 + 2;
                    g.fillArc(hintX - radius, hintY - radius, radius * 2, radius * 2, 0, 360);
                    g.setColor(0);
                    g.drawString("" + punchKeys[players[1].hintIndex], hintX, hintY + smallFont.getHeight() / 2, 33);
                }
                int flashColor = 0;
                // Player 1's hit takes priority over player 0's; the double frame blinks every 200
                // ms.
                if (players[1].hitTimer > 0) {
                    flashColor = 65280;
                } else if (players[0].hitTimer > 0) {
                    flashColor = 16711680;
                }
                if (flashColor != 0 && (elapsedMs / 200 & 1) == 0) {
                    g.setColor(flashColor);
                    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
                    g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
                }
                // The round number blinks every 250 ms during the countdown.
                if (startDelay > 0 && (startDelay / 250 & 1) == 0) {
                    g.setColor(-1);
                    g.setFont(largeFont);
                    drawShadowedText(g, resources.getString(224) + " " + round, getWidth() / 2, 2, 17);
                }
                return;
            }
        }
    }
    
    void updateStats() {
        // The left soft key starts the career, saves and goes to screen 104; the right one returns
        // to screen 1; both release the HUD images.
        if (inputCode == 10) {
            careerStarted = true;
            saveState();
        }
        if (inputCode == 10 || inputCode == 11) {
            unloadHud();
            reservedHook();
        }
        if (inputCode == 10) {
            resources.navigate(104);
        } else if (inputCode == 11) {
            game.navigate(1);
        } else if (inputCode == 2) {
            // (selectedColumn + 3) % 4 is one row up with wraparound, from 0 to 3.
            selectedColumn = (selectedColumn + 3) % 4;
        } else if (inputCode == 8) {
            selectedColumn = (selectedColumn + 1) % 4;
        }
        // Once stats are fixed only navigation is handled.
        if (statsFixed) {
            inputCode = -1;
            return;
        }
        // Left lowers the selected stat by 3, right or 5 raises it, within minStat..maxStat.
        int change = 0;
        if (inputCode == 4) {
            change = -3;
        } else if (inputCode == 6 || inputCode == 5) {
            change = 3;
        }
        if (change != 0) {
            int[] stats = {players[0].maxStamina, players[0].maxHealth, players[0].reflexes, players[0].rate};
            int old = stats[selectedColumn];
            stats[selectedColumn] = Math.max(minStat, Math.min(maxStat, stats[selectedColumn] + change));
            // Spread the opposite change over the other three stats.
            int rest = stats[selectedColumn] - old;
            // Each pass spreads the change over the other three in steps of at least one, clamped
            // to the bounds, until it is used up, so the four keep their total. All at 90, raising
            // column 0 gives 93 and rest 3; the others step -1 each, giving 93, 89, 89, 89.
            while (rest != 0) {
                int remaining = 3;
                for (int j = 0; j < 4 && rest != 0; j++) {
                    if (j != selectedColumn) {
                        int before = stats[j];
                        int step;
                        if (rest < 0) {
                            step = Math.max(1, -rest / remaining);
                        } else {
                            step = Math.min(-1, -rest / remaining);
                        }
                        stats[j] = Math.max(minStat, Math.min(maxStat, stats[j] + step));
                        rest -= before - stats[j];
                        remaining--;
                    }
                }
            }
            players[0].maxStamina = stats[0];
            players[0].maxHealth = stats[1];
            players[0].reflexes = stats[2];
            players[0].rate = stats[3];
        }
        inputCode = -1;
    }
    
    void setDifficulty(int level) {
        // Row i gets rank 11 - i if that is above the player's rank, else 10 - i, so the player's
        // own rank is left out: level 5 gives rows 0 to 5 ranks 11 to 6 and rows 6 to 9 ranks 4 to
        // 1.
        players[0].rank = level;
        for (int i = 0; i < levelTable.length; i++) {
            if (11 - i > level) {
                levelTable[i][4] = 11 - i;
            } else {
                levelTable[i][4] = 11 - i - 1;
            }
        }
    }
    
    void updateLevelSelect() {
        // Rows from 11 - rank up to about a third further are selectable, and the choice wraps:
        // rank 8 gives rows 3 to 5.
        int first = 11 - players[0].rank;
        int last = Math.min(levelTable.length - 1, first + first / 3 + 1);
        if (inputCode == 4) {
            selectedOption--;
        } else if (inputCode == 6) {
            selectedOption++;
        }
        if (selectedOption < first) {
            selectedOption = last;
        } else if (selectedOption > last) {
            selectedOption = first;
        }
        // Confirming fixes the stats, saves, starts at round 0 and queues the fight.
        if (inputCode == 5 || inputCode == 10) {
            statsFixed = true;
            saveState();
            resetRound();
            queueState(4);
        }
        if (inputCode == 4 || inputCode == 6) {
            selectLevel(selectedOption);
        }
        inputCode = -1;
    }
    
    void selectLevel(int level) {
        this.selectedOption = level;
        // Copies the row's four stats, rank, name and palette choice onto player 1.
        players[1].maxStamina = levelTable[this.selectedOption][0];
        players[1].maxHealth = levelTable[this.selectedOption][1];
        players[1].reflexes = levelTable[this.selectedOption][2];
        players[1].rate = levelTable[this.selectedOption][3];
        players[1].rank = levelTable[this.selectedOption][4];
        players[1].label = levelName(this.selectedOption);
        opponentSprite.setPalette(opponentPalettes[levelTable[this.selectedOption][5]]);
    }
    
    void enterMenu() {
        // Before a career has started the menu leads to the stats editor; afterwards to level
        // select in career mode.
        if (!careerStarted) {
            mode = 1;
            queueState(2);
        } else {
            careerMode = 1;
            queueState(1);
        }
    }
    
    void startQuickMatch() {
        // Quick matches go through state 7, which picks a random opponent and shows a talk first.
        resetRound();
        talkIndex = 0;
        careerMode = 0;
        queueState(7);
    }
    
    void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(groundImage, 0, screenHeight, 36);
        g.setColor(-24576);
        // Health and stamina are stored ×256 against their maxima: bar length 40, health 11520 and
        // maxHealth 90 give 40 × 11520 / 23040 = 20 pixels. Player 1's bars grow leftwards from
        // hudLayout[2] and hudLayout[8].
        int leftHealth = hudLayout[4] * players[0].health / (players[0].maxHealth << 8);
        g.fillRect(hudLayout[0], hudLayout[1], leftHealth, hudLayout[5]);
        int rightHealth = hudLayout[4] * players[1].health / (players[1].maxHealth << 8);
        g.fillRect(hudLayout[2] - rightHealth, hudLayout[3], rightHealth, hudLayout[5]);
        g.setColor(-5242880);
        int leftStamina = hudLayout[10] * players[0].stamina / (players[0].maxStamina << 8);
        // The icon position clamps stamina at 0; the bar itself does not.
        int leftIcon = hudLayout[14] * Math.max(players[0].stamina, 0) / (players[0].maxStamina << 8);
        g.fillRect(hudLayout[6], hudLayout[7], leftStamina, hudLayout[11]);
        int iconTop = hudLayout[7] + (hudLayout[11] - iconImages[0].getHeight()) / 2 + 1;
        g.drawImage(iconImages[0], hudLayout[6] + leftIcon, iconTop, 20);
        int rightStamina = hudLayout[10] * players[1].stamina / (players[1].maxStamina << 8);
        int rightIcon = hudLayout[14] * Math.max(players[1].stamina, 0) / (players[1].maxStamina << 8);
        g.fillRect(hudLayout[8] - rightStamina, hudLayout[9], rightStamina, hudLayout[11]);
        directGraphics.drawImage(iconImages[0], hudLayout[8] - rightIcon, iconTop, 24, DirectGraphics.FLIP_HORIZONTAL);
        g.setColor(0);
        g.setFont(smallFont);
        g.drawString("" + round, hudLayout[12], hudLayout[13], 17);
        // Hidden during the countdown and blinking after a round ends; timeLeft 83500 prints 1:23.
        if (startDelay <= 0 && (phaseTimer == 0 || (elapsedMs / 250 & 1) == 0)) {
            g.setColor(-1);
            drawShadowedText(g, timeLeft / 60000 + ":" + timeLeft % 60000 / 10000 + timeLeft % 10000 / 1000,
                    screenWidth / 2, 2, 17);
        }
    }
    
    void drawStatsScreen(Graphics g, Agent agent, boolean preview, int column) {
        int barWidth = rowImage.getWidth() - 14;
        // Bars map minStat..maxStat onto 0..barWidth: a stat of 90 with barWidth 50 gives 30 × 50
        // / 40 = 37.
        int[] bars = {(agent.maxStamina - minStat) * barWidth / (maxStat - minStat),
                (agent.maxHealth - minStat) * barWidth / (maxStat - minStat),
                (agent.reflexes - minStat) * barWidth / (maxStat - minStat),
                (agent.rate - minStat) * barWidth / (maxStat - minStat)};
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(headerImage, 0, 0, 20);
        g.drawImage(headerImage, 0, screenHeight - 1, 36);
        g.setClip(0, 0, screenWidth, screenHeight);
        int rowY = headerImage.getHeight();
        for (int j = 0; j < 4; j++) {
            g.drawImage(rowImage, screenWidth - 1, rowY, 24);
            rowY += rowImage.getHeight();
        }
        g.setColor(0);
        g.fillRect(0, headerImage.getHeight(), screenWidth - rowImage.getWidth(), 4 * rowImage.getHeight());
        g.setClip(0, 0, screenWidth, screenHeight);
        // The preview shows the opponent's name, rank and the two arrow cells; otherwise the
        // selected row gets a frame, and the name is the player's once the career has started, a
        // fixed string before.
        if (preview) {
            g.setFont(smallFont);
            g.setColor(16777215);
            drawShadowedText(g, agent.label, screenWidth / 2, nameY, 17);
            drawShadowedText(g, resources.getString(206) + " " + agent.rank, 2, screenHeight - bottomMargin, 36);
            drawArrowCell(g, 2, 2, 0);
            drawArrowCell(g, screenWidth - 8, 2, 2);
        } else {
            int selectedY = headerImage.getHeight() + column * rowImage.getHeight();
            int[] rect = {screenWidth - rowImage.getWidth(), selectedY - 1, rowImage.getWidth(), rowImage.getHeight() + 2};
            g.setColor(0);
            // Post-increment on x and y and the -= 2 on the sizes make the second rectangle sit
            // one pixel inside the first.
            g.drawRect(rect[0]++, rect[1]++, rect[2] -= 2, rect[3] -= 2);
            if ((elapsedMs / 250 & 1) == 0) {
                g.setColor(16776960);
                g.drawRect(rect[0]++, rect[1]++, rect[2] -= 2, rect[3] -= 2);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setFont(smallFont);
            g.setColor(16777215);
            String name;
            if (careerStarted) {
                name = agent.label;
            } else {
                name = game.getString(201);
            }
            drawShadowedText(g, name, screenWidth / 2, nameY, 17);
            if (statsFixed) {
                g.drawImage(checkImage, 2, headerImage.getHeight() + 2, 20);
            }
            g.setColor(-1);
            drawShadowedText(g, resources.getString(218 + column), 2, screenHeight - bottomMargin, 36);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16776960);
        drawShadowedText(g, resources.getString(222), screenWidth - 3, screenHeight - bottomMargin, 40);
        // Idle animation: sequences 3 and 4 are followed by 5 and 6; from 0 or any other finished
        // sequence, nextRandom(10) returning 0 starts 3 or 4, otherwise 0 again.
        if (opponentSprite.getSequence() == 0 || opponentSprite.isLastStep()) {
            int sequence = opponentSprite.getSequence();
            if (sequence == 3) {
                opponentSprite.setSequence(5);
            } else if (sequence == 4) {
                opponentSprite.setSequence(6);
            } else if (AppMidlet.nextRandom(10) == 0) {
                opponentSprite.setSequence(3 + AppMidlet.nextRandom(2));
            } else {
                opponentSprite.setSequence(0);
            }
        }
        opponentSprite.setOffset(statsOpponentX, screenHeight - headerImage.getHeight() - 1);
        opponentSprite.setScale(statsOpponentScale);
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int j = 0; j < 4; j++) {
            g.drawImage(tankImage, iconX + bars[j], iconY + j * rowImage.getHeight(), 3);
        }
        flushBuffer(g);
        for (int j = 0; j < 4; j++) {
            g.drawImage(iconImages[j], slotX, slotY + j * rowImage.getHeight(), 3);
        }
    }
    
    void drawArrowCell(Graphics g, int x, int y, int frame) {
        // barImage is a strip of meterWidth-wide cells; the clip shows one, and shifting by frame
        // × meterWidth picks which.
        g.setClip(x, y, meterWidth, 10);
        g.drawImage(barImage, x - frame * meterWidth, y, 20);
    }
    
    void drawRanking(Graphics g) {
        drawLayer(menuLayer, g, 0, 0);
        g.setFont(smallFont);
        // Lists eleven entries, the ten levelTable rows plus the player's own, starting from
        // scrollIndex.
        for (int i = 1 + scrollIndex; i <= levelTable.length + 1; i++) {
            if (i == 1) {
                g.setColor(16776960);
            } else if (i == players[0].rank) {
                g.setColor(65280);
            } else {
                g.setColor(16777215);
            }
            int rank;
            String name;
            // Above the player's rank rows come from the end of levelTable, below it one row
            // further on: rank 5 shows rows 9 to 6, the player, then rows 5 to 0.
            if (i < players[0].rank) {
                rank = levelTable[10 - i][4];
                name = levelName(10 - i);
            } else if (i == players[0].rank) {
                rank = players[0].rank;
                name = players[0].label;
            } else {
                rank = levelTable[10 - i + 1][4];
                name = levelName(10 - i + 1);
            }
            int nameX;
            int rankX;
            int anchor;
            // Rank 1 is centred, others left-aligned at listX; entries are 30 pixels apart with
            // the name 15 below the rank.
            if (rank == 1) {
                rankX = nameX = getWidth() / 2;
                anchor = 1;
            } else {
                rankX = listX;
                nameX = listX + 5;
                anchor = 4;
            }
            drawShadowedSystemText(g, rank == 1 ? game.getString(214) : game.getString(206) + " " + rank,
                    rankX, (i - scrollIndex - 1) * 30 + listTop, anchor | 0x10);
            drawShadowedSystemText(g, name, nameX, (i - scrollIndex - 1) * 30 + listTop + 15, anchor | 0x10);
            if (i == 1) {
                g.drawLine(8, listTop + 26, screenWidth - 8, listTop + 26);
            }
        }
    }
    
    void drawLines(Graphics g, int x, int y) {
        g.setFont(smallFont);
        for (int j = 0; j < lines.size(); j++) {
            String s = (String) lines.elementAt(j);
            if (bitmapFont) {
                drawBitmapText(g, s, x, y, 20);
                // Bitmap text advances 6 pixels per line, system text font height plus 2; lines
                // after y passes textBottom start at the width minus textWidth.
                y += 6;
            } else {
                g.drawString(s, x, y, 20);
                y += textHeight(smallFont) + 2;
            }
            if (y > textBottom) {
                x = getWidth() - textWidth;
            }
        }
    }
    
    void drawShadowedLines(Graphics g, int x, int y, int color) {
        // The bitmap font is drawn without a shadow.
        if (!bitmapFont) {
            g.setColor(0);
            drawLines(g, x + 1, y + 1);
        }
        g.setColor(color);
        drawLines(g, x, y);
    }
    
    void drawShadowedText(Graphics g, String s, int x, int y, int anchor) {
        int color = g.getColor();
        // Bitmap text has no shadow; system text gets a copy in colour 0 one pixel down and right,
        // then the caller's colour is restored for the main text.
        if (bitmapFont) {
            drawBitmapText(g, s, x, y, anchor);
        } else {
            g.setColor(0);
            g.drawString(s, x + 1, y + 1, anchor);
            g.setColor(color);
            g.drawString(s, x, y, anchor);
        }
    }
    
    void drawShadowedSystemText(Graphics g, String s, int x, int y, int anchor) {
        int color = g.getColor();
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
    
    // Draws text with the 4x6 bitmap font, one cell per character.
    void drawBitmapText(Graphics g, String s, int x, int y, int anchor) {
        // Anchor bits follow Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; sizes come from
        // stringWidth and textHeight, so they match the 4-pixel cells.
        if ((anchor & 1) > 0) {
            x -= stringWidth(g.getFont(), s) / 2;
        } else if ((anchor & 8) > 0) {
            x -= stringWidth(g.getFont(), s);
        }
        if ((anchor & 2) > 0) {
            y -= textHeight(g.getFont()) / 2;
        } else if ((anchor & 0x20) > 0) {
            y -= textHeight(g.getFont());
        }
        String lower = s.toLowerCase();
        for (int k = 0; k < lower.length(); k++) {
            // A character's position in this string is its cell in fontImage; characters not in it
            // leave a blank 4-pixel gap.
            int index = "abcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc0123456789,.!:-".indexOf(lower.charAt(k));
            if (index != -1) {
                // Leaves the clip on the last cell drawn; callers reset it.
                g.setClip(x, y, 4, 6);
                g.drawImage(fontImage, x - index * 4, y, 20);
            }
            x += 4;
        }
    }
    
    int stringWidth(Font font, String s) {
        if (bitmapFont) {
            return 4 * s.length();
        }
        return font.stringWidth(s);
    }
    
    int textHeight(Font font) {
        if (bitmapFont) {
            return 7;
        }
        return font.getHeight();
    }
    
    // Splits the text into lines; a backslash or newline forces a break.
    void wrapText(String s) {
        // y follows the line being built so each line gets the width for its row.
        int bottom = getHeight() - 8;
        int y = margin * 2;
        int lineHeight = smallFont.getHeight() + 2;
        game.getString(2);
        // Newlines become backslashes so both force a break the same way.
        String text = s.replace('\n', '\\');
        int pos = 0;
        while (pos < text.length()) {
            int maxWidth;
            if (y <= textBottom && y >= textTop) {
                maxWidth = getWidth() - margin * 2;
            } else {
                maxWidth = textWidth;
            }
            String rest = text.substring(pos);
            int newline;
            int breakAt;
            String line;
            // A forced break is used only if the text before it fits; the break character itself
            // is skipped.
            if ((newline = rest.indexOf('\\')) != -1 && stringWidth(smallFont, rest.substring(0, newline)) < maxWidth) {
                breakAt = newline;
                line = rest.substring(0, breakAt);
                breakAt++;
            } else {
                int space;
                // Takes words while the text through the next space still fits; the first word is
                // always taken, even if too wide.
                if ((space = rest.indexOf(' ')) != -1) {
                    do {
                        breakAt = space;
                        int next;
                        if (space < rest.length() && (next = rest.substring(space).indexOf(' ')) != -1) {
                            space += next + 1;
                        } else {
                            space = rest.length();
                        }
                    } while (breakAt < rest.length() && stringWidth(smallFont, rest.substring(0, space)) < maxWidth);
                } else {
                    // Without spaces the line grows character by character until it no longer
                    // fits, then gives back the last one.
                    breakAt = 0;
                    do {
                        breakAt++;
                    } while (breakAt < rest.length() && rest.charAt(breakAt - 1) == '\\'
                            || breakAt < rest.length() && stringWidth(smallFont, rest.substring(0, breakAt)) < maxWidth);
                    if (smallFont.stringWidth(rest.substring(0, breakAt)) >= maxWidth) {
                        breakAt--;
                    }
                }
                line = rest.substring(0, breakAt);
            }
            lines.addElement(line);
            // pos moves past the taken text.
            pos += breakAt;
            y += lineHeight;
        }
    }

	void projectScene() {
		// Sine and cosine come from the scroll stored on the previous call; scroll is then set for
		// this frame.
		short sx = sineTable[scroll & 1023];
		short cx = sineTable[(scroll + 256) & 1023];
		scroll = 256 - angle + tilt;
		for (int i = 0; i < vertices.length; i++) {
			int[] vertex = vertices[i];
			int[] out = projected[i];
			// Each vertex is moved relative to player 0 and rotated about the vertical axis; the
			// >> 15 removes the table's scale.
			int ax = vertex[0] - players[0].posX;
			int az = vertex[2] - players[0].posY;
			out[0] = (ax * cx - az * sx) >> 15;
			// bob shifts the whole scene vertically.
			out[1] = vertex[1] + players[0].bob;
			out[2] = (ax * sx + az * cx) >> 15;
		}
		// Marks every screen vertex as not yet projected.
		for (int i = 0; i < screenVerts.length; i++) {
			screenVerts[i][0] = -1;
		}
		vertexCount = vertices.length;
		faceCount = 0;
		for (int i = 0; i < faces.length; i++) {
			int[] face = faces[i];
			int pc = faceCount;
			// tri is true for three-entry faces, which in faces are the lines; clipEdge then adds
			// no crossing point on edges coming from behind the plane.
			boolean tri = face.length == 3;
			int j;
			for (j = 0; j < face.length - 1; j++) {
				int from = face[j];
				// Walks the edges in order, wrapping the last vertex back to the first, and stops
				// before the colour.
				int to = (j + 1);
				if (to == face.length - 1) to = 0;
				clipEdge(from, face[to], tri);
			}
			// Only faces with at least one recorded vertex get their colour appended.
			if (faceCount != pc) {
				faceList[faceCount++] = face[j];
			}
		}
	}
		
	// Clips an edge against the near plane (z = 50) and records its visible end points.
	final void clipEdge(int from, int to, boolean tri) {
		int[] vf = projected[from];
		int[] vt = projected[to];
		// Both in front: only the end point is recorded; for a closed triangle loop the start was
		// recorded by the previous edge.
		if (vf[2] >= 50 && vt[2] >= 50) {
			 addVertex(to, vt);
		} else if (vf[2] >= 50 && vt[2] < 50) {
			int out[] = new int[3];
			int dist = vt[2] - vf[2];
			// Fraction along the edge in 8-bit fixed point: z 150 to -50 gives delta (-100 << 8) /
			// -200 = 128, the midpoint.
			int delta = dist != 0 ? ((50 - vf[2])<<8)/dist : 256;
			out[0] = vf[0] + ((((vt[0] - vf[0]) * delta) >> 8));
			out[1] =  vf[1] + ((((vt[1] - vf[1]) * delta) >> 8));
			out[2] = 50;
			// Crossing points get new indices after the fixed vertices.
			addVertex(vertexCount++, out);
		} else if (vf[2] < 50 && vt[2] >= 50) {
			if (!tri) {
				int out[] = new int[3];
				int dist = vt[2] - vf[2];
				int delta = dist != 0 ? ((50 - vf[2])<<8)/dist : 256;
				out[0] = vf[0] + ((((vt[0] - vf[0]) * delta) >> 8));
				out[1] =  vf[1] + ((((vt[1] - vf[1]) * delta) >> 8));
				out[2] = 50;
				addVertex(vertexCount++, out);		
			}
			addVertex(to, vt);
		}
	}
	
	final void addVertex(int index, int[] v) {
		// A vertex shared by several faces is projected once per frame; z is at least 50 here.
		if (screenVerts[index][0] == -1) {
			screenVerts[index][0] = centerX + (v[0] * focalX / v[2]);
			screenVerts[index][1] = horizonY - (v[1] * focalY / v[2]);
		}
		faceList[faceCount++] = index;
	}

/**
* Calculates the integer square root of a non-negative value.
*/
public static final int isqrt(long value) {
    // Computes one result bit at a time from bit 15 down, giving floor(sqrt) for values below
    // 2^32. For 10, mask 2 takes 4 (result 2, 6 left) and mask 1 takes 5 (result 3), so 3.
    long temp, result = 0;

    for (long shift = 15, mask = 1<<15; mask > 0; mask >>= 1, --shift) {
        if (value >= (temp = ((result << 1) + mask) << shift)) {
        result += mask;
            value -= temp;
        }
    }
    return (int)result;
}

// Returns the distance in the upper 32 bits and the direction (0..1023) in the lower ones.
public long computeDistanceAngle(int x1, int y1, int x2, int y2) {
    final int dimx = x2 - x1;
    final int dimy = y2 - y1;
    // The distance is isqrt of the squared differences, computed in long to avoid overflow.
    final int dx = isqrt((long)dimx*dimx+(long)dimy*dimy);
    int dir;
    if(dx == 0){
        dir = 0;
    } else if(Math.abs(dimx) < Math.abs(dimy)){
        dir = atanTable[Math.min(1023, Math.max(0, 512 + ((dimx << 9 )/ dx)))];
        if(dimy < 0){
            dir = 1024 - dir;
        }
    } else {
        dir = 256 + atanTable[Math.min(1023, Math.max(0, 512  + ((dimy << 9 )/ dx)))];

        if(dimx > 0){
            dir = 512 - dir;
        }
    }

    // Callers split the result with >> 32 and & -1.
    return ((long)dx<<32)+dir;
}

	// Quads and triangles end with a negative colour; anything else is a line.
	void drawFaces(Graphics g) {
		for (int i = 0; i < faceCount;) {
			// A four-vertex polygon, from clipping one corner of a triangle, is drawn as triangles
			// 1-2-3 and 3-4-1.
			if (i < faceCount-4 && faceList[i+4] < 0) {
				int[] i1 = screenVerts[faceList[i]];
				int[] i2 = screenVerts[faceList[i+1]];
				int[] i3 = screenVerts[faceList[i+2]];
				int[] i4 = screenVerts[faceList[i+3]];
				directGraphics.fillTriangle(i1[0], i1[1], i2[0], i2[1], i3[0], i3[1], faceList[i+4]);
				directGraphics.fillTriangle(i3[0], i3[1], i4[0], i4[1], i1[0], i1[1], faceList[i+4]);
				i+= 5;
			} else if (i < faceCount-3 && faceList[i+3] < 0) {
				int[] i1 = screenVerts[faceList[i]];
				int[] i2 = screenVerts[faceList[i+1]];
				int[] i3 = screenVerts[faceList[i+2]];
				directGraphics.fillTriangle(i1[0], i1[1], i2[0], i2[1], i3[0], i3[1], faceList[i+3]);
				i+= 4;
			} else {
				int[] i1 = screenVerts[faceList[i]];
				int[] i2 = screenVerts[faceList[i+1]];
				g.setColor(faceList[i+2]);
				g.drawLine(i1[0], i1[1], i2[0], i2[1]);
				i += 3;
			}
		}
	}

	short[] readShorts(int index, int size) {
		try {
			byte[] data = AppMidlet.getResourceBytes(index);
			// Size 0 means the whole resource; any failure returns null.
			if (size == 0) {
				size = data.length / 2;
			}
			short palette[] = new short[size];
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// DataInputStream reads the shorts big-endian.
			for (int i = 0; i < data.length / 2; i++) {
				palette[i] = dis.readShort();
			}
			
			dis.close();
			return palette;
		} catch (Exception e) {
                    return null;
		}
        }

}
