/*
 * Runs a racing game on a fixed 128x160 full-screen canvas. A worker thread calls tick about every
 * 120 ms; tick advances loading or the race, then repaints and waits for the paint to finish. The
 * static state byte decides what tick and paint do (1 and 5 loading, 2 menu, 3 and 4 race), and
 * pendingState tells the loading step whether to load a level, unload to the menu or open the
 * result screen. During a race, updateRace handles the clock, finishing, ranking, car updates and
 * collisions, while paint draws the track and HUD and runs the key prompts tied to trigger ranges.
 * Much of this state is static and shared with GameMenu, CarPhysics, TrackRenderer and RaceTrack.
 */
package unnamed;

import common.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as a singleton: the constructor stores itself in instance and the midlet in a static field,
 * so other code can reach the canvas without a reference.
 */
public final class RaceCanvas extends CommandCanvas implements Runnable {
  public static RaceCanvas   instance;
  public static MainMidlet   midlet;

  public Graphics            graphics                  = null;
  public Thread              thread                    = null;
  /**
   * startThread and stopThread each compute one of these from the other and the current time.
   */
  private long               resumeBase;
  private long               pauseOffset;
  /**
   * tick adds the time since lastFrameTime to fpsElapsed and counts frames. Once 1000 ms have
   * built up, fps takes the frame count, so the overlay figure changes about once a second.
   */
  private long               lastFrameTime             = -1;
  private long               fpsElapsed                = 0;
  private int                fps                       = 0;
  private int                frameCount                = 0;
  public boolean             physicsStartPending;
  public TrackRenderer       track                     = null;
  public GameMenu            screen                    = null;
  public static RaceTrack    levelData;
  public static boolean      raceOver                  = false;
  public CarPhysics          playerCar;

  public Image               pauseIcon;
  /**
   * Read by paint, tick and keyPressed. 1 is a loading step run by handleState, 5 is a loaded
   * level waiting for a start key, 2 is the menu, and 3 is the running race. Paint also draws 4 as
   * a race but tick does not update it. Any other value draws and updates nothing.
   */
  public static byte         state                     = 0;
  public int                 screenWidth;
  public int                 screenHeight;
  public static boolean      demoMode                  = false;
  /**
   * A frame counter that several phases reuse: the five-frame spin in paint, the prompt timeout in
   * drawTimedPanel, and the wait cycle in state 5. Code that enters a new phase stores 0 or 20 in
   * it first.
   */
  public int                 stateTimer                = 0;
  /**
   * Random offsets from GameInput.randomInt(2). paint translates the whole frame by them while
   * ready is false.
   */
  public int                 shakeX, shakeY;
  /**
   * Milliseconds left in a time trial. updateRace lowers it and clamps it at 0, and
   * drawSpeedometer shows it through formatTime.
   */
  public static int          timeLimit;
  public int                 lastShiftedRange          = -1;
  public boolean             rangeEntryArmed           = true;
  /**
   * When set, tick finishes the current frame, then stops the thread and destroys the midlet.
   */
  public static boolean      exitRequested             = false;
  /**
   * The mapped flag of the last key pressed during a race, or -99 after any release. Every car's
   * update receives it.
   */
  public static int          lastKey;

  public boolean             playerWon                 = false;
  /**
   * Indices into cars, kept sorted by descending progress. Slot i holds the car that has rank i+1.
   */
  public int                 placementOrder[];

  public int                 raceElapsed;

  /**
   * Frames of wind-down after the finish. It is set to 10, taken to 9 on the frame that records
   * the result, and then lowered once per frame while the player car is stopped. paint shows the
   * win or lose text while it is below 10.
   */
  public byte                endCountdown;
  public static byte         pendingState;

  // cheat sequences, entered as four keys after '#'
  public static final int[]  textViewerKeys            = { 2, 8, 128, 512 };

  /**
   * These sequences hold mapped flags, so a flag that two raw keys share matches either one. For
   * example, 4096 comes from both KEY_NUM4 and raw code -3.
   */
  public static final int[]  unlockAllKeys             = { 2, 4096, 128, 512 };
  public static final int[]  resetKeys                 = { 8, 8192, 512, 128 };

  // ends the race as the winner
  public static final int[]  winKeys                   = { 2, 128, 524288, 1 };
  // ends the race as a loser
  public static final int[]  loseKeys                  = { 8, 512, 1, 524288 };
  public static final int[]  fpsOnKeys                 = { 2, 4096, 128, 8192 };
  public static final int[]  fpsOffKeys                = { 8, 8192, 512, 4096 };
  /**
   * recordKey raises these flags. updateRace consumes winCheat and loseCheat and clears them in
   * the same frame.
   */
  public static boolean      textViewerCheat           = false, unlockAllCheat = false,
      resetCheat = false, winCheat = false, loseCheat = false;
  public static boolean      debugOverlay              = false;

  /**
   * Holds the four mapped keys typed after '#'. keyBufferLength counts them, and recordingKeys is
   * true while more are expected.
   */
  public static int[]        keyBuffer                 = new int[4];
  public byte                keyBufferLength;
  public boolean             recordingKeys;

  public Image               nitroImage                = null, nitroGlowImage;

  public int                 countdownSlot             = 4;

  public static boolean      ready                     = true;
  /**
   * A frame counter. In a time trial it starts at 30. While timedMode is on, drawHud shows it
   * through drawCountdown, and drawSpeedometer lowers it by one per frame down to 0. It is also
   * added to the y of the speedometer and nitro bar, so the gauges slide up into place as it
   * falls. Nitro and gear changes need it at 0 or below.
   */
  public static int          countdown                 = 0;
  public Font                font                      = Font.getFont(
                                                           Font.FACE_SYSTEM,
                                                           Font.STYLE_BOLD,
                                                           Font.SIZE_MEDIUM);
  /**
   * loadLevel sets it for each race mode, and updateTriggers changes it on range code 50. It gates
   * the countdown and gauges in drawHud and the nitro key in updateRace.
   */
  public static boolean      timedMode                 = false;
  /**
   * True while a key prompt is waiting for the player. Nitro input is ignored meanwhile.
   */
  public static boolean      startPending              = false;
  /**
   * Raised when the spin after a failed prompt ends with pendingAction 1. drawHud then stops the
   * car once.
   */
  public static boolean      endRequested              = false;
  /**
   * While nitro is active, drawHud translates back by these and then zeroes them.
   */
  public int                 cameraX, cameraY;
  public int                 countdownTicks;
  public int                 pendingAction             = -1;
  /**
   * Incremented as prompt keys are answered. loadLevel resets it to 0.
   */
  public byte                attemptCount;
  /**
   * loadLevel sets hudBaseY to the screen height and hudTop to that minus the gear image height.
   * The speedometer hangs from hudTop.
   */
  public int                 hudBaseY, hudTop;
  /**
   * Needle angle in 16.16 radians. 4294967296 (1<<32) cannot come from the clamped target, so
   * loadLevel stores it to make the first speedometer frame snap to the target instead of easing.
   */
  private long               needleAngle               = 65536L;

  public static int          displaySpeed;
  public long                rawSpeed;
  /**
   * Height of the speedometer image. The needle is 10 pixels shorter.
   */
  public int                 speedometerHeight;
  public int                 margin                    = 2;
  /**
   * Index of the current prompt in levelData.promptRanges, or -1 before the first. updateTriggers
   * moves it on each time a prompt starts.
   */
  public int                 promptIndex               = -1;

  public static int          lastRange                 = -1;
  public int                 currentRange              = -1;

  public boolean             triggersEnabled           = true;
  public int                 rangeEventIndex           = -1;

  /**
   * The range index seen on the previous updateTriggers call, or -1 outside all ranges. Comparing
   * it with currentRange detects the frame the car leaves a range.
   */
  public static int          previousRange             = -1;
  public boolean             stepStartPending          = true;
  public boolean             secondKeyPending          = false;
  public boolean             thirdKeyPending           = false;
  /**
   * Rises from 1 to 2 to 3 as prompts are passed and then stays at 3. A wrong key or a timeout
   * drops it back to 1.
   */
  public int                 phase                     = 1;
  public int                 promptColor               = 0;
  public boolean             promptChosen;
  /**
   * The key flag the prompt expects. promptDigit is the digit shown, and lastPromptDigit is the
   * previous raw draw, which nextPromptKey avoids repeating.
   */
  public int                 promptKey                 = -1;
  public int                 promptDigit               = -1;
  public int                 lastPromptDigit           = -1;
  /**
   * Disc colours for the prompt, indexed by promptColor.
   */
  public int                 slotColors[]              = { 0xAEAEAE, 0x25C724,
      0xBA1313, 0xD8C616 };
  /**
   * Diameter in pixels of the prompt disc drawn by drawSlotLabel.
   */
  public int                 dotSize                   = 40;
  /**
   * Percentage drawn as the progress bar by drawScreen.
   */
  private int                loadProgress              = 0;

