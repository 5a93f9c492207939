/*
 * Plays keyframe animations from one image: a .bin file beside the image lists source rectangles,
 * part layouts that place those rectangles with flips and offsets, and animations made of layout
 * and duration pairs. Callers choose an animation with setAnimation and then call draw once per
 * tick, which advances the tick counter and renders the current layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

	/**
	 * Per animation, two bytes per frame: the layout index, then the number of ticks the frame
	 * lasts.
	 */
	public byte[][] frameData;
	public byte[] frameCounts;
	/**
	 * Per layout, four bytes per part: rectangle index, flip flags, then signed x and y offsets.
	 */
	public byte[][] partLayouts;
	/**
	 * Four entries per source rectangle in the image: x, y, width and height, each read as 0 to
	 * 255.
	 */
	public short[] partCoords;
	public Image image;
	public byte currentAnim = -1;
	public byte frameTicks = 0;
	public byte frameIndex = 0;
	public byte currentFrame = 0;
	public byte requestedAnim;
	public boolean finished;

	public final void setAnimation(int animation) {
		// Only a change resets the counters, so calling this every tick with the same animation
		// does not restart it.
		if (currentAnim != animation) {
			requestedAnim = (byte) animation;
			frameTicks = 0;
			frameIndex = 0;
			currentFrame = (byte) getFrameLayout(animation, 0);
			currentAnim = (byte) animation;
			finished = false;
		}
	}

	public final void draw(Graphics graphics, int x, int y) {
		update();
		drawFrame(graphics, x, y, currentFrame & 0xff);
	}

	public final boolean update() {
		advanceFrame(requestedAnim);
		return finished;
	}

	public final void advanceFrame(byte animation) {
		finished = false;
		frameTicks++;
		// Example: a frame lasting 3 ticks returns here after ticks 1 and 2, and moves on when the
		// counter reaches 3.
		if (frameTicks < frameData[animation][(frameIndex << 1) + 1]) {
			return;
		}
		frameIndex++;
		// After the last frame the index wraps to 0 and finished is true for this one tick only,
		// since the next call clears it.
		if (frameIndex > frameCounts[animation] - 1) {
			frameIndex = 0;
			finished = true;
		}
		currentFrame = (byte) getFrameLayout(animation, frameIndex);
		frameTicks = 0;
	}

	public AnimatedSprite(String resourcePath, int paletteMode) {
		image = ImageLoader.loadImage(resourcePath, paletteMode);
		loadData(resourcePath);
	}

	public final void loadData(String resourcePath) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameInput.loadResource(resourcePath
							+ ".bin")));
			int partCoordCount = dis.readUnsignedShort();
			partCoords = new short[partCoordCount * 4];
			for (int i = 0; i < partCoordCount; i++) {
				partCoords[4 * i] = (short) (dis.readByte() & 0xff);
				partCoords[4 * i + 1] = (short) (dis.readByte() & 0xff);
				partCoords[4 * i + 2] = (short) (dis.readByte() & 0xff);
				partCoords[4 * i + 3] = (short) (dis.readByte() & 0xff);
			}
			int partLayoutCount = dis.readUnsignedShort();
			partLayouts = new byte[partLayoutCount][];
			frameData = new byte[partLayoutCount][];
			for (int i = 0; i < partLayoutCount; i++) {
				int partsInLayout = dis.readUnsignedByte();
				partLayouts[i] = new byte[partsInLayout * 4];
				dis.read(partLayouts[i], 0, partsInLayout * 4);
			}
			int frameDataCount = dis.readUnsignedShort();
			frameCounts = new byte[frameDataCount];
			frameData = new byte[frameDataCount][];
			for (int i = 0; i < frameDataCount; i++) {
				int frameCount = dis.readUnsignedByte();
				frameCounts[i] = (byte) frameCount;
				frameData[i] = new byte[frameCount * 2];
				dis.read(frameData[i], 0, frameCount * 2);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns -1 when either index is out of range; otherwise it returns the unsigned layout byte
	 * of that frame.
	 */
	public final int getFrameLayout(int animation, int frameIndex) {
		if (animation < 0 || animation >= frameCounts.length) {
			return -1;
		}
		if (frameIndex < 0 || frameIndex >= frameCounts[animation]) {
			return -1;
		}
		return frameData[animation][frameIndex << 1] & 0xff;
	}

	/**
	 * Draws a specific frame of an animation at the given position.
	 *
	 * @param graphics
	 *        The graphics context to draw with
	 * @param x
	 *        The x coordinate of the frame origin
	 * @param y
	 *        The y coordinate of the frame origin
	 * @param layoutIndex
	 *        The index of the part layout to draw
	 */
	public final void drawFrame(Graphics graphics, int x, int y, int layoutIndex) {
		byte[] parts = partLayouts[layoutIndex];
		for (int i = 0; i < parts.length; i += 4) {
			int coordIndex = (parts[i] & 0xff) << 2;
			int flags = parts[i + 1] & 0xff;
			short sx = partCoords[coordIndex];
			short sy = partCoords[coordIndex + 1];
			short sw = partCoords[coordIndex + 2];
			short sh = partCoords[coordIndex + 3];
			boolean flipX = (flags & 1) != 0;
			boolean flipY = (flags & 2) != 0;
			// A flipped part is shifted back by its width or height, so the part ends at its
			// offset point instead of starting there.
			int dx = (x + parts[i + 2]) - (flipX ? sw : 0);
			int dy = (y + parts[i + 3]) - (flipY ? sh : 0);
			int transform = 6;
			if (flipX) {
				if (!flipY) {
					transform = 4;
				} else {
					transform = 2;
				}
			} else if (flipY) {
				transform = 5;
			} else {
				transform = 6;
			}
			ImageLoader.drawClipped(dx, dy, sw, sh, sx, sy, transform, image, graphics, Graphics.TOP | Graphics.LEFT);
		}
	}
}
