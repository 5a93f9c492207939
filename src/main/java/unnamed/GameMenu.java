/*
 * Runs the menu side of a race game as one state machine: drawCurrentState switches on state and
 * draws a single screen, and that screen both paints and reads GameInput, calling setState to move
 * to another screen. setState resets the cursor, frame counter, cached text layouts and pending
 * keys, so each screen starts fresh. Progress lives in static fields that loadSaveState restores
 * and saveState writes to one record, while loadConfig fills static tables from a bundled config
 * file. loadMenuStrings copies labels out of the textCatalog string array and nulls many entries,
 * so the catalog is reloaded before the labels are rebuilt. startLevel hands a race over to
 * RaceCanvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton reached only through getInstance, because the constructor is private; the width and
 * height of the first call fix the layout for the whole run.
 */
public final class GameMenu {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static GameMenu instance;
    
    /**
     * Read once in the constructor to obtain fontHeight; the drawing itself goes through the
     * bitmap fonts, not this system font.
     */
    private Font font;
    private int width;
    private int height;
    
    public int gameMode;
    /**
     * Shared cursor for whichever screen is active. setState sets it to 0, and each screen treats
     * it as an index into its own list, so a caller that needs another start row must set it after
     * setState, as drawResults and drawLanguageList do.
     */
    private int menuCursor;
    
    /**
     * Soft-key images drawn by drawButtonImages; if one fails to load and stays null, that corner
     * is simply left empty.
     */
    public Image okImage = null;
    public Image backImage = null;
    public Image exitImage = null;
    
    /**
     * Name, "v" plus version, and vendor from the application properties, joined by '~' like the
     * other multi-part texts here; state 10 shows it above strings[17].
     */
    public String appTitle = null;
    /**
     * Null when the catalog property is absent. When set, the main menu gains a fifth item at
     * index 2 that calls openPlatformUrl, and the later items shift down by one.
     */
    public String catalogUrl = null;
    
    public TextRenderer overlay = null;
    /**
     * Created at the end of the constructor, after loadSaveState and loadMenuText, so neither of
     * those may touch it.
     */
    public static SoundPlayer soundManager = null;
    /**
     * Lets drawMainMenu start sound 0 only on the first main-menu draw; it is cleared there and
     * never set again in this class.
     */
    public static boolean firstFrame = true;
    
    /**
     * Draws nearly all menu text, and its layout cache (registerText, getLayout, drawRegistered)
     * is keyed by textId.
     */
    public BitmapFont textRenderer = null;
    /**
     * Used only by drawTimedSplash in states 1 and 2. State 25 sets it to null, which is safe
     * because the splash chain runs 2, then 1, then 25 and never goes back.
     */
    public BitmapFont boldTextRenderer = null;
    
    /**
     * Every list row is fontHeight + 4 pixels tall, and picker cells are fontHeight + 8.
     */
    public int fontHeight = 0;
    /**
     * Drives blinking: a screen hides its blink text when the counter is a multiple of 5 (or of 8
     * on the loading screen). setState sets it to 0, so the text is hidden on the first frame of
     * each screen.
     */
    public int frameCounter = 0;
    /**
     * Always 0 here; it names the BitmapFont layout that drawDialog and drawTextArea register and
     * reuse, and it is set back to 0 after each BitmapFont.clearAll.
     */
    public int textId = 0;
    
    /**
     * When true, settings, help and the confirm panel return to the pause menu (state 16) and show
     * shorter lists. This class only ever clears it.
     */
    public boolean inSubMenu = false;
    /**
     * Set by the pause menu together with state 19; drawTextPanel's confirm then calls startLevel,
     * and its back key clears the flag.
     */
    public boolean pendingRestart = false;
    /**
     * Set by the pause menu's last item; confirming on the panel unloads the level and returns to
     * the main menu with music restarted.
     */
    public boolean pendingExit = false;
    /**
     * Set when the main menu opens the quit panel; in that case confirm raises
     * RaceCanvas.exitRequested and back returns to state 3.
     */
    public boolean pendingQuit = false;
    /**
     * Makes drawTextPanel draw its top bar and treat confirm as a progress reset; drawPlayMenu and
     * drawSettingsMenu set it on the way to state 6.
     */
    public boolean pendingReset = false;
    
    /**
     * Index into textCatalog.strings for the text viewer inside drawSettingsMenu, kept between 0
     * and strings.length - 1.
     */
    public int catalogPage = 0;
    /**
     * Records that the reset panel or the catalog list was opened from settings, so both return to
     * state 4. In state 28 it also decides whether a back image is drawn, since on first launch
     * there is no screen to go back to.
     */
    public boolean pendingBack = false;
    
    /**
     * Saved and loaded with the record; drawSoundMenu and the settings toggle copy it into
     * soundManager.soundEnabled.
     */
    public static boolean soundOn = false;
    /**
     * Set by drawResults when a race unlocks a car, which sends the results screen on to state 22;
     * drawStageInfo mode 0 clears it.
     */
    public boolean unlockPending = false;
    /**
     * Set only on the first win of the last stage; it sends the results screen to state 23 and is
     * cleared when that happens.
     */
    public boolean levelComplete = false;
    /**
     * The first draw of state 20 with this true applies the race result and saves. This class only
     * clears it.
     */
    public static boolean resultPending = false;
    
    /**
     * Lets drawTextArea draw its scroll arrows; drawProgressBar turns it off while loading and
     * back on at 100 percent.
     */
    public boolean showCursors = true;
    
    /**
     * Background of the stat dial in drawDial.
     */
    public int fillColor = 0x262626;
    /**
     * Dial outline and crosshair colour, and the fill used by the first logo screen (state 0) and
     * the two logo splashes.
     */
    public int lightColor = 0xFFFFFF;
    /**
     * Fill of the loading bar, the state 0 timer bar and the dial's stat outline.
     */
    public int accentColor = 0xFF0000;
    
    /**
     * Copied from width and height by applyLayout; every screen lays itself out from these and the
     * derived centre values.
     */
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    public int quarterHeight;
    
    /** 0 for a solo time trial, 1 for a race with rivals. */
    public static byte raceMode;
    
    public byte transitionFlag;
    /**
     * Screen number that drawCurrentState dispatches on, from 0 to 28; change it only through
     * setState so the cursor, text caches and keys are reset too.
     */
    public byte state;
    /**
     * Taken from carIds at the car picker's cursor, or carIds[0] in demo mode, and passed to
     * RaceCanvas as entry 0 of the car list by startLevel.
     */
    public int carId = 0;
    /**
     * Taken from levelStages for the chosen chapter (entry 0 in demo mode) just before startLevel
     * runs.
     */
    public int stageIndex = 0;
    
    /**
     * Written by setState before each change; only setState reads it, to decide whether entering
     * state 14 restarts the music.
     */
    private byte lastState;
    /**
     * True means the next timed screen stores a fresh startTime. It is set back to true each time
     * a timed screen ends, so the next splash measures its own duration.
     */
    public boolean timerReset = true;
    public long startTime = 0L;
    public long currentTime = 0L;
    /**
     * checkSound clears it whenever sound is playing. Outside the pause sub-menu, a true value
     * with nothing playing makes checkSound start sound 0.
     */
    public boolean delayedReturn = false;
    
    /**
     * The logo and splash images are loaded lazily by their own state and set to null when the
     * screen ends, so only one is held at a time.
     */
    public Image playLogo = null;
    public Image universalLogo = null;
    public Image shoujiLogo = null;
    public Image splashImage = null;
    
    /**
     * Holds keys (the names listed in state 28) and values (the file suffix for each key). It
     * stays null when that table cannot be built or has no strings.
     */
    private LocalizedStrings languages;
    /**
     * Text source for every screen. With a catalog it stays null until state 0 ends or state 28
     * chooses an entry.
     */
    public ResourceStrings textCatalog;
    /**
     * Set by loadMenuText when the languages table loaded. It adds a catalog row to settings and
     * sends first launch through state 28.
     */
    public boolean hasCatalog = false;
    
    /**
     * Rebuilt from textCatalog by loadMenuStrings each time a catalog file is loaded.
     */
    public String[] mainMenuItems = null;
    public String[] playItems = null;
    public String[] helpItems = null;
    public String[] pauseItems = null;
    public String[] carNames = null;
    public String[] statLabels = null;
    public String[] storyLabels = null;
    
    public String blinkText = null;
    /**
     * One text per chapter, indexed by currentLevel in drawProgressBar.
     */
    public String[] loadingTexts = null;
    public String[] chapterItems = null;
    /**
     * Settings rows; drawSettingsMenu rewrites entries 0 and 2 when sound or units are toggled, so
     * the labels stay in step without a full rebuild.
     */
    public String[] optionItems = null;
    
    /**
     * Saved and loaded with the record, and set back to true by resetProgress.
     */
    public boolean metricUnits = true;
    /**
     * The two choices on the sound prompt (state 27); row 0 turns sound on and row 1 turns it off.
     */
    public String[] soundPromptItems = null;
    
    /**
     * Number of dial rows in carStats; loadConfig reads it first from the config file.
     */
    public static int carTypeCount;
    public static int[] carIds;
    /**
     * Four values per car, in the order up, down, left and right as drawDial uses them.
     */
    public static int[][] carStats;
    /**
     * Chapter count; it sets the chapter browser's range and marks the last stage for drawResults.
     * It must not exceed the six entries of chapterItems and levelLocks.
     */
    public static int totalStages;
    /**
     * Number of rivals per race; startLevel builds arrays of rivalCount + 1 entries.
     */
    public static int rivalCount;
    /**
     * Stage value for each chapter, copied to stageIndex when a chapter is confirmed.
     */
    public static int[] levelStages;
    /**
     * For each chapter, the carLocks index that winning it unlocks, or -1 for none.
     */
    public static int[] carUnlocks;
    public static int[] flagTable;
    public static int[][] gridA;
    /**
     * One row per chapter and one column per rival; startLevel copies the row for currentLevel
     * into the rival modes.
     */
    public static int[][] rivalModes;
    
    /**
     * Saved with the record. While it is 0, choosing play opens the intro (state 12) and stores 1;
     * a reset made from settings writes 0 again.
     */
    public static int firstRun = 0;
    /**
     * 0 means available. The four entries match carNames, and the six levelLocks entries match
     * chapterItems and storyLabels.
     */
    public static int[] carLocks = { 0, 1, 1, 1 };
    public static int[] levelLocks = { 0, 1, 1, 1, 1, 1 };
    
    /**
     * Chapter that is playing or was last unlocked; it indexes loadingTexts and rivalModes, and
     * the chapter browser returns to it after a race.
     */
    public static int currentLevel = 0;
    /**
     * Becomes 1 the first time the last stage is won, so the end sequence from state 23 plays only
     * once.
     */
    public static int gameCompleted = 0;
    /**
     * Index into languages.values, or -1 while no entry has been chosen; it is saved with the
     * record.
     */
    public static int languageIndex = -1;
    
    /**
     * Reads a one-byte count and then that many signed bytes, so a stored byte of all ones comes
     * back as -1, which carUnlocks uses to mean none. A count byte above 127 reads as negative,
     * array creation throws, and loadConfig's catch stops loading there.
     */
    public static final int[] readByteInts(DataInputStream stream) throws Exception {
        int[] values = new int[stream.readByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readByte();
        }
        return values;
    }
    
    /**
     * Same one-byte count as readByteInts, but each value is a signed 16-bit short.
     */
    public static final int[] readShortInts(DataInputStream stream) throws Exception {
        int[] values = new int[stream.readByte()];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }
    
