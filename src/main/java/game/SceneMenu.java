/*
 * Runs the front-end menu as a state machine held in the static m_state. start either shows the
 * language and sound prompts first or goes straight to loading. A background thread then runs the
 * loading steps, one per update handshake, and after loading the intro plays and hands over to the
 * main menu. update, processKeys and render each dispatch on m_state; stateTransition sets soft
 * keys and per-state setup, while fadeStateTransition defers a change until processKeys sees the
 * fade colour reached. The main menu leads to slot selection, the character creator (appearance,
 * persona, traits, name) and a confirmation that starts a game in scene 2.
 */
package game;

import com.ea.sdk.SDKMoreGames;
import com.ea.sdk.SDKString;
import com.ea.sdk.SDKUtils;

import generic.AnimPlayer;
import generic.AnimationManager;
import generic.MathExt;

import javax.microedition.lcdui.Graphics;

final class SceneMenu extends Scene implements Runnable {
  /**
   * Static, so the current menu state is shared by every instance and kept across a new SceneMenu;
   * its values are the state numbers handled in stateTransition.
   */
  public static int m_state = 0;
  /**
   * State applied once a fade-out reaches its colour; 0 means nothing is pending, so 0 itself can
   * never be a deferred target.
   */
  private int m_afterFadeState = 0;
  /**
   * Scene and state handed to engine.changeScene when state 2 is entered; changeScene sets both
   * together.
   */
  private int m_nextScene = 0;
  private int m_nextSceneState = -1;
  /**
   * State entered when loading finishes; start replaces it with 6 when a startup prompt is shown
   * first, so the intro follows loading.
   */
  private int m_initialState;
  /**
   * Menu array in the engine's menu format: index 0 holds the item count, index 2 the selected
   * position, and item ids start at index 5, which is how processKeys and drawMainMenu read it.
   */
  private short[] m_mainMenu;
  /**
   * Step of updateLoadingState: 0 begins loading, 1 streams images in batches, 2 finishes and
   * leaves the loading state.
   */
  private int m_loadingState;
  private Thread m_loadingThread;
  /**
   * Handshake with the loading thread: 0 asks for one loading step, 1 means the step has run and
   * the thread is idle, 2 ends run().
   */
  private int m_loadingThreadState;
  private short[] m_languageMenu;
  private SDKString[] m_languageMenuStrings;
  /**
   * Intro sub-state, 0 to 18; also read by drawMainMenu and the title drawing, where 18 means
   * every element is shown fully.
   */
  private int m_introState;
  private int m_introTimer;
  private int m_introMaxTimer;
  private AnimPlayer m_casAnimPlayer;
  private int m_casHairAnim;
  /**
   * String ids of the appearance buttons in list order; m_casButtonIndex indexes this array and
   * the appearance methods switch on these values, so reordering it changes which button does
   * what.
   */
  private final static short[] BUTTON_STRINGS = {
    730, 731, 732, 733, 734, 735, 736, 737, 738, 739, 740, 741, 742,
  };
  /**
   * Filled by getSimPatches in reloadCASSim and passed to loadAllImages to recolour the sim's
   * images.
   */
  private int[] m_palSources = new int[32];
  private int[] m_palPatches = new int[32];
  private AnimPlayer m_casUpArrow;
  private AnimPlayer m_casDownArrow;
  private int m_casButtonIndex;
  /**
   * Current and target vertical scroll of the appearance button list in 16.16 fixed point;
   * updateCASAppearance eases current toward target.
   */
  private int m_casButtonsOffsetF;
  private int m_casButtonsOffsetTargetF;
  /**
   * SimData attribute edited by the selected button, or -1 when it edits none directly; the patch
   * is the palette that supplies colour choices, or -1 when choices are animation frames.
   */
  private int m_casAttribute;
  private int m_casAttributePatch;
  private int m_casColorsOffsetF;
  private int m_casColorsOffsetTargetF;
  private int m_casAttributesButtonsAnim;
  private int m_casAttributesAnimHi;
  private int m_casAttributesAnimLo;
  /**
   * Selected choice on the current button and the inclusive bounds that left and right keys
   * respect.
   */
  private int m_casAttributeIndex;
  private int m_casAttributeIndexMin;
  private int m_casAttributeIndexMax;
  /**
   * Enable the buttons 738, 741 and 735; when false those buttons are skipped in navigation and
   * drawn with their disabled frames.
   */
  private boolean m_casArms;
  private boolean m_casLegs;
  private boolean m_casHairAcc;
  // Color indices for AnimationManager.setColor.
  private final static int[] GRAD_CAS_LIST = {
    11, 12, 13, 14, 15, 14, 13, 12, 11,
  };
  /**
   * Colour indices for the sky and ground bands of renderCASBackground, drawn top to bottom.
   */
  private final static int[] GRAD_CAS_SKY = {
    16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
  };
  private final static int[] GRAD_CAS_GROUND = {
    31, 32, 33, 34, 35, 36, 37, 38, 39,
  };
  private final static char[][] KEY_CHARS = {
    { 'Q', 'W' },
    { 'E', 'R', '1' },
    { 'T', 'Y', '2' },
    { 'U', 'I', '3' },
    { 'O', 'P' },
    { 'A', 'S' },
    { 'D', 'F', '4' },
    { 'G', 'H', '5' },
    { 'J', 'K', '6' },
    { 'L' },
    { 'Z', 'X' },
    { 'C', 'V', '7' },
    { 'B', 'N', '8' },
    { 'M', '9' },
    { '0' },
  };
  /**
   * Name-entry state: a character is pending while m_isCharSelected is true, and
   * m_charSelectedTime runs from initCharEntry, driving both the commit timeout and the cursor
   * blink.
   */
  private boolean m_isCharSelected;
  private int m_cursorPosition;
  private int m_charSelectedTime;
  private int m_lastKeyPressed;
  private int m_charIndex;
  /**
   * Focus is on the delete button in slot selection; while true the engine's slot index is left
   * unchanged.
   */
  private boolean m_deleteButtonSelected;

/**
 * Initializes this object.
 * @param engine instance of AppEngine.
 */
  public SceneMenu(AppEngine engine) {
    super(engine);
    engine.setFadeStep(197379);

    m_casUpArrow = new AnimPlayer();
    m_casDownArrow = new AnimPlayer();
    m_casAnimPlayer = new AnimPlayer();
    // Starts idle so the isAnimating check in updateCASSim starts the right animation on the first
    // update.
    m_casAnimPlayer.setAnimating(false);
  }

/**
 * Signal that this scene has just been started.
 * @param initialState State to transition to when loading is complete.
 */
  public void start(int initialState) {
    AppEngine.DEBUG_MEMORY("SceneMenu.starting");

    initUI();

    m_engine.resetGDGoals();
    initLanguageMenu();

    // -1 means no requested state; the main menu is used.
    if (initialState == -1) {
      initialState = 7;
    }
    m_initialState = initialState;
    // States 4 and 5 are the language and sound prompts, shown before loading, and loading later
    // enters 6, the intro. Any other state loads first in state 1 and is entered when loading
    // completes.
    if ((initialState != 4)
        && (initialState != 5)) {
      stateTransition(1);
    } else {
      m_initialState = 6;
      stateTransition(initialState);
    }

    m_loadingState = 0;

    AppEngine.DEBUG_MEMORY("SceneMenu.started");
  }

  private void DEBUG_SCENEMENULOADING(final String debugMessage) {
  }

  /**
   * Called every update while in state 1. The first call creates and starts the loading thread;
   * later calls set the handshake back to 0 so the thread runs one more step. The engine's own
   * loading update runs on every call.
   */
  private void updateLoading(int time) {
    m_engine.updateLoading(time);
    if (m_loadingThread == null) {
      DEBUG_SCENEMENULOADING("thread starting");
      m_loadingThread = new Thread(this);
      m_loadingThreadState = 0;
      m_loadingThread.start();
    } else {
      m_loadingThreadState = 0;
    }
  }

/**
 * Runs the loading steps on a separate thread.
 */
  public void run() {
    // Loops until a step sets the handshake to 2. When it is 0 the thread claims the step by
    // setting 1 and runs it; otherwise it waits at most one second and rechecks, and as nothing in
    // this class calls notify the wait ends by its timeout.
    while (m_loadingThreadState != 2) {
      if (m_loadingThreadState != 0) {
        try {
          synchronized(this) {
            DEBUG_SCENEMENULOADING("thread waiting");
            wait(1000);
          }
        } catch (InterruptedException e) {
          // Continue to the next iteration in case the state has changed.
        }
      } else {
        m_loadingThreadState = 1;
        updateLoadingState();
      }
    }
    DEBUG_SCENEMENULOADING("thread quiting");
  }

  /**
   * Runs one loading step on the loading thread. While the engine is fading the step returns
   * without progress and the handshake stays 1, so the next updateLoading call retries it.
   */
  private void updateLoadingState() {
    // Wait until fading has completed.
    AppEngine engine = m_engine;
    if (engine.isFading() == true) {
      return;
    }
    DEBUG_SCENEMENULOADING(
      new StringBuffer("updateLoadingState: ").append(m_loadingState)
        .toString());
    switch (m_loadingState) {
      case 0:
        // Builds the main menu, loads the menu sound and string chunk 1, which end frees again,
        // and begins image loading.
        AppEngine.timerBegin();

        m_mainMenu = new short[15];
        initMainMenu(-1);
        loadSounds();

        SDKUtils.loadStringsChunk(1);

        m_loadingState++;
        engine.loadImagesBegin();
        break;
      case 1:
        // loadImagesNext(4) loads a batch per call; the step repeats over many calls until it
        // returns true.
        if (engine.loadImagesNext(4) == true) {
          m_loadingState++;
        }
        break;
      case 2:

        // This transition runs on the loading thread; setting the handshake to 2 afterwards ends
        // run().
        stateTransition(m_initialState);
        m_loadingThreadState = 2;

        AppEngine.timerEnd("loading");
        break;
    }
  }

