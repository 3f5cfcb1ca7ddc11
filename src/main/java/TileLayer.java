/*
 * Draws a rectangular grid of tiles cut from one image, limited to the current graphics clip.
 * paint turns the layer offset and the clip into the first visible column and row and how many to
 * draw, then drawTiles walks the row-major tileIndex, clipping each tile to its cell, and paint
 * finally restores the clip it saved.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
    public Image tileImage;
    int tileWidth;
    int tileHeight;
    int columns;
    int rows;
    int offsetX;
    int clipRight;
    /**
     * Row-major, one byte per cell, read as unsigned and 1-based.
     */
    byte[] tileIndex;
    int clipBottom;
    /**
     * Two entries per tile: its x and y position inside tileImage.
     */
    int[] tileOffsets;
    int offsetY;
    int maxX;
    int maxY;
    int clipLeft;
    int clipTop;

    /**
     * The clip is narrowed to each cell so that drawing the whole image shifted by the tile's
     * offset shows only that tile; after each row index advances by columns - colCount to the same
     * start column of the next row.
     */
    void drawTiles(Graphics g, int startX, int y, int startCol, int startRow, int colCount, int rowCount) {
        int index = startRow * this.columns + startCol;
        int rowStartX = startX;
        for (int row = 0; row < rowCount; row++) {
            int x = rowStartX;
            int top = y;
            top = top < this.clipTop ? this.clipTop : top > this.clipBottom ? this.clipBottom : top;
            int bottom = y + this.tileHeight;
            bottom = bottom < this.clipTop ? this.clipTop : bottom > this.clipBottom ? this.clipBottom : bottom;
            int clipHeight = bottom - top;
            for (int col = 0; col < colCount; col++) {
                // tile indices are stored 1-based; 0 marks an empty cell
                int tile = (this.tileIndex[index] & 0xFF) - 1;
                if (tile != -1) {
                    int left = x;
                    left = left < this.clipLeft ? this.clipLeft : left > this.clipRight ? this.clipRight : left;
                    int right = x + this.tileWidth;
                    right = right < this.clipLeft ? this.clipLeft : right > this.clipRight ? this.clipRight : right;
                    g.setClip(left, top, right - left, clipHeight);
                    g.drawImage(this.tileImage, x - this.tileOffsets[(tile << 1)], y - this.tileOffsets[((tile << 1) + 1)], Graphics.TOP | Graphics.LEFT);
                }
                x += this.tileWidth;
                index++;
            }
            index += this.columns - colCount;
            y += this.tileHeight;
        }
    }

    public void paint(Graphics g, int x, int y) {
        try {
            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY;
            // Tiles left of or above the screen origin are skipped; e.g. drawX -50 with 16-pixel
            // tiles starts at column 3 and the remainder sets drawX to -2.
            int startCol = Math.max(0, -drawX / this.tileWidth);
            int startRow = Math.max(0, -drawY / this.tileHeight);
            if (drawX < 0) {
                drawX %= this.tileWidth;
            }
            if (drawY < 0) {
                drawY %= this.tileHeight;
            }
            this.clipLeft = g.getClipX();
            this.clipTop = g.getClipY();
            this.clipRight = (this.clipLeft + g.getClipWidth());
            this.clipBottom = (this.clipTop + g.getClipHeight());
            // Whole tiles left of or above the clip are skipped as well.
            int skipCols = (this.clipLeft - drawX) / this.tileWidth;
            if (skipCols > 0) {
                drawX += skipCols * this.tileWidth;
                startCol += skipCols;
            }
            int skipRows = (this.clipTop - drawY) / this.tileHeight;
            if (skipRows > 0) {
                drawY += skipRows * this.tileHeight;
                startRow += skipRows;
            }
            // Counts reach the clip edge or maxX/maxY, whichever comes first, plus a partly
            // visible tile; drawX -2 and edge 176 give 195 / 16 = 12 columns, never past the last
            // column.
            int colCount = Math.min(this.columns - startCol, (Math.min(this.clipRight, this.maxX) - drawX + this.tileWidth + 1) / this.tileWidth);
            int rowCount = Math.min(this.rows - startRow, (Math.min(this.clipBottom, this.maxY) - drawY + this.tileHeight + 1) / this.tileHeight);
            drawTiles(g, drawX, drawY, startCol, startRow, colCount, rowCount);
            // drawTiles leaves the last tile's clip set, so the saved clip is put back.
            g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
