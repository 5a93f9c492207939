/*
 * Projects a TileMap into screen space through a TrackRenderer camera and draws it. initialize
 * sets the object transform and both positions from the camera for a track progress and lateral
 * offset. render then moves targetPos through the camera's view matrix and drops anything nearer
 * than 80.0 in 16.16 fixed point. It either draws a sprite frame chosen by distance, or transforms
 * each vertex and plays the map's command stream as lines and rectangles. Vertex results live in
 * static arrays shared by every instance, so one object's render must finish before another's
 * starts, and initialize must have run once before any geometry is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ObjectRenderer {
    private static boolean[][] visibility = new boolean[2][24];
    private int cellX = -1;
    private int cellY = -1;
    public byte state = 0;
    public TileMap map;
    public Vector3 currentPos = new Vector3();
    public Vector3 targetPos = new Vector3();
    public Vector3 screenPos = new Vector3();
    public boolean forward;
    /**
     * Screen coordinates per vertex index, filled by renderSprite and read by the draw methods;
     * like points and behind, the 32 entries cap a drawn map at 32 vertices.
     */
    private static int[] screenX = new int[32];
    private static int[] screenY = new int[32];
    private Matrix transform = new Matrix();
    /**
     * The sign chooses the side: a negative value clips against the left screen edge, and a
     * positive one clips against the right edge and mirrors the transform; zero or less keeps
     * forward true.
     */
    public long lateral;
    public long progress;
    public TrackRenderer camera;
    private static Vector3[] points;
    private static boolean[] behind;
    private Matrix tempTransform;
    public long offset;
    public boolean clipped;
    private static Vec2 projector;
    /**
     * Farthest positive targetPos.z seen by render across all instances; render only ever raises
     * it.
     */
    public static long maxDepth;

    /**
     * Negative coordinates mark an unplaced cell, so release on a renderer whose cell is still -1
     * changes nothing.
     */
    private static void clearCell(int x, int y) {
        if(x < 0) {
        } else if(y < 0) {
        } else {
            visibility[x][y] = false;
        }
    }

    public final void release() {
        clearCell(this.cellX, this.cellY);
        this.cellX = -1;
        this.cellY = -1;
    }

    /**
     * Leaves map and camera null, so initialize must run before render.
     */
    public ObjectRenderer() {
        this.tempTransform = new Matrix();
        this.offset = 0L;
        new Vector3();
        new Vector3();
    }

    public ObjectRenderer(TileMap tileMap, long progress, TrackRenderer camera, Vector3 startPos, RaceTrack track) {
        this.tempTransform = new Matrix();
        this.offset = 0L;
        new Vector3();
        new Vector3();
        this.camera = camera;
        this.map = tileMap;
        this.clipped = true;
        this.forward = true;
        this.progress = progress;
        // In 16.16 fixed point this is origin[1] minus 5.0; for origin[1] = 20 it gives 1310720 -
        // 327680 = 983040, which is 15.0.
        this.offset = (long)this.map.origin[1] * 65536L - 327680L;
        this.state = 1;
        this.setStart(startPos, progress, track);
    }

    public final void setStart(Vector3 pos, long progress, RaceTrack track) {
        this.targetPos.set(pos);
        this.currentPos.set(pos);
        // targetPos keeps the given point, while currentPos is shifted by offset along y.
        this.currentPos.y += this.offset;
        this.progress = progress;
    }

    public final void initialize(TileMap tileMap, long progress, long lateral, TrackRenderer camera, boolean flag) {
        this.tempTransform.setIdentity();
        this.transform.setIdentity();
        this.currentPos.set(camera.screenPointAt(progress, lateral));
        this.targetPos.set(camera.cameraPointAt(progress, lateral, 0L, (long)tileMap.origin[2] * 65536L));
        // The shared points array gets its elements on the first initialize of any instance;
        // renderSprite depends on them.
        if(points[0] == null) {
            for(int index = 0; index < points.length; ++index) {
                points[index] = new Vector3();
            }
        }

        this.forward = lateral <= 0L;
        Vector3 cam = camera.cameraAt(progress);
        // The camera's x and z form a normalized direction, from which the inverse view matrix is
        // built around currentPos.
        projector.set(cam.x, cam.z);
        projector.normalize();
        TrackRenderer.buildInverseViewMatrix(this.transform, projector, this.currentPos);
        // Negating the first column mirrors the X axis for positive offsets; fillBar swaps its
        // corners for the same case through forward.
        if(lateral > 0L) {
            this.transform.m00 = -this.transform.m00;
            this.transform.m10 = -this.transform.m10;
            this.transform.m20 = -this.transform.m20;
        }

        this.lateral = lateral;
        this.camera = camera;
        this.map = tileMap;
        this.progress = progress;
    }

    public final void render(Graphics graphics, long viewStart, long ahead) {
        if(this.map.hidden) {
            return;
        }

        // Working on a copy keeps targetPos in world space for the depth bookkeeping below and for
        // later frames.
        this.screenPos.set(this.targetPos);
        this.camera.viewMatrix.transform(this.screenPos);
        int pixelX = this.camera.projectX(this.screenPos);
        int pixelY = this.camera.projectY(this.screenPos);
        // Same near limit as the per-vertex test in renderSprite: 5242880 is 80.0 in 16.16.
        if(this.screenPos.z < 5242880L) {
            return;
        }

        if(this.targetPos.z > 0L && this.targetPos.z > maxDepth) {
            maxDepth = this.targetPos.z;
        }

        if(this.map.isSprite) {
            this.drawFrame(graphics, this.targetPos.z, viewStart, ahead, pixelX, pixelY);
            return;
        }

        // If not a sprite, only state 0 draws geometry; the full constructor sets state 1.
        switch(this.state) {
            case 0:
                this.renderSprite(graphics, viewStart, pixelX, pixelY);
                break;
            default:
                return;
        }

    }

    /**
     * Draws the map's geometry. It first rejects objects that the half width (origin[0] / 2) puts
     * past the 128-pixel screen edge on their own side, or whose anchor lies below the 160-pixel
     * screen. It then projects every vertex and runs the command stream.
     */
    private void renderSprite(Graphics graphics, long viewStart, int x, int y) {
        // Left frustum clip
        int centerOffset = this.map.origin[0] / 2;
        // For origin[0] = 40 the half width is 20, so with a negative lateral an anchor at x = -25
        // gives -5 and is skipped.
        if (this.lateral < 0L && x + centerOffset < 0)
            return;

        // Right frustum clip
        if (this.lateral > 0L && x - centerOffset > 128)
            return;

        // Bottom screen clip
        if (y > 160)
            return;

        boolean anyBehind = false;
        // Copying keeps transform intact across frames; the product combines the object transform
        // with the camera view for each vertex.
        this.tempTransform.copyFrom(this.transform);
        this.tempTransform.multiply(this.camera.viewMatrix);
        int index = 0;
        int length = this.map.vertices.length;
        // Vertices are packed as x, y, z shorts, so index counts vertices while vertex steps by
        // three; each coordinate is scaled to 16.16 before transforming.
        for (int vertex = 0; vertex < length; vertex += 3) {
            points[index].set(
                (long) this.map.vertices[vertex + 0] * 65536L,
                (long) this.map.vertices[vertex + 1] * 65536L,
                (long) this.map.vertices[vertex + 2] * 65536L
            );
            this.tempTransform.transform(points[index]);
            boolean isBehind = points[index].z < 5242880L;
            anyBehind |= isBehind;
            behind[index] = isBehind;
            // Vertices behind the near limit keep stale screen coordinates, so every draw method
            // checks behind before reading screenX or screenY.
            if (!isBehind) {
                screenX[index] = this.camera.projectX(points[index]);
                screenY[index] = this.camera.projectY(points[index]);
            }
            index++;
        }
        drawCommands(graphics, viewStart, x, y, anyBehind);
    }

    /**
     * render passes the depth first, then its own viewStart and ahead.
     */
    private void drawFrame(Graphics graphics, long depth, long viewStart, long ahead, int x, int y) {
        int height = 0;
        int step = (int)(ahead / TrackRenderer.segmentInterval);
        int frame = 0;
        int threshold = 0;
        frame = 0;

        // Pick the frame from the accumulated step thresholds
        while(frame < 4) {
            threshold += frame;
            if(step < threshold) {
                break;
            }

            ++frame;
        }

        frame = Math.max(frame, 0);
        if(frame < 4 && frame >= 0) {
            Image[] frames;
            int width = (frames = this.map.sprites[0].images)[frame].getWidth();
            height = frames[frame].getHeight();
            // The image is placed with its bottom centre on (x, y).
            y -= height;
            if(this.clipped) {
                // Clips to the image rectangle, then restores the full 128 by 160 screen clip.
                graphics.setClip(x - width / 2, y, width, height);
                graphics.drawImage(frames[frame], x - width / 2, y, 0);
                graphics.setClip(0, 0, 128, 160);
            } else if(this.forward) {
                graphics.drawImage(frames[frame], x - width / 2, y, 0);
            } else {
                graphics.drawImage(frames[frame], x - width / 2, y, 0);
            }
        }
    }

    private void drawCommands(Graphics graphics, long viewStart, int x, int y, boolean anyBehind) {
        int index = 0;

        while(true) {
            int[] cmd;
            // readCommand returns a shared buffer and sets the static stepSize, so both are used
            // before the next read.
            if((cmd = this.map.readCommand(index)) == null) {
                if(y > 160 && y < this.camera.lastFillY) {
                    this.camera.lastFillY = y;
                }

                return;
            }

            index += TileMap.stepSize;
            // Code 1 draws a line in colors[cmd[3]], code 2 only sets the colour
            // colors[cmd[4]], and code 3 fills a quad; other codes draw nothing here.
            switch(cmd[0]) {
                case 1:
                    graphics.setColor(this.map.colors[cmd[3]]);
                    this.drawLine(cmd, graphics);
                    break;
                case 2:
                    graphics.setColor(this.map.colors[cmd[4]]);
                    break;
                case 3:
                    this.drawPolygon(graphics, cmd);
                    break;
            }
        }
    }

    private void drawPolygon(Graphics graphics, int[] is) {
        // All four corners must be in front; fillBar then uses corners 1 to 3 to fill an
        // axis-aligned rectangle in colors[is[5]].
        if(!behind[is[1]] && !behind[is[2]] && !behind[is[3]] && !behind[is[4]]) {
            int x1 = screenX[is[1]];
            int y1 = screenY[is[1]];
            int x2 = screenX[is[2]];
            int y2 = screenY[is[2]];
            int x3 = screenX[is[3]];
            int y3 = screenY[is[3]];
            int x4 = screenX[is[4]];
            int y4 = screenY[is[4]];
            graphics.setColor(this.map.colors[is[5]]);
            if(y4 == y3 && y1 == y2 && x1 == x4 && x2 == x3) {
                this.fillBar(is, graphics, this.forward);
                return;
            }

            this.fillBar(is, graphics, this.forward);
            return;
        }
    }

    private void drawLine(int[] is, Graphics graphics) {
        // A line is drawn only when both endpoints are in front; no partial clipping is done.
        if(!behind[is[1]] && !behind[is[2]]) {
            graphics.drawLine(screenX[is[1]], screenY[is[1]], screenX[is[2]], screenY[is[2]]);
        }
    }

    /**
     * Corner 3 gives the bottom edge. Going forward with corner 1 at (70, 40), corner 2 at x = 50
     * and corner 3 at y = 60, it fills a 20 by 20 box starting at x = 50 on corner 2's row. Going
     * backward swaps corners 1 and 2, so the mirrored transform still gives a positive width.
     */
    private void fillBar(int[] is, Graphics graphics, boolean forwardDir) {
        if(!behind[is[1]] && !behind[is[2]] && !behind[is[3]]) {
            int first = 1;
            int second = 2;
            if(!forwardDir) {
                first = 2;
                second = 1;
            }

            graphics.fillRect(screenX[is[second]], screenY[is[second]], screenX[is[first]] - screenX[is[second]], screenY[is[3]] - screenY[is[first]]);
        }
    }

    static {
        new Matrix();
        // Shared per-vertex workspace sized for 32 vertices; the elements of points are created
        // lazily by initialize.
        points = new Vector3[32];
        behind = new boolean[32];
        projector = new Vec2();
        maxDepth = 0L;
    }
}
