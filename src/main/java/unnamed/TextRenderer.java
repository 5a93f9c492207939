/*
 * Lays out strings into word-wrapped lines using a Font's metrics, caches each layout by its text,
 * and draws cached layouts character by character inside a clip rectangle. drawCachedText and
 * drawCachedClip lead to drawCachedLayout, which builds a layout through buildLayout and
 * layoutText when none is cached for the current clip width. layoutText fills the inherited glyph
 * and line buffers through addGlyph and addLine, and buildLayout copies them out, so the two must
 * run back to back. The static and registered methods drive text boxes that scroll on their own or
 * page through lines, reading the parallel lists and the cached layout of each box.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer extends BitmapFont
{
	public int color;
	public Font font = null;
	public boolean wrap = false;

	/**
	 * Maps a text string to its built layout: row 0 holds widest line, total height, line count,
	 * layout width and height; each later row holds line width, line height and then the line's
	 * characters.
	 */
	public Hashtable layoutCache = new Hashtable();
	
	public TextRenderer( int foregroundColor, Font textFont )
	{
		this.color = foregroundColor;
		font = textFont;
	}

	public final int measureWidth( String s )
	{
		return font.stringWidth( s );
	}
	
	public final int measureHeight( String s )
	{
		return font.getHeight();
	}

	public final void reset()
	{
		lineCount = 0;
		glyphBufferSize = 0;
	}
	
	/**
	 * Drops the last removedGlyphs characters from the buffer before recording the line's end, so
	 * glyphs laid out past a breakpoint are discarded and laid out again.
	 */
	public final void addLine( int w, int h, int removedGlyphs )
	{
		glyphBufferSize -= removedGlyphs;
		lineEnds[ lineCount ] = ( short )( glyphBufferSize );
		lineWidths[ lineCount ] = ( short )w;
		lineHeights[ lineCount ] = ( short )h;
		lineCount++;
	}

	public final void addGlyph( int c )
	{
		glyphBuffer[ glyphBufferSize++ ] = ( short )c;
	}

	

	/**
	 * Breakpoints are spaces and newlines, or every character when wrap is set, and width is
	 * checked only at a breakpoint, so one word wider than maxWidth stays on one line. For
	 * example, with 6 pixel characters, maxWidth 30 and "aaa bbb ccc", the second space finds lw
	 * 42, so the line ends at the first space with width 18, the four glyphs " bbb" are removed
	 * and layout restarts at the first 'b'.
	 */
	public final void layoutText( String s, int maxWidth ) 
	{
		reset();
		
		int le = s.length();
		int i = 0, start = 0, bl = 0, bh = 0, brem = 0, lw = 0, lh = 0; 

		while ( true )
		{
			while ( i < le ) 
			{
				char c = s.charAt( i );
				
				// A '~' ends a line just as '\n' does; an empty line still gets the font height.
				boolean newline = ( c == '\n' || c == '~' );
				boolean space = ( c == ' ' );

				if ( space || newline || wrap) 
				{
					if ( lw >= maxWidth ) 
					{
						if ( bl != 0 ) 
						{
							// break at the last breakpoint and continue from there
							addLine( bl, bh, brem );
						    // start points at the breakpoint, which brem counted. A space is dropped
						    // and the increment below resumes just after it; any other character
						    // starts the next line.
						    i = ( s.charAt( start ) == ' ' ) ? start : start - 1;
						} 
						else 
						{					    
							addLine( lw, lh, 0 );
							start = i;
						}
						bl = bh = brem = lw = lh = 0;
						i++;
						continue;
					} 
					else 
					{
						start = i;
						bl = lw;
						bh = lh;
	                    brem = 0;
					}
				}
				
				if ( newline ) 
				{
					if ( lh == 0 ) 
					{
						lh = font.getHeight();
					}
					addLine( lw, lh, 0 );
	                start = i;
					bl = bh = brem = lw = lh = 0;
				}
				else
				{
					int cw = font.charWidth( c );
					int ch = font.getHeight();
					lw += cw;
					lh = Math.max ( lh, ch );
				   
					addGlyph( c );
					brem++;
				}
				
				i++;
			}
			
			// Text that ends on a newline adds no trailing empty line, because lw is 0 here.
			if ( lw <= 0 ) 
			{
				return;
			}

			if ( lw >= maxWidth ) 
			{
				if ( bl != 0 ) 
				{
					addLine( bl, bh, brem );
					// lay out the rest again from the last breakpoint, past it if it is a space
					i = ( s.charAt( start ) == ' ' ) ? start + 1 : start;
					bl = bh = brem = lw = lh = 0;
					continue;
				} 
				else 
				{			    
					addLine( lw, lh, 0 );				
				}
			} 
			else 
			{
				addLine( lw, lh, 0 );			
			}
			return;
		}
	}
	
	/**
	 * Bits 1, 2 and 4 place x relative to the clip origin fullX (center, left, right); with none
	 * set, x is returned as an absolute position.
	 */
	public final int alignX( int x, int fullX, int textWidth, int align )
	{
		if ( ( align & 1 ) != 0 )
		{
			return fullX + x - textWidth / 2;
		}
		if ( ( align & 2 ) != 0 )
		{
			return fullX + x;
		}
		if ( ( align & 4 ) != 0 )
		{
			return fullX + x - textWidth;
		}
		return x;
	}
	
	/**
	 * Bits 0x400, 0x800 and 0x1000 work like alignX's bits for y, using fullY.
	 */
	public final int alignY( int y, int fullY, int textHeight, int align )
	{
		if ( ( align & 0x400 ) != 0 )
		{
			return fullY + y - textHeight / 2;
		}
		if ( ( align & 0x800 ) != 0 )
		{
			return fullY + y;
		}
		if ( ( align & 0x1000 ) != 0 )
		{
			return fullY + y - textHeight;
		}
		return y;
	}
	
	public final void drawTextAligned( Graphics g, int x, int y, String str, int align )
	{
		g.setColor( color );
		g.setFont( font );

		int alignX = 0;
		int alignY = 0;
		int textWidth = font.stringWidth( str );
		int textHeight = font.getHeight();

		
		// The checks run in order, so if several bits are set, the center bits 1 and 0x400 win.
		if ( align != 0 )
		{
			if ( ( align & 2 ) == 2 ) alignX = 0;
			if ( ( align & 4 ) == 4 ) alignX = textWidth;
			if ( ( align & 1 ) == 1 ) alignX = textWidth >> 1;
			
			if ( ( align & 0x800 ) == 0x800 ) alignY = 0;
			if ( ( align & 0x1000 ) == 0x1000 ) alignY = textHeight;
			if ( ( align & 0x400 ) == 0x400 ) alignY = textHeight >> 1;
		}

		g.drawString( str, x - alignX, y - alignY, 0 );
	}

	public final short[][] drawCachedText( Graphics g, int x, int y, String text, int align )
	{
		return drawCachedClip( g, x, y, text, align, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0 );
	}
	
	public final short[][] drawCachedClip( Graphics g, int x, int y, String text, int align, int clipX, int clipY, int clipW, int clipH, int offset )
	{
		return drawCachedLayout( g, x, y, text, align, clipX, clipY, clipW, clipH, offset, 0 );
	}
	
	public final short[][] findCachedLayout( String text )
	{
		return ( short[][] )layoutCache.get( text );
	}
	
	/**
	 * Lines are drawn from startLine onward, starting at the y that alignY computes from the total
	 * text height.
	 */
	public final short[][] drawCachedLayout( Graphics g, int x, int y, String text, int align, int clipX, int clipY, int clipW, int clipH, int offsetPerChar, int startLine )
	{
		if ( text == null ) return null;

		g.setColor( color );
		g.setFont( font );

		short[][] cached = findCachedLayout( text );

		if ( cached != null )
		{
			// A cached layout is reused only if it was built for this clip width; otherwise it is
			// rebuilt and replaces the cached one.
			if ( ( cached[ 0 ][ 3 ] & 0xFFFF ) != clipW ) cached = null;	
		}
	
		if ( cached == null ) 
		{
			cached = buildLayout( text, clipW, clipH );
			layoutCache.put( text, cached );
		}	
		
		int alignY = alignY( y, clipY, cached[ 0 ][ 1 ] & 0xFFFF, align );
		
		int lineCount = cached.length;
		for ( int i = startLine + 1; i < lineCount; i++ )
		{
			int lineWidth = cached[ i ][ 0 ] & 0xFFFF;
			int lineHeight = cached[ i ][ 1 ] & 0xFFFF;
			
			// Drawing stops at the first line whose bottom reaches the clip bottom, so a line
			// ending exactly on the edge is left out; lines above clipY are skipped but still move
			// y down.
			if ( alignY + lineHeight >= clipY + clipH ) break;
			
			if ( ( alignY >= clipY ) )
			{

			int charWidth = 0;
			int charHeight = 0;
			
			int lineX = alignX( x, clipX, lineWidth, align ); 
			int lineY = alignY; 
			
			int k = 2;

			int kLen = cached[ i ].length;
			for ( k = 2; k < kLen; k++ )
			{
				int c = cached[ i ][ k ] & 0xFFFF;
				if ( c < 0 ) continue;
				
				charWidth = font.charWidth( ( char )c );
				charHeight = font.getHeight();
				
				// draw only the part of the character inside the clip area
				int clipLeft = Math.max( lineX, clipX );
				int clipTop = Math.max( lineY, clipY );
				int clipRight = Math.min( lineX + charWidth, clipX + clipW );
				int clipBottom = Math.min( lineY + charHeight, clipY + clipH );

				int clipWidthLocal = clipRight - clipLeft;
				int clipHeightLocal = clipBottom - clipTop;					

				
				if ( ( clipWidthLocal > 0 ) && ( clipHeightLocal > 0 ) )
				{
					g.setClip( clipLeft, clipTop, clipWidthLocal, clipHeightLocal );
					g.drawChar( ( char )c, lineX, alignY, 0 );
				}				
				
				lineX += charWidth + offsetPerChar;
			}
			
			}
			
			alignY += lineHeight;
		}
		// Restores the clip rectangle passed in, which was changed for each character.
		g.setClip( clipX, clipY, clipW, clipH );
		
		
		return cached;
	}

	/**
	 * lineEnds are running totals, so each line's glyph count is the difference from the previous
	 * one: ends 3 and 7 give counts 3 and 4, copied out of glyphBuffer in order.
	 */
	public final short[][] buildLayout( String text, int width, int height )
	{
		layoutText( text, width );

    	int lineW = 0;
		int h = 0;
		
		short[][] cached = new short[ lineCount + 1 ][];
		
		int bufferIndex = 0;

		for ( int j = 0; j < lineCount; j++ )
		{
			int lineEnd = lineEnds[ j ] & 0xFFFF;
			int gc = j > 0 ? ( lineEnd - ( lineEnds[ j - 1 ] & 0xFFFF ) ) : lineEnd;
			int lw = lineWidths[ j ] & 0xFFFF;
			int lh = lineHeights[ j ] & 0xFFFF;
			
			lineW = Math.max( lineW, lw );
			h += lh;

			cached[ j + 1 ] = new short[ gc + 2 ];
			cached[ j + 1 ][ 0 ] = ( short )lw;
			cached[ j + 1 ][ 1 ] = ( short )lh;

			for ( int k = 0; k < gc; k++ )
			{
				cached[ j + 1 ][ k + 2 ] = glyphBuffer[ bufferIndex++ ];
			}
		}

		cached[ 0 ] = new short[] { ( short )lineW, ( short )h, ( short )( lineCount ), ( short )width, ( short )height };
		
		return cached;
	}
	
	/**
	 * layouts, texts and fonts are parallel lists indexed by layoutId. state holds 0-3 clip, 4-5
	 * position, 6 align, 7 pace, 8 type, 9 scroll offset, 10 start delay, 11 pause, 12 start line,
	 * 13-14 content size and 15 line count (0 unless wrapped).
	 */
	public final void drawRegistered( Graphics g, int layoutId )
	{
		int layoutCount = layouts.size();
		if ( ( layoutId < 0 ) || ( layoutId >= layoutCount ) ) return;
		
		short[] state = ( short[] )layouts.elementAt( layoutId );
		String text = ( String )texts.elementAt( layoutId );
		
		TextRenderer font2 = ( TextRenderer )fonts.elementAt( layoutId );
		
		int clipX = ( state[ 0 ] & 0xFFFF );
		int clipY = ( state[ 1 ] & 0xFFFF );
		int clipW = ( state[ 2 ] & 0xFFFF );
		int clipH = ( state[ 3 ] & 0xFFFF );

		int x = ( state[ 4 ] & 0xFFFF );
		int y = ( state[ 5 ] & 0xFFFF );

		int align = ( state[ 6 ] & 0xFFFF );
		int pace = ( state[ 7 ] & 0xFFFF );
		int type = ( state[ 8 ] & 0xFFFF );
		int pauseTicks = ( state[ 11 ] & 0xFFFF );
		int startLine = ( state[ 12 ] & 0xFFFF );
		int contentWidth = ( state[ 13 ] & 0xFFFF );
		int contentHeight = ( state[ 14 ] & 0xFFFF );
		int lineCount = ( state[ 15 ] & 0xFFFF );

		
		int alignOffsetX = 0;
		int alignOffsetY = 0;
		
		if ( type == 1 )
		{
			// The delay counts down on every unpaused call, and scrolling starts once it has gone
			// below zero, where it stays.
			if ( ( pauseTicks == 0 ) && ( state[ 10 ] < 0 || state[ 10 ]-- < 0 ) )
			{
				// Horizontal scrolling runs only when content is wider than the clip; the offset
				// drops by pace per call and wraps: with contentWidth 100 and pace 2 it goes 0,
				// -2, ..., -92 and is then set to 90.
				if ( contentWidth > clipW )
				{
					state[ 9 ] -= pace;
					
					int remainingDistance = contentWidth;
					
					if ( state[ 9 ] < -( remainingDistance - 10 ) )
					{
						state[ 9 ] = ( short )( contentWidth - 10 );
					}
				}
			}					

			alignOffsetX = state[ 9 ];
		}
		else if ( type == 2 )
		{
			if ( ( pauseTicks == 0 ) && ( state[ 10 ] < 0 || state[ 10 ]-- < 0 ) )
			{
				if ( contentHeight > clipH )
				{
					state[ 9 ] -= pace;
					
					// Vertical scrolling runs past the content by half the clip height before
					// wrapping to just inside the clip bottom.
					int remainingDistance = contentHeight + clipH / 2;
					
					if ( state[ 9 ] < -( remainingDistance ) )
					{
						state[ 9 ] = ( short )( clipH - 10 );
					}
				}
			}					

			alignOffsetY = state[ 9 ];
		}
		
		if ( lineCount != 0 ) font2.drawCachedLayout( g, x + alignOffsetX, y + alignOffsetY, text, align, clipX, clipY, clipW, clipH, 0, startLine );
	}

	

	/**
	 * Returns bit 1 when lines lie above the first visible line and bit 2 when lines lie below,
	 * for vertical boxes only; any other case gives 0.
	 */
	public final static int computeFlags( int id )
	{
		short[] layout = getLayout( id );
		if ( layout == null ) return 0;
		String text = ( String )texts.elementAt( id );
		TextRenderer font = ( TextRenderer )fonts.elementAt( id );
		short[][] cached = font.findCachedLayout( text );
		if ( cached == null ) return 0;

		int clipH = ( layout[ 3 ] & 0xFFFF );
		int type = ( layout[ 8 ] & 0xFFFF );
		int startLine = layout[ 12 ] & 0xFFFF;

		int flags = 0;
		
		if ( type == 2 )
		{
			// more lines above the visible ones
			if ( startLine > 0 ) flags |= 1;
			
			int lineCount2 = cached.length - 1;

			// first line from which the remaining lines fit in the clip height
			int lastBreak = lineCount2 - 1;
			int acc = 0;
			
			// Sums line heights up from the end while they stay under the clip height: five 10
			// pixel lines and clipH 25 give lastBreak 3.
			for ( int i2 = lineCount2 - 1; i2 >= 0; i2-- )
			{
				int lh = cached[ i2 + 1 ][ 1 ];
				acc += lh;
				
				if ( acc >= clipH ) break;
				lastBreak = i2;
			}
			
			// more lines below the visible ones
			if ( startLine < lastBreak )
			{
				flags |= 2;
			}						
		}
		return flags;
	}
	
	/**
	 * Only vertical boxes are paged, by rewriting their start line.
	 */
	public final static void scrollPage( int id, boolean scrollDown )
	{
		short[] layout = getLayout( id );
		if ( layout == null ) return;
		String text = ( String )texts.elementAt( id );
		TextRenderer font = ( TextRenderer )fonts.elementAt( id );
		short[][] cached = font.findCachedLayout( text );
		if ( cached == null ) return;
		
		int clipH = ( layout[ 3 ] & 0xFFFF );
		int type = ( layout[ 8 ] & 0xFFFF );
		int startLine = layout[ 12 ] & 0xFFFF;
		
		int lastBreak = startLine;
		
		if ( type == 2 )
		{
			if ( scrollDown )
			{
				// last line that still fits counting down from the start line
				int acc = 0;
				
				// Paging down makes the last line that fits below the current start become the new
				// first line: 10 pixel lines, clipH 25 and start 0 give 1.
				for ( int i = startLine; i < cached.length - 1; i++ )
				{
					int lh = cached[ i + 1 ][ 1 ];
					acc += lh;
					
					if ( acc >= clipH ) break;
					lastBreak = i;
				}
				int down = lastBreak;
				
				// first line of the last page
				acc = 0;
				int lineCount2 = cached.length - 1;
				
				lastBreak = lineCount2 - 1;
				
				for ( int i = lineCount2 - 1; i >= 0; i-- )
				{
					int lh = cached[ i + 1 ][ 1 ];
					acc += lh;
					
					if ( acc >= clipH ) break;
					lastBreak = i;
				}
				int up = lastBreak;
				
				// Never starts past the first line of the last page, so the final page stays full.
				lastBreak = Math.min( down, up );
			}
			else
			{						
				int acc = 0;
				
				// Paging up goes back as many lines as fit, ending on the lowest index that still
				// fits: from start 3 with 10 pixel lines and clipH 25, the new start is 2.
				for ( int i = startLine; i >= 0; i-- )
				{
					int lh = cached[ i + 1 ][ 1 ];
					acc += lh;
					
					if ( acc >= clipH ) break;
					lastBreak = i;
				}
			}
		
			layout[ 12 ] = ( short )lastBreak;
		}
	}
	
	
	
}
