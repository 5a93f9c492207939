/*
 * Runs the canvas of a MIDP racing game, with render called once per frame. By stage, render shows
 * a spinner while a worker thread runs initGame, draws the menu screen chosen by screenId, or
 * steps through the race phases tracked by progress (loading, info page, running race). screenId
 * changes only in setScreen, which also resets the shared cursor, optionColumn, text layouts and
 * keys, and records previousScreenId so the options and help menus can tell who opened them.
 * Confirmation screen 18 acts on the nextAction and nextScreenCode left by the screen that opened
 * it. The save object is serialized under "FF6_DATA" after changes, loadBattle and releaseBattle
 * build and drop the race objects, and hideNotify and showNotify pause music and the race.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen2 extends GameScreen
{
	// ===== Core app state =====
	public static int screenWidth = 0;
	/**
	 * screenWidth and screenHeight2 are read from the canvas once in the constructor.
	 * computeLayout derives every fraction and gap field from them, so those fields stay 0 until
	 * initGame has run on the loader thread.
	 */
	public static int screenHeight2 = 0;
	/**
	 * Copied from save.trackMode for the loaded course in loadBattle. It indexes infoLabelsA and
	 * infoLabelsB on the race info page, so it must stay within 0 to 2, and value 1 makes
	 * rankLabel give strings[33] for any won race.
	 */
	public static byte gameMode = 0;
	/**
	 * Selects what render does: 0 shows the spinner and starts the loader, 1 draws the screen
	 * chosen by screenId, and 2 runs the race phases driven by progress. setScreen sets it back to
	 * 1 every time, which is how opening the pause menu or the result screen leaves the race loop.
	 */
	public static byte stage = 0;
	/**
	 * Current screen read by drawCurrentScreen. It is assigned only in setScreen, so
	 * previousScreenId and the per-screen resets stay in step with it.
	 */
	public static byte screenId;
	/**
	 * Shared selection index used by every list screen: the option row, the owned car, the queued
	 * new car and the scroll window start. setScreen zeroes it, so a preset such as save.musicOff
	 * has to be written after the switch.
	 */
	public static int cursor = 0;
	public static GameConfig save = null;
	public static RaceScene battle = null;
	public static BattleSetup battleSetup = null;
	public BitmapFont textBox;
	/**
	 * Height fractions made by right shifts in computeLayout; for a 320-pixel screen they are 160,
	 * 80, 40, 20, 10 and 5.
	 */
	public static int halfHeight = 0;
	public static int quarterHeight = 0;
	public static int eighthHeight = 0;
	public static int sixteenthHeight = 0;
	public static int thirtySecondHeight = 0;
	public static int sixtyFourthHeight = 0;
	/**
	 * Width fractions from computeLayout; for a 240-pixel screen they are 120, 60, 30, 15 and 7,
	 * since 240 >> 5 drops the remainder.
	 */
	public static int halfWidth = 0;
	public static int quarterWidth = 0;
	public static int eighthWidth = 0;
	public static int sixteenthWidth = 0;
	public static int thirtySecondWidth = 0;
	public static SoundPlayer soundPlayer;
	/**
	 * One-shot request to start music. The main menu, course select and race loop each play a
	 * track when it is set and then clear it, so a screen drawn every frame does not restart its
	 * track. The resume paths set it again.
	 */
	private static boolean needsRefresh = true;
	// ===== Startup and loading =====
	public Sprite loadingScreen = null;
	public String appTitle = null;
	public static GameScreen2 instance = null;
	/**
	 * Race phase counter used while stage is 2: 0 makes render call loadBattle, 10 to 100 are
	 * loading frames in steps of 10, 300 is the info page that waits for a key, and 400 is the
	 * running race. releaseBattle and the restart action put it back to 0.
	 */
	public static int progress = 0;
	/**
	 * Frames per blink half-period in updateBlink; at 20, blinking text is shown for 20 frames and
	 * hidden for the next 20.
	 */
	public int blinkRate = 20;
	/**
	 * Set by readDemoMode from the descriptor. It sends the main splash straight into a race,
	 * makes loadBattle use fixed course and cars, and sends the result screen back to the main
	 * menu without saving.
	 */
	public static boolean demoMode = false;

	// ===== Menus and labels =====
	public String[] toggleLabels;
	/**
	 * Built by loadMenuText from strings 65 to 70, with 70 placed before 69.
	 */
	public static String[] ruleLabels;
	public String footerText = null;
	public String[] chapterLabels;
	public String[] infoLabelsA;
	public String[] infoLabelsB;
	// ===== Loading screen tables =====
	public static final int[][] imageIndexTable = {{0}, {1, 2, 3}, {4, 5}, {6, 7}, {8, 9, 10}, {11, 12}, {13, 14, 15}, {16, 17, 18}, {19}};
	/**
	 * imageIndexTable and imageNameTable are parallel and indexed by save.trackIndex, so their
	 * rows must have equal lengths. Each index row lists chapterLabels entries shown as tips while
	 * a course loads, one per equal slice of progress, and the entry in the same place of
	 * imageNameTable is the number n of the image "/l<n>.png" that goes with that tip.
	 */
	public static final int[][] imageNameTable = {{4}, {1, 4, 1}, {4, 2}, {3, 5}, {0, 3, 4}, {4, 3}, {0, 4, 3}, {4, 2, 0}, {4}};
	// ===== Runtime gameplay state =====
	public int lastProgress = 0;
	/**
	 * lastProgress and currentStep hold the tip slice computed by drawProgress; render zeroes both
	 * when a load starts.
	 */
	public int currentStep = 0;
	public int imageHeight;
	public static int offsetX;
	public static int offsetY;
	/**
	 * When set, render moves the whole frame by a random offset each frame and skips clearing the
	 * background. drawPauseMenu switches it off so the menu is drawn in place.
	 */
	public static boolean useTranslate = false;
	/**
	 * frameStart and frameEnd bracket the battle.enterState call of each loading frame, so render
	 * can sleep out the rest of one second.
	 */
	public long frameStart = 0;
	public long frameEnd = 0;
	/**
	 * Set from hideNotify until showNotify. drawCurrentScreen skips the three image splash screens
	 * while it is set, so they neither draw nor check their timers.
	 */
	public boolean hidden = false;
	// ===== Text and localization =====
	public static LangStrings languageConfig;
	/**
	 * Active string table. Every label array is built from it by loadMenuText, so whenever it is
	 * replaced loadMenuText has to run again, as drawSplash, drawLanguageList and drawMenuChoices
	 * do.
	 */
	public static StringTable menuText;
	/**
	 * Read from the descriptor in initGame. When it is non-null, loadMenuText inserts an extra
	 * main menu entry at index 3, which moves help to index 4 and exit to 5.
	 */
	public String catalogUrl = null;
	public static TextRenderer bitmapFont;
	public static int titleHeight;
	public static Image[] awardIcons;
	public Image backgroundImage;
	/**
	 * Non-null while initGame runs on the worker thread. render uses it to tell the first stage-0
	 * frame, which starts the thread, from the later spinner frames.
	 */
	public Thread loaderThread = null;
	public int smallGap;
	public int lineGap;
	public int edgeGap;
	public int frameCounter = 0;
	public String[] mainMenuItems;
	/**
	 * Car ids for the next race: slot 0 is the player's car from drawCarSelect, and slots 1 to 3
	 * are the rivals copied from GameConfig.aiCarIds by drawCourseSelect. loadBattle reads one
	 * rival slot for each of save.aiCarCount rivals.
	 */
	public static int[] selectedCharacters = new int[]{-1, -1, -1, -1};
	/**
	 * Switches drawOptionsMenu into a text viewer that pages through menuText.strings by index. A
	 * key sequence opens it and the back mask closes it.
	 */
	public boolean subMenuOpen = false;
	/**
	 * Screen that hideNotify replaced with resume screen 28; drawCurrentScreen passes it to
	 * drawResumePrompt, which returns there.
	 */
	public byte savedScreenId = (byte)0;
	/**
	 * Makes drawResumePrompt store the sound state and stop playback only on its first frame. It
	 * is set to true again after a resume and by showNotify.
	 */
	public static boolean needsSetup = true;
	/**
	 * Progress flags for the key sequences in drawMainMenu and drawOptionsMenu. A flag stays set
	 * until its sequence completes or the options viewer closes, so the steps need not come in
	 * consecutive frames. Both menus share the same flags.
	 */
	public boolean comboStep1 = false;
	public boolean comboStep2 = false;
	public boolean comboStep3 = false;
	public boolean comboStep4 = false;
	public boolean comboStep5 = false;
	public boolean comboStep6 = false;
	public boolean comboStep7 = false;
	/**
	 * Turned on and off by key sequences on the main menu; render then draws GameScreen.fps at the
	 * top.
	 */
	public boolean debugFps = false;
	/**
	 * Award list paging: rowCursor is the row on the current page, rowCount the row limit computed
	 * on the last down press, rowsPerPage the page size and pageIndex the page. drawAwardDetail
	 * reads rowCursor + pageIndex * rowsPerPage.
	 */
	public int rowCursor = 0;
	public int rowCount = 0;
	/**
	 * Starts at 21, but computeLayout replaces it with 20 * screenWidth / 240, for example 14 on a
	 * 176-pixel screen.
	 */
	public int rowHeight = 21;
	public int rowsPerPage = 5;
	public int pageIndex;
	/**
	 * Where the options and help menus go back to: 6 when the main menu opened them, 17 when the
	 * pause menu did. setScreen leaves it alone, so it still reads 17 after a help page returns to
	 * the help menu.
	 */
	public byte nextScreenArg;
	/**
	 * Screen to return to after the language list. 8 means the options menu opened the list, so a
	 * pick there needs confirmation; it is set to -100 once used.
	 */
	public byte pendingScreen;
	public String[] confirmLabels;
	// ===== Roster and progression =====
	public static int[] battleQueue = new int[] {-1};
	/**
	 * Parallel to lockedItemTargets: when GameConfig.unlocked[lockedItemIds[i]] is above 0,
	 * checkUnlocks queues car lockedItemTargets[i]. For example award 4 queues car 16, and award 3
	 * queues car 3.
	 */
	public static final int[] lockedItemIds = {0, 1, 3, 4, 5, 6, 7, 8, 9, 12};
	public static final int[] lockedItemTargets = {8, 7, 3, 16, 17, 4, 18, 9, 14, 19};
	/**
	 * Outcome of the last race. It chooses the result headline, makes checkUnlocks queue the
	 * current course's reward car, and in game mode 1 forces the first-place label.
	 */
	public static boolean raceWon = false;
	public static int score = 0;
	/**
	 * Action run by confirmation screen 18 on yes: 1 exits, 2 resets progress, 3 leaves the race
	 * for the main menu, 4 restarts the race, 5 switches language. The caller also sets
	 * nextScreenCode, where no and back lead.
	 */
	public static int nextAction = -1;
	public byte nextScreenCode;
	public String[] confirmOptions;
	public int selectedLanguage;
	public String[] exitLabels;
	public String[] chapterNames;
	/**
	 * Fill colour for cleared frames and the colour of the footers on the logo and universal
	 * splashes; 0 is black in the RGB values Graphics takes.
	 */
	public static int backColor = 0;
	public String[] pauseOptions;
	public Image okIcon;
	public Image backIcon;
	public Image exitIcon;
	/**
	 * Splash timing shared by drawSplash and drawImageSplash. The first frame stores
	 * splashStartTime, each frame stores nowTime, and finishing a splash sets the flag again for
	 * the next one. showNotify moves splashStartTime forward by the time spent hidden.
	 */
	public boolean splashFirstFrame = true;
	public long splashStartTime;
	public long nowTime;
	// ===== Scene assets =====
	public Image splashImage;
	public int lineHeight = 0;
	/**
	 * RGB red, used for the FPS text, the splash timer bar and the radar chart outline.
	 */
	public int highlightColor = 16711680;
	/**
	 * Toggled by updateBlink; screens draw footers and some highlights only while it is true.
	 */
	public boolean blinkOn = true;
	public String[] sceneTitles;
	public String[] sceneNames;
	public String[] sceneRoles;
	public String[] sceneNotes;
	public Image sceneImage;
	/**
	 * Handle of the wrapped text layout drawn by the scrolling pages. setScreen sets it to 0 and
	 * clears all layouts. A course or viewer change bumps it, so getLayout looks up another handle
	 * and, when that returns null, the new text is laid out.
	 */
	public static int textHandle = 0;
	/**
	 * Text area of the wrapped pages. textX and textWidth come from computeLayout (20 and 200 on a
	 * 240-pixel screen), while each page sets textY and textHeight before laying out.
	 */
	public int textX = 0;
	public int textY = 0;
	public int textHeight = 0;
	public int textWidth = 0;
	public String textBody;
	public String[] characterNames;
	public int portraitHeight;
	/**
	 * Highlighted row inside drawScrollList's three-row window, from 0 to 2. The main menu entry
	 * chosen is cursor + optionColumn.
	 */
	public static int optionColumn = 0;
	// ===== Navigation and screen state =====
	public boolean wrapFlag = false;
	/**
	 * Scroll arrow size from computeLayout, 8 on a 320-pixel screen.
	 */
	public int arrowSize;
	/**
	 * In-memory music choice; save.musicOff stores its inverse for the save.
	 */
	public static boolean musicOn = false;
	public int scrollIndex = 0;
	/**
	 * Screen shown before the last setScreen. The options and help menus compare it with 17, and
	 * the language list hides its back icon when it is 0.
	 */
	public static byte previousScreenId;
	/**
	 * Only index 1 is read here, as the rank passed to rankLabel.
	 */
	public static int[] raceResults = new int[2];
	/**
	 * Passed as the padding of the language list and the music prompt's option list.
	 */
	public static int pageOffset = 0;
	public Font smallFont;
	// ===== Layout metrics =====
	public Font defaultFont = Font.getDefaultFont();
	public int paddingTop;
	public int paddingSmall;
	public int paddingMedium;
	public int paddingLarge;

	/**
	 * INFO: Read the app descriptor, create the sound player and prepare the loading animation.
	 */
	public GameScreen2(MIDlet midlet)
	{
		// Only light setup happens here: descriptor values, screen size, the small font, the sound
		// player and the spinner. Images, text and save data wait for initGame on the loader
		// thread, which the first stage-0 render starts.
		super(midlet);
		defaultFont.getHeight();
		paddingTop = 0;
		paddingSmall = 3;
		paddingMedium = 4;
		paddingLarge = 2;
		// readDemoMode reads GameScreen.midlet, so it runs after super(midlet) has been given the
		// MIDlet.
		instance = this;
		readDemoMode();
		// Joins the descriptor's name, version and vendor with "~", the separator the other page
		// texts also place between their parts; drawInfoScreen shows the result.
		appTitle = new StringBuffer().append(midlet.getAppProperty("MIDlet-Name")).append("~").append("v").append(midlet.getAppProperty("MIDlet-Version")).append("~").append(midlet.getAppProperty("MIDlet-Vendor")).toString();
		screenWidth = this.getWidth();
		screenHeight2 = this.getHeight();
		stage = 0;
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// The player is created here because setScreen, hideNotify and showNotify all use it, some
		// of them before initGame finishes.
		soundPlayer = new SoundPlayer();
		soundPlayer.init(AudioAssets.soundFiles, AudioAssets.soundMimeTypes);
		if(loadingScreen == null)
		{
			loadingScreen = new Sprite("waiting");
			loadingScreen.setSequence(0);
		}
	}

	/**
	 * INFO: Toggle the blink state after a fixed number of frames.
	 */
	public final void updateBlink()
	{
		// Each call counts one frame, and blinkOn flips when the count is a multiple of blinkRate,
		// at 20, 40 and 60 with the default rate. Once the count passes 10000 it goes back to 0,
		// so the int never grows without bound.
		this.frameCounter++;
		if(this.frameCounter % this.blinkRate == 0)
		{
			this.blinkOn = !this.blinkOn;
		}
		if(this.frameCounter > 10000)
		{
			this.frameCounter = 0;
		}
	}

	/**
	 * INFO: Read the application property that enables demo mode.
	 */
	public final void readDemoMode()
	{
		// Only the exact value "Y" turns demo mode on; a missing property or any other value
		// leaves it false.
		String demoProp;
		if((demoProp = GameScreen.midlet.getAppProperty("UNITYDEMOMODE")) != null && demoProp.equals("Y"))
		{
			demoMode = true;
		}
	}

	/**
	 * INFO: Rebuild every menu and label array from the active language table.
	 */
	public final void loadMenuText()
	{
		// Requires menuText to be loaded. It runs again on each language change, so every array is
		// rebuilt instead of patched, and the numbers are positions in menuText.strings.
		footerText = menuText.strings[139];
		String[] helpLinks = new String[]
			{
				menuText.strings[10],
				menuText.strings[11],
				menuText.strings[6]
			};
		toggleLabels = new String[]
			{
				menuText.strings[13],
				menuText.strings[12]
			};
		if(catalogUrl == null)
		{
			// Without a catalog address the menu has five entries in the order that drawMainMenu's
			// first switch expects.
			mainMenuItems = new String[]
				{
					menuText.strings[3],
					menuText.strings[37],
					menuText.strings[4],
					menuText.strings[5],
					menuText.strings[6]
				};
		}
		else
		{
			// With a catalog address, strings[158] goes in at index 3. drawMainMenu's second
			// switch opens the catalog for entry 3, and drawHelpMenu takes its title from index 4.
			mainMenuItems = new String[]
				{
					menuText.strings[3],
					menuText.strings[37],
					menuText.strings[4],
					menuText.strings[158],
					menuText.strings[5],
					menuText.strings[6]
				};
		}
		exitLabels = new String[]
			{
				menuText.strings[160],
				menuText.strings[161]
			};
		sceneTitles = new String[]
			{
				menuText.strings[102],
				menuText.strings[103],
				menuText.strings[104],
				menuText.strings[105],
				menuText.strings[106],
				menuText.strings[107],
				menuText.strings[108],
				menuText.strings[109],
				menuText.strings[110]
			};
		sceneNames = new String[]
			{
				menuText.strings[93],
				menuText.strings[94],
				menuText.strings[95],
				menuText.strings[96],
				menuText.strings[97],
				menuText.strings[98],
				menuText.strings[99],
				menuText.strings[100],
				menuText.strings[101]
			};
		sceneRoles = new String[]
			{
				menuText.strings[115],
				menuText.strings[116],
				menuText.strings[117],
				menuText.strings[118],
				menuText.strings[119],
				menuText.strings[120],
				menuText.strings[121],
				menuText.strings[122],
				menuText.strings[123]
			};
		sceneNotes = new String[]
			{
				menuText.strings[124],
				menuText.strings[125],
				menuText.strings[126],
				menuText.strings[127],
				menuText.strings[128],
				menuText.strings[129],
				menuText.strings[130],
				menuText.strings[131],
				menuText.strings[132]
			};
		characterNames = new String[]
			{
				menuText.strings[43],
				menuText.strings[44],
				menuText.strings[45],
				menuText.strings[46],
				menuText.strings[47],
				menuText.strings[48],
				menuText.strings[49],
				menuText.strings[50],
				menuText.strings[51],
				menuText.strings[52],
				menuText.strings[53],
				menuText.strings[54],
				menuText.strings[55],
				menuText.strings[56],
				menuText.strings[57],
				menuText.strings[58],
				menuText.strings[59],
				menuText.strings[60],
				menuText.strings[61],
				menuText.strings[62]
			};
		chapterLabels = new String[]
			{
				menuText.strings[73],
				menuText.strings[74],
				menuText.strings[75],
				menuText.strings[76],
				menuText.strings[77],
				menuText.strings[78],
				menuText.strings[79],
				menuText.strings[80],
				menuText.strings[81],
				menuText.strings[82],
				menuText.strings[83],
				menuText.strings[84],
				menuText.strings[85],
				menuText.strings[86],
				menuText.strings[87],
				menuText.strings[88],
				menuText.strings[89],
				menuText.strings[90],
				menuText.strings[91],
				menuText.strings[92]
			};
		// The order matches drawPauseMenu's cases: 0 resumes, 1 asks to restart, 2 opens options,
		// 3 opens help, 4 asks to quit.
		pauseOptions = new String[]
			{
				menuText.strings[24],
				menuText.strings[26],
				menuText.strings[4],
				menuText.strings[5],
				menuText.strings[25]
			};
		// Indexed by gameMode on the race info page.
		infoLabelsA = new String[]
			{
				menuText.strings[166],
				menuText.strings[165],
				menuText.strings[167]
			};
		infoLabelsB = new String[]
			{
				menuText.strings[170],
				menuText.strings[169],
				menuText.strings[171]
			};
		// Row 0 carries out nextAction in drawMenuChoices and row 1 cancels to nextScreenCode.
		confirmOptions = new String[]
			{
				menuText.strings[1],
				menuText.strings[2]
			};
		// Award descriptions for drawAwardDetail, one for each award index 0 to 12.
		chapterNames = new String[]
			{
				menuText.strings[142],
				menuText.strings[143],
				menuText.strings[144],
				menuText.strings[145],
				menuText.strings[148],
				menuText.strings[149],
				menuText.strings[150],
				menuText.strings[151],
				menuText.strings[152],
				menuText.strings[153],
				menuText.strings[154],
				menuText.strings[155],
				menuText.strings[156]
			};
		// Slot 3 is then replaced with strings[146], giving the sequence 142 to 144, 146, 148 to
		// 156.
		chapterNames[3] = menuText.strings[146];
		ruleLabels = new String[]
			{
				menuText.strings[65],
				menuText.strings[66],
				menuText.strings[67],
				menuText.strings[68],
				menuText.strings[70],
				menuText.strings[69]
			};
	}

	/**
	 * INFO: Draw the race loading screen with its progress line and tip text.
	 */
	public final void drawProgress(Graphics g)
	{
		// Clears to backColor, then draws a white line at three quarters of the height with length
		// progress * screenWidth / 100, for example 96 pixels at progress 40 on a 240-pixel
		// screen.
		g.setColor(backColor);
		g.setClip(0, 0, screenWidth, screenHeight2);
		g.fillRect(0, 0, screenWidth, screenHeight2);
		g.setColor(16777215);
		g.drawLine(0, quarterHeight * 3, (progress * screenWidth) / 100, quarterHeight * 3);
		Image previewImage = null;
		// render calls this while progress is 0 to 90, before adding 10, so the slice index below
		// stays inside the course's row.
		if(progress <= 100)
		{
			// The course's tip row is split into equal slices of progress. With 3 tips stepSize is
			// 33, so 0 to 32 shows tip 0, 33 to 65 tip 1 and 66 to 90 tip 2. For course 1 at
			// progress 40 this loads "/l4.png" and shows chapterLabels[2].
			int stepSize = 100 / imageIndexTable[save.trackIndex].length;
			currentStep = progress / stepSize;
			if(currentStep != lastProgress)
			{
				lastProgress = currentStep;
			}
			previewImage = loadImage(new StringBuffer().append("/l").append(imageNameTable[save.trackIndex][progress / stepSize]).append(".png").toString());
			// The image height moves the tip text down by that amount plus two thirty-seconds of
			// the screen height.
			imageHeight = previewImage.getHeight();
			g.setClip(2, 0, screenWidth - 4, screenHeight2);
			textBox.drawCachedText(g, halfWidth - 2, thirtySecondHeight + thirtySecondHeight + imageHeight, chapterLabels[imageIndexTable[save.trackIndex][progress / stepSize]], 2049);
			g.setClip(0, 0, screenWidth, screenHeight2);
			// Anchor 4097 sets the loading text against the bottom edge, a sixty-fourth of the
			// height above it.
			textBox.drawTextAligned(g, halfWidth, screenHeight2 - sixtyFourthHeight, new StringBuffer().append(menuText.strings[22]).append("......").toString(), 4097);
		}
	}

	/**
	 * INFO: Draw the current frame for the loading, menu or race stage.
	 */
	public final void render(Graphics g)
	{
		// Undoes any translation left by the previous frame, so drawing below starts from the
		// canvas origin.
		if(g.getTranslateX() != 0 || g.getTranslateY() != 0)
		{
			g.translate(-g.getTranslateX(), -g.getTranslateY());
		}
		// Shake offsets come from randomInt((screenHeight2 >> 6) - 1), an argument of 4 on a
		// 320-pixel screen. In this mode the background is not cleared.
		if(useTranslate)
		{
			offsetX = FixedMath.randomInt((screenHeight2 >> 6) - 1);
			offsetY = FixedMath.randomInt((screenHeight2 >> 6) - 1);
			g.translate(offsetX, offsetY);
		}
		else
		{
			g.setClip(0, 0, screenWidth, screenHeight2);
			g.setColor(backColor);
			g.fillRect(0, 0, screenWidth, screenHeight2);
		}
		switch(stage)
		{
		// Stage 0: the first frame starts the loader thread, and later frames draw the spinner on
		// black until initGame's setScreen switches stage to 1.
		case 0:
			Sprite spinner = loadingScreen;
			if(loaderThread != null)
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight2);
				spinner.paint(g, screenWidth >> 1, screenHeight2 >> 1);
				return;
			}
			startLoader();
			break;
		
		case 1:
			drawCurrentScreen(g);
			break;
		
		case 2:
			// Loading phase. Each frame adds 10 to progress and passes it to battle.enterState, so
			// enterState sees 10, 20 and so on up to 100 over ten frames. The enterState call plus
			// the sleep take at least 1000 ms, so loading lasts about ten seconds.
			if(progress <= 100)
			{
				// progress 0 marks a fresh start from drawCarSelect, the restart confirmation or
				// the demo splash, so the race objects are built before the first step.
				if(progress == 0)
				{
					loadBattle();
					lastProgress = 0;
					currentStep = 0;
				}
				drawProgress(g);
				frameStart = System.currentTimeMillis();
				progress += 10;
				battle.enterState(battleSetup, progress, this.getWidth(), this.getHeight(), g);
				frameEnd = System.currentTimeMillis();
				if(frameEnd - frameStart < 1000)
				{
					try
					{
						Thread.sleep(1000 - (frameEnd - frameStart));
					}
					catch(Exception ex) {}
				}
				// After the tenth step progress jumps from 100 to 300, the info page.
				if(progress == 100)
				{
					progress = 300;
				}
				break;
			}
			// At 200 the loading screen stays up until mask 65536 moves on to the info page.
			if(progress == 200)
			{
				drawProgress(g);
				if((this.getKeyStates() & 65536) != 0)
				{
					GameScreen.resetKeys();
					progress = 300;
				}
				break;
			}
			// Info page: shows the labels for gameMode and a blinking footer. Mask 65536 starts
			// the race and asks for race music through needsRefresh.
			if(progress == 300)
			{
				textBox.drawCachedText(g, halfWidth, sixteenthHeight, menuText.strings[42], 2049);
				drawTextBox(g, new StringBuffer().append(menuText.strings[164]).append(": ").append(infoLabelsA[gameMode]).append("~").append("~").append(menuText.strings[168]).append(": ").append(infoLabelsB[gameMode]).toString(), textX, lineHeight + lineHeight, textWidth, halfHeight);
				g.setClip(0, 0, screenWidth, screenHeight2);
				updateBlink();
				if(blinkOn)
				{
					textBox.drawCachedText(g, halfWidth, screenHeight2 - eighthHeight, footerText, 1025);
				}
				if((this.getKeyStates() & 65536) != 0)
				{
					GameScreen.resetKeys();
					needsRefresh = true;
					progress = 400;
				}
				break;
			}
			if(progress == 400)
			{
				// While racing, mask 4194304 opens the pause menu and freezes the race, unless the
				// player's car has finished or a race prompt is showing; in the prompt case the
				// press is only cleared.
				if(!battle.raceOver)
				{
					if((this.getKeyStates() & 4194304) != 0)
					{
						if(!battle.playerCar.finished && !RaceScene.showingPrompt)
						{
							GameScreen.resetKeys();
							setScreen((byte) 17);
							battle.frozen = true;
						}
						if(RaceScene.showingPrompt)
						{
							GameScreen.resetKeys();
						}
					}
					battle.runFrame(g, this.getKeyStates());
					// Race music starts once per needsRefresh request. While the app is in the
					// background the request stays pending, and the track starts on the first
					// frame after it is visible again.
					if(!GameScreen.inBackground && needsRefresh)
					{
						soundPlayer.play(0, true);
						needsRefresh = false;
					}
					break;
				}
				// Once battle.raceOver is set, the race is torn down and the serialized save is
				// handed to the "FF6_DATA" record store.
				progress = 0;
				releaseBattle();
				ResourceLoader.saveString("FF6_DATA", save.serialize());
				GameScreen.resetKeys();
			}
			break;
		
		default:
			
			break;
		}
		// FPS overlay switched by the main menu key sequences. Anchor 17 is TOP|HCENTER, so the
		// text hangs from the top centre.
		if(debugFps)
		{
			g.setColor(highlightColor);
			g.drawString(new StringBuffer().append("FPS:").append(GameScreen.fps).toString(), halfWidth, 0, 17);
		}
	}

	/**
	 * INFO: Load the language list, falling back to the default menu text when none is available.
	 */
	public final void loadLanguage()
	{
		// A LangStrings that throws or has no strings counts as no language table. Then the
		// default "/menutext_.utf8" is used and the labels are built now. Otherwise the labels
		// wait until drawSplash or drawLanguageList loads the chosen language.
		try
		{
			languageConfig = new LangStrings();
		}
		catch(Exception err)
		{
			languageConfig = null;
		}
		if(languageConfig != null && languageConfig.strings == null)
		{
			languageConfig = null;
		}
		if(languageConfig == null)
		{
			menuText = new StringTable("/menutext_.utf8");
			loadMenuText();
		}
	}

	/**
	 * INFO: Render a wrapped text block with scroll indicators and scroll it with the up and down keys.
	 */
	public final void drawTextBox(Graphics g, String text, int x, int y, int w, int h)
	{
		// Lays the text out once per textHandle: when getLayout has nothing for the handle,
		// layoutWrapped builds it and the layout is fetched again.
		short[] layout;
		if(text != null)
		{
			if((layout = BitmapFont.getLayout(textHandle)) == null)
			{
				BitmapFont.layoutWrapped(text, x, y, w, h, 0, 0, 2050, 2, 0, 5, textBox, false);
				layout = BitmapFont.getLayout(textHandle);
			}
			layout[11] = 1;
			textBox.drawRegistered(g, textHandle);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		// The computeFlags result picks the arrows: 1 draws only the up arrow at y, 2 only the
		// down arrow at y + halfHeight, 3 both.
		if(BitmapFont.computeFlags(textHandle) == 1)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, y);
		}
		if(BitmapFont.computeFlags(textHandle) == 2)
		{
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, y + halfHeight);
		}
		if(BitmapFont.computeFlags(textHandle) == 3)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, y);
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, y + halfHeight);
		}
		// Masks 4096 and 8192 page the most recent layout back and forward, clearing keys first so
		// one press turns one page.
		if((this.getKeyStates() & 4096) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
		}
		if((this.getKeyStates() & 8192) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
		}
	}

	/**
	 * INFO: Load assets, language and save data, then open the first splash screen.
	 */
	public final void initGame()
	{
		// Runs on the loader thread. initFonts must come before setScreen, which writes
		// bitmapFont.color. setScreen(0) sets stage to 1 and opens the first splash, so render has
		// left the spinner before loaderThread and loadingScreen are cleared.
		catalogUrl = GameScreen.midlet.getAppProperty("UNITYGAMECATALOGURL");
		save = GameConfig.getInstance();
		loadImages();
		computeLayout();
		loadLanguage();
		initFonts();
		setScreen((byte)0);
		loaderThread = null;
		loadingScreen = null;
		subMenuOpen = false;
	}

	/**
	 * INFO: Derive screen-anchor positions and layout constants from the drawable area.
	 */
	public final void computeLayout()
	{
		// Sizes are scaled from a 240x320 reference. On that screen smallGap is 4, lineGap 3,
		// edgeGap 2, arrowSize 8, portraitHeight 60, textX 20, textWidth 200 and rowHeight 20. On
		// 176x208 they become 2, 1, 1, 5, 39, 14, 148 and 14.
		halfHeight = screenHeight2 >> 1;
		quarterHeight = screenHeight2 >> 2;
		eighthHeight = screenHeight2 >> 3;
		sixteenthHeight = screenHeight2 >> 4;
		thirtySecondHeight = screenHeight2 >> 5;
		sixtyFourthHeight = screenHeight2 >> 6;
		halfWidth = screenWidth >> 1;
		quarterWidth = screenWidth >> 2;
		eighthWidth = screenWidth >> 3;
		sixteenthWidth = screenWidth >> 4;
		thirtySecondWidth = screenWidth >> 5;
		// Multiplying before dividing keeps the fraction until the last step: 4 * 176 / 240 gives
		// 2, where 4 * (176 / 240) would give 0.
		smallGap = (4 * screenWidth) / 240;
		lineGap = (3 * screenHeight2) / 320;
		edgeGap = (2 * screenWidth) / 240;
		arrowSize = (8 * screenHeight2) / 320;
		portraitHeight = (60 * screenHeight2) / 320;
		textX = (20 * screenWidth) / 240;
		textWidth = screenWidth - (textX << 1);
		rowHeight = (20 * screenWidth) / 240;
	}

	/**
	 * INFO: Load the award icons and the softkey images.
	 */
	public final void loadImages()
	{
		// Loads "/awards_0.png" to "/awards_12.png", one per award. The array is created fresh, so
		// every slot is loaded on each call; titleHeight, fixed at 14, sets how far bottom texts
		// sit above the edge.
		awardIcons = new Image[13];
		for(int i = 0; i < 13; i++)
		{
			if(awardIcons[i] == null)
			{
				awardIcons[i] = loadImage(new StringBuffer().append("/awards_").append(i).append(".png").toString());
			}
		}
		titleHeight = 14;
		if(okIcon == null)
		{
			okIcon = loadImage("/ok.png");
			okIcon.getWidth();
			okIcon.getHeight();
		}
		if(backIcon == null)
		{
			backIcon = loadImage("/back.png");
		}
		if(exitIcon == null)
		{
			exitIcon = loadImage("/exit.png");
		}
	}

	/**
	 * INFO: Create the system-font renderer and the bitmap font used for menu text.
	 */
	public final void initFonts()
	{
		// bitmapFont draws in white with the small bold system font and serves the language list
		// and the splash footers. textBox is the bitmap font used for the other menu text, and
		// lineHeight, the height of "H", sets most vertical spacing.
		bitmapFont = new TextRenderer(16777215, smallFont);
		bitmapFont.measureHeight("ff");
		textBox = new BitmapFont("chars", "chars", -1);
		lineHeight = textBox.measureHeight("H");
	}

	/**
	 * INFO: Spawn a worker thread that performs the game initialization.
	 */
	public final void startLoader()
	{
		// initGame runs on a new thread so render keeps drawing the spinner meanwhile.
		// loaderThread is assigned before start, so the next stage-0 frame finds it non-null.
		loaderThread = new Thread(new Runnable() {
			private final GameScreen2 screen;
			
			{
				screen = GameScreen2.this;
			}
			
			public final void run()
			{
				screen.initGame();
			}
		});
		loaderThread.start();
	}

	/**
	 * INFO: Draw a centered option list with a highlight band around the selected row.
	 */
	private void drawOptionList(Graphics g, BitmapFont font, int padding, String[] items, int baseColor,
			int lineColor, int top, int height)
	{
		// Splits height minus twice the padding into equal rows, 8 pixels taller on the language
		// list (screen 1). For example height 160, padding 0 and 2 items give 80-pixel rows. The
		// selected row gets two lines bandHeight apart, centred on the row's middle.
		int offset = 0;
		if(screenId == 1)
		{
			offset = 8;
		}
		int listHeight;
		int rowHeight = (listHeight = height - padding * 2) / items.length + offset;
		int textOffset = 0;
		if(screenId == 1)
		{
			textOffset = 2;
		}
		int bandHeight;
		// bandHeight is one text line plus lineGap above and below, 2 pixels more on the language
		// list.
		int half = (bandHeight = lineHeight + lineGap * 2 + textOffset) >> 1;
		for(int i = 0; i < items.length; i++)
		{
			if(i == cursor)
			{
				updateBlink();
				g.setColor(lineColor);
				g.drawLine(0, top + padding + (rowHeight >> 1) - half + rowHeight * i, screenWidth - 0, top + padding + (rowHeight >> 1) - half + rowHeight * i);
				g.drawLine(0, top + padding + (rowHeight >> 1) - half + rowHeight * i + bandHeight, screenWidth - 0, top + padding + (rowHeight >> 1) - half + rowHeight * i + bandHeight);
			}
			if(screenId == 1)
			{
				font.drawTextAligned(g, halfWidth, top + padding + (rowHeight >> 1) + 0 + rowHeight * i + 2, items[i], 1025);
			}
			else
			{
				font.drawTextAligned(g, halfWidth, top + padding + (rowHeight >> 1) + 0 + rowHeight * i, items[i], 1025);
			}
		}
		// Masks 4096 and 8192 move the shared cursor and clamp it to 0 and items.length - 1; it
		// does not wrap.
		if((this.getKeyStates() & 4096) != 0)
		{
			GameScreen.resetKeys();
			cursor--;
			if(cursor <= 0)
			{
				cursor = 0;
			}
		}
		if((this.getKeyStates() & 8192) != 0)
		{
			GameScreen.resetKeys();
			cursor++;
			if(cursor >= items.length - 1)
			{
				cursor = items.length - 1;
			}
		}
	}

	/**
	 * INFO: Draw the left and right softkey icons at the bottom corners.
	 */
	public final void drawSoftKeys(Graphics g, boolean showOk, boolean showBack)
	{
		// Anchors are Graphics constants: 36 is BOTTOM|LEFT for the OK icon and 40 BOTTOM|RIGHT
		// for the right icon. The right icon is the exit icon on the main menu (screen 6) and the
		// back icon everywhere else.
		if(showOk)
		{
			g.drawImage(okIcon, edgeGap, screenHeight2, 36);
		}
		if(showBack)
		{
			if(screenId == 6)
			{
				g.drawImage(exitIcon, screenWidth - edgeGap, screenHeight2, 40);
			}
			else
			{
				g.drawImage(backIcon, screenWidth - edgeGap, screenHeight2, 40);
			}
		}
	}

	/**
	 * INFO: Check whether an integer array contains the supplied value.
	 */
	public static final boolean containsInt(int[] values, int target)
	{
		// Linear search; null and empty arrays give false without reading any element.
		if(values == null)
		{
			return false;
		}
		if(values.length == 0)
		{
			return false;
		}
		for(int i = 0; i < values.length; i++)
		{
			if(target == values[i])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * INFO: Show the resume prompt after the app was hidden and return to the saved screen on a key press.
	 */
	public final void drawResumePrompt(Graphics g, byte nextScreenId)
	{
		// Screen 28, shown when the app returns after being hidden outside a running race.
		g.setClip(0, 0, screenWidth, screenHeight2);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight2);
		textBox.drawCachedText(g, halfWidth, halfHeight, footerText, 1025);
		// On the first frame of the resume screen, the sound state is remembered in savedSoundState
		// and the sound is stopped. needsSetup makes this repeat the next time the screen opens.
		if(needsSetup)
		{
			super.savedSoundState = soundPlayer.currentState;
			soundPlayer.stop();
			needsSetup = false;
		}
		soundPlayer.update();
		// On mask 65536 music resumes only if it is on, no race is frozen, stage 2 is not below
		// progress 400, and the race has not ended. The second play argument is true only in stage
		// 2. The saved screen then comes back, and needsSetup is set for the next time.
		if((this.getKeyStates() & 65536) != 0)
		{
			GameScreen.resetKeys();
			if(musicOn && (battle == null || !battle.frozen) && (stage != 2 || progress >= 400) && !RaceScene.raceEnded)
			{
				needsRefresh = true;
				soundPlayer.play(soundPlayer.currentTrack, stage == 2);
			}
			setScreen(nextScreenId);
			needsSetup = true;
		}
	}

	/**
	 * INFO: Draw the main menu, handle its hidden key sequences and open the selected entry.
	 */
	public final void drawMainMenu(Graphics g)
	{
		// Clearing raceEnded lets later resume checks restart music. The menu shows three rows at
		// a time through drawScrollList, and the entry picked is cursor + optionColumn.
		RaceScene.raceEnded = false;
		if(backgroundImage == null)
		{
			backgroundImage = ResourceLoader.loadImage("bg");
		}
		// Anchor 20 is TOP|LEFT, so the background starts at the origin.
		g.drawImage(backgroundImage, 0, 0, 20);
		drawScrollList(g, mainMenuItems, sixteenthHeight * 9 + 0, quarterHeight + sixteenthHeight + 0, textBox, 3618560, 16756224);
		drawSoftKeys(g, true, true);
		if(needsRefresh)
		{
			soundPlayer.play(0, false);
			needsRefresh = false;
		}
		// Mask 10485760 opens the exit confirmation: action 1 exits, and no returns to screen 6.
		if((this.getKeyStates() & 10485760) != 0)
		{
			GameScreen.resetKeys();
			setScreen((byte)18);
			nextAction = 1;
			nextScreenCode = (byte)6;
		}
		// First key sequence: 2048, 2, 16384, 128, then 32768 turns the FPS overlay on or 512
		// unlocks everything. Each matched step calls resetKeys before the next check reads
		// getKeyStates again.
		if((this.getKeyStates() & 2048) != 0)
		{
			GameScreen.resetKeys();
			comboStep1 = true;
		}
		if((this.getKeyStates() & 2) != 0 && comboStep1)
		{
			GameScreen.resetKeys();
			comboStep2 = true;
		}
		if((this.getKeyStates() & 16384) != 0 && comboStep2)
		{
			GameScreen.resetKeys();
			comboStep5 = true;
		}
		if((this.getKeyStates() & 128) != 0 && comboStep5)
		{
			GameScreen.resetKeys();
			comboStep6 = true;
		}
		if((this.getKeyStates() & 32768) != 0 && comboStep6)
		{
			debugFps = true;
			comboStep6 = false;
			comboStep5 = false;
			comboStep2 = false;
			comboStep1 = false;
		}
		// Unlock every car and course.
		if((this.getKeyStates() & 512) != 0 && comboStep6)
		{
			GameScreen.resetKeys();
			// The new arrays list all 20 car ids and mark all 9 courses, and the save is written
			// at once.
			save.ownedCars = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
			save.trackUnlocked = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1};
			ResourceLoader.saveString("FF6_DATA", save.serialize());
			comboStep6 = false;
			comboStep5 = false;
			comboStep2 = false;
			comboStep1 = false;
		}
		// Second key sequence, sharing step 1: 8, 32768, 512, then 16384 turns the FPS overlay off
		// or 128 resets progress.
		if((this.getKeyStates() & 8) != 0 && comboStep1)
		{
			GameScreen.resetKeys();
			comboStep3 = true;
		}
		if((this.getKeyStates() & 32768) != 0 && comboStep3)
		{
			GameScreen.resetKeys();
			comboStep4 = true;
		}
		if((this.getKeyStates() & 512) != 0 && comboStep4)
		{
			GameScreen.resetKeys();
			comboStep7 = true;
		}
		if((this.getKeyStates() & 16384) != 0 && comboStep7)
		{
			debugFps = false;
			comboStep7 = false;
			comboStep4 = false;
			comboStep3 = false;
			comboStep1 = false;
		}
		// Reset the saved progress.
		if((this.getKeyStates() & 128) != 0 && comboStep7)
		{
			GameScreen.resetKeys();
			// Sets the same fields as reset action 2 in drawMenuChoices, but stays on the main
			// menu.
			save.ownedCars = new int[] {0};
			save.trackUnlocked = new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0};
			save.totalScore = 0;
			save.startMessageSeen = 0;
			GameConfig.unlocked = new int[13];
			save.raceCount = 0;
			save.trackIndex = 0;
			save.speedUnit = 0;
			save.lastWonTrack = 0;
			save.crashAwarded = 0;
			battleQueue = new int[] {-1};
			save.musicOff = 1;
			ResourceLoader.saveString("FF6_DATA", save.serialize());
			comboStep7 = false;
			comboStep4 = false;
			comboStep3 = false;
			comboStep1 = false;
		}
		// Confirm mask 4259840. backgroundImage is dropped first, so the menu loads it again the
		// next time it draws.
		if((this.getKeyStates() & 4259840) != 0)
		{
			GameScreen.resetKeys();
			backgroundImage = null;
			// Entries without a catalog: 0 starts the course flow, 1 opens the award list, 2
			// options, 3 help, 4 the exit confirmation. Options and help get nextScreenArg 6, so
			// their back key returns here.
			if(catalogUrl == null)
			{
				switch(cursor + optionColumn)
				{
				case 0:
					// startMessageSeen 0 means the first-start message has not been confirmed yet.
					if(save.startMessageSeen == 0)
					{
						setScreen((byte)12);
						break;
					}
					setScreen((byte)24);
					break;
				
				case 1:
					setScreen((byte)10);
					break;
				
				case 2:
					nextScreenArg = (byte)6;
					setScreen((byte)8);
					break;
				
				case 3:
					nextScreenArg = (byte)6;
					setScreen((byte)9);
					break;
				
				case 4:
					setScreen((byte)18);
					nextAction = 1;
					nextScreenCode = (byte)6;
					break;
				
				default:
					break;
				}
				return;
			}
			// With a catalog the list has entry 3, which opens the catalog, and help and exit move
			// to 4 and 5.
			switch(cursor + optionColumn)
			{
			case 0:
				if(save.startMessageSeen == 0)
				{
					setScreen((byte)12);
					return;
				}
				setScreen((byte)24);
				return;
			
			case 1:
				setScreen((byte)10);
				return;
			
			case 2:
				nextScreenArg = (byte)6;
				setScreen((byte)8);
				return;
			
			case 3:
				openCatalog();
				return;
			
			case 4:
				nextScreenArg = (byte)6;
				setScreen((byte)9);
				return;
			
			case 5:
				setScreen((byte)18);
				nextAction = 1;
				nextScreenCode = (byte)6;
				break;
			
			default:
				break;
			}
		}
	}

	/**
	 * INFO: Open the game catalog address from the descriptor and exit the application.
	 */
	public final void openCatalog()
	{
		// platformRequest hands catalogUrl to the platform and the app then exits. If either call
		// throws, the trace is printed and the app stays on the current screen.
		try
		{
			needsRefresh = true;
			GameScreen.midlet.platformRequest(catalogUrl);
			Thread.sleep(0L);
			this.exitApp();
			return;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * INFO: Ask whether to open the game catalog.
	 */
	public final void drawPlatformPrompt(Graphics g)
	{
		// Screen 27. The prompt is clipped 5 pixels in from each side and centred at (screenWidth
		// - 10) >> 1, which is 115 on a 240-pixel screen. Confirm opens the catalog, and back
		// returns to the main menu.
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight2);
		String prompt = menuText.strings[159];
		g.setClip(5, 0, screenWidth - 10, screenHeight2);
		textBox.drawCachedText(g, screenWidth - 10 >> 1, screenHeight2 / 2, prompt, 1025);
		g.setClip(0, 0, screenWidth, screenHeight2);
		drawSoftKeys(g, true, true);
		if((this.getKeyStates() & 4259840) != 0)
		{
			GameScreen.resetKeys();
			openCatalog();
		}
		if((this.getKeyStates() & 8388608) != 0)
		{
			GameScreen.resetKeys();
			setScreen((byte)6);
		}
	}

	/**
	 * INFO: Draw the top bar used by most menus.
	 */
	public final void drawHeader(Graphics g, String title)
	{
		// Fills a grey band one text line tall with the title centred in it, then sets the clip
		// back to the full screen for the caller.
		g.setColor(6316128);
		g.fillRect(0, 0, screenWidth, lineHeight);
		textBox.drawCachedText(g, halfWidth, 0, title, 2049);
		g.setClip(0, 0, screenWidth, screenHeight2);
	}

	/**
	 * INFO: Render a paged list of awards and respond to cursor input.
	 */
	public final void drawAwardList(Graphics g)
	{
		// 13 awards at 5 per page give a remainder of 3, so there are 3 pages: pages 0 and 1 have
		// 5 rows, and the last has lastPageRows 3 (awards 10 to 12). Each row is 2 * rowHeight
		// tall, centred at quarterHeight + 2 * rowHeight * i.
		drawHeader(g, menuText.strings[37]);
		rowsPerPage = 5;
		int remainingCount = 13 % rowsPerPage;
		int lastPageRows = 0;
		int pageCount;
		if(remainingCount != 0)
		{
			pageCount = (13 / rowsPerPage) + 1;
			lastPageRows = 13 - rowsPerPage * (pageCount - 1);
			if(pageIndex < pageCount - 1)
			{
				for(int i = 0; i < rowsPerPage; i++)
				{
					if(rowCursor == i)
					{
						updateBlink();
						g.setColor(16756224);
						g.drawLine(0, quarterHeight + (rowHeight << 1) * i - rowHeight, screenWidth - (0), quarterHeight + (rowHeight << 1) * i - rowHeight);
						g.drawLine(0, quarterHeight + (rowHeight << 1) * i - rowHeight + (rowHeight << 1), screenWidth - (0), quarterHeight + (rowHeight << 1) * i - rowHeight + (rowHeight << 1));
					}
					g.drawImage(awardIcons[i + pageIndex * rowsPerPage], quarterWidth, quarterHeight + (rowHeight << 1) * i, 3);
					// The status text is strings[28] when GameConfig.unlocked for that award is 1,
					// otherwise strings[27].
					textBox.drawTextAligned(g, screenWidth - (quarterWidth) - (eighthWidth), quarterHeight + (rowHeight << 1) * i, GameConfig.unlocked[i + pageIndex * rowsPerPage] == 1 ? menuText.strings[28] : menuText.strings[27], 1025);
				}
			}
			else
			{
				for(int i = 0; i < lastPageRows; i++)
				{
					if(rowCursor == i)
					{
						updateBlink();
						g.setColor(16756224);
						g.drawLine(0, quarterHeight + (rowHeight << 1) * i - rowHeight, screenWidth - (0), quarterHeight + (rowHeight << 1) * i - rowHeight);
						g.drawLine(0, quarterHeight + (rowHeight << 1) * i - rowHeight + (rowHeight << 1), screenWidth - (0), quarterHeight + (rowHeight << 1) * i - rowHeight + (rowHeight << 1));
					}
					g.drawImage(awardIcons[i + pageIndex * rowsPerPage], quarterWidth, quarterHeight + (rowHeight << 1) * i, 3);
					textBox.drawTextAligned(g, screenWidth - (quarterWidth) - (eighthWidth), quarterHeight + (rowHeight << 1) * i, GameConfig.unlocked[i + pageIndex * rowsPerPage] == 1 ? menuText.strings[28] : menuText.strings[27], 1025);
				}
			}
		}
		else
		{
			// When the count divides evenly, every page is full and the selected band alternates
			// two colours with blinkOn.
			pageCount = 13 / rowsPerPage;
			for(int i = 0; i < rowsPerPage; i++)
			{
				if(rowCursor == i)
				{
					updateBlink();
					if(blinkOn)
					{
						g.setColor(3618560);
					}
					else
					{
						g.setColor(16756224);
					}
					g.drawLine(0, quarterHeight + (rowHeight << 1) * i - rowHeight, screenWidth - (0), quarterHeight + (rowHeight << 1) * i - rowHeight);
					g.drawLine(0, quarterHeight + (rowHeight << 1) * i - rowHeight + (rowHeight << 1), screenWidth - (0), quarterHeight + (rowHeight << 1) * i - rowHeight + (rowHeight << 1));
					if(blinkOn)
					{
						g.setColor(16756224);
					}
					else
					{
						g.setColor(3618560);
					}
					g.drawLine(0, quarterHeight + (rowHeight << 1) * i - rowHeight + smallGap, screenWidth - (0), quarterHeight + (rowHeight << 1) * i - rowHeight + smallGap);
					g.drawLine(0, quarterHeight + (rowHeight << 1) * i - rowHeight + smallGap + ((rowHeight - smallGap) << 1), screenWidth - (0), quarterHeight + (rowHeight << 1) * i - rowHeight + smallGap + ((rowHeight - smallGap) << 1));
				}
				g.drawImage(awardIcons[i + pageIndex * rowsPerPage], quarterWidth, quarterHeight + (rowHeight << 1) * i, 3);
				textBox.drawTextAligned(g, screenWidth - (quarterWidth) - (eighthWidth), quarterHeight + (rowHeight << 1) * i, GameConfig.unlocked[i + pageIndex * rowsPerPage] == 1 ? menuText.strings[28] : menuText.strings[27], 1025);
			}
		}
		// The left arrow shows when an earlier page exists and the right arrow when a later page
		// does.
		if(pageIndex > 0)
		{
			drawScrollArrow(g, arrowSize, 16777215, 3, sixteenthWidth, halfHeight + 0);
		}
		if(pageIndex < pageCount - 1)
		{
			drawScrollArrow(g, arrowSize, 16777215, 4, screenWidth - (sixteenthWidth), halfHeight + 0);
		}
		textBox.drawTextAligned(g, halfWidth, screenHeight2 - titleHeight + 0 + 0, new StringBuffer().append(menuText.strings[141]).append(" ").append(save.totalScore).toString(), 4097);
		drawSoftKeys(g, true, true);
		if((this.getKeyStates() & 4096) != 0)
		{
			GameScreen.resetKeys();
			rowCursor--;
			if(rowCursor <= 0)
			{
				rowCursor = 0;
			}
		}
		// Down stops at the last row of the current page: rowsPerPage rows on earlier pages,
		// lastPageRows on the last.
		if((this.getKeyStates() & 8192) != 0)
		{
			GameScreen.resetKeys();
			rowCursor++;
			if(pageIndex < pageCount - 1)
			{
				rowCount = rowsPerPage;
			}
			else
			{
				rowCount = lastPageRows;
			}
			if(rowCursor >= rowCount - 1)
			{
				rowCursor = rowCount - 1;
			}
		}
		if((this.getKeyStates() & 16384) != 0)
		{
			GameScreen.resetKeys();
			pageIndex--;
			if(pageIndex <= 0)
			{
				pageIndex = 0;
			}
		}
		// Paging onto the last page pulls rowCursor into its 3 rows, so row 4 on page 1 becomes
		// row 2 on page 2.
		if((this.getKeyStates() & 32768) != 0)
		{
			GameScreen.resetKeys();
			pageIndex++;
			if(pageIndex >= pageCount - 1)
			{
				if(rowCursor > lastPageRows - 1)
				{
					rowCursor = lastPageRows - 1;
				}
				pageIndex = pageCount - 1;
			}
		}
		// Confirm opens detail screen 26 for the selected award. Back returns to the main menu and
		// resets the paging state.
		if((this.getKeyStates() & 4259840) != 0)
		{
			setScreen((byte)26);
		}
		if((this.getKeyStates() & 10485760) != 0)
		{
			GameScreen.resetKeys();
			setScreen((byte)6);
			rowCount = 0;
			rowCursor = 0;
			pageIndex = 0;
		}
	}

	/**
	 * INFO: Show the first-start message and mark it as seen on a key press.
	 */
	public final void drawStartConfirm(Graphics g)
	{
		// Screen 12, reached from the main menu's first entry while startMessageSeen is 0 and
		// after a reset. No softkeys are drawn, and mask 65536 continues.
		drawSoftKeys(g, false, false);
		textBox.drawTextAligned(g, halfWidth, halfHeight, menuText.strings[111], 1025);
		updateBlink();
		if(blinkOn)
		{
			g.setClip(2, 0, screenWidth - 4, screenHeight2);
			textBox.drawCachedText(g, halfWidth - 2, screenHeight2 - quarterHeight, footerText, 2049);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		if((this.getKeyStates() & 65536) != 0)
		{
			// startMessageSeen 1 marks the message as seen, so the main menu's first entry skips it next
			// time.
			save.startMessageSeen = 1;
			setScreen((byte)7);
			ResourceLoader.saveString("FF6_DATA", save.serialize());
		}
	}

	/**
	 * INFO: Draw the options menu for music, units, language and reset, plus a hidden text viewer.
	 */
	public final void drawOptionsMenu(Graphics g)
	{
		// Hidden viewer: shows menuText.strings[scrollIndex] as a wrapped page. Masks 1024 and 1
		// page within it, and the left and right masks below change the index.
		if(subMenuOpen)
		{
			textHeight = screenHeight2 - quarterHeight;
			textY = eighthHeight;
			String subTextBody;
			if((subTextBody = menuText.strings[scrollIndex]) != null)
			{
				short[] layout;
				if((layout = BitmapFont.getLayout(textHandle)) == null)
				{
					BitmapFont.layoutWrapped(subTextBody, textX, textY, textWidth, textHeight, 0, 0, 2050, 2, 0, 5, textBox, false);
					layout = BitmapFont.getLayout(textHandle);
				}
				layout[11] = 1;
				textBox.drawRegistered(g, textHandle);
				g.setClip(0, 0, screenWidth, screenHeight2);
			}
			if(BitmapFont.computeFlags(textHandle) == 1)
			{
				drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
			}
			if(BitmapFont.computeFlags(textHandle) == 2)
			{
				drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
			}
			if(BitmapFont.computeFlags(textHandle) == 3)
			{
				drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
				drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
			}
			if((this.getKeyStates() & 1024) != 0)
			{
				GameScreen.resetKeys();
				BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
			}
			if((this.getKeyStates() & 1) != 0)
			{
				GameScreen.resetKeys();
				BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
			}
			drawSoftKeys(g, false, true);
		}
		else
		{
			// The header uses mainMenuItems[2], the options entry in both main menu layouts.
			drawHeader(g, mainMenuItems[2]);
			String[] optionLabels;
			boolean showOk;
			if(languageConfig == null)
			{
				// The entry count depends on whether a language table exists and whether the menu
				// was opened from the pause menu (17). The confirm handling below relies on the
				// same order: music, speed unit, then language and/or reset.
				if(previousScreenId == 17 || nextScreenArg == 17)
				{
					optionLabels = new String[]
						{
							new StringBuffer().append(menuText.strings[9]).append(" <").append(musicOn ? menuText.strings[13] : menuText.strings[12]).append(">").toString(),
							new StringBuffer().append(menuText.strings[114]).append(" <").append(save.speedUnit == 1 ? menuText.strings[112] : menuText.strings[113]).append(">").toString()
						};
				}
				else
				{
					optionLabels = new String[]
						{
							new StringBuffer().append(menuText.strings[9]).append(" <").append(musicOn ? menuText.strings[13] : menuText.strings[12]).append(">").toString(),
							new StringBuffer().append(menuText.strings[114]).append(" <").append(save.speedUnit == 1 ? menuText.strings[112] : menuText.strings[113]).append(">").toString(),
							menuText.strings[40]
						};
				}
			}
			else if(previousScreenId == 17 || nextScreenArg == 17)
			{
				optionLabels = new String[]
					{
						new StringBuffer().append(menuText.strings[9]).append(" <").append(musicOn ? menuText.strings[13] : menuText.strings[12]).append(">").toString(),
						new StringBuffer().append(menuText.strings[114]).append(" <").append(save.speedUnit == 1 ? menuText.strings[112] : menuText.strings[113]).append(">").toString(),
						menuText.strings[8]
					};
			}
			else
			{
				optionLabels = new String[]
					{
						new StringBuffer().append(menuText.strings[9]).append(" <").append(musicOn ? menuText.strings[13] : menuText.strings[12]).append(">").toString(),
						new StringBuffer().append(menuText.strings[114]).append(" <").append(save.speedUnit == 1 ? menuText.strings[112] : menuText.strings[113]).append(">").toString(),
						menuText.strings[8],
						menuText.strings[40]
					};
			}
			// The music and speed unit rows change with left and right, so they show no OK key.
			switch(cursor)
			{
			case 0:
			case 1:
				showOk = false;
				break;
			
			default:
				showOk = true;
				break;
			}
			// Row 0 is music and row 1 the speed unit. Rows 2 and 3 open the language list or the
			// reset confirmation, depending on which rows exist.
			drawOptionList(g, textBox, 0, optionLabels, 3618560, 16756224, quarterHeight, halfHeight);
			drawSoftKeys(g, showOk, true);
			if((this.getKeyStates() & 4259840) != 0)
			{
				// Without a language table, row 2 is reset, acted on only outside the pause menu.
				// With one, row 2 opens the language list with pendingScreen 8, so the list asks
				// for confirmation and comes back here, and row 3 is reset.
				if(languageConfig == null)
				{
					if(previousScreenId != 17)
					{
						switch(cursor)
						{
						case 2:
							setScreen((byte)18);
							nextScreenCode = (byte)8;
							nextAction = 2;
							break;
						
						default:
							break;
						}
					}
				}
				else if(previousScreenId == 17)
				{
					switch(cursor)
					{
					case 2:
						pendingScreen = (byte)8;
						setScreen((byte)1);
						break;
					
					default:
						break;
					}
				}
				else
				{
					switch(cursor)
					{
					case 2:
						pendingScreen = (byte)8;
						setScreen((byte)1);
						break;
					
					case 3:
						setScreen((byte)18);
						nextScreenCode = (byte)8;
						nextAction = 2;
						break;
					
					default:
						break;
					}
				}
				GameScreen.resetKeys();
			}
		}
		// Masks 16384 and 32768 act alike in the menu: toggle music on row 0, flip the speed unit
		// on row 1, then store musicOff. In the viewer they move scrollIndex down or up within
		// menuText.strings and bump textHandle so the new string is laid out.
		if((this.getKeyStates() & 16384) != 0)
		{
			GameScreen.resetKeys();
			if(subMenuOpen)
			{
				textHandle++;
				scrollIndex--;
				System.out.println(new StringBuffer().append("--------------------------").append(scrollIndex).toString());
				if(scrollIndex <= 0)
				{
					scrollIndex = 0;
				}
			}
			else
			{
				if(cursor == 0)
				{
					musicOn = !musicOn;
					if(!musicOn)
					{
						soundPlayer.stop();
						soundPlayer.enabled = musicOn;
					}
					else
					{
						soundPlayer.enabled = musicOn;
						// Outside a paused race, turning music on starts track 0; from the pause
						// menu the check below plays track 1 instead.
						if(nextScreenArg != 17)
						{
							soundPlayer.play(0, false);
						}
					}
				}
				if(cursor < 1)
				{
					if(musicOn && nextScreenArg == 17)
					{
						soundPlayer.play(1, false);
					}
				}
				if(cursor == 1)
				{
					if(save.speedUnit == 0)
					{
						save.speedUnit = 1;
					}
					else
					{
						save.speedUnit = 0;
					}
				}
				// save.musicOff stores the music choice inverted: 0 when music is on, 1 when it
				// is off, as in drawMusicToggle.
				save.musicOff = musicOn ? 0 : 1;
			}
		}
		if((this.getKeyStates() & 32768) != 0)
		{
			GameScreen.resetKeys();
			if(subMenuOpen)
			{
				textHandle++;
				scrollIndex++;
				if(scrollIndex >= menuText.strings.length - 1)
				{
					scrollIndex = menuText.strings.length - 1;
				}
			}
			else
			{
				if(cursor == 0)
				{
					musicOn = !musicOn;
					if(!musicOn)
					{
						soundPlayer.stop();
						soundPlayer.enabled = musicOn;
					}
					else
					{
						soundPlayer.enabled = musicOn;
						if(nextScreenArg != 17)
						{
							soundPlayer.play(0, false);
						}
					}
				}
				if(cursor < 1)
				{
					if(musicOn && nextScreenArg == 17)
					{
						soundPlayer.play(1, false);
					}
				}
				if(cursor == 1)
				{
					if(save.speedUnit == 0)
					{
						save.speedUnit = 1;
					}
					else
					{
						save.speedUnit = 0;
					}
				}
				save.musicOff = musicOn ? 0 : 1;
			}
		}
		// Back either closes the viewer, clearing its layouts and sequence flags, or returns to
		// nextScreenArg and saves the choices.
		if((this.getKeyStates() & 10485760) != 0)
		{
			GameScreen.resetKeys();
			if(subMenuOpen)
			{
				subMenuOpen = false;
				scrollIndex = 0;
				comboStep2 = false;
				comboStep3 = false;
				comboStep6 = false;
				comboStep1 = false;
				BitmapFont.clearAll();
			}
			else
			{
				setScreen(nextScreenArg);
				ResourceLoader.saveString("FF6_DATA", save.serialize());
			}
		}
		// Viewer sequence: 2048, 2, 8, 128, then 512 opens the text viewer. The flags are the same
		// ones the main menu sequences use.
		if((this.getKeyStates() & 2048) != 0)
		{
			GameScreen.resetKeys();
			comboStep1 = true;
		}
		if((this.getKeyStates() & 2) != 0)
		{
			if(comboStep1)
			{
				GameScreen.resetKeys();
				comboStep2 = true;
			}
		}
		if((this.getKeyStates() & 8) != 0)
		{
			if(comboStep2)
			{
				GameScreen.resetKeys();
				comboStep3 = true;
			}
		}
		if((this.getKeyStates() & 128) != 0)
		{
			if(comboStep3)
			{
				GameScreen.resetKeys();
				comboStep6 = true;
			}
		}
		if((this.getKeyStates() & 512) != 0)
		{
			if(comboStep6)
			{
				GameScreen.resetKeys();
				subMenuOpen = true;
			}
		}
	}

	/**
	 * INFO: Show the help menu and route into the help and about pages.
	 */
	public final void drawHelpMenu(Graphics g)
	{
		// The title comes from the help entry, which is at index 4 when the catalog entry exists.
		// From the pause menu only two pages are offered. Both previousScreenId and nextScreenArg
		// are checked because after a help page returns here previousScreenId names that page
		// while nextScreenArg still holds 17.
		drawHeader(g, (catalogUrl == null) ? mainMenuItems[3] : mainMenuItems[4]);
		if(previousScreenId == 17 || nextScreenArg == 17)
		{
			confirmLabels = new String[]
				{
					menuText.strings[14],
					menuText.strings[15]
				};
		}
		else
		{
			confirmLabels = new String[]
				{
					menuText.strings[14],
					menuText.strings[15],
					menuText.strings[16]
				};
		}
		drawOptionList(g, textBox, smallGap, confirmLabels, 3618560, 16756224, quarterHeight, halfHeight);
		drawSoftKeys(g, true, true);
		if((this.getKeyStates() & 4259840) != 0)
		{
			GameScreen.resetKeys();
			// Rows 0 and 1 open the two help pages and row 2 the about page; each of them goes
			// back here.
			switch(cursor)
			{
			case 0:
				setScreen((byte)16);
				break;
			
			case 1:
				setScreen((byte)19);
				break;
			
			case 2:
				setScreen((byte)20);
				break;
			
			default:
				break;
			}
		}
		if((this.getKeyStates() & 10485760) != 0)
		{
			GameScreen.resetKeys();
			// Back returns to nextScreenArg, the main menu or the pause menu.
			setScreen(nextScreenArg);
		}
	}

	/**
	 * INFO: Queue every newly unlocked car that is not owned yet and report whether any was queued.
	 */
	public static final boolean checkUnlocks()
	{
		// battleQueue starts with a -1 sentinel, so real entries begin at index 1. For each award
		// linked to a car, the car is queued if the award is unlocked and the car is neither owned
		// nor queued. For example GameConfig.unlocked[4] = 1 with car 16 not owned turns {-1} into
		// {-1, 16}. The queue grows by copying into an array one longer, and ownedCars is not
		// changed here.
		for(int i = 0; i < lockedItemIds.length; i++)
		{
			if(GameConfig.unlocked[lockedItemIds[i]] > 0 && !containsInt(save.ownedCars, lockedItemTargets[i]) && !containsInt(battleQueue, lockedItemTargets[i]))
			{
				int[] expanded = new int[battleQueue.length + 1];
				for(int k = 0; k < battleQueue.length; k++)
				{
					expanded[k] = battleQueue[k];
				}
				expanded[battleQueue.length] = lockedItemTargets[i];
				battleQueue = expanded;
			}
		}
		// When raceWon is set, the car tied to the current course is queued the same way.
		if(raceWon && !containsInt(save.ownedCars, save.trackGotCarId[save.trackIndex]) && !containsInt(battleQueue, save.trackGotCarId[save.trackIndex]))
		{
			int[] expanded = new int[battleQueue.length + 1];
			for(int i = 0; i < battleQueue.length; i++)
			{
				expanded[i] = battleQueue[i];
			}
			expanded[battleQueue.length] = save.trackGotCarId[save.trackIndex];
			battleQueue = expanded;
		}
		// A length above 1 means entries beyond the sentinel, including cars queued by earlier
		// calls.
		if(battleQueue.length > 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * INFO: Convert a rank value into its localized label, with an override for won races in mode 1.
	 */
	public static final String rankLabel(int rank)
	{
		String rankStr = "";
		switch(rank)
		{
		// Ranks 1 to 4 map to strings 33 to 36, anything else to "". In mode 1, a race with
		// raceWon set always gets string 33.
		case 1:
			rankStr = menuText.strings[33];
			break;
		
		case 2:
			rankStr = menuText.strings[34];
			break;
		
		case 3:
			rankStr = menuText.strings[35];
			break;
		
		case 4:
			rankStr = menuText.strings[36];
			break;
		
		default:
			break;
		}
		if(gameMode == 1 && raceWon)
		{
			rankStr = menuText.strings[33];
		}
		return rankStr;
	}

	/**
	 * INFO: Draw the race result summary and continue to the reward or course screen.
	 */
	public final void drawRaceResult(Graphics g)
	{
		// Rows sit lineHeight apart below sixteenthHeight: headline, rank from raceResults[1],
		// time through formatTime, and score. Labels start at thirtySecondWidth and values at
		// halfWidth.
		drawHeader(g, menuText.strings[136]);
		textBox.drawTextAligned(g, halfWidth, sixteenthHeight + lineHeight, raceWon ? menuText.strings[29] : menuText.strings[30], 2049);
		textBox.drawTextAligned(g, thirtySecondWidth, sixteenthHeight + lineHeight * 2, menuText.strings[163], 2050);
		textBox.drawTextAligned(g, halfWidth, sixteenthHeight + lineHeight * 2, rankLabel(raceResults[1]), 2050);
		textBox.drawTextAligned(g, thirtySecondWidth, sixteenthHeight + lineHeight * 3, menuText.strings[41], 2050);
		textBox.drawTextAligned(g, halfWidth, sixteenthHeight + lineHeight * 3, formatTime((int)RaceScene.elapsedTime), 2050);
		textBox.drawTextAligned(g, thirtySecondWidth, sixteenthHeight + lineHeight * 4, menuText.strings[71], 2050);
		textBox.drawTextAligned(g, halfWidth, sixteenthHeight + lineHeight * 4, new StringBuffer().append("").append(score).toString(), 2050);
		updateBlink();
		if(blinkOn)
		{
			g.setClip(2, 0, screenWidth - 4, screenHeight2);
			textBox.drawCachedText(g, halfWidth - 2, screenHeight2 - eighthHeight * 2, footerText, 2049);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		// Demo mode returns to the main menu without saving. Otherwise RaceScene.unlocked leads to
		// the new-car screen and is cleared, or course select follows; score is zeroed and the
		// save written.
		if((this.getKeyStates() & 65536) != 0)
		{
			if(demoMode)
			{
				setScreen((byte)6);
				return;
			}
			if(raceWon)
			{
				if(RaceScene.unlocked)
				{
					setScreen((byte)14);
					RaceScene.unlocked = false;
				}
				else
				{
					setScreen((byte)7);
				}
			}
			else if(RaceScene.unlocked)
			{
				setScreen((byte)14);
				RaceScene.unlocked = false;
			}
			else
			{
				setScreen((byte)7);
			}
			score = 0;
			ResourceLoader.saveString("FF6_DATA", save.serialize());
		}
	}

	/**
	 * INFO: Show each newly unlocked car in turn.
	 */
	public final void drawNewCars(Graphics g)
	{
		// cursor walks the queue from index 1, past the sentinel. With {-1, 16, 8}, cursor 0 shows
		// car 16, a press moves to car 8, and the next press ends because cursor has reached
		// length - 2. sceneImage is dropped at each step so the next car's image loads.
		textBox.drawCachedText(g, halfWidth, 0, menuText.strings[137], 2049);
		updateBlink();
		if(blinkOn)
		{
			textBox.drawCachedText(g, halfWidth, screenHeight2 - (lineHeight * 2) - 1 + 13, footerText, 2049);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		textBox.drawTextAligned(g, halfWidth, lineHeight * 2 - 13, characterNames[battleQueue[cursor + 1]], 2049);
		if(sceneImage == null)
		{
			sceneImage = loadCarImage(battleQueue[cursor + 1]);
		}
		g.drawImage(sceneImage, halfWidth, lineHeight + (lineHeight * 2) - 13, 17);
		// The radar chart sits above the footer, its centre half a portrait height plus three
		// lines above the bottom.
		drawRadarChart(g, halfWidth, screenHeight2 - (lineHeight * 3) - (portraitHeight / 2) - 1 + 0, portraitHeight, battleQueue[cursor + 1], textBox);
		if((this.getKeyStates() & 65536) != 0)
		{
			GameScreen.resetKeys();
			if(cursor >= battleQueue.length - 2)
			{
				// After the last car: if the current course and save.lastWonTrack are both at the last
				// course, the closing message (22) follows; otherwise course selection does. The
				// queue is reset either way.
				if(save.trackIndex >= save.trackCount - 1 && save.lastWonTrack >= save.trackCount - 1)
				{
					setScreen((byte)22);
					sceneImage = null;
				}
				else
				{
					sceneImage = null;
					setScreen((byte)7);
				}
				battleQueue = new int[] {-1};
				return;
			}
			sceneImage = null;
			cursor++;
		}
	}

	/**
	 * INFO: Draw the yes/no confirmation for exit, reset, quitting a race, restarting and changing language.
	 */
	public final void drawMenuChoices(Graphics g)
	{
		// Reset (action 2) gets the title strings[172]; the other actions share strings[39].
		if(nextAction == 2)
		{
			textBox.drawCachedText(g, halfWidth, 0, menuText.strings[172], 2049);
		}
		else
		{
			textBox.drawCachedText(g, halfWidth, 0, menuText.strings[39], 2049);
		}
		drawOptionList(g, textBox, smallGap, confirmOptions, 3618560, 16756224, halfHeight + sixteenthHeight - 15, quarterHeight);
		drawSoftKeys(g, true, true);
		if((this.getKeyStates() & 4259840) != 0)
		{
			// Row 0 carries out nextAction. Row 1 and the back mask go to nextScreenCode instead.
			switch(cursor)
			{
			case 0:
				switch(nextAction)
				{
				case 1:
					// Exit stops the sound before leaving the app.
					soundPlayer.stop();
					this.exitApp();
					break;
				
				case 2:
					// Clears cars, courses, score, the seen flag, awards and settings back to
					// their first-run values. The queue is reset and musicOff set to 1 below
					// before the save is written.
					save.ownedCars = new int[] {0};
					save.trackUnlocked = new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0};
					save.totalScore = 0;
					save.startMessageSeen = 0;
					GameConfig.unlocked = new int[13];
					save.raceCount = 0;
					save.trackIndex = 0;
					save.speedUnit = 0;
					save.lastWonTrack = 0;
					save.crashAwarded = 0;
					// A reset started from the options screen returns to the main menu. Any other,
					// such as one from screen 24, goes to the first-start message 12, since
					// startMessageSeen is now 0.
					if(nextScreenCode == 8)
					{
						setScreen((byte)6);
					}
					else
					{
						setScreen((byte)12);
					}
					battleQueue = new int[] {-1};
					save.musicOff = 1;
					ResourceLoader.saveString("FF6_DATA", save.serialize());
					break;
				
				case 3:
					// Quit: music stops, the main menu opens and the race objects are released.
					soundPlayer.stop();
					setScreen((byte)6);
					releaseBattle();
					break;
				
				case 4:
					// Restart sets stage 2 and progress 0 directly, so the next render reloads the
					// course with the same selectedCharacters. screenId stays 18, but
					// drawCurrentScreen is not used during stage 2.
					soundPlayer.stop();
					progress = 0;
					stage = 2;
					releaseBattle();
					break;
				
				case 5:
					// Loads "/menutext_<value>.utf8" for selectedLanguage, rebuilds the labels,
					// stores the index, and returns to pendingScreen, the options menu.
					menuText = new StringTable(new StringBuffer().append("/menutext_").append(languageConfig.values[selectedLanguage]).append(".utf8").toString());
					loadMenuText();
					save.language = selectedLanguage;
					setScreen(pendingScreen);
					pendingScreen = -100;
					ResourceLoader.saveString("FF6_DATA", save.serialize());
					break;
				
				default:
					break;
				}
				break;
			
			case 1:
				setScreen(nextScreenCode);
				break;
			
			default:
				break;
			}
		}
		if((this.getKeyStates() & 10485760) != 0)
		{
			setScreen(nextScreenCode);
		}
	}

	/**
	 * INFO: Wrap and scroll the first help page.
	 */
	public final void drawHelpScreen(Graphics g)
	{
		// First help page, strings[157], in the shared wrapped-text pattern: one layout per
		// textHandle, arrows from computeFlags, masks 4096 and 8192 to page, and back to the help
		// menu.
		drawHeader(g, menuText.strings[14]);
		drawSoftKeys(g, false, true);
		textHeight = screenHeight2 - quarterHeight;
		textY = eighthHeight + 0;
		textBody = menuText.strings[157];
		if(textBody != null)
		{
			short[] layout;
			if((layout = BitmapFont.getLayout(textHandle)) == null)
			{
				BitmapFont.layoutWrapped(textBody, textX, textY, textWidth, textHeight, 0, 0, 2050, 2, 0, 5, textBox, false);
				layout = BitmapFont.getLayout(textHandle);
			}
			layout[11] = 1;
			textBox.drawRegistered(g, textHandle);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		if(BitmapFont.computeFlags(textHandle) == 1)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
		}
		if(BitmapFont.computeFlags(textHandle) == 2)
		{
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
		}
		if(BitmapFont.computeFlags(textHandle) == 3)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
		}
		if((this.getKeyStates() & 4096) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
		}
		if((this.getKeyStates() & 8192) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
		}
		if((this.getKeyStates() & 10485760) != 0)
		{
			setScreen((byte)9);
		}
	}

	/**
	 * INFO: Wrap and scroll the second help page.
	 */
	public final void drawHelpScreenB(Graphics g)
	{
		// Second help page, with strings[18] in the same pattern as the first.
		drawHeader(g, menuText.strings[15]);
		drawSoftKeys(g, false, true);
		textHeight = screenHeight2 - quarterHeight;
		textY = eighthHeight + 0;
		textBody = menuText.strings[18];
		if(textBody != null)
		{
			short[] layout;
			if((layout = BitmapFont.getLayout(textHandle)) == null)
			{
				BitmapFont.layoutWrapped(textBody, textX, textY, textWidth, textHeight, 0, 0, 2050, 2, 0, 5, textBox, false);
				layout = BitmapFont.getLayout(textHandle);
			}
			layout[11] = 1;
			textBox.drawRegistered(g, textHandle);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		if(BitmapFont.computeFlags(textHandle) == 1)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
		}
		if(BitmapFont.computeFlags(textHandle) == 2)
		{
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
		}
		if(BitmapFont.computeFlags(textHandle) == 3)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
		}
		if((this.getKeyStates() & 4096) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
		}
		if((this.getKeyStates() & 8192) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
		}
		if((this.getKeyStates() & 10485760) != 0)
		{
			setScreen((byte)9);
		}
	}

	/**
	 * INFO: Wrap and scroll the about page with the app name, version and vendor.
	 */
	public final void drawInfoScreen(Graphics g)
	{
		// The header reads confirmLabels[2], which drawHelpMenu creates only in its three-entry
		// list, the only list that offers this page.
		drawHeader(g, confirmLabels[2]);
		drawSoftKeys(g, false, true);
		textHeight = screenHeight2 - quarterHeight;
		textY = eighthHeight + 0;
		// The descriptor line from appTitle comes first, then two separators and strings[20].
		textBody = new StringBuffer().append(appTitle).append("~").append("~").append(menuText.strings[20]).toString();
		if(textBody != null)
		{
			short[] layout;
			if((layout = BitmapFont.getLayout(textHandle)) == null)
			{
				BitmapFont.layoutWrapped(textBody, textX, textY, textWidth, textHeight, 0, 0, 2050, 2, 0, 5, textBox, false);
				layout = BitmapFont.getLayout(textHandle);
			}
			layout[11] = 1;
			textBox.drawRegistered(g, textHandle);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		if(BitmapFont.computeFlags(textHandle) == 1)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
		}
		if(BitmapFont.computeFlags(textHandle) == 2)
		{
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
		}
		if(BitmapFont.computeFlags(textHandle) == 3)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
		}
		if((this.getKeyStates() & 4096) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
		}
		if((this.getKeyStates() & 8192) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
		}
		if((this.getKeyStates() & 10485760) != 0)
		{
			setScreen((byte)9);
		}
	}

	/**
	 * INFO: Show a centered message and wait for a key to continue.
	 */
	public final void drawClosingMessage(Graphics g)
	{
		// Screen 22, reached from drawNewCars when both the current course and save.lastWonTrack
		// are the last course. Mask 65536 moves on to closing text 23.
		textBox.drawCachedText(g, halfWidth, sixteenthHeight, menuText.strings[138], 2049);
		updateBlink();
		if(blinkOn)
		{
			textBox.drawCachedText(g, halfWidth, screenHeight2 - quarterHeight, footerText, 2049);
		}
		if((this.getKeyStates() & 65536) != 0)
		{
			setScreen((byte)23);
		}
	}

	/**
	 * INFO: Show a scrolling text page and return to the main menu on confirm.
	 */
	public final void drawClosingText(Graphics g)
	{
		// Wrapped strings[162] below a strings[17] title, paged like the help pages; confirm
		// returns to the main menu.
		textBox.drawTextAligned(g, halfWidth, 0, menuText.strings[17], 2049);
		textHeight = screenHeight2 - quarterHeight;
		textY = eighthHeight + 0;
		drawSoftKeys(g, true, false);
		textBody = menuText.strings[162];
		if(textBody != null)
		{
			short[] layout;
			if((layout = BitmapFont.getLayout(textHandle)) == null)
			{
				BitmapFont.layoutWrapped(textBody, textX, textY, textWidth, textHeight, 0, 0, 2050, 2, 0, 5, textBox, false);
				layout = BitmapFont.getLayout(textHandle);
			}
			layout[11] = 1;
			textBox.drawRegistered(g, textHandle);
			g.setClip(0, 0, screenWidth, screenHeight2);
		}
		if(BitmapFont.computeFlags(textHandle) == 1)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
		}
		if(BitmapFont.computeFlags(textHandle) == 2)
		{
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
		}
		if(BitmapFont.computeFlags(textHandle) == 3)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
		}
		if((this.getKeyStates() & 4096) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
		}
		if((this.getKeyStates() & 8192) != 0)
		{
			GameScreen.resetKeys();
			BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
		}
		if((this.getKeyStates() & 4259840) != 0)
		{
			setScreen((byte)6);
		}
	}

	/**
	 * INFO: Offer to continue to course selection or to start over after a reset confirmation.
	 */
	public final void drawContinueMenu(Graphics g)
	{
		// Screen 24: row 0 opens course select. Row 1 asks to reset with nextScreenCode 24, so no
		// returns here and yes leads to first-start message 12.
		drawOptionList(g, textBox, smallGap, exitLabels, 3618560, 16756224, halfHeight, quarterHeight);
		drawSoftKeys(g, true, true);
		if((this.getKeyStates() & 4259840) != 0)
		{
			switch(cursor)
			{
			case 0:
				setScreen((byte)7);
				break;
			
			case 1:
				nextAction = 2;
				nextScreenCode = (byte)24;
				setScreen((byte)18);
				break;
			
			default:
				break;
			}
		}
		if((this.getKeyStates() & 10485760) != 0)
		{
			setScreen((byte)6);
		}
	}

	/**
	 * INFO: Replace the first occurrence of a marker character with the given text.
	 */
	public final String replaceChar(String source, String replacement, char marker)
	{
		// Replaces only the first marker. The marker must be present: when indexOf returns -1,
		// substring(0, -1) throws. For example "a+b" with "X" gives "aXb".
		int indexOf = source.indexOf(marker);
		String head = source.substring(0, indexOf);
		String tail = source.substring(indexOf + 1);
		return new StringBuffer().append(head).append(replacement).append(tail).toString();
	}

	/**
	 * INFO: Draw the description of the selected award.
	 */
	public final void drawAwardDetail(Graphics g)
	{
		// Uses the same index as drawAwardList, so row 1 on page 2 is award 11.
		int detailIndex = rowCursor + pageIndex * rowsPerPage;
		g.drawImage(awardIcons[detailIndex], halfWidth, sixteenthHeight + 4, 3);
		String detailText;
		// Awards 0 and 1 have a '+' in their text, which is replaced by a fixed figure and the
		// label for the current save.speedUnit.
		if(detailIndex == 0)
		{
			if(save.speedUnit == 0)
			{
				detailText = replaceChar(chapterNames[(rowCursor + pageIndex * rowsPerPage)], new StringBuffer().append(" 113 ").append(menuText.strings[113]).toString(), '+');
			}
			else
			{
				detailText = replaceChar(chapterNames[(rowCursor + pageIndex * rowsPerPage)], new StringBuffer().append(" 180 ").append(menuText.strings[112]).toString(), '+');
			}
		}
		else if(detailIndex == 1)
		{
			if(save.speedUnit == 0)
			{
				detailText = replaceChar(chapterNames[(rowCursor + pageIndex * rowsPerPage)], new StringBuffer().append(" 43 ").append(menuText.strings[113]).toString(), '+');
			}
			else
			{
				detailText = replaceChar(chapterNames[(rowCursor + pageIndex * rowsPerPage)], new StringBuffer().append(" 70 ").append(menuText.strings[112]).toString(), '+');
			}
		}
		else
		{
			detailText = chapterNames[(rowCursor + pageIndex * rowsPerPage)];
		}
		// The description is clipped 2 pixels in from each side and starts at quarterHeight, below
		// the icon.
		textBox.drawCachedClip(g, halfWidth - 2, 0, detailText, 2049, 2, quarterHeight, screenWidth - 4, screenHeight2, 0);
		g.setClip(0, 0, screenWidth, screenHeight2);
		drawSoftKeys(g, false, true);
		if((this.getKeyStates() & 10485760) != 0)
		{
			setScreen((byte)10);
		}
	}

	/**
	 * INFO: Draw the in-race pause menu and dispatch to resume, restart, options, help or quit.
	 */
	public final void drawPauseMenu(Graphics g)
	{
		// Screen 17, opened by the race pause key or by hideNotify during a race.
		useTranslate = false;
		drawHeader(g, menuText.strings[23]);
		drawOptionList(g, textBox, smallGap, pauseOptions, 3618560, 16756224, eighthHeight, quarterHeight * 3);
		drawSoftKeys(g, true, true);
		if((this.getKeyStates() & 4259840) != 0)
		{
			GameScreen.resetKeys();
			switch(cursor)
			{
			default:
				break;
			
			// Resume sets stage back to 2 without setScreen, so screenId stays 17 and progress
			// stays 400. The race unfreezes and music is requested again.
			case 0:
				stage = 2;
				battle.frozen = false;
				needsRefresh = true;
				break;
			
			// Options and help get nextScreenArg 17 so their back key returns here; setScreen does
			// not touch that field, so the order of the two lines does not matter.
			case 2:
				setScreen((byte)8);
				nextScreenArg = (byte)17;
				break;
			
			case 3:
				setScreen((byte)9);
				nextScreenArg = (byte)17;
				break;
			
			// Quit and restart go through confirmation with nextScreenCode 17, so no comes back to
			// this menu.
			case 4:
				nextAction = 3;
				nextScreenCode = (byte)17;
				setScreen((byte)18);
				break;
			
			case 1:
				nextAction = 4;
				nextScreenCode = (byte)17;
				setScreen((byte)18);
				break;
			}
		}
		// Back resumes the race the same way as row 0.
		if((this.getKeyStates() & 10485760) != 0)
		{
			GameScreen.resetKeys();
			needsRefresh = true;
			stage = 2;
			battle.frozen = false;
			return;
		}
	}

	/**
	 * INFO: Show the first splash with a timer bar, then open language selection or the music prompt.
	 */
	public final void drawSplash(Graphics g)
	{
		// Screen 0, the first screen after loading.
		if(splashImage == null)
		{
			splashImage = ResourceLoader.loadImage("iplaysplash");
		}
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight2);
		g.drawImage(splashImage, halfWidth, halfHeight, 3);
		if(splashFirstFrame)
		{
			splashStartTime = System.currentTimeMillis();
			splashFirstFrame = false;
		}
		nowTime = System.currentTimeMillis();
		long elapsed = nowTime - splashStartTime;
		g.setColor(highlightColor);
		// The red bar grows with elapsed / 3000 of the width: 120 pixels after 1500 ms on a
		// 240-pixel screen.
		g.fillRect(0, screenHeight2 - eighthHeight, ((int)elapsed * screenWidth) / 3000, thirtySecondHeight);
		if(nowTime - splashStartTime > 3000)
		{
			byte nextCode;
			// language -1 means no language has been chosen yet, so the language list follows.
			// Otherwise the saved language is loaded and the music prompt follows. Without a
			// language table the music prompt always comes next.
			if(save.language == -1)
			{
				nextCode = 1;
			}
			else
			{
				menuText = new StringTable(new StringBuffer().append("/menutext_").append(languageConfig.values[save.language]).append(".utf8").toString());
				loadMenuText();
				nextCode = 2;
			}
			splashImage = null;
			// Without a language table the music prompt (2) follows, whatever language is saved.
			byte actualCode = (byte)(languageConfig == null ? 2 : nextCode);
			setScreen(actualCode);
			if(actualCode == 2)
			{
				// The cursor is preset after setScreen, which zeroes it, so the music prompt opens
				// on the saved choice: musicOff 0 selects row 0, music on.
				cursor = save.musicOff;
			}
			splashFirstFrame = true;
			splashImage = null;
		}
	}

	/**
	 * INFO: Show the "universal" splash, then continue to the logo splash.
	 */
	public final void drawUniversalSplash(Graphics g)
	{
		// Screen 3, after the logo splash: shown for 3000 ms or until mask 65536, then main splash
		// 5. The footer blinks in backColor.
		if(splashImage == null)
		{
			splashImage = ResourceLoader.loadImage("universal");
		}
		drawImageSplash(g, splashImage, backColor, 3000, (byte)5);
		updateBlink();
		if(blinkOn)
		{
			bitmapFont.color = backColor;
			bitmapFont.drawCachedText(g, halfWidth, screenHeight2 - eighthHeight - 20, footerText, 2049);
		}
	}

	/**
	 * INFO: Show the logo splash, then continue to the "universal" splash.
	 */
	public final void drawLogoSplash(Graphics g)
	{
		// Screen 4, opened by the music prompt; after 3000 ms or mask 65536 it leads to screen 3.
		if(splashImage == null)
		{
			splashImage = ResourceLoader.loadImage("shouji_logo");
		}
		drawImageSplash(g, splashImage, backColor, 3000, (byte)3);
		updateBlink();
		if(blinkOn)
		{
			bitmapFont.color = backColor;
			bitmapFont.drawCachedText(g, halfWidth, screenHeight2 - eighthHeight - 20, footerText, 2049);
		}
	}

	/**
	 * INFO: Show the main splash, then continue to the main menu.
	 */
	public final void drawSplashScreen(Graphics g)
	{
		// Screen 5, shown for up to 10000 ms before the main menu, with its footer blinking in
		// white.
		if(splashImage == null)
		{
			splashImage = ResourceLoader.loadImage("splash");
		}
		drawImageSplash(g, splashImage, backColor, 10000, (byte)6);
		updateBlink();
		if(blinkOn)
		{
			bitmapFont.color = 16777215;
			bitmapFont.drawCachedText(g, halfWidth, screenHeight2 - eighthHeight - 20, footerText, 2049);
		}
	}

	/**
	 * INFO: Draw one centered splash image until its time runs out or the confirm key is pressed; in demo mode a race starts directly.
	 */
	public final void drawImageSplash(Graphics g, Image img, int bgColor, int duration, byte nextScreenId)
	{
		// Returns early while time remains and mask 65536 is not set. The first frame past that
		// switches screens and resets the splash state for the next splash.
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight2);
		g.drawImage(img, halfWidth, halfHeight, 3);
		if(splashFirstFrame)
		{
			splashStartTime = System.currentTimeMillis();
			splashFirstFrame = false;
		}
		nowTime = System.currentTimeMillis();
		if(nowTime - splashStartTime <= duration && (this.getKeyStates() & 65536) == 0)
		{
			return;
		}
		setScreen(nextScreenId);
		splashFirstFrame = true;
		splashImage = null;
		// Demo mode skips the menu after the main splash and starts a race with the first owned
		// car, since cursor is 0 after setScreen; loadBattle then replaces the course and cars
		// with demo values.
		if(demoMode && nextScreenId == 6)
		{
			selectedCharacters[0] = save.ownedCars[cursor];
			stage = 2;
			needsRefresh = true;
			progress = 0;
			sceneImage = null;
		}
	}

	/**
	 * INFO: Display the current course image and its details, and let the player pick a course.
	 */
	public final void drawCourseSelect(Graphics g)
	{
		// save.trackIndex holds the course shown here. A trackUnlocked entry of 0 marks a locked
		// course, which shows strings[27] and no OK key.
		RaceScene.raceEnded = false;
		// Title, image "scene_image_<trackIndex>" and details all follow save.trackIndex; the
		// image is loaded once and dropped whenever the course changes.
		textBox.drawCachedText(g, halfWidth, 0, sceneTitles[save.trackIndex], 2049);
		if(sceneImage == null)
		{
			sceneImage = loadImage(new StringBuffer().append("scene_image_").append(save.trackIndex).toString());
		}
		g.drawImage(sceneImage, halfWidth, lineHeight + lineHeight, 17);
		if(save.trackUnlocked[save.trackIndex] == 0)
		{
			textBox.drawTextAligned(g, halfWidth, screenHeight2 - eighthHeight, menuText.strings[27], 1025);
		}
		else
		{
			short[] layout;
			textHeight = halfHeight - eighthHeight;
			textY = halfHeight + 0;
			// Details join the course's name, role and note, each with its label, separated by
			// "~".
			textBody = new StringBuffer().append(menuText.strings[134]).append(": ").append(sceneNames[save.trackIndex]).append("~").append(menuText.strings[133]).append(": ").append(sceneRoles[save.trackIndex]).append("~").append(menuText.strings[135]).append(": ").append(sceneNotes[save.trackIndex]).toString();
			if(textBody != null)
			{
				if((layout = BitmapFont.getLayout(textHandle)) == null)
				{
					BitmapFont.layoutWrapped(textBody, textX, textY, textWidth, textHeight, 0, 0, 2050, 2, 0, 5, textBox, false);
					layout = BitmapFont.getLayout(textHandle);
				}
				if(layout != null)
				{
					layout[11] = 1;
				}
				textBox.drawRegistered(g, textHandle);
				g.setClip(0, 0, screenWidth, screenHeight2);
			}
			if(BitmapFont.computeFlags(textHandle) == 1)
			{
				drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
			}
			if(BitmapFont.computeFlags(textHandle) == 2)
			{
				drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
			}
			if(BitmapFont.computeFlags(textHandle) == 3)
			{
				drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, textY);
				drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, textY + textHeight);
			}
			if((this.getKeyStates() & 4096) != 0)
			{
				GameScreen.resetKeys();
				BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, false);
			}
			if((this.getKeyStates() & 8192) != 0)
			{
				GameScreen.resetKeys();
				BitmapFont.scrollPage(BitmapFont.layoutCount() - 1, true);
			}
		}
		drawSoftKeys(g, save.trackUnlocked[save.trackIndex] != 0, true);
		if(needsRefresh)
		{
			soundPlayer.play(0, false);
			needsRefresh = false;
		}
		if(save.trackIndex > 0)
		{
			drawScrollArrow(g, arrowSize, 16777215, 3, eighthWidth, quarterHeight);
		}
		if(save.trackIndex < save.trackCount - 1)
		{
			drawScrollArrow(g, arrowSize, 16777215, 4, screenWidth - eighthWidth, quarterHeight);
		}
		// Left and right keep save.trackIndex within 0 to trackCount - 1 and drop the image.
		// textHandle is bumped only for unlocked courses, the only ones drawn with a layout.
		if((this.getKeyStates() & 16384) != 0)
		{
			GameScreen.resetKeys();
			if(save.trackIndex > 0)
			{
				sceneImage = null;
				save.trackIndex--;
				if(save.trackUnlocked[save.trackIndex] != 0)
				{
					textHandle++;
				}
			}
		}
		if((this.getKeyStates() & 32768) != 0)
		{
			GameScreen.resetKeys();
			if(save.trackIndex < save.trackCount - 1)
			{
				save.trackIndex++;
				if(save.trackUnlocked[save.trackIndex] != 0)
				{
					textHandle++;
				}
				sceneImage = null;
			}
		}
		// Confirm on an unlocked course copies the course's rival ids into selectedCharacters from
		// slot 1 and opens car select 15. The save is written either way, keeping the course last
		// shown.
		if((this.getKeyStates() & 4259840) != 0)
		{
			if(save.trackUnlocked[save.trackIndex] != 0)
			{
				sceneImage = null;
				for(int i = 0; i < GameConfig.aiCarIds[save.trackIndex].length; i++)
				{
					selectedCharacters[i + 1] = GameConfig.aiCarIds[save.trackIndex][i];
				}
				setScreen((byte)15);
			}
			ResourceLoader.saveString("FF6_DATA", save.serialize());
		}
		// Back also zeroes textHandle, in addition to setScreen's own reset.
		if((this.getKeyStates() & 10485760) != 0)
		{
			setScreen((byte)6);
			sceneImage = null;
			textHandle = 0;
		}
	}

	/**
	 * INFO: Draw the four-axis radar chart of a car's properties.
	 */
	public final void drawRadarChart(Graphics g, int cx, int cy, int size, int carIndex, BitmapFont font)
	{
		// Draws a grey disc with a white rim and cross, with labels at the four ends. Each car
		// property is scaled by size / 200, so 100 reaches the rim: with size 60, 100 plots 30
		// pixels from the centre and 50 plots 15. carProps[0] goes up, [1] down, [2] left, [3]
		// right, and the four points are joined in red.
		g.setColor(6316128);
		g.fillArc(cx - (size / 2), cy - (size / 2), size + 2, size + 2, 0, 360);
		g.setColor(16777215);
		g.drawArc(cx - (size / 2), cy - (size / 2), size, size, 0, 360);
		g.drawLine(cx, cy - (size / 2), cx, cy + (size / 2) + 1);
		g.drawLine(cx - (size / 2), cy, cx + (size / 2) + 1, cy);
		font.drawCachedText(g, cx, cy - (size / 2), menuText.strings[140], 4097);
		font.drawCachedText(g, cx, cy + (size / 2) + 1 + 1, menuText.strings[7], 2049);
		font.drawCachedText(g, (cx - (size / 2)) - 1, cy, menuText.strings[63], 1028);
		font.drawCachedText(g, (cx + (size / 2) + 1) + 3 + 1, cy, menuText.strings[70], 1026);
		int topX = cx;
		int topY = cy - (save.carProps[carIndex][0] * size) / 200;
		int leftX = cx - (save.carProps[carIndex][2] * size) / 200;
		int leftY = cy;
		int bottomX = cx;
		int bottomY = cy + (save.carProps[carIndex][1] * size) / 200;
		int rightX = cx + (save.carProps[carIndex][3] * size) / 200;
		int rightY = cy;
		g.setColor(highlightColor);
		g.drawLine(topX, topY, leftX, leftY);
		g.drawLine(bottomX, bottomY, leftX, leftY);
		g.drawLine(bottomX, bottomY, rightX, rightY);
		g.drawLine(topX, topY, rightX, rightY);
	}

	/**
	 * INFO: Load the picture of the car with the given index.
	 */
	public final Image loadCarImage(int carIndex)
	{
		// Maps car ids 0 to 19 to one of four image sets and a variant through loadImageVariant.
		// Id 10 uses a single image, and any other id returns null.
		Image image = null;
		switch(carIndex)
		{
		case 0:
			image = loadImageVariant("sv1_hong", 2);
			break;
		
		case 1:
			image = loadImageVariant("sv1_hong", 3);
			break;
		
		case 2:
			image = loadImageVariant("sv1_hong", 1);
			break;
		
		case 3:
			image = loadImageVariant("sv1_hong", 0);
			break;
		
		case 4:
			image = loadImageVariant("sv1_hong", -1);
			break;
		
		case 5:
			image = loadImageVariant("sv2_ceng", 3);
			break;
		
		case 6:
			image = loadImageVariant("sv2_ceng", -1);
			break;
		
		case 7:
			image = loadImageVariant("sv2_ceng", 0);
			break;
		
		case 8:
			image = loadImageVariant("sv2_ceng", 1);
			break;
		
		case 9:
			image = loadImageVariant("sv2_ceng", 2);
			break;
		
		case 10:
			image = loadImage("jingche");
			break;
		
		case 11:
			image = loadImageVariant("sv3_hong", -1);
			break;
		
		case 12:
			image = loadImageVariant("sv3_hong", 1);
			break;
		
		case 13:
			image = loadImageVariant("sv3_hong", 0);
			break;
		
		case 14:
			image = loadImageVariant("sv3_hong", 2);
			break;
		
		case 15:
			image = loadImageVariant("sv4_lan", -1);
			break;
		
		case 16:
			image = loadImageVariant("sv4_lan", 0);
			break;
		
		case 17:
			image = loadImageVariant("sv4_lan", 1);
			break;
		
		case 18:
			image = loadImageVariant("sv4_lan", 3);
			break;
		
		case 19:
			image = loadImageVariant("sv4_lan", 2);
			break;
		
		default:
			break;
		}
		return image;
	}

	/**
	 * INFO: Page through the owned cars, show their stats and start a race with the selected one.
	 */
	public final void drawCarSelect(Graphics g)
	{
		// The counter is 1-based: cursor 2 with five owned cars shows "3/5" before the car name.
		drawHeader(g, menuText.strings[38]);
		textBox.drawTextAligned(g, halfWidth, sixtyFourthHeight + lineHeight, new StringBuffer().append(cursor + 1).append("/").append(save.ownedCars.length).append("  ").append(characterNames[save.ownedCars[cursor]]).toString(), 2049);
		if(sceneImage == null)
		{
			sceneImage = loadCarImage(save.ownedCars[cursor]);
		}
		g.drawImage(sceneImage, halfWidth, thirtySecondHeight + lineHeight + lineHeight + 0, 17);
		drawRadarChart(g, halfWidth, screenHeight2 - titleHeight - lineHeight - (portraitHeight / 2) + 0, portraitHeight, save.ownedCars[cursor], textBox);
		drawSoftKeys(g, true, true);
		if(cursor > 0)
		{
			drawScrollArrow(g, arrowSize, 16777215, 3, eighthWidth, thirtySecondHeight + lineHeight * 3);
		}
		if(cursor < save.ownedCars.length - 1)
		{
			drawScrollArrow(g, arrowSize, 16777215, 4, screenWidth - eighthWidth, thirtySecondHeight + lineHeight * 3);
		}
		// Left and right stay within the owned cars and drop the image only when the cursor
		// actually moves.
		if((this.getKeyStates() & 16384) != 0)
		{
			GameScreen.resetKeys();
			if(cursor <= 0)
			{
				cursor = 0;
			}
			else
			{
				sceneImage = null;
				cursor--;
			}
		}
		if((this.getKeyStates() & 32768) != 0)
		{
			GameScreen.resetKeys();
			if(cursor >= save.ownedCars.length - 1)
			{
				cursor = save.ownedCars.length - 1;
			}
			else
			{
				sceneImage = null;
				cursor++;
			}
		}
		if((this.getKeyStates() & 10485760) != 0)
		{
			setScreen((byte)7);
			sceneImage = null;
		}
		// Confirm stores the car in slot 0 and switches render to stage 2 with progress 0, so the
		// next frame builds the race. screenId stays 15 meanwhile, and music stops for loading.
		if((this.getKeyStates() & 4259840) != 0)
		{
			selectedCharacters[0] = save.ownedCars[cursor];
			stage = 2;
			needsRefresh = true;
			progress = 0;
			sceneImage = null;
			soundPlayer.stop();
		}
	}

	/**
	 * INFO: Draw a filled triangular arrow pointing up (1), down (2), left (3) or right (4).
	 */
	public final void drawScrollArrow(Graphics g, int size, int color, int direction, int x, int y)
	{
		// Draws size lines that shorten by one pixel per side as they move away from (x, y). With
		// size 8, the up arrow starts with a 15-pixel line at y - 1 and ends with one pixel at y -
		// 8, so the tip points away from the anchor. Directions other than 1 to 4 draw nothing.
		g.setColor(color);
		switch(direction)
		{
		case 1:
			for(int i = 1; i <= size; i++)
			{
				g.drawLine(x - (size - i), y - i, x + (size - i), y - i);
			}
			return;
		
		case 2:
			for(int i = 1; i <= size; i++)
			{
				g.drawLine(x - (size - i), y + i, x + (size - i), y + i);
			}
			return;
		
		case 3:
			for(int i = 1; i <= size; i++)
			{
				g.drawLine(x - i, y - (size - i), x - i, y + (size - i));
			}
			return;
		
		case 4:
			for(int i = 1; i <= size; i++)
			{
				g.drawLine(x + i, y - (size - i), x + i, y + (size - i));
			}
			break;
		
		default:
			break;
		}
	}

	/**
	 * INFO: Draw the language list and load the selected menu text.
	 */
	public final void drawLanguageList(Graphics g)
	{
		// Screen 1. The back icon shows unless the list was opened straight from the first splash
		// (screen 0).
		drawSoftKeys(g, true, previousScreenId != 0);
		drawOptionList(g, bitmapFont, pageOffset, languageConfig.keys, 3618560, 16756224, quarterHeight - 23, halfHeight);
		if((this.getKeyStates() & 10485760) != 0)
		{
			GameScreen.resetKeys();
			// Back works only when pendingScreen is 8, that is, when the options menu opened the
			// list.
			if(pendingScreen == 8)
			{
				setScreen(pendingScreen);
				pendingScreen = -100;
			}
		}
		if((this.getKeyStates() & 4259840) != 0)
		{
			GameScreen.resetKeys();
			// From the options menu the pick goes through confirmation action 5, which returns to
			// pendingScreen; no comes back to this list.
			if(pendingScreen == 8)
			{
				selectedLanguage = cursor;
				setScreen((byte)18);
				nextScreenCode = (byte)1;
				nextAction = 5;
				return;
			}
			// First-run pick: loads the language file, builds the labels, saves the index and
			// opens the music prompt with the cursor on the saved choice.
			menuText = new StringTable(new StringBuffer().append("/menutext_").append(languageConfig.values[cursor]).append(".utf8").toString());
			loadMenuText();
			save.language = cursor;
			setScreen((byte)2);
			cursor = save.musicOff;
			ResourceLoader.saveString("FF6_DATA", save.serialize());
		}
	}

	/**
	 * INFO: Draw a three-row scrolling list with a highlight band and scroll arrows.
	 */
	public final void drawScrollList(Graphics g, String[] items, int top, int height, BitmapFont font, int baseColor,
			int lineColor)
	{
		// Shows items[cursor] to items[cursor + 2], with optionColumn marking the highlighted row,
		// so items needs at least three entries. At the ends the highlight moves; elsewhere the
		// window moves. With five items, down from the start goes to (0,1), (1,1), (2,1), (2,2),
		// selecting entries 1, 2, 3 and 4, and up retraces them.
		int i = 0;
		int rowSpan = height / 3;
		int bandHeight;
		int half = (bandHeight = lineHeight + (lineGap << 1)) >> 1;
		for(i = 0; i < 3; i++)
		{
			if(i == optionColumn)
			{
				updateBlink();
				g.setColor(lineColor);
				g.drawLine(0, top + edgeGap + (rowSpan >> 1) - half + (rowSpan * i), screenWidth - (0), top + edgeGap + (rowSpan >> 1) - half + (rowSpan * i));
				g.drawLine(0, top + edgeGap + (rowSpan >> 1) - half + (rowSpan * i) + bandHeight, screenWidth - (0), top + edgeGap + (rowSpan >> 1) - half + (rowSpan * i) + bandHeight);
			}
			font.drawTextAligned(g, halfWidth, top + edgeGap + (rowSpan >> 1) + (rowSpan * i), items[cursor + i], 1025);
		}
		// The arrows show when entries are hidden above or below the three-row window.
		if(cursor > 0)
		{
			drawScrollArrow(g, arrowSize, 16777215, 1, halfWidth, top);
		}
		if(cursor < items.length - 3)
		{
			drawScrollArrow(g, arrowSize, 16777215, 2, halfWidth, top + height);
		}
		if((this.getKeyStates() & 4096) != 0)
		{
			GameScreen.resetKeys();
			if(cursor == items.length - 3 && optionColumn == 2 || cursor == 0 && optionColumn == 1)
			{
				wrapFlag = true;
			}
			else
			{
				wrapFlag = false;
			}
			if(wrapFlag)
			{
				optionColumn--;
				if(optionColumn <= 0)
				{
					optionColumn = 0;
				}
			}
			else if(cursor > 0)
			{
				cursor--;
			}
		}
		if((this.getKeyStates() & 8192) != 0)
		{
			GameScreen.resetKeys();
			if(cursor == items.length - 3 && optionColumn == 1 || cursor == 0 && optionColumn == 0)
			{
				wrapFlag = true;
			}
			else
			{
				wrapFlag = false;
			}
			if(wrapFlag)
			{
				optionColumn++;
				if(optionColumn >= 2)
				{
					optionColumn = 2;
					return;
				}
			}
			else if(cursor < items.length - 3 && optionColumn == 1)
			{
				cursor++;
			}
		}
	}

	/**
	 * INFO: Ask whether music should be on and save the choice.
	 */
	public final void drawMusicToggle(Graphics g)
	{
		// Screen 2: the strings[0] question sits below the header. Confirm stores the choice in
		// musicOn, soundPlayer and save.musicOff, saves, and moves on to logo splash 4.
		drawHeader(g, menuText.strings[9]);
		textBox.drawCachedClip(g, halfWidth, 0, menuText.strings[0], 2049, 0, eighthHeight, screenWidth, screenHeight2, 0);
		g.setClip(0, 0, screenWidth, screenHeight2);
		drawOptionList(g, textBox, pageOffset, toggleLabels, 3618560, 16756224, halfHeight, quarterHeight);
		drawSoftKeys(g, true, false);
		if((this.getKeyStates() & 4259840) != 0)
		{
			GameScreen.resetKeys();
			// cursor 0 means music on; musicOff stores the choice inverted.
			if(cursor == 0)
			{
				musicOn = true;
				save.musicOff = 0;
				soundPlayer.enabled = musicOn;
				// Turning music on also gives the player the volume stored in the save.
				soundPlayer.volume = save.volume;
			}
			else
			{
				save.musicOff = 1;
				musicOn = false;
				soundPlayer.enabled = musicOn;
			}
			ResourceLoader.saveString("FF6_DATA", save.serialize());
			setScreen((byte)4);
		}
	}

	/**
	 * INFO: Dispatch the draw call to the active screen.
	 */
	public final void drawCurrentScreen(Graphics g)
	{
		// Ids without a case, such as 11, 21 and 25, draw nothing.
		g.setFont(smallFont);
		switch(screenId)
		{
		case 0:
			drawSplash(g);
			return;
		
		case 1:
			drawLanguageList(g);
			return;
		
		case 2:
			drawMusicToggle(g);
			return;
		
		case 3:
			if(hidden)
			{
				return;
			}
			drawUniversalSplash(g);
			return;
		
		case 4:
			if(hidden)
			{
				return;
			}
			drawLogoSplash(g);
			return;
		
		case 5:
			if(hidden)
			{
				return;
			}
			drawSplashScreen(g);
			return;
		
		case 6:
			drawMainMenu(g);
			return;
		
		case 7:
			drawCourseSelect(g);
			return;
		
		case 8:
			drawOptionsMenu(g);
			return;
		
		case 9:
			drawHelpMenu(g);
			return;
		
		case 10:
			drawAwardList(g);
			return;
		
		case 12:
			drawStartConfirm(g);
			return;
		
		case 13:
			drawRaceResult(g);
			return;
		
		case 14:
			drawNewCars(g);
			return;
		
		case 15:
			drawCarSelect(g);
			return;
		
		case 16:
			drawHelpScreen(g);
			return;
		
		case 17:
			drawPauseMenu(g);
			return;
		
		case 18:
			drawMenuChoices(g);
			return;
		
		case 19:
			drawHelpScreenB(g);
			return;
		
		case 20:
			drawInfoScreen(g);
			return;
		
		case 22:
			drawClosingMessage(g);
			return;
		
		case 23:
			drawClosingText(g);
			return;
		
		case 24:
			drawContinueMenu(g);
			return;
		
		case 26:
			drawAwardDetail(g);
			return;
		
		case 27:
			drawPlatformPrompt(g);
			return;
		
		case 28:
			// Returns to the screen stored by hideNotify when the resume key is pressed.
			drawResumePrompt(g, savedScreenId);
			break;
		
		default:
			break;
		}
	}

	/**
	 * INFO: Switch the active screen, reset transient UI state, and perform screen-entry actions.
	 */
	public static final void setScreen(byte nextScreenVal)
	{
		// Every switch resets cursor, optionColumn, text layouts and keys. A caller that wants a
		// preset cursor must set it after this call, as drawSplash and drawLanguageList do.
		previousScreenId = screenId;
		// Setting stage to 1 here is what takes render out of the race loop when the pause or
		// result screen opens.
		stage = 1;
		cursor = 0;
		optionColumn = 0;
		screenId = nextScreenVal;
		textHandle = 0;
		BitmapFont.clearAll();
		// Sets bitmapFont back to white, undoing the backColor that the splash footers set.
		bitmapFont.color = 16777215;
		GameScreen.resetKeys();
		// Entry actions: the main menu (6) and course select (7) ask for music, the pause menu
		// (17) stops it, and the result screen (13) releases the race and stops the sound.
		if(nextScreenVal == 6)
		{
			needsRefresh = true;
		}
		else if(nextScreenVal == 17)
		{
			soundPlayer.stop();
		}
		if(nextScreenVal == 13)
		{
			releaseBattle();
			soundPlayer.stop();
		}
		if(nextScreenVal == 7)
		{
			needsRefresh = true;
		}
	}

	/**
	 * INFO: Load an image resource by name.
	 */
	public final Image loadImage(String path)
	{
		return ResourceLoader.loadImage(path);
	}

	/**
	 * INFO: Load one variant of an image resource.
	 */
	public final Image loadImageVariant(String path, int index)
	{
		// The index is narrowed to a byte, so it must fit -128 to 127; loadCarImage passes -1 to
		// 3.
		return ResourceLoader.loadImageVariant(path, (byte)index);
	}

	/**
	 * INFO: Format a millisecond stopwatch value into the HUD time string.
	 */
	public final String formatTime(int millis)
	{
		// 0 gives the placeholder; other values give minutes, seconds and hundredths. For example
		// 83456 ms gives 01'23"45: 83 s is 1 min 23 s, and 8345 % 100 is 45. Minutes are not
		// capped, so they can exceed two digits.
		if(millis == 0)
		{
			return "--'--\"--";
		}
		return new StringBuffer().append(padTwoDigits((millis / 1000) / 60)).append("'").append(padTwoDigits((millis / 1000) % 60)).append("\"").append(padTwoDigits((millis / 10) % 100)).toString();
	}

	/**
	 * INFO: Zero-pad a timer component to two digits, using its absolute value.
	 */
	private String padTwoDigits(int value)
	{
		// -7 gives "07"; values of 100 or more keep all their digits, so 123 gives "123".
		if(value < 0)
		{
			value = -value;
		}
		if(value < 10)
		{
			return new StringBuffer().append("0").append(value).toString();
		}
		return new StringBuffer().append("").append(value).toString();
	}

	/**
	 * INFO: Release race resources and reset progress.
	 */
	public static final void releaseBattle()
	{
		// With no race it only resets progress, which is why loadBattle can call it first.
		// System.gc() follows dropping the race so its memory can be reclaimed before the next
		// load.
		if(battle != null)
		{
			battle.release();
			battle = null;
			battleSetup = null;
			System.gc();
		}
		progress = 0;
	}

	/**
	 * INFO: Build the race session from the selected player car, the rival cars and the course settings.
	 */
	private void loadBattle()
	{
		// Course data comes from "/<trackName>.level" and "/<trackName>.cfg". Demo mode forces
		// course 0 and cars 1 to 4.
		releaseBattle();
		if(demoMode)
		{
			save.trackIndex = 0;
			selectedCharacters = new int[] {1, 2, 3, 4};
		}
		byte[] levelData = ResourceLoader.loadResource(new StringBuffer().append("/").append(save.trackNames[save.trackIndex]).append(".level").toString());
		PackedConfig levelConfig = new PackedConfig(ResourceLoader.loadResource(new StringBuffer().append("/").append(save.trackNames[save.trackIndex]).append(".cfg").toString()));
		System.gc();
		// Slot 0 of carFiles and skills is the player. Rival i uses slot i + 1, with its car from
		// selectedCharacters[i + 1] and its skill from quickRallySkills for the course.
		String[] carFiles = new String[save.aiCarCount + 1];
		int[] skills = new int[save.aiCarCount + 1];
		// The course's rival distance is multiplied by 1048576 as a long before RaceScene gets it.
		RaceScene.rivalDistance = save.trackAiDis[save.trackIndex] * 1048576L;
		for(int i = 0; i < save.aiCarCount; i++)
		{
			carFiles[i + 1] = new StringBuffer().append("/").append(save.carNames[selectedCharacters[i + 1]]).append(".cfg").toString();
		}
		for(int i = 0; i < save.aiCarCount; i++)
		{
			skills[i + 1] = save.quickRallySkills[save.trackIndex][i];
		}
		gameMode = (byte)save.trackMode[save.trackIndex];
		int[] aiConfig = null;
		
		// aiConfig layout: [0] holds the course's trackCycleNum, [1] stays 0, then one triple per
		// rival: car slot, skill, and randomInt(5). With 3 rivals the array has 11 entries, and
		// the third rival (i = 2) uses entries 8 to 10.
		aiConfig = new int[2 + save.aiCarCount * 3];
		aiConfig[0] = save.trackCycleNum[save.trackIndex];
		for(int i = 0; i < save.aiCarCount; i++)
		{
			aiConfig[2 + 3 * i] = i + 1;
			aiConfig[2 + 3 * i + 1] = skills[i + 1];
			aiConfig[2 + 3 * i + 2] = FixedMath.randomInt(5);
		}
		if(save.aiCarCount > 0)
		{
			// Raise the skill of one randomly chosen rival.
			aiConfig[2 + 3 * FixedMath.randomInt(save.aiCarCount - 1) + 1]++;
		}
		carFiles[0] = new StringBuffer().append("/").append(save.carNames[selectedCharacters[0]]).append(".cfg").toString();
		battleSetup = new BattleSetup(levelData, levelConfig, carFiles, aiConfig);
		battle = new RaceScene(textBox, textBox);
		// remainingTime is save.trackTime for the course times 1000.
		RaceScene.remainingTime = save.trackTime[save.trackIndex] * 1000;
	}

	/**
	 * INFO: Stop the music and pause the race or show the resume screen when the app is hidden.
	 */
	public final void hideNotify()
	{
		// Already on the resume screen: nothing changes, not even hidden.
		if(screenId == 28)
		{
			return;
		}
		if(!GameScreen.inBackground)
		{
			super.savedSoundState = soundPlayer.currentState;
			soundPlayer.stop();
			// Outside the race loop and not mid-load (0 < progress < 400 in stage 2), the current
			// screen is saved and resume screen 28 replaces it. In the race loop (stage 2,
			// progress 400) the pause menu opens with the race frozen. While loading, only the
			// sound stops.
			if((stage != 2 || progress != 400) && (stage != 2 || progress <= 0 || progress >= 400))
			{
				savedScreenId = screenId;
				setScreen((byte)28);
			}
			if(stage == 2 && progress == 400)
			{
				GameScreen.resetKeys();
				setScreen((byte)17);
				battle.frozen = true;
			}
			// inBackground marks that the app went hidden while running. showNotify uses it to
			// decide whether to restart music, and the race loop does not start race music while
			// it is set.
			GameScreen.inBackground = true;
		}
		hidden = true;
	}

	/**
	 * INFO: Resume the music and keep the race paused when the app is shown again.
	 */
	public final void showNotify()
	{
		// Music restarts only if no race is frozen, no load is in progress and the race has not
		// ended. A frozen race stays paused until the pause menu resumes it.
		if(GameScreen.inBackground)
		{
			if((battle == null || !battle.frozen) && (stage != 2 || progress >= 400) && !RaceScene.raceEnded)
			{
				needsRefresh = true;
				soundPlayer.play(soundPlayer.currentTrack, stage == 2);
			}
			GameScreen.inBackground = false;
		}
		needsSetup = true;
		// A running race is frozen again on return, along with clearing keys.
		if(stage == 2 && progress == 400)
		{
			GameScreen.resetKeys();
			battle.frozen = true;
		}
		hidden = false;
		// Adds the hidden time to the splash start so the splash keeps its remaining time: last
		// frame at 5000 ms and shown again at 9000 ms moves the start 4000 ms later.
		splashStartTime += System.currentTimeMillis() - nowTime;
	}

	/**
	 * INFO: Forward pointer presses to the base canvas.
	 */
	public final void pointerPressed(int x, int y)
	{
		super.pointerPressed(x, y);
	}

	/**
	 * INFO: Forward pointer releases to the base canvas and clear the key state.
	 */
	public final void pointerReleased(int x, int y)
	{
		// Clears the key state after passing the release to the base canvas.
		super.pointerReleased(x, y);
		GameScreen.resetKeys();
	}
}
