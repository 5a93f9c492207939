/*
 * Loads a sprite from two resources named after the given file: a PNG image (optionally in the
 * palette variant held in paletteVariant) and a .bin file that readData parses into regions,
 * per-frame draw commands and per-sequence frame lists. setSequence picks a sequence, paint draws
 * currentFrame and then calls tick, and nextFrame advances frameIndex once the current frame's
 * delay has elapsed. drawSequence turns each draw command into a region blit through
 * drawTransformedImage, which uses DirectGraphics for flipped or rotated copies.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	/**
	 * Static and consumed by the next load: a value other than -1 selects that image variant and
	 * is then reset, so it applies to one sprite only.
	 */
	static public int paletteVariant = -1;
	
	public Image image;

	/**
	 * Four entries per region, read as unsigned bytes: x, y, width and height in the image.
	 */
	public short[] regions;

	// innehar data for hur varje sekvens ska ritas, lika som filen.

	public short[][] drawCommands;

	// hanterar data for hur aktiva sekvensen ska animeras, lika som filen.

	public byte[][] frameData;

	// antal frames per sekvens
	
	public byte[] frameCounts;


	public byte tickSequence;

	public byte frameTicks = 0, frameIndex = 0;

	public int currentFrame = 0;

	public boolean oneShot;
	
	public boolean finished;

	public byte sequence = -1;


	/**
	 * Does nothing when seq is already active, so calling it every frame with the same value does
	 * not restart the animation.
	 */
	public final void setSequence( int seq )
	{
		if ( sequence != seq )
		{
			tickSequence = ( byte )seq;
			frameTicks = 0;
			frameIndex = 0;
			currentFrame = getFrameId( seq, 0 );
			sequence = ( byte )seq;
			finished = false;
		}
	}

	

	public final void paint( Graphics g2, int x, int y )
	{
		if ( oneShot ) finished = true;
		drawSequence( g2, x, y, currentFrame );
		tick();
	}

	public final boolean tick()
	{
		nextFrame( tickSequence );
		
		return finished;
	}

	/**
	 * The frame stays until frameTicks reaches its delay byte: with delay 3, the first two calls
	 * return early and the third moves on, so each frame lasts delay calls; a delay of 0 or below
	 * advances on every call.
	 */
	public final void nextFrame( byte groupIndex )
	{
		finished = false;
		
		++frameTicks;

		// delay in ticks
		
		int delay = frameData[ groupIndex ][ ( frameIndex << 1 ) + 1 ];
		
		if ( frameTicks < delay )
		{
			return;
		}
		
		// nasta frame in sekvens
		++frameIndex;

		// borja om och markera sekvensen som fardig

		if ( frameIndex > frameCounts[ groupIndex ] - 1 )
		{
			frameIndex = 0;
			finished = true;
		}
		
		currentFrame = getFrameId( groupIndex, frameIndex );

		frameTicks = 0;
	}


	// konstruktor

	public Sprite( String fileName )
	{
		load( fileName );
	}

	/**
	 * Reads big-endian data in a fixed order (region count and regions, frame count and draw
	 * commands, sequence count and frame pairs); any read failure is caught and ignored, leaving
	 * later arrays as they were.
	 */
	public final void readData( DataInputStream dis )
	{
		try
		{

		int totalRegionCount = 0;		

		// lokal skapning
	
		totalRegionCount = dis.readUnsignedShort();

		// instantiera
	
		regions = new short[ totalRegionCount * 4 ];
		
		// fortsatt lassekvens
		
		int i = 0, j = 0;
		
		for ( i = 0; i < totalRegionCount; i++ )
		{
			regions[ ( i << 2 ) + 0 ] = ( short )( dis.readByte() & 0xFF );
			regions[ ( i << 2 ) + 1 ] = ( short )( dis.readByte() & 0xFF );
			regions[ ( i << 2 ) + 2 ] = ( short )( dis.readByte() & 0xFF );
			regions[ ( i << 2 ) + 3 ] = ( short )( dis.readByte() & 0xFF );
		}
		
		int totalRotFlipCount = 0;
	
		// lokal skapning
	
		totalRotFlipCount = dis.readUnsignedShort();

		// instantiera
	
		drawCommands = new short[ totalRotFlipCount ][];
		frameData = new byte[ totalRotFlipCount ][];

		// fortsatt lassekvens
		
		for ( i = 0; i < totalRotFlipCount; i++ )
		{
			int rotFlipCount = 0;
			
			// lokal skapning
	
			rotFlipCount = dis.readUnsignedByte();

			// instantiera
	
			drawCommands[ i ] = new short[ rotFlipCount * 4 ];

			// fortsatt lassekvens

			for ( j = 0; j < drawCommands[ i ].length; j++ )
			{
				drawCommands[ i ][ j ] = dis.readShort();
			}
		}

		int totalGroupCount = 0;		

		// lokal skapning
	
		totalGroupCount = dis.readUnsignedShort();

		// instantiera
	
		frameCounts = new byte[ totalGroupCount ];
		frameData = new byte[ totalGroupCount ][];
		
		// fortsatt lassekvens
		
		int group;

		int delayCount = 0;
		
		
		for ( group = 0; group < totalGroupCount; group++ )
		{
			
			// las antalet frames
			
			delayCount = dis.readUnsignedByte();
	
			frameCounts[ group ] = ( byte )delayCount;
			// Each frame is a byte pair, frame id then delay, which is the layout getFrameId and
			// nextFrame index into.
			frameData[ group ] = new byte[ delayCount * 2 ];
			
			// las in data
			
			dis.read( frameData[ group ], 0, delayCount * 2 );
		}	
		
		}
		catch ( Exception e )
		{
		}		
	}	

	public final void load( String fileName )
	{
		try
		{
		if ( paletteVariant != -1 )
		{
			image = ResourceLoader.loadImageVariant( "/" + fileName + ".png", paletteVariant );
			paletteVariant = -1;
		}
		else
		{
			image = ResourceLoader.loadImageVariant( "/" + fileName + ".png", -1 );
		}
		
		ByteArrayInputStream bais = new ByteArrayInputStream( ResourceLoader.loadResource( "/" + fileName + ".bin" ) );
		DataInputStream dis = new DataInputStream( bais );
		
		// regions, draw commands and animation sequences
		
		readData( dis );
		}
		catch ( Exception e )
		{
		}		
	}

	

	public final int getFrameId( int group, int frameNum )
	{
		// index into drawCommands for the given frame of a sequence, or -1

		if ( ( group < 0 ) || ( group >= frameCounts.length ) ) return -1;
		if ( ( frameNum < 0 ) || ( frameNum >= frameCounts[ group ] ) ) return -1;
		
		// The frame id is read unsigned, so ids 0 to 255 can be addressed.
		return frameData[ group ][ frameNum << 1 ] & 0xFF;		
	}
	
	public final void drawSequence( Graphics g, int x, int y, int frameId )
	{
        try
        {
		int flip = 0, flp = 0;
		int rx = 0, ry = 0, rw = 0, rh = 0, ox = 0, oy = 0;

		boolean hflip = false, vflip = false;

		Image flippedCache = image;

		// A frameId of -1 from getFrameId makes this access throw, and the catch below then draws
		// nothing.
		for ( int i2 = 0; i2 < drawCommands[ frameId ].length; i2 += 4 )
		{
		
		flp = drawCommands[ frameId ][ i2 + 0 ] & 0xFFFF;

		int j = flp << 2;
		rx = ( int )( regions[ j + 0 ] );
		ry = ( int )( regions[ j + 1 ] );
		rw = ( int )( regions[ j + 2 ] );
		rh = ( int )( regions[ j + 3 ] );

		flip = drawCommands[ frameId ][ i2 + 1 ] & 0xFF;
		
		hflip = ( ( flip & 1 ) != 0 );
		vflip = ( ( flip & 2 ) != 0 );

		// X Y justerade mha spegling

		ox = x + ( int )drawCommands[ frameId ][ i2 + 2 ];
		oy = y + ( int )drawCommands[ frameId ][ i2 + 3 ];
		
		// A flipped part is anchored at its right or bottom edge: an x offset of 10 with width 16
		// and hflip gives ox = x - 6.
		if ( hflip ) ox -= rw;
		if ( vflip ) oy -= rh;

		int res = 6;

		// Codes for drawTransformedImage: 6 draws plain, 4 and 5 flip, and 2 rotates by 180, which
		// equals flipping both ways.
		if ( !hflip && !vflip ) res = 6;
		if ( hflip && !vflip ) res = 4;
		if ( !hflip && vflip ) res = 5;
		if ( hflip && vflip ) res = 2;

		drawTransformedImage( ox, oy, rw, rh, rx, ry, res, flippedCache, g, Graphics.TOP | Graphics.LEFT );

		}
        }
        catch ( Exception e )
        {
        }
	}

	/**
	 * Draws the tw by th region at tx, ty by clipping to the destination rectangle and drawing the
	 * whole image shifted so the region lands at x, y; the clip is then reset to a fixed rectangle
	 * at the origin, not to the caller's clip.
	 */
	public final static void drawTransformedImage( int x, int y, int tw, int th, int tx, int ty, int tt, Image image, Graphics g, int anchor )
	{
		if ( image == null ) return;
		if ( g == null ) return;

		DirectGraphics drc = null;
		drc = DirectUtils.getDirectGraphics( g );

		int rot = 1;

		int rx = tx;
		int ry = ty;

		// Under a transform the region moves inside the transformed image, so its corner is
		// recomputed: with a 64 pixel wide image, tx 8 and tw 16, a horizontal flip gives rx = 64
		// - 8 - 16 = 40.
		switch ( tt )
		{
		case 0: break;
		case 1:
			rot = 90;
			rx = ty;
			ry = image.getWidth() - tx - tw;

			break;
		case 2:
			rot = 180;
			rx = image.getWidth() - tx - tw;
			ry = image.getHeight() - ty - th;
			break;
		case 3:
			rot = 270;
			rx = image.getHeight() - ty - th;
			ry = tx;
			break;
		case 4:
			// horizontal flip
			rot = 8192;
			rx = image.getWidth() - tx - tw;
			break;
		case 5:
			// vertical flip
			rot = 16384;
			ry = image.getHeight() - ty - th;
			break;
		}
		
		if ( tt > 5 )
		{
			g.setClip( x, y, tw, th );
			g.drawImage( image, x - rx, y - ry, anchor );
		}
		else
		{
			g.setClip( x, y, tw, th );
			drc.drawImage( image, x - rx, y - ry, anchor, rot );
		}
		
		g.setClip( 0, 0, 176, 208 );
	}

	
	/**
	 * Uses its own rot codes, unlike drawTransformedImage: 2 and 4 flip, 3 is 180, 5 is 90, 6 is
	 * 270, and any other value draws the region untransformed with plain Graphics.
	 */
	public final static void drawAnchoredImage( Graphics g, Image image, int tx, int ty, int tw, int th, int rot, int x, int y, int imgAnchor )
	{
		// Anchor offsets use the whole image's size, not the region's.
		switch ( imgAnchor )
		{
			case Graphics.VCENTER | Graphics.LEFT: y -= image.getHeight() / 2; break;
			case Graphics.VCENTER | Graphics.RIGHT: x -= image.getWidth(); y -= image.getHeight() / 2; break;
			case Graphics.TOP | Graphics.RIGHT: x -= image.getWidth(); break;
			case Graphics.BOTTOM | Graphics.RIGHT: x -= image.getWidth(); y -= image.getHeight(); break;
		}
		
		if ( image == null ) return;
		if ( g == null ) return;

		DirectGraphics drc = DirectUtils.getDirectGraphics( g );

		int rxf = tx;
		int ryf = ty;
		int rotf = 1;

		boolean moved = false;
		
		switch ( rot )
		{
		case 2:
			// horizontal flip
			rotf = 8192;
			rxf = image.getWidth() - tx - tw;
			moved = true;
			break;
		case 3:
			rotf = 180;
			rxf = image.getWidth() - tx - tw;
			ryf = image.getHeight() - ty - th;
			moved = true;
			break;
		case 4:
			// vertical flip
			rotf = 16384;
			ryf = image.getHeight() - ty - th;
			moved = true;
			break;
		case 5:
			rotf = 90;
			rxf = ty;
			ryf = image.getWidth() - tx - tw;
			moved = true;
			break;
		case 6:
			rotf = 270;
			rxf = image.getHeight() - ty - th;
			ryf = tx;
			moved = true;
			break;
		}

		if ( !moved )
		{
			g.setClip( x, y, tw, th );
			g.drawImage( image, x - rxf, y - ryf, 0 );
		}
		else
		{
			g.setClip( x, y, tw, th );
			drc.drawImage( image, x - rxf, y - ryf, 0, rotf );
		}


		g.setClip( 0, 0, 176, 208 );
	}
}
