/*
 * Places a model on the road relative to a RoadRenderer, projects it to the screen and draws it as
 * a sprite frame or as shaded edges, triangles and quads. configure, or the five-argument
 * constructor with setOrigin, fills the positions and either an object matrix or a baked array of
 * road-space points. draw moves worldPosition into view space, rejects it inside the 80-unit near
 * plane and records maxDepth. It then calls drawSprite, or projectVertices, which fills the static
 * screen and behind arrays that drawFaces and the per-primitive methods read. All instances share
 * those 32-entry static arrays, so instances are projected and drawn one at a time, and a model
 * may have at most 32 vertices.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ModelInstance {
    /**
     * One world unit in fixed point with 20 fraction bits. Model shorts are multiplied by it
     * before use.
     */
    private static final long SCALE_FACTOR = 1048576L;
    /**
     * Per bucket and slot, whether a pooled point array is handed out. Arrays in slotPool are
     * created on first use and kept after release.
     */
    private static boolean[][] slotUsed;
    private static Vec3[][][] slotPool;
    /**
     * Outputs of the latest allocPool call. acquirePool reads them right after the call, so
     * nothing may call allocPool in between.
     */
    private static int bucketIndex;
    private static int slotIndex;
    /**
     * The pool slot this instance holds, or -1. releasePool clears it.
     */
    private int lastBucket;
    private int lastSlot;
    /**
     * draw only projects vertices when this is 0. The five-argument constructor sets 1, so such
     * instances draw only sprite models.
     */
    public byte mode;
    public Model model;
    public Vec3 position;
    public Vec3 worldPosition;
    /**
     * Road-space points from the pool, filled only when configure bakes the shape.
     */
    public Vec3[] points;
    public Vec3 viewPosition;
    public boolean flipped;
    /**
     * Screen coordinates of the current model's vertices, written by projectVertices and read by
     * the draw helpers in the same frame.
     */
    private static int[] pointScreenX;
    private static int[] pointScreenY;
    /**
     * Object-to-road transform built by configure when the shape is not baked.
     */
    private Layout projectedMatrix;
    public boolean bakedShape;
    public long side;
    public long trackPos;
    public RoadRenderer camera;
    private static Vec3[] scratch;
    private static boolean[] behind;
    private Layout tmpMatrix;
    public long baseOffset;
    public boolean visible;
    private static Vec2 tmpVec;
    /**
     * Largest positive worldPosition.z passed to draw. draw only ever raises it.
     */
    public static long maxDepth;
    public boolean rawColors;
    public int shade;
    /**
     * Positions 1 to 3 within a triangle command, chosen by classify. They stay -1 until the first
     * call and then keep their last value.
     */
    public int pivotIndex;
    public int secondIndex;
    public int thirdIndex;
    private static final int[] prevVertex;
    private static final int[] nextVertex;
    /**
     * Near-plane crossing points, in view space, of the two edges that leave the pivot vertex.
     */
    private Vec3 clipA;
    private Vec3 clipB;

    // Hands out a free pooled point array sized in buckets of 16, or null when none is left.
    private static Vec3[] allocPool(int count) {
        // Trace: count 10 gives bucket (10+15)/16 = 1 and an array of (1+1)*16 = 32 points. Count
        // 17 gives bucket 2 and null.
        if (count <= 0) {
            return null;
        }
        bucketIndex = (count + 16 - 1) / 16;
        if (bucketIndex >= 2) {
            return null;
        }
        boolean[] used = slotUsed[bucketIndex];
        // Searches from the highest slot down. When no slot is free, slotIndex ends at -1.
        for (slotIndex = used.length - 1; slotIndex >= 0; slotIndex--) {
            if (!used[slotIndex]) {
                used[slotIndex] = true;
                break;
            }
        }
        if (slotIndex < 0) {
            return null;
        }
        Vec3[] pool = slotPool[bucketIndex][slotIndex];
        if (pool == null) {
            pool = new Vec3[(bucketIndex + 1) * 16];
            for (int i = pool.length - 1; i >= 0; i--) {
                pool[i] = new Vec3();
            }
            slotPool[bucketIndex][slotIndex] = pool;
        }
        return pool;
    }

    /**
     * Negative indices are ignored, so releasing an instance that holds no slot does nothing.
     */
    private static void releaseSlot(int bucket, int slot) {
        if (bucket < 0) {
            return;
        }
        if (slot < 0) {
            return;
        }
        slotUsed[bucket][slot] = false;
    }

    /**
     * Replaces both tables, so every slot becomes free and every cached point array is dropped.
     */
    public static final void resetPools() {
        slotUsed = new boolean[2][32];
        slotPool = new Vec3[2][32][];
    }

    /**
     * Records the slot so that releasePool can free it. releasePool must come before the next
     * baked configure, because a new call overwrites the record.
     */
    private Vec3[] acquirePool(int count) {
        Vec3[] pool = allocPool(count);
        lastBucket = bucketIndex;
        lastSlot = slotIndex;
        return pool;
    }

    public final void releasePool() {
        releaseSlot(lastBucket, lastSlot);
        lastBucket = -1;
        lastSlot = -1;
    }

    /**
     * Sets mode to 1, so only sprite models of this instance are drawn. position sits baseOffset
     * above the given point.
     */
    public ModelInstance(Model p_model, long p_timestamp, RoadRenderer p_camera, Vec3 p_screen, TrackData terrain) {
        this.lastBucket = -1;
        this.lastSlot = -1;
        this.mode = 0;
        this.position = new Vec3();
        this.worldPosition = new Vec3();
        this.viewPosition = new Vec3();
        this.bakedShape = false;
        this.projectedMatrix = new Layout();
        this.tmpMatrix = new Layout();
        this.rawColors = false;
        this.shade = 0;
        this.pivotIndex = -1;
        this.secondIndex = -1;
        this.thirdIndex = -1;
        this.clipA = new Vec3();
        this.clipB = new Vec3();
        this.camera = p_camera;
        this.model = p_model;
        this.flipped = false;
        this.visible = true;
        this.trackPos = p_timestamp;
        this.bakedShape = false;
        // baseOffset is bounds[1] units less 5 units, in 20-bit fixed point. Example: bounds[1] =
        // 8 gives 3 * 1048576.
        this.baseOffset = this.model.bounds[1] * ModelInstance.SCALE_FACTOR - 5242880L;
        this.mode = 1;
        this.setOrigin(p_screen, p_timestamp, terrain);
    }

    /**
     * worldPosition takes the point as given. position is the same point raised by baseOffset on
     * y.
     */
    public final void setOrigin(Vec3 p_screen, long time, TrackData terrain) {
        this.worldPosition.copyFrom(p_screen);
        this.position.copyFrom(p_screen);
        this.position.y += this.baseOffset;
        this.trackPos = time;
    }

    /**
     * Leaves camera and points unset and visible false, so configure must run before draw.
     */
    public ModelInstance() {
        this.lastBucket = -1;
        this.lastSlot = -1;
        this.mode = 0;
        this.position = new Vec3();
        this.worldPosition = new Vec3();
        this.viewPosition = new Vec3();
        this.projectedMatrix = new Layout();
        this.tmpMatrix = new Layout();
        this.baseOffset = 0L;
        this.rawColors = false;
        this.shade = 0;
        this.pivotIndex = -1;
        this.secondIndex = -1;
        this.thirdIndex = -1;
        this.clipA = new Vec3();
        this.clipB = new Vec3();
        this.model = null;
        this.flipped = false;
    }

    /**
     * Reuses a pooled instance for a model at trackPos, at lateral offset side. A non-positive
     * side marks the instance flipped. The object and projection matrices are reset first, so
     * nothing from an earlier use carries over.
     */
    public final ModelInstance configure(Model model, long trackPos, long side, RoadRenderer camera, boolean bakedShape, boolean rawColors) {
        this.rawColors = rawColors;
        this.tmpMatrix.setIdentity();
        this.projectedMatrix.setIdentity();
        short[] vertices = model.vertices;
        int vertexCount = vertices.length;
        this.position.copyFrom(camera.getRelativePoint(trackPos, side));
        // worldPosition is the point offset by bounds[2] units in the last offset argument. draw
        // uses it for the near-plane test, the projected origin and maxDepth.
        this.worldPosition.copyFrom(camera.getRelativePointOffset(trackPos, side, 0L, model.bounds[2] * ModelInstance.SCALE_FACTOR));
        // scratch is static and is filled once, on the first configure of any instance.
        if (ModelInstance.scratch[0] == null) {
            for (int idx = 0; idx < ModelInstance.scratch.length; ++idx) {
                ModelInstance.scratch[idx] = new Vec3();
            }
        }
        this.flipped = (side <= 0L);
        // Unbaked shapes keep a matrix and transform the model vertices each frame. Baked shapes
        // turn each vertex into a road point once, here.
        if (!bakedShape) {
            final Vec3 roadPoint = camera.getCameraPoint(trackPos);
            // The heading is the x and z of the camera point for trackPos, reduced to unit length.
            ModelInstance.tmpVec.set(roadPoint.x, roadPoint.z);
            ModelInstance.tmpVec.normalize();
            RoadRenderer.buildInverseMatrix(this.projectedMatrix, ModelInstance.tmpVec, this.position);
            // For side > 0 the a, e and i entries change sign, so the two road sides use opposite
            // signs in those entries.
            if (side > 0L) {
                this.projectedMatrix.a = -this.projectedMatrix.a;
                this.projectedMatrix.e = -this.projectedMatrix.e;
                this.projectedMatrix.i = -this.projectedMatrix.i;
            }
        }
        else {
            this.points = this.acquirePool(vertexCount / 3);
            int pointIndex = 0;
            for (int idx = 0; idx < vertexCount; idx += 3) {
                if (side > 0L) {
                    // For side > 0 the model x is added to side. Otherwise it is negated first,
                    // which mirrors the shape across its origin.
                    this.points[pointIndex].copyFrom(camera.getRelativePointOffset(trackPos, ModelInstance.SCALE_FACTOR * vertices[idx] + side, ModelInstance.SCALE_FACTOR * vertices[idx + 1], ModelInstance.SCALE_FACTOR * vertices[idx + 2]));
                }
                else {
                    this.points[pointIndex].copyFrom(camera.getRelativePointOffset(trackPos, -ModelInstance.SCALE_FACTOR * vertices[idx] + side, ModelInstance.SCALE_FACTOR * vertices[idx + 1], ModelInstance.SCALE_FACTOR * vertices[idx + 2]));
                }
                ++pointIndex;
            }
        }
        this.side = side;
        this.camera = camera;
        this.model = model;
        this.trackPos = trackPos;
        this.bakedShape = bakedShape;
        return this;
    }

    /**
     * Any exception thrown while drawing is caught, and this instance simply draws nothing for the
     * frame.
     */
    public final void draw(final Graphics g, final long timestamp, final long trf, final long span, final Racer w) {
        try {
            if (this.model.hidden) {
                return;
            }
            this.viewPosition.copyFrom(this.worldPosition);
            // A copy is transformed so worldPosition stays unchanged for the next frame.
            this.camera.viewTransform.transform(this.viewPosition);
            // Origins nearer than 80 units in view depth are not drawn at all.
            if (this.viewPosition.z < 80L * ModelInstance.SCALE_FACTOR) {
                return;
            }
            final int px = this.camera.projectX(this.viewPosition);
            final int py = this.camera.projectY(this.viewPosition);
            if (this.worldPosition.z > 0L && this.worldPosition.z > ModelInstance.maxDepth) {
                ModelInstance.maxDepth = this.worldPosition.z;
            }
            if (this.model.isSprite) {
                this.drawSprite(g, this.worldPosition.z, timestamp, trf, px, py, w);
                return;
            }
            switch (this.mode) {
                case 0: {
                    this.projectVertices(g, timestamp, px, py);
                    break;
                }
            }
        }
        catch (Exception e) {}
    }

    private void drawSprite(final Graphics g, final long z, final long timestamp, final long trackRenderMeters, final int px, final int py, final Racer w) {
        // The frame index is the first idx whose running sum 0, 1, 3, 6, 10, 15, 21, 28 exceeds
        // dist. Example: dist 4 fails at 0, 1 and 3 and stops at 6, so idx is 3. dist 0 stops at
        // idx 1, and the step below lowers it to 0. dist 28 or more leaves idx at 8, and nothing
        // is drawn.
        final int dist = (int)(trackRenderMeters / RoadRenderer.tileStep);
        int rng = 0;
        int idx;
        for (idx = 0; idx < 8; ++idx) {
            rng += idx;
            if (dist < rng) {
                break;
            }
        }
        if (dist <= 0) {
            --idx;
        }
        final int ind;
        if ((ind = Math.max(idx, 0)) >= 8) {
            return;
        }
        final Image pic = this.model.parts[0].frames[ind];
        final int iw = pic.getWidth();
        final int ih = pic.getHeight();
        if (this.visible) {
            // Anchor 0 is treated as top-left in MIDP. Subtracting iw/2 and ih centres the image
            // on px and rests its bottom on py.
            g.drawImage(pic, px - iw / 2, py - ih, 0);
            if (GameScreen2.gameMode == 1 && w != null && w.health > 0) {
                // Bar width is the health share of the sprite width: 40 px at 50 gives 20 px.
                // The bar is an eighth of the sprite height tall and sits just above the sprite.
                final int barWidth = iw * w.health / 100;
                // started only switches the fill and outline colours of the bar.
                if (w.started) {
                    g.setColor(16750848);
                    g.fillRect(px - iw / 2, py - (ih >> 3) - ih, barWidth, ih >> 3);
                    g.setColor(16711680);
                    g.drawRect(px - iw / 2, py - (ih >> 3) - ih, iw, ih >> 3);
                }
                else {
                    g.setColor(16776960);
                    g.fillRect(px - iw / 2, py - (ih >> 3) - ih, barWidth, ih >> 3);
                    g.setColor(16750848);
                    g.drawRect(px - iw / 2, py - (ih >> 3) - ih, iw, ih >> 3);
                }
            }
            return;
        }
        if (this.flipped) {
            g.drawImage(pic, px - iw / 2, py - ih, 0);
            return;
        }
        if (this.model.animated) {
            Sprite.drawAnchoredImage(g, pic, 0, 0, iw, ih, 2, px - iw / 2, py - ih, 0);
        }
        else {
            g.drawImage(pic, px - iw / 2, py - ih, 0);
        }
    }

    private void projectVertices(final Graphics g, final long timestamp, int originX, final int originY) {
        // A model at least half its width past the edge it stands on is skipped: the left edge for
        // side < 0, x 176 for side > 0. At side 0 neither test applies.
        if (this.side < 0L && originX + this.model.bounds[0] / 2 < 0) {
            return;
        }
        if (this.side > 0L && originX - this.model.bounds[0] / 2 > 176) {
            return;
        }
        if (originY > 208) {
            return;
        }
        boolean anyBehind = false;
        if (!this.bakedShape) {
            // Object matrix times view transform takes model units straight to view space in one
            // step per vertex.
            this.tmpMatrix.copyFrom(this.projectedMatrix);
            this.tmpMatrix.multiply(this.camera.viewTransform);
            int pointIndex = 0;
            for (int count = this.model.vertices.length, idx = 0; idx < count; idx += 3) {
                ModelInstance.scratch[pointIndex].set(this.model.vertices[idx] * ModelInstance.SCALE_FACTOR, this.model.vertices[idx + 1] * ModelInstance.SCALE_FACTOR, this.model.vertices[idx + 2] * ModelInstance.SCALE_FACTOR);
                this.tmpMatrix.transform(ModelInstance.scratch[pointIndex]);
                final boolean nclip;
                // anyBehind ends true when any vertex is nearer than 80 units. Such vertices keep
                // stale screen values, so every draw path checks behind before using them.
                anyBehind |= (nclip = (ModelInstance.scratch[pointIndex].z < 80L * ModelInstance.SCALE_FACTOR));
                ModelInstance.behind[pointIndex] = nclip;
                if (!nclip) {
                    ModelInstance.pointScreenX[pointIndex] = this.camera.projectX(ModelInstance.scratch[pointIndex]);
                    ModelInstance.pointScreenY[pointIndex] = this.camera.projectY(ModelInstance.scratch[pointIndex]);
                }
                ++pointIndex;
            }
        }
        else {
            // Baked points are already in road space, so only the view transform is applied.
            final int count = this.model.vertices.length / 3;
            this.camera.viewTransform.transformAll(this.points, ModelInstance.scratch, count);
            for (int idx = 0; idx < count; ++idx) {
                final boolean nclip;
                anyBehind |= (nclip = (ModelInstance.scratch[idx].z < 80L * ModelInstance.SCALE_FACTOR));
                ModelInstance.behind[idx] = nclip;
                if (!nclip) {
                    ModelInstance.pointScreenX[idx] = this.camera.projectX(ModelInstance.scratch[idx]);
                    ModelInstance.pointScreenY[idx] = this.camera.projectY(ModelInstance.scratch[idx]);
                }
            }
        }
        this.drawFaces(g, timestamp, originX, originY, anyBehind);
    }

    private void drawFaces(final Graphics g, final long p_timestamp, final int px, final int py, final boolean isbehind) {
        // Adding loopLength keeps the remainder non-negative when this.trackPos trails
        // p_timestamp by less than one loop. Example: loopLength 1000, halfSection 100 and a gap
        // of 500 give 5, so shade becomes 11.
        this.shade = (int)((this.trackPos - p_timestamp + this.camera.track.loopLength) % this.camera.track.loopLength / RoadRenderer.halfSection);
        // shade becomes the number of sixteenths of palette colour kept. Example: a gap of 0
        // sections keeps the full colour, and 16 sections gives all fog.
        this.shade = 16 - this.shade;
        int idx = 0;
        int[] cmd;
        // Each command is an int array whose entry 0 is its type. Type 1 is an edge with vertices
        // at 1 and 2 and its colour at 3. Type 2 is a triangle with vertices at 1 to 3 and its
        // colour at 4. Type 3 is a quad with vertices at 1 to 4 and its colour at 5. Other types
        // are skipped.
        while ((cmd = this.model.readCommand(idx)) != null) {
            idx += Model.stride;
            switch (cmd[0]) {
                case 1: {
                    if (this.rawColors) {
                        g.setColor(this.model.palette[cmd[3]]);
                    }
                    else {
                        g.setColor(shadeColor(this.model.palette[cmd[3]], -this.shade));
                    }
                    this.drawEdge(cmd, g);
                    break;
                }
                case 2: {
                    if (this.rawColors) {
                        g.setColor(this.model.palette[cmd[4]]);
                    }
                    else {
                        g.setColor(shadeColor(this.model.palette[cmd[4]], -this.shade));
                    }
                    this.drawTriangle(cmd, g, isbehind);
                    break;
                }
                case 3: {
                    this.drawQuad(g, cmd);
                    break;
                }
            }
        }
        // Keeps camera.minModelY at the smallest origin y above 160 seen so far.
        if (py > 160 && py < this.camera.minModelY) {
            this.camera.minModelY = py;
        }
    }

    private void drawQuad(final Graphics g, final int[] cmd) {
        // Quads are not clipped. A quad with any corner behind the near plane is not drawn.
        if (ModelInstance.behind[cmd[1]] || ModelInstance.behind[cmd[2]] || ModelInstance.behind[cmd[3]] || ModelInstance.behind[cmd[4]]) {
            return;
        }
        final int p1x = ModelInstance.pointScreenX[cmd[1]];
        final int p1y = ModelInstance.pointScreenY[cmd[1]];
        final int p2x = ModelInstance.pointScreenX[cmd[2]];
        final int p2y = ModelInstance.pointScreenY[cmd[2]];
        final int p3x = ModelInstance.pointScreenX[cmd[3]];
        final int p3y = ModelInstance.pointScreenY[cmd[3]];
        final int p4x = ModelInstance.pointScreenX[cmd[4]];
        final int p4y = ModelInstance.pointScreenY[cmd[4]];
        g.getClipWidth();
        g.getClipHeight();
        if (this.rawColors) {
            g.setColor(this.model.palette[cmd[5]]);
        }
        else {
            g.setColor(shadeColor(this.model.palette[cmd[5]], -this.shade));
        }
        // An axis-aligned quad is drawn as a single rectangle.
        if (p4y == p3y && p1y == p2y && p1x == p4x && p2x == p3x) {
            this.drawRectFace(cmd, g, this.flipped);
            return;
        }
        // The quad is split along the diagonal from corner 1 to corner 3, into triangles 1-2-3 and
        // 3-4-1.
        g.fillTriangle(ModelInstance.pointScreenX[cmd[1]], ModelInstance.pointScreenY[cmd[1]], ModelInstance.pointScreenX[cmd[2]], ModelInstance.pointScreenY[cmd[2]], ModelInstance.pointScreenX[cmd[3]], ModelInstance.pointScreenY[cmd[3]]);
        g.fillTriangle(ModelInstance.pointScreenX[cmd[3]], ModelInstance.pointScreenY[cmd[3]], ModelInstance.pointScreenX[cmd[4]], ModelInstance.pointScreenY[cmd[4]], ModelInstance.pointScreenX[cmd[1]], ModelInstance.pointScreenY[cmd[1]]);
    }

    private void drawEdge(final int[] cmd, final Graphics g) {
        // Edges are not clipped either. One near-plane end hides the whole line.
        if (ModelInstance.behind[cmd[1]] || ModelInstance.behind[cmd[2]]) {
            return;
        }
        g.drawLine(ModelInstance.pointScreenX[cmd[1]], ModelInstance.pointScreenY[cmd[1]], ModelInstance.pointScreenX[cmd[2]], ModelInstance.pointScreenY[cmd[2]]);
    }

    /**
     * swap chooses which of corners 1 and 2 is the left edge. Example: unflipped, corner 1 at x 10
     * and corner 2 at x 30 give fillRect at x 10 with width 20. In MIDP a width or height of zero
     * or less draws nothing.
     */
    private void drawRectFace(final int[] cmd, final Graphics g, final boolean swap) {
        if (ModelInstance.behind[cmd[1]] || ModelInstance.behind[cmd[2]] || ModelInstance.behind[cmd[3]]) {
            return;
        }
        int v1idx = 1;
        int v2idx = 2;
        if (!swap) {
            v1idx = 2;
            v2idx = 1;
        }
        g.fillRect(ModelInstance.pointScreenX[cmd[v2idx]], ModelInstance.pointScreenY[cmd[v2idx]], ModelInstance.pointScreenX[cmd[v1idx]] - ModelInstance.pointScreenX[cmd[v2idx]], ModelInstance.pointScreenY[cmd[3]] - ModelInstance.pointScreenY[cmd[v1idx]]);
    }

    private void drawTriangle(final int[] cmd, final Graphics g, final boolean anyBehind) {
        int type = 1;
        // Without any vertex behind the near plane, the triangle is drawn as projected, without
        // classify.
        if (anyBehind) {
            type = this.classify(cmd);
        }
        g.getClipWidth();
        g.getClipHeight();
        switch (type) {
            case 0: {
                return;
            }
            case 1: {
                g.fillTriangle(ModelInstance.pointScreenX[cmd[1]], ModelInstance.pointScreenY[cmd[1]], ModelInstance.pointScreenX[cmd[2]], ModelInstance.pointScreenY[cmd[2]], ModelInstance.pointScreenX[cmd[3]], ModelInstance.pointScreenY[cmd[3]]);
                break;
            }
            case 2: {
                if (this.pivotIndex == -1 || this.secondIndex == -1 || this.thirdIndex == -1) {
                    break;
                }
                // With the pivot behind and the other two in front, the visible part is a quad of
                // clipA, second, third and clipB, filled as two triangles. Otherwise only the
                // pivot is in front, and the visible part is one triangle.
                if (ModelInstance.behind[cmd[this.pivotIndex]]) {
                    g.fillTriangle(this.camera.projectX(this.clipA), this.camera.projectY(this.clipA), this.camera.projectX(ModelInstance.scratch[cmd[this.secondIndex]]), this.camera.projectY(ModelInstance.scratch[cmd[this.secondIndex]]), this.camera.projectX(ModelInstance.scratch[cmd[this.thirdIndex]]), this.camera.projectY(ModelInstance.scratch[cmd[this.thirdIndex]]));
                    g.fillTriangle(this.camera.projectX(this.clipA), this.camera.projectY(this.clipA), this.camera.projectX(this.clipB), this.camera.projectY(this.clipB), this.camera.projectX(ModelInstance.scratch[cmd[this.thirdIndex]]), this.camera.projectY(ModelInstance.scratch[cmd[this.thirdIndex]]));
                    break;
                }
                g.fillTriangle(this.camera.projectX(this.clipA), this.camera.projectY(this.clipA), this.camera.projectX(this.clipB), this.camera.projectY(this.clipB), this.camera.projectX(ModelInstance.scratch[cmd[this.pivotIndex]]), this.camera.projectY(ModelInstance.scratch[cmd[this.pivotIndex]]));
                break;
            }
        }
    }

    private int classify(final int[] cmd) {
        final boolean allBehind = ModelInstance.behind[cmd[1]] && ModelInstance.behind[cmd[2]] && ModelInstance.behind[cmd[3]];
        final boolean anyBehind = ModelInstance.behind[cmd[1]] || ModelInstance.behind[cmd[2]] || ModelInstance.behind[cmd[3]];
        if (allBehind) {
            return 0;
        }
        if (!anyBehind) {
            return 1;
        }
        // The pivot is the vertex whose behind flag differs from the other two. Example: flags
        // true, false, false match at 2 and 3, so the pivot is 1.
        if (ModelInstance.behind[cmd[1]] == ModelInstance.behind[cmd[2]]) {
            this.pivotIndex = 3;
        }
        else if (ModelInstance.behind[cmd[1]] == ModelInstance.behind[cmd[3]]) {
            this.pivotIndex = 2;
        }
        else {
            this.pivotIndex = 1;
        }
        // prevVertex and nextVertex give the vertex before and after the pivot. Pivot 1 gives 3
        // then 2, pivot 2 gives 1 then 3, and pivot 3 gives 2 then 1. Entry 0 is unused because
        // cmd[0] holds the command type.
        this.secondIndex = ModelInstance.prevVertex[this.pivotIndex];
        this.thirdIndex = ModelInstance.nextVertex[this.pivotIndex];
        // Returns 2 when the clip points are set, and 1 when splitTriangle reports equal depths.
        if (this.splitTriangle(cmd)) {
            return 2;
        }
        return 1;
    }

    // Intersects the two edges leaving the pivot vertex with the near plane.
    private boolean splitTriangle(final int[] cmd) {
        final Vec3 p2 = ModelInstance.scratch[cmd[this.secondIndex]];
        final Vec3 p3 = ModelInstance.scratch[cmd[this.thirdIndex]];
        final Vec3 p4 = ModelInstance.scratch[cmd[this.pivotIndex]];
        final long z2 = p2.z;
        final long z3 = p3.z;
        final long z4 = p4.z;
        // Equal depths would make the divisions below divide by zero.
        if (z2 == z4 || z3 == z4) {
            return false;
        }
        // t is the fraction along the edge, from the pivot, at which z reaches 80 units, in units
        // of 2^20. Example: pivot z 40 and other z 120 give (80-40)/(120-40) = 0.5, that is
        // 524288.
        final long t2 = (80L * ModelInstance.SCALE_FACTOR - z4 << 20) / (z2 - z4);
        this.clipA.copyFrom(p2);
        this.clipA.subtract(p4);
        this.clipA.scale(t2);
        this.clipA.add(p4);
        final long t3 = (80L * ModelInstance.SCALE_FACTOR - z4 << 20) / (z3 - z4);
        this.clipB.copyFrom(p3);
        this.clipB.subtract(p4);
        this.clipB.scale(t3);
        this.clipB.add(p4);
        return true;
    }

    /**
     * Keeps |p_shade| sixteenths of p_color and fills the rest with the fog colour.
     */
    public static final int shadeColor(final int p_color, final int p_shade) {
        return blendColor(p_color, TrackData.fogColor, Math.abs(p_shade));
    }

    // Mixes two RGB colors per channel; the proportion is in sixteenths of the first color.
    public static final int blendColor(final int p_colorA, final int p_colorB, final int p_proportion) {
        // Each channel is (a*p >> 4) + (b*(16-p) >> 4). Example: a = 255, b = 0 and p = 8 give
        // 127. p = 16 returns colour A and p = 0 returns colour B. p must stay within 0 to 16 for
        // each channel to stay within 0 to 255.
        return ((p_colorA & 0xFF) * p_proportion >> 4) + ((p_colorB & 0xFF) * (16 - p_proportion) >> 4) + (((p_colorA >> 8 & 0xFF) * p_proportion >> 4) + ((p_colorB >> 8 & 0xFF) * (16 - p_proportion) >> 4) << 8) + (((p_colorA >> 16 & 0xFF) * p_proportion >> 4) + ((p_colorB >> 16 & 0xFF) * (16 - p_proportion) >> 4) << 16);
    }

    static {
        ModelInstance.slotUsed = new boolean[2][32];
        ModelInstance.slotPool = new Vec3[2][32][];
        // These 32-entry arrays set the largest vertex count any drawn model may have.
        ModelInstance.pointScreenX = new int[32];
        ModelInstance.pointScreenY = new int[32];
        ModelInstance.scratch = new Vec3[32];
        ModelInstance.behind = new boolean[32];
        ModelInstance.tmpVec = new Vec2();
        ModelInstance.maxDepth = 0L;
        prevVertex = new int[] { 0, 3, 1, 2 };
        nextVertex = new int[] { 0, 2, 3, 1 };
    }
}