    /**
     * Order matters here: screen metrics first, then the config tables, then the save record, and
     * only then the menu text. loadMenuStrings builds the sound and units labels from soundOn and
     * metricUnits, so those must already hold their saved values.
     */
    private GameMenu(int width, int height) {
        // Null when the property is missing, which selects the four-item main menu.
        this.catalogUrl = RaceCanvas.midlet
                .getAppProperty("UNITYGAMECATALOGURL");
        this.appTitle = new StringBuffer()
                .append(RaceCanvas.midlet.getAppProperty("MIDlet-Name"))
                .append("~")
                .append("v")
                .append(RaceCanvas.midlet.getAppProperty("MIDlet-Version"))
                .append("~")
                .append(RaceCanvas.midlet.getAppProperty("MIDlet-Vendor"))
                .toString();
        
        this.width = width;
        this.height = height;
        
        // The font's height sets every menu row height.
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight();
        
        // The regular and bold bitmap fonts are built from the resources "chars" and "charsb".
        this.textRenderer = new BitmapFont("chars", "chars", -1);
        this.boldTextRenderer = new BitmapFont("charsb", "charsb", -1);
        this.textRenderer.measureHeight("H");
        
        this.okImage = ImageLoader.loadImage("ok", ImageLoader.defaultMode);
        this.backImage = ImageLoader.loadImage("back", ImageLoader.defaultMode);
        this.exitImage = ImageLoader.loadImage("exit", ImageLoader.defaultMode);
        
        // Must come before any drawing, since every screen reads screenWidth, screenHeight and the
        // centre values it sets.
        applyLayout();
        loadConfig();
        
        try {
            // Reset before reading, so a missing or unreadable record leaves languageIndex at -1,
            // which state 0 treats as no catalog entry chosen yet.
            languageIndex = -1;
            // A record that fails partway keeps the fields read before the failure, while later
            // fields keep their defaults.
            loadSaveState();
        } catch (Exception ex) {
        }
        
        // Runs after the saved soundOn and metricUnits are in place; without a catalog this builds
        // the labels now, otherwise it waits for a catalog to be chosen.
        loadMenuText();
        
        // Registers the sound files and MIME types in one call; later code selects sounds by
        // index, such as 0 for the menu music.
        soundManager = new SoundPlayer();
        soundManager.setSounds(AudioAssets.soundFiles, AudioAssets.soundMimeTypes);
    }
    
    /**
     * Draws a filled triangle as size lines whose length grows by 2 pixels per step: direction 0
     * points left, 1 right, 2 up and 3 down, with the tip at (x, y). With size 3 the lines are 1,
     * 3 and 5 pixels long, so the base is 5 pixels wide. Any other direction only sets the colour.
     */
    public final void drawArrow(Graphics graphics, int x, int y, int size,
            byte direction, int color) {
        graphics.setColor(color);
        
        switch (direction) {
            case 0:
                for (int i = 0; i < size; i++) {
                    graphics.drawLine(x + i, y - i, x + i, y + i);
                }
                return;
            case 1:
                for (int i = 0; i < size; i++) {
                    graphics.drawLine(x - i, y - i, x - i, y + i);
                }
                return;
            case 2:
                for (int i = 0; i < size; i++) {
                    graphics.drawLine(x - i, y + i, x + i, y + i);
                }
                return;
            case 3:
                for (int i = 0; i < size; i++) {
                    graphics.drawLine(x - i, y - i, x + i, y - i);
                }
            default:
                return;
        }
    }
    
