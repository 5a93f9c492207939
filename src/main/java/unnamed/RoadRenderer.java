/*
 * Draws a pseudo-3D road on a 176x208 screen. Each frame render() copies the player's camera state
 * and builds a view matrix. It then refreshes the queues of ground sections, sprites and racers
 * between the camera position and one sectionLength ahead, and projects track nodes into screen
 * bands. drawScene paints those bands from far to near, slotting sprites and racers in between.
 * loadTrack must run before render: it reads config values, builds the color gradient, takes the
 * road segment rows from Level and prepares the ground strips. Much state is static and shared
 * with the static helpers, and positions are fixed point with 20 fractional bits, wrapped modulo
 * the track length.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 道路渲染器
public final class RoadRenderer
{
   private int                baseAngle            = 45;
   public TrackData           track;
   public static RoadRenderer instance;
   public static int          clipBottom           = 208;
   public static int          centerOffset         = 43;
   private static long        viewAngle            = 45L;
   /**
    * Vertical projection factor derived from viewAngle through FixedMath.tan; projectY multiplies
    * by it after dropping 10 bits from each operand.
    */
   public static final long   projectionScaleY     = 114349209288704L
                                                      / FixedMath
                                                            .tan( ( 3294198L * RoadRenderer.viewAngle ) / 360L );
   /**
    * The horizontal factor is the vertical one scaled by 88/104, the ratio of half screen width to
    * half screen height, matching the centers 88 and 104 used by projectX and projectY.
    */
   public static final long   projectionScaleX     = ( RoadRenderer.projectionScaleY / 104L )
                                                      * 88L;
   private static int         sectionUnits         = 15;
   /**
    * View depth: 100 * 15 = 1500 units shifted into 20-bit fixed point, i.e. 1572864000; render
    * sets farPos this far past the camera.
    */
   public static final long   sectionLength        = 100L * RoadRenderer.sectionUnits << 20;
   public static long         halfSection          = RoadRenderer.sectionLength >> 4;
   public static long         tileStep             = RoadRenderer.sectionLength * 2L / 72L;
   public Racer               player;
   public Racer[]             vehicles;
   public int                 backgroundColor;
   /**
    * Models indexed by sprite type, taken from column 2 of a road segment row; spawnSprites hands
    * the entry to a pooled ModelInstance.
    */
   public static Model[]      spriteTable          = new Model[255];
   /**
    * Queue of long[5] ground sections {x, y, z, parity, trackPos}. addSections appends them at
    * nextSectionPos and removeOldSections drops leading ones behind the threshold it is given.
    */
   public static ObjectList   renderList           = new ObjectList();
   private int                slicePointer         = 0;
   /**
    * Track position of the next ground section addSections will append; it advances by 140 << 20
    * per section, modulo trackLength.
    */
   public static long         nextSectionPos;
   /**
    * Segment type that spawnSprites skips; updateSignal sets it to signalValue during the active
    * laps and to -1 otherwise.
    */
   public static int          activeSign;
   public static int          signalValue;
   public static int          activationLevel;
   public Racer[]             sortedVehicles;
   public int                 colorIndex;
   public int[]               gradientColors;
   private static boolean     hasSecondRoad;
   private long               cameraPos;
   public long                farPos;
   public Layout              viewTransform        = new Layout();
   private Vec3               cameraPoint          = new Vec3();
   /**
    * addSections spaces sections 146800640 (140 << 20) apart, so this is 1572864000 / 146800640 =
    * 10 after truncation; it also sizes gradientColors and caps colorIndex in drawBand.
    */
   public static final int    sliceCount           = (int) ( RoadRenderer.sectionLength / 146800640L );
   /**
    * Replaced in loadTrack by camH from /camera.cfg times 1 << 20.
    */
   public static long         cameraHeight         = ( 45L << 20 );
   public static long         cameraBack           = 239674514L;
   private int                parityCounter;
   public static int[]        palette1             = null;
   public static int[]        wobbleOffsets        = null;
   public static int[]        bandY                = null;
   public static int[]        tileCounts           = null;
   public static int          roadCount            = 1;
   public static Image[]      groundImages         = null;
   public static int          roadType             = 1;
   public int                 skyColor             = 0xffffff;
   private Vec3               tmpPointA            = new Vec3();
   private Vec3               tmpPointB            = new Vec3();
   private static Vec2        scratch              = new Vec2();
   public int[]               drawOrder;
   public static int          currentSegment;
   /**
    * Rows copied from Level.roadSegmentList. [0] is the track position and [1] the lateral offset,
    * both in whole units and shifted left by 20 when used; [2] is the sprite type or -1, and [3]
    * the side and mirror code read by spawnSprites.
    */
   public static int[][]      roadSegments         = new int[][] {
         {} };
   /**
    * Sprites in the order spawnSprites met them along roadSegments, with racers merged in by
    * insertVehicles each frame; drawScene reads it starting from the last entry.
    */
   public static ObjectList   pendingSprites;
   public static Random       random               = new Random();
   public boolean             needsBackground;
   private static Vec2        cameraDir            = new Vec2();
   private static Vec3        cameraOffset         = new Vec3();
   private static int         cameraSegment;
   private static long        cameraSpeed;
   public int                 minModelY            = 999;
   /**
    * Pool used round-robin through spriteIndex, which wraps modulo 32, so slot k is handed out
    * again 32 spawns after it was last used.
    */
   private static ModelInstance[] spritePool       = new ModelInstance[32];
   public static int          spriteIndex;
   /**
    * Per renderList entry: projected screen row and parity, filled by computeScreenPositions at
    * the same index; its 48 rows bound how many queued sections can be projected.
    */
   public int[][]             segmentScreen        = new int[48][2];
   public int                 segmentTop;
   public static Vec3         tmpVector            = new Vec3();
   private int                startSegment         = 0;
   private int                endSegment           = -1;
   public Vec3                sweepPoint           = new Vec3();
   /**
    * One row per point projected by computeBands: [0] left edge x, [1] screen row, [2] right edge
    * x, [3] center x, as written by projectBand.
    */
   private int[][]            bandProjection       = new int[96][4];
   private int                bandCount;
   /**
    * Pre-scaled two-row ground strips per parity row. The index is a pixel width, and entries
    * 4..239 hold the strip scaled to that width rounded down to a multiple of 4.
    */
   private Image[][]          groundStrips         = new Image[2][240];
   /**
    * Single pixel row used by drawBand when a road half is wider than the strip table; built at
    * the end of loadGroundImages.
    */
   private int[]              horizonRow;
   public static int          lineWidth;
   /**
    * Output of resampleRow; lineWidth holds how many entries are valid, at most 176.
    */
   public static int[]        scanlineBuffer       = new int[176];
   /**
    * Set by loadTrack only when gameMode is 0; enables the fill work in drawSegmentBackground.
    */
   public static boolean      lowDetail;
   public static int          clipTop              = 0;
   /**
    * Edges and horizon remembered from the previous lowDetail drawSegmentBackground call; a
    * prevRight of 0 means nothing has been recorded yet.
    */
   public static int          prevLeft;
   public static int          prevRight;
   public static int          prevHorizon;

   /**
    * Registers this object as the shared instance and empties spriteTable and renderList after
    * clearing the Model and Sprite2 caches, so references from a previous track are dropped before
    * System.gc runs.
    */
   public final void initialize()
   {
      RoadRenderer.instance = this;
      RoadRenderer.spriteTable = new Model[255];
      Model.clearCache();
      Sprite2.clearCache();
      RoadRenderer.renderList = new ObjectList();
      System.gc();
   }

   public final void loadTrack( TrackData track, Racer[] vehicles, PackedConfig config,
                                RaceScene race )
   {
      // Starts a fresh section queue. nextSectionPos is not reset here, so addSections resumes
      // from whatever value it holds.
      RoadRenderer.renderList = new ObjectList();
      if ( GameScreen2.gameMode == 0 )
         RoadRenderer.lowDetail = true;
      else
         RoadRenderer.lowDetail = false;
      // Camera values in the file are whole units; multiplying by 1048576 puts them in the 20-bit
      // fixed point the projection uses.
      PackedConfig camConfig = new PackedConfig( "/camera.cfg" );
      RoadRenderer.centerOffset = camConfig.getInt( "cenOff" );
      RoadRenderer.cameraBack = camConfig.getInt( "camBack" ) * 1048576L;
      RoadRenderer.cameraHeight = camConfig.getInt( "camH" ) * 1048576L;
      RoadRenderer.signalValue = config.getInt( "es" );
      RoadRenderer.activeSign = -1;
      RoadRenderer.activationLevel = race.rankingMode;
      ModelInstance.resetPools();
      // Road bottom row: 208 less titleHeight plus hudOffset. With a title of 20 and an offset of
      // 8 it is 196, and drawBand stops there.
      RoadRenderer.clipBottom = 208;
      RoadRenderer.clipBottom -= GameScreen2.titleHeight - RaceScene.hudOffset;
      // The pool must be filled before spawnSprites configures slots; releaseResources leaves it
      // full of nulls.
      for ( int i = 0; i < RoadRenderer.spritePool.length; i++ )
      {
         RoadRenderer.spritePool[i] = new ModelInstance();
      }
      // drawOrder starts as the identity and sortVehicles re-sorts it every frame. The player is
      // the vehicle with role 0, the last one if several match.
      this.drawOrder = new int[vehicles.length];
      for ( int i = 0; i < vehicles.length; i++ )
      {
         if ( vehicles[i].role == 0 )
            this.player = vehicles[i];
         this.drawOrder[i] = i;
      }
      this.sortedVehicles = new Racer[vehicles.length];
      int color1 = config.getInt( "Color1" );
      int color0 = config.getInt( "Color0" );
      this.gradientColors = new int[RoadRenderer.sliceCount];
      System.out.println( "  SHADOWFOOLOR     " + RoadRenderer.sliceCount );
      // Gradient from Color0 at index 0 to Color1 at the last index. With sliceCount 10 the
      // denominator is 9, so index 3 is three ninths Color1.
      for ( int i = 0; i < this.gradientColors.length; i++ )
      {
         this.gradientColors[i] = RoadRenderer.blendColor( color1, color0, i,
               RoadRenderer.sliceCount - 1 );
      }
      this.backgroundColor = config.getInt( "BColor" );
      this.skyColor = config.getInt( "skyColor" );
      // Any exception while copying segments or building ground strips is swallowed, leaving the
      // remaining fields as they were.
      try
      {
         this.vehicles = vehicles;
         this.track = track;
         RoadRenderer.pendingSprites = new ObjectList();
         RoadRenderer.roadSegments = new int[Level.roadSegmentList.size()][];
         // The scan runs from the last row down, so the final assignment leaves currentSegment at
         // the lowest row whose position satisfies isAhead against nextSectionPos.
         for ( int i = RoadRenderer.roadSegments.length - 1; i >= 0; i-- )
         {
            RoadRenderer.roadSegments[i] = (int[]) Level.roadSegmentList.elementAt( i );
            if ( track.isAhead( RoadRenderer.roadSegments[i][0] * 1048576L,
                  RoadRenderer.nextSectionPos ) )
               RoadRenderer.currentSegment = i;
         }
         // The rows now live only in roadSegments; the source list is emptied so Level no longer
         // holds them.
         Level.roadSegmentList.removeAllElements();
         System.gc();
         loadGroundImages( config.getInt( "roadIDA" ), config.getInt( "roadIDB" ) );
      }
      catch ( Exception ex )
      {
      }
      System.gc();
   }

   /**
    * Builds groundStrips from the ground images named by the two road ids and derives horizonRow
    * from the last two-row window drawn. Equal ids make side 1 share side 0 and clear
    * hasSecondRoad, which turns off the section queue and the strip alternation in
    * updateSpriteLists and drawBand.
    */
   private void loadGroundImages( int roadIdA, int roadIdB )
   {
      RoadRenderer.hasSecondRoad = true;
      this.groundStrips = new Image[2][240];
      Image image = null;
      try
      {
         int roadId = roadIdA;
         for ( int side = 0; side < 2; side++ )
         {
            if ( side == 1 )
            {
               if ( roadIdA == roadIdB )
               {
                  RoadRenderer.hasSecondRoad = false;
                  this.groundStrips[1] = this.groundStrips[0];
                  break;
               }
               roadId = roadIdB;
            }
            Image groundImage = ResourceLoader.loadImage( "ground" + roadId );
            int width = groundImage.getWidth();
            int height = groundImage.getHeight();
            image = Image.createImage( width, 2 );
            Graphics graphics = image.getGraphics();
            // scale is height/60 in 8.8 fixed point, so strip step s starts at row s * height /
            // 60; for a 120-row image, step 10 starts at row 20.
            int scale = ( height << 8 ) / 60;
            int step = 0;
            for ( int y = 1; y < 237; y++ )
            {
               // For positive y, (y + 4) % 4 equals y % 4, so strips are made at widths 4, 8, ...,
               // 236 (59 strips, steps 0 to 58), and each is copied into the next three slots.
               if ( ( y + 4 ) % 4 == 0 )
               {
                  int offset = ( step * scale ) >> 8;
                  graphics.setClip( 0, 0, width, 2 );
                  // Drawing the source shifted up by offset copies rows offset and offset + 1 into
                  // the two-row work image, so wider strips take rows further down the image.
                  graphics.drawImage( groundImage, 0, -offset, 0 );
                  this.groundStrips[side][y] = ImageUtil.resize( image, y, 2, 0 );
                  for ( int k = 1; k < 4; k++ )
                     this.groundStrips[side][y + k] = this.groundStrips[side][y];
                  step++;
               }
            }
         }
         // combined is one row tall and twice the strip width. It holds the work image as the last
         // step left it, then a copy drawn with transform 2 to its right; its pixels become
         // horizonRow.
         Image combined = Image.createImage( image.getWidth() * 2, 1 );
         Graphics combinedGraphics = combined.getGraphics();
         combinedGraphics.drawImage( image, 0, 0, 0 );
         Sprite.drawAnchoredImage( combinedGraphics, image, 0, 0, image.getWidth(),
               image.getHeight(), 2, image.getWidth(), 0, 0 );
         this.horizonRow = ImageUtil.getPixels( combined );
         System.gc();
      }
      catch ( Exception err )
      {
         err.printStackTrace();
      }
      System.gc();
   }

   /**
    * Stores a loaded image only when the groundImages array has already been allocated; a failed
    * load leaves the slot unchanged.
    */
   public static final void loadGroundImage( String name, int index )
   {
      if ( RoadRenderer.groundImages != null )
      {
         try
         {
            Image image = ResourceLoader.loadImage( "/" + name + ".png" );
            RoadRenderer.groundImages[index] = image;
         }
         catch ( Exception ex )
         {
         }
      }
   }

   /**
    * Paints the backdrop above row bottom: a plain skyColor fill for roadType 49 in gameMode 0,
    * otherwise backgroundColor plus rows of groundImages[0] tiled across the screen and shifted
    * with the camera heading. Leaves the clip at width 176.
    */
   private void drawSky( Graphics graphics, int width, int height, int bottom )
   {
      graphics.setColor( this.backgroundColor );
      graphics.setClip( 0, 0, width, bottom );
      graphics.fillRect( 0, 0, width, bottom );
      graphics.setClip( 0, 0, width, height );
      if ( RoadRenderer.roadType == 49 && GameScreen2.gameMode == 0 )
      {
         graphics.setColor( this.skyColor );
         graphics.fillRect( 0, 0, width, bottom );
         return;
      }
      // The clip was just set to (0, 0, width, height), so these read back 0, 0, width and height.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipW = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      long period = 6588396L;
      int[] bands = RoadRenderer.bandY;
      int[] wobble = RoadRenderer.wobbleOffsets;
      Image image = RoadRenderer.groundImages[0];
      int imageWidth = image.getWidth();
      // Heading angle of the player's camera direction; each band scrolls in proportion to it.
      long angle = FixedMath.atan2( this.player.camBodyA.y, this.player.camBodyA.x );
      for ( int j = 0; j < bands.length; j++ )
      {
         // wobble[j] / 100 is integer division: a value of 250 scales the angle by 2, and anything
         // below 100 leaves the band still.
         long shift = -angle * ( wobble[j] / 100 );
         // The double modulo keeps wrapped in [0, period) even for a negative shift, so startX is
         // never negative.
         long wrapped = ( shift % period + period ) % period;
         int startX = clipX + (int) ( ( wrapped * imageWidth ) / period );
         int startOffset = startX % imageWidth;
         // Tiles start at or left of x = 0 and repeat every imageWidth until column 176 is
         // covered.
         for ( int x = -startOffset; x < 176; x += imageWidth )
         {
            graphics.drawImage( image, x, bands[j], Graphics.LEFT | Graphics.VCENTER );
         }
      }
      graphics.setClip( clipX, clipY, 176, clipHeight );
   }

   /**
    * Returns the track direction at distance in the shared tmpPointA and stores the matching track
    * point in cameraPoint. sampleDirection must run first because samplePoint is read after it,
    * and both vectors are overwritten by the next call.
    */
   public final Vec3 getCameraPoint( long distance )
   {
      this.tmpPointA.copyFrom( this.track.sampleDirection( distance, 104857600L ) );
      this.cameraPoint.copyFrom( this.track.samplePoint );
      return this.tmpPointA;
   }

   /**
    * Moves the track point at distance sideways by offset. (z, -x) is the direction turned a
    * quarter turn in the XZ plane; it is scaled to length offset and subtracted. The result is the
    * shared tmpPointB.
    */
   public final Vec3 getRelativePoint( long distance, long offset )
   {
      Vec3 point = getCameraPoint( distance );
      RoadRenderer.scratch.set( point.z, -point.x );
      RoadRenderer.scratch.setLength( offset );
      this.tmpPointB.set( this.cameraPoint.x - RoadRenderer.scratch.x, this.cameraPoint.y,
            this.cameraPoint.z - RoadRenderer.scratch.y );
      return this.tmpPointB;
   }

   /**
    * Same as getRelativePoint, but it samples at distance + extra and raises the point by
    * heightOffset.
    */
   public final Vec3 getRelativePointOffset( long distance, long offset, long heightOffset,
                                             long extra )
   {
      Vec3 point = getCameraPoint( distance + extra );
      RoadRenderer.scratch.set( point.z, -point.x );
      RoadRenderer.scratch.setLength( offset );
      this.tmpPointB.set( this.cameraPoint.x - RoadRenderer.scratch.x,
            this.cameraPoint.y + heightOffset, this.cameraPoint.z - RoadRenderer.scratch.y );
      return this.tmpPointB;
   }

   /**
    * Exchange sort of drawOrder by each vehicle's position2. A vehicle for which isAhead(farPos,
    * pos) holds goes before one for which it does not. Among two such vehicles, B goes before A
    * when isAhead(posB, posA). insertVehicles relies on this order when merging racers into
    * pendingSprites.
    */
   public final void sortVehicles()
   {
      for ( int i = 0; i < this.drawOrder.length; i++ )
      {
         for ( int j = i + 1; j < this.drawOrder.length; j++ )
         {
            int idxA = this.drawOrder[i];
            int idxB = this.drawOrder[j];
            long posA = this.vehicles[idxA].position2;
            long posB = this.vehicles[idxB].position2;
            boolean aheadA = this.track.isAhead( this.farPos, posA );
            boolean aheadB = this.track.isAhead( this.farPos, posB );
            int swap = 0;
            if ( aheadA && aheadB )
            {
               if ( this.track.isAhead( posB, posA ) )
                  swap = 1;
            }
            else if ( aheadB && !aheadA )
            {
               swap = 1;
            }
            if ( swap != 0 )
            {
               this.drawOrder[i] = idxB;
               this.drawOrder[j] = idxA;
            }
         }
      }
   }

   /**
    * Folds a negative draw to positive and takes it modulo the range size; for min 58 and max 88
    * the result is the draw mod 31 plus 58.
    */
   public static final int randomRange( int min, int max )
   {
      int nextInt;
      if ( ( nextInt = RoadRenderer.random.nextInt() ) < 0 )
         nextInt = -nextInt;
      return nextInt % ( max + 1 - min ) + min;
   }

   /**
    * Perspective divide: view-space x times projectionScaleX over depth z, with 10 bits dropped
    * from each factor so the product stays in a long. A point with x = 0 lands on column 88, and
    * negative x lands to its right. z must not be 0; projectBand clamps it first.
    */
   public final int projectX( Vec3 point )
   {
      return (int) ( ( ( -point.x >> 10 )
            * ( RoadRenderer.projectionScaleX >> 10 ) / point.z ) + 88L );
   }

   /**
    * Same projection for rows: y = 0 maps to row 104 + centerOffset, and positive y moves up the
    * screen.
    */
   public final int projectY( Vec3 point )
   {
      return (int) ( ( ( -point.y >> 10 )
            * ( RoadRenderer.projectionScaleY >> 10 ) / point.z ) + ( 208 / 2 )
            + RoadRenderer.centerOffset );
   }

   /**
    * Drops track images, segments, caches and queues and releases every vehicle. spritePool is
    * left as 32 nulls, so loadTrack must refill it before the next render.
    */
   public final void releaseResources()
   {
      this.groundStrips = null;
      RoadRenderer.roadSegments = null;
      System.out.println( "   clean  Res!!!" );
      RoadRenderer.spriteTable = new Model[255];
      Sprite2.clearCache();
      Model.clearCache();
      RoadRenderer.pendingSprites = new ObjectList();
      RoadRenderer.renderList = new ObjectList();
      RoadRenderer.groundImages = null;
      RoadRenderer.spritePool = new ModelInstance[32];
      for ( int i = 0; i < RoadRenderer.spriteTable.length; i++ )
      {
         RoadRenderer.spriteTable[i] = null;
      }
      for ( int i = 0; i < this.vehicles.length; i++ )
      {
         this.vehicles[i].release();
      }
      System.gc();
   }

   /**
    * Snapshots the player's camera fields into static state read during this frame by
    * buildViewMatrix, addSections, computeBands and drawScene.
    */
   private void updateCamera()
   {
      RoadRenderer.cameraDir.set( this.player.camBodyA.x, this.player.camBodyA.y );
      RoadRenderer.cameraOffset.copyFrom( this.player.camView );
      RoadRenderer.cameraSegment = this.player.camSegment;
      RoadRenderer.cameraSpeed = this.player.camDist;
   }

   /**
    * Builds a world-to-view transform: a rotation about the vertical axis taken from the 2D
    * heading dir, in 20-bit fixed point and treated as unit length, then a move of origin to zero.
    * Row 0 is (dir.y, 0, -dir.x) and row 2 is (dir.x, 0, dir.y). The translation is minus the
    * rotated origin, shifted right 20 to undo the fixed-point product. For dir = (0, 1.0) the
    * rotation is the identity and the translation is just -origin.
    */
   public static final void buildViewMatrix( Layout layout, Vec2 dir, Vec3 origin )
   {
      layout.m00 = dir.y;
      layout.m01 = 0L;
      layout.m02 = -dir.x;
      layout.m03 = -( origin.x * layout.m00 + origin.z * layout.m02 ) >> 20;
      layout.m10 = 0L;
      layout.m11 = 0x100000L;
      layout.m12 = 0L;
      layout.m13 = -origin.y;
      layout.m20 = dir.x;
      layout.m21 = 0L;
      layout.m22 = dir.y;
      layout.m23 = -( origin.x * layout.m20 + origin.z * layout.m22 ) >> 20;
   }

   /**
    * Inverse of buildViewMatrix for a unit dir: the rotation is transposed and origin is added
    * back unrotated, mapping view space to world space.
    */
   public static final void buildInverseMatrix( Layout layout, Vec2 dir, Vec3 origin )
   {
      layout.m00 = dir.y;
      layout.m01 = 0L;
      layout.m02 = dir.x;
      layout.m03 = origin.x;
      layout.m10 = 0L;
      layout.m11 = 0x100000L;
      layout.m12 = 0L;
      layout.m13 = origin.y;
      layout.m20 = -dir.x;
      layout.m21 = 0L;
      layout.m22 = dir.y;
      layout.m23 = origin.z;
   }

   /**
    * Order matters. The camera snapshot feeds the view matrix, the matrix must exist before
    * updateSpriteLists projects sections, and the bands must be computed before drawScene paints
    * them.
    */
   public final void render( Graphics graphics )
   {
      updateCamera();
      // farPos is one sectionLength past the camera and wrapped, so the visible stretch may cross
      // the start line.
      this.cameraPos = wrapDistance( this.player.camTrackPos );
      this.farPos = wrapDistance( this.cameraPos + RoadRenderer.sectionLength );
      ModelInstance.maxDepth = 0L;
      buildViewMatrix( this.viewTransform, RoadRenderer.cameraDir, RoadRenderer.cameraOffset );
      updateSpriteLists( this.cameraPos, this.farPos );
      // Half the road width times 20 is the lateral distance projectBand uses for both road edges.
      computeBands( this.track.roadWidth / 2L * 20L, this.cameraPos, this.farPos,
            RoadRenderer.roadSegments );
      graphics.setClip( 0, 0, 176, 208 );
      drawScene( graphics );
      updateSignal();
      // Two random streaks are drawn per frame while nitro is on and the player has not crashed.
      if ( this.player.nitroOn && !this.player.crashed )
      {
         RoadRenderer.drawMarkers( graphics );
         RoadRenderer.drawMarkers( graphics );
      }
   }

   /**
    * During laps 1 up to activationLevel - 1, spawnSprites skips segments whose type equals
    * signalValue. Otherwise activeSign is -1, the value carried by rows without a sprite.
    */
   private void updateSignal()
   {
      if ( this.player.lap < RoadRenderer.activationLevel
            && this.player.lap >= 1 )
         RoadRenderer.activeSign = RoadRenderer.signalValue;
      else
         RoadRenderer.activeSign = -1;
   }

   /**
    * Draws one random pair of radial streaks through the clip center, from innerRadius to
    * outerRadius. With a 176x208 clip, innerRadius falls in 58..88 and outerRadius in 88..138,
    * centered on (88, 104).
    */
   public static final void drawMarkers( Graphics graphics )
   {
      graphics.setColor( 0xebebeb );
      int innerRadius = randomRange( graphics.getClipWidth() / 3,
            graphics.getClipWidth() / 2 );
      int outerRadius = randomRange( graphics.getClipWidth() / 2,
            ( graphics.getClipHeight() / 3 ) * 2 );
      int centerX = graphics.getClipWidth() >> 1;
      int centerY = graphics.getClipHeight() >> 1;
      int angle;
      // Angles below 90 draw one diagonal pair, and angles above 90 draw the mirrored pair using
      // 180 - angle; exactly 90 draws nothing.
      if ( ( angle = randomRange( 0, 180 ) ) < 90 )
      {
         long sinVal = FixedMath.sin( ( angle * 3294198L ) / 180L );
         long cosVal = FixedMath.cos( ( angle * 3294198L ) / 180L );
         graphics.drawLine(
               centerX - (int) ( ( (long) innerRadius * cosVal ) >> 20 ),
               centerY - (int) ( ( (long) innerRadius * sinVal ) >> 20 ),
               centerX - (int) ( ( (long) outerRadius * cosVal ) >> 20 ),
               centerY - (int) ( ( (long) outerRadius * sinVal ) >> 20 ) );
         graphics.drawLine(
               centerX + (int) ( ( (long) innerRadius * cosVal ) >> 20 ),
               centerY + (int) ( ( (long) innerRadius * sinVal ) >> 20 ),
               centerX + (int) ( ( (long) outerRadius * cosVal ) >> 20 ),
               centerY + (int) ( ( (long) outerRadius * sinVal ) >> 20 ) );
         return;
      }
      if ( angle > 90 )
      {
         long sinVal = FixedMath.sin( ( ( 180 - angle ) * 3294198L ) / 180L );
         long cosVal = FixedMath.cos( ( ( 180 - angle ) * 3294198L ) / 180L );
         graphics.drawLine(
               centerX + (int) ( ( (long) innerRadius * cosVal ) >> 20 ),
               centerY - (int) ( ( (long) innerRadius * sinVal ) >> 20 ),
               centerX + (int) ( ( (long) outerRadius * cosVal ) >> 20 ),
               centerY - (int) ( ( (long) outerRadius * sinVal ) >> 20 ) );
         graphics.drawLine(
               centerX - (int) ( ( (long) innerRadius * cosVal ) >> 20 ),
               centerY + (int) ( ( (long) innerRadius * sinVal ) >> 20 ),
               centerX - (int) ( ( (long) outerRadius * cosVal ) >> 20 ),
               centerY + (int) ( ( (long) outerRadius * sinVal ) >> 20 ) );
      }
   }

   /**
    * Paints bands from the far end (bandCount - 2) toward the camera. After each band, pending
    * entries from the end of pendingSprites whose position lies beyond that band's node are drawn.
    * They therefore cover the road from that node onward, and bands nearer than it cover them.
    */
   public final void drawScene( Graphics graphics )
   {
      this.needsBackground = true;
      int seg = this.bandCount - 2;
      int prevSeg = -1;
      int spriteIdx = RoadRenderer.pendingSprites.count - 1;
      this.colorIndex = 0;
      while ( seg >= 0 )
      {
         // seg is bumped back after drawing a sprite so the next entry is tested against the same
         // node; this check keeps that band from being painted twice.
         if ( seg != prevSeg )
         {
            drawBand( graphics, this.bandProjection[seg], this.bandProjection[seg + 1] );
         }
         prevSeg = seg;
         int trackIndex = ( this.startSegment + seg )
               % ( this.track.nodePositions.length - 1 );
         long trackPos = this.track.nodePositions[trackIndex];
         seg--;
         if ( spriteIdx < 0 )
            continue;
         Object entry;
         if ( ( entry = RoadRenderer.pendingSprites.get( spriteIdx ) ) instanceof Racer )
         {
            Racer racer;
            // The player stops the merge. spriteIdx is not advanced, so the player and every entry
            // below it in the list are drawn after the road by the loops below.
            if ( ( racer = (Racer) entry ) == this.player )
               continue;
            if ( this.track.isAhead( racer.position2, trackPos ) )
            {
               racer.paintPosition( graphics, this.cameraPos, RoadRenderer.cameraSpeed, this,
                     racer.facingLeft );
               spriteIdx--;
               seg++;
            }
            continue;
         }
         ModelInstance sprite = (ModelInstance) entry;
         if ( this.track.isAhead( sprite.trackPos, trackPos ) )
         {
            long rel;
            // The relative distance wraps across the start line: with trackLength 1000, a sprite
            // at 20 and the player at 980 give -960, which becomes 40.
            if ( ( rel = sprite.trackPos - this.player.position2 ) < -this.track.trackLength / 2L )
               rel = ( rel + this.track.trackLength ) % this.track.trackLength;
            sprite.draw( graphics, this.cameraPos, rel, RoadRenderer.cameraSpeed, null );
            spriteIdx--;
            seg++;
         }
      }
      // Entries not yet drawn are painted over every band. Sprites are drawn at once, while racers
      // are gathered and drawn last, in list order from the top index down.
      int sortedCount = 0;
      for ( int k = spriteIdx; k >= 0; k-- )
      {
         Object entry;
         if ( ( entry = RoadRenderer.pendingSprites.get( k ) ) instanceof Racer )
         {
            this.sortedVehicles[sortedCount] = (Racer) entry;
            sortedCount++;
         }
         else
         {
            ModelInstance sprite;
            long rel;
            if ( ( rel = ( sprite = (ModelInstance) entry ).trackPos - this.player.position2 ) < -this.track.trackLength / 2L )
               rel = ( rel + this.track.trackLength ) % this.track.trackLength;
            sprite.draw( graphics, this.cameraPos, rel, RoadRenderer.cameraSpeed, null );
         }
      }
      if ( sortedCount != 0 )
      {
         for ( int k = 0; k < sortedCount; k++ )
         {
            // The player is drawn through paint; other racers are drawn through paintPosition with
            // the camera position.
            if ( this.sortedVehicles[k] == this.player )
               this.sortedVehicles[k].paint( graphics, this );
            else
               this.sortedVehicles[k].paintPosition( graphics, this.cameraPos,
                     RoadRenderer.cameraSpeed, this, this.sortedVehicles[k].facingLeft );
         }
      }
   }

   /**
    * Finds the first section for which isAhead(position, threshold) holds and passes the indexes
    * before it to removeRange; idx stays at count when no section qualifies.
    */
   private void removeOldSections( long threshold, long limit )
   {
      int idx;
      for ( idx = 0; idx < RoadRenderer.renderList.count; idx++ )
      {
         long[] section = (long[]) RoadRenderer.renderList.get( idx );
         boolean passed;
         if ( passed = this.track.isAhead( section[4], threshold ) )
            break;
      }
      if ( idx != 0 )
         RoadRenderer.renderList.removeRange( 0, idx - 1 );
   }

   /**
    * Appends a section every 140 << 20 units while end lies ahead of nextSectionPos, wrapping the
    * position modulo trackLength. The parity bit alternates per section and later selects the
    * ground strip row, giving alternating bands of ground.
    */
   private void addSections( long start, long end )
   {
      for ( boolean more = this.track.isAhead( end, RoadRenderer.nextSectionPos ); more; more = this.track
            .isAhead( end, RoadRenderer.nextSectionPos ) )
      {
         Vec3 point = this.track.groundPoint( RoadRenderer.nextSectionPos,
               RoadRenderer.cameraSegment );
         long[] section = new long[] { point.x, point.y, point.z,
               this.parityCounter++ & 1, RoadRenderer.nextSectionPos };
         RoadRenderer.renderList.add( section );
         RoadRenderer.nextSectionPos = ( RoadRenderer.nextSectionPos + 146800640L )
               % this.track.trackLength;
      }
   }

   /**
    * Restarts sprite spawning at row index, with the pool index at 0 and an empty pending list.
    */
   public static final void resetSegment( int index )
   {
      RoadRenderer.currentSegment = index;
      RoadRenderer.spriteIndex = 0;
      RoadRenderer.pendingSprites = new ObjectList();
   }

   /**
    * Linear search of TrackData.specialIds; a null or empty table reports false.
    */
   public final boolean containsSpecialId( int id )
   {
      if ( TrackData.specialIds == null )
         return false;
      int count;
      if ( ( count = TrackData.specialIds.length ) == 0 )
         return false;
      for ( int i = 0; i < TrackData.specialIds.length; i++ )
      {
         if ( id == TrackData.specialIds[i] )
            return true;
      }
      return false;
   }

   /**
    * index goes through TrackData.spriteIds to reach the Model in spriteTable, so it is a position
    * in spriteIds rather than a sprite type.
    */
   public static final void setSpriteHidden( int index, boolean hidden )
   {
      RoadRenderer.spriteTable[TrackData.spriteIds[index]].hidden = hidden;
   }

   /**
    * Queues pooled sprites for each road segment row, from currentSegment on, whose position
    * (column 0 shifted left 20) end lies ahead of. Column 3 picks the side: 0, 1 and 11 place one
    * sprite at +offset, -1 and -11 place one at -offset, and 2 and 12 place one on each side. A
    * magnitude above 10 sets mirrored, and other codes add nothing. Rows of type activeSign are
    * skipped.
    */
   private void spawnSprites( long start, long end )
   {
      // currentSegment equal to the row count means every row was consumed; nothing spawns until
      // resetSegment moves it.
      if ( RoadRenderer.currentSegment == RoadRenderer.roadSegments.length )
         return;
      boolean more = this.track.isAhead( end,
            (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][0] << 20 );
      while ( more )
      {
         int type;
         if ( ( type = RoadRenderer.roadSegments[RoadRenderer.currentSegment][2] ) == RoadRenderer.activeSign )
         {
            RoadRenderer.currentSegment = ( RoadRenderer.currentSegment + 1 )
                  % RoadRenderer.roadSegments.length;
            more = this.track.isAhead( end,
                  (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][0] << 20 );
            continue;
         }
         if ( type != -1 )
         {
            boolean special = containsSpecialId( type );
            int code;
            boolean mirrored = Math.abs( code = RoadRenderer.roadSegments[RoadRenderer.currentSegment][3] ) > 10;
            switch ( code )
            {
               case 0 :
                  RoadRenderer.pendingSprites
                        .add( RoadRenderer.spritePool[RoadRenderer.spriteIndex]
                              .configure( RoadRenderer.spriteTable[type],
                                    (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][0] << 20,
                                    (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][1] << 20,
                                    this, mirrored, special ) );
                  RoadRenderer.spriteIndex = ( RoadRenderer.spriteIndex + 1 ) % 32;
                  break;
               case -11 :
               case -1 :
                  RoadRenderer.pendingSprites
                        .add( RoadRenderer.spritePool[RoadRenderer.spriteIndex]
                              .configure( RoadRenderer.spriteTable[type],
                                    (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][0] << 20,
                                    (long) -RoadRenderer.roadSegments[RoadRenderer.currentSegment][1] << 20,
                                    this, mirrored, special ) );
                  RoadRenderer.spriteIndex = ( RoadRenderer.spriteIndex + 1 ) % 32;
                  break;
               case 1 :
               case 11 :
                  RoadRenderer.pendingSprites
                        .add( RoadRenderer.spritePool[RoadRenderer.spriteIndex]
                              .configure( RoadRenderer.spriteTable[type],
                                    (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][0] << 20,
                                    (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][1] << 20,
                                    this, mirrored, special ) );
                  RoadRenderer.spriteIndex = ( RoadRenderer.spriteIndex + 1 ) % 32;
                  break;
               case 2 :
               case 12 :
                  RoadRenderer.pendingSprites
                        .add( RoadRenderer.spritePool[RoadRenderer.spriteIndex]
                              .configure( RoadRenderer.spriteTable[type],
                                    (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][0] << 20,
                                    (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][1] << 20,
                                    this, mirrored, special ) );
                  RoadRenderer.spriteIndex = ( RoadRenderer.spriteIndex + 1 ) % 32;
                  RoadRenderer.pendingSprites
                        .add( RoadRenderer.spritePool[RoadRenderer.spriteIndex]
                              .configure( RoadRenderer.spriteTable[type],
                                    (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][0] << 20,
                                    (long) -RoadRenderer.roadSegments[RoadRenderer.currentSegment][1] << 20,
                                    this, mirrored, special ) );
                  RoadRenderer.spriteIndex = ( RoadRenderer.spriteIndex + 1 ) % 32;
                  break;
            }
         }
         // Passing the last row ends the walk and leaves currentSegment at the row count, which
         // the guard at the top then catches.
         if ( ++RoadRenderer.currentSegment == RoadRenderer.roadSegments.length )
         {
            more = false;
            continue;
         }
         more = this.track.isAhead( end,
               (long) RoadRenderer.roadSegments[RoadRenderer.currentSegment][0] << 20 );
      }
   }

   /**
    * Transforms every queued section by viewTransform and records its screen row and parity at the
    * same index in segmentScreen. slicePointer starts at the last index, and drawBand moves it
    * toward 0 as rows increase.
    */
   private void computeScreenPositions( long start, long end )
   {
      this.segmentTop = RoadRenderer.renderList.count - 1;
      for ( int i = RoadRenderer.renderList.count - 1; i >= 0; i-- )
      {
         long[] section = (long[]) RoadRenderer.renderList.get( i );
         // tmpVector is transformed in place, so it is reloaded from the section each time.
         RoadRenderer.tmpVector.set( section[0], section[1], section[2] );
         this.viewTransform.transform( RoadRenderer.tmpVector );
         this.segmentScreen[i][0] = projectY( RoadRenderer.tmpVector );
         this.segmentScreen[i][1] = (int) section[3];
      }
      this.slicePointer = this.segmentTop;
   }

   /**
    * Removes every Racer, which insertVehicles merges in again each frame. It also removes leading
    * sprites for which isAhead(start, trackPos) holds and returns them with releasePool. The first
    * sprite that fails this test stops sprite removal, but racers after it are still removed.
    */
   private void removePassedSprites( long start, long end )
   {
      int removing = 1;
      for ( int i = 0; i < RoadRenderer.pendingSprites.count; i++ )
      {
         Object entry;
         if ( ( entry = RoadRenderer.pendingSprites.get( i ) ) instanceof Racer )
         {
            RoadRenderer.pendingSprites.remove( entry );
            i--;
         }
         else if ( removing != 0 )
         {
            ModelInstance sprite = (ModelInstance) entry;
            boolean expired;
            if ( expired = this.track.isAhead( start, sprite.trackPos ) )
            {
               RoadRenderer.pendingSprites.remove( sprite );
               sprite.releasePool();
               // i-- compensates for the removal, so the entry that shifted into slot i is not
               // skipped.
               i--;
            }
            else
            {
               removing = 0;
            }
         }
      }
   }

   /**
    * Merges racers into pendingSprites in drawOrder, walking the sprites from the end of the list.
    * A racer for which isAhead(start, pos) holds stops the merge. A racer within end is inserted
    * just after the first sprite it lies ahead of, and one beyond end is passed over. Racers left
    * once the sprites run out go to index 0, each pushing the previous one up.
    */
   private void insertVehicles( long start, long end )
   {
      if ( this.drawOrder.length == 0 )
         return;
      int next = 0;
      for ( int i = RoadRenderer.pendingSprites.count - 1; i >= 0; i-- )
      {
         if ( next >= this.drawOrder.length )
            return;
         // The cast holds because removePassedSprites removed every Racer, and racers inserted
         // here sit above i.
         ModelInstance sprite = (ModelInstance) RoadRenderer.pendingSprites.get( i );
         int vehicleIdx = this.drawOrder[next];
         Racer racer;
         long pos;
         if ( this.track.isAhead( start, ( pos = ( racer = this.vehicles[vehicleIdx] ).position2 ) ) )
            return;
         if ( this.track.isAhead( end, pos ) )
         {
            if ( this.track.isAhead( pos, sprite.trackPos ) )
            {
               if ( racer.bots != null )
               {
                  for ( int bot = 0; bot < racer.bots.length; bot++ )
                  {
                     racer.bots[bot].setOrigin( racer.basePosition, racer.position2,
                           this.track );
                  }
               }
               if ( i + 1 >= RoadRenderer.pendingSprites.count )
                  RoadRenderer.pendingSprites.add( racer );
               else
                  RoadRenderer.pendingSprites.insert( i + 1, racer );
               next++;
               // i++ cancels the loop's i-- so the same sprite is compared with the next racer.
               i++;
            }
         }
         else
         {
            next++;
            i++;
         }
      }
      // These remaining racers are checked only against start, not against end.
      for ( ; next < this.drawOrder.length; next++ )
      {
         int vehicleIdx = this.drawOrder[next];
         Racer racer;
         long pos;
         if ( this.track.isAhead( start, ( pos = ( racer = this.vehicles[vehicleIdx] ).position2 ) ) )
            return;
         if ( racer.bots != null )
         {
            for ( int bot = 0; bot < racer.bots.length; bot++ )
            {
               racer.bots[bot].setOrigin( racer.basePosition, racer.position2,
                     this.track );
            }
         }
         RoadRenderer.pendingSprites.insert( 0, racer );
      }
   }

   /**
    * Sections are tracked only when the two road ids differ. Passed sprites are released before
    * new ones spawn, and vehicles are sorted before insertVehicles merges them in that order.
    */
   private void updateSpriteLists( long start, long end )
   {
      if ( RoadRenderer.hasSecondRoad )
      {
         addSections( start, end );
         removeOldSections( start, end );
         computeScreenPositions( start, end );
      }
      removePassedSprites( start, end );
      spawnSprites( start, end );
      sortVehicles();
      insertVehicles( start, end );
   }

   /**
    * Brings distance into [0, trackLength) for values above -trackLength: with trackLength 1000,
    * -30 gives 970 and 1030 gives 30.
    */
   public final long wrapDistance( long distance )
   {
      return ( distance + this.track.trackLength ) % this.track.trackLength;
   }

   /**
    * Projects into bandProjection, in order, the camera position, every track node after
    * cameraSegment up to the node findSegment returns for end, and the end position; band 0 is at
    * the camera and the last at end. Node indexes wrap modulo node count minus one. With 11 nodes,
    * start 8 and end 2, steps is (2 - 8 + 10) % 10 = 4, nodes 9, 0, 1 and 2 are projected, and 6
    * rows result.
    */
   public final void computeBands( long distance, long start, long end,
                                   int[][] unusedBands )
   {
      this.bandCount = 0;
      int length = this.track.nodePositions.length;
      this.startSegment = RoadRenderer.cameraSegment;
      this.endSegment = this.track.findSegment( end, this.startSegment );
      // Track points are copied into sweepPoint because projectBand transforms its argument in
      // place.
      this.sweepPoint.copyFrom( this.track.roadPoint( start, this.startSegment ) );
      projectBand( this.sweepPoint, this.bandProjection[this.bandCount++], distance );
      int steps = ( this.endSegment - this.startSegment
            + ( length - 1 ) ) % ( length - 1 );
      for ( int i = 0; i < steps; i++ )
      {
         int seg = ( this.startSegment + 1 + i ) % ( length - 1 );
         this.sweepPoint.copyFrom( this.track.nodePoint( seg ) );
         projectBand( this.sweepPoint, this.bandProjection[this.bandCount++], distance );
      }
      this.sweepPoint.copyFrom( this.track.roadPoint( end, this.endSegment ) );
      projectBand( this.sweepPoint, this.bandProjection[this.bandCount], distance );
      this.bandCount++;
   }

   /**
    * Transforms point to view space in place and clamps depth to at least 80 << 20 so projection
    * never divides by zero or a negative depth. It then projects the center and both edges,
    * distance to each side. The row comes from an edge-shifted point, which has the same y as the
    * center.
    */
   public final void projectBand( Vec3 point, int[] band, long distance )
   {
      this.viewTransform.transform( point );
      if ( point.z < 83886080L )
         point.z = 83886080L;
      band[3] = projectX( point );
      point.x += distance;
      band[0] = projectX( point );
      band[1] = projectY( point );
      point.x -= distance * 2L;
      band[2] = projectX( point );
   }

   // Fills the road between two projected bands, two scanlines at a time, using 16.16 fixed-point edges.
   public final void drawBand( Graphics graphics, int[] nearBand, int[] farBand )
   {
      int nearX1 = nearBand[0];
      int nearX2 = nearBand[2];
      int nearY = nearBand[1];
      int farX1 = farBand[0];
      int farX2 = farBand[2];
      int farY = farBand[1];
      int nearC = nearBand[3];
      int farC = farBand[3];
      // Only the first band of a frame, the farthest, paints the sky down to its top row and fills
      // everything below with the first gradient color.
      if ( this.needsBackground )
      {
         this.needsBackground = false;
         graphics.setClip( 0, 0, 176, 208 );
         drawSky( graphics, 176, 208, farY );
         this.minModelY = 999;
         graphics.setColor( this.gradientColors[0] );
         graphics.fillRect( 0, farY, 176, 208 );
         graphics.setClip( 0, 0, 176, 208 );
      }
      int bandHeight;
      // A band whose near row is not below its far row draws nothing. bandHeight is taken before
      // the clamp to clipBottom, so the edge slopes use the full height.
      if ( ( bandHeight = nearY - farY ) <= 0 )
         return;
      if ( farY > RoadRenderer.clipBottom )
         return;
      if ( nearY > RoadRenderer.clipBottom )
         nearY = RoadRenderer.clipBottom;
      // Edges advance once per two rows in 16.16: step is 2 / bandHeight. A left edge moving 40
      // pixels over a 20-row band gets dxA = 40 * 6553, about 4 pixels per pair.
      int step = 0x20000 / bandHeight;
      int dxA = ( nearX1 - farX1 ) * step;
      int dxB = ( nearX2 - farX2 ) * step;
      int dxC = ( nearC - farC ) * step;
      int xa = farX1 << 16;
      int xb = farX2 << 16;
      int xc = farC << 16;
      int nextSegX = 0;
      int groundRow = 0;
      graphics.setColor( this.gradientColors[this.colorIndex] );
      // With two ground images, the current section row gives the next boundary row and the strip
      // parity, and the section background is drawn first.
      if ( RoadRenderer.hasSecondRoad )
      {
         int[] seg = this.segmentScreen[this.slicePointer];
         nextSegX = seg[0];
         groundRow = seg[1];
         drawSegmentBackground( graphics, xa, xb, farY, nearY );
      }
      Image[] images = this.groundStrips[groundRow];
      int length = images.length;
      for ( int y = farY; y < nearY; y += 2 )
      {
         int[] seg;
         // Crossing a section's projected row moves to the nearer section, switches strip parity
         // and steps the gradient color, which holds at the last of the sliceCount colors.
         if ( RoadRenderer.hasSecondRoad && y > nextSegX && this.slicePointer > 0 )
         {
            this.slicePointer--;
            seg = this.segmentScreen[this.slicePointer];
            nextSegX = seg[0];
            images = this.groundStrips[seg[1]];
            int nextColor = this.colorIndex + 1;
            this.colorIndex = nextColor;
            int colorIdx = nextColor;
            if ( nextColor >= RoadRenderer.sliceCount )
            {
               this.colorIndex--;
               colorIdx = RoadRenderer.sliceCount - 1;
            }
            graphics.setColor( this.gradientColors[colorIdx] );
            drawSegmentBackground( graphics, xa, xb, y, nearY );
         }
         if ( y == farY )
            graphics.setClip( 0, farY, ( 176 + 3 ) / 4 * 4, bandHeight );
         // Pixel widths from the left edge to the center and from the center to the right edge;
         // they index the strip table.
         int spanA = xc - xa >> 16;
         int spanB = xb - xc >> 16;
         int leftCount = spanA;
         int rightCount = spanB;
         for ( int k = 0; k < 2; k++ )
         {
            // Both rows are first filled across the full width in the current gradient color.
            graphics.drawLine( 0, y + k, 176, y + k );
         }
         int leftOffset;
         int anchorX;
         // A left half narrower than the table uses the strip scaled to its width rounded down to
         // a multiple of 4. leftOffset keeps the 0 to 3 leftover pixels, and anchorX is where the
         // right half begins.
         if ( leftCount < length )
         {
            int xLeft = xa >> 16;
            Image image;
            int imageW = ( image = images[leftCount] ).getWidth();
            int height = image.getHeight();
            leftOffset = leftCount - imageW;
            anchorX = xLeft + imageW;
            graphics.drawImage( image, xLeft, y, 0 );
         }
         else
         {
            // Too wide for the table: nothing is drawn for the left half here. The anchor lands on
            // the center, and the leftover is taken against the widest strip.
            int xRight = xc >> 16;
            Image image;
            int imageW = ( image = images[length - 1] ).getWidth();
            int height = image.getHeight();
            leftOffset = length - imageW - 1;
            int startX;
            anchorX = ( startX = xRight - imageW ) + imageW;
            graphics.setClip( 0, y, ( 176 + 3 ) / 4 * 4, height );
         }
         int rightIndex;
         // The right half is a strip from the same table drawn with transform 2 at anchorX, its
         // width index enlarged by the left leftover.
         if ( ( rightIndex = rightCount + leftOffset ) < length )
         {
            Image image;
            int imageW;
            Sprite.drawAnchoredImage( graphics, image = images[rightIndex], 0, 0,
                  imageW = image.getWidth(), image.getHeight(), 2, anchorX, y, 0 );
         }
         else
         {
            // Wider than the table: the whole road row is resampled from horizonRow across span
            // pixels.
            int xLeft2 = xa >> 16;
            int span = leftCount + rightIndex;
            // With the left edge off screen, only the visible part is sampled. For xLeft2 = -50
            // and span 400, the start is 50/400 = 8192 in 16.16; since 350 > 176, the end is
            // 226/400 = 37027, giving 176 pixels drawn from x = 0.
            if ( xLeft2 < 0 )
            {
               int abs;
               int stepA = ( ( abs = Math.abs( xLeft2 ) ) << 16 ) / span;
               int endEdge = span + xLeft2;
               int srcStart = 0;
               int dstEnd;
               int stepB;
               if ( endEdge > 176 )
               {
                  stepB = ( ( dstEnd = Math.abs( xLeft2 ) + 176 ) << 16 ) / span;
               }
               else
               {
                  dstEnd = span;
                  stepB = 0x10000;
               }
               int abs1 = Math.abs( dstEnd - abs );
               int[] row;
               if ( ( row = resampleRow( this.horizonRow, stepA, stepB, abs1 ) ) != null )
               {
                  for ( int k = 0; k < 2; k++ )
                  {
                     graphics.drawRGB( row, 0, RoadRenderer.lineWidth, 0, y + k,
                           RoadRenderer.lineWidth, 1, true );
                  }
               }
            }
            else
            {
               int clipW;
               int stepC;
               // With the left edge on screen, the span is cut at column 176 and sampled from the
               // start of the row.
               if ( span + xLeft2 > 176 )
               {
                  stepC = ( ( clipW = 176 - xLeft2 ) << 16 ) / span;
               }
               else
               {
                  clipW = span;
                  stepC = 0x10000;
               }
               int abs = Math.abs( clipW );
               int[] row;
               if ( ( row = resampleRow( this.horizonRow, 0, stepC, abs ) ) != null )
               {
                  for ( int k = 0; k < 2; k++ )
                  {
                     graphics.drawLine( 0, y + k, 176, y + k );
                     graphics.drawRGB( row, 0, RoadRenderer.lineWidth, xLeft2, y + k,
                           RoadRenderer.lineWidth, 1, true );
                  }
               }
            }
         }
         // Edges move on by one two-row step.
         xa += dxA;
         xb += dxB;
         xc += dxC;
      }
      graphics.setClip( 0, 0, 176, 208 );
   }

   // Resamples part of a source row into scanlineBuffer with 16.16 fixed-point stepping.
   private static int[] resampleRow( int[] src, int startFrac, int stepFrac, int count )
   {
      // startFrac and stepFrac are the start and end positions as fractions of the source length
      // in 16.16, so cursor is a 16.16 source index. null is returned for a start at or past the
      // end, a negative end, or no output.
      if ( startFrac < 0x10000 && stepFrac >= 0 && count > 0 )
      {
         int length;
         int pos = ( length = src.length ) * startFrac;
         int fullSpan;
         // delta spreads the source range evenly over count outputs: a 100-pixel source with start
         // 0, end 0x10000 and count 50 gives delta 0x20000, taking every second pixel.
         int delta = ( ( fullSpan = length * stepFrac ) - pos ) / count;
         int cursor = pos;
         int out = 0;
         // Eight samples per pass, then the remainder one by one.
         while ( out < count / 8 * 8 )
         {
            RoadRenderer.scanlineBuffer[out++] = src[cursor >> 16];
            int c1 = cursor + delta;
            RoadRenderer.scanlineBuffer[out++] = src[c1 >> 16];
            int c2 = c1 + delta;
            RoadRenderer.scanlineBuffer[out++] = src[c2 >> 16];
            int c3 = c2 + delta;
            RoadRenderer.scanlineBuffer[out++] = src[c3 >> 16];
            int c4 = c3 + delta;
            RoadRenderer.scanlineBuffer[out++] = src[c4 >> 16];
            int c5 = c4 + delta;
            RoadRenderer.scanlineBuffer[out++] = src[c5 >> 16];
            int c6 = c5 + delta;
            RoadRenderer.scanlineBuffer[out++] = src[c6 >> 16];
            int c7 = c6 + delta;
            RoadRenderer.scanlineBuffer[out++] = src[c7 >> 16];
            cursor = c7 + delta;
         }
         while ( out < count )
         {
            RoadRenderer.scanlineBuffer[out++] = src[cursor >> 16];
            cursor += delta;
         }
         // The buffer is shared, so callers draw lineWidth entries before the next call overwrites
         // it.
         RoadRenderer.lineWidth = count;
         return RoadRenderer.scanlineBuffer;
      }
      return null;
   }

   /**
    * Mixes the blue, green and red bytes separately, num/den parts colorA and the rest colorB,
    * with each term divided on its own; bits above red are dropped. For 0xff0000, 0x0000ff, 1 and
    * 3 the result is 0x5500aa.
    */
   public static final int blendColor( int colorA, int colorB, int num, int den )
   {
      if ( num >= den )
         return colorA;
      if ( num <= 0 )
         return colorB;
      return ( colorA & 0xff ) * num / den
            + ( colorB & 0xff ) * ( den - num ) / den
            + ( ( ( colorA >> 8 & 0xff ) * num / den
                  + ( colorB >> 8 & 0xff ) * ( den - num ) / den ) << 8 )
            + ( ( ( colorA >> 16 & 0xff ) * num / den
                  + ( colorB >> 16 & 0xff ) * ( den - num ) / den ) << 16 );
   }

   /**
    * Acts only in lowDetail mode. It fills, in the current color, the regions between this call's
    * road edges and horizon and those remembered from the previous call, then records the current
    * ones. x1 and x2 are 16.16 edges.
    */
   public final void drawSegmentBackground( Graphics graphics, int x1, int x2, int y,
                                            int yBottom )
   {
      if ( RoadRenderer.lowDetail )
      {
         // The row is y reflected about the screen bottom and moved down by one and a half
         // centerOffset: y = 120 with centerOffset 43 gives 208 - 120 + 64 = 152.
         int horizon = 208 - y + RoadRenderer.centerOffset * 3 / 2;
         int leftX = x1 >> 16;
         int rightX = x2 >> 16;
         // A prevRight of 0 means no previous call has been recorded, so the first call only
         // stores the edges.
         if ( RoadRenderer.prevRight != 0 )
         {
            // Near the bottom clip, the whole area above prevHorizon and the strips outside the
            // previous edges are filled; otherwise only the area between the current edges is
            // filled.
            if ( yBottom >= RoadRenderer.clipBottom - 2 )
            {
               graphics.setClip( 0, RoadRenderer.clipTop, 176,
                     RoadRenderer.prevHorizon - RoadRenderer.clipTop );
               graphics.fillRect( 0, RoadRenderer.clipTop, 176,
                     RoadRenderer.prevHorizon - RoadRenderer.clipTop );
               graphics.setClip( 0, RoadRenderer.prevHorizon, RoadRenderer.prevLeft,
                     y - RoadRenderer.prevHorizon );
               graphics.fillRect( 0, RoadRenderer.prevHorizon, RoadRenderer.prevLeft,
                     y - RoadRenderer.prevHorizon );
               graphics.setClip( RoadRenderer.prevRight, RoadRenderer.prevHorizon,
                     176 - RoadRenderer.prevRight,
                     y - RoadRenderer.prevHorizon );
               graphics.fillRect( RoadRenderer.prevRight, RoadRenderer.prevHorizon,
                     176 - RoadRenderer.prevRight,
                     y - RoadRenderer.prevHorizon );
            }
            else
            {
               graphics.setClip( leftX, horizon, rightX - leftX,
                     RoadRenderer.prevHorizon - horizon );
               graphics.fillRect( leftX, horizon, rightX - leftX,
                     RoadRenderer.prevHorizon - horizon );
               graphics.setClip( leftX, RoadRenderer.prevHorizon,
                     RoadRenderer.prevLeft - leftX, y - RoadRenderer.prevHorizon );
               graphics.fillRect( leftX, RoadRenderer.prevHorizon,
                     RoadRenderer.prevLeft - leftX, y - RoadRenderer.prevHorizon );
               graphics.setClip( RoadRenderer.prevRight, RoadRenderer.prevHorizon,
                     rightX - RoadRenderer.prevRight, y - RoadRenderer.prevHorizon );
               graphics.fillRect( RoadRenderer.prevRight, RoadRenderer.prevHorizon,
                     rightX - RoadRenderer.prevRight, y - RoadRenderer.prevHorizon );
            }
            graphics.setClip( 0, 0, 176, RoadRenderer.clipBottom );
         }
         RoadRenderer.prevLeft = leftX;
         RoadRenderer.prevRight = rightX;
         RoadRenderer.prevHorizon = horizon;
      }
   }
}
