/*
 * Draws text with one Font onto an LCDUI Graphics in three ways: single anchored lines through
 * drawText, wrapped blocks through drawWrappedText, and horizontal marquees through
 * drawScrollingText. For wrapping, wrapLines turns a string into {start, end, pixel width} records
 * and keeps its last two results in a two-entry cache keyed by text and width. drawLines then
 * places the block and hands each record to renderLine. A clip rectangle stored by setClip can
 * confine drawing, and each draw path resets the clip to the full 320 by 240 screen when done.
 */
package unnamed;

import Default.MainMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public int lineHeight  =0;
    public  int lineSpacing  =0 ;
    public              boolean    clipEnabled;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Scroll state for each marquee slot, shared by all instances; drawScrollingText accepts only
     * slots 0 to slotCount - 1.
     */
    public static int            slotCount     = 20;
    public static short[] slideOffsets = new short[ slotCount ];
    public static  boolean[]    slideDone     = new boolean [ slotCount ];
    public static boolean        useShadow   = false;
    public Font  font = null;
    public static int         cacheTurn     = 0;

    /**
     * Index i of these three arrays forms one cache entry: the text, the width it was wrapped to,
     * and its line records.
     */
    public String		 cachedText [ ] = new String	 [ 2 ];    
	public short		 cachedLines[ ] [ ] [ ] = new short      [ 2 ] [ ] [ ];
	public int		 cachedWidths[ ] = new int	 [ 2 ];
   
    /**
     * Leaves lineHeight and lineSpacing at 0, so the draw methods apply no line offset or spacing
     * with this instance.
     */
    public TextRenderer() {
        new StringBuffer();
        font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    }

    // style and lineHeight are not used; the line height comes from the font
    public TextRenderer( int style, int lineSpacing, int lineHeight ) {
        new StringBuffer();
        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        this.lineHeight =  font.getHeight();
        this.lineSpacing   =   lineSpacing ;
    }
    
    public final void setClip( boolean enabled, int x, int y, int width, int height ) {
        clipEnabled = enabled;
        this.clipX         = x;
        this.clipY         = y;
        this.clipWidth     = width;
        this.clipHeight    = height;
    }
    
    private int findCached( String str, int width ) {
        for( int i = 0; i < 2; i++ ) {
            if( cachedText[ i ] != null && cachedText[ i ].equals( str ) && cachedWidths[ i ] == width ) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Strictly alternates 0 and 1, and cache hits do not advance it, so a new result can overwrite
     * the entry that was just reused.
     */
    private static int nextCacheSlot() {
        return cacheTurn++ % 2;
    }
   
    // Splits the text into lines of {start, end, pixel width}; the last two results are cached.
    public final short[][] wrapLines(String str,int wordWithd ) {
        int index;
        if(( index = findCached( str, wordWithd )) != -1 ) {
        	return cachedLines[ index ];
        }

        int slot =  nextCacheSlot(); 
        // The text and width are recorded before wrapping, and the line table stored at the end
        // completes the entry; an empty string yields a table with no lines.
        cachedText[ slot ] = str ;
        cachedWidths[ slot ] = wordWithd ;

        Vector tempLines = new Vector();
        int lineStartPos = 0;
        int textLength =  str.length();
        while( lineStartPos < textLength ) {
            int totalWidth = wordWithd;
            int fitCount = 0;
            int scanStart = lineStartPos;
            int scanEnd = textLength;

            // Each pass of the outer loop ends one output line: the segment up to the next newline
            // or the end is taken whole if it is narrower than the width, otherwise it is cut
            // character by character.
            while( lineStartPos < textLength ) {
                int segmentEnd = textLength;
                for( int currentX = lineStartPos; currentX < textLength; currentX++ ) {
                    if( str.charAt( currentX ) == '\n' ) {
                        segmentEnd = currentX;
                        break;
                    }
                }

                if( textWidth( str.substring( scanStart, segmentEnd ) ) < totalWidth ) {
                    scanEnd = segmentEnd;
                    lineStartPos = segmentEnd;
                    fitCount++;
                    if( scanEnd < textLength && str.charAt( scanEnd ) == '\n' ) {
                        break;
                    }
                    for( ; lineStartPos < textLength && str.charAt( lineStartPos ) != '\n'; lineStartPos++ ) {}
                    continue;
                }

                // Breaks without regard to words: with 6-pixel characters and width 50, a
                // 10-character segment gives endX 8, so the line is {0, 8, 48} and the next line
                // starts at index 8.
                if( fitCount == 0 ) {
                    // break inside the segment at the last character that still fits
                    int endX;
                    for( endX = scanStart; textWidth( str.substring( scanStart, endX + 1 )) < totalWidth; endX++ ) {}
                    scanEnd = endX;
                    lineStartPos = endX;
                }
                break;
            }

            short[] tempLine = new short[ 3 ];
            tempLine[ 0 ] = ( short ) scanStart;
            tempLine[ 1 ] = ( short ) scanEnd;
            tempLine[ 2 ] = ( short ) textWidth( str.substring( scanStart, scanEnd ) );
            tempLines.addElement( tempLine );

            // Consumes the newline that ended the line. For a, two newlines, b, the middle empty
            // segment becomes the zero-width record {2, 2, 0}, which drawLines does not draw but
            // still gives a row.
            if(  lineStartPos < textLength &&  str.charAt( lineStartPos ) == '\n'  ) {
                lineStartPos++;
            }
        }

        // The returned table is the one held in the cache, so a caller that changes it alters what
        // later identical calls return.
        cachedLines[ slot ] = new short[ tempLines.size() ][ ];

        for( int i = 0; i < tempLines.size(); i++ ) {
        	cachedLines[ slot ][ i ] = ( short[ ] ) tempLines.elementAt( i );
        }

        return cachedLines[ slot ];
    }

    private int textWidth( String c ) {
        return  font.stringWidth( c  );
    }

	private int ellipsisWidth(){
		return this.font.stringWidth("\ufffd\ufffd") ;
	}

	public final int measure( char[] c ){
		int width=0;
			if( c.length < 1 ) {
	            return 0;
	        }
			width += this.ellipsisWidth();
			return width;
	}
		
	private int safeWidth( String text ){
		
		if(text==null)return 0;return this.font.stringWidth( text  );
	}
	
	/**
	 * TOP adds lineHeight to y and VCENTER adds half of it, then the drawn top is y minus half the
	 * line height minus 10. With lineHeight 14 and TOP at y 100, that is 114 - 7 - 10 = 97.
	 */
	public final int drawText( Graphics g, String str, int x, int y, int anchor ) {
	    int currentX = x;
	    if(( anchor & Graphics.TOP ) != 0 ) {
	        y += this.lineHeight;
	    } else if(( anchor & Graphics.BOTTOM ) == 0 && ( anchor & Graphics.VCENTER ) != 0 ) {
	        y += this.lineHeight / 2;
	    }

	    // The width is measured only for RIGHT and HCENTER anchors; every other anchor returns 0.
	    int strLength = 0;
	    if(( anchor & Graphics.RIGHT ) != 0 ) {
	        	strLength = safeWidth( str );
	        	currentX -= strLength;
	    }else if(( anchor & Graphics.HCENTER ) != 0 ) {
	        	strLength = safeWidth( str );
	        	currentX -= strLength/2;
	    }

	    g.setFont( font );
	    int baseLine = y - ( this.lineHeight ) / 2  ;
       baseLine -= 10;
           
	    if(clipEnabled){
	        g.setClip(clipX,clipY,clipWidth,clipHeight);
	    }else{
	    	g.setClip( 0, 0, 320, 240 );
	    }
	    
	    // Draws the string in the first colour, then clips to the upper half of the line and draws
	    // it again for a two-tone fill; this clip replaces the one set just above.
	    if (useShadow) {
			 g.setColor( 0xE4A65D );
			 g.drawString(str, currentX  , baseLine , Graphics.LEFT | Graphics.TOP);
			 g.setClip(currentX  , baseLine , this.textWidth(str), (this.lineHeight) / 2);
			 g.setColor( 0xE4E15D );
			 g.drawString(str, currentX  , baseLine , Graphics.LEFT | Graphics.TOP);
         } else {
		        // The fill and outline colours come from the game canvas scene, so
		        // MainMIDlet.instance, its gamecanvas and that scene must already be set.
		        Viewport style = MainMIDlet.instance.gamecanvas.scene;
		        GameCanvas.drawOutlinedText( g , str, font, style.colors[ 0 ], style.colors[ 1 ], currentX , baseLine ,
	                Graphics.LEFT | Graphics.TOP);
         }

		    g.setClip( 0, 0, 320, 240 );
        return strLength	;
    }

    public final short[][] drawWrappedText( Graphics g, String text, int x, int y, int width, int height, int align) {
        short[][] linesOffset = this.wrapLines(text, width );
        this.drawLines( g,  text, linesOffset, x, y, width, height, align );

        return linesOffset;
    }

    private short[][] drawLines(Graphics g, String text, short[][] warpLines, int x, int y, int width, int height, int align) {

        int baseline = y -  this.lineHeight ;
        // The number of rows is what fits in height, at least 1 and at most the number of wrapped
        // lines. Height 60 with lineHeight 14 and lineSpacing 6 gives 3 rows and a block 60 high,
        // and any later lines are not drawn.
        int line = ( height / ( this.lineHeight + this.lineSpacing )); 
        	 if( line < 1){
        		 line = 1;
        	 }
        	 if( warpLines.length < line  ){
        		 line = warpLines.length;
        	 }

        int blockHeight = line == 1 ? line *  this.lineHeight : line * ( this.lineSpacing + this. lineHeight );
        int lineY;
        if(( align & Graphics.BOTTOM ) != 0 ) {
        	lineY = baseline + this.lineHeight + height - blockHeight;
        } else if(( align & Graphics.VCENTER ) != 0 ) {
        	lineY = baseline +  this.lineHeight  +   ( ( height - blockHeight ) >> 1 );
        } else {
        	lineY = baseline + this.lineHeight ;
        }

        // Moves x to the box's right edge or centre; renderLine then subtracts the line's own
        // width or half of it.
        if(( align & Graphics.RIGHT ) != 0 ) {
            x += width;
        } else if(( align & Graphics.HCENTER ) != 0 ) {
            x += width / 2;
        }
        
        for( int i = 0; i < line; i++ ) {
            if( warpLines[i][ 2 ] != 0 ) {
                this.drawLine( g, text, x, lineY, align, warpLines[i] );
            }
            lineY += this.lineSpacing + this.lineHeight;
        }

        return warpLines;
    }

    private void drawLine( Graphics g, String text, int x, int y, int anchor, short[] line ) {
        renderLine( g, text, x, y, anchor, line );
    }

    private void renderLine( Graphics g, String text, int x, int y, int anchor, short[] line ) {
        if(( anchor & Graphics.RIGHT ) != 0 ) {
            x -= line[ 2 ];
        } else if(( anchor & Graphics.HCENTER ) != 0 ) {
            x -= line[ 2 ] / 2;
        }
        if( clipEnabled ) {
            g.setClip( clipX, clipY, clipWidth, clipHeight );
        } else {
            g.setClip( 0, 0, 320, 240 );
        }
        g.setFont( font );
        String part = text.substring( line[ 0 ], line[ 1 ] );
        // A line is drawn only if it fits wholly inside the clip rectangle, so a partly visible
        // line is skipped rather than cut.
        if( isInsideClip( x, y, line[ 2 ] ) ) {
            if( useShadow ) {
                g.setColor( 0xE4A65D );
                g.drawString( part, x, y, Graphics.LEFT | Graphics.TOP );
                g.setClip( x, y, this.textWidth( part ), this.lineHeight / 2 );
                g.setColor( 0xE4E15D );
                g.drawString( part, x, y, Graphics.LEFT | Graphics.TOP );
            } else {
                // Unlike drawText, wrapped lines use a fixed grey fill with a black outline
                // instead of the scene colours.
                GameCanvas.drawOutlinedText( g, part, font, 0xCBCBCB, 0, x, y, Graphics.LEFT | Graphics.TOP );
            }
        }
        g.setClip( 0, 0, 320, 240 );
    }

    private boolean isInsideClip( int x, int y, int width ) {
        if( !clipEnabled ) {
            return true;
        }
        if( x < clipX ) {
            return false;
        }
        if( x + width > clipX + clipWidth ) {
            return false;
        }
        if( y < clipY ) {
            return false;
        }
        if( y + this.lineHeight > clipY + clipHeight ) {
            return false;
        }
        return true;
    }

    // Text wider than width scrolls left in the given slot and wraps around; returns true while scrolling.
    public final boolean drawScrollingText( int slot, Graphics g, String text, int width, int x, int y, int anchor ) {
        if( slot >= 0 && slot < slotCount ) {
            int textLength;
            if(( textLength = this.measure( text.toCharArray() )) > width ) {
                if(( anchor & Graphics.HCENTER ) != 0 ) {
                    x -= width / 2;
                }
                // Clips to the box inset 4 pixels on each side and reaching 100 pixels above and
                // below y; the setClip(false, ...) at the end also drops any clip the caller had
                // stored.
                setClip( true, x + 4, y - 100, width - 8, 200 );
                // The offset moves 1 pixel left per call. Once it passes minus the text width, it
                // restarts at lineHeight and marks the slot done. The second copy trails the first
                // by the text width plus lineHeight, which keeps the gap constant.
                slideOffsets[ slot ]--;
                if( slideOffsets[ slot ] < -textLength ) {
                    slideOffsets[ slot ] = ( short ) this.lineHeight;
                    slideDone[ slot ] = true;
                }
                GameCanvas.drawOutlinedText( g, text, font, 0xCBCBCB, 0, x + slideOffsets[ slot ], y, anchor );
                GameCanvas.drawOutlinedText( g, text, font, 0xCBCBCB, 0, x + slideOffsets[ slot ] + textLength + this.lineHeight, y, anchor );
                setClip( false, 0, 0, 0, 0 );
                return true;
            }
            drawText( g, text, x, y, anchor );
            return false;
        }
        return false;
    }
}