  private void loadSounds() {
    m_engine.getSoundManager().loadSound(10);
  }

/**
 * Signal that this scene has just been interupted by a stateful scene.
 */
  public void pause() {
  }

/**
 * Signal that this scene has just been resumed after a stateful scene has
 * ended.
 */
  public void resume() {
  }

/**
 * Signal that this scene has just been ended.
 */
  public void end() {
    // Undoes what start and loading set up: unloads image group 3076, calls startMusic with -1,
    // stops sounds and frees string chunk 1.
    AppEngine.DEBUG_MEMORY("SceneMenu.ending");

    AppEngine engine = m_engine;
    engine.unloadAllImages(3076, -1);

    engine.startMusic(-1);
    engine.getSoundManager().stopSounds();

    SDKUtils.freeStringsChunk(1);

    AppEngine.DEBUG_MEMORY("SceneMenu.ended");
  }

/**
 * Renders this scene.
 * @param graphics Graphics instance to render with.
 */
  public void render(Graphics graphics) {
    // An active shared menu takes precedence over m_state. Shared state 5 is the language menu,
    // drawn over a plain clear during the startup prompt (m_state 4) and over the menu background
    // otherwise.
    AppEngine engine = m_engine;
    int sharedMenuState = engine.getSharedMenuState();
    if (sharedMenuState != -1) {
      switch (sharedMenuState) {
        case 5:
          if (m_state == 4) {
            drawClear(graphics, 77);
          } else {
            drawBG(graphics);
          }
          renderLanguageMenu(graphics);
          break;
        default:
          drawBG(graphics);
          engine.renderSharedMenu(graphics);
          engine.renderSoftkeyBar(graphics);
          break;
      }
    } else {
      // States 16 to 19 draw their underlying screen, dim it and put the box set up by
      // prepareGenericMessageBox on top.
      switch (m_state) {
        case 4:
          drawClear(graphics, 77);
          renderLanguageMenu(graphics);
          break;
        case 5:
          drawClear(graphics, 77);
          drawGenericMessageBox(graphics);
          engine.renderSoftkeyBar(graphics);
          break;
        case 1:
          engine.renderLoading(graphics);
          break;
        case 6:
          renderIntro(graphics);
          break;
        case 7:
          drawBG(graphics);
          drawMainMenu(graphics);
          break;
        case 8:
          renderGoalsScreen(graphics, 3);
          engine.renderSoftkeyBar(graphics);
          break;
        case 9:
          engine.getMoreGames().paint(graphics);
          break;
        case 10:
          renderCASAppearance(graphics);
          break;
        case 11:
          renderCASPersona(graphics);
          break;
        case 12:
          renderCASTraits(graphics);
          break;
        case 13:
          renderCASName(graphics);
          break;
        case 14:
        case 15:
          renderSelectSim(graphics);
          break;
        case 16:
          renderSelectSim(graphics);
          engine.renderBackgroundDim(graphics);
          drawGenericMessageBox(graphics);
          engine.renderSoftkeyBar(graphics);
          break;
        case 17:
          renderCASAppearance(graphics);
          engine.renderBackgroundDim(graphics);
          drawGenericMessageBox(graphics);
          engine.renderSoftkeyBar(graphics);
          break;
        case 18:
          renderCASName(graphics);
          engine.renderBackgroundDim(graphics);
          drawGenericMessageBox(graphics);
          engine.renderSoftkeyBar(graphics);
          break;
        case 19:
          drawBG(graphics);
          drawMainMenu(graphics);
          engine.renderBackgroundDim(graphics);
          drawGenericMessageBox(graphics);
          engine.renderSoftkeyBar(graphics);
          break;
      }
    }
  }

/**
 * Incoming key messages to this scene.
 * @param keysPressedDown Keys just pressed.
 * @param keysHeldDown Keys being held.
 */
  public void processKeys(int keysPressedDown, int keysHeldDown) {
    // No input is handled during loading.
    if (m_state == 1) {
      return;
    }
    AppEngine engine = m_engine;
    // A deferred transition from fadeStateTransition is applied here once the fade-out colour is
    // reached; the fade-in then starts and that call's keys are dropped. Since it lives in
    // processKeys, a pending transition waits until keys are next processed.
    if (engine.fadeColorReached()
        && (m_afterFadeState != 0)) {
      stateTransition(m_afterFadeState);
      engine.startFadeIn();
      m_afterFadeState = 0;
      return;
    }
    if (engine.isFading() == true) {
      return;
    }

    int sharedMenuState = engine.getSharedMenuState();
    if (sharedMenuState != -1) {
      switch (sharedMenuState) {
        case 5:
          processKeysLanguageMenu(keysPressedDown, keysHeldDown);
          break;
        default:
          engine.processKeysSharedMenu(keysPressedDown, keysHeldDown);
          break;
      }
      // When the shared menu has just closed, re-entering the current state restores its soft keys
      // and per-state setup.
      if (engine.getSharedMenuState() == -1) {
        stateTransition(m_state);
      }
    } else {
      switch (m_state) {
        case 4:
          processKeysLanguageMenu(keysPressedDown, keysHeldDown);
          break;
        case 5:
          // Sound prompt: either answer sets the sound flag and fades to loading.
          if (checkKeys(keysPressedDown, keysHeldDown, 4128, 256)) {
            engine.getSoundManager().setSoundEnabled(true);
            fadeStateTransition(1);
          } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 512)) {
            engine.getSoundManager().setSoundEnabled(false);
            fadeStateTransition(1);
          }
          break;
        case 6:
          processKeysIntro(keysPressedDown, keysHeldDown);
          break;
        case 7: {
          if (checkKeys(keysPressedDown, keysHeldDown, 4128, 16)) {
            // Runs the id of the selected item: mainMenu[2] is the selected position and ids start
            // at index 5. Example: with position 1 selected the id at index 6, 62, opens the goals
            // list.
            processAction(m_mainMenu[5 + m_mainMenu[2]]);
          } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 4)) {
            // Mask 4 opens the quit confirmation, the same as choosing item 45.
            stateTransition(19);
          } else {
            engine.menuCursorUpDown(m_mainMenu, keysPressedDown);
          }
          break; }
        case 8: {
          processKeysList(keysPressedDown, keysHeldDown);
          if (checkKeys(keysPressedDown, keysHeldDown, 0, 4)) {
            stateTransition(7);
          }
          break; }
        case 10:
          processKeysCASAppearance(keysPressedDown, keysHeldDown);
          break;
        case 11:
          processKeysCASPersona(keysPressedDown, keysHeldDown);
          break;
        case 12:
          processKeysCASTraits(keysPressedDown, keysHeldDown);
          break;
        case 13:
          processKeysCASName(keysPressedDown, keysHeldDown);
          break;
        case 14:
        case 15:
          processKeysSelectSim(keysPressedDown, keysHeldDown);
          break;
        case 16:
          // Delete confirmation: yes clears the current slot's sim data and saves settings, then
          // returns to new-game slot selection (14); no returns to delete mode (15).
          if (checkKeys(keysPressedDown, keysHeldDown, 4128, 256)) {
            engine.resetSimSaveData(engine.getRMSGameSlotIndex());
            engine.saveRMSAppSettings();
            stateTransition(14);
          } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 512)) {
            stateTransition(15);
          }
          break;
        case 17:
          // Confirmation from the appearance screen: yes returns to slot selection; no goes back
          // to appearance with its button position kept, because stateTransition(10) skips the
          // reset when coming from 17.
          if (checkKeys(keysPressedDown, keysHeldDown, 4128, 256)) {
            stateTransition(14);
          } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 516)) {
            stateTransition(10);
          }
          break;
        case 18:
          // Confirmation after naming: yes creates and begins the game and fades to scene 2; no
          // returns to name entry with the text kept, since state 13 skips initCharEntry when
          // coming from 18.
          if (checkKeys(keysPressedDown, keysHeldDown, 4128, 256)) {
            engine.newGame();
            engine.beginGame();
            changeScene(2, -1);
          } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 516)) {
            stateTransition(13);
          }
          break;
        case 19:
          // Quit confirmation: yes enters state 3, which calls engine.endGame.
          if (checkKeys(keysPressedDown, keysHeldDown, 4128, 256)) {
            stateTransition(3);
          } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 516)) {
            stateTransition(7);
          }
          break;
      }
    }

  }

/**
 * Triggers updates on this scene.
 * @param time Number of milliseconds since last update.
 */
  public void update(int time) {
    // While loading only the loading handshake advances.
    if (m_state == 1) {
      updateLoading(time);
      return;
    }

    switch (m_state) {
      case 6:
        updateIntro(time);
        break;
      case 9:
        updateMoreGames();
        break;
      case 10:
        // Appearance and slot selection animate the sim with the non-alternate animation, persona
        // and traits with the alternate one.
        updateCASSim(time, false);
        updateCASAppearance(time);
        break;
      case 11:
        updateCASSim(time, true);
        break;
      case 12:
        updateCASSim(time, true);
        updateCASTraits(time);
        break;
      case 13:
        updateCASName(time);
        break;
      case 14:
        updateCASSim(time, false);
        break;
    }
  }

