/*
 * Static drawing helpers that paint onto GameCanvas.screenGraphics for a 320 by 240 screen: footer
 * labels, solid rectangles and lines, random star streaks, anchored image regions, and falling
 * snow. The snow is a particle system in static parallel arrays. drawSnow seeds it on its first
 * call, then draws and moves every particle once per call. Helpers that change the clip restore
 * the full screen afterwards, so a clip set by the caller does not survive them.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 杂效果
 *
 */
public final class SnowEffect {

    public static int  lastValue = -1;

    /**
     * The three arrays below are sized from particleCount when the class loads, and drawSnow loops
     * up to particleCount, so raising it later would index past their ends.
     */
    public static int particleCount  = 50 ;
    public static int[] particleX    = new int [ particleCount ] ;
    public static int[] particleY    = new int [ particleCount ] ;
    public static int[] particleSize = new int [ particleCount ] ;

    public static Random random = new Random();
    public static int initialized = 0;
    public static void resetClip() {
        GameCanvas.screenGraphics.setClip(0,0,320,240);
    }
    
    private static void setLastValue(int v) {
        lastValue = v;
    }
    /**
     * The centre text goes at x 160, vertically centred on the title bar image height. The side
     * labels share the row at 240 minus the line height minus 2, and the right one is placed by
     * its measured width so that it ends at x 318.
     */
    public static void drawFooter(String centerText, String leftText,
                                  String rightText, int cmdLeft,
                                  int cmdRight) {
        Graphics g = GameCanvas.screenGraphics;
        TextRenderer txt = GameCanvas.textRenderer;
        setLastValue(cmdRight);
        if (centerText != null) {
            txt.drawText(g, centerText, 160, GameImages.titleBarImage.getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        if (leftText != null) {
            txt.drawText(g, leftText, 2, 240 - txt.lineHeight - 2, Graphics.TOP | Graphics.LEFT);
        }
        if (rightText != null) {
            txt.drawText(g, rightText, 318 - GameCanvas.measureText(rightText), 240 - txt.lineHeight - 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void fillColorRect(  int x, int y, int width, int height, int color) {

        Graphics g = GameCanvas.screenGraphics;
        g.setColor(  color );
        g.fillRect ( x, y,  width, height );

    }
    
    
    
    public static void drawColorLine(int x1, int y1, int x2, int y2, int color) {
        Graphics g = GameCanvas.screenGraphics;
        g.setColor(color );
        g.drawLine( x1, y1, x2, y2);

     }


    
    /**
     * Streaks are re-randomised on every call, with no stored state, so they jump each frame. Each
     * one runs 4 pixels left and 8 down from a random point, white on its first half and grey on
     * its second.
     */
    public static void drawStars(int starsNum) {
    	Graphics g = GameCanvas.screenGraphics;
        for (int i = 0; i < starsNum; i++) {
        	int px = GameConstants.randomRange( 0, 320 );
            int py = GameConstants.randomRange( 0, 240 );
            g.setColor( 0xFFFFFF );
            g.drawLine( px, py, px - 2, py + 4 );
            g.setColor( 0xD5D6D7 );
            g.drawLine( px - 2, py + 4, px - 4, py + 8 );
        }
    }

    private static void fillCircle(Graphics g, int x, int y, int r) {
        g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
    }


    /**
     * Turns the anchor into a top-left corner using the drawn size, then clips to exactly that
     * area. For example, a 30 by 10 region with transform 5, anchored HCENTER|VCENTER at (100,
     * 50), is drawn 10 by 30 with its corner at (95, 35).
     */
    public static void drawImageRegion(Graphics g, Image src,
                                         int sx, int sy, int width, int height,
                                         int transform,
                                         int cpx, int cpy,
                                         int cpAnchor) {
        int dpx = cpx;
        int dpy = cpy;
        // Transforms 4 and above swap axes, so the anchor offsets do too.
        int drawnWidth = transform < 4 ? width : height;
        int drawnHeight = transform < 4 ? height : width;

        if ((cpAnchor & Graphics.RIGHT) != 0) {
            dpx -= drawnWidth;
        } else if ((cpAnchor & Graphics.HCENTER) != 0) {
            dpx -= drawnWidth / 2;
        }
        if ((cpAnchor & Graphics.BOTTOM) != 0) {
            dpy -= drawnHeight;
        } else if ((cpAnchor & Graphics.VCENTER) != 0) {
            dpy -= drawnHeight / 2;
        }

        int clipX = dpx;
        int clipY = dpy;
        if (transform < 4) {
            g.setClip(clipX, clipY, width, height);
        } else {
            g.setClip(clipX, clipY, height, width);
        }

        g.drawRegion(src, sx, sy, width, height, transform, dpx, dpy, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 320, 240);
    }

    /**
     * nextInt() % range keeps the sign of nextInt(), so negative results are redrawn until one
     * lands in 0 to range - 1; range must not be zero, since % 0 throws ArithmeticException.
     */
    private static int nextRandom(int range) {
        int ret;
        while ((ret = random.nextInt() % range) < 0) {
            ;
        }
        return ret;
    }

    public static void drawSnow(Graphics g, int w, int h) {
        if (initialized == 0) {
            for (int i = 0; i < SnowEffect.particleCount; i++) {
            	SnowEffect.particleX[i] = nextRandom(240);
            	SnowEffect.particleY[i] = nextRandom(320);
            	SnowEffect.particleSize[i] = nextRandom(3) + 1;
            }
            initialized++;
        }


        // Each particle is drawn and then moved right 3 or 5 and down 4 to 11 pixels. Past the
        // right edge it restarts at x 0 with a new height and size 1 to 3. Past the bottom it
        // restarts at y 0 with a new column and size 1 to 2. Both checks can fire in one call.
        for (int i = 0; i < particleCount; i++) {
            g.setColor(255, 255, 255);
            fillCircle(g, particleX[i], particleY[i], particleSize[i]);
            particleX[i] += nextRandom(8) % 2 == 0 ? 5 : 3;
            particleY[i] += nextRandom(8) + 4;
            if (particleX[i] > w) {
            	particleX[i] = 0;
            	particleY[i] = nextRandom(h);
            	particleSize[i] = nextRandom(3) + 1;
            }
            if (particleY[i] > h) {
            	particleX[i] = nextRandom(w);
            	particleY[i] = 0;
            	particleSize[i] = nextRandom(2) + 1;
            }
        }

    }
}
