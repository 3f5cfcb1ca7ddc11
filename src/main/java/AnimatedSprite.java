/*
 * Reads a sprite animation from a numbered resource, plays it through timed sequences and draws
 * the current cell. There are two layouts. In image mode, cells are cut from a grid in loaded
 * images and drawn with Graphics, or with Nokia DirectGraphics when a flip is needed. In sheet
 * mode, each cell holds palette-indexed pixel data that is passed to the canvas's drawSprite or
 * drawScaledSprite. load fills the animation tables; update advances sequence, step and elapsed,
 * then copies that step's cell, offset and flips into the fields paint reads. The copy constructor
 * shares all loaded tables, while each instance keeps its own playback state.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    /**
     * Fetched again inside paint each time a flipped image-mode cell is drawn.
     */
    DirectGraphics directGraphics;
    /**
     * imageIndex picks the image set and is used only in image mode; cellIndex picks a grid cell
     * in that image, or in sheet mode the pixelData entry.
     */
    int imageIndex, cellIndex;
    /**
     * Set by the caller and added to the draw position without scaling.
     */
    int offsetX, offsetY;
    /**
     * Indexed by image set in image mode and by cell in sheet mode; cellColumns exists only for
     * image mode.
     */
    int[] cellWidths, cellHeights, cellColumns;
    /**
     * Copied from the current step's offsets and multiplied by scale in paint.
     */
    int fracX, fracY;
    /**
     * In image mode flipX takes precedence, so a step with both flips draws only the horizontal
     * one.
     */
    boolean sheetMode, sharedPalettes, flipX, flipY;
    boolean visible = true;
    
    public Image[] images;
    /**
     * Set only by the single-image constructor.
     */
    public int cellBase, startCell, cellWidth, cellHeight;
    
    // animation data
    short[] palette, defaultPalette;
    /**
     * One palette per cell, used when palettes are not shared.
     */
    short[][] cellPalettes;
    byte[][] pixelData;
    /**
     * Scale in 1/256 units, so 256 draws at full size and 128 draws a 20-pixel-wide cell 10 pixels
     * wide.
     */
    int scale = 256;
    /**
     * fourBit has one entry for all cells when palettes are shared, otherwise one per cell; it is
     * true when the palette has at most 16 entries.
     */
    boolean[] fourBit, sequenceLoops;
    boolean[][] flipXs, flipYs;
    byte[][] imageIndices;
    /**
     * Indexed [sequence][step]; cellIndices[sequence].length is the step count that update,
     * getStepCount and isLastStep rely on.
     */
    short[][] durations, offsetXs, offsetYs, cellIndices;
    /**
     * Playback position: elapsed holds the time already spent in the current step.
     */
    int sequence, step, elapsed;
    
    public AnimatedSprite()
    {
    }
    
    /**
     * Builds a single grid image; for example, a 64-pixel-wide image with 16-pixel cells gives 4
     * columns, so cell 5 is column 1, row 1.
     */
    public AnimatedSprite(Image image, int cellWidth, int cellHeight)
    {
        images = new Image[] { image };
        cellWidths = new int[] { cellWidth };
        cellHeights = new int[] { cellHeight };
        cellColumns = new int[] { image.getWidth()/cellWidth };
        startCell = 0;
        cellBase = 0;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }
    
    /**
     * Returns null if any exception occurs while opening or reading, including a short stream or a
     * resource that cannot be opened.
     */
    public static AnimatedSprite load(AppMidlet app, int resourceId)
    {
        try
        {
            InputStream is = AppMidlet.openResourceStream(resourceId);
            // Falls back to a class resource named after the id in upper-case hex.
            if (is == null)
                is = "".getClass().getResourceAsStream("/_" + Integer.toHexString(resourceId).toUpperCase() + ".sex");
            
            DataInputStream dis = new DataInputStream(is);
            AnimatedSprite sprite;
            
            int marker = dis.readInt();
            
            // The first int is either the extended-format marker or a packed header for the simple
            // format.
            if (marker != 0x21524110)
            {
                // simple format: header packs image id, cell size and sequence count
                sprite = new AnimatedSprite(app.loadImage(marker >> 24 & 0xFF), marker >> 16 & 0xFF, marker >> 8 & 0xFF);
                
                // The low byte is the sequence count; a header of 0x03100804 gives image 3, 16x8
                // cells and 4 sequences.
                int sequences = marker & 0xFF;
                sprite.allocateSequences(sequences);
                
                for (int i = 0; i < sequences; i++)
                {
                    // get sequence header
                    sprite.sequenceLoops[i] = dis.readBoolean();
                    // Simple-format steps store only a cell byte and a duration, so offsets and
                    // flips stay zero and false.
                    int steps = dis.readByte() & 0xFF;
                    sprite.allocateCells(i, steps);
                    
                    for (int j = 0; j < steps; j++)
                    {
                        sprite.cellIndices[i][j] = (short) (dis.readByte() & 0xFF);
                        sprite.durations[i][j] = dis.readShort();
                    }
                }
            }
            else
            {
                sprite = new AnimatedSprite();
                
                // If this short does not match, the sprite keeps no sequences, and update returns
                // early because sequenceLoops is null.
                if (dis.readShort() == 0x1000)
                {
                    int i, j, sequences;
                    
                    // get format flags
                    sprite.sheetMode = dis.readBoolean();
                    sprite.sharedPalettes = dis.readBoolean();
                    
                    // sheetMode must be read before allocateSequences, because it decides whether
                    // imageIndices is allocated.
                    if (!sprite.sheetMode)
                    {
                        // get image sets
                        int imageCount = dis.readByte() & 0xFF;
                        sprite.images = new Image[imageCount];
                        sprite.cellWidths = new int[imageCount];
                        sprite.cellHeights = new int[imageCount];
                        sprite.cellColumns = new int[imageCount];
                        
                        for (i = 0; i < imageCount; i++)
                        {
                            sprite.images[i] = app.loadImage(dis.readByte() & 0xFF);
                            sprite.cellWidths[i] = dis.readByte() & 0xFF;
                            // The column count comes from the image width divided by the cell
                            // width just read.
                            sprite.cellColumns[i] = sprite.images[i].getWidth() / sprite.cellWidths[i];
                            sprite.cellHeights[i] = dis.readByte() & 0xFF;
                        }  
                    }
                    else
                    {
                        int paletteCount = 0;
                        int cellCount;
                        
                        // get palettes
                        if (sprite.sharedPalettes)
                        {
                            paletteCount = dis.readByte() & 0xFF;
                            // A single flag at index 0 covers every cell when palettes are shared.
                            sprite.fourBit = new boolean[] { paletteCount <= 16 };
                            sprite.palette = new short[paletteCount * 16 + 1];
                            
                            for (i = 0; i < paletteCount; i++)
                                sprite.palette[i * 16] = sprite.palette[i] = dis.readShort();
                            
                            sprite.defaultPalette = sprite.palette;
                        }
                        
                        // get images
                        cellCount = dis.readShort();
                        // The cell count is read as a signed short.
                        sprite.pixelData = new byte[cellCount][];
                        
                        if (!sprite.sharedPalettes)
                        {
                            sprite.fourBit = new boolean[cellCount];
                            sprite.cellPalettes = new short[cellCount][];
                        }
                        
                        sprite.cellWidths = new int[cellCount];
                        sprite.cellHeights = new int[cellCount];
                        
                        for (i = 0; i < cellCount; i++)
                        {
                            int cw = sprite.cellWidths[i] = dis.readByte() & 0xFF;
                            int ch = sprite.cellHeights[i] = dis.readByte() & 0xFF;
                            int paletteSize;
                            
                            if (!sprite.sharedPalettes)
                            {
                                paletteSize = dis.readByte() & 0xFF;
                                sprite.fourBit[i] = paletteSize <= 16;
                                sprite.cellPalettes[i] = new short[paletteSize * 16 + 1];
                                
                                for (j = 0; j < paletteSize; j++)
                                    sprite.cellPalettes[i][j * 16] = sprite.cellPalettes[i][j] = dis.readShort();
                            }
                            else
                                paletteSize = paletteCount;
                            
                            // Four-bit data packs two pixels per byte with each row rounded up, so
                            // a 5x3 cell needs 3*3 = 9 bytes, while the byte-per-pixel form needs
                            // 15.
                            if (paletteSize <= 16)
                                sprite.pixelData[i] = new byte[(cw + 1)/2 * ch]; 
                            else
                                sprite.pixelData[i] = new byte[cw * ch];
                            
                            // Throws EOFException if the stream ends early, which makes load
                            // return null.
                            dis.readFully(sprite.pixelData[i]);
                        }
                    }
                    
                    // get sequences
                    sequences = dis.readByte() & 0xFF;
                    sprite.allocateSequences(sequences);
                    
                    for (i = 0; i < sequences; i++)
                    {
                        // get sequence header
                        sprite.sequenceLoops[i] = dis.readBoolean();
                        int steps = dis.readByte() & 0xFF;
                        sprite.allocateCells(i, steps);
                        
                        for (j = 0; j < steps; j++)
                        {
                            // Image-mode steps name an image set and a grid cell by byte;
                            // sheet-mode steps name a pixelData entry by short.
                            if (!sprite.sheetMode)
                            {
                                // Stored signed and masked with 0xFF when update reads it.
                                sprite.imageIndices[i][j] = dis.readByte();
                                sprite.cellIndices[i][j] = (short) (dis.readByte() & 0xFF);
                            }
                            else
                                sprite.cellIndices[i][j] = dis.readShort();
                            
                            sprite.offsetXs[i][j] = dis.readShort();
                            sprite.offsetYs[i][j] = dis.readShort();
                            sprite.durations[i][j] = dis.readShort();
                            sprite.flipXs[i][j] = dis.readBoolean();
                            sprite.flipYs[i][j] = dis.readBoolean();
                        }
                    }
                }
            }
            
            // Applies step 0 of sequence 0 so that the cell, offsets and flips are set before the
            // first paint.
            sprite.update(0);
            return sprite;
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Depends on sheetMode already holding its final value, because allocateCells writes into
     * imageIndices only when sheetMode is false.
     */
    void allocateSequences(int count)
    {
        sequenceLoops = new boolean[count];
        
        if (!sheetMode)
            imageIndices = new byte[count][];
        
        cellIndices = new short[count][];
        offsetXs = new short[count][];
        offsetYs = new short[count][];
        durations = new short[count][];
        flipXs = new boolean[count][];
        flipYs = new boolean[count][];
    }
    
    void allocateCells(int sequence, int count)
    {
        if (!sheetMode)
            imageIndices[sequence] = new byte[count];
        
        cellIndices[sequence] = new short[count];
        offsetXs[sequence] = new short[count];
        offsetYs[sequence] = new short[count];
        durations[sequence] = new short[count];
        flipXs[sequence] = new boolean[count];
        flipYs[sequence] = new boolean[count];
    }
    
    /**
     * Shares every loaded array by reference, so the tables are common to both sprites; cell, step
     * and offsets start at zero, scale at 256 and visible at true until setSequence or update
     * runs.
     */
    public AnimatedSprite(AnimatedSprite srcSprite)
    {
        images = srcSprite.images;
        cellWidths = srcSprite.cellWidths;
        cellHeights = srcSprite.cellHeights;
        cellColumns = srcSprite.cellColumns;
        sheetMode = srcSprite.sheetMode;
        sharedPalettes = srcSprite.sharedPalettes;
        sequenceLoops = srcSprite.sequenceLoops;
        imageIndices = srcSprite.imageIndices;
        cellIndices = srcSprite.cellIndices;
        offsetXs = srcSprite.offsetXs;
        offsetYs = srcSprite.offsetYs;
        durations = srcSprite.durations;
        flipXs = srcSprite.flipXs;
        flipYs = srcSprite.flipYs;
        palette = srcSprite.palette;
        defaultPalette = srcSprite.defaultPalette;
        cellPalettes = srcSprite.cellPalettes;
        pixelData = srcSprite.pixelData;
        fourBit = srcSprite.fourBit;
    }
    
    /**
     * Used directly as an array index by paint, getCellWidth and getCellHeight.
     */
    public void setCell(int index)
    {
        cellIndex = index;
    }
    
    public void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }
    
    /**
     * Image mode returns the size of the current image set's cells; sheet mode returns the current
     * cell's own size.
     */
    public int getCellWidth()
    {
        if (!sheetMode)
            return cellWidths[imageIndex];
        else
            return cellWidths[cellIndex];
    }
    
    public int getCellHeight()
    {
        if (!sheetMode)
            return cellHeights[imageIndex];
        else
            return cellHeights[cellIndex];
    }
    
    /**
     * With clip true the cell area is intersected with the existing clip; otherwise it replaces
     * the clip. Either way the caller's clip is restored at the end.
     */
    public void paint(GameCanvas canvas, Graphics g, int x, int y, boolean clip)
    {
        if (!visible)
            return;
        
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        
        // Only the step offset is scaled: fracX 10 at scale 128 adds 5, while offsetX is added in
        // full.
        x += offsetX + (fracX * scale >> 8);
        y += offsetY + (fracY * scale >> 8);
        
        if (!sheetMode)
        {
            // cells cut from loaded images
            int sx, sy, w, h;
            Image img = images[imageIndex];
            int transform = 0;
            
            w = cellWidths[imageIndex];
            h = cellHeights[imageIndex];
            // Top-left of the cell in the grid: cell 5 with 4 columns and 16x16 cells gives (16,
            // 16).
            sx = cellIndex % cellColumns[imageIndex] * w;
            sy = cellIndex / cellColumns[imageIndex] * h;
            
            // Clipping to the cell lets the whole image be drawn at (x - sx, y - sy) while only
            // this cell shows.
            if (clip)
                g.clipRect(x, y, w, h);
            else
                g.setClip(x, y, w, h);
            
            if (flipX)
            {
                // After mirroring, the cell sits at the mirrored position: in a 64-wide image, sx
                // 16 with w 16 becomes 32.
                sx = img.getWidth() - sx - w;
                transform = DirectGraphics.FLIP_HORIZONTAL;
            }
            else if (flipY)
            {
                sy = img.getHeight() - sy - h;
                transform = DirectGraphics.FLIP_VERTICAL;
            }
            
            if (transform != 0)
            {
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT, transform);
            }
            else
                g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // palette-indexed pixel data
            int w = cellWidths[cellIndex];
            int h = cellHeights[cellIndex];
            // The scaled size is used both for the clip and for the scaled draw.
            int sw = w * scale >> 8;
            int sh = h * scale >> 8;
            
            if (clip)
                g.clipRect(x, y, sw, sh);
            else
                g.setClip(x, y, sw, sh);
            
            // Exactly 256 uses the unscaled drawSprite; any other value goes through
            // drawScaledSprite.
            if (scale == 256)
            {
                canvas.drawSprite(
                    g, pixelData[cellIndex], fourBit[sharedPalettes ? 0 : cellIndex],
                    w, h, sharedPalettes ? palette : cellPalettes[cellIndex],
                    x, y, flipX, flipY
                );
            }
            else
            {
                canvas.drawScaledSprite(
                    g, pixelData[cellIndex], fourBit[sharedPalettes ? 0 : cellIndex],
                    w, h, sharedPalettes ? palette : cellPalettes[cellIndex],
                    x, y, sw, sh, flipX, flipY
                );
            }
        }
        
        // Restores the clip saved on entry.
        g.setClip(cx, cy, cw, ch);
    }
    
    /**
     * Adds delta to elapsed and consumes whole step durations. For example, with durations 100 and
     * 100, elapsed 50 and delta 170, elapsed becomes 220. Then 220 becomes 120 at step 1, and 20
     * at step 2, which wraps to 0 when looping. A non-looping sequence instead holds its last
     * step.
     */
    public void update(long delta)
    {
        if (sequenceLoops == null)
            return;
        
        elapsed += delta;
        
        while (elapsed >= durations[sequence][step])
        {
            elapsed -= durations[sequence][step];
            
            if (++step == cellIndices[sequence].length)
            {
                if (sequenceLoops[sequence])
                    step %= cellIndices[sequence].length;
                else
                {
                    // an ending sequence stays on its last step, whatever that step's duration
                    step--;
                    break;
                }
            }
        }
        
        // The image set is read only in image mode, masked back to the range 0 to 255.
        if (!sheetMode)
            imageIndex = imageIndices[sequence][step] & 0xFF;
        // Copies the chosen step into the fields that paint and the size getters read.
        setCell(cellIndices[sequence][step]);
        fracX = offsetXs[sequence][step];
        fracY = offsetYs[sequence][step];
        flipX = flipXs[sequence][step];
        flipY = flipYs[sequence][step];
    }
    
    /**
     * Restarts at step 0 with no leftover time and applies that step immediately.
     */
    public void setSequence(int sequence)
    {
        this.sequence = sequence;
        elapsed = 0;
        step = 0;
        update(0);
    }
    
    public int getSequence()
    {
        return sequence;
    }
    
    public int getStep()
    {
        return step;
    }
    
    /**
     * Drops leftover time so the new step runs its full duration.
     */
    public void setStep(int step)
    {
        this.step = step;
        elapsed = 0;
        update(0);
    }
    
    public int getStepCount()
    {
        return cellIndices[sequence].length;
    }
    
    /**
     * Always false for looping sequences, since they wrap instead of holding.
     */
    public boolean isLastStep()
    {
        return !sequenceLoops[sequence] && step == cellIndices[sequence].length - 1;
    }
    
    /**
     * null restores the palette loaded with shared palettes; paint reads this field only in sheet
     * mode with shared palettes.
     */
    public void setPalette(short[] palette)
    {
        if (palette == null)
            this.palette = defaultPalette;
        else
            this.palette = palette;
    }
    
    /**
     * In 1/256 units, so 512 doubles both the cell size and the step offsets.
     */
    public void setScale(int scale)
    {
        this.scale = scale;
    }
}