    /**
     * The anchors BOTTOM|LEFT and BOTTOM|RIGHT pin the soft-key images 2 pixels
     * in from the bottom corners. A null image leaves that corner empty.
     */
    public final void drawButtonImages(Graphics graphics, Image left, Image right) {
        if (left != null) {
            graphics.drawImage(left, 0 + 2, this.screenHeight - 2,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        
        if (right != null) {
            graphics.drawImage(right, this.screenWidth - 2, this.screenHeight - 2,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
    
    /**
     * Full-screen text dialog: a top bar with the title, a laid-out and scrollable body, scroll
     * arrows and soft keys. Key 65536 leaves for returnState, and keys 1024 and 2048 page the
     * body.
     */
    public final void drawDialog(Graphics graphics, String title, String body,
            int topBarHeight, int bottomBarHeight, byte returnState,
            Image leftImage, Image rightImage, int arrowSize) {
        // Colour 0 across the whole screen; the call also resets the clip to the full screen.
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        // Both bars stop 4 pixels short of the content area. With screenHeight 160 and
        // bottomBarHeight 18, the bottom box starts at 146 and is 14 tall, ending on the last
        // pixel row.
        drawBox(graphics, 0, 0, this.screenWidth, topBarHeight - 4, 3618560,
                16756224);
        drawBox(graphics, 0, this.screenHeight - bottomBarHeight + 4,
                this.screenWidth, bottomBarHeight - 4, 3618560, 16756224);
        
        if (title != null) {
            this.textRenderer.drawCachedText(graphics, this.centerX, topBarHeight >> 1,
                    title, 1025);
        }
        
        if (body != null) {
            // setState clears every layout and sets textId back to 0, so the first draw after a
            // state change finds null here and registers the body again.
            short[] layout = BitmapFont.getLayout(this.textId);
            
            // Lay the body text out only once; afterwards the cached layout is reused
            if (layout == null) {
                int textX = topBarHeight + 8;
                int textWidth = this.screenWidth - 10;
                // With screenHeight 208 and bars of 30 and 18, this gives 208 - 30 - 18 - 16 = 144
                // pixels for the body.
                int textHeight = this.screenHeight - topBarHeight - bottomBarHeight - 16;
                int textCols = textWidth >> 1;
                
                BitmapFont.registerText(body, 5, textX, textWidth, textHeight, textCols,
                        0, 2049, 2, 0, 5, this.textRenderer, false);
                layout = BitmapFont.getLayout(this.textId);
            }
            
            layout[11] = 1;
            this.textRenderer.drawRegistered(graphics, this.textId);
        }
        
        // Between them the two if-blocks draw: for flag 1 only the upward arrow at the top, for
        // flag 2 only the downward arrow at the bottom, and for any other value both arrows.
        int leftActive = BitmapFont.computeFlags(this.textId) == 1 ? 1 : 0;
        int rightActive = BitmapFont.computeFlags(this.textId) == 2 ? 1 : 0;
        
        // Restores the full clip before the arrows and soft keys, so they are not cut off by a
        // clip left over from the text drawing.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        if (leftActive != 0) {
            drawArrow(graphics, this.centerX, topBarHeight + 2, arrowSize,
                    (byte) 2, 16756224);
        } else {
            drawArrow(graphics, this.centerX, this.screenHeight - bottomBarHeight
                    - 2, arrowSize, (byte) 3, 16756224);
        }
        
        if (rightActive != 0) {
            drawArrow(graphics, this.centerX, this.screenHeight - bottomBarHeight
                    - 2, arrowSize, (byte) 3, 16756224);
        } else {
            drawArrow(graphics, this.centerX, topBarHeight + 2, arrowSize, (byte) 2,
                    16756224);
        }
        
        drawButtonImages(graphics, leftImage, rightImage);
        
        // Scrolls the layout registered last, which is taken to be this body since setState
        // cleared all layouts on entry; false scrolls one way and true the other.
        if (GameInput.wasPressed(1024)) {
            GameInput.clearKeys();
            BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
        }
        
        if (GameInput.wasPressed(2048)) {
            GameInput.clearKeys();
            BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
        }
        
        // setState also clears the layouts, so the next screen lays its text out again.
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            setState(returnState);
        }
    }
    
    /**
     * drawRect covers width + 1 pixels, so the border uses boxWidth - 1 to sit on the fill's last
     * column and row; a box 176 wide gets a border from x 0 to 175.
     */
    public final void drawBox(Graphics graphics, int x, int y, int boxWidth,
            int boxHeight, int fill, int border) {
        graphics.setColor(fill);
        graphics.fillRect(x, y, boxWidth, boxHeight);
        
        graphics.setColor(border);
        graphics.drawRect(x, y, boxWidth - 1, boxHeight - 1);
    }
    
    /**
     * Vertical menu. As a carousel it shows visibleCount rows starting at the cursor, with the
     * cursor row framed; otherwise it shows every item and frames the cursor row. Keys 1024 and
     * 2048 move the cursor with wrap-around, so items must not be empty, or the remainder divides
     * by zero.
     */
    public final void drawMenuList(Graphics graphics, String title, String[] items,
            int topBarHeight, int bottomBarHeight, boolean carousel,
            int visibleCount, Image leftImage, Image rightImage) {
        int rows = visibleCount;
        
        // Each row is separated by 2 pixels, so n rows take n * rowHeight + 2 * (n - 1). With
        // fontHeight 12 and 3 rows that is 48 + 4 = 52.
        int rowHeight = this.fontHeight + 4;
        
        int blockHeight;
        if (carousel)
            blockHeight = rows * rowHeight + 2 * (rows - 1);
        else {
            blockHeight = items.length * rowHeight + 2 * (items.length - 1);
        }
        
        // The shift applies to the whole difference, centring the block between the bars. With
        // screenHeight 208 and a block of 52: 30 + ((208 - 30 - 18 - 52) >> 1) = 30 + 54 = 84.
        int y = topBarHeight + (this.screenHeight - topBarHeight - bottomBarHeight -
                blockHeight >> 1);
        
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        // The list drawn by drawLanguageList (state 28) has no title bar and is lifted 10 pixels.
        if (this.state != 28) {
            drawBox(graphics, 0, 0, this.screenWidth, topBarHeight - 4, 3618560,
                    16756224);
        } else {
            int spare = this.screenHeight - topBarHeight - bottomBarHeight -
                    blockHeight;
            y = topBarHeight + (spare >> 1) - 10;
        }
        
        drawBox(graphics, 0, this.screenHeight - bottomBarHeight + 4, this.screenWidth,
                bottomBarHeight - 4, 3618560, 16756224);
        
        if (title != null) {
            this.textRenderer.drawTextAligned(graphics, this.centerX, topBarHeight - 4 >> 1,
                    title, 1025);
        }
        
        // On the sound prompt, strings[0] is centred in the spare space and the list is pushed
        // down by half of it. With 108 spare pixels, y goes from 84 to 138, and a block of 52 then
        // ends at 190, right on the bottom bar.
        if (this.state == 27) {
            int spare = this.screenHeight - topBarHeight - bottomBarHeight -
                    blockHeight;
            graphics.setClip(2, topBarHeight, this.screenWidth - 4, spare);
            
            this.textRenderer.drawCachedText(graphics, this.screenWidth - 4 >> 1, spare >> 1,
                    this.textCatalog.strings[0], 1025);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            
            y += (spare / 2);
        }
        
        // In settings the toggle rows (row 0, and the units row at 2, or at 1 in the sub-menu)
        // show only the back image, because confirm does nothing there; toggling uses keys 4096
        // and 8192.
        if ((this.state == 4) &&
                ((this.menuCursor == 0) || (this.inSubMenu ? this.menuCursor == 1
                : this.menuCursor == 2))) {
            drawButtonImages(graphics, null, this.backImage);
        } else if (this.state == 27) {
            drawButtonImages(graphics, this.okImage, null);
        } else if (this.state == 3) {
            drawButtonImages(graphics, this.okImage, this.exitImage);
        } else if ((this.state == 28) && !this.pendingBack) {
            drawButtonImages(graphics, this.okImage, null);
        } else {
            drawButtonImages(graphics, this.okImage, this.backImage);
        }
        
        // The top carousel row is always the cursor item. Its two framing lines and the up arrow
        // above it mark the selection, and the down arrow is drawn after the last row.
        if (carousel) {
            graphics.setColor(16756224);
            graphics.drawLine(0, y, this.screenWidth, y);
            
            graphics.drawLine(0, y + rowHeight, this.screenWidth, y + rowHeight);
            
            drawArrow(graphics, this.centerX, y - 2 - 3, 3, (byte) 2, 16756224);
            
            for (int row = 0; row < rows; row++) {
                int itemIndex = 0;
                
                // Only three rows are mapped; any further row keeps index 0. With 5 items and the
                // cursor at 4, the rows show items 4, 0 and 1, and with 2 items and the cursor at
                // 1 they show 1, 0 and 1.
                switch (row) {
                    case 0:
                        itemIndex = this.menuCursor;
                        break;
                    case 1:
                        itemIndex = (this.menuCursor + 1 + items.length) %
                                items.length;
                        break;
                    case 2:
                        itemIndex = (this.menuCursor + 2) % items.length;
                }
                
                this.textRenderer.drawCachedText(graphics, this.centerX, y + 2 + 2 - 0,
                        items[itemIndex], 2049);
                
                // Side arrows mark the rows that the settings screen toggles: items 0 and 2 in the
                // full list, and items 0 and 1 in the sub-menu list, where the reset row is
                // removed.
                if (!this.hasCatalog) {
                    if (((itemIndex == 0) || (itemIndex == 2)) && (row == 0) &&
                            (this.state == 4)) {
                        drawArrow(graphics, 0 + 2, y + rowHeight / 2, 3, (byte) 0,
                                16756224);
                        drawArrow(graphics, this.screenWidth - 2, y + rowHeight / 2,
                                3, (byte) 1, 16756224);
                    }
                } else if ((((itemIndex == 0) || (itemIndex == 2)) && (row == 0) &&
                        (this.state == 4) && !this.inSubMenu)) {
                    drawArrow(graphics, 0 + 2, y + rowHeight / 2, 3, (byte) 0,
                            16756224);
                    drawArrow(graphics, this.screenWidth - 2, y + rowHeight / 2, 3,
                            (byte) 1, 16756224);
                } else if ((((itemIndex == 0) || (itemIndex == 1)) && (row == 0) &&
                        (this.state == 4) && this.inSubMenu)) {
                    drawArrow(graphics, 0 + 2, y + rowHeight / 2, 3, (byte) 0,
                            16756224);
                    drawArrow(graphics, this.screenWidth - 2, y + rowHeight / 2, 3,
                            (byte) 1, 16756224);
                }
                
                y = y + rowHeight + 2;
            }
            
            drawArrow(graphics, this.centerX, y, 3, (byte) 3, 16756224);
        } else {
            // Non-carousel lists ignore visibleCount and draw every item, so their height grows
            // with items.length.
            for (int row = 0; row < items.length; row++) {
                if (row == this.menuCursor) {
                    graphics.setColor(16756224);
                    graphics.drawLine(0, y, this.screenWidth, y);
                    graphics.drawLine(0, y + rowHeight, this.screenWidth,
                            y + rowHeight);
                    
                    // In settings, the side arrows mark every cursor row except row 1 of the full
                    // list, which is the reset entry.
                    if (((this.menuCursor != 1) || this.inSubMenu) &&
                            (this.state == 4)) {
                        drawArrow(graphics, 0 + 2, y + rowHeight / 2, 3, (byte) 0,
                                16756224);
                        drawArrow(graphics, this.screenWidth - 2, y + rowHeight / 2,
                                3, (byte) 1, 16756224);
                    }
                }
                
                this.textRenderer.drawCachedText(graphics, this.centerX, y + 2 + 2 - 0,
                        items[row], 2049);
                
                y = y + rowHeight + 2;
            }
        }
        
        this.frameCounter += 1;
        
        // The decrement adds items.length before the remainder so the result stays non-negative:
        // with 4 items, cursor 0 becomes 3.
        if (GameInput.wasPressed(1024)) {
            GameInput.clearKeys();
            this.menuCursor = ((this.menuCursor - 1 + items.length) % items.length);
        }
        
        if (GameInput.wasPressed(2048)) {
            GameInput.clearKeys();
            this.menuCursor = ((this.menuCursor + 1) % items.length);
        }
    }
    
    /**
     * Three-slot picker that does not wrap. It keeps the cursor in the middle slot except at the
     * two ends, where it moves to the first or last slot, and it outlines the cursor's slot. Index
     * arithmetic such as menuCursor - 2 needs at least three items.
     */
    public final void drawPickerMenu(Graphics graphics, String title,
            String[] items, int topBarHeight, int bottomBarHeight,
            int visibleCount) {
        int rowHeight = this.fontHeight + 4 + 0;
        int cellHeight = this.fontHeight + 8 + 0;
        // With fontHeight 12, cells are 20 and rows 16, so the inner lines sit 2 pixels inside
        // each cell.
        int gapHalf = cellHeight - rowHeight >> 1;
        // The frame is 4 pixels wider than the screen and starts 2 pixels to the left, so its side
        // edges fall off-screen and only the top and bottom lines show.
        int rectWidth = this.screenWidth + 4;
        int rectOffset = rectWidth - this.screenWidth >> 1;
        int y = topBarHeight + (this.screenHeight - topBarHeight -
                bottomBarHeight -
                (visibleCount * cellHeight + 2 * (visibleCount - 1)) >> 1);
        
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        drawBox(graphics, 0, 0, this.screenWidth, topBarHeight - 4, 3618560,
                16756224);
        drawBox(graphics, 0, this.screenHeight - bottomBarHeight + 4,
                this.screenWidth, bottomBarHeight - 4, 3618560, 16756224);
        
        if (title != null) {
            this.textRenderer.drawTextAligned(graphics, this.centerX, topBarHeight - 4 >> 1,
                    title, 1025);
        }
        
        if ((this.state == 4) && ((this.menuCursor == 1) || this.inSubMenu)) {
            drawButtonImages(graphics, null, this.backImage);
        } else if (this.state == 3) {
            drawButtonImages(graphics, this.okImage, this.exitImage);
        } else {
            drawButtonImages(graphics, this.okImage, this.backImage);
        }
        
        // The top of slot 1, the middle one; slot 0 lies cellHeight + 2 above it and slot 2 the
        // same distance below.
        int cursorY = y + cellHeight + 2;
        
        graphics.setColor(16756224);
        
        if ((this.menuCursor > 0) && (this.menuCursor < items.length - 1))
            graphics.drawRect(-rectOffset, cursorY, rectWidth, cellHeight);
        else if (this.menuCursor == 0)
            graphics.drawRect(-rectOffset, cursorY - cellHeight - 2, rectWidth,
                    cellHeight);
        else if (this.menuCursor == items.length - 1) {
            graphics.drawRect(-rectOffset, cursorY + cellHeight + 2, rectWidth,
                    cellHeight);
        }
        
        graphics.setColor(3618560);
        
        if ((this.menuCursor > 0) && (this.menuCursor < items.length - 1)) {
            graphics.drawLine(0, cursorY + gapHalf, this.screenWidth,
                    cursorY + gapHalf);
            graphics.drawLine(0, cursorY + gapHalf + rowHeight, this.screenWidth,
                    cursorY + gapHalf + rowHeight);
        } else if (this.menuCursor == 0) {
            graphics.drawLine(0, cursorY + gapHalf - cellHeight - 2, this.screenWidth,
                    cursorY + gapHalf - cellHeight - 2);
            graphics.drawLine(0, cursorY + gapHalf - cellHeight - 2 + rowHeight,
                    this.screenWidth, cursorY + gapHalf - cellHeight - 2 + rowHeight);
        } else if (this.menuCursor == items.length - 1) {
            graphics.drawLine(0, cursorY + gapHalf + cellHeight + 2, this.screenWidth,
                    cursorY + gapHalf + cellHeight + 2);
            graphics.drawLine(0, cursorY + gapHalf + cellHeight + 2 + rowHeight,
                    this.screenWidth, cursorY + gapHalf + cellHeight + 2 + rowHeight);
        }
        
        // An up arrow shows only when item 0 has scrolled out of the window, and a down arrow only
        // when the last item has.
        if (this.menuCursor > 1) {
            drawArrow(graphics, this.centerX, y - 2 + 1, 3, (byte) 2, 16756224);
        }
        
        for (int slot = 0; slot < visibleCount; slot++) {
            int itemIndex = 0;
            
            // With the cursor between the ends, the slots show cursor - 1, cursor and cursor + 1.
            // Cursor 0 shows 0, 1 and 2. The last cursor shows the final three; for 4 items with
            // the cursor at 3, that is 1, 2 and 3.
            switch (slot) {
                case 0:
                    if ((this.menuCursor > 0) &&
                            (this.menuCursor < items.length - 1)) {
                        itemIndex = (this.menuCursor - 1 + items.length) %
                                items.length;
                    } else if (this.menuCursor == 0)
                        itemIndex = this.menuCursor;
                    else if (this.menuCursor == items.length - 1) {
                        itemIndex = (this.menuCursor - 2) % items.length;
                    }
                    break;
                case 1:
                    if ((this.menuCursor > 0) &&
                            (this.menuCursor < items.length - 1))
                        itemIndex = this.menuCursor;
                    else if (this.menuCursor == 0)
                        itemIndex = (this.menuCursor + 1) % items.length;
                    else if (this.menuCursor == items.length - 1) {
                        itemIndex = (this.menuCursor - 1) % items.length;
                    }
                    break;
                case 2:
                    if ((this.menuCursor > 0) &&
                            (this.menuCursor < items.length - 1)) {
                        itemIndex = (this.menuCursor + 1) % items.length;
                    } else if (this.menuCursor == 0)
                        itemIndex = (this.menuCursor + 2) % items.length;
                    else if (this.menuCursor == items.length - 1)
                        itemIndex = this.menuCursor;
                    break;
            }
            
            this.textRenderer.drawCachedText(graphics, this.centerX,
                    y + cellHeight / 2 + 2, items[itemIndex], 1025);
            
            y = y + cellHeight + 2;
        }
        
        if (this.menuCursor < items.length - 2) {
            drawArrow(graphics, this.centerX, y - 2, 3, (byte) 3, 16756224);
        }
        drawButtonImages(graphics, this.okImage, this.exitImage);
        
        // Unlike drawMenuList, movement stops at the ends instead of wrapping.
        if (GameInput.wasPressed(1024)) {
            GameInput.clearKeys();
            if (this.menuCursor > 0) {
                this.menuCursor = (this.menuCursor - 1 + items.length) % items.length;
            }
        }
        
        if (GameInput.wasPressed(2048)) {
            GameInput.clearKeys();
            if (this.menuCursor < items.length - 1)
                this.menuCursor = ((this.menuCursor + 1) % items.length);
        }
    }
    
    /**
     * Main menu (state 3) on the picker. Before drawing it applies any pending unlock-all or reset
     * request from RaceCanvas once and clears the flag.
     */
    public final void drawMainMenu(Graphics graphics) {
        if (RaceCanvas.unlockAllCheat) {
            for (int i = 0; i < carLocks.length; i++) {
                carLocks[i] = 0;
            }
            for (int i = 0; i < levelLocks.length; i++) {
                levelLocks[i] = 0;
            }
            RaceCanvas.unlockAllCheat = false;
        }
        
        if (RaceCanvas.resetCheat) {
            resetProgress();
            RaceCanvas.resetCheat = false;
        }
        
        drawPickerMenu(graphics, this.textCatalog.strings[22], this.mainMenuItems,
                30, 18, 3);
        
        if (firstFrame) {
            soundManager.play(0, false);
            firstFrame = false;
        }
        
        // Key codes 32768, 16384 and 32 all count as confirm on the menu screens.
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            
            if (this.catalogUrl == null)
                switch (this.menuCursor) {
                    case 0:
                        // On the first play the intro opens and firstRun = 1 is saved at once, so
                        // every later play goes straight to the play menu (state 13).
                        if (firstRun == 0) {
                            setState((byte) 12);
                            firstRun = 1;
                            saveState();
                        } else {
                            setState((byte) 13);
                        }
                        break;
                    case 1:
                        setState((byte) 4);
                        break;
                    case 2:
                        setState((byte) 7);
                        break;
                    case 3:
                        this.pendingQuit = true;
                        setState((byte) 19);
                }
            else
                switch (this.menuCursor) {
                    case 0:
                        if (firstRun == 0) {
                            setState((byte) 12);
                            firstRun = 1;
                            saveState();
                        } else {
                            setState((byte) 13);
                        }
                        break;
                    case 1:
                        setState((byte) 4);
                        break;
                    // In this layout item 2 opens the URL and stays on the main menu; help and
                    // quit move to items 3 and 4.
                    case 2:
                        openPlatformUrl();
                        break;
                    case 3:
                        setState((byte) 7);
                        break;
                    case 4:
                        this.pendingQuit = true;
                        setState((byte) 19);
                }
        }
        // Back on the main menu opens the same quit panel as the last item.
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            setState((byte) 19);
            this.pendingQuit = true;
        }
    }
    
    /**
     * Calls platformRequest on a new thread so the request runs away from the drawing code; any
     * exception, including a failure to start the thread, is swallowed.
     */
    public final void openPlatformUrl() {
        try {
            new Thread(new Runnable() {
                private final GameMenu menu;
                
                {
                    this.menu = GameMenu.this;
                }
                
                public final synchronized void run() {
                    try {
                        RaceCanvas.midlet.platformRequest(this.menu.catalogUrl);
                        
                        Thread.sleep(500L);
                    } catch (Exception ex) {
                    }
                }
            }
            ).start();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Full-screen text prompt for the catalog link: confirm calls openPlatformUrl and stays on
     * this screen, and back returns to the main menu.
     */
    public final void drawCatalogPrompt(Graphics graphics) {
        graphics.setColor(0);
        
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        
        String text = this.textCatalog.strings[82];
        
        // The text is clipped to a band 5 pixels in from each side.
        graphics.setClip(0 + 5, 0,
                this.screenWidth - (0 + 5) - 5, this.screenHeight);
        
        this.textRenderer.drawCachedText(graphics, this.screenWidth - (0 + 5) - 5 >> 1,
                this.screenHeight / 2, text, 1025);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        drawButtonImages(graphics, this.okImage, this.backImage);
        
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            openPlatformUrl();
        }
        
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            setState((byte) 3);
        }
    }
    
    /**
     * State 13 list. Item 0 opens the chapter menu. Item 1 opens the reset panel with
     * pendingReset set, where confirming resets progress and restarts at the intro.
     */
    public final void drawPlayMenu(Graphics graphics) {
        drawMenuList(graphics, this.textCatalog.strings[3], this.playItems, 30, 18,
                false, 0, this.okImage, this.backImage);
        
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            switch (this.menuCursor) {
                case 0:
                    setState((byte) 14);
                    break;
                case 1:
                    // Without pendingBack, the reset panel's confirm goes on to the intro and its
                    // back key returns here to state 13.
                    setState((byte) 6);
                    this.pendingReset = true;
            }
        }
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            setState((byte) 3);
        }
    }
    
    /**
     * State 16 list. Item 0 and the back key set RaceCanvas.state to 3. Items 1 and 4 go to
     * the panel of state 19 with pendingRestart or pendingExit, which drawTextPanel turns into
     * startLevel or unloading the level. Items 2 and 3 open settings and help.
     */
    public final void drawPauseMenu(Graphics graphics) {
        drawMenuList(graphics, this.textCatalog.strings[20], this.pauseItems, 30, 18,
                true, 3, this.okImage, this.backImage);
        
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            switch (this.menuCursor) {
                case 0:
                    // Resumes by writing RaceCanvas.state directly instead of calling setState, so
                    // this.state stays 16.
                    RaceCanvas.state = 3;
                    this.inSubMenu = false;
                    break;
                case 1:
                    setState((byte) 19);
                    this.pendingRestart = true;
                    break;
                case 2:
                    setState((byte) 4);
                    break;
                case 3:
                    setState((byte) 7);
                    break;
                case 4:
                    setState((byte) 19);
                    this.pendingExit = true;
            }
        }
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            RaceCanvas.state = 3;
            this.inSubMenu = false;
        }
    }
    
    /**
     * Quit confirmation for state 17: the shared panel with no title and a top bar height of 0, so
     * the body starts at the top.
     */
    public final void drawUntitledConfirm(Graphics graphics) {
        drawTextPanel(graphics, null, this.textCatalog.strings[36], 0, 18,
                this.okImage, this.backImage);
    }
    
    /**
     * Dialog for state 18 that returns to the pause menu (state 16) on back.
     */
    public final void drawConfirm(Graphics graphics) {
        drawDialog(graphics, this.textCatalog.strings[39],
                this.textCatalog.strings[40], 30, 18, (byte) 16, null,
                this.backImage, 3);
    }
    
    /**
     * Settings screen (state 4). Row 0 (soundOn) and row 2 (metricUnits; row 1 in the sub-menu list)
     * toggle with keys 4096/8192. Confirm on row 1 leads to the progress-reset panel; with a
     * catalog, confirm on the last row opens the drawLanguageList list.
     */
    public final void drawSettingsMenu(Graphics graphics) {
        // Text viewer mode: it shows textCatalog.strings[catalogPage] in a dialog and skips the
        // normal settings handling. Entries already nulled by loadMenuStrings give a null body,
        // which drawDialog leaves blank.
        if (RaceCanvas.textViewerCheat) {
            if (GameInput.wasPressed(65536)) {
                RaceCanvas.textViewerCheat = false;
                
                this.catalogPage = 0;
                GameInput.clearKeys();
                BitmapFont.clearAll();
            }
            
            // Each page change clears the layouts, so drawDialog registers the new page instead of
            // reusing the old layout.
            if (GameInput.wasPressed(4096)) {
                BitmapFont.clearAll();
                this.catalogPage -= 1;
                if (this.catalogPage < 0) this.catalogPage = 0;
                GameInput.clearKeys();
            }
            
            if (GameInput.wasPressed(8192)) {
                BitmapFont.clearAll();
                this.catalogPage += 1;
                if (this.catalogPage == this.textCatalog.strings.length) {
                    this.catalogPage = (this.textCatalog.strings.length - 1);
                }
                GameInput.clearKeys();
            }
            
            drawDialog(graphics, "", this.textCatalog.strings[this.catalogPage],
                    30, 18, (byte) 7, null, this.backImage, 3);
            drawButtonImages(graphics, null, this.backImage);
            return;
        }
        
        if (!this.hasCatalog) {
            // The sub-menu lists leave out row 1 (progress reset), so the units toggle moves to
            // row 1 and the reset confirm below only fires outside the sub menu.
            drawMenuList(graphics, this.textCatalog.strings[4],
                    this.inSubMenu ? new String[] { this.optionItems[0],
                            this.optionItems[2] } : this.optionItems, 30, 18,
                    this.inSubMenu ? false : false,
                    this.inSubMenu ? 2 : 3, this.okImage, this.backImage);
        } else if (this.hasCatalog) {
            // With a catalog, the sub-menu keeps sound, units and the catalog entry, so the
            // catalog row becomes 2 there instead of 3.
            drawMenuList(graphics, this.textCatalog.strings[4],
                    this.inSubMenu ? new String[] { this.optionItems[0],
                            this.optionItems[2], this.optionItems[3] } : this.optionItems,
                    30, 18, true, 3, this.okImage, this.backImage);
        } else {
            drawMenuList(graphics, this.textCatalog.strings[4],
                    this.inSubMenu ? new String[] { this.optionItems[1] } : this.optionItems,
                    30, 18, false, 2, this.okImage, this.backImage);
        }
        
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            
            if (!this.hasCatalog) {
                if ((this.menuCursor == 1) && !this.inSubMenu) {
                    setState((byte) 6);
                    this.pendingReset = true;
                    this.pendingBack = true;
                }
            } else if (this.hasCatalog) {
                if ((this.menuCursor == 1) && !this.inSubMenu) {
                    setState((byte) 6);
                    this.pendingReset = true;
                    this.pendingBack = true;
                } else if (this.inSubMenu ? this.menuCursor == 2 :
                        this.menuCursor == 3) {
                    setState((byte) 28);
                    // pendingBack makes drawLanguageList return to settings instead of going on
                    // to the sound prompt.
                    this.pendingBack = true;
                }
            } else if ((this.menuCursor == 0) && !this.inSubMenu) {
                setState((byte) 6);
                this.pendingReset = true;
                this.pendingBack = true;
            }
        }
        
        // Back saves, so the toggled sound and units survive a restart.
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            if (this.inSubMenu)
                setState((byte) 16);
            else {
                setState((byte) 3);
            }
            saveState();
        }
        
        // Both keys do the same thing: each press flips the selected setting.
        if ((!GameInput.wasPressed(4096)) && (!GameInput.wasPressed(8192))) {
            return;
        }
        GameInput.clearKeys();
        
        if (!this.hasCatalog) {
            if (this.menuCursor == 0) {
                // Flips sound and rebuilds its label at once. Turning it on enables the player and
                // starts track 1 in the sub-menu or track 0 otherwise; turning it off stops
                // playback before disabling. Nothing is saved until back is pressed.
                soundOn = !soundOn;
                
                this.optionItems[0] = new StringBuffer()
                        .append(this.textCatalog.strings[99]).append(": ")
                        .append(soundOn ? this.textCatalog.strings[11] :
                                this.textCatalog.strings[10]).toString();
                
                if (soundOn) {
                    soundManager.soundEnabled = soundOn;
                    if (this.inSubMenu)
                        soundManager.play(1, false);
                    else {
                        soundManager.play(0, false);
                    }
                } else {
                    soundManager.stopPlayback();
                    soundManager.soundEnabled = soundOn;
                }
            } else if ((this.menuCursor == 2) ||
                    ((this.inSubMenu) && (this.menuCursor == 1))) {
                // The units row is 2 in the full list and 1 in the two-item sub-menu list; only
                // the label at optionItems[2] is rebuilt.
                this.metricUnits = !this.metricUnits;
                this.optionItems[2] =
                        new StringBuffer().append(this.textCatalog.strings[61])
                                .append(" ")
                                .append(this.metricUnits ? this.textCatalog.strings[59] :
                                        this.textCatalog.strings[60])
                                .toString();
            }
        } else if (this.hasCatalog) {
            if (this.menuCursor == 0) {
                soundOn = !soundOn;
                
                this.optionItems[0] = new StringBuffer()
                        .append(this.textCatalog.strings[99]).append(": ")
                        .append(soundOn ? this.textCatalog.strings[11] :
                                this.textCatalog.strings[10]).toString();
                
                if (soundOn) {
                    soundManager.soundEnabled = soundOn;
                    if (this.inSubMenu)
                        soundManager.play(1, false);
                    else {
                        soundManager.play(0, false);
                    }
                } else {
                    System.out.println(new StringBuffer()
                            .append("==============================isSoundOn=")
                            .append(soundOn).toString());
                    soundManager.stopPlayback();
                    soundManager.soundEnabled = soundOn;
                }
            } else if (((this.menuCursor == 2) && !this.inSubMenu) ||
                    ((this.inSubMenu) && (this.menuCursor == 1))) {
                this.metricUnits = !this.metricUnits;
                this.optionItems[2] =
                        new StringBuffer().append(this.textCatalog.strings[61])
                                .append(" ")
                                .append(this.metricUnits ? this.textCatalog.strings[59] :
                                        this.textCatalog.strings[60])
                                .toString();
            }
        } else if ((this.menuCursor == 1) || (this.inSubMenu)) {
            this.metricUnits = !this.metricUnits;
            this.optionItems[1] =
                    new StringBuffer().append(this.textCatalog.strings[61]).append(" ")
                            .append(this.metricUnits ? this.textCatalog.strings[59] :
                                    this.textCatalog.strings[60])
                            .toString();
        }
    }
    
    /**
     * State 5 draws nothing; it only waits for back and then returns to settings.
     */
    public final void drawEmptyScreen(Graphics graphics) {
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            setState((byte) 4);
        }
    }
    
    /**
     * Panel used by states 6, 17 and 19. What confirm and back do depends on the pending flags,
     * checked in this order: inSubMenu (with pendingRestart, pendingExit, pendingBack), then
     * pendingReset, then pendingQuit.
     */
    public final void drawTextPanel(Graphics graphics, String title, String body,
            int topBarHeight, int bottomBarHeight, Image leftImage,
            Image rightImage) {
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        // Only the reset panel has a top bar; states 17 and 19 pass a top bar height of 0 and no
        // title.
        if (this.pendingReset) {
            drawBox(graphics, 0, 0, this.screenWidth, topBarHeight - 4,
                    3618560, 16756224);
        }
        drawBox(graphics, 0, this.screenHeight - bottomBarHeight + 4,
                this.screenWidth, bottomBarHeight - 4, 3618560, 16756224);
        
        if (title != null) {
            this.textRenderer.drawTextAligned(graphics, this.centerX, topBarHeight - 4 >> 1,
                    title, 1025);
        }
        
        if (body != null) {
            // Clips the body to 5 pixels in from each side and to the space between the bars, so
            // long text cannot spill over them.
            graphics.setClip(0 + 5, topBarHeight,
                    this.screenWidth - (0 + 5) - 5, this.screenHeight -
                    topBarHeight - bottomBarHeight);
            
            this.textRenderer.drawCachedText(graphics, this.screenWidth - (0 + 5) - 5 >> 1,
                    this.screenHeight - topBarHeight - bottomBarHeight >> 1,
                    body, 1025);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        
        drawButtonImages(graphics, leftImage, rightImage);
        
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            // These branches run in priority order, and the first pending flag found is the only
            // action taken.
            if (this.inSubMenu) {
                if (this.pendingRestart) {
                    // Starts the level and clears the flags without calling setState, so
                    // this.state stays 19 while RaceCanvas takes over.
                    startLevel();
                    
                    this.pendingRestart = false;
                    this.inSubMenu = false;
                } else if (this.pendingExit) {
                    // Drops the level and its track before returning to the main menu and
                    // restarting menu music.
                    RaceCanvas.instance.unloadLevel();
                    RaceCanvas.instance.track = null;
                    setState((byte) 3);
                    this.pendingExit = false;
                    this.inSubMenu = false;
                    soundManager.play(0, false);
                } else if (this.pendingBack) {
                    setState((byte) 4);
                    this.pendingBack = false;
                }
            } else if (this.pendingReset) {
                // resetProgress has already saved; the save below stores the firstRun chosen here.
                // From settings the panel leaves firstRun at 0 and returns to the main menu; from
                // the play menu it goes straight to the intro with firstRun 1.
                resetProgress();
                
                if (this.pendingBack) {
                    setState((byte) 3);
                    this.pendingBack = false;
                    firstRun = 0;
                    saveState();
                } else {
                    setState((byte) 12);
                    firstRun = 1;
                    saveState();
                }
                
                this.pendingReset = false;
            } else if ((this.pendingQuit) &&
                    ((GameInput.wasPressed(32768)) ||
                            (GameInput.wasPressed(16384)) ||
                            (GameInput.wasPressed(32)))) {
                // Confirm on the quit panel only raises RaceCanvas.exitRequested; no state change
                // happens here.
                RaceCanvas.exitRequested = true;
            }
            
            // Clears keys after any confirm handling, even when no flag matched.
            GameInput.clearKeys();
        }
        
        // Back undoes whichever pending action opened the panel: to the pause menu for restart or
        // exit, to settings or the play menu for reset, and to the main menu for quit.
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            
            if (this.inSubMenu) {
                this.pendingRestart = false;
                this.pendingExit = false;
                setState((byte) 16);
                return;
            }
            if (this.pendingReset) {
                if (this.pendingBack) {
                    setState((byte) 4);
                    this.pendingBack = false;
                } else {
                    setState((byte) 13);
                }
                this.pendingReset = false;
                return;
            }
            if (this.pendingQuit) {
                setState((byte) 3);
                this.pendingQuit = false;
            }
        }
    }
    
    /**
     * State 6: the reset panel with title strings[37] and the usual 30-pixel top bar.
     */
    public final void drawResetConfirm(Graphics graphics) {
        drawTextPanel(graphics, this.textCatalog.strings[37],
                this.textCatalog.strings[36], 30, 18, this.okImage,
                this.backImage);
    }
    
    /**
     * First-launch sound question (state 27). There is no back image and no back handling, so only
     * confirm leaves; the caller presets the cursor to 0 when soundOn is true and to 1 otherwise.
     */
    public final void drawSoundMenu(Graphics graphics) {
        drawMenuList(graphics, this.textCatalog.strings[99], this.soundPromptItems, 30,
                18, false, 2, this.okImage, null);
        
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            
            if (this.menuCursor == 0) {
                soundOn = true;
                soundManager.soundEnabled = soundOn;
                // Choosing on also sets the player's volume to 50.
                soundManager.volume = 50;
            } else {
                soundOn = false;
                soundManager.soundEnabled = soundOn;
            }
            
            this.optionItems[0] = new StringBuffer()
                    .append(this.textCatalog.strings[99]).append(": ")
                    .append(soundOn ? this.textCatalog.strings[11] :
                            this.textCatalog.strings[10]).toString();
            
            // Stores the choice, then starts the logo chain: state 2, then 1, then 25, then the
            // main menu.
            saveState();
            setState((byte) 2);
        }
    }
    
    /**
     * Results screen. selectMode 0 (state 20) applies race progress and shows strings[26]; mode 1
     * (state 21) skips progress and shows strings[27]. Both draw the rank line and a blinking
     * prompt and wait for key 32 or 16384.
     */
    public final void drawResults(Graphics graphics, String title,
            int topBarHeight, int labelY, int bottomY, int rank, String value,
            int selectMode) {
        if (selectMode == 0) {
            // This block runs once per finished race. resultPending is cleared after saving, so
            // redrawing the frame cannot apply the result twice. On any stage but the last it
            // opens the next chapter, unlocks the entry named by carUnlocks (-1 means none) and
            // advances currentLevel. On the last stage it sets levelComplete only the first time,
            // moving gameCompleted from 0 to 1. levelLocks needs an entry at currentLevel + 1, so
            // its length must be at least totalStages.
            if (resultPending) {
                if (currentLevel != totalStages - 1)
                {
                    levelLocks[(currentLevel + 1)] = 0;
                    
                    if ((carUnlocks[currentLevel] != -1) &&
                            (carLocks[carUnlocks[currentLevel]] == 1)) {
                        carLocks[carUnlocks[currentLevel]] = 0;
                        this.unlockPending = true;
                    }
                    currentLevel += 1;
                } else if (gameCompleted == 0) {
                    this.levelComplete = true;
                    gameCompleted = 1;
                }
                
                saveState();
                resultPending = false;
            }
        }
        
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        drawBox(graphics, 0, 0, this.screenWidth, topBarHeight - 4, 3618560,
                16756224);
        
        if (title != null) {
            this.textRenderer.drawCachedText(graphics, this.centerX, topBarHeight - 4 >> 1,
                    title, 1025);
        }
        
        if (selectMode == 0) {
            this.textRenderer.drawCachedText(graphics, this.centerX, labelY,
                    this.textCatalog.strings[26], 4097);
        } else if (selectMode == 1) {
            this.textRenderer.drawCachedText(graphics, this.centerX, labelY,
                    this.textCatalog.strings[27], 4097);
        }
        String header =
                new StringBuffer().append(this.textCatalog.strings[91]).append("~")
                        .append(this.textCatalog.strings[38])
                        .toString();
        
        // With the state 20 arguments, labelY 50 and bottomY 100, the panel is 50 tall and its
        // dark fill runs from y 60 for 30 pixels.
        int panelHeight = bottomY - labelY;
        
        graphics.setColor(3618560);
        graphics.fillRect(0, labelY + 10, this.screenWidth, panelHeight - 20);
        
        String subtitle = null;
        
        // A rank outside 1..3 leaves subtitle null, which StringBuffer appends as the text "null".
        switch (rank) {
            case 1:
                subtitle = this.textCatalog.strings[30];
                break;
            case 2:
                subtitle = this.textCatalog.strings[31];
                break;
            case 3:
                subtitle = this.textCatalog.strings[32];
        }
        
        graphics.setClip(0, labelY, this.screenWidth, panelHeight);
        this.textRenderer.drawCachedText(graphics, 5, panelHeight >> 1, header, 1026);
        
        this.textRenderer.drawCachedText(graphics, this.screenWidth - 5,
                panelHeight >> 1,
                new StringBuffer().append(subtitle).append("~").append(value)
                        .toString(), 1028);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        // Post-increment means the prompt is hidden when the old counter is a multiple of 5, so it
        // shows 4 frames out of 5.
        if (this.frameCounter++ % 5 != 0) {
            this.textRenderer.drawCachedText(graphics, this.centerX, bottomY, this.blinkText,
                    2049);
        }
        
        // Only keys 32 and 16384 continue here, not 32768.
        if ((GameInput.wasPressed(32)) || (GameInput.wasPressed(16384))) {
            GameInput.clearKeys();
            
            // In demo mode the results always lead back to the main menu, and neither flag is
            // used.
            if (RaceCanvas.demoMode) {
                setState((byte) 3);
                
                return;
            }if (selectMode == 0) {
                // A first-time game completion takes priority over a car unlock. With neither, the
                // chapter browser reopens at currentLevel, which has already been advanced, and
                // the cursor is set after setState because setState sets it to 0.
                if (this.levelComplete) {
                    setState((byte) 23);
                    this.levelComplete = false;
                } else if (this.unlockPending) {
                    setState((byte) 22);
                } else {
                    setState((byte) 14);
                    this.menuCursor = currentLevel;
                }
            } else {
                setState((byte) 14);
                this.menuCursor = currentLevel;
            }
        }
    }
    
    /**
     * Message screen for states 22 to 24, with a blink prompt. Mode 0 returns to the chapter
     * browser, mode 1 goes on to state 24, and mode 2 shows its text in a scrollable area and then
     * returns to the main menu.
     */
    public final void drawStageInfo(Graphics graphics, int topBarHeight,
            String text, int mode) {
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        // Mode 2 uses drawTextArea with a top margin of 20 and a bottom margin of 38, so long text
        // scrolls. The other modes centre the text above topBarHeight.
        if (mode == 2)
            drawTextArea(graphics, text, 20, 38, 3);
        else {
            graphics.setClip(0 + 5, 0,
                    this.screenWidth - (0 + 5) - 5, topBarHeight);
            this.textRenderer.drawCachedText(graphics, this.screenWidth - (0 + 5) - 5 >> 1,
                    topBarHeight >> 1, text, 1025);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        
        if (this.frameCounter++ % 5 != 0) {
            this.textRenderer.drawCachedText(graphics, this.centerX,
                    topBarHeight + (this.screenHeight - topBarHeight >> 1),
                    this.blinkText, 1025);
        }
        
        if ((GameInput.wasPressed(32)) || (GameInput.wasPressed(16384))) {
            GameInput.clearKeys();
            // Mode 0 also clears unlockPending, so the next results screen does not show the
            // unlock message again.
            if (mode == 0) {
                setState((byte) 14);
                this.menuCursor = currentLevel;
                this.unlockPending = false;
            } else if (mode == 1) {
                setState((byte) 24);
            } else if (mode == 2) {
                setState((byte) 3);
            }
        }
    }
    
    /**
     * Help list (state 7). Items 0 to 2 open states 8, 9 and 10; the sub-menu lists only the first
     * two, so state 10 cannot be reached from the pause menu.
     */
    public final void drawHelpTopics(Graphics graphics) {
        drawMenuList(graphics, this.textCatalog.strings[5],
                this.inSubMenu ? new String[] { this.helpItems[0], this.helpItems[1] }
                        : this.helpItems,
                30, 18, false, 3, this.okImage, this.backImage);
        
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            switch (this.menuCursor) {
                case 0:
                    setState((byte) 8);
                    break;
                case 1:
                    setState((byte) 9);
                    break;
                case 2:
                    setState((byte) 10);
            }
        }
        // Back returns to the pause menu when opened from there, and to the main menu otherwise.
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            if (this.inSubMenu) {
                setState((byte) 16);
                return;
            }
            setState((byte) 3);
        }
    }
    
    /**
     * Below 100 percent this draws a bar and a wait text. At 100 the blink prompt appears, and
     * showCursors lets drawTextArea draw its scroll arrows again.
     */
    public final void drawProgressBar(Graphics graphics, int bottomInset,
            int percent) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        int textTop = bottomInset + 20;
        
        if (percent < 100) {
            graphics.setColor(7039081);
            // A 5-pixel track sits 8 pixels above the bottom, with a 1-pixel fill 2 pixels into
            // it; at 50 percent on a 176-pixel screen the fill is 88 pixels wide.
            graphics.fillRect(0, this.screenHeight - 8, this.screenWidth, 5);
            
            graphics.setColor(this.accentColor);
            graphics.fillRect(0, this.screenHeight - 8 + 2,
                    percent * this.screenWidth / 100, 1);
        }
        
        int textHeight = this.screenHeight - textTop;
        
        graphics.setClip(0, textTop, this.screenWidth, textHeight);
        
        if (percent < 100) {
            // Set before the drawTextArea call at the end, which reads it.
            this.showCursors = false;
            this.textRenderer.drawCachedText(graphics, this.centerX, textHeight >> 1,
                    this.textCatalog.strings[19], 1025);
        } else {
            this.showCursors = true;
            
            // Here the prompt is hidden one frame in eight.
            if (this.frameCounter++ % 8 != 0) {
                this.textRenderer.drawCachedText(graphics, this.centerX, textHeight >> 1,
                        this.blinkText, 1025);
            }
        }
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        // loadingTexts is indexed by currentLevel, so currentLevel must stay below its six entries.
        drawTextArea(graphics, this.loadingTexts[currentLevel], 10,
                this.screenHeight - 10 - bottomInset, 3);
    }
    
    /**
     * Intro (state 12): it shows strings[47] centred and the blink prompt at three quarters of the
     * height. Continuing opens the chapter browser, and because the previous state is 12, setState
     * does not restart the music.
     */
    public final void drawIntro(Graphics graphics) {
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        this.textRenderer.drawCachedText(graphics, this.centerX, this.centerY,
                this.textCatalog.strings[47], 1025);
        
        if (this.frameCounter++ % 5 != 0) {
            this.textRenderer.drawCachedText(graphics, this.centerX, this.quarterHeight * 3,
                    this.blinkText, 1025);
        }
        
        if ((GameInput.wasPressed(32)) || (GameInput.wasPressed(16384))) {
            GameInput.clearKeys();
            setState((byte) 14);
        }
    }
    
    /**
     * Resets the clip to the full screen before filling from the top-left corner; each caller here
     * passes the full screen size, so the whole screen is cleared.
     */
    public final void fillRectColor(Graphics graphics, int color, int fillWidth,
            int fillHeight) {
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, fillWidth, fillHeight);
    }
    
    /**
     * Dark text panel between topMargin and the bottom margin, with its text laid out once per
     * textId and then reused. Keys 1024 and 2048 page the text even when showCursors hides the
     * arrows.
     */
    public final void drawTextArea(Graphics graphics, String text,
            int topMargin, int bottomMargin, int arrowSize) {
        graphics.setColor(3618560);
        graphics.fillRect(0, topMargin, this.screenWidth,
                this.screenHeight - topMargin - bottomMargin);
        
        if (text != null) {
            short[] layout = BitmapFont.getLayout(this.textId);
            
            // Lay the text out only once; afterwards the cached layout is reused
            if (layout == null) {
                int textY = topMargin + 8;
                int textWidth = this.screenWidth - 20;
                // With screenHeight 208 and margins of 50 and 30, this leaves 208 - 50 - 30 - 16 =
                // 112 pixels of text height; the width keeps 10 pixels on each side.
                int textHeight = this.screenHeight - topMargin - bottomMargin - 16;
                int textCols = textWidth >> 1;
                
                BitmapFont.registerText(text, 10, textY, textWidth, textHeight, textCols,
                        0, 2049, 2, 0, 5, this.textRenderer, false);
                layout = BitmapFont.getLayout(this.textId);
            }
            
            layout[11] = 1;
            this.textRenderer.drawRegistered(graphics, this.textId);
        }
        
        int moreAbove = BitmapFont.computeFlags(this.textId) == 1 ? 1 : 0;
        int moreBelow = BitmapFont.computeFlags(this.textId) == 2 ? 1 : 0;
        int moreBoth = BitmapFont.computeFlags(this.textId) == 3 ? 1 : 0;
        
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        // Flag 1 draws only the top arrow, flag 2 only the bottom one, flag 3 both, and any other
        // value none.
        if (this.showCursors) {
            if (moreAbove != 0) {
                drawArrow(graphics, this.centerX, topMargin + 2, arrowSize,
                        (byte) 2, 16756224);
            } else if (moreBelow != 0) {
                drawArrow(graphics, this.centerX, this.screenHeight - bottomMargin - 2,
                        arrowSize, (byte) 3, 16756224);
            } else if (moreBoth != 0) {
                drawArrow(graphics, this.centerX, topMargin + 2, arrowSize,
                        (byte) 2, 16756224);
                drawArrow(graphics, this.centerX, this.screenHeight - bottomMargin - 2,
                        arrowSize, (byte) 3, 16756224);
            }
        }
        
        if (GameInput.wasPressed(1024)) {
            GameInput.clearKeys();
            BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
        }
        
        if (GameInput.wasPressed(2048)) {
            GameInput.clearKeys();
            BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
        }
    }
    
    /**
     * Four-axis chart for one entry. carStats[index] holds the up, down, left and right values,
     * scaled by size / 200 so that 100 reaches the circle's edge. With size 30, a value of 100
     * lands 15 pixels from the centre and 60 lands 9 pixels out. The labels come from statLabels
     * in the order top, left, bottom, right.
     */
    public final void drawDial(Graphics graphics, int x, int y, int size,
            int index) {
        graphics.setColor(this.fillColor);
        // The filled disc is 2 pixels larger than the outline drawn after it, so the fill shows
        // around the circle.
        graphics.fillArc(x - size / 2, y - size / 2, size + 0 + 2,
                size + 0 + 2, 0, 360);
        
        graphics.setColor(this.lightColor);
        graphics.drawArc(x - (size + 0) / 2, y - (size + 0) / 2, size + 0, size + 0,
                0, 360);
        graphics.drawLine(x, y - size / 2, x, y + size / 2 + 1);
        graphics.drawLine(x - size / 2, y, x + size / 2 + 1, y);
        
        int topX = x;
        int topY = y - carStats[index][0] * size / 200;
        
        int leftX = x - carStats[index][2] * size / 200;
        int leftY = y;
        int bottomX = x;
        int bottomY = y + carStats[index][1] * size / 200;
        
        int rightX = x + carStats[index][3] * size / 200;
        int rightY = y;
        
        graphics.setColor(this.accentColor);
        // Joins the four stat tips into one closed outline: top to left, left to bottom, bottom to
        // right, and right to top.
        graphics.drawLine(topX, topY, leftX, leftY);
        graphics.drawLine(bottomX, bottomY, leftX, leftY);
        graphics.drawLine(bottomX, bottomY, rightX, rightY);
        graphics.drawLine(topX, topY, rightX, rightY);
        
        this.textRenderer.drawTextAligned(graphics, x, y - size / 2, this.statLabels[0],
                4097);
        this.textRenderer.drawTextAligned(graphics, x - size / 2, y, this.statLabels[1],
                1028);
        this.textRenderer.drawTextAligned(graphics, x, y + size / 2 + 2, this.statLabels[2],
                2049);
        this.textRenderer.drawTextAligned(graphics, x + size / 2 + 4, y, this.statLabels[3],
                1026);
    }
    
    /**
     * Chapter browser (state 14). Keys 4096/8192 step between 0 and totalStages - 1 without
     * wrapping. Only chapters with levelLocks 0 can be confirmed. Confirming stores the chapter
     * in currentLevel and its levelStages in stageIndex, then opens the car menu.
     */
    public final void drawChapterMenu(Graphics graphics, String title,
            String[] items, int topBarHeight, int bottomBarHeight) {
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        drawBox(graphics, 0, 0, this.screenWidth, topBarHeight - 4, 3618560,
                16756224);
        drawBox(graphics, 0, this.screenHeight - bottomBarHeight + 4,
                this.screenWidth, bottomBarHeight - 4, 3618560, 16756224);
        
        this.textRenderer.drawTextAligned(graphics, this.centerX, topBarHeight - 4 >> 1,
                title, 1025);
        
        // The chapter name sits at a fixed y of 33, with the side arrows at y 40 and hidden at
        // each end of the range.
        this.textRenderer.drawTextAligned(graphics, this.centerX, 33, items[this.menuCursor],
                2049);
        
        if (this.menuCursor != 0) {
            drawArrow(graphics, 5, 40, 3, (byte) 0, 16756224);
        }
        
        if (this.menuCursor != totalStages - 1) {
            drawArrow(graphics, this.screenWidth - 5, 40, 3, (byte) 1, 16756224);
        }
        
        // storyLabels[menuCursor] appears in a scrollable area with a top margin of 50 and a
        // bottom margin of 30.
        drawTextArea(graphics, this.storyLabels[this.menuCursor], 50, 30, 3);
        
        // A locked chapter shows strings[24] instead of strings[92] and leaves out the ok image,
        // matching the confirm check below.
        if (levelLocks[this.menuCursor] == 0) {
            this.textRenderer.drawTextAligned(graphics, this.centerX,
                    this.screenHeight - bottomBarHeight + 4,
                    this.textCatalog.strings[92], 4097);
            drawButtonImages(graphics, this.okImage, this.backImage);
        } else {
            this.textRenderer.drawTextAligned(graphics, this.centerX,
                    this.screenHeight - bottomBarHeight + 4,
                    this.textCatalog.strings[24], 4097);
            drawButtonImages(graphics, null, this.backImage);
        }
        
        // Movement stops at both ends. The layouts are cleared and textId reset so that
        // drawTextArea lays out the new chapter's story instead of reusing the old layout.
        if (GameInput.wasPressed(4096)) {
            GameInput.clearKeys();
            if (this.menuCursor != 0) {
                this.menuCursor = ((this.menuCursor - 1 + items.length) % items.length);
            }
            BitmapFont.clearAll();
            this.textId = 0;
        }
        if (GameInput.wasPressed(8192)) {
            GameInput.clearKeys();
            if (this.menuCursor != totalStages - 1) {
                this.menuCursor = ((this.menuCursor + 1) % items.length);
            }
            BitmapFont.clearAll();
            this.textId = 0;
        }
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            if (levelLocks[this.menuCursor] == 0) {
                // stageIndex and currentLevel are set before opening the car picker; setState then
                // puts that picker's cursor at the first car.
                this.stageIndex = levelStages[this.menuCursor];
                currentLevel = this.menuCursor;
                setState((byte) 15);
            }
        }
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            setState((byte) 3);
        }
    }
    
    /**
     * Car picker (state 15). The cursor covers 0..countUnlocked() - 1 and indexes carIds,
     * carStats and items directly, so the available entries are taken to be the first ones. At
     * least one entry must be available, because the cursor arithmetic takes the remainder by that
     * count.
     */
    public final void drawCarMenu(Graphics graphics, String title,
            String[] items, int topBarHeight, int bottomBarHeight) {
        fillRectColor(graphics, 0, this.screenWidth, this.screenHeight);
        
        drawBox(graphics, 0, 0, this.screenWidth, topBarHeight - 4, 3618560,
                16756224);
        drawBox(graphics, 0, this.screenHeight - bottomBarHeight + 4,
                this.screenWidth, bottomBarHeight - 4, 3618560, 16756224);
        
        this.textRenderer.drawTextAligned(graphics, this.centerX, topBarHeight - 4 >> 1,
                title, 1025);
        
        int unlocked = countUnlocked();
        
        // The name is drawn at topBarHeight, with the side arrows half a font height below it.
        this.textRenderer.drawCachedText(graphics, this.centerX, topBarHeight,
                items[this.menuCursor], 2049);
        
        // Stat dial 30 pixels across, centred 18 pixels below the screen centre.
        drawDial(graphics, this.centerX, this.centerY + 18, 30, this.menuCursor);
        
        if (this.menuCursor != 0) {
            drawArrow(graphics, 5, topBarHeight + (this.fontHeight >> 1), 3, (byte) 0,
                    16756224);
        }
        
        if (this.menuCursor != unlocked - 1) {
            drawArrow(graphics, this.screenWidth - 5,
                    topBarHeight + (this.fontHeight >> 1), 3, (byte) 1,
                    16756224);
        }
        
        drawButtonImages(graphics, this.okImage, this.backImage);
        
        if (GameInput.wasPressed(4096)) {
            GameInput.clearKeys();
            if (this.menuCursor != 0) {
                this.menuCursor = ((this.menuCursor - 1 + unlocked) % unlocked);
            }
        }
        if (GameInput.wasPressed(8192)) {
            GameInput.clearKeys();
            if (this.menuCursor != unlocked - 1) {
                this.menuCursor = ((this.menuCursor + 1) % unlocked);
            }
        }
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            
            this.carId = carIds[this.menuCursor];
            
            // Hands the race to RaceCanvas, then stops the menu music.
            startLevel();
            soundManager.stopPlayback();
        }
        if (GameInput.wasPressed(65536)) {
            GameInput.clearKeys();
            // Back returns to the chapter browser; the previous state 15 keeps setState from
            // restarting the music.
            setState((byte) 14);
        }
    }
    
    /**
     * Copies the stored size into the screen fields and derives the centre and quarter height by
     * shifts; 176 by 208 gives centre (88, 104) and a quarter height of 52.
     */
    public final void applyLayout() {
        this.screenHeight = this.height;
        this.screenWidth = this.width;
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.quarterHeight = this.screenHeight >> 2;
    }
    
    /**
     * Every screen change goes through here. It remembers the previous state, sets the cursor and
     * frame counter to 0, drops all text layouts and clears pending keys.
     */
    public final void setState(byte newState) {
        this.lastState = this.state;
        this.transitionFlag = 1;
        this.state = newState;
        this.menuCursor = 0;
        this.frameCounter = 0;
        
        // Without this, drawDialog and drawTextArea would reuse the previous screen's layout,
        // because they lay text out only when getLayout returns null.
        BitmapFont.clearAll();
        this.textId = 0;
        
        // Key checks that follow the change in the same draw call then see nothing, so one press
        // cannot trigger two screens.
        GameInput.clearKeys();
        
        // Entering the chapter browser restarts track 0 unless it comes from the play menu, the
        // intro or the car picker; coming from the results screen or the main menu, for example,
        // starts the music again.
        if ((newState == 14) && (this.lastState != 13) &&
                (this.lastState != 12) && (this.lastState != 15))
            soundManager.play(0, false);
    }
    
    /**
     * Timed full-screen image over two colour halves. It leaves for nextState on key 16384 or 32,
     * or once duration milliseconds have passed since the first frame.
     */
    public final void drawTimedSplash(Graphics graphics, Image image,
            int topColor, int bottomColor, int duration, byte nextState,
            boolean timed) {
        // Gives the odd pixel row to the top half: with height 207, centerY is 103, the top fill
        // is 104 rows and the bottom one is 103, together covering all 207.
        int parity = this.screenHeight % 2;
        
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        
        graphics.setColor(topColor);
        graphics.fillRect(0, 0, this.screenWidth, this.centerY + parity);
        graphics.setColor(bottomColor);
        graphics.fillRect(0, this.centerY + parity, this.screenWidth, this.centerY);
        
        if (image != null) {
            graphics.drawImage(image, this.centerX, this.centerY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        
        if (this.timerReset) {
            this.startTime = System.currentTimeMillis();
            this.timerReset = false;
        }
        if (timed) {
            if (this.frameCounter++ % 10 != 0) {
                // The bold font is used only in states 1 and 2; state 25 has already dropped it by
                // the time it draws.
                if ((this.state == 1) || (this.state == 2))
                    this.boldTextRenderer.drawCachedText(graphics, this.centerX, 105,
                            this.blinkText, 2049);
                else {
                    this.textRenderer.drawCachedText(graphics, this.centerX, 105,
                            this.blinkText, 2049);
                }
            }
            this.currentTime = System.currentTimeMillis();
            if ((GameInput.wasPressed(16384)) || (GameInput.wasPressed(32)) ||
                    (this.currentTime - this.startTime > duration)) {
                GameInput.clearKeys();
                this.playLogo = null;
                this.universalLogo = null;
                this.shoujiLogo = null;
                this.splashImage = null;
                setState(nextState);
                this.timerReset = true;
                // In demo mode the end of the last splash goes straight into a race on the first
                // chapter with the first car.
                if ((RaceCanvas.demoMode) && (nextState == 3)) {
                    this.stageIndex = levelStages[0];
                    this.carId = carIds[0];
                    startLevel();
                }
            }
        }
    }
    
    /**
     * Menu screens call this after drawing so the music can be restarted once playback stops, as
     * long as delayedReturn is still set.
     */
    public final void checkSound() {
        if (soundManager.isPlaying()) {
            this.delayedReturn = false;
        }
        
        if ((!this.inSubMenu) && (this.delayedReturn) &&
                (!soundManager.isPlaying()))
            soundManager.play(0, false);
    }
    
    /**
     * Draws the screen for the current state. Startup runs from state 0 (first logo with a timer
     * bar) to 28 or 27, then 2, 1 and 25, then the main menu (state 3); each case delegates to one
     * screen method and most also call checkSound.
     */
    public final void drawCurrentState(Graphics graphics) {
        switch (this.state) {
            case 0:
                if (this.playLogo == null) {
                    this.playLogo = ImageLoader.loadImage("i_play_logo", -1);
                }
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.setColor(this.lightColor);
                graphics.fillRect(0, 0, this.screenWidth, this.centerY);
                
                graphics.setColor(this.lightColor);
                graphics.fillRect(0, this.centerY, this.screenWidth, this.centerY);
                
                if (this.playLogo != null) {
                    graphics.drawImage(this.playLogo, this.centerX, this.centerY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                
                if (this.timerReset) {
                    this.startTime = System.currentTimeMillis();
                    this.timerReset = false;
                }
                
                this.currentTime = System.currentTimeMillis();
                
                long elapsed = this.currentTime - this.startTime;
                
                // A bar fills the screen width over 3000 ms; after 1500 ms on a 176-pixel screen
                // it is 88 pixels wide. It sits one eighth of the height from the bottom and is
                // one thirty-second of the height tall.
                graphics.setColor(this.accentColor);
                graphics.fillRect(0, this.screenHeight - (this.screenHeight >> 3),
                        (int) elapsed * this.screenWidth / 3000,
                        this.screenHeight >> 5);
                
                if (elapsed > 3000L) {
                    int nextState;
                    GameInput.clearKeys();
                    this.playLogo = null;
                    this.playLogo = null;
                    this.universalLogo = null;
                    this.shoujiLogo = null;
                    this.splashImage = null;
                    
                    // With a catalog, textCatalog stays null until this point (or until
                    // drawLanguageList), so no text screen may run before state 0 finishes. A saved
                    // index reloads that catalog file directly; otherwise the user picks an entry
                    // in state 28.
                    if (this.hasCatalog) {
                        if (languageIndex == -1)
                            nextState = 28;
                        else {
                            this.textCatalog = new ResourceStrings(
                                    new StringBuffer().append("/menutext_")
                                            .append(this.languages.values[languageIndex])
                                            .append(".utf8").toString());
                            loadMenuStrings();
                            nextState = 27;
                        }
                    } else {
                        nextState = 27;
                    }
                    setState((byte) nextState);
                    
                    if (nextState == 27) {
                        // The cursor is preset after setState, which would otherwise leave it at
                        // 0, so the sound prompt opens on the saved choice.
                        this.menuCursor = (soundOn ? 0 : 1);
                    }
                    this.timerReset = true;
                }
                break;
            case 1:
                if (this.universalLogo == null) {
                    this.universalLogo =
                            ImageLoader.loadImage("universal_logo", -1);
                }
                drawTimedSplash(graphics, this.universalLogo, this.lightColor,
                        this.lightColor, 3000, (byte) 25, true);
                
                break;
            case 2:
                if (this.shoujiLogo == null) {
                    this.shoujiLogo = ImageLoader.loadImage("shouji_logo", -1);
                }
                drawTimedSplash(graphics, this.shoujiLogo, this.lightColor,
                        this.lightColor, 3000, (byte) 1, true);
                
                break;
            case 3:
                drawMainMenu(graphics);
                checkSound();
                break;
            case 4:
                drawSettingsMenu(graphics);
                checkSound();
                break;
            case 5:
                drawEmptyScreen(graphics);
                break;
            case 6:
                drawResetConfirm(graphics);
                checkSound();
                break;
            case 7:
                drawHelpTopics(graphics);
                checkSound();
                break;
            case 8:
                drawDialog(graphics, this.helpItems[0],
                        this.textCatalog.strings[103], 30, 18, (byte) 7, null,
                        this.backImage, 3);
                
                checkSound();
                break;
            case 9:
                drawDialog(graphics, this.helpItems[1],
                        this.textCatalog.strings[100], 30, 18, (byte) 7, null,
                        this.backImage, 3);
                
                checkSound();
                break;
            case 10:
                drawDialog(graphics, this.helpItems[2],
                        new StringBuffer().append(this.appTitle).append("~")
                                .append(" ").append("~")
                                .append(this.textCatalog.strings[17]).toString(),
                        30, 18, (byte) 7, null, this.backImage, 3);
                
                checkSound();
                break;
            case 11:
                drawDialog(graphics, this.helpItems[3],
                        this.textCatalog.strings[90], 30, 18, (byte) 7, null,
                        this.backImage, 3);
                
                checkSound();
                break;
            case 12:
                drawIntro(graphics);
                checkSound();
                break;
            case 13:
                drawPlayMenu(graphics);
                checkSound();
                break;
            case 14:
                drawChapterMenu(graphics, this.textCatalog.strings[93],
                        this.chapterItems, 30, 18);
                checkSound();
                break;
            case 15:
                drawCarMenu(graphics, this.textCatalog.strings[35],
                        this.carNames, 30, 18);
                checkSound();
                break;
            // While paused, playback is stopped and sounds are released on every draw.
            case 16:
                drawPauseMenu(graphics);
                soundManager.stopPlayback();
                soundManager.releaseAll();
                break;
            case 17:
                drawUntitledConfirm(graphics);
                break;
            case 18:
                drawConfirm(graphics);
                break;
            case 19:
                drawTextPanel(graphics, null, this.textCatalog.strings[36], 0, 18,
                        this.okImage, this.backImage);
                
                checkSound();
                break;
            // Results use RaceCanvas.finalRank and the formatted finalTime; state 20 counts the
            // race for progress and state 21 does not.
            case 20:
                drawResults(graphics, this.textCatalog.strings[83], 30,
                        50, 100, RaceCanvas.finalRank, RaceCanvas.formatTime(RaceCanvas.finalTime),
                        0);
                break;
            case 21:
                drawResults(graphics, this.textCatalog.strings[83], 30,
                        50, 100, RaceCanvas.finalRank, RaceCanvas.formatTime(RaceCanvas.finalTime),
                        1);
                break;
            case 22:
                drawStageInfo(graphics, 100, this.textCatalog.strings[84], 0);
                break;
            case 23:
                drawStageInfo(graphics, 100, this.textCatalog.strings[85], 1);
                break;
            case 24:
                drawStageInfo(graphics, 100, this.textCatalog.strings[90], 2);
                break;
            case 25:
                if (this.boldTextRenderer != null) {
                    this.boldTextRenderer = null;
                }
                if (this.splashImage == null)
                    try {
                        // If the file is missing, the image stays null and drawTimedSplash draws
                        // only the colour halves for up to 10 seconds.
                        this.splashImage = Image.createImage("/splash.png");
                    } catch (IOException ex) {
                    }
                drawTimedSplash(graphics, this.splashImage, 14663838, 16509669,
                        10000, (byte) 3, true);
                
                break;
            case 26:
                drawCatalogPrompt(graphics);
                checkSound();
                break;
            case 27:
                drawSoundMenu(graphics);
                break;
            case 28:
                drawLanguageList(graphics);
        }
    }
    
    /**
     * With a usable catalog (the constructor succeeded and strings is not null), only hasCatalog is
     * set and the text file is chosen later. Otherwise the single file /menutext_.utf8 is loaded
     * now.
     */
    public final void loadMenuText() {
        try {
            this.languages = new LocalizedStrings();
        }
        catch (Exception ex) {
            this.languages = null;
        }
        
        if (this.languages != null) {
            // A table without strings counts as no catalog, so the single default text file is
            // loaded instead.
            if (this.languages.strings == null)
                this.languages = null;
            else {
                this.hasCatalog = true;
            }
        }
        if (this.languages == null) {
            this.textCatalog = new ResourceStrings("/menutext_.utf8");
            
            loadMenuStrings();
        }
    }
    
    /**
     * Catalog list (state 28). Confirm saves the chosen index, loads that text file and rebuilds
     * every label. It then returns to settings when opened from there, or goes on to the sound
     * prompt on first launch.
     */
    public final void drawLanguageList(Graphics graphics) {
        // No title is passed, because on first launch textCatalog may still be null here.
        drawMenuList(graphics, null, this.languages.keys, 30, 18, true, 3, this.okImage,
                this.backImage);
        
        if ((GameInput.wasPressed(32768)) || (GameInput.wasPressed(16384)) ||
                (GameInput.wasPressed(32))) {
            GameInput.clearKeys();
            
            languageIndex = this.menuCursor;
            saveState();
            
            this.textCatalog = new ResourceStrings(
                    new StringBuffer().append("/menutext_")
                            .append(this.languages.values[languageIndex]).append(".utf8")
                            .toString());
            loadMenuStrings();
            if (this.pendingBack) {
                setState((byte) 4);
                this.pendingBack = false;
            } else {
                setState((byte) 27);
                this.menuCursor = (soundOn ? 0 : 1);
            }
        }
        // Back works only when the list was opened from settings; on first launch an entry must be
        // chosen.
        if ((GameInput.wasPressed(65536)) && (this.pendingBack) && (this.pendingBack)) {
            setState((byte) 4);
            this.pendingBack = false;
        }
    }
    
    /**
     * Copies the labels out of textCatalog into the menu arrays and nulls many of the source
     * entries. Calling it twice on the same catalog would therefore build labels from nulls, so
     * each call here follows a fresh ResourceStrings load.
     */
    public final void loadMenuStrings() {
        this.soundPromptItems = new String[] { this.textCatalog.strings[1],
                this.textCatalog.strings[2] };
        
        // optionItems order: 0 is the sound label, 1 the progress reset, 2 the units label, and
        // with a catalog 3 the catalog list entry. drawSettingsMenu and drawMenuList rely on these
        // rows.
        if (!this.hasCatalog) {
            this.optionItems = new String[] { new StringBuffer()
                    .append(this.textCatalog.strings[99]).append(": ")
                    .append(soundOn ? this.textCatalog.strings[11] :
                            this.textCatalog.strings[10]).toString(),
                    this.textCatalog.strings[37],
                    new StringBuffer().append(this.textCatalog.strings[61]).append(" ")
                            .append(this.metricUnits ? this.textCatalog.strings[59] :
                                    this.textCatalog.strings[60])
                            .toString() };
        } else if (this.hasCatalog) {
            this.optionItems = new String[] { new StringBuffer()
                    .append(this.textCatalog.strings[99]).append(": ")
                    .append(soundOn ? this.textCatalog.strings[11] :
                            this.textCatalog.strings[10]).toString(),
                    this.textCatalog.strings[37],
                    new StringBuffer().append(this.textCatalog.strings[61]).append(" ")
                            .append(this.metricUnits ? this.textCatalog.strings[59] :
                                    this.textCatalog.strings[60])
                            .toString(),
                    this.textCatalog.strings[98] };
        } else {
            this.optionItems = new String[] { this.textCatalog.strings[37],
                    new StringBuffer().append(this.textCatalog.strings[61]).append(" ")
                            .append(this.metricUnits ? this.textCatalog.strings[59] :
                                    this.textCatalog.strings[60])
                            .toString() };
        }
        
        // Dial labels in drawDial's order: top, left, bottom and right.
        this.statLabels = new String[] { this.textCatalog.strings[87],
                this.textCatalog.strings[46], this.textCatalog.strings[7],
                this.textCatalog.strings[45] };
        
        this.textCatalog.strings[87] = null;
        this.textCatalog.strings[7] = null;
        this.textCatalog.strings[46] = null;
        this.textCatalog.strings[45] = null;
        
        if (this.catalogUrl == null)
            this.mainMenuItems = new String[] { this.textCatalog.strings[3],
                    this.textCatalog.strings[4],
                    this.textCatalog.strings[5], this.textCatalog.strings[6] };
        else {
            this.mainMenuItems = new String[] { this.textCatalog.strings[3],
                    this.textCatalog.strings[4],
                    this.textCatalog.strings[81],
                    this.textCatalog.strings[5], this.textCatalog.strings[6] };
        }
        this.playItems = new String[] { this.textCatalog.strings[88],
                this.textCatalog.strings[89] };
        
        this.textCatalog.strings[88] = null;
        this.textCatalog.strings[89] = null;
        
        this.helpItems = new String[] { this.textCatalog.strings[12],
                this.textCatalog.strings[13], this.textCatalog.strings[14] };
        
        // Five entries matching drawPauseMenu's cases 0 to 4; strings[4] and strings[5] are not
        // nulled, because the main menu uses them too.
        this.pauseItems = new String[] { this.textCatalog.strings[21],
                this.textCatalog.strings[23],
                this.textCatalog.strings[4], this.textCatalog.strings[5],
                this.textCatalog.strings[22] };
        
        // Six entries, one per chapter, like storyLabels and levelLocks. strings[102] fills two
        // slots, so it is nulled only after both copies are made.
        this.chapterItems = new String[] { this.textCatalog.strings[62],
                this.textCatalog.strings[102],
                this.textCatalog.strings[64], this.textCatalog.strings[65],
                this.textCatalog.strings[102], this.textCatalog.strings[67] };
        
        this.textCatalog.strings[62] = null;
        this.textCatalog.strings[102] = null;
        this.textCatalog.strings[64] = null;
        this.textCatalog.strings[65] = null;
        this.textCatalog.strings[67] = null;
        
        // Six texts, one per chapter, shown by drawChapterMenu; entries 1 and 4 both use
        // strings[101].
        this.storyLabels = new String[] {
                new StringBuffer().append(this.textCatalog.strings[68]).append("~")
                        .append(this.textCatalog.strings[74]).toString(),
                this.textCatalog.strings[101],
                new StringBuffer().append(this.textCatalog.strings[70]).append("~")
                        .append(this.textCatalog.strings[76]).toString(),
                new StringBuffer().append(this.textCatalog.strings[71]).append("~")
                        .append(this.textCatalog.strings[77]).toString(),
                this.textCatalog.strings[101],
                new StringBuffer().append(this.textCatalog.strings[73]).append("~")
                        .append(this.textCatalog.strings[79]).toString() };
        
        this.textCatalog.strings[68] = null;
        this.textCatalog.strings[74] = null;
        this.textCatalog.strings[69] = null;
        this.textCatalog.strings[75] = null;
        this.textCatalog.strings[70] = null;
        this.textCatalog.strings[76] = null;
        this.textCatalog.strings[71] = null;
        this.textCatalog.strings[77] = null;
        this.textCatalog.strings[72] = null;
        this.textCatalog.strings[78] = null;
        this.textCatalog.strings[73] = null;
        this.textCatalog.strings[79] = null;
        
        // Four names, matching carLocks and the car picker.
        this.carNames = new String[] { this.textCatalog.strings[41],
                this.textCatalog.strings[42],
                this.textCatalog.strings[43], this.textCatalog.strings[44] };
        
        this.textCatalog.strings[41] = null;
        this.textCatalog.strings[42] = null;
        this.textCatalog.strings[43] = null;
        this.textCatalog.strings[44] = null;
        
        // The blink prompt shared by the splash, intro, results, stage and loading screens.
        this.blinkText = this.textCatalog.strings[86];
        this.textCatalog.strings[86] = null;
        
        // Six loading texts, one per chapter; the multi-part ones are joined with '~' like the
        // other composite texts.
        this.loadingTexts = new String[] { this.textCatalog.strings[48],
                this.textCatalog.strings[49],
                new StringBuffer().append(this.textCatalog.strings[51]).append("~")
                        .append(this.textCatalog.strings[52]).toString(),
                new StringBuffer().append(this.textCatalog.strings[53]).append("~")
                        .append(this.textCatalog.strings[54]).toString(),
                new StringBuffer().append(this.textCatalog.strings[55]).append("~")
                        .append(this.textCatalog.strings[56]).append("~")
                        .append(this.textCatalog.strings[57]).toString(),
                this.textCatalog.strings[58] };
        
        this.textCatalog.strings[48] = null;
        this.textCatalog.strings[49] = null;
        this.textCatalog.strings[50] = null;
        this.textCatalog.strings[51] = null;
        this.textCatalog.strings[52] = null;
        this.textCatalog.strings[53] = null;
        this.textCatalog.strings[54] = null;
        this.textCatalog.strings[55] = null;
        this.textCatalog.strings[56] = null;
        this.textCatalog.strings[57] = null;
        this.textCatalog.strings[58] = null;
    }
    
    /**
     * Creates the menu on the first call only; later width and height values are ignored.
     */
    public static final GameMenu getInstance(int width, int height) {
        if (instance == null)
            instance = new GameMenu(width, height);
        return instance;
    }
    
    /**
     * Builds the car lists for RaceCanvas. Entry 0 is the player, with carId and mode 0.
     * Entries 1..rivalCount get slot 0 and their mode from the rivalModes row for currentLevel.
     * With rivalCount 3, both arrays hold 4 entries. currentLevel must be below totalStages.
     */
    private void startLevel() {
        int[] slots = null;int[] modes = null;
        
        // One extra slot for the player: with rivalCount 3 both arrays are 4 long, and a config
        // that failed before rivalCount was read leaves only the player entry.
        slots = new int[rivalCount + 1];
        modes = new int[rivalCount + 1];
        
        slots[0] = this.carId;
        
        for (int i = 0; i < rivalCount; i++) {
            slots[(i + 1)] = 0;
        }
        modes[0] = 0;
        for (int i = 0; i < rivalCount; i++) {
            modes[(i + 1)] = rivalModes[currentLevel][i];
        }
        RaceCanvas.carIds = slots;
        RaceCanvas.carModes = modes;
        
        // Hands control to RaceCanvas by setting its state, with 1 as the first argument and 0 as
        // the second.
        RaceCanvas.setState((byte) 1, (byte) 0);
    }
    
    /**
     * Counts the entries of carLocks equal to 0; with the default {0, 1, 1, 1} it returns 1, so
     * the car picker then offers only the first car.
     */
    public final int countUnlocked() {
        int count = 0;
        
        for (int i = 0; i < carLocks.length; i++) {
            if (carLocks[i] == 0) count++;
        }
        return count;
    }
    
    /**
     * Restores the default progress and turns metric units on, then saves. Only the first entry of each
     * flag array is left available. The sound choice and languageIndex are kept.
     */
    public final void resetProgress() {
        firstRun = 0;
        
        for (int i = 0; i < carLocks.length; i++) {
            if (i == 0) carLocks[i] = 0;
            else carLocks[i] = 1;
        }
        
        for (int i = 0; i < levelLocks.length; i++) {
            if (i == 0) levelLocks[i] = 0;
            else levelLocks[i] = 1;
        }
        currentLevel = 0;
        gameCompleted = 0;
        
        this.metricUnits = true;
        saveState();
    }
    
    /**
     * Reads the bundled config in a fixed order: the car count, car ids, stats, two skipped
     * tables, the stage and rival counts, chapter stages, two skipped short tables, unlocks, flags
     * and two per-chapter grids. Any exception stops reading, keeping the tables already filled
     * and leaving the rest null or 0.
     */
    public final void loadConfig() {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(GameInput.loadResource("gameconfig1.cfg"));
            DataInputStream stream1 = new DataInputStream(stream);
            
            carTypeCount = stream1.readByte();
            carIds = readByteInts(stream1);
            
            int[] statsFlat = readByteInts(stream1);
            int flatIndex = 0;
            // statsFlat must hold carTypeCount × 4 values, row by row; for example, carTypeCount 4
            // needs 16.
            carStats = new int[carTypeCount][4];
            
            for (int row = 0; row < carStats.length; row++) {
                for (int col = 0; col < 4; col++) {
                    carStats[row][col] = statsFlat[(flatIndex++)];
                }
            }
            
            // Two byte tables that the menu skips
            readByteInts(stream1);
            readByteInts(stream1);
            
            totalStages = stream1.readByte();
            rivalCount = stream1.readByte();
            levelStages = readByteInts(stream1);
            
            // Two short tables that the menu skips
            readShortInts(stream1);
            readShortInts(stream1);
            carUnlocks = readByteInts(stream1);
            flagTable = readByteInts(stream1);
            
            int[] gridFlat = readByteInts(stream1);
            int gridIndex = 0;
            // Each grid is totalStages × rivalCount values in row-major order, so 6 stages of 3
            // steps need 18 bytes per grid.
            gridA = new int[totalStages][rivalCount];
            
            for (int row = 0; row < gridA.length; row++) {
                for (int col = 0; col < rivalCount; col++) {
                    gridA[row][col] = gridFlat[(gridIndex++)];
                }
            }
            
            int[] gridFlatB = readByteInts(stream1);
            int gridIndexB = 0;
            // Filled like gridA from the next byte table; startLevel reads the row for
            // currentLevel.
            rivalModes = new int[totalStages][rivalCount];
            
            for (int row = 0; row < rivalModes.length; row++) {
                for (int col = 0; col < rivalCount; col++) {
                    rivalModes[row][col] = gridFlatB[(gridIndexB++)];
                }
            }
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Loads the saved record if one exists. Without one it writes the current defaults, unless in
     * demo mode, where saveState does nothing.
     */
    public final void loadSaveState() throws Exception {
        if (GameInput.hasRecord("FF6_Mini")) {
            byte[] bytes = GameInput.readRecord("FF6_Mini", new byte[0]);
            
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            DataInputStream stream1 = new DataInputStream(stream);
            
            // The record layout is fixed and must match saveState field for field: int firstRun,
            // two length-prefixed int arrays (carLocks, then levelLocks), int currentLevel,
            // int gameCompleted, boolean metricUnits, boolean soundOn, int languageIndex. If one
            // side adds or moves a field and the other does not, every later field is read from
            // the wrong bytes or the read runs off the end.
            firstRun = stream1.readInt();
            
            // The saved arrays replace the defaults outright, so their lengths come from the
            // record; a record holding fewer levelLocks entries shrinks the array that drawResults
            // and the chapter browser index.
            carLocks = readIntArray(stream1);
            levelLocks = readIntArray(stream1);
            
            currentLevel = stream1.readInt();
            gameCompleted = stream1.readInt();
            
            this.metricUnits = stream1.readBoolean();
            soundOn = stream1.readBoolean();
            
            languageIndex = stream1.readInt();
            
            stream1.close();
            stream.close();
        } else {
            saveState();
        }
    }
    
    /**
     * Writes the record in the field order that loadSaveState reads. It does nothing in demo mode,
     * and a failed write is swallowed, leaving the previous record as it was.
     */
    public final void saveState() {
        if (RaceCanvas.demoMode) {
            return;
        }
        
        ByteArrayOutputStream stream =
            new ByteArrayOutputStream();
        DataOutputStream stream1 =
            new DataOutputStream(stream);
        
        try {
            stream1.writeInt(firstRun);
            writeIntArray(carLocks, stream1);
            writeIntArray(levelLocks, stream1);
            
            stream1.writeInt(currentLevel);
            stream1.writeInt(gameCompleted);
            
            stream1.writeBoolean(this.metricUnits);
            stream1.writeBoolean(soundOn);
            
            stream1.writeInt(languageIndex);
            
            GameInput.writeRecord("FF6_Mini", stream
                    .toByteArray());
        }
        catch (Exception ex) {
        } finally {
            try {
                stream1.close();
                stream.close();
            }
            catch (IOException ex) {
            }
        }
    }
    
    /**
     * The length is written as a 16-bit short before the values; readIntArray reads it back as a
     * signed short, so lengths up to 32767 round-trip.
     */
    public final void writeIntArray(int[] values, DataOutputStream stream) throws Exception
    {
        stream.writeShort(values.length);
        
        for (int i = 0; i < values.length; i++) {
            stream.writeInt(values[i]);
        }
    }
    
    /**
     * Reads a signed short count and then that many ints, mirroring writeIntArray.
     */
    public final int[] readIntArray(DataInputStream stream) throws Exception {
        int[] values = new int[stream.readShort()];
        
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
        return values;
    }
    
    /**
     * Asks the runtime to collect garbage; nothing in this class calls it.
     */
    public final void runGc() {
        System.gc();
    }
}
