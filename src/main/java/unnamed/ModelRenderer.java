/*
 * Projects models built from fixed-point vertex coordinates onto the screen and fills their lines,
 * triangles, quads and rectangles, or draws one frame of a sprite model. The constructor or
 * configure places a model along a CueController path. draw then transforms the anchor point and
 * drops it if it lies before the near plane. Otherwise it draws a sprite, or, in drawMode 0,
 * transforms every vertex into the static screenX, screenY and behindCamera arrays that the
 * primitive drawers read. Triangles that cross the near plane are cut at clipA and clipB.
 * Per-vertex models take their vertex storage from a static pool of blocks, claimed and released
 * through cachedRow and cachedCol.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ModelRenderer {

    /**
     * Output of the most recent allocVertices call, read by allocateCached right after it; -1 in
     * blockCol means the row was full.
     */
    private static int blockRow;
    private static int blockCol;
    /**
     * Pool slot owned by this renderer; -1 means it owns none.
     */
    private int cachedRow = -1;
    private int cachedCol = -1;

    /**
     * draw only renders the mesh of a non-sprite model when this is 0.
     */
    public byte drawMode = 0;
    public ModelData data;
    public Point3 position = new Point3();
    public Point3 worldPos = new Point3();
    /**
     * World-space vertices for perVertex mode, held in a pooled block that stays claimed until
     * releaseCached.
     */
    public Point3[] vertices;
    public Point3 viewPos = new Point3();
    public boolean mirrored;
    /**
     * Projected coordinates indexed by vertex number, shared by all renderers and overwritten by
     * each drawAt, so they only hold the latest model's projection.
     */
    private static int[] screenX = new int[256];
    private static int[] screenY = new int[256];
    private Marker orientation = new Marker();
    public boolean perVertex = false;
    public long sideOffset;
    public long trackPos;
    public CueController camera;
    /**
     * View-space vertices for the model being drawn, shared like screenX; the Point3 objects are
     * created by the first configure call.
     */
    private static Point3[] scratch = new Point3[256];
    /**
     * True where a vertex's view z is below the same near threshold draw uses; entries that are
     * true keep stale screen coordinates, so readers test this first.
     */
    private static boolean[] behindCamera = new boolean[256];
    private Marker tmpMatrix = new Marker();
    public long depthBias = 0L;
    public boolean billboard;
    private static Vec2Fixed tmpVec = new Vec2Fixed();
    /**
     * Largest positive world z passed to draw by any renderer; this class only raises it.
     */
    public static long maxDepth;
    public boolean flatShaded = false;
    public int shade = 0;
    /**
     * Positions 1 to 3 inside a triangle primitive, set by classify; -1 until the first split
     * triangle.
     */
    public int pivotIndex = -1;
    public int indexA = -1;
    public int indexB = -1;
    /**
     * For a pivot position p from 1 to 3, these give the other two positions: p 1 gives 3 and 2, p
     * 2 gives 1 and 3, p 3 gives 2 and 1; index 0 is unused.
     */
    private static final int[] prevVertex = {0, 3, 1, 2};
    private static final int[] nextVertex = {0, 2, 3, 1};
    /**
     * Points where the edges from the pivot to A and to B cross the near threshold, filled by
     * computeIntersections.
     */
    private Point3 clipA = new Point3();
    private Point3 clipB = new Point3();

    // Pool of vertex blocks: row selects the block size (multiples of 16), column is the slot
    private static boolean[][] usedBlocks = new boolean[16][32];
    /**
     * Blocks are created on first use and kept after release, so a reclaimed block still holds its
     * previous points.
     */
    private static Point3[][][] pool = new Point3[16][32][];

    static {
        new Marker();
    }

    /**
     * Returns a pooled block with at least count points, or null when count is not positive, above
     * 256, or all 32 slots of its row are taken. Example: count 20 gives row 1 and a block of 32
     * points.
     */
    private static Point3[] allocVertices(int count) {
        if (count <= 0) return null;
        blockRow = (count - 1) / 16;
        if (blockRow >= 16) return null;
        boolean[] rowFlags = usedBlocks[blockRow];
        // The scan starts at the last column, so the highest free slot is claimed first.
        blockCol = rowFlags.length - 1;
        while (blockCol >= 0) {
            if (!rowFlags[blockCol]) {
                rowFlags[blockCol] = true;
                break;
            }
            blockCol--;
        }
        // A full row leaves blockCol at -1, which releaseSlot later ignores.
        if (blockCol < 0) return null;
        Point3[] block = pool[blockRow][blockCol];
        if (block == null) {
            // Block size is the row size, (row + 1) * 16, so it can hold more points than were
            // asked for.
            block = new Point3[(blockRow + 1) * 16];
            for (int i = block.length - 1; i >= 0; i--) {
                block[i] = new Point3();
            }
            pool[blockRow][blockCol] = block;
        }
        return block;
    }

    /**
     * Only clears the flag; the block stays in the pool for reuse. Negative indices mean no slot
     * and are ignored.
     */
    private static void releaseSlot(int row, int col) {
        if (row < 0) return;
        if (col < 0) return;
        usedBlocks[row][col] = false;
    }

    /**
     * Replaces both tables, so every slot is free again and blocks are rebuilt on demand.
     */
    public static final void resetPool() {
        usedBlocks = new boolean[16][32];
        pool = new Point3[16][32][];
    }

    /**
     * Overwrites cachedRow and cachedCol, so any slot this renderer already holds must be released
     * first, as configure does.
     */
    private Point3[] allocateCached(int count) {
        Point3[] block = allocVertices(count);
        cachedRow = blockRow;
        cachedCol = blockCol;
        return block;
    }

    public final void releaseCached() {
        releaseSlot(cachedRow, cachedCol);
        cachedRow = -1;
        cachedCol = -1;
    }

    /**
     * Sets billboard, so sprite models are drawn unmirrored with the optional nitro bar.
     */
    public ModelRenderer(ModelData data, long trackPos, CueController camera, Point3 pos, Track track) {
        this.camera = camera;
        this.data = data;
        mirrored = false;
        billboard = true;
        this.trackPos = trackPos;
        perVertex = false;
        // Example: dims[1] of 8 gives (8 << 20) - (5 << 20) = 3 << 20, which updateFrame adds to
        // position.y.
        depthBias = ((long) this.data.dims[1] << 20) - 0x500000L;
        drawMode = 1;
        updateFrame(pos, trackPos, track);
    }

    /**
     * worldPos keeps the given point unchanged, and draw projects that point; only position gets
     * the depthBias lift.
     */
    public final void updateFrame(Point3 pos, long trackPos, Track track) {
        worldPos.copyFrom(pos);
        position.copyFrom(pos);
        position.y += depthBias;
        this.trackPos = trackPos;
    }

    public ModelRenderer() {
    }

    /**
     * Returns this so calls can be chained. Without perVertex, one orientation matrix is built
     * from the path direction at time; with perVertex, every vertex gets its own world point from
     * offsetPoint and no matrix is needed.
     */
    public final ModelRenderer configure(ModelData model, long time, long side, CueController camera, boolean perVertex, boolean forceShade) {
        flatShaded = forceShade;
        tmpMatrix.reset();
        orientation.reset();
        short[] coords = model.coords;
        int coordCount = coords.length;
        position.copyFrom(camera.pointAt(time, side));
        worldPos.copyFrom(camera.offsetPoint(time, side, 0L, ((long) model.dims[2] << 20)));
        // drawAt writes into these points without creating them, so a configure call must come
        // before the first mesh draw.
        if (scratch[0] == null) {
            for (int i = 0; i < scratch.length; i++) {
                scratch[i] = new Point3();
            }
        }
        // A side of zero counts as the mirrored side.
        mirrored = side <= 0L;
        if (!perVertex) {
            Point3 camPos = camera.directionAt(time);
            tmpVec.setXY(camPos.x, camPos.z);
            tmpVec.normalize();
            CueController.buildOrientation(orientation, tmpVec, position);
            // Negating the three diagonal entries flips the orientation for the positive side.
            if (side > 0L) {
                orientation.m00 = -orientation.m00;
                orientation.m11 = -orientation.m11;
                orientation.m22 = -orientation.m22;
            }
        } else {
            releaseCached();
            // Each vertex is three shorts, so the block holds coordCount / 3 points.
            vertices = allocateCached(coordCount / 3);
            int vIdx = 0;
            for (int cIdx = 0; cIdx < coordCount; cIdx += 3) {
                // Coordinates are scaled by 0x100000 into fixed point; on the non-positive side x
                // is negated before the side offset is added, mirroring the model.
                if (side > 0L) {
                    vertices[vIdx].copyFrom(camera.offsetPoint(time, coords[cIdx] * 0x100000L + side, coords[cIdx + 1] * 0x100000L, coords[cIdx + 2] * 0x100000L));
                } else {
                    vertices[vIdx].copyFrom(camera.offsetPoint(time, -coords[cIdx] * 0x100000L + side, coords[cIdx + 1] * 0x100000L, coords[cIdx + 2] * 0x100000L));
                }
                vIdx++;
            }
        }
        sideOffset = side;
        this.camera = camera;
        data = model;
        trackPos = time;
        this.perVertex = perVertex;
        return this;
    }

    /**
     * Any exception inside is swallowed, so a failed draw just skips this model for the frame.
     */
    public final void draw(Graphics g, long time, long position, long baseZ, Car car) {
        try {
            if (data.hidden) return;
            viewPos.copyFrom(worldPos);
            camera.matrix.transform(viewPos);
            // skip anything closer than the near plane
            if (viewPos.z < 0x5000000L) return;
            int scrX = camera.screenX(viewPos);
            int scrY = camera.screenY(viewPos);
            if (worldPos.z > 0L && worldPos.z > maxDepth) {
                maxDepth = worldPos.z;
            }
            if (data.isSprite) {
                drawSprite(g, worldPos.z, time, position, scrX, scrY, car);
                return;
            }
            switch (drawMode) {
                case 0:
                    drawAt(g, time, scrX, scrY);
                    break;
            }
        } catch (Exception e) {
        }
    }

    private void drawSprite(Graphics g, long z, long time, long position, int scrX, int scrY, Car car) {
        // Example: progress 0 gives frame 0, progress 1 or 2 gives frame 2, 3 to 5 gives 3, and 6
        // to 9 gives 4. At 28 or more the loop runs out with frame 8, and nothing is drawn.
        int progress = (int) (position / CueController.stepSize);
        int frame = 0;
        int i = 0;
        // frame index grows with the triangular numbers of the progress
        for (i = 0; i < 8; i++) {
            frame += i;
            if (progress < frame) break;
        }
        if ((frame = progress > 0 ? i : i - 1) < 0) frame = 0;
        if (frame < 8) {
            Image[] images = data.sprites[0].frames;
            int w = images[frame].getWidth();
            int h = images[frame].getHeight();
            if (billboard) {
                g.drawImage(images[frame], scrX - (w / 2), scrY - h, 0);
                // The bar sits h / 8 pixels tall just above the sprite; example: w 40 and
                // nitroPercent 50 fill 20 pixels of its 40-pixel outline.
                if (GameConfig.mode == 1 && car != null && car.nitroPercent > 0) {
                    int fillW = w * car.nitroPercent / 100;
                    if (car.isPlayer) {
                        g.setColor(0xFF9900);
                        g.fillRect(scrX - (w / 2), scrY - (h >> 3) - h, fillW, h >> 3);
                        g.setColor(0xFF0000);
                        g.drawRect(scrX - (w / 2), scrY - (h >> 3) - h, w, h >> 3);
                    } else {
                        g.setColor(0xFFFF00);
                        g.fillRect(scrX - (w / 2), scrY - (h >> 3) - h, fillW, h >> 3);
                        g.setColor(0xFF9900);
                        g.drawRect(scrX - (w / 2), scrY - (h >> 3) - h, w, h >> 3);
                    }
                }
            } else {
                if (mirrored) {
                    g.drawImage(images[frame], scrX - (w / 2), scrY - h, 0);
                    return;
                }
                // When neither billboard nor mirrored is set, useRegion picks a horizontally
                // mirrored copy of the frame.
                if (!data.useRegion) {
                    g.drawImage(images[frame], scrX - (w / 2), scrY - h, 0);
                } else {
                    g.drawRegion(images[frame], 0, 0, w, h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, scrX - (w / 2), scrY - h, 0);
                }
            }
        }
    }

    private void drawAt(Graphics g, long time, int centerX, int centerY) {
        boolean haveZ = false;
        // Rejects a model whose half width, taken from dims[0], leaves it wholly past the edge on
        // its own side, or whose center is below y 320.
        if (sideOffset < 0L && centerX + (data.dims[0] / 2) < 0) return;
        if (sideOffset > 0L && centerX - (data.dims[0] / 2) > 240) return;
        if (centerY > 320) return;
        int vIdx = 0;
        if (!perVertex) {
            // Combining the model orientation with the camera matrix lets a single transform per
            // vertex go from model space to view space.
            tmpMatrix.copyFrom(orientation);
            tmpMatrix.multiply(camera.matrix);
            int coordCount = data.coords.length;
            for (int cIdx = 0; cIdx < coordCount; cIdx += 3) {
                scratch[vIdx].set(data.coords[cIdx] * 0x100000L, data.coords[cIdx + 1] * 0x100000L, data.coords[cIdx + 2] * 0x100000L);
                tmpMatrix.transform(scratch[vIdx]);
                behindCamera[vIdx] = scratch[vIdx].z < 0x5000000L;
                // haveZ turns true if any vertex is behind, and only then do triangles pay for
                // classify.
                haveZ |= behindCamera[vIdx];
                if (!behindCamera[vIdx]) {
                    screenX[vIdx] = camera.screenX(scratch[vIdx]);
                    screenY[vIdx] = camera.screenY(scratch[vIdx]);
                }
                vIdx++;
            }
        } else {
            int vertexCount = data.coords.length / 3;
            // Per-vertex models are already in world space, so only the camera matrix is applied.
            camera.matrix.transformAll(vertices, scratch, vertexCount);
            int vIdx2 = 0;
            while (vIdx2 < vertexCount) {
                behindCamera[vIdx2] = scratch[vIdx2].z < 0x5000000L;
                haveZ |= behindCamera[vIdx2];
                if (!behindCamera[vIdx2]) {
                    screenX[vIdx2] = camera.screenX(scratch[vIdx2]);
                    screenY[vIdx2] = camera.screenY(scratch[vIdx2]);
                }
                vIdx2++;
            }
        }
        drawFaces(g, time, centerX, centerY, haveZ);
    }

    private void drawFaces(Graphics g, long time, int centerX, int centerY, boolean behindCam) {
        // Distance from time ahead to trackPos around the loop, in halfStep units; adding
        // loopLength keeps the remainder non-negative when trackPos is behind. Example: 4
        // halfSteps gives shade 12, so tintColor keeps 12/16 of the palette color.
        shade = (int) ((trackPos - time + camera.track.loopLength) % camera.track.loopLength / CueController.halfStep);
        shade = 16 - shade;
        int[] prim = null;
        int idx = 0;
        // Primitive type is prim[0]: 1 is a line colored by prim[3], 2 a triangle colored by
        // prim[4], 3 a quad colored inside drawQuad. Other types are skipped.
        while ((prim = data.primitive(idx)) != null) {
            idx += ModelData.primStride;
            switch (prim[0]) {
                case 2:
                    if (flatShaded) {
                        g.setColor(data.palette[prim[4]]);
                    } else {
                        g.setColor(tintColor(data.palette[prim[4]], -shade));
                    }
                    drawTriangle(prim, g, behindCam);
                    break;
                case 3:
                    drawQuad(g, prim);
                    break;
                case 1:
                    if (flatShaded) {
                        g.setColor(data.palette[prim[3]]);
                    } else {
                        g.setColor(tintColor(data.palette[prim[3]], -shade));
                    }
                    drawLine(prim, g);
                    break;
            }
        }
        // Keeps camera.lastLane at the smallest centerY seen that is still above 160.
        if (centerY > 160 && centerY < camera.lastLane) {
            camera.lastLane = centerY;
        }
    }

    private void drawQuad(Graphics g, int[] prim) {
        // Quads get no near-plane cutting: one corner behind the camera hides the whole quad.
        if (behindCamera[prim[1]] || behindCamera[prim[2]] || behindCamera[prim[3]] || behindCamera[prim[4]]) return;
        int p1x = screenX[prim[1]];
        int p1y = screenY[prim[1]];
        int p2x = screenX[prim[2]];
        int p2y = screenY[prim[2]];
        int p3x = screenX[prim[3]];
        int p3y = screenY[prim[3]];
        int p4x = screenX[prim[4]];
        int p4y = screenY[prim[4]];
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (flatShaded) {
            g.setColor(data.palette[prim[5]]);
        } else {
            g.setColor(tintColor(data.palette[prim[5]], -shade));
        }
        // axis-aligned quads are drawn as a single rectangle
        if (p4y == p3y && p1y == p2y && p1x == p4x && p2x == p3x) {
            drawRect(prim, g, mirrored);
            return;
        }
        // The quad is split along the diagonal from corner 1 to corner 3.
        fillClippedTriangle(g, p1x, p1y, p2x, p2y, p3x, p3y, clipW, clipH);
        fillClippedTriangle(g, p3x, p3y, p4x, p4y, p1x, p1y, clipW, clipH);
    }

    private void drawLine(int[] prim, Graphics g) {
        if (behindCamera[prim[1]] || behindCamera[prim[2]]) return;
        g.drawLine(screenX[prim[1]], screenY[prim[1]], screenX[prim[2]], screenY[prim[2]]);
    }

    /**
     * Corners 1 and 2 span the top edge and corner 3 gives the bottom. Without mirror, the
     * rectangle starts at corner 2 with width x1 - x2; with mirror, it starts at corner 1. Width
     * and height are clamped like the position, so a reversed edge yields an empty rectangle.
     */
    private void drawRect(int[] prim, Graphics g, boolean mirror) {
        if (behindCamera[prim[1]] || behindCamera[prim[2]] || behindCamera[prim[3]]) return;
        int startIdx = 1;
        int endIdx = 2;
        if (!mirror) {
            endIdx = 1;
            startIdx = 2;
        }
        int x = screenX[prim[endIdx]];
        int y = screenY[prim[endIdx]];
        int w = screenX[prim[startIdx]] - screenX[prim[endIdx]];
        int h = screenY[prim[3]] - screenY[prim[startIdx]];
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (x > clipW) x = clipW - 1;
        if (x < 0) x = 0;
        if (y > clipH) y = clipH - 1;
        if (y < 0) y = 0;
        if (w > clipW) w = clipW - 1;
        if (w < 0) w = 0;
        if (h > clipH) h = clipH - 1;
        if (h < 0) h = 0;
        g.fillRect(x, y, w, h);
    }

    private void drawTriangle(int[] prim, Graphics g, boolean behindCam) {
        int triType = 1;
        // classify returns 0 when every vertex is behind, which matches no case here, so nothing
        // is drawn.
        if (behindCam) triType = classify(prim);
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int sx1, sy1, sx2, sy2, sx3, sy3;
        switch (triType) {
            case 1:
                int v1 = prim[1];
                sx1 = screenX[v1];
                sy1 = screenY[v1];
                int v2 = prim[2];
                sx2 = screenX[v2];
                sy2 = screenY[v2];
                int v3 = prim[3];
                sx3 = screenX[v3];
                sy3 = screenY[v3];
                fillClippedTriangle(g, sx1, sy1, sx2, sy2, sx3, sy3, clipW, clipH);
                break;
            case 2:
                // Guards against a split triangle before any classify call has set the indices.
                if (pivotIndex == -1 || indexA == -1 || indexB == -1) return;
                if (behindCamera[prim[pivotIndex]]) {
                    // pivot is behind the camera: the visible part is a quad, split into two triangles
                    sx1 = camera.screenX(clipA);
                    sy1 = camera.screenY(clipA);
                    sx2 = camera.screenX(scratch[prim[indexA]]);
                    sy2 = camera.screenY(scratch[prim[indexA]]);
                    sx3 = camera.screenX(scratch[prim[indexB]]);
                    int sy3b = camera.screenY(scratch[prim[indexB]]);
                    fillClippedTriangle(g, sx1, sy1, sx2, sy2, sx3, sy3b, clipW, clipH);
                    sx1 = camera.screenX(clipA);
                    sy1 = camera.screenY(clipA);
                    sx2 = camera.screenX(clipB);
                    sy2 = camera.screenY(clipB);
                    sx3 = camera.screenX(scratch[prim[indexB]]);
                    sy3 = camera.screenY(scratch[prim[indexB]]);
                    fillClippedTriangle(g, sx1, sy1, sx2, sy2, sx3, sy3, clipW, clipH);
                } else {
                    // Only the pivot is in front, so the visible part is the triangle between the
                    // two cut points and the pivot.
                    sx1 = camera.screenX(clipA);
                    sy1 = camera.screenY(clipA);
                    sx2 = camera.screenX(clipB);
                    sy2 = camera.screenY(clipB);
                    sx3 = camera.screenX(scratch[prim[pivotIndex]]);
                    sy3 = camera.screenY(scratch[prim[pivotIndex]]);
                    fillClippedTriangle(g, sx1, sy1, sx2, sy2, sx3, sy3, clipW, clipH);
                }
                break;
        }
    }

    /**
     * Each coordinate is clamped on its own: values above the clip size become clip size - 1 and
     * negatives become 0. Example: x1 300 with clipW 240 becomes 239.
     */
    public static final void fillClippedTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int clipW, int clipH) {
        if (x1 > clipW) x1 = clipW - 1;
        if (x1 < 0) x1 = 0;
        if (y1 > clipH) y1 = clipH - 1;
        if (y1 < 0) y1 = 0;
        if (x2 > clipW) x2 = clipW - 1;
        if (x2 < 0) x2 = 0;
        if (y2 > clipH) y2 = clipH - 1;
        if (y2 < 0) y2 = 0;
        if (x3 > clipW) x3 = clipW - 1;
        if (x3 < 0) x3 = 0;
        if (y3 > clipH) y3 = clipH - 1;
        if (y3 < 0) y3 = 0;
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Returns 2 with pivotIndex, indexA, indexB, clipA and clipB set, or 1 if the cut points
     * cannot be computed. Example: flags true, true, false for vertices 1 to 3 make 3 the pivot,
     * with A at 2 and B at 1.
     */
    private int classify(int[] prim) {
        boolean allBehind = behindCamera[prim[1]] && behindCamera[prim[2]] && behindCamera[prim[3]];
        boolean noneBehind = !behindCamera[prim[1]] && !behindCamera[prim[2]] && !behindCamera[prim[3]];
        if (allBehind) return 0;
        if (noneBehind) return 1;
        // pivot is the vertex on the other side of the near plane from the remaining two
        if (behindCamera[prim[1]] == behindCamera[prim[2]]) {
            pivotIndex = 3;
        } else if (behindCamera[prim[1]] == behindCamera[prim[3]]) {
            pivotIndex = 2;
        } else {
            pivotIndex = 1;
        }
        indexA = prevVertex[pivotIndex];
        indexB = nextVertex[pivotIndex];
        boolean success = computeIntersections(prim);
        return success ? 2 : 1;
    }

    private boolean computeIntersections(int[] prim) {
        Point3 a = scratch[prim[indexA]];
        Point3 b = scratch[prim[indexB]];
        Point3 pivot = scratch[prim[pivotIndex]];
        long az = a.z;
        long bz = b.z;
        long pz = pivot.z;
        // An edge with equal z at both ends would divide by zero, so the caller draws the triangle
        // whole instead.
        if (az == pz || bz == pz) return false;
        long threshold = 0x5000000L;
        // t is the fraction of the edge from the pivot at which z reaches the threshold, in 2^20
        // units. Example: pivot z 0x3000000 and a.z 0x7000000 give t 0x80000, halfway.
        long t = ((threshold - pz) << 20) / (az - pz);
        clipA.copyFrom(a);
        clipA.subtract(pivot);
        clipA.scaleBy(t);
        clipA.add(pivot);
        t = ((threshold - pz) << 20) / (bz - pz);
        clipB.copyFrom(b);
        clipB.subtract(pivot);
        clipB.scaleBy(t);
        clipB.add(pivot);
        return true;
    }

    /**
     * Uses the absolute value of factor as the share, out of 16, of c kept against Track.fogColor.
     */
    public static final int tintColor(int c, int factor) {
        return blendColor(c, Track.fogColor, Math.abs(factor));
    }

    /**
     * Each of the three low bytes becomes c1 * t / 16 + c2 * (16 - t) / 16, each term rounded
     * down. Example: t 8 with bytes 200 and 100 gives 150. Bits above the third byte are dropped.
     */
    public static final int blendColor(int c1, int c2, int t) {
        int r = (((c1 & 0xFF) * t) >> 4) + (((c2 & 0xFF) * (16 - t)) >> 4);
        int g = ((((c1 >> 8) & 0xFF) * t) >> 4) + ((((c2 >> 8) & 0xFF) * (16 - t)) >> 4);
        int b = ((((c1 >> 16) & 0xFF) * t) >> 4) + ((((c2 >> 16) & 0xFF) * (16 - t)) >> 4);
        return r + (g << 8) + (b << 16);
    }
}