  public CarPhysics          cars[];
  public int                 carCount                  = 3;
  /**
   * carIds picks the "c<id>.cfg" resource for each car slot. For rival slots, carModes is passed
   * to setSpeedFraction.
   */
  public static int          carIds[]                  = { 0, 0, 0 },
                             carModes[]                = { 0, 1, 0 };
  /**
   * The time limit counts down only once this is set, which happens when countdown falls below 7
   * in timed mode. loadLevel clears it.
   */
  private boolean            timerReady                = false;
  public Image               gearImage, speedImage, nitroBarImage,
      nitroBarGlowImage;
  public int                 gearHeight, gearWidth, barWidth, barHeight, barY;

  /**
   * Cleared when a race result is chosen, so the first loading paint after it draws nothing. paint
   * then sets it again.
   */
  public boolean             drawEnabled               = true;
  public static int          cheatLevelA;
  /**
   * Race time and rank, copied once on the frame the result is recorded.
   */
  public static int          finalTime, finalRank;

  static {
    cheatLevelA = 3;
  }

  /**
   * The thread starts before the screen size is set and before any level exists. This works
   * because tick does nothing until paint has stored a Graphics. openScreen(0) puts the canvas in
   * menu state 2.
   */
  public RaceCanvas( MainMidlet midlet ) {
    Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    // Builds the text cache from the bold medium system font held in the font field.
    new FontCache( font );

    setFullScreenMode( true );

    RaceCanvas.midlet = midlet;
    instance = this;
    startThread();
    openScreen( 0 );
    // The size is fixed to match the 128x160 repaint and clip rectangles used throughout, and is
    // not read from the canvas.
    screenWidth = 128;
    screenHeight = 160;

    loadDemoMode();

    pauseIcon = ImageLoader.loadImage( "pause", -1 );

  }

  /**
   * Reads the UNITYDEMOMODE application property. Only the exact value "Y" turns demo mode on. A
   * missing property or any other value leaves demoMode as it was.
   */
  public final void loadDemoMode() {
    String temp;
    if( ( temp = ( ( MIDlet ) midlet ).getAppProperty( "UNITYDEMOMODE" ) ) != null ) {
      if( temp.equals( "Y" ) ) {
        demoMode = true;
      }
    }
  }

  /**
   * Paired with hideNotify. When the canvas becomes visible again after being hidden, it leaves a
   * running race for the pause menu and clears the flag. returnToMenu does nothing outside state
   * 3.
   */
  public final void showNotify() {
    if( GameInput.hidden ) {
      returnToMenu();
      GameInput.hidden = false;
    }
  }

  /**
   * The hidden flag makes tick skip all updates and painting until showNotify. Sound is stopped
   * here, and with sound enabled the menu is told to handle a delayed return.
   */
  public final void hideNotify() {
    GameInput.hidden = true;
    GameMenu.soundManager.stopPlayback();
    if( GameMenu.soundOn ) {
      screen.delayedReturn = true;
    }
  }

  /**
   * The Graphics is kept because tick refuses to run until one has been stored.
   */
  public final void paint( Graphics g ) {
    graphics = g;

    switch( state ) {
      case 1: // loading
      case 5:
        if( drawEnabled ) {
          drawScreen( g );
        } else {
          drawEnabled = true;
        }
        // While waiting in state 5, stateTimer climbs on each paint and goes back to 0 once it
        // passes 25.
        if( state == 5 ) {
          if( stateTimer++ > 20 ) {
            if( stateTimer++ > 25 )
              stateTimer = 0;
          }
        }
        break;
      case 2: // menu
        screen.drawCurrentState( g );
        break;
      case 3: // race
      case 4:
        // The shake offsets are applied before anything is drawn, so the track and HUD move
        // together.
        if( !ready ) {
          shakeX = GameInput.randomInt( 2 );
          shakeY = GameInput.randomInt( 2 );
          g.translate( shakeX, shakeY );
        }

        // The track is drawn first and the HUD on top of it.
        track.render( g );

        drawHud( g, CarPhysics.raceTime );

        // Shifting right by 16 turns 16.16 progress into whole units for the range lookup. A
        // result of -1 means the car is outside every shifted range.
        int shiftedRange = RaceTrack
            .findRangeIndexShifted( ( int ) ( playerCar.progress >> 16 ) );
        // Leaving a range re-arms rangeEntryArmed, so the next range entered records
        // TrackRenderer.trackEventIndex once. setEventStart uses that value when the car is sent back.
        if( lastShiftedRange != -1 && shiftedRange == -1 ) {
          rangeEntryArmed = true;
        }
        lastShiftedRange = shiftedRange;
        if( shiftedRange != -1 && rangeEntryArmed == true ) {
          rangeEventIndex = TrackRenderer.trackEventIndex;
          rangeEntryArmed = false;
        }

        // Trigger ranges and prompts exist only in the time trial (raceMode 0).
        if( GameMenu.raceMode == 0 ) {
          if( triggersEnabled == true ) {
            updateTriggers();
          }
          // levelData.promptRanges holds start and end pairs, one per prompt. Past the end of prompt
          // promptIndex, triggers are re-enabled.
          if( promptIndex != -1 ) {
            if( playerCar.progress >= ( levelData.promptRanges[ ( 2 * promptIndex ) + 1 ] * 65536L ) ) {
              if( triggersEnabled == false ) {
                triggersEnabled = true;
              }
            }
          }
        }

        // The spin lasts five frames (stateTimer 0 to 4). pendingAction then decides the result: 0
        // restores savedVelocity, 1 requests the end, 2 stops the car.
        if( playerCar.halted == true ) {
          stateTimer++;
          if( stateTimer > 4 ) {
            stateTimer = 0;
            playerCar.halted = false;
            switch( pendingAction ) {
              case 0:
                playerCar.velocity = playerCar.savedVelocity;
                break;
              case 1:
                endRequested = true;
                stateTimer = 20;
                playerCar.promptActive = false;
                break;
              case 2:
                playerCar.velocity = 0;
                playerCar.currentGear = 1;
                playerCar.lateralOffset = 0;
                TrackRenderer.setMarkerEnabled( RaceTrack.keySequences[ lastRange ][ 0 ] - 48, false );
                break;
              default:
                break;
            }
            playerCar.nitroActive = false;
          }

          // While halted, the screen is blanked black after the track and HUD are drawn, hiding
          // the scene for the whole spin.
          g.setColor( 0 );
          g.setClip( 0, 0, screenWidth, screenHeight );
          g.fillRect( 0, 0, screenWidth, screenHeight );
          // Midway through the spin (stateTimer 2), the car is queued to jump to the end of prompt
          // promptIndex. The scene shows it there when the spin ends.
          if( stateTimer == 2 ) {
            switch( pendingAction ) {
              case 1:
                playerCar.pendingReset = true;
                playerCar.pendingProgress = levelData.promptRanges[ ( 2 * promptIndex ) + 1 ] * 65536L;
                break;
              case 2:
                playerCar.pendingReset = true;
                playerCar.lateralOffset = 0;
                playerCar.pendingProgress = levelData.promptRanges[ ( 2 * promptIndex ) + 1 ] * 65536L;
                TrackRenderer.setMarkerEnabled( RaceTrack.keySequences[ lastRange ][ 0 ] - 48, false );
                break;
              default:
                break;
            }
          }
        }

        // The result text appears from the frame after the finish is recorded. Catalog entries 26
        // and 27 are the winning and losing lines.
        if( raceOver == true ) {
          if( endCountdown < 10 ) {
            if( playerWon == true ) {
              screen.textRenderer
                  .drawTextAligned(
                      g,
                      ( screenWidth / 2 ),
                      ( screenHeight / 2 ) - 10 - 12,
                      screen.textCatalog.strings[ 26 ],
                      1025 );
            } else {
              screen.textRenderer
                  .drawTextAligned(
                      g,
                      ( screenWidth / 2 ),
                      ( screenHeight / 2 ) - 10 - 12,
                      screen.textCatalog.strings[ 27 ],
                      1025 );
            }
          }
        }
        break;
      default:
        break;
    }
    // The fps overlay in the top right is toggled by fpsOnKeys and fpsOffKeys.
    if( debugOverlay == true ) {
      // The overlay uses fixed coordinates for a 128-pixel-wide screen: a 20x20 box in the top
      // right with the count right-aligned in it.
      g.setClip( 0, 0, 128, 160 );
      graphics.setColor( 0xffffff );
      graphics.fillRect( 108, 0, 20, 20 );
      graphics.setColor( 0xffff );
      graphics.setFont( Font.getDefaultFont() );
      graphics.drawString( fps + "", 128, 0, Graphics.TOP | Graphics.RIGHT );
    }
  }

