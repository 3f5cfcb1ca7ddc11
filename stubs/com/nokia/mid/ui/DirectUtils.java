// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// a DirectGraphics that draws through MIDP 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Maps Nokia DirectGraphics calls onto MIDP Graphics, turning flips into drawRegion transforms.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                
                // Rotation bits are ignored here, unlike Nokia's, which also rotates.
                if ((manipulation & FLIP_HORIZONTAL) != 0)
                    transform = (manipulation & FLIP_VERTICAL) != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
                else if ((manipulation & FLIP_VERTICAL) != 0)
                    transform = Sprite.TRANS_MIRROR_ROT180;
                
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
            
            // 4444 ARGB pixels widened to 8888 ARGB; drawn as an image, since the emulator's drawRGB does not blend
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
                // manipulation is ignored here, unlike Nokia's.
                int[] rgb = new int[width * height];
                
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        int argb = 0;
                        
                        for (int shift = 12; shift >= 0; shift -= 4)
                            argb = argb << 8 | (p >> shift & 0xF) * 0x11;
                        
                        rgb[row * width + col] = argb;
                    }
                }
                
                g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
            }
            
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                // Alpha is dropped here, unlike Nokia's, which blends by it.
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
            }
        };
    }
}
