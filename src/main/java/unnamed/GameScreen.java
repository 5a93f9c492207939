/*
 * Runs a full-screen game canvas of a fixed 176 by 208 size. The constructor publishes itself and
 * the MIDlet in static fields, run drives the frame loop, and subclasses draw by overriding
 * render, which paint calls. Key presses and releases from the platform, and the two soft-key
 * commands, all pass through updateKeyState. It keeps per-frame edge masks (pressedPending,
 * releasedPending), which the loop settles once per frame, and the held mask keyStates, which
 * getKeyStates returns. The loop stops when exitApp clears running, and the MIDlet is destroyed
 * after that.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Bits of keys pressed, in each key's own mask; a key released in the same frame loses its bit
     * at frame end.
     */
    private static int pressedPending;
    /**
     * Bits of keys released since the last frame end; emptied at each frame end after masking
     * pressedPending.
     */
    private static int releasedPending;
    /**
     * Held-key bitmask; set on press and cleared on release with the state mask, and also cleared
     * per key by releaseKey or wholly by resetKeys.
     */
    private static int keyStates;
    public static boolean inBackground = false;
    public boolean savedSoundState = false;
    /**
     * Fixed by the constructor and returned by getWidth and getHeight in place of the canvas's
     * measured size.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by the constructor and cleared only by exitApp; run loops while it is true.
     */
    private static boolean running;
    public static MIDlet midlet;
    public Command softKeyLeft;
    public Command softKeyRight;
    /**
     * The most recently constructed screen; each new GameScreen replaces it.
     */
    public static GameScreen instance;
    /**
     * Milliseconds the last frame body took before padding, including its fixed 20 ms sleep.
     */
    public static long frameTime = 0L;
    public long lastFpsTime = 0L;
    public long fpsElapsed = 0L;
    /**
     * When true, run counts frames and publishes the count into fps about once a second.
     */
    public boolean fpsEnabled = true;
    public static int frameCount;
    public static int fps;
    public void showNotify() {}
    public void hideNotify() {}
    public boolean tapped = false;
    public boolean consumed = false;

    /**
     * Set by paint after render returns and cleared by run at the start of the next frame.
     */
    public static boolean painted = false;

    public GameScreen(MIDlet midlet) {
        // Passing false keeps the platform's keyPressed and keyReleased calls coming, which the
        // key masks depend on.
        super(false);
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = 208;
        running = true;
        GameScreen.midlet = midlet;
        instance = this;
        Display.getDisplay(midlet);
    }

    /**
     * Soft-key commands become the key codes the soft keys send directly, -6 for left and -7 for
     * right. Only a press is generated, so the held bit stays in keyStates until a matching
     * release, releaseKey or resetKeys.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.softKeyLeft) {
            keyPressed(-6);
            return;
        }
        if (command == this.softKeyRight) {
            keyPressed(-7);
        }
    }

    /**
     * Each frame repaints, sleeps 20 ms, closes the frame's key edges, then pads the frame to 80
     * ms. Exceptions in the frame body are swallowed so the loop keeps going. Once exitApp clears
     * running, the loop ends and this thread destroys the MIDlet.
     */
    public final void run() {
        while (running) {
            long frameBegin = System.currentTimeMillis();
            try {
                if (painted) {
                    painted = false;
                }
                // repaint only requests a paint; paint runs later and sets painted again.
                repaint();
                Thread.yield();
                Thread.sleep(20L);
                // Frame end runs on the loop thread while presses arrive through the key
                // callbacks; updateKeyState is synchronized so both go through one lock.
                updateKeyState(0, 0, 3);
            } catch (Exception e) {
            }
            frameTime = System.currentTimeMillis() - frameBegin;
            // cap the frame rate at one frame per 80 ms
            if (frameTime < 80L) {
                try {
                    // Example: if repaint and the 20 ms sleep took 26 ms, this sleeps 54 ms so
                    // frames start about 80 ms apart.
                    Thread.sleep(80L - frameTime);
                } catch (Exception e) {}
            } else {
                Thread.yield();
            }
            if (this.fpsEnabled) {
                frameCount++;
                // lastFpsTime starts at 0, so the first pass adds the whole clock value and
                // reports fps 1 at once; after that each pass adds about one frame's length.
                this.fpsElapsed += System.currentTimeMillis() - this.lastFpsTime;
                // At 80 ms per frame, 12 frames give 960 ms and the 13th reaches 1040 ms, so fps
                // reads 13.
                if (this.fpsElapsed >= 1000L) {
                    fps = frameCount;
                    frameCount = 0;
                    this.fpsElapsed = 0L;
                }
                this.lastFpsTime = System.currentTimeMillis();
            }
        }
        // exitApp itself returns at once; shutdown happens here after the current frame finishes.
        midlet.notifyDestroyed();
    }

    public final void keyPressed(int keyCode) {
        int gameAction = 0;
        // getGameAction can throw for a code the platform does not know; gameAction then stays 0
        // and only the key-code table can match.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        updateKeyState(keyCode, gameAction, 1);
    }

    public final void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        updateKeyState(keyCode, gameAction, 2);
    }

    public final int getKeyStates() {
        return keyStates;
    }

    /**
     * Treats the keys as released: clears their held bits, drops every pending press and replaces
     * the pending releases with keyMask. The one mask is applied to keyStates (state bits) and
     * releasedPending (key bits), which differ only for digits 2, 4, 5, 6 and 8.
     */
    public final void releaseKey(int keyMask) {
        keyStates &= keyMask ^ 0xFFFFFFFF;
        pressedPending = 0;
        releasedPending = keyMask;
    }

    /**
     * Clears all three masks, so no key counts as held or pressed until the next press event.
     */
    public static final void resetKeys() {
        keyStates = 0;
        pressedPending = 0;
        releasedPending = 0;
    }

    // eventType: 1 pressed, 2 released, 3 end of frame
    private final synchronized void updateKeyState(int keyCode, int gameAction, int eventType) {
        // keyMask names the physical key for the pending masks; stateMask is the bit set in
        // keyStates. They differ only for 2, 4, 5, 6 and 8, whose state bits are the UP, LEFT,
        // FIRE, RIGHT and DOWN bits used below.
        int keyMask = 0;
        int stateMask = 0;
        
        // A -10 key code leaves every mask unchanged on both press and release.
        if (keyCode == -10) {
            return;
        }
        
        // Key codes are matched first and the game action only when no code matched, so digit 2
        // gets keyMask 4 even if the device also reports it as UP.
        switch (keyCode) {
            case -11:
                keyMask = 2097152;
                stateMask = 2097152;
                break;
            case -8:
                keyMask = 16777216;
                stateMask = 16777216;
                break;
            case -7:
                keyMask = 8388608;
                stateMask = 8388608;
                break;
            case -6:
                keyMask = 4194304;
                stateMask = 4194304;
                break;
            case Canvas.KEY_POUND:
                keyMask = 2048;
                stateMask = 2048;
                break;
            case Canvas.KEY_STAR:
                keyMask = 1024;
                stateMask = 1024;
                break;
            case Canvas.KEY_NUM0:
                keyMask = 1;
                stateMask = 1;
                break;
            case Canvas.KEY_NUM1:
                keyMask = 2;
                stateMask = 2;
                break;
            case Canvas.KEY_NUM2:
                keyMask = 4;
                stateMask = 4096;
                break;
            case Canvas.KEY_NUM3:
                keyMask = 8;
                stateMask = 8;
                break;
            case Canvas.KEY_NUM4:
                keyMask = 16;
                stateMask = 16384;
                break;
            case Canvas.KEY_NUM5:
                keyMask = 32;
                stateMask = 65536;
                break;
            case Canvas.KEY_NUM6:
                keyMask = 64;
                stateMask = 32768;
                break;
            case Canvas.KEY_NUM7:
                keyMask = 128;
                stateMask = 128;
                break;
            case Canvas.KEY_NUM8:
                keyMask = 256;
                stateMask = 8192;
                break;
            case Canvas.KEY_NUM9:
                keyMask = 512;
                stateMask = 512;
        }
        
        // For frame end both arguments are 0, so the masks stay 0 and only the frame-end step
        // below runs; an unmapped key with no game action also leaves them 0.
        if (keyMask == 0 && gameAction != 0) {
            switch (gameAction) {
                case Canvas.UP:
                    keyMask = 4096;
                    stateMask = 4096;
                    break;
                case Canvas.LEFT:
                    keyMask = 16384;
                    stateMask = 16384;
                    break;
                case Canvas.RIGHT:
                    keyMask = 32768;
                    stateMask = 32768;
                    break;
                case Canvas.DOWN:
                    keyMask = 8192;
                    stateMask = 8192;
                    break;
                case Canvas.FIRE:
                    keyMask = 65536;
                    stateMask = 65536;
                    break;
                case Canvas.GAME_A:
                    keyMask = 131072;
                    stateMask = 131072;
                    break;
                case Canvas.GAME_B:
                    keyMask = 262144;
                    stateMask = 262144;
                    break;
                case Canvas.GAME_C:
                    keyMask = 524288;
                    stateMask = 524288;
                    break;
                case Canvas.GAME_D:
                    keyMask = 1048576;
                    stateMask = 1048576;
            }
        }
        
        switch (eventType) {
            case 1:
                // Example: pressing 5 sets bit 32 here and bit 65536 in keyStates, the same bit
                // FIRE sets.
                pressedPending |= keyMask;
                if (stateMask != 0) {
                    keyStates |= stateMask;
                }
                return;
            case 2:
                releasedPending |= keyMask;
                if (stateMask != 0) {
                    // Releasing 2 clears 4096 even while UP is still held, because both share that
                    // state bit.
                    keyStates &= stateMask ^ 0xFFFFFFFF;
                }
                // Any release clears tapped and consumed.
                if (this.tapped) {
                    this.tapped = false;
                }
                if (this.consumed) {
                    this.consumed = false;
                    return;
                }
                return;
            case 3:
                // A key pressed and released within one frame is dropped: pressing and releasing 1
                // gives pressedPending 2 and releasedPending 2, leaving pressedPending 0. A key
                // pressed and not yet released keeps its bit across frames.
                pressedPending &= (releasedPending ^ 0xFFFFFFFF);
                releasedPending = 0;
                return;
        }
    }

    public final int getWidth() {
        // Returns the fixed size from the constructor, not the canvas's measured width.
        return screenWidth;
    }

    public final int getHeight() {
        return screenHeight;
    }
    
    public final void paint(Graphics g) {
        // Subclasses draw only through render; painted is set afterwards even if render draws
        // nothing.
        render(g);
        painted = true;
    }

    public final void exitApp() {
        // Only asks the loop to stop; run destroys the MIDlet once the current frame ends.
        running = false;
    }

    public void render(Graphics g) {}

    public static boolean vibrationEnabled = true;

    public static final void vibrate(int duration) {
    	// Uses the static midlet set by the constructor, so a screen must exist before this is
    	// called.
    	if (vibrationEnabled)
    		Display.getDisplay(midlet).vibrate(duration);
    }
}