  /**
   * run loops only while the thread field refers to its own thread. Storing a new Thread here
   * starts a fresh loop.
   */
  public final void startThread() {
    pauseOffset = System.currentTimeMillis() - resumeBase;
    thread = new Thread( this );
    thread.start();
  }

  /**
   * Nulling thread makes run leave its loop after the current iteration. The thread is not
   * interrupted.
   */
  public final void stopThread() {
    resumeBase = System.currentTimeMillis() - pauseOffset;
    thread = null;
  }

  /**
   * Each frame does the state update, then repaint plus serviceRepaints so paint finishes before
   * the frame counter moves. It returns early while the canvas is hidden or before the first
   * paint.
   */
  public final void tick( long elapsed ) {

    if( GameInput.hidden ) {
      return;
    }
    if( graphics == null ) {
      return;
    }

    switch( state ) {
      case 1:
        handleState();
        break;

      case 3:
        updateRace( elapsed );
        break;

      default:
        break;
    }

    // The repaint area is the fixed 128x160 screen.
    repaint( 0, 0, 128, 160 );
    serviceRepaints();

    if( exitRequested ) {
      stopThread();
      midlet.notifyDestroyed();
    }

    frameCount++;
    // lastFrameTime is set after the counting, so each frame's measured gap includes the sleep in
    // run.
    fpsElapsed += System.currentTimeMillis() - lastFrameTime;
    if( fpsElapsed >= 1000 ) {
      fps = frameCount;
      frameCount = 0;
      fpsElapsed = 0;
    }
    lastFrameTime = System.currentTimeMillis();
  }

  /**
   * pendingState 0 loads the level and waits for the start key in state 5. pendingState 1 unloads
   * and returns to the menu in mode 2. pendingState 2 unloads and opens the menu in mode 11, after
   * updateRace has already picked the result state. openScreen switches state to 2, so each action
   * runs once.
   */
  private void handleState() {
    switch( pendingState ) {
      case 0:
        // Runs the garbage collector before the level's resources are loaded.
        screen.runGc();
        loadLevel();
        state = 5;
        return;
      case 1:
        unloadLevel();
        track = null;
        openScreen( 2 );
        return;
      case 2:
        unloadLevel();
        openScreen( 11 );
        GameInput.clearKeys();
        break;
      default:
        break;
    }
  }