/**
 * Handles transitions between menu states.
 * @param state State to switch to.
 */
  private void stateTransition(final int state) {
    // Sets the new state, drops pending key presses and commands so the key that caused the change
    // is not reused, then does per-state setup. oldState lets states 10 and 13 keep their progress
    // when returning from their confirmation boxes.
    AppEngine engine = m_engine;
    final int oldState = m_state;
    m_state = state;
    engine.clearKeysPressedDown();
    engine.clearCommandKeys();
    switch (m_state) {
      case 1:
        engine.setSoftKeys(0, 0);
        break;
      case 2:
        // State 2 is the hand-off: it changes the engine scene to the values stored by
        // changeScene.
        engine.changeScene(m_nextScene, m_nextSceneState);
        break;
      case 3:
        engine.endGame();
        break;
      case 4:
        engine.setSoftKeys(0, 16384);
        break;
      case 5:
        engine.setSoftKeys(512, 256);
        prepareGenericMessageBox(81, 82);
        break;
      case 6:
        // The intro loads image group 2, which state 7 unloads again.
        engine.loadAllImages(2);
        engine.setSoftKeys(0, 0);
        initIntro();
        break;
      case 7:
        engine.startMusic(10);
        // Marks the intro as finished so drawMainMenu and the title drawing show every element
        // fully instead of animating it.
        m_introState = 18;
        engine.unloadAllImages(2, 0);
        engine.setSoftKeys(0, 16);
        break;
      case 8:
        initListGoals();
        engine.setSoftKeys(4, 0);
        break;
      case 9:
        engine.stopMusic();
        engine.setMoreGamesActive(true);
        engine.getMoreGames().reset();
        break;
      case 10:
        m_casUpArrow.startAnim(690, 20);
        m_casDownArrow.startAnim(688, 20);
        // Entering from anywhere but persona (11) or the appearance confirmation (17) resets the
        // list to the first button; from persona only the non-alternate sim animation is
        // restarted.
        if ((oldState != 11) && (oldState != 17)) {
          setAppearanceButtonIndex(0, 0);
        } else if (oldState == 11) {
          restartCASSim(false);
        }
        engine.setSoftKeys(4, 2);
        break;
      case 11:
        initListPersonas();
        restartCASSim(true);
        engine.wrapString(743, 1, m_uiInfoBoxWrapWidth);
        // The forward soft key is offered only once a persona is chosen; getPersona returns -1
        // before that.
        engine.setSoftKeys(
            4,
            engine.getSimData().getPersona() != -1 ? 2 : 0);
        break;
      case 12:
        initListTraits();
        restartCASSim(true);
        engine.wrapString(751, 1, m_uiInfoBoxWrapWidth);
        // Forward is offered only when exactly five traits are selected.
        engine.setSoftKeys(
            4,
            5 == engine.getSimData().getNumPlayerTraits() ? 2 : 0);
        break;
      case 13:
        if (oldState != 18) {
          initCharEntry();
        }
        engine.setSoftKeys(0, 0);
        engine.clearExtKey();
        break;
      case 14:
        m_deleteButtonSelected = false;
        reloadCASSim(false);
        engine.setSoftKeys(4, 16);
        break;
      case 15:
        m_deleteButtonSelected = false;
        // Delete mode starts at slot 0, reloading the sim images only when the slot actually
        // changes.
        if (engine.getRMSGameSlotIndex() != 0) {
          engine.setRMSGameSlotIndex(0);
          reloadCASSim(false);
        }
        // The second soft key appears only when the slot holds a saved game.
        engine.setSoftKeys(
            64,
            engine.getRMSActiveGame() ? 32 : 0);
        break;
      case 16:
        engine.setSoftKeys(512, 256);
        prepareGenericMessageBox(58, 57);
        break;
      case 17:
        prepareGenericMessageBox(60, 59);
        engine.setSoftKeys(512, 256);
        break;
      case 18:
        prepareGenericMessageBox(61, 55);
        engine.setSoftKeys(512, 256);
        break;
      case 19:
        prepareGenericMessageBox(71, 45);
        engine.setSoftKeys(512, 256);
        break;
    }
  }

  /**
   * Defers the change to targetState until processKeys sees the fade colour reached; a second call
   * during a running fade-out only replaces the target.
   */
  private void fadeStateTransition(final int targetState) {
    m_afterFadeState = targetState;
    if (m_engine.isFadingOut() == false) {
      m_engine.startFadeOut();
    }
  }

  /**
   * Leaves the menu through a fade: state 2, entered after the fade-out, passes these values to
   * engine.changeScene.
   */
  private void changeScene(final int nextScene, final int nextState) {
    m_nextScene = nextScene;
    m_nextSceneState = nextState;
    fadeStateTransition(2);
  }

  /**
   * Rebuilds the main menu items; item 66 is added only when the more-games service reports itself
   * available, so later positions shift by one. selectedItem is an item id, not a position, and -1
   * is passed on the first build.
   */
  public void initMainMenu(final int selectedItem) {
    final short[] mainMenu = m_mainMenu;
    AppEngine.menuClear(mainMenu, 53, m_engine.getMaxMenuItemsPerScreen());
    AppEngine.menuAppendItem(mainMenu, 54);
    AppEngine.menuAppendItem(mainMenu, 62);
    AppEngine.menuAppendItem(mainMenu, 63);
    AppEngine.menuAppendItem(mainMenu, 64);
    if (m_engine.getMoreGames().isAvailable()) {
      AppEngine.menuAppendItem(mainMenu, 66);
    }
    AppEngine.menuAppendItem(mainMenu, 45);
    AppEngine.menuSelectById(mainMenu, selectedItem);
  }

  /**
   * Maps a main-menu item id to its action. 54 picks slot 0 and opens new-game slot selection; 63
   * and 64 open the engine's shared menu at states 0 and 3, whose keys and drawing processKeys and
   * render then route to the engine.
   */
  private void processAction(final int action) {
    AppEngine engine = m_engine;
    switch (action) {
      case 45:
        stateTransition(19);
        break;
      case 54:
        engine.setRMSGameSlotIndex(0);
        stateTransition(14);
        break;
      case 62:
        stateTransition(8);
        break;
      case 63:
        engine.stateTransitionSharedMenu(0);
        break;
      case 64:
        engine.stateTransitionSharedMenu(3);
        break;
      case 66:
        stateTransition(9);
        break;
      default:
        AppEngine.ASSERT(false, "not implemented");
        break;
    }
  }

  /**
   * Runs the more-games screen until it deactivates, then clears the engine flag and returns to
   * the main menu.
   */
  private void updateMoreGames() {
    final SDKMoreGames moreGames = m_engine.getMoreGames();
    if (moreGames.isActive()) {
      moreGames.update();
    } else {
      m_engine.setMoreGamesActive(false);
      stateTransition(7);
    }
  }

  /**
   * Built once per instance, on the first start. Each language index is both the item id and the
   * index into m_languageMenuStrings, whose names come from each language's header. The stored
   * language, when set, is written straight into the selected position at index 2, which works
   * because ids equal positions here.
   */
  private void initLanguageMenu() {
    if (m_languageMenu == null) {
      AppEngine engine = m_engine;
      short[] languageMenu;
      final int numLanguages = engine.getNumLanguages();
      m_languageMenu = languageMenu = new short[5 + numLanguages];
      AppEngine.menuClear(languageMenu, 3, engine.getMaxMenuItemsPerScreen());

      SDKString[] strings = new SDKString[numLanguages + 1];
      m_languageMenuStrings = strings;
      for (int i = 0; i < numLanguages; i++) {
        AppEngine.menuAppendItem(languageMenu, i);
        strings[i] = SDKUtils.getHeaderString(i, 0, null);
      }

      final int currentLanguage = engine.getRMSLangIndex();
      if (currentLanguage != -1) {
        languageMenu[2] = (short)currentLanguage;
      }
    }
  }

  private void renderLanguageMenu(Graphics graphics) {
    drawGenericMenu(graphics, m_languageMenu, 1, m_languageMenuStrings);
    m_engine.renderSoftkeyBar(graphics);
  }

  /**
   * Moving the cursor previews the language at once through setCurrentLanguage; confirming loads
   * its chunks and saves settings. When opened from the shared menu, cancel restores the saved
   * language; at the startup prompt cancel does nothing.
   */
  private void processKeysLanguageMenu(int keysPressedDown, int keysHeldDown) {
    AppEngine engine = m_engine;
    short[] languageMenu = m_languageMenu;
    final short previousLanguage = languageMenu[2];

    if (checkKeys(keysPressedDown, keysHeldDown, 4128, 16384)) {
      // Confirm the selected language.
      engine.loadLanguageChunks(previousLanguage);
      engine.saveRMSAppSettings();
      // Inside the shared menu, return to its state 0; at startup continue to the sound prompt (5)
      // after a fade.
      if (engine.getSharedMenuState() == 5) {
        engine.stateTransitionSharedMenu(0);
      } else {
        fadeStateTransition(5);
      }
    } else if (checkKeys(keysPressedDown, keysHeldDown, 524288, 32768)) {
      if (engine.getSharedMenuState() == 5) {
        SDKUtils.setCurrentLanguage(engine.getRMSLangIndex());
        engine.stateTransitionSharedMenu(0);
      }
    } else {
      engine.menuCursorUpDown(languageMenu, keysPressedDown);
      final short selectedLanguage = languageMenu[2];
      if (selectedLanguage != previousLanguage) {
        SDKUtils.setCurrentLanguage(selectedLanguage);
      }
    }
  }

  private void initIntro() {
    // Stops any running fade so the intro starts at once at sub-state 0.
    m_engine.stopFade();
    introStateTransition(0);
  }

  /**
   * Sets each intro sub-state's duration in milliseconds; updateIntro advances when the timer
   * reaches it. State 16 lasts 200 ms per main-menu item, so 6 items give 1200 ms with one button
   * appearing every 200 ms. State 18 ends the intro by entering the main menu, leaving a duration
   * of 0.
   */
  private void introStateTransition(final int state) {
    int time = 0;
    switch (state) {
      case 0:
        time = 500;
        break;
      case 1:
        time = 1000;
        break;
      case 2:
        time = 2000;
        break;
      case 3:
        time = 600;
        break;
      case 4:
        time = 500;
        break;
      case 5:
        time = 600;
        break;
      case 6:
        time = 300;
        break;
      case 7:
        time = 750;
        break;
      case 8:
        time = 700;
        break;
      case 9:
        time = 600;
        break;
      case 10:
        time = 600;
        break;
      case 11:
        time = 700;
        break;
      case 12:
        time = 750;
        break;
      case 13:
        time = 750;
        break;
      case 14:
        time = 500;
        break;
      case 15:
        time = 750;
        break;
      case 16:
        time = m_mainMenu[0] * 200;
        break;
      case 17:
        time = 500;
        break;
      case 18:
        stateTransition(7);
        break;
      default:
        AppEngine.ASSERT(false, "invalid state");
        break;
    }

    m_introState = state;
    m_introTimer = 0;
    m_introMaxTimer = time;
  }

  private void updateIntro(int time) {
    // State 13 never times out: its timer wraps modulo 750 to keep the prompt blinking until
    // processKeysIntro advances it. Any overrun past a duration is discarded, as each new
    // sub-state restarts the timer at 0.
    m_introTimer += time;
    if (m_introTimer >= m_introMaxTimer) {
      if (m_introState == 13) {
        m_introTimer %= 750;
      } else {
        introStateTransition(m_introState + 1);
      }
    }
  }

  private void processKeysIntro(int keysPressedDown, int keysHeldDown) {
    // Only state 13, the waiting prompt, reacts to keys; the rest of the intro plays through.
    if ((m_introState == 13)
        && checkKeys(keysPressedDown, keysHeldDown, 4128, 0)) {
      introStateTransition(m_introState + 1);
    }
  }

  private void renderIntro(Graphics graphics) {
    // States 0 and 4 are blank, 1 to 3 show the logo with a fade over it, 5 ramps a grey fill, 6
    // to 13 build up the title, 14 adds the menu box over it, and 15 to 17 draw the background
    // with the menu animating in.
    switch (m_introState) {
      case 0:
        drawClear(graphics, 0);
        break;
      case 1:
        drawEALogo(graphics);
        drawBlackFade(graphics, m_introMaxTimer - m_introTimer, m_introMaxTimer);
        break;
      case 2:
        drawEALogo(graphics);
        break;
      case 3:
        drawEALogo(graphics);
        drawBlackFade(graphics, m_introTimer, m_introMaxTimer);
        break;
      case 4:
        drawClear(graphics, 0);
        break;
      case 5:
        drawGreyClear(graphics, m_introTimer, m_introMaxTimer);
        break;
      case 6:
        drawClear(graphics, 99);
        break;
      case 7:
        drawClear(graphics, 99);
        drawTheSims3(graphics);
        break;
      case 8:
        drawClear(graphics, 99);
        drawTheSims3(graphics);
        break;
      case 9:
      case 10:
      case 11:
        drawClear(graphics, 99);
        drawTheSims3(graphics);
        break;
      case 12:
        drawTheSims3(graphics);
        break;
      case 13:
        drawTheSims3(graphics);
        break;
      case 14:
        drawTheSims3(graphics);
        drawMainMenu(graphics);
        break;
      case 15:
      case 16:
      case 17:
        drawBG(graphics);
        drawMainMenu(graphics);
        break;
      case 18:
        AppEngine.ASSERT(false, "shouldn't be rendering this state");
        break;
    }
  }

  private void drawBlackFade(Graphics graphics, int time, int maxTime) {
    final AppEngine engine = m_engine;
    // fadeValue is 255 minus the elapsed share of 255, clamped so it never drops below 0. Example:
    // maxTime 1000 and time 750 give 191, so fadeValue 64 and colour 0xFF404040. State 1 passes
    // the remaining time, taking the level from 0 to 255; state 3 passes elapsed time, taking it
    // from 255 to 0.
    final int fadeValue = 255 - Math.min((time * 255) / maxTime, 255);
    final int color = 0xFF000000
      | (fadeValue << 16)
      | (fadeValue << 8)
      | (fadeValue << 0);
    engine.renderFade(graphics, 0, color, 0, 0,
      engine.getWidth(), engine.getHeight());
  }

  private void drawGreyClear(Graphics graphics, int time, int maxTime) {
    final AppEngine engine = m_engine;
    // The grey level rises with elapsed time from 0 to 255, clamped at 255. Example: 300 of 600 ms
    // gives 127 and colour 0xFF7F7F7F.
    final int fadeValue = Math.min((time * 255) / maxTime, 255);
    final int color = 0xFF000000
      | (fadeValue << 16)
      | (fadeValue << 8)
      | (fadeValue << 0);
    graphics.setColor(color);
    graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
  }

  private void drawClear(Graphics graphics, final int color) {
    final AppEngine engine = m_engine;
    // The colour is an AnimationManager colour index, not an RGB value.
    AnimationManager.setColor(graphics, color);
    graphics.fillRect(0, 0, engine.getWidth(), engine.getHeight());
  }

  private void drawEALogo(Graphics graphics) {
    final AppEngine engine = m_engine;
    drawClear(graphics, 60);
    AnimationManager.drawAnimFrame(graphics, 566, 0, engine.getHalfWidth(), engine.getHalfHeight());
  }

  /**
   * Draws the title in layers added as m_introState grows, so each element stays once it has
   * arrived; the language at index 1 uses animation 568 instead of 567. f is the 16.16 fraction of
   * the current sub-state elapsed, or 0 when its duration is 0.
   */
  private void drawTheSims3(Graphics graphics) {
    final AppEngine engine = m_engine;
    int anim = 567;
    if (engine.getRMSLangIndex() == 1) {
      anim = 568;
    }

    final int centerX = engine.getHalfWidth();
    final int centerY = engine.getHalfHeight();
    int f = 0;
    if (m_introMaxTimer != 0) {
      f = MathExt.Fdiv(m_introTimer, m_introMaxTimer);
    }

    if (m_introState >= 12) {
      AnimationManager.drawAnimFrame(graphics, anim, 8, centerX, centerY);
    }

    if (m_introState >= 11) {
      AnimationManager.drawAnimFrame(graphics, anim, 6, centerX, centerY);
    }

    AnimationManager.drawAnimFrame(graphics, anim, 0, centerX, centerY);
    int posX = centerX;
    // In state 10 the frame 4 element slides from the right screen edge to the centre on the
    // overshooting path 3.
    if (m_introState == 10) {
      posX = getPath(engine.getWidth(), centerX, f, 3);
    }

    // During that overshoot posX passes the centre and offsetX turns negative, pushing the
    // elements drawn with it left by the same amount; otherwise offsetX is 0.
    int offsetX = Math.min(0, posX - centerX);
    if (m_introState >= 8) {
      int posAboveScreen = -AnimationManager.getAnimFrameHeight(anim, 1);
      int posOnScreen = centerY;
      int y = posOnScreen;
      // In state 8 frame 1 drops from just above the screen to the centre with overshoot; frame 2
      // appears only once it has reached or passed the centre.
      if (m_introState == 8) {
        y = getPath(posAboveScreen, posOnScreen, f, 4);
      }
      if (y >= centerY) {
        AnimationManager.drawAnimFrame(graphics, anim, 2, centerX, centerY);
      }

      AnimationManager.drawAnimFrame(graphics, anim, 1, centerX + offsetX, y);
    }

    if (m_introState >= 9) {
      int x = centerX;
      // In state 9 string 28 slides in from the left edge; its anchor is frame 3's fire point,
      // shifted 9 pixels down.
      if (m_introState == 9) {
        x = getPath(0, centerX, f, 3);
      }
      final int[] point = m_tempInt4;
      AnimationManager.getAnimFrameFirePoint(point, anim, 3, 0);
      drawThe(graphics, x + offsetX + point[0], centerY + point[1] + 9, 3);
    }

    if (m_introState >= 10) {
      AnimationManager.drawAnimFrame(graphics, anim, 4, posX, centerY);
      if (posX <= centerX) {
        AnimationManager.drawAnimFrame(graphics, anim, 5, posX, centerY);
      }
    }

    if (m_introState == 13) {
      // Blinking prompt.
      if ((m_introTimer % 750) < 375) {
        // Visible for the first 375 ms of every 750 ms cycle, matching the timer wrap in
        // updateIntro.
        final int[] point = m_tempInt4;
        AnimationManager.getAnimFrameFirePoint(point, anim, 7, 0);
        engine.drawString(37, 0, centerX + point[0], centerY + point[1], Graphics.HCENTER | Graphics.VCENTER);
      }
    }
  }

  private void drawThe(Graphics graphics, int x, int y, int color) {
    final AppEngine engine = m_engine;
    // Draws string 28 centred on the point in the given font colour.
    engine.drawString(engine.getString(28), color, x, y, Graphics.HCENTER | Graphics.VCENTER);
  }

  // Interpolates from min to max by the 16.16 fraction time along the given path type.
  private int getPath(int min, int max, int time, int type) {
    // delta is negative when moving toward a smaller value, such as the slide from screen width to
    // centre, and Fmul keeps its sign.
    final int delta = max - min;
    switch (type) {
      case 0:
        break;
      case 1:
        return min + MathExt.clip(
            MathExt.Fmul(
              MathExt.smoothstepF(0, 65536, time),
              delta),
            0, delta);
      case 2:
        return min + MathExt.clip(
            MathExt.Fmul(
              MathExt.smoothstepF(0, 65536, 32768 + (time >> 1)),
              delta),
            0, delta);
      case 3: {
        int f;
        // Overshoot path: up to time 58982 (0.9) a smoothstep rises to 68812 (about 1.05), then f
        // falls linearly back to exactly 1.0 over the last 6554 (0.1). Example at 62259 (0.95):
        // Fdiv gives 0.5, so f is 1 + 0.05 × 0.5 = 1.025.
        if (time < 58982) {
          f = MathExt.Fmul(
            MathExt.smoothstepF(0, 58982, time),
            68812);
        } else {
          f = 65536 + MathExt.Fmul(3276, 65536 - MathExt.Fdiv(time - 58982, 6554));
        }

        return min + MathExt.Fmul(f, delta); }
      case 4: {
        int f;
        // Same shape, with the rise ending at 55705 (0.85) and the settle taking 9831 (0.15).
        if (time < 55705) {
          f = MathExt.Fmul(
            MathExt.smoothstepF(0, 55705, time),
            68812);
        } else {
          f = 65536 + MathExt.Fmul(3276, 65536 - MathExt.Fdiv(time - 55705, 9831));
        }

        return min + MathExt.Fmul(f, delta); }
      case 5: {
        int f;
        // Bounce path: rises to 98304 (1.5) by 49152 (0.75), then returns to 1.0 over the last
        // 16384 (0.25). drawMainMenu uses it with min -3 and max 0, so a new button starts 3
        // pixels up, swings to 1.5 pixels below its place and lands on 0.
        if (time < 49152) {
          f = MathExt.Fmul(
            MathExt.smoothstepF(0, 49152, time),
            98304);
        } else {
          f = 65536 + MathExt.Fmul(32768,
              65536 - MathExt.Fdiv(time - 49152, 16384));
        }

        return min + MathExt.Fmul(f, delta); }
      case 6: {
        int f;
        // A sine rise to 72089 (about 1.1) over the first half, then a cosine swing around 1.0
        // whose amplitude shrinks linearly from 6554 (0.1) to 0 by the end.
        if (time < 32768) {
          int angle = MathExt.Fdiv(MathExt.Fmul(time, 102944), 32768);
          f = MathExt.Fmul(MathExt.Fsin(angle), 72089);
        } else {
          int progress = MathExt.Fdiv(time - 32768, 32768);
          int angle = MathExt.Fmul(progress, 617662);

          // Oscillation amplitude decays to zero.
          int damping = 6554 - MathExt.Fmul(6554, progress);

          f = MathExt.Fmul(MathExt.Fcos(angle), damping);
          f += 65536;
        }

        return min + MathExt.Fmul(f, delta); }
      default:
        AppEngine.ASSERT(false, "invalid path type");
        break;
    }
    // Type 0 and any unknown type use linear interpolation clamped to the range; the menu box
    // growth and soft key slide use type 0.
    return min + MathExt.clip(
        MathExt.Fmul(time, delta),
        0, delta);
  }

  private void drawBG(Graphics graphics) {
    final AppEngine engine = m_engine;
    int anim = 567;
    if (engine.getRMSLangIndex() == 1) {
      anim = 568;
    }
    final int centerX = engine.getHalfWidth();
    final int centerY = engine.getHalfHeight();
    // The menu background is frame 8 of the title animation, the same layer the intro ends with.
    AnimationManager.drawAnimFrame(graphics, anim, 8, centerX, centerY);
  }

  private void drawMainMenu(Graphics graphics) {
    AppEngine engine = m_engine;
    final short[] mainMenu = m_mainMenu;
    final int items = mainMenu[0];
    final int selected = mainMenu[2];

    // Box height from the item count: 22 per item minus 2, plus 14, 19, 5 and 19. Example: 6 items
    // give 132 - 2 + 57 = 187 pixels. titleWidth is 140 of every 176 pixels of width, so a
    // 176-wide screen gives 140 with titleX 18.
    final int messageBoxHeight = 22 * items - 2 + 14
      + 19 + 5 + 19;
    final int titleWidth = (engine.getWidth() * 140) / 176;
    final int titleX = (engine.getWidth() - titleWidth) >> 1;
    final int titleY = ((engine.getHeight() - messageBoxHeight) >> 1) + 2;

    int f = 0;
    if (m_introMaxTimer != 0) {
      f = MathExt.Fdiv(m_introTimer, m_introMaxTimer);
    }

    int boxHeight = messageBoxHeight;
    int boxY = titleY;
    // In intro state 14 the box grows linearly from 27 pixels to full height, recentred as it
    // grows; afterwards it sits at titleY.
    if (m_introState == 16 - 2) {
      boxHeight = getPath(27, messageBoxHeight, f, 0);
      boxY = ((engine.getHeight() - boxHeight) >> 1) + 2;
    }

    drawTitleBox(graphics, titleX, boxY, titleWidth, boxHeight, -1, 4);

    if (m_introState >= 15) {
      final int centerX = engine.getWidth() >> 1;
      int posOnScreen = titleY + 9;
      int y = posOnScreen;
      // In state 15 title frame 9 drops from above with overshoot; its text anchor always comes
      // from animation 567, whichever variant is drawn.
      if (m_introState == 15) {
        int posAboveScreen = -AnimationManager.getAnimFrameHeight(567, 9);
        y = getPath(posAboveScreen, posOnScreen, f, 3);
      }
      if (engine.getRMSLangIndex() == 1) {
        AnimationManager.drawAnimFrame(graphics, 568, 9, centerX, y);
      } else {
        AnimationManager.drawAnimFrame(graphics, 567, 9, centerX, y);
      }
      final int[] point = m_tempInt4;
      AnimationManager.getAnimFrameFirePoint(point, 567, 9, 0);
      drawThe(graphics, centerX + point[0], y + point[1] + 5, 4);
    }

    if (m_introState >= 16) {
      final int buttonWidth = titleWidth - 14;
      final int buttonX = titleX + 7;

      int numToRender = items;
      // In state 16, buttons before numToRender are drawn in place, the one at numToRender bounces
      // in and later ones are not drawn. Example: timer 450 draws two buttons fully and the third
      // at f = 50/200 = 0.25 of its path.
      if (m_introState == 16) {
        numToRender = m_introTimer / 200;
        f = MathExt.Fdiv(m_introTimer % 200, 200);
      }

      int y = titleY + 22 + 7 + 19;
      for (int i = 0; i < items; i++) {
        int yPos = y;
        if (i == numToRender) {
          yPos = y + getPath(-3, 0, f, 5);
        } else if (i > numToRender) {
          break;
        }

        // Position 4 is drawn with the more-games button variant; other positions use the plain
        // button box.
        if (i == 4) {
          drawButtonBoxForMoreGames(graphics, buttonX, yPos, buttonWidth, 20, i == selected, mainMenu[5 + i]);
        } else {
          drawButtonBox(graphics, buttonX, yPos, buttonWidth, 20, i == selected, mainMenu[5 + i]);
        }

        y += 22;
      }
    }

    if (m_introState >= 17) {
      int y = 0;
      // In state 17 the soft key bar rises linearly from 15 pixels below its place to 0.
      if (m_introState == 17) {
        final int posOnScreen = 0;
        final int posBelowScreen = 15;// 15 is height of softkeybar
        y = posBelowScreen - getPath(posOnScreen, posBelowScreen, f, 0);
      }

      engine.renderSoftkeyBar(graphics, y);
    }

  }

  /**
   * Begins character creation for the current slot: clears its game data and name, then derives
   * the arms, legs and hair-accent flags from the attributes so disabled buttons are skipped.
   * Entering state 10 from slot selection resets the button list, and the sim images are reloaded
   * for the reset attributes.
   */
  private void casStart() {
    final AppEngine engine = m_engine;
    final SimData simData = engine.getSimData();

    engine.resetRMSGameData();
    engine.clearSimName();
    m_casArms = simData.getSimAttribute(0, 6) != 0;
    m_casLegs = simData.getSimAttribute(0, 8) != 0;
    m_casHairAcc = doesHairStyleHaveAccent(simData.getSimAttribute(0, 2));

    m_cursorPosition = 0;

    stateTransition(10);
    reloadCASSim(false);
  }

  /**
   * Restarts the sim animation and reloads its images with colour remapping: getSimPatches fills
   * the source and patch tables for sim 0, group 3072 is unloaded, and chunk 2048 (attribute 0 is
   * 0) or 1024 is loaded with those tables. Called after edits that change colours or body parts.
   */
  private void reloadCASSim(boolean alternate) {
    restartCASSim(alternate);

    final AppEngine engine = m_engine;
    final SimWorld simWorld = engine.getSimWorld();
    final SimData simData = engine.getSimData();
    final int[] palSources = m_palSources;
    final int[] palPatches = m_palPatches;
    simWorld.getSimPatches(
    0,
    palSources,
    palPatches);
    final int chunkSex = (simData.getSimAttribute(0, 0) == 0)
      ? 2048
      : 1024;
    engine.unloadAllImages(3072, -1);
    engine.loadAllImages(chunkSex, palSources, palPatches, 0);
  }

  /**
   * With persona set, (x, y) is where frame 0's fire point 1 lands rather than the origin, which
   * pins the sim to the bottom-right corner on the persona and traits screens. Hair uses hairstyle
   * attribute 2 as its frame, drawn at the body's current fire point 0 so it follows the
   * animation. An extra layer is drawn when attribute 8 is non-zero, matched to the body
   * animation.
   */
  private void drawCASSim(
    Graphics graphics,
    final int x, final int y,
    final boolean persona) {
    final SimData simData = m_engine.getSimData();

    final int anim = m_casAnimPlayer.getAnimID();
    int simX = x;
    int simY = y;
    if (persona) {
      final int[] point = m_tempInt4;
      AnimationManager.getAnimFrameFirePoint(point, anim, 0, 1);
      simX -= point[0];
      simY -= point[1];
    }

    m_casAnimPlayer.drawAnim(graphics, simX, simY);

    final int[] point = m_tempInt4;
    m_casAnimPlayer.getFirePointCurrFrame(point, 0);
    final int headIndex = simData.getSimAttribute(0, 2);
    AnimationManager.drawAnimFrame(graphics, m_casHairAnim, headIndex, simX + point[0], simY + point[1]);

    if (simData.getSimAttribute(0, 8) != 0) {
      int patchAnim = 17100;
      if (anim == 712) {
        patchAnim = 713;
      } else if (anim == 715) {
        patchAnim = 716;
      }
      AnimationManager.drawAnimFrame(graphics, patchAnim, 0, simX, simY);
    }
  }

  /**
   * Picks body and hair animations from attribute 0: when it is 0, alternate chooses between two
   * sets; otherwise the same set is used either way. The animation plays once and updateCASSim
   * restarts it when it ends.
   */
  private void restartCASSim(boolean alternate) {
    int anim;
    int hairAnimationIndex;
    if (m_engine.getSimData().getSimAttribute(0, 0) == 0) {
      if (alternate) {
        anim = 715;
        hairAnimationIndex = 717;
      } else {
        anim = 17099;
        hairAnimationIndex = 17101;
      }
    } else {
      anim = 712;
      hairAnimationIndex = 714;
    }

    m_casAnimPlayer.startAnim(anim, 4);
    m_casHairAnim = hairAnimationIndex;
  }

  /**
   * Restarting here makes the sim animation loop.
   */
  private void updateCASSim(int time, boolean alternate) {
    if (m_casAnimPlayer.isAnimating() == false) {
      restartCASSim(alternate);
    }
    m_casAnimPlayer.updateAnim(time);
  }

  /**
   * Arrow players play a press animation started by processKeysCASAppearance and return to their
   * idle animation when it ends. The list and colour strip offsets ease toward their targets in
   * 16.16 fixed point.
   */
  private void updateCASAppearance(int time) {
    AnimPlayer arrow;
    arrow = m_casUpArrow;
    arrow.updateAnim(time);
    if (arrow.isAnimating() == false) {
      arrow.startAnim(690, 20);
    }

    arrow = m_casDownArrow;
    arrow.updateAnim(time);
    if (arrow.isAnimating() == false) {
      arrow.startAnim(688, 20);
    }

    updateLeftRightArrows(time);

    m_casButtonsOffsetF = interpolateValue(m_casButtonsOffsetF, m_casButtonsOffsetTargetF, time, 8);
    m_casColorsOffsetF = interpolateValue(m_casColorsOffsetF, m_casColorsOffsetTargetF, time, 8);

    // Snap to the target once within half a pixel.
    if (Math.abs(m_casButtonsOffsetF - m_casButtonsOffsetTargetF) < 32768) {
      m_casButtonsOffsetF = m_casButtonsOffsetTargetF;
    }
    if (Math.abs(m_casColorsOffsetF - m_casColorsOffsetTargetF) < 32768) {
      m_casColorsOffsetF = m_casColorsOffsetTargetF;
    }
  }

  /**
   * Checks run in a fixed order, so only the first match acts per call. Up and down move through
   * the button list, stopping at both ends. On the preset button (730) left and right step through
   * presets and wrap; on other buttons they change the value within its bounds and reload the sim
   * images.
   */
  private void processKeysCASAppearance(int keysPressedDown, int keysHeldDown) {
    if (checkKeys(keysPressedDown, keysHeldDown, 0, 4)) {
      stateTransition(17);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 2)) {
      fadeStateTransition(11);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 8196, 0)
        && (m_casButtonIndex > 0)) {
      m_casUpArrow.startAnim(689, 16);
      setAppearanceButtonIndex(m_casButtonIndex - 1, -1);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 16640, 0)
        && (m_casButtonIndex < (BUTTON_STRINGS.length - 1))) {
      m_casDownArrow.startAnim(687, 16);
      setAppearanceButtonIndex(m_casButtonIndex + 1, 1);
    } else if (BUTTON_STRINGS[m_casButtonIndex] == 730) {
      if (checkKeys(keysPressedDown, keysHeldDown, 32784, 0)) {
        setAppearancePreset(m_casAttributeIndex - 1);
        triggerLeftArrow();
      } else if (checkKeys(keysPressedDown, keysHeldDown, 65600, 0)) {
        setAppearancePreset(m_casAttributeIndex + 1);
        triggerRightArrow();
      }
    } else if (checkKeys(keysPressedDown, keysHeldDown, 32784, 0)
        && (m_casAttributeIndex > m_casAttributeIndexMin)) {
      setAppearanceAttributeIndex(m_casAttributeIndex - 1, false);
      triggerLeftArrow();
      reloadCASSim(false);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 65600, 0)
        && (m_casAttributeIndex < m_casAttributeIndexMax)) {
      setAppearanceAttributeIndex(m_casAttributeIndex + 1, false);
      triggerRightArrow();
      reloadCASSim(false);
    }
  }

  /**
   * Wraps index into 0..presets-1: -1 becomes the last preset and presets becomes 0. The preset's
   * first ten bytes go into attributes 0 to 9, and bytes 10 and 11 set the arms and legs flags, a
   * zero byte meaning enabled.
   */
  private void setAppearancePreset(int index) {
    SimData simData = m_engine.getSimData();

    final int presets = simData.getPresetCount();
    int normalizedIndex;
    if (index < 0) {
      normalizedIndex = presets - 1;
    } else if (index >= presets) {
      normalizedIndex = 0;
    } else {
      normalizedIndex = index;
    }

    m_casAttributeIndex = normalizedIndex;

    final byte[] attributes = simData.getAttributePreset(normalizedIndex);
    for (int i = 0; i < 10; i++) {
      simData.setPlayerSimAttribute(i, attributes[i]);
    }
    m_casArms = attributes[10] == 0;
    m_casLegs = attributes[11] == 0;
    m_casHairAcc = doesHairStyleHaveAccent(simData.getSimAttribute(0, 2));

    reloadCASSim(false);
  }

  private void setAppearanceButtonIndex(int index, int delta) {
    AppEngine engine = m_engine;

    // Skip buttons that are disabled.
    int buttonIndex = index;
    // Each disabled button adds one more step of delta, checked in list order; none sits at either
    // end of the list, so the index stays in 0..12. With delta 0 no step is taken. Example: moving
    // down from 737 (index 7) with arms disabled lands on 739 (index 9).
    if (!m_casArms && BUTTON_STRINGS[buttonIndex] == 738) {
      buttonIndex += delta;
    }

    if (!m_casLegs && BUTTON_STRINGS[buttonIndex] == 741) {
      buttonIndex += delta;
    }

    if (!m_casHairAcc && BUTTON_STRINGS[buttonIndex] == 735) {
      buttonIndex += delta;
    }

    // Offset that centres the selected button, clamped between showing the last button at the
    // bottom and 2 pixels from the top. Example: list 120 high, buttons 20 high, 13 buttons, index
    // 6: 60 + 2 - 120 - 10 = -68, inside -142..2; index 0 gives 52, clamped to 2.
    final int buttonListHeight = engine.getHeight() - 15
      - (AnimationManager.getAnimFrameHeight(706, 0) << 1);
    final int buttonCount = AnimationManager.getAnimFrameCount(696);
    final int buttonHeight = AnimationManager.getAnimFrameHeight(697, 0);

    int offsetY = MathExt.clip(
        (buttonListHeight >> 1) + 2 - (buttonHeight * buttonIndex) - (buttonHeight >> 1),
        buttonListHeight - 2 - (buttonHeight * buttonCount),
        2);
    m_casButtonsOffsetTargetF = (offsetY << 16);
    // delta 0 jumps straight to the target; stepping leaves the current offset to ease in
    // updateCASAppearance.
    if (delta == 0) {
      m_casButtonsOffsetF = (offsetY << 16);
    }
    m_casButtonIndex = buttonIndex;

    // Set: m_casAttribute, m_casAttributesButtonsAnim, m_casAttributeIndexMin, m_casAttributeIndexMax
    int colorAnim = 698;
    int colorAnimHi = 203;
    int colorAnimLo = 203;
    int attribute = -1;
    int casAttributePatch = -1;
    int attributeIndexMin = 0;
    // Per button: the attribute it edits, the palette supplying its colour choices and the
    // animations showing its choices. Buttons 737 and 740 edit no attribute directly; their choice
    // 0 means the body part is shown and 1 hidden.
    switch (BUTTON_STRINGS[buttonIndex]) {
      case 731:
        colorAnimLo = 700;
        colorAnimHi = 699;
        attribute = 0;
        break;
      case 732:
        casAttributePatch = 0;
        attribute = 1;
        break;
      case 733:
        if (engine.getSimData().getSimAttribute(0, 0) == 1) {
          colorAnimHi = 701;
          colorAnimLo = 702;
        } else {
          colorAnimHi = 703;
          colorAnimLo = 704;
        }
        attribute = 2;
        break;
      case 734:
        casAttributePatch = 1;
        attribute = 3;
        break;
      case 735:
        casAttributePatch = 2;
        attribute = 4;
        break;
      case 736:
        casAttributePatch = 3;
        attribute = 5;
        break;
      case 737:
        colorAnimHi = 709;
        colorAnimLo = 710;
        m_casAttributeIndex = m_casArms ? 0 : 1;
        break;
      case 738:
        casAttributePatch = 4;
        attribute = 6;
        attributeIndexMin = 1;
        break;
      case 739:
        casAttributePatch = 5;
        attribute = 7;
        break;
      case 740:
        colorAnimHi = 707;
        colorAnimLo = 708;
        m_casAttributeIndex = m_casLegs ? 0 : 1;
        break;
      case 741:
        casAttributePatch = 6;
        attribute = 8;
        attributeIndexMin = 1;
        break;
      case 742:
        casAttributePatch = 7;
        attribute = 9;
        break;
    }
    m_casAttribute = attribute;
    m_casAttributePatch = casAttributePatch;
    m_casAttributesButtonsAnim = colorAnim;
    m_casAttributesAnimHi = colorAnimHi;
    m_casAttributesAnimLo = colorAnimLo;
    m_casAttributeIndexMin = attributeIndexMin;

    // The choice count comes from the palette length for palette buttons and from the highlighted
    // animation's frame count otherwise. The current value is then selected as absolute, so the
    // colour strip jumps to it instead of easing.
    if (colorAnim != 203) {
      if (casAttributePatch != -1) {
        AppEngine.ASSERT(colorAnim == 698, "need the color anim");
        m_casAttributeIndexMax = engine.getSimWorld().getPal(casAttributePatch).length - 1;
      } else {
        m_casAttributeIndexMax = AnimationManager.getAnimFrameCount(colorAnimHi) - 1;
      }

      if (attribute != -1) {
        setAppearanceAttributeIndex(
          engine.getSimData().getSimAttribute(0, attribute),
          true);
      } else {
        setAppearanceAttributeIndex(m_casAttributeIndex, true);
      }
    }
  }

  private boolean doesHairStyleHaveAccent(final int hairStyle) {
    // Tests hairStyle as a bit of mask 0x000C000D, in the high 16 bits when attribute 0 is 0 and
    // the low 16 otherwise. The low half 0xD has bits 0, 2 and 3 and the high half 0xC bits 18 and
    // 19, so styles 0, 2 and 3 qualify when attribute 0 is non-zero, and only 2 and 3 when it is
    // 0.
    int bit = 1 << hairStyle;
    if (m_engine.getSimData().getSimAttribute(0,
        0) == 0) {
      bit = bit << 16;
    }
    bit &= 0x000C000D;
    return (bit != 0);
  }

  private void setAppearanceAttributeIndex(final int index, final boolean absolute) {
    SimData simData = m_engine.getSimData();

    // Stores the choice and writes it to the button's attribute if it has one. For the arms (737)
    // and legs (740) toggles, choice 0 writes attribute 5 or 7 plus 1 into attribute 6 or 8 and
    // choice 1 writes 0, the value casStart and drawCASSim read as absent. Editing attribute 0 or
    // the hairstyle rechecks the hair-accent flag.
    m_casAttributeIndex = index;
    if (m_casAttribute != -1) {
      simData.setPlayerSimAttribute(m_casAttribute, index);
    }

    final short buttonString = BUTTON_STRINGS[m_casButtonIndex];
    if (buttonString == 737) {
      int bodyType;
      if (index == 0) {
        m_casArms = true;
        bodyType = simData.getSimAttribute(0, 5) + 1;
      } else {
        m_casArms = false;
        bodyType = 0;
      }
      simData.setPlayerSimAttribute(6, bodyType);
    } else if (buttonString == 740) {
      int bodyType;
      if (index == 0) {
        m_casLegs = true;
        bodyType = simData.getSimAttribute(0, 7) + 1;
      } else {
        m_casLegs = false;
        bodyType = 0;
      }
      simData.setPlayerSimAttribute(8, bodyType);
    } else if ((buttonString == 731) || (buttonString == 733)) {
      m_casHairAcc = doesHairStyleHaveAccent(simData.getSimAttribute(0, 2));
    }

    // Centres the chosen swatch in the strip's clip width, clamped so the strip never scrolls past
    // either end; when all swatches fit, widthDifference shifts them toward the middle. Example:
    // clip 100, swatch 12, 20 choices, index 10: 50 - 120 - 6 = -76, inside -140..0; index 0 gives
    // 44, clamped to 0.
    final int[] point = m_tempInt4;
    AnimationManager.getAnimFrameCollisionBox(point, 698, 0, 0);
    final int scissorWidth = point[2];
    final int count = m_casAttributeIndexMax - m_casAttributeIndexMin + 1;
    final int colorWidth = AnimationManager.getAnimFrameWidth(692, 0);
    final int virtualWidth = Math.min(count * colorWidth, scissorWidth);
    final int widthDifference = scissorWidth - virtualWidth;
    int offsetX = MathExt.clip(
        (0 + (virtualWidth >> 1)) - (colorWidth * index) - (colorWidth >> 1) + widthDifference,
        (virtualWidth - 0) - (colorWidth * count) + (widthDifference >> 1),
        0);
    m_casColorsOffsetTargetF = (offsetX << 16);
    if (absolute) {
      m_casColorsOffsetF = (offsetX << 16);
    }
  }

  /**
   * Splits h into equal bands in 16.16 fixed point and rounds each band's end, so rounding never
   * accumulates and the bands cover exactly h rows. Example: h 100 with 15 colours gives step
   * 436906, and band ends round to 7, 13, 20 and finally 100.
   */
  private static final void drawVerticalGradient(Graphics graphics, final int[] colors, final int x, final int y, final int w, final int h) {
    final int count = colors.length;
    final int step = (h << 16) / count;
    int last = 0;
    for (int i = 0; i < count; ++i) {
      final int color = colors[i];
      AnimationManager.setColor(graphics, color);
      int current = ((((i + 1) * step) + 32768) >> 16);
      graphics.fillRect(x, y + last, w, current - last);
      last = current;
    }
  }

  private static final void renderCASBackground(Graphics graphics, int x, int y, int w, int h) {
    // The sky gradient fills the whole area and the ground gradient is painted over its bottom
    // part.
    final int groundHeight = calculateCASGroundHeight(h);
    final int skyHeight = h - groundHeight;

    drawVerticalGradient(graphics, GRAD_CAS_SKY, x, y, w, h);
    drawVerticalGradient(graphics, GRAD_CAS_GROUND, x, y + skyHeight, w, groundHeight);
  }

  private static final int calculateCASGroundHeight(final int h) {
    return MathExt.Fmul(0x45ee, h); // 0.273 of screen
  }

  private void renderCASAppearance(Graphics graphics) {
    final AppEngine engine = m_engine;

    final int screenWidth = engine.getWidth();
    final int viewportHeight = engine.getHeight() - 15;

    renderCASBackground(graphics, 0, 0, screenWidth, viewportHeight);

    final int[] point = m_tempInt4;
    final int buttonSpaceHeight = AnimationManager.getAnimFrameHeight(706, 0);
    final int arrowWidth = AnimationManager.getAnimFrameWidth(706, 0);
    final int buttonListWidth = arrowWidth + 4;
    final int buttonListY = 0 + buttonSpaceHeight;
    final int buttonInnerWidth = arrowWidth - 4;
    final int buttonListHeight = viewportHeight - (buttonSpaceHeight << 1);

    final int simAreaCenterX = (screenWidth + 2 + buttonListWidth) >> 1;

    final int groundHeight = calculateCASGroundHeight(viewportHeight);
    final int simAreaCenterY = viewportHeight - (groundHeight >> 1);

    // The clip is saved because the button list and the colour strip set their own clips; it is
    // restored after each.
    final int savedClipX = graphics.getClipX();
    final int savedClipY = graphics.getClipY();
    final int savedClipWidth = graphics.getClipWidth();
    final int savedClipHeight = graphics.getClipHeight();

    // Button list frame edges
    AnimationManager.setColor(graphics, 60);
    graphics.fillRect(2, 0, 1, viewportHeight);
    graphics.fillRect(2 + buttonListWidth - 1, 0, 1, viewportHeight);
    AnimationManager.setColor(graphics, 77);
    graphics.fillRect(3, 0, 1, viewportHeight);
    graphics.fillRect(2 + buttonListWidth - 2, 0, 1, viewportHeight);

    // Interior edges
    AnimationManager.setColor(graphics, 76);
    graphics.fillRect(4, buttonSpaceHeight, 2, buttonListHeight);
    graphics.fillRect(2 + buttonListWidth - 2 - 2, buttonSpaceHeight, 2, buttonListHeight);

    // Fill
    drawVerticalGradient(graphics, GRAD_CAS_LIST, 6, buttonListY, buttonInnerWidth, buttonListHeight);

    AnimationManager.drawAnimFrame(graphics, 706, 0, 4, 0);
    AnimationManager.drawAnimFrame(graphics, 705, 0, 4, viewportHeight);

    final int buttonListCenterX = 6 + (buttonInnerWidth >> 1);

    final int buttonCount = AnimationManager.getAnimFrameCount(696);
    final int buttonHeight = AnimationManager.getAnimFrameHeight(697, 0);

    // Each arrow shows only when the list can move in its direction.
    if (m_casButtonIndex > 0) {
      AnimationManager.getAnimFrameFirePoint(point, 706, 0, 0);
      m_casUpArrow.drawAnim(graphics,
          4 + point[0],
          0 + point[1]);
    }
    if (m_casButtonIndex < (buttonCount - 1)) {
      AnimationManager.getAnimFrameFirePoint(point, 705, 0, 0);
      m_casDownArrow.drawAnim(graphics,
          4 + point[0],
          viewportHeight + point[1]);
    }

    // Buttons are drawn from the eased offset, one frame per button; the selected one uses
    // animation 697 and disabled ones their own animation at frame 0.
    graphics.setClip(6, buttonListY, buttonInnerWidth, buttonListHeight);
    int offset = buttonListY + (m_casButtonsOffsetF >> 16);
    for (int i = 0; i < buttonCount; i++) {
      int anim = (i == m_casButtonIndex) ? 697 : 696;
      int frame = i;
      if ((BUTTON_STRINGS[i] == 738) && !m_casArms) {
        anim = 695;
        frame = 0;
      }
      if ((BUTTON_STRINGS[i] == 741) && !m_casLegs) {
        anim = 694;
        frame = 0;
      }
      if ((BUTTON_STRINGS[i] == 735) && !m_casHairAcc) {
        anim = 693;
        frame = 0;
      }

      AnimationManager.drawAnimFrame(graphics, anim, frame, buttonListCenterX, offset);
      offset += buttonHeight;
    }

    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

    AnimationManager.drawAnimFrame(graphics, 711, 0, simAreaCenterX, simAreaCenterY);

    drawCASSim(graphics, simAreaCenterX, simAreaCenterY, false);

    final short buttonString = BUTTON_STRINGS[m_casButtonIndex];

    // The title shows string 726 and the selected button's string and returns the y below it; the
    // choice strip sits 12179/65536 of the way from there down to the ground.
    int y = drawDropDownDoubleTitle(graphics, 2 + buttonListWidth + 4,
        screenWidth - buttonListWidth - 2 - 8, 726, buttonString);

    final int attributesButtonsAnim = m_casAttributesButtonsAnim;
    if (attributesButtonsAnim != 203) {
      final int attributesAnimX = simAreaCenterX;
      final int attributesAnimY = y + MathExt.Fmul(viewportHeight - groundHeight - y, 12179);
      AnimationManager.drawAnimFrame(graphics, attributesButtonsAnim, 0, attributesAnimX, attributesAnimY);
      AnimationManager.getAnimFrameCollisionBox(point, attributesButtonsAnim, 0, 0);
      final int scissorX = attributesAnimX + point[0];
      final int scissorY = attributesAnimY + point[1];
      final int scissorWidth = point[2];
      final int scissorHeight = point[3];

      final int colorY = scissorY + (scissorHeight >> 1);

      int boxWidth = AnimationManager.getAnimFrameWidth(692, 0);
      graphics.setClip(scissorX, scissorY, scissorWidth, scissorHeight);
      boolean gradient = (m_casAttributePatch != -1);
      int colorX = (scissorX + (m_casColorsOffsetF >> 16)) + (gradient ? (0) : (boxWidth >> 1));
      // Palette buttons draw swatches built from the palette's colour patches; others draw frame i
      // of the highlighted or normal choice animation, each one box width further right.
      for (int i = m_casAttributeIndexMin; i <= m_casAttributeIndexMax; i++) {
        if (gradient) {
          final SimWorld simWorld = engine.getSimWorld();
          final byte[] pal = simWorld.getPal(m_casAttributePatch);
          final int colorIndex = pal[i];
          final int[] patch = simWorld.getPatch(colorIndex);
          renderCASColor(graphics, colorX, colorY, patch, i == m_casAttributeIndex);
        } else {
          AnimationManager.drawAnimFrame(graphics,
            (i == m_casAttributeIndex)
              ? m_casAttributesAnimHi
              : m_casAttributesAnimLo,
            i, colorX, colorY);
        }
        colorX += boxWidth;
      }

      graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      // The preset button always shows both arrows because its choices wrap; other buttons hide an
      // arrow at its bound.
      if ((m_casAttributeIndex > m_casAttributeIndexMin) || (buttonString == 730)) {
        AnimationManager.getAnimFrameFirePoint(point, attributesButtonsAnim, 0, 0);
        m_arrowLeftAnimPlayer.drawAnim(graphics, attributesAnimX + point[0], attributesAnimY + point[1]);
      }
      if ((m_casAttributeIndex < m_casAttributeIndexMax) || (buttonString == 730)) {
        AnimationManager.getAnimFrameFirePoint(point, attributesButtonsAnim, 0, 1);
        m_arrowRightAnimPlayer.drawAnim(graphics, attributesAnimX + point[0], attributesAnimY + point[1]);
      }
    }

    engine.renderSoftkeyBar(graphics);
  }

  /**
   * Draws the swatch frame, 692 when focused, then fills its box with patch[1] and, inside a
   * 1-pixel border, a 3-pixel band of patch[3] over a 5-pixel band of patch[2]. The box always
   * comes from frame 691, so both frames share one inner area.
   */
  private void renderCASColor(Graphics graphics, final int colorX, final int colorY, final int[] patch, boolean focus) {
    AnimationManager.drawAnimFrame(graphics, (focus) ? 692 : 691, 0, colorX, colorY);
    int[] point = m_tempInt4;
    AnimationManager.getAnimFrameCollisionBox(point, 691, 0, 0);
    int colorCollisionX = colorX + point[0];
    int colorCollisionY = colorY + point[1];
    int colorCollisionWidth = point[2];
    int colorCollisionHeight = point[3];
    graphics.setColor(patch[1]);
    graphics.fillRect(colorCollisionX, colorCollisionY, colorCollisionWidth, colorCollisionHeight);
    graphics.setColor(patch[3]);
    graphics.fillRect(colorCollisionX + 1, colorCollisionY + 1, colorCollisionWidth - 2, 3);
    graphics.setColor(patch[2]);
    graphics.fillRect(colorCollisionX + 1, colorCollisionY + 1 + 3, colorCollisionWidth - 2, 5);
  }

  /**
   * After list movement: back to appearance, forward to traits, or selecting the cursor row as the
   * persona, which also enables the forward soft key.
   */
  private void processKeysCASPersona(int keysPressedDown, int keysHeldDown) {
    processKeysList(keysPressedDown, keysHeldDown);
    if (checkKeys(keysPressedDown, keysHeldDown, 0, 4)) {
      stateTransition(10);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 2)) {
      stateTransition(12);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 4128, 16)) {
      final int personaIndex = getListCursor();
      m_engine.getSimData().setPersona(personaIndex);
      m_engine.setSoftKeys(4, 2); // enable forward
    }
  }

  private void renderCASPersona(Graphics graphics) {
    final AppEngine engine = m_engine;

    drawUIFullScreen(graphics, 18);

    final int right = engine.getWidth();
    final int bottom = engine.getHeight() - 15;

    // Pins the sim to the bottom-right corner of the area above the 15-pixel soft key bar.
    drawCASSim(graphics, right, bottom, true);

    engine.renderSoftkeyBar(graphics);
  }

  private void initListPersonas() {
    initList(m_engine.getSimData().getPersonaCount(), 15, 0);
  }

  /**
   * Draws rows from the list offset until the area height or the list end is reached, 15 pixels
   * each with a divider below. The chosen persona gets background 75, font 0 and text one pixel
   * higher; the cursor row's background 82 replaces that.
   */
  public void drawListPersonas(
      Graphics graphics,
      final int x, final int y,
      final int w, final int h) {
    final AppEngine engine = m_engine;
    final SimData simData = engine.getSimData();

    final int textX = x + (w >> 1);

    int posY = y;
    int index = getListOffset();
    final int cursor = getListCursor();
    while ((posY < (y + h))
        && (index < getListNum())) {
      final short text = simData.getPersonaDescString(index);
      int color = -1;
      int fontColor = 1;
      int yOffset = 2;
      if (index == simData.getPersona()) {
        fontColor = 0;
        yOffset = 1;
        color = 75;
      }
      if (index == cursor) {
        color = 82;
      }

      if (color != -1) {
        drawListSelect(graphics,
            x, posY, w, 15, y + h, color, index);
      }
      engine.drawString(text, fontColor, textX, posY + yOffset, Graphics.HCENTER | Graphics.TOP);

      posY += 15;
      ++index;

      drawListDivider(graphics, x, posY, w);
    }
  }

  public int drawUIPersonaDesc(
      Graphics graphics,
      final int x, final int y,
      final int w,
      final int h) {
    // Height is 8 pixels of padding plus four wrapped lines. With null graphics only the height is
    // returned, so callers can measure before drawing. The description follows the list cursor,
    // not the chosen persona.
    final int outerHeight = 8 + m_uiWrappedLineHeight * 4;

    if (graphics != null) {
      drawDescBox(graphics, x, y, w, outerHeight);

      final int innerWidth = w - 8 - 15;
      final int textX = x + 4;
      final int titleY = y + 4;
      final int textY = titleY + m_uiWrappedLineHeight;

      AppEngine engine = m_engine;
      engine.drawString(729, 1, textX, titleY, Graphics.TOP | Graphics.LEFT);

      final int index = getListCursor();
      engine.drawWrappedStringChunk(0, engine.getSimData().getPersonaLongDescString(index), 1, innerWidth, textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    return outerHeight;
  }

  private void updateCASTraits(int time) {
    m_engine.updateScrollers(time);
  }

  private void processKeysCASTraits(int keysPressedDown, int keysHeldDown) {
    final AppEngine engine = m_engine;
    final SimData simData = engine.getSimData();

    // Selecting the cursor row toggles that trait, as hasSimGotTrait returns -1 when it is absent.
    // Forward is enabled only at exactly five traits.
    processKeysList(keysPressedDown, keysHeldDown);

    if (checkKeys(keysPressedDown, keysHeldDown, 0, 4)) {
      stateTransition(11);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 2)) {
      stateTransition(13);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 4128, 16)) {
      final int cursor = getListCursor();
      if (simData.hasSimGotTrait(0, cursor) == -1) {
        simData.traitPlayerAdd(cursor);
      } else {
        simData.traitPlayerRemove(cursor);
      }
      engine.setSoftKeys(4, (5 == engine.getSimData().getNumPlayerTraits()) ? 2 : 0); // enable forward
    }
  }

  private void renderCASTraits(Graphics graphics) {
    final AppEngine engine = m_engine;

    drawUIFullScreen(graphics, 19);

    final int right = engine.getWidth();
    final int bottom = engine.getHeight() - 15;

    drawCASSim(graphics, right, bottom, true);

    engine.renderSoftkeyBar(graphics);
  }

  private void initListTraits() {
    initList(m_engine.getSimData().getTraitCount(), 15, 0);
  }

  public void drawListTraits(
      Graphics graphics,
      final int x, final int y,
      final int w, final int h) {
    // Same row layout as drawListPersonas, with every trait the sim has highlighted.
    final AppEngine engine = m_engine;
    final SimData simData = engine.getSimData();

    final int textX = x + (w >> 1);

    int posY = y;
    int index = getListOffset();
    final int cursor = getListCursor();
    while ((posY < (y + h))
        && (index < getListNum())) {
      final short text = simData.getTraitDescString(index);
      int color = -1;
      int fontColor = 1;
      int yOffset = 2;
      if (simData.hasSimGotTrait(0, index) != -1) {
        fontColor = 0;
        yOffset = 1;
        color = 75;
      }
      if (index == cursor) {
        color = 82;
      }

      if (color != -1) {
        drawListSelect(graphics,
            x, posY, w, 15, y + h, color, index);
      }
      engine.drawString(text, fontColor, textX, posY + yOffset, Graphics.HCENTER | Graphics.TOP);

      posY += 15;
      ++index;

      drawListDivider(graphics, x, posY, w);
    }
  }

  private void initCharEntry() {
    // Puts the cursor after the existing name and clears any pending character.
    m_isCharSelected = false;
    m_cursorPosition = m_engine.getSimName().length();
    m_charSelectedTime = 0;
    m_lastKeyPressed = -1;
    m_charIndex = 0;
  }

  private void processKeysCASNameExtKey(final char extKey) {
    // Typed characters are inserted at the cursor after committing any pending one; nothing is
    // inserted when the cursor or the name length is at 8.
    if (m_isCharSelected == true) {
      finishCharEntry();
    }
    if ((m_cursorPosition < 8)
        && (m_engine.getSimNameLength() != 8)) {
      m_engine.insertSimNameChar(m_cursorPosition, extKey);
      ++m_cursorPosition;
    }
  }

  private void finishCharEntry() {
    // Commits a pending character by moving the cursor past it, capped at 8; does nothing when
    // none is pending.
    if (m_isCharSelected == true) {
      m_isCharSelected = false;
      if (m_cursorPosition < 8) {
        ++m_cursorPosition;
      }
      m_lastKeyPressed = -1;
    }
  }

  private void updateCASName(int time) {
    // Go to finished state if selected character isn't changed for a while.
    m_charSelectedTime += time;
    if ((m_isCharSelected == true)
        && (m_charSelectedTime >= 1250)) {
      finishCharEntry();
    }
  }

  private void processKeysCASName(int keysPressedDown, int keysHeldDown) {
    final AppEngine engine = m_engine;

    // A typed character takes precedence over all key masks. Confirm opens the final confirmation
    // only for a non-empty name.
    final int len = engine.getSimNameLength();
    final char extKey = engine.getExtKey();
    if (extKey != 0) {
      processKeysCASNameExtKey(extKey);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 4096, 2)) {
      if (m_engine.getSimNameLength() != 0) {
        stateTransition(18);
      }
    } else if (checkKeys(keysPressedDown, keysHeldDown, 524288, 0)) { // backspace
      // Backspace on an empty name returns to traits; otherwise it moves the cursor left when it
      // can and removes the character at the new position, so at position 0 it removes the first
      // character.
      finishCharEntry();
      if (len == 0) {
        stateTransition(12);
      } else {
        if (m_cursorPosition > 0) {
          --m_cursorPosition;
        }
        m_engine.removeSimNameChar(m_cursorPosition);
        m_engine.setSoftKeys(0, 0);
      }
    } else if (checkKeys(keysPressedDown, keysHeldDown, 0, 4)) {
      stateTransition(12);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 32768, 0)) {
      // Left and right move the cursor within 0..len, committing any pending character first.
      finishCharEntry();
      if (m_cursorPosition != 0) {
        --m_cursorPosition;
      }
    } else if (checkKeys(keysPressedDown, keysHeldDown, 65536, 0)) {
      finishCharEntry();
      if (m_cursorPosition != len) {
        ++m_cursorPosition;
      }
    }
  }

  private void renderCASName(Graphics graphics) {
    AppEngine.is_Z_keyPressed = true;

    final AppEngine engine = m_engine;
    final SimData simData = engine.getSimData();

    renderCASBackground(graphics, 0, 0, engine.getWidth(), engine.getHeight() - 15);

    final int screenWidth = engine.getWidth();
    final int screenSafeHeight = engine.getHeight() - 15;

    final int GAME_UI_NAME_HEIGHT = 16;

    final int nameWidth = (screenWidth * 7) / 10;
    final int nameX = (screenWidth - nameWidth) >> 1;

    final int infoHeight = (m_uiTextHeight * 6) + 6 + 22 + 5;
    final int infoY = screenSafeHeight - infoHeight + 5;

    final int titleBottom = drawDropDownDoubleTitle(graphics, nameX, nameWidth, 753, -1);

    SDKString name = engine.getSimName();
    int x = nameX + ((nameWidth - engine.getStringWidth(name, 1)) >> 1);
    final int y = titleBottom - GAME_UI_NAME_HEIGHT;
    final int underlineY = engine.getLineHeight(1) - 2;
    engine.drawString(name, 1, x, y, Graphics.TOP | Graphics.LEFT);

    // Cursor blinks unless a character is being selected.
    int cursorPos = -1;
    // Shown always while a character is pending, otherwise in odd 750 ms periods. Example: 800 ms
    // is period 1, visible; 1600 ms is period 2, hidden.
    if (m_isCharSelected || ((m_charSelectedTime / 750) % 2) == 1) {
      cursorPos = m_cursorPosition;
    }
    if (cursorPos != -1) {
      int cursorWidth = 5; // nominal width when the cursor is past the last character
      int cursorX = x;
      if (name != null) {
        // The underline starts after the text before the cursor and spans the character under it.
        cursorX += SDKUtils.getSubStringSize(name, 0, cursorPos);
        if (cursorPos != engine.getSimNameLength()) {
          cursorWidth = SDKUtils.getSubStringSize(name, cursorPos, 1);
        }
      }
      final int cursorY = y + underlineY;
      AnimationManager.setColor(graphics, 0);
      graphics.fillRect(
        cursorX,
        cursorY,
        cursorWidth,
        1);
    }

    final int horizCenter = screenWidth >> 1;
    int verticalCenter = titleBottom + ((screenSafeHeight - titleBottom - infoHeight) >> 1);

    AnimationManager.drawAnimFrame(graphics, 718, 0, horizCenter, verticalCenter);
    final int[] point = m_tempInt4;
    AnimationManager.getAnimFrameFirePoint(point, 718, 0, 0);
    drawHUDSim(graphics, horizCenter + point[0], verticalCenter + point[1]);

    drawTitleBox(graphics, nameX, infoY, nameWidth, infoHeight, simData.getPersonaDescString(simData.getPersona()), 1);

    final int instructionsX = nameX + 3;
    final int instructionsY = infoY + 22;
    final int instructionsWidth = nameWidth - 6;
    drawDescBox(graphics, instructionsX, instructionsY, instructionsWidth, m_uiTextHeight * 5 + 6);

    final int textX = instructionsX + (instructionsWidth >> 1);
    int textY = instructionsY + 3 + 1;
    // Lists the sim's five traits below the persona title.
    for (int i = 0; i < 5; i++) {
      engine.drawString(simData.getTraitDescString(simData.getSimTrait(0, i)), 1, textX, textY, Graphics.HCENTER | Graphics.TOP);
      textY += m_uiTextHeight;
    }

    engine.renderSoftkeyBar(graphics);
  }

  private void processKeysSelectSim(int keysPressedDown, int keysHeldDown) {
    AppEngine engine = m_engine;
    // Index 3 is the delete button.
    int selected = m_deleteButtonSelected
      ? 3
      : engine.getRMSGameSlotIndex();
    final int oldSelected = selected;
    // The delete button exists only in state 14, so selection wraps over 4 positions there and 3
    // in delete mode. Example: in state 15 moving up from 0 gives (0 + 3 - 1) % 3 = 2.
    final int maxItems = 3 + ((m_state == 14) ? 1 : 0);

    // Back leaves new-game selection for the main menu and delete mode for new-game selection.
    if (checkKeys(keysPressedDown, keysHeldDown, 0, 68)) {
      stateTransition((m_state == 14) ? 7 : 14);
    } else if (checkKeys(keysPressedDown, keysHeldDown, 4128, 48)) {
      // Delete button: enter delete mode. In delete mode only a slot with a saved game opens the
      // confirmation. In new-game mode a saved game starts at once in scene 2 and an empty slot
      // starts character creation.
      if (m_deleteButtonSelected) {
        AppEngine.ASSERT(m_state == 14, "argh!");
        stateTransition(15);
      } else if (m_state == 15) {
        if (engine.getRMSActiveGame()) {
          stateTransition(16);
        }
      } else if (engine.getRMSActiveGame()) {
        engine.beginGame();
        changeScene(2, -1);
      } else {
        casStart();
      }
    } else if (checkKeys(keysPressedDown, keysHeldDown, 8196, 0)) {
      selected = (selected + maxItems - 1) % maxItems;
    } else if (checkKeys(keysPressedDown, keysHeldDown, 16640, 0)) {
      selected = (selected + 1) % maxItems;
    }

    // Only a slot change reloads the sim, and only for a saved game; the delete position leaves
    // the slot index as it was.
    if ((selected != oldSelected)) {
      m_deleteButtonSelected = (selected == 3);
      if (!m_deleteButtonSelected) {
        engine.setRMSGameSlotIndex(selected);
        if (engine.getRMSActiveGame()) { // don't load an empty sim
          reloadCASSim(false);
        }
      }

      // Refresh commands based on selection.
      final boolean validGame = engine.getRMSActiveGame();
      if (m_state == 15) {
        engine.setSoftKeys(
          64,
          (validGame ? 32
            : 0));
      }
    }
  }

  /**
   * A 64-pixel panel shows the current slot's sim over the creator background; the right column
   * holds the title, three equal slot buttons, a details box and, in state 14 only, the delete
   * button. slotHeight divides what is left after the title, button, details box and paddings by
   * three.
   */
  private void renderSelectSim(Graphics graphics) {
    final AppEngine engine = m_engine;

    final boolean isNewGame = m_state == 14;

    final int screenWidth = engine.getWidth();
    final int viewportHeight = engine.getHeight() - 15;

    final int PADDING = 3;

    final int simAreaHeight = viewportHeight - (PADDING * 2);
    final int simAreaCenterY = PADDING + simAreaHeight - (calculateCASGroundHeight(simAreaHeight) >> 1);

    final int nameLabelWidth = 64;
    final int valueSpaceWidth = screenWidth - PADDING - nameLabelWidth - PADDING - PADDING;
    final int valueSpaceX = 70;

    AnimationManager.setColor(graphics, isNewGame
      ? 77
      : 43);
    graphics.fillRect(0, 0, screenWidth, viewportHeight);

    final int origClipX = graphics.getClipX();
    final int origClipY = graphics.getClipY();
    final int origClipWidth = graphics.getClipWidth();
    final int origClipHeight = graphics.getClipHeight();
    graphics.setClip(origClipX, PADDING, origClipWidth, simAreaHeight);
    renderCASBackground(graphics, PADDING, PADDING, nameLabelWidth, simAreaHeight);
    graphics.setClip(origClipX, origClipY, origClipWidth, origClipHeight);

    // ////// sim
    AnimationManager.setColor(graphics, 0);
    graphics.drawRect(PADDING, PADDING, nameLabelWidth - 1, simAreaHeight - 1);
    // The sim and details appear only when a slot holding a saved game is focused.
    if (!m_deleteButtonSelected && engine.getRMSActiveGame()) {
      drawCASSim(graphics, 35, simAreaCenterY, false);
    }

    // ////// slots
    int y = drawDropDownTitle(graphics, valueSpaceX, valueSpaceWidth, isNewGame ? 67 : 68) + PADDING;
    final int saveButtonY = viewportHeight - PADDING - 19;
    final int descHeight = (m_uiTextHeight << 2) + 8;
    final int descY = saveButtonY - PADDING - descHeight;
    final int slotHeight = (viewportHeight - y - PADDING - 19 - PADDING - descHeight - PADDING - 6) / 3;
    for (int i = 0; i < 3; i++) {
      // Empty slots show string 55 in place of a name.
      drawButtonBox(graphics, valueSpaceX, y, valueSpaceWidth, slotHeight, !m_deleteButtonSelected && (i == engine.getRMSGameSlotIndex()), engine.getRMSActiveGame(i) ? engine.getSimName(i) : engine.getString(55));
      y += slotHeight + PADDING;
    }

    // ////// desc

    drawDescBoxDark(graphics, valueSpaceX, descY, valueSpaceWidth, descHeight);
    if (!m_deleteButtonSelected && engine.getRMSActiveGame()) {
      final SimData simData = engine.getSimData();
      final int columnValueX = valueSpaceX + valueSpaceWidth - 4;
      final int textX = valueSpaceX + 4;
      // Details are persona, mood, career and money, one text line each.
      y = descY;
      y += 4;
      y++;
      engine.drawString(simData.getPersonaDescString(simData.getPersona()), 1, textX, y, Graphics.TOP | Graphics.LEFT);
      y += m_uiTextHeight;
      final int mood = simData.getMoodDescStringId();
      engine.drawString(528, 1, textX, y, Graphics.TOP | Graphics.LEFT);
      engine.drawString(mood, 1, columnValueX, y, Graphics.TOP | Graphics.RIGHT);
      y += m_uiTextHeight;
      final int careerTitle = simData.getCareerDescString(simData.getSimCareer(0));
      engine.drawString(653, 1, textX, y, Graphics.TOP | Graphics.LEFT);
      engine.drawString(careerTitle, 1, columnValueX, y, Graphics.TOP | Graphics.RIGHT);
      y += m_uiTextHeight;
      SDKString money = engine.clearStringBuffer();
      engine.appendMoneyToBuffer(simData.getMoney());
      engine.drawString(money, 1, textX, y, Graphics.TOP | Graphics.LEFT);
    }

    // ////// buttons
    if (isNewGame) {
      drawButtonBox(graphics, valueSpaceX, saveButtonY, valueSpaceWidth, 19, m_deleteButtonSelected, 57);
    }

    engine.renderSoftkeyBar(graphics);
  }
}