  private void updateRace( long elapsed ) {
    // physicsStartPending is raised by loadLevel (time trial) or when countdownTicks reaches 0. The
    // next race tick turns physics on and clears keys.
    if( physicsStartPending ) {
      for( int i = 0; i < cars.length; i++ ) {
        CarPhysics.enabled = true;
      }
      physicsStartPending = false;
      GameInput.clearKeys();
    }
    // Race time and elapsed time move only while physics runs and the race is not over. elapsed is
    // the frame time measured by run.
    if( CarPhysics.enabled == true && raceOver == false ) {
      CarPhysics.raceTime += elapsed;
      raceElapsed += elapsed;
    }

    if( raceOver == false ) {
      for( int i = 0; i < cars.length; i++ ) {
        // Any car past finishDistance starts braking, but the race ends only when the player car
        // (playerMode 0) crosses.
        if( track.level.isAfter( cars[ i ].progress, RaceTrack.finishDistance ) == true ) {
          cars[ i ].brakeHeld = true;
          if( cars[ i ].playerMode == 0 ) {
            raceOver = true;
            endCountdown = 10;
          }
        }
      }

      // In a time trial, the limit counts down only after timerReady, and reaching 0 ends the
      // race.
      if( GameMenu.raceMode == 0 ) {
        if( CarPhysics.enabled == true ) {
          if( timerReady ) {
            timeLimit -= elapsed;
            timeLimit = Math.max( timeLimit, 0 );
          }
        }
        if( timeLimit == 0 ) {
          raceOver = true;
          endCountdown = 10;
        }
      }

      // Forces rank 2 and a zero time limit, so the result logic records a loss in either mode.
      if( loseCheat == true ) {
        playerCar.raceRank = 2;
        timeLimit = 0;
        raceOver = true;
        endCountdown = 10;
        loseCheat = false;
      }

      // Rank 1 and a nonzero limit make the result logic record a win in either mode.
      if( winCheat == true ) {
        playerCar.raceRank = 1;
        timeLimit = 1000;
        raceOver = true;
        endCountdown = 10;
        winCheat = false;
      }

      // Once the race is over, every car brakes and nitro is cut. Ranking also stops, because the
      // sort below is skipped.
      if( raceOver == true ) {
        playerCar.nitroActive = false;
        for( int i = 0; i < cars.length; i++ ) {
          cars[ i ].brakeHeld = true;
        }
      }

      if( !raceOver )
        sortCarsByPosition();
    }

    GameMenu.soundManager.play( 0, false );

    // endCountdown is exactly 10 only on the first frame after the finish. Lowering it to 9 here
    // makes the result get captured once.
    if( raceOver == true && endCountdown == 10 ) {
      finalTime = CarPhysics.raceTime;
      finalRank = playerCar.raceRank;
      if( finalRank == 1 ) {
        playerWon = true;
      } else {
        playerWon = false;
      }
      // In a trial, reaching a zero time limit is a loss even at rank 1. That is why winCheat sets
      // the limit to 1000 and loseCheat sets it to 0.
      if( GameMenu.raceMode == 0 && timeLimit == 0 ) {
        playerWon = false;
      }
      endCountdown--;
    }
    // The && short-circuit lowers endCountdown only while the player car has stopped. When it was
    // already below 0, the win (20) or lose (21) menu state is chosen, sound is released, and
    // state 1 with pendingState 2 sends the next tick through handleState to unload the level.
    if( raceOver == true && playerCar.velocity <= 0 && endCountdown-- < 0 ) {
      if( playerWon == true ) {
        GameMenu.resultPending = true;
        screen.setState( ( byte ) 20 );
      } else {
        screen.setState( ( byte ) 21 );
      }
      GameMenu.soundManager.stopPlayback();
      GameMenu.soundManager.releaseAll();
      setState( ( byte ) 1, ( byte ) 2 );
      drawEnabled = false;
    }

    // Every car gets the same last key and a fixed step of 4975 rather than the measured time, so
    // car motion is counted per frame.
    for( int i = 0; i < cars.length; i++ ) {
      cars[ i ].update( lastKey, 4975l );
    }
    updatePhysics( 4975l );

    // Nitro fires on flag 32 (NUM5) or 16384 (raw -5) only when there is no crash, prompt or
    // pending end, the countdown has finished, fuel is at least 900, timed mode is on, the car is
    // not braking and physics runs. clearKeys consumes the press even when a later check blocks
    // nitro.
    if( !playerCar.crashed && !playerCar.promptActive ) {
      if( !startPending && !endRequested ) {
        if( GameInput.wasPressed( 32 ) || GameInput.wasPressed( 16384 ) ) {
          if( countdown <= 0 ) {
            GameInput.clearKeys();
            if( playerCar.nitroFuel >= 900 ) {
              if( timedMode == true ) {
                if( playerCar.brakeHeld == false ) {
                  if( CarPhysics.enabled ) {
                    playerCar.activateNitro();
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * An exchange sort of placementOrder by descending progress, followed by numbering ranks. For
   * example, progress 5, 9, 7 for cars 0, 1, 2 gives the order 1, 2, 0: car 1 gets rank 1, car 2
   * rank 2, car 0 rank 3. Equal progress never swaps.
   */
  private void sortCarsByPosition() {
    for( int i = 0; i < carCount; i++ ) {
      for( int j = i + 1; j < carCount; j++ ) {
        if( cars[ placementOrder[ i ] ].progress < cars[ placementOrder[ j ] ].progress ) {
          int tmp = placementOrder[ i ];
          placementOrder[ i ] = placementOrder[ j ];
          placementOrder[ j ] = tmp;
        }
      }
    }
    for( int i = 0; i < carCount; i++ ) {
      cars[ placementOrder[ i ] ].raceRank = i + 1;
    }
  }

  /**
   * Collisions are resolved before the turn animation and camera update, so the camera follows the
   * corrected position.
   */
  private void updatePhysics( long deltaTime ) {
    resolveCollisions();
    playerCar.updateTurnAnimation();
    playerCar.updateCamera( deltaTime );
  }

  /**
   * Pairwise push-apart. For the player, the half-width is mass/2 plus the steer-table factor
   * (16.16) times mass/2. lateralOffset is the sideways coordinate here: it is compared
   * against widths and passed as the lateral offset to offsetPosition.
   */
  private void resolveCollisions() {
    for( int i = 0; i < cars.length; i++ ) {
      for( int j = i + 1; j < cars.length; j++ ) {
        CarPhysics a = cars[ i ];
        CarPhysics b;
        if( ( b = cars[ j ] ) == null || a == null ) {
          continue;
        }
        // Here half the sum of drag and traction serves as each car's half-length along the track,
        // and half its mass as its half-width.
        long bHalfLength = ( b.drag + b.traction ) / 2;

        long bHalfWidth = b.mass / 2;
        long aHalfLength = ( a.drag + a.traction ) / 2;
        long aHalfWidth = a.mass / 2;
        long bSteer = 0;
        long aSteer = 0;
        if( a == playerCar ) {
          aSteer = a.steerTable[ Math.abs( a.animState ) ];
          aSteer = ( aSteer * aHalfWidth ) >> 16;
          if( a.animState < 0 ) {
            aSteer = -aSteer;
          }
        }
        long aSideReach = aHalfWidth + Math.abs( aSteer );
        if( b == playerCar ) {
          bSteer = b.steerTable[ Math.abs( b.animState ) ];
          bSteer = ( bSteer * bHalfWidth ) >> 16;
          if( b.animState < 0 ) {
            bSteer = -bSteer;
          }
        }

        long bSideReach = bHalfWidth + Math.abs( bSteer );
        // Distance along the track wraps around. A gap over half the length is measured the other
        // way: with totalLength 1000, progress 950 and 30 give 920, which becomes 80.
        long zDiff = Math.abs( a.progress - b.progress );
        if( zDiff > ( levelData.totalLength / 2 ) ) {
          zDiff = levelData.totalLength - zDiff;
        }

        long wDiff = Math.abs( a.lateralOffset - b.lateralOffset );
        long halfLengths = ( aHalfLength + bHalfLength );
        long sideReaches = aSideReach + bSideReach;

        long zGap = zDiff - halfLengths;
        long wGap = wDiff - sideReaches;

        // The boxes overlap only when both gaps are negative. The cars are pushed apart along the
        // axis where their centres are farther apart, each by half the overlap. Because zGap is
        // negative, subtracting it moves a car forward.
        if( zGap < 0 && wGap < 0 ) {
          if( zDiff > wDiff ) {
            if( levelData.isAfter( a.progress, b.progress ) == true ) {
              // Adding totalLength before the modulo keeps the result from going negative after a
              // car is pushed back.
              a.progress = ( a.progress - ( zGap / 2 ) + levelData.totalLength ) % levelData.totalLength;
              b.progress = ( b.progress + ( zGap / 2 ) + levelData.totalLength ) % levelData.totalLength;
            } else {
              a.progress = ( a.progress + ( zGap / 2 ) + levelData.totalLength ) % levelData.totalLength;
              b.progress = ( b.progress - ( zGap / 2 ) + levelData.totalLength ) % levelData.totalLength;
            }

          } else {
            if( a.lateralOffset < b.lateralOffset ) {
              a.lateralOffset += ( wGap / 2 );
              b.lateralOffset -= ( wGap / 2 );
            } else {
              a.lateralOffset -= ( wGap / 2 );
              b.lateralOffset += ( wGap / 2 );
            }
          }
          // World positions are rebuilt from the corrected progress and the negated lateral
          // offset, in each car's lane.
          a.position.set( levelData.offsetPosition( a.progress, -a.lateralOffset, a.lane ) );
          b.position.set( levelData.offsetPosition( b.progress, -b.lateralOffset, b.lane ) );
        }
      }
    }
  }

  /**
   * Static, so menu code can switch the canvas state and its pending action together.
   */
  public static final void setState( byte s, byte pendingState ) {
    RaceCanvas.state = s;
    RaceCanvas.pendingState = pendingState;
  }

  /**
   * Raw code -8 is ignored completely. Every other key is mapped to a flag, offered to the cheat
   * recorder, and ORed into heldKeys before the state handling below runs.
   */
  public final void keyPressed( int code ) {
    int rawCode = code;
    switch( rawCode ) {
      case -8:
        return;
    }
    code = RaceCanvas.mapKeyCode( code );
    recordKey( code );
    GameInput.heldKeys |= code;

    switch( state ) {
      case 3:
        switch( code ) {
          // Flag 32768 comes from raw code -6. During a race it stops sound and opens the pause
          // menu.
          case 32768:
            GameMenu.soundManager.stopPlayback();
            returnToMenu();
            break;
          default:
            break;
        }
        RaceCanvas.lastKey = code;
        break;
      case 5:
        // The start check uses the raw code: KEY_NUM5 or -5 begins the race from the loaded state.
        if( rawCode == Canvas.KEY_NUM5 || rawCode == -5 ) {
          state = 3;
          GameInput.clearKeys();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Only lastKey is reset on release. heldKeys is left to GameInput.clearKeys.
   */
  public final void keyReleased( int keyCode ) {
    RaceCanvas.lastKey = -99;
  }

  /**
   * After '#', the next four mapped keys are compared; textViewerKeys is NUM1, NUM3, NUM7, NUM9.
   * Recording stops at four, so keyBuffer cannot overflow.
   */
  public final void recordKey( int code ) {
    // '#' starts a four-key cheat sequence
    if( code == 1048576 ) {
      recordingKeys = true;
      keyBufferLength = 0;
      return;
    } else {
      if( recordingKeys == true ) {
        keyBuffer[ keyBufferLength++ ] = code;
        if( keyBufferLength == 4 ) {
          recordingKeys = false;
          // Sequences are tested in order and the first match wins. Four keys that match nothing
          // are dropped without any effect.
          if( matchSequence( textViewerKeys ) == true ) {
            textViewerCheat = true;
            return;
          } else if( matchSequence( unlockAllKeys ) == true ) {
            unlockAllCheat = true;
            return;
          } else if( matchSequence( resetKeys ) == true ) {
            resetCheat = true;
            return;
          } else if( matchSequence( winKeys ) == true ) {
            winCheat = true;
            return;
          } else if( matchSequence( loseKeys ) == true ) {
            loseCheat = true;
            return;
          } else if( matchSequence( fpsOnKeys ) == true ) {
            debugOverlay = true;
          } else if( matchSequence( fpsOffKeys ) == true ) {
            debugOverlay = false;
          }
        }
      }
    }
  }

  /**
   * Compares the first keys.length entries of keyBuffer. Every sequence here has four keys, which
   * is the buffer's size.
   */
  public static final boolean matchSequence( int keys[] ) {
    for( int i = 0; i < keys.length; i++ ) {
      if( keyBuffer[ i ] != keys[ i ] ) {
        return false;
      }
    }
    return true;
  }

  private void drawHud( Graphics g, int elapsed ) {
    g.setClip( 0, 0, screenWidth, screenHeight );

    // hide top bar
    g.setColor( 0 );
    g.fillRect( 0, 0, screenWidth, 28 );

    // hide bottom bar
    g.fillRect( 0, screenHeight - 10, screenWidth, 28 );

    // While nitro is active, the translation left by the shake or camera is undone before the HUD
    // is drawn.
    if( playerCar.nitroActive ) {
      g.translate( -cameraX, -cameraY );
      cameraX = 0;
      cameraY = 0;
    }

    // Start countdown for a race, about eight frames per number. Reaching 0 raises
    // physicsStartPending, which makes the next race tick enable physics.
    if( GameMenu.raceMode != 0 ) {
      if( countdownTicks > 0 ) {
        drawCountdown( g, countdownTicks );
        
        countdownTicks--;
        if ( countdownTicks == 0) {
          physicsStartPending = true; 
        }
      }
    }

    if( timedMode == true ) {
      drawCountdown( g, countdown );

      // From here on the time limit runs down, so a time trial's clock starts near the end of its
      // 30-frame countdown.
      if( countdown < 7 ) {
        timerReady = true;
      }

      if( startPending ) {
        drawTimedPanel( g );
        // promptKey holds the key flag from nextPromptKey, not the digit shown.
        if( GameInput.wasPressed( promptKey ) ) {
          GameInput.clearKeys();
          // phase N asks for N correct keys before the car is released
          if( phase == 1 ) {
            // A success in phase 1 sends the car back to the start of the range it just left at
            // its saved speed, turns that range's marker back on and raises phase to 2.
            stateTimer = 20;
            startPending = false;
            playerCar.pendingReset = true;
            // ranges stores whole units, and multiplying by 65536 converts them to 16.16 progress.
            // lastRange is the index of the last range left.
            playerCar.pendingProgress = RaceTrack.ranges[ lastRange * 2 ] * 65536L;
            TrackRenderer.setEventStart( rangeEventIndex );
            // Triggers stay off until the player passes the end of prompt promptIndex (checked in
            // paint).
            triggersEnabled = false;
            playerCar.velocity = playerCar.savedVelocity;
            pendingAction = 0;
            playerCar.promptActive = false;
            // Subtracting 48 turns the ASCII digit in keySequences into a marker number: '3' (51)
            // becomes 3.
            TrackRenderer.setMarkerEnabled( RaceTrack.keySequences[ lastRange ][ 0 ] - 48, true );
            phase = 2;
            attemptCount++;
          } else if( phase == 2 ) {
            // In phase 2, the first correct key only draws a new prompt and restarts the timer.
            // The second correct key releases the car.
            if( stepStartPending ) {
              stateTimer = 0;
              promptKey = nextPromptKey();
              promptColor = nextPromptColor();
              promptChosen = true;
              stepStartPending = false;
            } else {
              stateTimer = 20;
              startPending = false;
              playerCar.pendingReset = true;
              playerCar.pendingProgress = RaceTrack.ranges[ lastRange * 2 ] * 65536L;
              TrackRenderer.setEventStart( rangeEventIndex );
              triggersEnabled = false;
              playerCar.velocity = playerCar.savedVelocity;
              pendingAction = 0;
              playerCar.promptActive = false;
              TrackRenderer.setMarkerEnabled( RaceTrack.keySequences[ lastRange ][ 0 ] - 48, true );
              phase = 3;
              stepStartPending = true;
              secondKeyPending = false;
              thirdKeyPending = false;
            }
            attemptCount++;
          } else if( phase == 3 ) {
            // In phase 3 three correct keys are needed, tracked by stepStartPending, then
            // secondKeyPending, then thirdKeyPending.
            if( stepStartPending ) {
              stateTimer = 0;
              promptKey = nextPromptKey();
              promptColor = nextPromptColor();
              promptChosen = true;
              stepStartPending = false;
              secondKeyPending = true;
              thirdKeyPending = false;
            } else if( secondKeyPending ) {
              stateTimer = 0;
              promptKey = nextPromptKey();
              promptColor = nextPromptColor();
              promptChosen = true;
              secondKeyPending = false;
              thirdKeyPending = true;
            } else if( thirdKeyPending ) {
              stateTimer = 20;
              startPending = false;
              playerCar.pendingReset = true;
              playerCar.pendingProgress = RaceTrack.ranges[ lastRange * 2 ] * 65536L;
              TrackRenderer.setEventStart( rangeEventIndex );
              triggersEnabled = false;
              playerCar.velocity = playerCar.savedVelocity;
              pendingAction = 0;
              playerCar.promptActive = false;
              TrackRenderer.setMarkerEnabled( RaceTrack.keySequences[ lastRange ][ 0 ] - 48, true );
              thirdKeyPending = false;
            } else {
              attemptCount++;
            }
          }

        } else if( GameInput.heldKeys != 0 ) {
          playerCar.halted = true;
          pendingAction = 1;
          startPending = false;
          stateTimer = 0;
          phase = 1;
        }
      }

      // flashing makes this run only once after endRequested.
      if( endRequested == true && playerCar.flashing == false ) {
        playerCar.velocity = 0;
        playerCar.currentGear = 1;
        playerCar.lateralOffset = 0;
        TrackRenderer.setMarkerEnabled( RaceTrack.keySequences[ lastRange ][ 0 ] - 48, false );
        endRequested = false;
        stateTimer = 0;
        playerCar.flashing = true;
      }

      // While crashed, the view is letterboxed with 40-pixel black bars, and rays are drawn unless
      // the run is ending.
      if( playerCar.crashed == true ) {
        g.setColor( 0 );
        g.fillRect( 0, 0, screenWidth, 40 );
        g.fillRect( 0, screenHeight - 40, screenWidth, 40 );
        if( endRequested == false ) {
          TrackRenderer.drawRays( g );
        }
      } else if( playerCar.promptActive == false ) {
        // The fuel bar uses two passes. The full glow image is drawn first, then the plain image
        // is clipped to a width of barWidth*fuel/1000 from the right edge. With barWidth 40 and
        // fuel 450, 18 pixels show.
        g.setClip( 0, 0, screenWidth, screenHeight );
        drawSpeedometer( screenWidth, ( screenHeight ) + ( 0 ), g );

        // draw the bar ...
        g.drawImage(
            nitroBarGlowImage,
            screenWidth - 1,
            ( barY ) + ( 0 ) + countdown,
            Graphics.TOP | Graphics.RIGHT );

        // draw a clipped bar ...
        g.setClip(
            screenWidth - ( ( barWidth * playerCar.nitroFuel ) / 1000 ),
            ( barY ) + ( 0 ) + countdown,
            ( ( barWidth * playerCar.nitroFuel ) / 1000 ),
            barHeight );
        g.drawImage(
            nitroBarImage,
            screenWidth - 1,
            ( barY ) + ( 0 ) + countdown,
            Graphics.TOP | Graphics.RIGHT );
        g.setClip( 0, 0, screenWidth, screenHeight );
      }
    }

    // The progress column sits at x 118 and spans from y 40 to y 140.
    drawPositionBars( g, 118, 40, 100 );

    if( pauseIcon != null ) {
      g.drawImage(
          pauseIcon,
          2,
          screenHeight - 1,
          Graphics.LEFT | Graphics.BOTTOM );
    }
  }

  private void drawSpeedometer( int viewportWidth, int viewportHeight,
      Graphics g ) {
    g.setClip( 0, 0, screenWidth, screenHeight );

    // velocity times 3.6 in 16.16. The display applies ((v>>2)*72/25)/2 with metric units, or
    // ((v>>2)*9/5)/2 with imperial units; a whole value of 100 shows 36 or 22.
    rawSpeed = Math.abs( ( playerCar.velocity * 36 ) / 10 );
    // Shifting right by 16 keeps the whole part of the 16.16 speed.
    displaySpeed = ( int ) ( rawSpeed >> 16 );

    if( screen.metricUnits ) {
      displaySpeed = ( ( displaySpeed >> 2 ) * 72 / 25 );
    } else {
      displaySpeed = ( ( displaySpeed >> 2 ) * 9 / 5 );
    }

    // In a race the top right shows rank over car count. In a time trial that spot shows the time
    // limit instead.
    if( GameMenu.raceMode != 0 ) {
      screen.textRenderer
          .drawTextAligned(
              g,
              screenWidth - margin,
              7,
              "" + playerCar.raceRank + "/" + carCount,
              2052 );
    }
    // The shown speed is half of displaySpeed, followed by catalog entry 59 or 60 depending on the
    // units setting.
    screen.textRenderer
        .drawTextAligned(
            g,
            margin,
            7,
            "" + ( displaySpeed / 2 ) + ( screen.metricUnits ? screen.textCatalog.strings[ 59 ] : screen.textCatalog.strings[ 60 ] ),
            2050 );

    if( GameMenu.raceMode == 0 ) {
      String s = formatTime( timeLimit );

      screen.textRenderer
          .drawTextAligned(
              g,
              128 - margin,
              7,
              s,
              2052 );

      if( playerCar.crashed == false && playerCar.promptActive == false ) {
        long topSpeed = Math.abs( ( playerCar.topSpeed * 36 ) / 10 );

        // topSpeed is split evenly across the gears, and frac is the speed above the current
        // gear's floor. With a range of 600 over 6 gears, gear 3 at 250 gives 50 of 100. The angle
        // is then 205783 - 205128*50/100 = 103219, about half of pi.
        long perGearSpeed = topSpeed / playerCar.gearCount;

        // over gear
        long frac = ( rawSpeed - ( ( playerCar.currentGear - 1 ) * perGearSpeed ) );

        // needle angle in 16.16 radians, from about pi down to 0
        frac = 205783L + ( ( -205128L * frac ) / perGearSpeed );
        // The target is clamped to the range -655 to 205783.
        frac = Math.min( frac, 205783L );
        frac = Math.max( frac, -655L );

        // smooth interpolation
        if( needleAngle == 4294967296L ) {
          needleAngle = frac;
        } else {
          // The needle eases a quarter of the remaining distance each frame. From 0 toward 100000
          // it reads 25000, then 43750.
          needleAngle += ( frac - needleAngle ) / 4;
        }
        int needleLength;
        
        // needle length
        needleLength = speedometerHeight - 10;

        // The dial centre sits at 3/16 of the screen width, which is 24 pixels on a 128-pixel
        // screen.
        int dmX = ( screenWidth * 3 ) >> 4;
        if( timedMode ) {
          countdown--;
          if( countdown <= 0 ) {
            countdown = 0;
          }
        } else {
          countdown = 0;
        }

        // draw spedometer background
        g.drawImage(
            speedImage,
            dmX,
            ( hudTop ) + ( 0 ) + countdown,
            Graphics.HCENTER | Graphics.BOTTOM );

        long cos = GameInput.cos( needleAngle );
        long sin = GameInput.sin( needleAngle );

        // A whole part of 0 or less means the needle has reached the end of the gear's band. Flag
        // 1024 (NUM2 or raw -1) then requests a gear change once the countdown is over, and green
        // shows that a shift is possible.
        if( ( needleAngle >> 16 ) <= 0 ) {
          if( GameInput.wasPressed( 1024 ) ) {
            if( countdown <= 0 ) {
              playerCar.gearChangePending = true;
            }
            GameInput.clearKeys();
          }
          if( countdown <= 0 && playerCar.currentGear < playerCar.gearCount ) {
            g.setColor( 0x00ff00 );
          } else {
            g.setColor( 0xffffff );
          }
        } else if( ( needleAngle >> 16 ) == 3 ) {
          g.setColor( 0xffffff );
        } else if( ( needleAngle >> 16 ) == 2 ) {
          g.setColor( 0xff0000 );
        } else if( ( needleAngle >> 16 ) == 1 ) {
          g.setColor( 0xffff00 );
        }

        // Top gear always draws the needle white, overriding the colours above.
        if( playerCar.currentGear == playerCar.gearCount ) {
          g.setColor( 0xffffff );
        }

        // The needle tip is cos and sin times the length, shifted back from 16.16. Y is subtracted
        // because screen y grows downward.
        int X = ( ( int ) ( ( cos * needleLength ) >> 16 ) );
        int Y = ( ( int ) ( ( sin * needleLength ) >> 16 ) );

        X += dmX;
        Y = ( hudTop ) + ( 0 ) + countdown - ( Y );
        // The same line is drawn from three hub points to offset tips, which thickens the needle
        // to about three pixels.
        g
            .drawLine(
                dmX,
                ( hudTop ) + ( 0 ) + countdown - 8,
                X + 1,
                Y - 8 );
        g.drawLine( dmX, ( hudTop ) + ( 0 ) + countdown - 8, X, Y - 8 );
        g.drawLine( dmX, ( hudTop ) + ( 0 ) + countdown - 8, X - 1, Y - 8 );
        g.drawLine( dmX, ( hudTop ) + ( 0 ) + countdown - 8, X, Y - 1 - 8 );
        g.drawLine( dmX, ( hudTop ) + ( 0 ) + countdown - 8, X, Y - 8 );
        g.drawLine( dmX, ( hudTop ) + ( 0 ) + countdown - 8, X, Y + 1 - 8 );
        g.drawLine(
            dmX - 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X + 1,
            Y - 8 );
        g.drawLine(
            dmX - 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X,
            Y - 8 );
        g.drawLine(
            dmX - 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X - 1,
            Y - 8 );
        g.drawLine(
            dmX - 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X,
            Y - 1 - 8 );
        g.drawLine( dmX - 1, ( hudTop ) + ( 0 ) + 1 + countdown - 8, X, Y - 8 );
        g.drawLine(
            dmX - 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X,
            Y + 1 - 8 );
        g.drawLine(
            dmX + 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X + 1,
            Y - 8 );
        g.drawLine( dmX + 1, ( hudTop ) + ( 0 ) + 1 + countdown - 8, X, Y - 8 );
        g.drawLine(
            dmX + 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X - 1,
            Y - 8 );
        g.drawLine(
            dmX + 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X,
            Y - 1 - 8 );
        g.drawLine( dmX + 1, ( hudTop ) + ( 0 ) + 1 + countdown - 8, X, Y - 8 );
        g.drawLine(
            dmX + 1,
            ( hudTop ) + ( 0 ) + 1 + countdown - 8,
            X,
            Y + 1 - 8 );

        // The gear image is drawn last, so it covers the hub where the needle lines meet.
        g.drawImage(
            gearImage,
            dmX,
            ( hudTop ) + ( 0 ) - 2 + countdown - 8,
            Graphics.HCENTER | Graphics.TOP );

      }
    }

  }

  public final void updateTriggers() {

    // When RaceTrack.enabled is false, currentRange keeps its last value and the type switch below
    // still acts on it.
    if( RaceTrack.enabled == true ) {
      currentRange = RaceTrack.findRangeIndex( ( ( int ) ( playerCar.progress >> 16 ) ) );

      // Leaving a range whose code is '1' (ASCII 49) starts the key prompt and moves promptIndex
      // on to the next trigger range.
      if( previousRange != -1 && currentRange == -1 ) {
        if( RaceTrack.rangeTypes[ previousRange ] == 49 ) {
          playerCar.promptActive = true;
          playerCar.crashed = false;
          promptKey = nextPromptKey();
          promptColor = nextPromptColor();
          promptChosen = true;
          stateTimer = 0;
          if( phase == 2 ) {
            stepStartPending = true;
          }
          if( phase == 3 ) {
            stepStartPending = true;
            secondKeyPending = false;
            thirdKeyPending = false;
          }
          startPending = true;
          promptIndex++;
        }
        lastRange = previousRange;
      }
      previousRange = currentRange;
    }

    // A range's type applies on every frame the car is inside it. Code 48 does nothing. Code 49
    // marks the car crashed and hides its marker, and the prompt starts on leaving. Code 50 turns
    // timed mode on in first gear when its sequence starts with '1', and otherwise turns it off
    // and sets gear 6.
    if( currentRange == -1 ) {
      return;
    } else {

      switch( RaceTrack.rangeTypes[ currentRange ] ) {
        case 48:
          break;
        case 49:
          playerCar.crashed = true;
          TrackRenderer.setMarkerEnabled( RaceTrack.keySequences[ currentRange ][ 0 ] - 48, false );
          break;
        case 50:
          if( RaceTrack.keySequences[ currentRange ][ 0 ] == 49 ) {
            timedMode = true;
            playerCar.currentGear = 1;
          } else {
            timedMode = false;
            playerCar.currentGear = 6;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Draws a digit different from the previous draw and returns the flag that mapKeyCode produces
   * for that numeric key, so pressing the digit on screen passes. Digit 5 is shown as 2 and
   * expects flag 1024. Because lastPromptDigit keeps the value drawn before that change, a 5
   * followed by a 2 can show 2 twice in a row.
   */
  public final int nextPromptKey() {
    do {
      promptDigit = GameInput.randomInt( 9 );
    } while( promptDigit == lastPromptDigit );

    lastPromptDigit = promptDigit;
    if( promptDigit == 5 ) {
      promptDigit = 2;
    }
    int action = -1;
    switch( promptDigit ) {
      case 0:
        action = 1;
        break;
      case 1:
        action = 2;
        break;
      case 2:
        action = 1024;
        break;
      case 3:
        action = 8;
        break;
      case 4:
        action = 4096;
        break;
      case 5:
        action = 16384;
        break;
      case 6:
        action = 8192;
        break;
      case 7:
        action = 128;
        break;
      case 8:
        action = 2048;
        break;
      case 9:
        action = 512;
        break;
      default:
        break;
    }
    return action;
  }

  /**
   * Picks a random index into slotColors for the prompt disc.
   */
  public final int nextPromptColor() {
    return GameInput.randomInt( 3 );
  }

  /**
   * Draws a filled disc of dotSize centred on the slot, with the label centred on top of it.
   */
  public final void drawSlotLabel( Graphics g, int label, int colorIndex, int slotX, int slotY ) {
    g.setColor( slotColors[ colorIndex ] );
    g.fillArc(
        slotX - dotSize / 2,
        slotY - dotSize / 2,
        dotSize - 1,
        dotSize - 1,
        0,
        360 );
    screen.textRenderer
        .drawTextAligned(
            g,
            slotX,
            slotY,
            "" + label,
            1025 );
  }

  /**
   * The time allowed is the second character of the range's sequence as a digit times 45 frames:
   * '2' gives 90. Running out fails the prompt the same way a wrong key does.
   */
  public final void drawTimedPanel( Graphics g ) {
    if( promptChosen ) {
      stateTimer++;
      int duration = ( RaceTrack.keySequences[ lastRange ][ 1 ] - 48 ) * 45;

      if( stateTimer > duration ) {
        stateTimer = 0;
        pendingAction = 1;
        startPending = false;
        playerCar.halted = true;
        phase = 1;
      }

      g.setColor( 0 );
      g.fillRect( 0, 0, screenWidth, 40 );
      g.fillRect( 0, screenHeight - 40, screenWidth, 40 );

      drawSlotLabel( g, promptDigit, promptColor, screenWidth >> 1, screenHeight - 20 - 2 );
    }
  }

  /**
   * Rivals are drawn right of the line and the player left of it. Height is distance*20 over the
   * span finishDistance - startDistance, clamped to 0..height, and a negative player value is
   * drawn at the top.
   */
  private void drawPositionBars( Graphics g, int x, int y, int height ) {
    g.setClip( 0, 0, 128, 160 );

    int bottom = y + height;

    g.setColor( 0x1E2B25 );
    g.drawLine( x - 1, y, x - 1, bottom );
    g.drawLine( x + 1, y, x + 1, bottom );
    g.drawLine( x - 1, y - 1, x + 1, y - 1 );
    g.drawLine( x - 1, bottom + 1, x + 1, bottom + 1 );
    g.setColor( 0xFDF6F6 );
    g.drawLine( x, y, x, bottom );

    long distance = 0;
    // The span is the full race length from the level's start to the finish distance.
    long span = RaceTrack.finishDistance - ( levelData.startDistance );

    int barHeight = 0;
    int carColor = 0;

    // Rivals start at index 1, because cars[0] is always the player car. The first rival and the
    // others get different colours.
    for( int c = 1; c < cars.length; c++ ) {
      if( c == 1 ) {
        carColor = 0x8D92;
      } else {
        carColor = 0xF6FF00;
      }

      distance = cars[ c ].getDistance() * 20;
      barHeight = ( int ) ( ( ( distance * height ) / span ) );
      barHeight = Math.max( barHeight, 0 );
      barHeight = Math.min( barHeight, height );

      int j = bottom - barHeight;

      g.setColor( carColor );
      g.fillRect( x + 2, j, 5, 5 );
    }

    distance = cars[ 0 ].getDistance() * 20;

    carColor = 0xFFBEA3;
    barHeight = ( int ) ( ( ( distance * height ) / span ) );
    if( barHeight < 0 ) {
      barHeight = height;
    }
    barHeight = Math.max( barHeight, 0 );
    barHeight = Math.min( barHeight, height );

    int j = bottom - barHeight;

    g.setColor( carColor );
    g.fillRect( x - 5, j, 5, 5 );

  }

  /**
   * Calls repaint and serviceRepaints, so the bar updates while loading runs on the game thread.
   * It also runs the garbage collector between loading steps.
   */
  public final void setLoadProgress( int p ) {
    loadProgress = p;
    System.gc();
    repaint( 0, 0, 128, 160 );
    serviceRepaints();
  }

  /**
   * Runs inside handleState on the game thread. Each setLoadProgress call repaints the bar between
   * steps. The level's previous resources are unloaded before anything new is created.
   */
  public final void loadLevel() {
    setLoadProgress( 0 );
    timerReady = false;
    ready = true;

    raceElapsed = 0;
    unloadLevel();
    track = new TrackRenderer();
    setLoadProgress( 20 );

    // The two nitro images are loaded only if they are not already held. unloadLevel clears them.
    if( nitroImage == null ) {
      nitroImage = ImageLoader.loadImage( "nitro1", -1 );
    }
    if( nitroGlowImage == null ) {
      nitroGlowImage = ImageLoader.loadImage( "nitro", -1 );
    }
    nitroImage.getWidth();

    countdown = 0;
    needleAngle = 4294967296L;
    raceOver = false;

    carCount = 3;

    // Stages 1 and 6 are a solo time trial (one car, raceMode 0). Every other stage is a race of
    // three cars (raceMode 1).
    if( screen.stageIndex == 1 || screen.stageIndex == 6 ) {
      carCount = 1;
      GameMenu.raceMode = 0;
    } else {
      carCount = 3;
      GameMenu.raceMode = 1;
    }

    // Resource names come from the stage index: stage 3 reads "s3.cfg" and "s3.level".
    byte rawConfigData[] = GameInput.loadResource( "s" + screen.stageIndex + ".cfg" );
    setLoadProgress( 50 );
    byte rawLevelData[] = GameInput.loadResource( "s" + screen.stageIndex + ".level" );

    levelData = new RaceTrack( rawLevelData, rawConfigData, false );

    setLoadProgress( 60 );

    playerCar = null;

    setLoadProgress( 75 );
    cars = new CarPhysics[ carCount ];
    System.gc();

    carCount = cars.length;
    setLoadProgress( 90 );
    placementOrder = new int[ carCount ];

    for( int cIdx = 0; cIdx < cars.length; cIdx++ ) {
      // progress mod levelData length
      long startProgress = ( levelData.startDistance - ( ( carCount * 100 ) << 16 ) + levelData.totalLength )
          % levelData.totalLength;
      cars[ cIdx ] = new CarPhysics();
      cars[ cIdx ].playerMode = cIdx == 0 ? 0 : 1;
      byte carData[] = GameInput.loadResource( "c" + carIds[ cIdx ] + ".cfg" );
      cars[ cIdx ].attachTrack( levelData, carData );
      cars[ cIdx ].baseDistance = levelData.startDistance;
      // Car 0 starts furthest back, so it begins with the worst rank.
      cars[ cIdx ].raceRank = carCount - cIdx;
      cars[ cIdx ].progress = startProgress + cIdx * ( 100 << 16 );

      if( cars[ cIdx ].playerMode != 0 ) {
        cars[ cIdx ].setSpeedFraction( carModes[ cIdx ] );
        cars[ cIdx ].setGripLevel( GameInput.randomInt( 5 ) );
      }
      // Even slots start left of the centre line and odd slots right of it, at a quarter of the
      // road width times 20.
      cars[ cIdx ].position
          .set( levelData
              .offsetPosition(
                  cars[ cIdx ].progress,
                  cIdx % 2 == 0 ? -( levelData.roadWidth / 4 ) * 20 : ( levelData.roadWidth / 4 ) * 20,
                  0 ) );
      cars[ cIdx ].snapshotProgress = cars[ cIdx ].progress;
      // The lateral offset is taken from the placed position, and the car is given a point one
      // segment vector ahead, so it starts aimed along the track.
      int headingSeg = levelData.findSegment( cars[ cIdx ].progress, 0 );
      cars[ cIdx ].lateralOffset = levelData
          .lateralOf( cars[ cIdx ].position.x, cars[ cIdx ].position.z, headingSeg );
      Vector3 trackVec = levelData.segmentVector( headingSeg );
      cars[ cIdx ]
          .applyDelta(
              cars[ cIdx ].position.x + trackVec.x,
              cars[ cIdx ].position.y,
              cars[ cIdx ].position.z + trackVec.z );
      cars[ cIdx ].shiftHistory();
      placementOrder[ cIdx ] = cIdx;

    }
    setLoadProgress( 95 );

    // The player car is always car 0, and every car's rival field points to it, including car 0's
    // own.
    playerCar = cars[ 0 ];

    for( int c = 0; c < cars.length; c++ ) {
      cars[ c ].rival = playerCar;
    }
    setLoadProgress( 98 );

    track.initLevel( levelData, cars );

    setLoadProgress( 100 );

    nitroBarImage = ImageLoader.loadImage( "nitro", -1 );
    nitroBarGlowImage = ImageLoader.loadImage( "nitro1", -1 );

    barWidth = nitroBarImage.getWidth();
    barHeight = nitroBarImage.getHeight();

    gearImage = ImageLoader.loadImage( "gear", -1 );
    speedImage = ImageLoader.loadImage( "speed", -1 );
    speedometerHeight = speedImage.getHeight();

    gearHeight = gearImage.getHeight();
    gearWidth = gearImage.getWidth();
    // The HUD hangs from the bottom of the screen: the gauge top sits one gear-image height up,
    // and the fuel bar sits one bar height up.
    hudBaseY = screenHeight;

    hudTop = ( hudBaseY ) - ( gearHeight );
    barY = hudBaseY - barHeight;
    stateTimer = 0;

    // 30 ticks make drawCountdown show 3, 2, 1 and Go before physics starts in a race.
    countdownTicks = 30;
    
    phase = 1;
    endRequested = false;
    startPending = false;
    // A time trial starts the car already moving at once. A race waits for the 30-tick countdown
    // drawn in drawHud.
    if( GameMenu.raceMode == 0 ) {
      physicsStartPending = true;
      timedMode = false;
      CarPhysics.enabled = true;
      playerCar.velocity = 12000000L;
      countdown = 30;
    } else {
      timedMode = true;
      countdown = 0;
    }

    // Clears all prompt and trigger bookkeeping, so a restarted level begins with no range left
    // and no prompt pending.
    attemptCount = 0;
    playerCar.crashed = false;
    playerCar.promptActive = false;
    promptColor = 0;
    promptIndex = -1;
    lastRange = -1;
    previousRange = -1;
    triggersEnabled = true;
    rangeEventIndex = -1;
    pendingAction = -1;
    stepStartPending = true;
    secondKeyPending = false;
    thirdKeyPending = false;
    phase = 1;
  
  }

  /**
   * Drops the level, tile and image caches, the track sprites and the nitro images. It runs before
   * every load and when leaving a race. clearLevel runs before the track reference is dropped.
   */
  public final void unloadLevel() {
    levelData = null;
    TileMap.clearCache();

    ImageStrip.clearCache();

    for( int i = 0; i < TrackRenderer.sprites.length; i++ ) {
      TrackRenderer.sprites[ i ] = null;
    }

    nitroGlowImage = null;
    nitroImage = null;

    if( track != null ) {
      track.clearLevel();
    }

    track = null;
    System.gc();
    countdown = 0;
  }

  /**
   * Repeats until thread stops naming this thread. After each tick it sleeps 20 ms and then pads
   * the tick's own time up to 100 ms. A 30 ms tick is followed by 20 + 70 ms of sleep, so a frame
   * takes about 120 ms unless tick itself takes 100 ms or more.
   */
  public final void run() {
    Thread thisThread = Thread.currentThread();
    try {
      long time = 0;
      long lastFrameTime = 0;

      while( thisThread == thread ) {
        long frameStart = System.currentTimeMillis();

        tick( time );

        // The time measured here is passed to the next tick as its elapsed time.
        time = System.currentTimeMillis() - lastFrameTime;
        lastFrameTime += time;

        long elapsed = System.currentTimeMillis() - frameStart;

        Thread.sleep( 20 );

        if( elapsed > 500 ) {
          elapsed = 200;
        }

        if( elapsed < 100 ) {
          Thread.sleep( 100 - elapsed );
        } else {
          Thread.yield();
        }
      }
    } catch( InterruptedException e ) {
    }
  }

  /**
   * Draws the load percentage as the menu's progress bar.
   */
  private final void drawScreen( Graphics g ) {
    if( !drawEnabled ) {
      return;
    }

    screen.drawProgressBar( g, 80, loadProgress );
  }

  /**
   * Turns raw key codes into single-bit flags. Some numeric keys share a flag with a negative
   * code: NUM2 and -1 give 1024, NUM8 and -2 give 2048, NUM4 and -3 give 4096, and NUM6 and -4
   * give 8192. -7 and -8 both give 65536. Unknown codes give 0, which adds nothing to heldKeys.
   */
  private static final int mapKeyCode( int code ) {
    switch( code ) {
      case -8:
      case -7:
        return 65536;
      case -6:
        return 32768;
      case -5:
        return 16384;
      case -4:
        return 8192;
      case -3:
        return 4096;
      case -2:
        return 2048;
      case -1:
        return 1024;
      case Canvas.KEY_POUND:
        return 1048576;
      case Canvas.KEY_STAR:
        return 524288;
      case Canvas.KEY_NUM0:
        return 1;
      case Canvas.KEY_NUM1:
        return 2;
      case Canvas.KEY_NUM2:
        return 1024;
      case Canvas.KEY_NUM3:
        return 8;
      case Canvas.KEY_NUM4:
        return 4096;
      case Canvas.KEY_NUM5:
        return 32;
      case Canvas.KEY_NUM6:
        return 8192;
      case Canvas.KEY_NUM7:
        return 128;
      case Canvas.KEY_NUM8:
        return 2048;
      case Canvas.KEY_NUM9:
        return 512;
      default:
        return 0;
    }
  }

  /**
   * Fetches the menu instance at the fixed screen size, sets its mode and switches the canvas to
   * menu state 2.
   */
  public final void openScreen( int mode ) {
    screen = GameMenu.getInstance( 128, 160 );
    screen.gameMode = mode;
    state = 2;
  }

  /**
   * Formats minutes, seconds and hundredths, each with at least two digits: 83456 gives
   * "01:23:45". Minutes over 99 print three digits.
   */
  public static final String formatTime( int millis ) {
    StringBuffer buffer = new StringBuffer();

    String m = padTwoDigits( millis / 1000 / 60 );
    String s = padTwoDigits( ( millis / 1000 ) % 60 );
    String c = padTwoDigits( ( millis / 10 ) % 100 );

    buffer.append( m );
    buffer.append( ":" );
    buffer.append( s );
    buffer.append( ":" );
    buffer.append( c );

    return buffer.toString();
  }

  /**
   * The sign of a negative value is dropped, so -5 prints as "05".
   */
  private static String padTwoDigits( int d ) {
    if( d < 0 ) {
      d = -d;
    }

    if( d < 10 ) {
      return new StringBuffer().append( "0" ).append(
          d ).toString();
    }
    return String.valueOf( d );
  }

  /**
   * Counts of 30 to 23 show "3", 22 to 16 show "2", 15 to 8 show "1", and 7 to 1 show "Go". Zero
   * and values over 30 draw nothing.
   */
  private void drawCountdown( Graphics g, int t ) {
    if( t > 0 && t <= 7 ) {
      screen.textRenderer
          .drawTextAligned(
              g,
              ( screenWidth >> 1 ),
              ( screenHeight >> 1 ) - 10 - 12,
              "Go",
              1025 );
    } else if( t > 7 && t <= 15 ) {
      screen.textRenderer
          .drawTextAligned(
              g,
              ( screenWidth >> 1 ),
              ( screenHeight >> 1 ) - 10 - 12,
              "1",
              1025 );
    } else if( t > 15 && t <= 22 ) {
      screen.textRenderer
          .drawTextAligned(
              g,
              ( screenWidth >> 1 ),
              ( screenHeight >> 1 ) - 10 - 12,
              "2",
              1025 );
    } else if( t > 22 && t <= 30 ) {
      screen.textRenderer
          .drawTextAligned(
              g,
              ( screenWidth >> 1 ),
              ( screenHeight >> 1 ) - 10 - 12,
              "3",
              1025 );
    }
  }

  /**
   * Sound resources are always released. Only a running race (state 3) switches to the pause
   * submenu, mode 19 and menu state 16, and clears keys.
   */
  public final void returnToMenu() {
    GameMenu.soundManager.releaseAll();
    if( state == 3 ) {
      if( screen != null ) {
        screen.gameMode = 19;
        screen.setState( ( byte ) 16 );
        screen.inSubMenu = true;
      }
      GameInput.clearKeys();
      state = 2;
    }
  }

}
