/*
 * Runs a J2ME game as one full-screen Canvas state machine on a fixed 240×320 layout. Each frame,
 * run() dispatches queued keys, frees the outgoing state's resources, runs the incoming state's
 * setup, ticks the current state and repaints. Code anywhere requests a screen through
 * setNextState, and the switch happens at the start of the next frame. Key events are buffered in
 * keyQueue under the object lock and drained by the loop thread. Settings, per-mode rank tables
 * and career progress are written slot by slot to a record store, while play itself is delegated
 * to the static GameScreen board.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Owning MIDlet; tickExit calls its destroyApp(true) once the closing splash has counted down.
	 */
	private Main mainMidlet;
	public SaveStore recordStore;
	/**
	 * Font.getFont(0, 0, 8) asks for the system face, plain style and small size; every text width
	 * and lineHeight in this class is measured with it.
	 */
	public static Font font = Font.getFont(0, 0, 8);
	public static Random random;
	/**
	 * Loop flags read by the run() thread and written from hideNotify, showNotify and stopAll,
	 * hence volatile. running false ends the loop; paused true makes it idle without doing frame
	 * work.
	 */
	public volatile boolean running;
	public volatile boolean paused;
	/**
	 * Frames since the last state change: applyStateChange zeroes it and updateFrame bumps it,
	 * wrapping to 0 after 65534. Blinking, cursor bob and count-up animations take their phase
	 * from it.
	 */
	public static int frameCounter;
	/**
	 * Counter used by the splash, logo and exit screens; in the exit state the value -1 marks the
	 * yes/no question rather than the closing splash.
	 */
	public static int stateTimer;
	public Image logoImage;
	private Image backgroundImage;
	private Image languageIcon;
	public Image panelImage;
	public Image menuImage;
	public Image barImage;
	private Image[] optionImages;
	/**
	 * Screen ids: state is the screen ticked and painted, nextState the one requested, prevState
	 * the one left last. Back keys on the sound and text pages return to prevState.
	 */
	public static int nextState;
	public static int prevState;
	public static int state;
	public static ImageCache imageCache;
	public static GameScreen board;
	public ShadowTextPainter titleMenu;
	public ShadowTextPainter menuPanel;
	public int scrollPos;
	public boolean paintFlag;
	public static SoundPlayer soundPlayer;
	private static SoundPlayer menuMusic;
	/**
	 * Arguments for the next music start: updateFrame passes [0] and [1] to play() when musicState
	 * is 2. Menus use 0 and -1, and setupPlay takes [1] from musicLoops.
	 */
	public int[] musicArgs = new int[2];
	/**
	 * Indexed by modeId - 30, so its eight entries cover modeId 30 to 37.
	 */
	private static byte[] musicLoops = {
		1, -1, 1, -1,
		-1, 1, 1, 1
	};
	public boolean soundOn;
	public boolean saveFlag;
	/**
	 * Music start handshake: 2 asks updateFrame to start the menu or track player with musicArgs,
	 * and updateFrame then sets it to 1. The value 0 holds only before any request.
	 */
	public byte musicState;
	/**
	 * Sound level 0..5, pushed to both players by setSoundLevel; the sound menus set 0 together
	 * with soundOn false. Stored in record slot 1.
	 */
	public byte volume;
	/**
	 * Set when the pause overlay is dismissed. The next updateFrame resumes the board if play is
	 * in scene 41, then clears it.
	 */
	private boolean pendingStop;
	/**
	 * loadSteps divides stepCounter for the title loading bar. stepCounter is also the per-frame
	 * step index in every staged loader: title, round, carousel and career card.
	 */
	public int loadSteps;
	public static int stepCounter;
	public int progressValue;
	/**
	 * Key buffer holding up to five events per frame; later events are dropped. Entry [0] is 1 for
	 * a press and 2 for a release; [1] is the KeyMapper action code.
	 */
	private int keyIndex;
	private int keyCount;
	private int[][] keyQueue;
	private static final byte maxItems = 3;
	/**
	 * Play mode id. The shown selectors give 30, 32 or 35, and many tables are indexed by modeId -
	 * 30, so the value has to stay within the range those tables cover.
	 */
	public byte modeId;
	private byte modeIndex;
	/**
	 * Holds 52 while the pause overlay is up. In that case updateFrame skips all ticking, paint
	 * draws only the overlay, and keyPressed routes presses to handleOverlayKey.
	 */
	private int overlayState;
	public byte playMode;
	/**
	 * List cursor, 1-based in most menus; the mode carousel and the score table use it as a
	 * 0-based index 0..2.
	 */
	public static int selectedItem;
	public byte blinkCounter;
	public int songIndex;
	public int chartIndex;
	/**
	 * Chart offset per modeId - 30, added to songIndex * 2 to pick the chart file.
	 */
	private static byte[] chartOffsets = {
		0, 1, 0, 1, 1, 0, 1, 1, 1
	};
	/**
	 * Soft-key hints drawn by drawOverlays. They are set through setFlag and cleared together by
	 * clearFlags in each screen setup.
	 */
	public boolean showHelpIcon;
	public boolean showLeftIcon;
	public boolean showRightIcon;
	public boolean showNextLabel;
	public boolean showMenuLabel;
	public boolean showExtraLabel;
	public boolean showFinishLabel;
	public boolean showOkLabel;
	public boolean showDeleteLabel;
	public String[] listLabels;
	private byte[] resultRows;
	private byte itemCount;
	/**
	 * 1-based item shown in the top visible row. moveUp and moveDown keep selectedItem within
	 * itemTop .. itemTop + visibleItems - 1.
	 */
	public static byte itemTop;
	/**
	 * 0 when a saved career exists, so the main menu also shows the resume entry; 1 hides it. Both
	 * the row labels and the row actions are shifted by it.
	 */
	private static byte listOffset;
	public boolean fullPanel;
	private byte visibleItems;
	public Image[] symbolImages;
	public Image[] gameImages;
	public Image[] arrowImages;
	public Image lockIcon;
	public static boolean gameStarted;
	private static long frameStartTime;
	/**
	 * Minimum milliseconds between frame starts; run() yields until this much time has passed.
	 */
	private int frameDelay = 60;
	/**
	 * itemPerPage is the number of slots in the mode carousel and also its wrap modulus.
	 * totalStages is the number of stages per career level, so the last stage is totalStages - 1.
	 */
	public static byte itemPerPage = 3;
	public static byte totalStages = 3;
	private boolean nameEditing;
	private int charCycle;
	private String inputName = "";
	private String careerName = "";
	private boolean careerSaved;
	private byte unlockCount;
	private boolean nameDone = false;
	private int progressFlag;
	private int blinkTick;
	private char inputChar;
	/**
	 * 1-based caret position. The caret is drawn after the first inputPos - 1 characters of
	 * inputName, so the value 1 places it before the first character.
	 */
	private byte inputPos;
	private static byte maxInputLen = 11;
	private int lastKeyVal;
	/**
	 * One row per digit key 0..9 (action code minus 10). Entry [0] is the first index into
	 * Strings.keypadChars and entry [1] is the highest charCycle before it wraps. For example, row
	 * {6, 3} gives keypadChars[6..9], four letters.
	 */
	private static byte[][] letterTable = {
		new byte[2],
		{1, 0},
		{2, 3},
		{6, 3},
		{10, 3},
		{14, 3},
		{18, 3},
		{22, 4},
		{27, 3},
		{31, 4}
	};
	/**
	 * Career ranking: five names and scores that insertScore keeps in descending score order,
	 * saved as slot 2.
	 */
	private String[] careerRankNames = {
		"com",
		"com",
		"com",
		"com",
		"com"
	};
	private int[] careerRankScores = {
		50000, 45000, 40000, 30000, 20000
	};
	private static String[][] defaultRankNames = {
		{"com", "com", "com", "com", "com"},
		{"com", "com", "com", "com", "com"},
		{"com", "com", "com", "com", "com"}
	};
	private static int[][] defaultRankScores = {
		{5000, 4000, 3000, 2000, 1000},
		{5000, 4000, 3000, 2000, 1000},
		{5000, 4000, 3000, 2000, 1000}
	};
	/**
	 * Free-mode rankings. The row is the mode index 0..2 (modeId 30, 32, 35), each with five
	 * entries, saved in slots 3 to 5.
	 */
	private String[][] rankNames;
	private int[][] rankScores;
	/**
	 * Maps mode index 0..2 to modeId; its length is the number of free-mode rank tables.
	 */
	private static byte[] modeIds = {
		30, 32, 35
	};
	/**
	 * Maps career stage 0..5 to a song index; stageModes picks the mode the same way.
	 */
	private static byte[] stageSongs = {
		0, 1, 2,
		0, 1, 2
	};
	private byte careerLevel;
	/**
	 * Per career level, 1 means playable. It is static, overwritten from slot 8 and set by
	 * markUnlock.
	 */
	private static byte[] unlockedFlags = {
		1, 0, 0
	};
	/**
	 * Board difficulty per [careerLevel][careerStage].
	 */
	private static byte[][] stageDifficulties = {
		{0, 0, 0, 1, 1, 1},
		{0, 1, 1, 1, 2, 2},
		{1, 1, 2, 2, 2, 2}
	};
	private static byte[] stageModes = {
		0, 1, 2,
		0, 1, 2
	};
	/**
	 * Number of songs open in the free-mode song menu. Rows beyond it show a lock and ignore
	 * confirm. It is raised on career results and stored in slot 9.
	 */
	private byte stageUnlock = 1;
	private byte selectedStage;
	/**
	 * Career score needed at each level to raise stageUnlock to careerLevel + 2.
	 */
	private int[] scoreThresholds = {30000, 50000, 70000};
	private int panelY;
	public int panelX;
	public int panelWidth;
	public int panelHeight;
	private boolean inSubMenu;
	public SpriteBank effectBank;
	public Sprite[] effects;
	public Sprite[] helperArray;
	private boolean showHint;
	private boolean showHintAlt;
	/**
	 * tickTransition counts transitionTimer up to 80 while transitionCount is 0, then moves to
	 * phase 1; setPhase resets both values.
	 */
	private int transitionTimer;
	private byte transitionCount;
	/**
	 * Row height used for text clips: font height + 2, but at least 20.
	 */
	public static int lineHeight;
	public int menuOffsetY = 60;
	/**
	 * Vertical bob offsets for the cursor sprites, cycled by frameCounter / 2 or frameCounter / 3.
	 */
	public byte[] cursorBob;
	private boolean titleShown;
	public boolean trackLoaded;
	// ui image ids per game mode, indexed by modeId - 30
	private static byte[][] stageTable = {
		{-1, 7, 8, 14, 0, 16, 21, 11, 12, 13, 20, -1, 49},
		{-1, 7, 8, 16, 38, 49},
		{-1, 7, 8, 25, -1, 27, 28, 29, 50, -1, 49},
		{-1, 7, 8, 30, 31, 32, 33, 34, 35, 36, 37, 43, 49},
		{-1, 7, 8, 39, 40, 41, 42, 49},
		{-1, 7, 8, 14, -1, 16, 21, 18, 19, 20, -1, 49},
		{-1, 7, 8, 14, 0, 16, 21, 17, -1, 49},
		{-1, 7, 8, 0, 1, 2, 3, 4, 5, 49}
	};
	private int loadIndex;
	private boolean animating;
	private int[] slideOffsets;
	private int slideTick;
	private int slideStep;
	private int slideStart;
	private static int slideEnd = 40;
	/**
	 * Set to 3 when up or down is pressed and to 0 on release; drawItemList shifts the scroll
	 * arrows by this amount.
	 */
	private int scrollUpTimer;
	private int scrollDownTimer;
	private boolean scrollable;
	private boolean skipLevelSelect;
	private boolean keyChanged;
	private boolean showingScoreTable;
	private int displayScore;
	private int lastKeyCode;
	private int[][] flowPositions;
	private byte flowDir;
	private byte flowStep;
	private byte flowCount;
	private boolean choosingDifficulty;
	private byte[] noteIconIndex;
	public int menuTop;
	private int listStep;
	private byte careerStage;
	private int careerScore;
	private boolean labelsAbove;
	/**
	 * Rank 1..5 from the last insertScore call, or 6 when the score did not place.
	 */
	private int newRank;
	private boolean hidden;
	/**
	 * Row index into every Strings table, chosen on the language screen.
	 */
	public static byte languageIndex;
	private final byte[] languageCodes;
	private int languageSel;
	private int langListX;
	private int langListY;
	private int langGap;
	public Image splashImage;
	public ShadowTextPainter hintPanel;
	private Image helpIcon;
	private Image chibangImage;

	static
	{
		String[] purchaseTexts = {"\u8d2d\u4e70\u5b8c\u6574\u7248\uff0c\u60a8\u5c06\u83b7\u5f97\u4e09\u79cd\u73a9\u6cd5\uff0c\u4e09\u79cd\u96be\u5ea6\uff0c5\u9996\u7248\u6743\u97f3\u4e50\u7684\u6e38\u620f\u4f53\u9a8c\u3002\u60a8\u8981\u652f\u4ed86\u5143\uff0c\u5171\u53d1\u90013\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u8baf\u8d39\uff09",
				"\u4e09\u79cd\u7cbe\u5f69\u73a9\u6cd5\u7b49\u4f60\u4f53\u9a8c\uff0c\u8d2d\u4e70\u672c\u9996\u6b4c\u66f2\uff0c\u4f60\u9700\u8981\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff0c\u603b\u4ef72\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002"};
	}

	/**
	 * Builds the helpers and tables, then leaves the machine in state -1 with -9 requested, so the
	 * first frame runs setupLogo2. startLoop only sets the loop flags, so run() still has to be
	 * executed by a thread before anything happens.
	 */
	public GameCanvas(Main mainMidlet, Display display)
	{
		cursorBob = new byte[]
		{
			-1,
			0,
			1,
			2,
			1,
			0
		};

		slideStep = 5;
		slideStart = -30;

		// Carousel slot centres (x, y). Slot 0 is the front item, and slots 1 and 2 are the left
		// and right items.
		flowPositions = new int[][] {
			{120,116},
			{61, 65},
			{180,65}
		};

		noteIconIndex = new byte[]{
			0,
			-1,
			1,
			-1,
			-1,
			2,
			-1,
			-1
		};

		// not referenced anywhere
		String[] unusedCodes = {"PRODUCT_CODE", "PRODUCT_PARAMS"};

		languageCodes = new byte[]{
			0,
			1,
			2,
			3,
			4
		};

		this.mainMidlet = mainMidlet;
		state = -1;
		// The start-up chain seen in this class is -9 logo, then language 38, logo -2, title
		// loader -3, sound question 9, press-any-key 8, and finally the main menu -4.
		setNextState(-9);
		prevState = -1;
		keyCount = 0;
		keyQueue = new int[5][2];
		imageCache = new ImageCache();

		gameStarted = false;
		titleMenu = new ShadowTextPainter();
		hintPanel = new ShadowTextPainter();
		menuPanel = new ShadowTextPainter();
		random = new Random();
		recordStore = new SaveStore();
		setFullScreenMode(true);
		musicState = 0;
		startLoop();
		languageIndex = languageCodes[0];
		// Example: a 16-px font gives max(20, 18) = 20, and a 22-px font gives 24.
		lineHeight = Math.max(20, font.getHeight() + 2);
	}

	private void startLoop()
	{
		running = true;
		paused = false;
	}

	/**
	 * On losing the screen, the loop is paused. During play scene 41 the board is sent to scene 12
	 * and the pause time recorded. Menus outside the listed states get pause overlay 52 instead.
	 * With sound on, both players pause, and musicState 2 asks updateFrame to restart the menu
	 * music once the loop runs again.
	 */
	public final void hideNotify()
	{
		paused = true;
		if (!hidden)
		{
			if (state == -5)
			{
				if (GameScreen.scene == 41)
				{
					GameScreen.requestScene(12);
					board.pauseTime = System.currentTimeMillis();
				}
			}
			else if (state != -2 && state != -3 && state != 11 && state != -6 && state != 52 && state != -7)
			{
				overlayState = 52;
				menuPanel.setSize(200, 80);
				menuPanel.setText(Strings.pauseText[languageIndex]);
			}
		}
		// Loaded here so drawOverlay can draw it over the pause panel; handleOverlayKey drops it
		// again.
		helpIcon = imageCache.getImage("fuhao0");
		if (soundOn)
		{
			if (soundPlayer != null)
			{
				soundPlayer.pause();
			}
			if (menuMusic != null)
			{
				menuMusic.pause();
			}
			if (state != 11 && state != -5 && !gameStarted)
			{
				musicState = 2;
			}
		}
	}

	/**
	 * Only clears paused. A pause overlay set by hideNotify stays up until key 7 dismisses it.
	 */
	public final void showNotify()
	{
		System.out.println("shownotify===");
		paused = false;
	}

	/**
	 * The order within a frame matters. Key handlers may call setNextState, and unloadOldState
	 * must see the old state before applyStateChange overwrites it. The new state's setup then
	 * runs before its first tick and paint. An exception in any step is printed and the frame
	 * still completes, so the loop keeps running.
	 */
	public final void run()
	{
		while (running)
		{
			if (!paused)
			{
				frameStartTime = System.currentTimeMillis();
				try
				{
					dispatchKeys();
					unloadOldState();
					applyStateChange();
					updateFrame();
					repaint();
					serviceRepaints();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				try
				{
					Thread.sleep(10L);
				}
				catch (InterruptedException ex1)
				{
					ex1.printStackTrace();
				}
				// Busy-yields until frameDelay ms have passed since the frame began, so frames
				// start at least 60 ms apart; the 10 ms sleep counts towards that time.
				while (System.currentTimeMillis() - frameStartTime <= frameDelay)
				{
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Only records the request; nothing changes until applyStateChange runs in the next frame. A
	 * later call in the same frame overrides an earlier one.
	 */
	public static void setNextState(int next)
	{
		nextState = next;
	}

	/**
	 * Resets the shared cursor fields before calling the setup, so a setup that sets selectedItem
	 * or itemTop itself takes precedence. Ids without a case, such as 15, switch with no setup at
	 * all.
	 */
	private void applyStateChange()
	{
		if (nextState == state)
		{
			return;
		}
		frameCounter = 0;
		selectedItem = 1;
		itemTop = 1;
		inSubMenu = false;
		switch (nextState)
		{
			case -9:
				setupLogo2();
				break;
			case -7:
				setupExit();
				break;
			case -5:
				setupPlay();
				break;
			case -4:
				setupMainMenu();
				break;
			case -3:
				setupTitle();
				break;
			case -2:
				loadLogo();
				break;
			case 2:
				setupSound();
				break;
			case 3:
			case 4:
				setupTextPage();
				break;
			case 7:
				setupHighScores();
				break;
			case 8:
				setupKeyPrompt();
				break;
			case 9:
				setupMenuPrepare();
				break;
			case 11:
				clearBackground();
				setupRoundLoad();
				break;
			case 13:
				setupNameEdit();
				break;
			case 14:
				setupNewCareer();
				break;
			case 16:
				setupCareerStage();
				break;
			case 17:
				setupModeCarousel();
				break;
			case 18:
				setupNameEntry();
				break;
			case 19:
				setupRankMenu();
				break;
			case 20:
				setupRankList();
				break;
			case 21:
				setupStageMenu();
				break;
			case 22:
				setupCareerLevels();
				break;
			case 38:
				setupLanguageMenu();
				break;
			case 42:
				setupResultScreen();
				break;
			default:
				break;
		}
		// Assigned last, so prevState names the screen just left by the time the new screen's
		// first key handler runs.
		prevState = state;
		state = nextState;
	}

	private void updateFrame()
	{
		if (frameCounter < 65534)
		{
			frameCounter++;
		}
		else
		{
			frameCounter = 0;
		}
		// While the overlay is up nothing ticks, including a pending music start, which waits
		// until the overlay is dismissed.
		if (overlayState == 52)
		{
			return;
		}
		// musicState 2 means "start music now" with the arguments in musicArgs. It is switched to 1
		// straight after, so the start happens once per request.
		if (soundOn && volume > 0 && musicState == 2)
		{
			if (gameStarted)
			{
				soundPlayer.play(musicArgs[0], musicArgs[1]);
			}
			else
			{
				menuMusic.play(musicArgs[0], musicArgs[1]);
			}
			musicState = 1;
		}
		if (pendingStop)
		{
			if (state == -5 && GameScreen.scene == 41)
			{
				board.resume();
			}
			pendingStop = false;
		}
		switch (state)
		{
			case -9:
				tickLogo();
				break;
			case -7:
				tickExit();
				return;
			case -5:
				tickPlay();
				return;
			case -4:
				tickSlideIn();
				return;
			case -3:
				tickTitle();
				return;
			case -2:
				countdownSplash();
				return;
			case 2:
				return;
			case 3:
			case 4:
				scaleTo(230, 120, 10, frameCounter);
				return;
			case 7:
				if (!showingScoreTable)
				{
					tickStageSelect();
					return;
				}
				tickHint();
				return;
			case 9:
				return;
			case 11:
				runTransition();
				return;
			case 13:
				tickBlink();
				return;
			case 14:
				tickFade();
				return;
			case 15:
				scaleTo(panelX, panelY, 8, frameCounter);
				return;
			case 16:
				tickCareerStage();
				return;
			case 17:
				tickLoad();
				return;
			case 18:
				tickNameEntry();
				return;
			case 19:
				tickRankMenu();
				return;
			case 20:
				return;
			case 21:
				tickStageMenu();
				return;
			case 22:
				return;
			case 42:
				tickResult();
				return;
			default:
				break;
		}
	}

	/**
	 * Clears to black, then draws either the pause overlay alone or the current state's screen
	 * followed by the soft-key hints. A drawing exception is printed with the state id, and the
	 * hints are still drawn.
	 */
	public final void paint(Graphics graphics)
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setFont(font);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if (overlayState == 52)
		{
			drawOverlay(graphics);
			return;
		}
		try
		{
			switch (state)
			{
				case -9:
					drawSplash(graphics);
					break;
				case -7:
					drawExit(graphics);
					break;
				case -5:
					drawPlay(graphics);
					break;
				// These states share the plain background and differ only in the list drawn on
				// top; -4 falls through to drawItemList.
				case -4:
				case 7:
				case 8:
				case 14:
				case 17:
				case 19:
				case 22:
					drawBackground(graphics);
					if (state == 8)
					{
						drawBlinkPrompt(graphics);
						break;
					}
					if (state == 7)
					{
						drawStageSelect(graphics);
						break;
					}
					if (state == 14)
					{
						drawFade(graphics);
						break;
					}
					if (state == 17)
					{
						drawCarousel(graphics);
						break;
					}
					if (state == 19)
					{
						drawListItems(graphics);
						break;
					}
					if (state == 22)
					{
						drawCareerLevels(graphics);
						break;
					}
					drawItemList(graphics);
					break;
				case -3:
					drawLoading(graphics);
					break;
				case -2:
					drawLogo(graphics);
					break;
				case 2:
					drawSoundSettings(graphics);
					break;
				case 3:
				case 4:
					drawTextPage(graphics);
					break;
				case 9:
					drawPrepare(graphics);
					break;
				case 11:
					drawProgressScreen(graphics);
					break;
				case 16:
					drawStageCard(graphics);
					break;
				case 18:
					drawNameEntry(graphics);
					break;
				case 20:
					drawRankList(graphics);
					break;
				case 21:
					drawStageGrid(graphics);
					break;
				case 38:
					drawLanguageMenu(graphics);
					break;
				case 42:
					drawResultScreen(graphics);
					break;
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			System.out.println("paint state err:" + state);
			ex.printStackTrace();
		}
		drawOverlays(graphics);
	}

	private void clearBackground()
	{
		backgroundImage = null;
	}

	private static void drawBackground(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(15684037);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Frees the images held by the state being left, then asks for garbage collection. It must run
	 * before applyStateChange, which overwrites state.
	 */
	private void unloadOldState()
	{
		if (nextState == state)
		{
			return;
		}
		switch (state)
		{
			case -9:
				clearLogo();
				break;
			case -7:
				clearSplash();
				break;
			case -5:
				leavePlay();
				break;
			case -3:
				clearTitleText();
				break;
			case -2:
			case 8:
				releaseLogo();
				break;
			case 11:
				clearImages();
				break;
			case 16:
				clearCareerImages();
				break;
			case 17:
				clearLoad();
				break;
			case 20:
				clearRankImages();
				break;
			case 21:
				clearStageMenu();
				break;
			case 38:
				clearLanguage();
				break;
			case 42:
				clearResultImages();
				break;
			default:
				break;
		}
		System.gc();
	}

	/**
	 * Called on the platform's event thread. The pause overlay and the press-any-key screen (state
	 * 8) react immediately. Other presses are queued for dispatchKeys, and presses beyond five per
	 * frame are dropped.
	 */
	public final synchronized void keyPressed(int keyCode)
	{
		int action = KeyMapper.mapKey(keyCode);
		if (overlayState == 52)
		{
			handleOverlayKey(action);
			return;
		}
		if (state == 8)
		{
			handleAnyKey(action);
			return;
		}
		if (keyCount < 5)
		{
			keyQueue[keyCount][0] = 1;
			keyQueue[keyCount++][1] = action;
		}
	}

	/**
	 * Releases are queued in every state, including while the overlay is up; dispatchKeys forwards
	 * them only in states -5, -4 and 21.
	 */
	public final synchronized void keyReleased(int keyCode)
	{
		if (keyCount < 5)
		{
			keyQueue[keyCount][0] = 2;
			keyQueue[keyCount++][1] = KeyMapper.mapKey(keyCode);
		}
	}

	/**
	 * Synchronised with the key callbacks so the queue cannot grow while it is being drained. Each
	 * state routes presses to its own handler. Events arriving in states without a case are
	 * discarded, and keyCount is reset either way.
	 */
	private synchronized void dispatchKeys()
	{
		keyIndex = 0;
		switch (state)
		{
			case -7:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleExitKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case -5:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleGameKey(keyQueue[keyIndex++][1]);
						continue;
					}
					handleGameKeyRelease(keyQueue[keyIndex++][1]);
				}
				break;
			case -4:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleListKey(keyQueue[keyIndex++][1]);
						continue;
					}
					handleListRelease(keyQueue[keyIndex++][1]);
				}
				break;
			case -3:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleLoadKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 2:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleSoundKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 3:
			case 4:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleTextPageKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 7:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleHighScoreKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 9:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleSelectKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 13:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleNameInput(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 14:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleInputName(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 16:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleStageKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 17:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleChoiceKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 18:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleNameKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 19:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleRankMenuKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 20:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleRankListKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 21:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleSelectionKey(keyQueue[keyIndex++][1]);
						continue;
					}
					handleSelectionRelease(keyQueue[keyIndex++][1]);
				}
				break;
			case 22:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleCareerLevelKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 38:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleLanguageMenuKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			case 42:
				while (keyIndex < keyCount) {
					if (keyQueue[keyIndex][0] == 1) {
						handleResultKey(keyQueue[keyIndex++][1]);
						continue;
					}
					keyIndex++;
				}
				break;
			default:
				break;
		}
		keyCount = 0;
	}

	/**
	 * Logo screen (-2): shown for about 32 frames by countdownSplash, then the title loader takes
	 * over.
	 */
	private void loadLogo()
	{
		stateTimer = 0;
		logoImage = imageCache.getImage("logo1");
	}

	/**
	 * stateTimer starts at 0, so the request fires on the 32nd tick, when stateTimer is 31.
	 */
	private void countdownSplash()
	{
		if (stateTimer > 30)
		{
			setNextState(-3);
		}
		stateTimer++;
	}

	/**
	 * Anchor 3 is HCENTER | VCENTER, so the logo is centred on (120, 160).
	 */
	private void drawLogo(Graphics g)
	{
		if (logoImage == null)
		{
			return;
		}
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(logoImage, 120, 160, 3);
	}

	private void releaseLogo()
	{
		logoImage = null;
		backgroundImage = null;
	}

	/**
	 * Title loader (-3): resources are loaded one loadStep per frame while the intro text and a
	 * progress bar are shown.
	 */
	private void setupTitle()
	{
		titleShown = false;
		loadSteps = 7;
		stepCounter = 0;
		progressValue = 0;
		titleMenu.setSize(230, 240);
		titleMenu.setText(Strings.introText[languageIndex]);
		// The height is (font height + 4) << 1, because + binds tighter than <<; a 16-px font
		// gives 40.
		hintPanel.setSize(232, font.getHeight() + 4 << 1);
		hintPanel.setText(Strings.continueText[languageIndex]);
	}

	/**
	 * titleShown is set only after step 10 has run, so chibangImage and the other menu images
	 * exist before the player can leave with key 7.
	 */
	private void tickTitle()
	{
		loadStep();
		if (stepCounter > 10)
		{
			titleShown = true;
			setFlag(1);
		}
	}

	private void drawLoading(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont(font);
		// The continue prompt sits four font heights above the bottom edge, with the bar just
		// below it.
		int barY = 320 - (font.getHeight() << 2);
		if (titleShown)
		{
			hintPanel.paintColored(g, 120, barY, 17, 37119);
		}
		g.setColor(16777215);
		titleMenu.paint(g, 120, 10, 17, 0, false);
		g.drawRect(0, barY + hintPanel.getHeight() + 4, 240, 8);
		for (int i = 0; i < progressValue; i++)
		{
			// Shade = 64 + 4·|32 − (i mod 64)|, a ramp from 192 at i = 0 down to 64 at i = 32 that
			// repeats every 64 px.
			int shade = 64 + (Math.abs(32 - (i & 63)) << 2);
			g.setColor(shade, shade, shade);
			g.fillRect(i, barY + hintPanel.getHeight() + 6, 1, 5);
		}
	}

	private void clearTitleText()
	{
		titleMenu.reset();
	}

	/**
	 * Only action 7 leaves, and only once loading has finished; it goes to the sound question
	 * (state 9).
	 */
	private void handleLoadKey(int key)
	{
		if (!titleShown)
		{
			return;
		}
		switch (key)
		{
			case 7:
				setNextState(9);
				break;
			default:
				break;
		}
	}

	private void advanceLoading()
	{
		stepCounter++;
		// Loading bar width: stepCounter * 212 / loadSteps; with loadSteps 7, step 3 gives 90 px.
		progressValue = stepCounter * 212 / loadSteps;
	}

	/**
	 * Each call performs one numbered step, and steps with no work just advance the bar. An
	 * exception is printed with the step number, and loading continues with the next step.
	 */
	private void loadStep()
	{
		advanceLoading();
		try
		{
			switch (stepCounter)
			{
				case 1:
					board = new GameScreen(this);
					// If there is no settings record, the default volume 2 is written back.
					// Otherwise soundOn is derived from the stored volume rather than taken from
					// the stored flag.
					if (!loadData(1))
					{
						volume = 2;
						saveData(1);
					}
					else if (volume > 0)
					{
						soundOn = true;
					}
					else
					{
						soundOn = false;
					}
					if (!loadData(2))
					{
						saveData(2);
					}
					// The rank tables must exist before loadData(3..5), which fills their rows in
					// place.
					rankNames = new String[3][5];
					rankScores = new int[3][5];
					// The three mode rank tables live in record slots 3, 4 and 5. Missing
					// ones are filled from the defaults and written back in the loop below.
					if (!loadData(3))
					{
						for (int i = 0; i < rankNames.length; i++)
						{
							System.arraycopy(defaultRankNames[i], 0, rankNames[i], 0, 5);
							System.arraycopy(defaultRankScores[i], 0, rankScores[i], 0, 5);
						}
					}
					for (int i = 0; i < modeIds.length; i++)
					{
						if (!loadData(3 + i))
						{
							saveData(3 + i);
						}
					}
					// A present slot 6 means a career can be resumed. careerSaved then shows
					// the first main-menu entry (listOffset 0).
					if (!loadData(6))
					{
						careerSaved = false;
					}
					else
					{
						careerSaved = true;
					}
					loadData(18);
					return;
				case 2:
					// Menu music player; updateFrame starts it when musicState becomes 2.
					menuMusic = new SoundPlayer("", 6, 1);
					new SpriteBank();
					return;
				case 3:
					symbolImages = new Image[2];
					for (int i = 0; i < 2; i++)
					{
						symbolImages[i] = imageCache.getImage("fuhao" + i);
					}
					return;
				case 4:
					arrowImages = new Image[2];
					arrowImages[0] = imageCache.getImage("arrow0");
					arrowImages[1] = imageCache.getImage("arrow1");
					return;
				case 5:
					return;
				// Option image 1 is language specific, so its name carries Config.languageSuffix.
				case 7:
					optionImages = new Image[3];
					for (int i = 0; i < 3; i++)
					{
						if (i == 1)
						{
							optionImages[1] = imageCache.getImage("option" + 1 + Config.languageSuffix[languageIndex]);
						}
						else
						{
							optionImages[i] = imageCache.getImage("option" + i);
						}
					}
					return;
				case 8:
					return;
				case 9:
					return;
				case 10:
					chibangImage = imageCache.getImage("chibang");
					break;
				default:
					break;
			}
			return;
		}
		catch (Exception ex)
		{
			System.out.println("LoadResources err : " + stepCounter);
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Round loader (11): frees the menu music and menu images. runTransition then loads the track
	 * and the play images over the following frames.
	 */
	private void setupRoundLoad()
	{
		logoImage = null;
		musicState = 1;
		musicArgs[0] = 1;
		releaseSound();
		clearFlags();
		clearTitleImages();
		trackLoaded = false;
		stepCounter = 0;
		loadIndex = 0;
	}

	private void clearImages()
	{
		backgroundImage = null;
		System.gc();
	}

	/**
	 * Performs one step per frame. stepCounter starts at 0 and is bumped after the switch, so step
	 * n runs on frame n + 1. A failed step is printed and skipped, not retried. At step 20 the
	 * loaded board is handed to play (-5) with a music start requested.
	 */
	private void runTransition()
	{
		try
		{
			loadStageData();
			loadStageImage();
			switch (stepCounter)
			{
				case 1:
					effectBank = new SpriteBank();
					// stageTable is indexed by modeId - 30, so modeId must stay within
					// 30..37. The sprite slots match that row's length.
					board.sprites = new Image[stageTable[modeId - 30].length];
					break;
				case 17:
					startTrackMusic();
					break;
				case 20:
					trackLoaded = true;
					musicState = 2;
					setNextState(-5);
					break;
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		stepCounter++;
	}

	/**
	 * Loads one sprite per frame starting at step 2, with sprite index = stepCounter - 2.
	 * loadIndex keeps advancing past the row end, so the equality keeps holding. The longest rows
	 * (13 entries) finish at step 14, before play starts at step 20.
	 */
	private void loadStageImage()
	{
		if (stepCounter - 2 == loadIndex)
		{
			if (loadIndex < board.sprites.length)
			{
				byte code;
				String name;
				// Codes 6, 9, 10, 14, 15, 38 and 49 are language specific. Code 49 becomes "ui49"
				// plus Config.languageSuffix[languageIndex], while code 7 stays "ui7".
				if ((code = stageTable[modeId - 30][loadIndex]) != 6
						&& code != 9
						&& code != 10
						&& code != 14
						&& code != 15
						&& code != 38
						&& code != 49)
				{
					name = "ui" + code;
				}
				else
				{
					name = "ui" + code + Config.languageSuffix[languageIndex];
				}
				board.sprites[loadIndex] = imageCache.getImage(name);
			}
			loadIndex++;
		}
	}

	/**
	 * Per-mode loading script keyed by stepCounter. The same steps (3–9 frames, 10 effects, later
	 * backgrounds, tiles and beats) sit at slightly different step numbers per mode.
	 */
	private void loadStageData()
	{
		switch (modeId)
		{
			case 30:
				if (stepCounter > 2 && stepCounter <= 9)
				{
					// Called on each of steps 3 to 9, so loadFrames runs seven times.
					effectBank.loadFrames(2, Config.firstModeSprites);
					return;
				}
				if (stepCounter == 10)
				{
					effects = new Sprite[4];
					for (int i = 0; i < 4; i++)
					{
						effects[i] = new Sprite(effectBank, board);
					}
					return;
				}
				if (stepCounter == 16)
				{
					board.backgrounds = new Image[2];
					board.backgrounds[0] = imageCache.getImage("bg0");
					board.backgrounds[1] = imageCache.getImage("bg01");
					return;
				}
				if (stepCounter == 18)
				{
					board.tiles = new Image[2];
					board.tiles[0] = imageCache.getImage("note0");
					return;
				}
				if (stepCounter == 19)
				{
					// Reads the chart in mode 1, which skips no header bytes, and turns each digit
					// into a beat value.
					board.beats = digitsToBytes(readIni(1));
					return;
				}
				break;
			case 32:
				if (stepCounter > 2 && stepCounter <= 9)
				{
					effectBank.loadFrames(1, Config.secondModeSprites);
					return;
				}
				if (stepCounter == 10)
				{
					effects = new Sprite[4];
					for (int i = 0; i < 4; i++)
					{
						effects[i] = new Sprite(effectBank, board);
					}
					return;
				}
				if (stepCounter == 15)
				{
					board.backgrounds = new Image[2];
					board.backgrounds[0] = imageCache.getImage("bg7");
					return;
				}
				if (stepCounter == 16)
				{
					board.tiles = new Image[2];
					board.tiles[0] = imageCache.getImage("note5");
					return;
				}
				if (stepCounter == 17)
				{
					board.beats = digitsToBytes(readIni(1));
					return;
				}
				if (stepCounter == 18)
				{
					buildNoteTable();
					return;
				}
				break;
			case 35:
				if (stepCounter > 2 && stepCounter <= 9)
				{
					effectBank.loadFrames(2, Config.thirdModeSprites);
					return;
				}
				if (stepCounter == 10)
				{
					effects = new Sprite[4];
					for (int i = 0; i < 4; i++)
					{
						effects[i] = new Sprite(effectBank, board);
					}
					return;
				}
				if (stepCounter == 16)
				{
					board.backgrounds = new Image[2];
					board.backgrounds[0] = imageCache.getImage("bg1");
					return;
				}
				if (stepCounter == 18)
				{
					board.tiles = new Image[2];
					board.tiles[0] = imageCache.getImage("note3");
					return;
				}
				if (stepCounter == 19)
				{
					board.beats = digitsToBytes(readIni(1));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Turns board.beats into board.tracks rows: [0] is a random lane 0..3, [1] the beat value, and
	 * [2] the length of a hold starting there. A beat is kept when it is non-zero and beat % 4 <=
	 * difficulty + 1. Values below 5 are single notes; values of 5 and up join a hold whose head
	 * is the first kept index of the run. beatsPlayed counts singles plus hold heads.
	 */
	public static void buildNoteTable()
	{
		board.beatsPlayed = 0;
		board.tracks = new byte[board.beats.length][5];
		int held = 0;
		for (int i = 0; i < board.tracks.length; i++)
		{
			// Example at difficulty 0: beats {0, 5, 5, 1} keep indexes 1 to 3 (since 5 % 4 = 1).
			// Index 1 becomes a hold head with [2] = 2, index 3 a single note, and beatsPlayed
			// ends at 2.
			if (board.beats[i] != 0 && board.beats[i] % 4 <= board.difficulty + 1)
			{
				if (board.beats[i] < 5)
				{
					board.beatsPlayed++;
					held = 0;
					board.tracks[i][1] = board.beats[i];
				}
				else
				{
					if (held == 0)
					{
						board.beatsPlayed++;
						held = i;
						board.tracks[i][1] = board.beats[i];
					}
					board.tracks[held][2]++;
				}
				if (board.beats[i] != 0)
				{
					// Math.abs of nextInt() % 4 gives a lane 0..3, because % keeps the sign of the
					// dividend.
					board.tracks[i][0] = (byte) Math.abs(random.nextInt() % 4);
				}
			}
			else
			{
				held = 0;
			}
		}
		System.out.println("note total : " + board.beatsPlayed);
	}

	/**
	 * Replaces any existing track player; the current volume is applied both by startSound and by
	 * setSoundLevel.
	 */
	private void startTrackMusic()
	{
		startSound(songIndex);
		setSoundLevel(volume);
	}

	private void drawProgressScreen(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(15684037);
		g.fillRect(0, 0, 240, 320);
		drawLoadProgress(g);
	}

	/**
	 * Bar width is 240 * stepCounter / 20, so step 10 fills 120 px and step 20 the full width.
	 * Text anchor 33 is BOTTOM | HCENTER, which places the loading label on the bottom edge.
	 */
	private static void drawLoadProgress(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.drawRect(0, 311, 240, 8);
		for (int i = 0; i < stepCounter; i++)
		{
			int shade = 64 + (Math.abs(32 - (i & 63)) << 2);
			g.setColor(shade, shade, shade);
			g.fillRect(0, 311, 240 * stepCounter / 20, 5);
		}
		g.setClip(0, 320 - lineHeight - 2, 240, lineHeight);
		g.setFont(font);
		FontRenderer.drawText(g, Strings.loadingText[languageIndex], 120, 320, 33, 0);
	}

	private void drawOverlay(Graphics g)
	{
		menuPanel.paint(g, 120, 100, 17, 0, true);
		g.setClip(4, 306, 14, 12);
		if (helpIcon != null)
		{
			g.drawImage(helpIcon, 4, 306, 20);
		}
	}

	/**
	 * Only action 7 dismisses the pause. prevState 11 means the current screen was entered from
	 * the round loader, which only leads to play, so the track start is requested again.
	 * pendingStop lets the next frame resume the board.
	 */
	private void handleOverlayKey(int key)
	{
		if (key == 7)
		{
			overlayState = 0;
			menuPanel.reset();
			if (prevState == 11)
			{
				musicState = 2;
			}
			pendingStop = true;
			helpIcon = null;
		}
	}

	/**
	 * Sound question (9): Yes/No with the wing cursor. The translate by menuOffsetY - 20 moves the
	 * whole panel down 40 px.
	 */
	private void setupMenuPrepare()
	{
		setFlag(1);
		logoImage = imageCache.getImage("menuprepare");
		menuTop = 80;
		listStep = 70;
	}

	private void drawPrepare(Graphics g)
	{
		drawBackground(g);
		g.translate(0, menuOffsetY - 20);
		drawPanel(g, 24, menuTop, 70, 17);
		ShadowTextPainter.drawText(g, Strings.enableSoundText[languageIndex], 120, menuTop + 15, 17, 16777215);
		ShadowTextPainter.drawText(g, Strings.yesText[languageIndex], 120 - listStep / 2 - 5, menuTop + 45, 20, 16777215);
		ShadowTextPainter.drawText(g, Strings.noText[languageIndex], 120 + listStep / 2 - 5, menuTop + 45, 20, 16777215);
		// Cursor x = 120 - 35 - 30 + (selectedItem - 1) * 70, giving 55 under Yes and 125 under
		// No.
		drawChibang(g, 120 - listStep / 2 - 30 + (selectedItem - 1) * listStep, menuTop + 45 + cursorBob[frameCounter / 2 % cursorBob.length], 0);
		g.translate(0, -(menuOffsetY - 20));
	}

	/**
	 * Left (4, 14) picks Yes, right (6, 16) picks No, and confirm stores the choice in slot 1 and
	 * goes to the press-any-key screen. Choosing Yes with a stored volume of 0 restores level 2.
	 */
	private void handleSelectKey(int key)
	{
		switch (key)
		{
			case 4:
			case 14:
				if (selectedItem != 1)
				{
					selectedItem = 1;
					return;
				}
				break;
			case 5:
			case 7:
			case 15:
				if (selectedItem == 1)
				{
					soundOn = true;
					if (volume == 0)
					{
						volume = 2;
					}
				}
				else
				{
					volume = 0;
					soundOn = false;
				}
				setSoundLevel(volume);
				saveData(1);
				setNextState(8);
				break;
			case 6:
			case 16:
				if (selectedItem != 2)
				{
					selectedItem = 2;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Press-any-key screen (8): requests the looping menu music through musicState 2 with
	 * musicArgs 0 and -1.
	 */
	private void setupKeyPrompt()
	{
		clearFlags();
		fullPanel = true;
		musicState = 2;
		musicArgs[0] = 0;
		musicArgs[1] = -1;
		titleMenu.setSize(230, lineHeight << 1);
		titleMenu.setText(Strings.pressAnyKeyText[languageIndex]);
	}

	private void drawBlinkPrompt(Graphics g)
	{
		// Shown when (frameCounter / 8) % 3 is 1 or 2, so the prompt is visible for 16 frames and
		// hidden for 8.
		if (frameCounter / 8 % 3 != 0)
		{
			titleMenu.paintColored(g, 120, 310 - titleMenu.getHeight(), 17, 0);
		}
		if (blinkCounter != 2)
		{
			blinkCounter++;
			return;
		}
		blinkCounter = 0;
	}

	/**
	 * Called straight from keyPressed. Any action other than -100 leads to the main menu.
	 */
	private void handleAnyKey(int key)
	{
		if (key != -100)
		{
			logoImage = null;
			setNextState(-4);
		}
	}

	private void resetPanel()
	{
		fullPanel = true;
		panelWidth = 0;
		panelHeight = 0;
	}

	/**
	 * Grows the panel over divisor steps, then snaps it to full size and clears fullPanel so later
	 * calls do nothing. Division happens first: width 230, divisor 10 and step 4 give 23 * 4 = 92.
	 */
	public final void scaleTo(int width, int height, int divisor, int step)
	{
		if (fullPanel)
		{
			if (step <= divisor)
			{
				panelWidth = width / divisor * step;
				panelHeight = height / divisor * step;
				return;
			}
			fullPanel = false;
			panelWidth = width;
			panelHeight = height;
		}
	}

	/**
	 * Moves rows with negative offsets right by 35 per frame and clamps them at 0. The animation
	 * ends when the last row reaches 0. Non-negative offsets are clamped to 0 at once.
	 */
	private void tickScroll()
	{
		if (animating)
		{
			for (int i = 0; i < slideOffsets.length; i++)
			{
				if (slideOffsets[i] < 0)
				{
					slideOffsets[i] += 35;
				}
				if (slideOffsets[i] == 0)
				{
					if (i == slideOffsets.length - 1)
					{
						animating = false;
						slideTick = 0;
					}
				}
				if (slideOffsets[i] >= 0)
				{
					slideOffsets[i] = 0;
				}
			}
		}
	}

	/**
	 * Main menu (-4): seven visible rows 22 px apart. Scroll arrows appear only when there are
	 * more entries than rows.
	 */
	private void setupMainMenu()
	{
		clearFlags();
		setFlag(1);
		animating = true;
		frameCounter = 0;
		slideTick = 0;
		skipLevelSelect = false;
		menuTop = 80;
		listStep = 22;
		listLabels = Strings.mainMenuItems[languageIndex];
		visibleItems = 7;
		panelHeight = visibleItems * listStep + 10;
		if (careerSaved)
		{
			listOffset = 0;
		}
		else
		{
			listOffset = 1;
		}
		// Example: with no saved career, listOffset is 1, so one label fewer is listed.
		itemCount = (byte) (listLabels.length - listOffset);
		scrollable = false;
		if (visibleItems < itemCount)
		{
			scrollable = true;
		}
		slideOffsets = new int[visibleItems];
		for (int i = 0; i < visibleItems; i++)
		{
			slideOffsets[i] = 29;
		}
		barImage = imageCache.getImage("bar0");
		musicState = 2;
		musicArgs[0] = 0;
		musicArgs[1] = -1;
	}

	private void clearTitleImages()
	{
		backgroundImage = null;
		panelImage = null;
		menuImage = null;
		barImage = null;
	}

	/**
	 * Lasts (40 - (-30)) / 5 = 14 frames; list keys are ignored until animating clears.
	 */
	private void tickSlideIn()
	{
		if (slideTick < (slideEnd - slideStart) / slideStep)
		{
			slideTick++;
			return;
		}
		animating = false;
	}

	/**
	 * Draws up to visibleItems rows, shifted down 30 px. The highlighted row redraws the bar image
	 * 11 px higher inside a 10-px clip to show its other half, and places wing sprites on both
	 * sides.
	 */
	private void drawItemList(Graphics g)
	{
		g.translate(0, 30);
		for (int i = 0; i < visibleItems; i++)
		{
			int entry = i + listOffset;
			if (i >= itemCount)
			{
				break;
			}
			g.setClip(slideOffsets[i], menuTop + i * listStep, 180, 13);
			g.drawImage(barImage, 120, menuTop + i * listStep, 17);
			if (i == selectedItem - itemTop)
			{
				g.setClip(slideOffsets[i] + 2, menuTop + i * listStep, 180, 10);
				g.drawImage(barImage, slideOffsets[i] + 2, menuTop + i * listStep - 11, 20);
				drawChibang(g, 8, menuTop - 8 + (selectedItem - itemTop) * listStep + cursorBob[frameCounter / 3 % cursorBob.length], 0);
				drawChibang(g, 209, menuTop - 8 + (selectedItem - itemTop) * listStep + cursorBob[frameCounter / 3 % cursorBob.length], 1);
			}
			g.setClip(0, menuTop + i * listStep + (listStep - lineHeight - 4 >> 1) - 4, 240, lineHeight + 4);
			// Label index is itemTop + i + listOffset - 1. With listOffset 1 and itemTop 1, row 0
			// shows label 1, so the resume entry at 0 is skipped.
			FontRenderer.drawText(g, Strings.mainMenuItems[languageIndex][itemTop + entry - 1], 120, menuTop - 3 + i * listStep + (listStep - lineHeight - 4 >> 1), 17, 0);
		}
		if (scrollable)
		{
			drawArrow(g, 100, menuTop + visibleItems * listStep - scrollUpTimer, 2);
			drawArrow(g, 125, menuTop + visibleItems * listStep + scrollDownTimer, 3);
		}
		g.translate(0, -30);
	}

	/**
	 * Wraps from the first item to the last and scrolls so it becomes the bottom row; itemCount 8
	 * with 7 visible rows gives itemTop 2.
	 */
	private void moveUp()
	{
		blinkCounter = 0;
		if (selectedItem > 1)
		{
			selectedItem--;
		}
		else
		{
			selectedItem = itemCount;
			itemTop = (byte) (itemCount - (visibleItems - 1));
		}
		if (selectedItem < itemTop)
		{
			itemTop = (byte) selectedItem;
		}
	}

	/**
	 * Wraps from the last item back to 1 with itemTop 1. Otherwise it scrolls by one row when the
	 * cursor passes the bottom.
	 */
	private void moveDown()
	{
		blinkCounter = 0;
		if (selectedItem < itemCount)
		{
			selectedItem++;
		}
		else
		{
			selectedItem = 1;
			itemTop = 1;
		}
		if (selectedItem > itemTop + (visibleItems - 1))
		{
			itemTop++;
		}
	}

	private void handleListKey(int key)
	{
		if (animating)
		{
			return;
		}
		switch (key)
		{
			case 2:
			case 12:
				moveUp();
				scrollUpTimer = 3;
				return;
			case 5:
			case 7:
			case 15:
				// Adding listOffset gives a fixed action number, so each entry keeps its meaning
				// whether or not the resume row is shown. With listOffset 1, selectedItem 1 is
				// action 1, a new career.
				switch (selectedItem + listOffset - 1)
				{
					case 0:
						// Resume: slots 6 and 8 restore career progress and unlocks.
						// skipLevelSelect makes back on the stage card return to the main menu
						// instead of the level list.
						skipLevelSelect = true;
						loadData(6);
						loadData(8);
						setNextState(16);
						return;
					case 1:
						resetCareer();
						setNextState(14);
						return;
					case 2:
						setNextState(17);
						return;
					case 3:
						setNextState(19);
						return;
					case 4:
						setNextState(2);
						return;
					case 5:
						setNextState(4);
						return;
					case 6:
						setNextState(3);
						return;
					case 7:
						setNextState(-7);
						return;
					default:
						return;
				}
			case 8:
			case 18:
				moveDown();
				scrollDownTimer = 3;
				return;
			default:
				break;
		}
	}

	private void handleListRelease(int key)
	{
		if (animating)
		{
			return;
		}
		switch (key)
		{
			case 2:
			case 12:
				scrollUpTimer = 0;
				return;
			case 8:
			case 18:
				scrollDownTimer = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Career level list (22): reloads slot 8 so unlockCount and unlockedFlags are current. The
	 * cursor is limited to rows 1 .. unlockCount + 1.
	 */
	private void setupCareerLevels()
	{
		clearFlags();
		setFlag(1);
		setFlag(2);
		loadData(8);
		if (barImage == null)
		{
			barImage = imageCache.getImage("bar0");
		}
		lockIcon = imageCache.getImage("fuhao3");
		listLabels = Strings.careerLevelNames[languageIndex];
		itemCount = (byte) listLabels.length;
		visibleItems = 3;
		menuTop = 75;
		listStep = 28;
	}

	private void drawCareerLevels(Graphics g)
	{
		g.setColor(16777215);
		g.translate(0, menuOffsetY);
		drawPanel(g, 24, menuTop - 15, 14 + visibleItems * listStep, 17);
		for (int i = 0; i < visibleItems; i++)
		{
			g.setClip(0, menuTop + i * listStep, 240, 13);
			g.drawImage(barImage, 120, menuTop + i * listStep, 17);
			if (i == selectedItem - 1 && !animating)
			{
				g.setClip(0, menuTop + i * listStep, 240, 13);
				g.drawImage(barImage, 120, menuTop + i * listStep - 11, 17);
			}
			g.setClip(0, menuTop + i * listStep - 6, 240, 20);
			FontRenderer.drawText(g, listLabels[i], 120, menuTop + i * listStep - 6, 17, 0);
			// Rows past unlockCount carry the lock icon.
			if (i > unlockCount)
			{
				g.setClip(40, menuTop + i * listStep - 9, 21, 23);
				g.drawImage(lockIcon, 40, menuTop + i * listStep - 9, 0);
			}
		}
		drawChibang(g, 6, menuTop - 10 + (selectedItem - 1) * listStep + cursorBob[frameCounter / 3 % cursorBob.length], 0);
		drawChibang(g, 210, menuTop - 10 + (selectedItem - 1) * listStep + cursorBob[frameCounter / 3 % cursorBob.length], 1);
		g.translate(0, -menuOffsetY);
	}

	private void handleCareerLevelKey(int key)
	{
		if (animating)
		{
			return;
		}
		switch (key)
		{
			case 2:
			case 12:
				if (selectedItem > 1)
				{
					selectedItem--;
					return;
				}
				// Wraps to the last reachable level, unlockCount + 1, rather than to the last
				// label.
				selectedItem = unlockCount + 1;
				return;
			case 3:
				setNextState(-4);
				break;
			case 5:
			case 7:
				// Confirm works only on an unlocked level; careerLevel is the 0-based row.
				if (unlockedFlags[selectedItem - 1] == 1)
				{
					careerLevel = (byte) (selectedItem - 1);
					setNextState(16);
					return;
				}
				break;
			case 8:
			case 18:
				if (selectedItem < unlockCount + 1)
				{
					selectedItem++;
					return;
				}
				selectedItem = 1;
				return;
			default:
				break;
		}
	}

	/**
	 * careerStage picks the mode through stageModes (modeIndex 0..2 → modeId 30/32/35) and
	 * the chart through stageSongs. The note difficulty comes from stageDifficulties for the
	 * current career level.
	 */
	private void setupCareerStage()
	{
		clearFlags();
		animating = true;
		stepCounter = 0;
		playMode = Config.careerMode;
		clearBackground();
		keyChanged = false;
		setPhase(0);
		modeIndex = stageModes[careerStage];
		modeId = modeIds[modeIndex];
		songIndex = stageSongs[careerStage];
		// Selects the chart file "mid<chartIndex>.ini". For modeId 30, 32 and 35 chartOffsets gives
		// 0, so chartIndex = songIndex * 2; songIndex 2 gives mid4.ini.
		chartIndex = songIndex * 2 + chartOffsets[modeId - 30];
		board.difficulty = stageDifficulties[careerLevel][careerStage];
		loadData(9);
	}

	private void clearCareerImages()
	{
		backgroundImage = null;
		panelImage = null;
		menuImage = null;
		barImage = null;
		gameImages = null;
	}

	private void resetCareer()
	{
		nameDone = false;
		careerLevel = 0;
		careerName = "";
		careerStage = 0;
		careerScore = 0;
	}

	/**
	 * Deleting slot 6 hides the resume entry from the next main menu.
	 */
	private void clearCareer()
	{
		careerSaved = false;
		recordStore.deleteRecord(6);
	}

	/**
	 * Loads the card images over 20 frames: the game image at step 1, the bar at 3, the stage
	 * strip at 5 and the text at 18. Keys are enabled at step 20, after which it runs
	 * tickTransition.
	 */
	private void tickCareerStage()
	{
		if (keyChanged)
		{
			keyChanged = false;
		}
		switch (stepCounter)
		{
			case 1:
				gameImages = new Image[1];
				gameImages[0] = imageCache.getImage("game" + stageModes[careerStage]);
				break;
			case 3:
				barImage = imageCache.getImage("bar1");
				break;
			case 5:
				menuImage = imageCache.getImage("menu3");
				break;
			case 18:
				titleMenu.setSize(190, 60);
				titleMenu.setText(Strings.careerStageTexts[languageIndex][careerStage][careerLevel]);
				break;
			case 20:
				animating = false;
				setFlag(1);
				setFlag(2);
				break;
			default:
				break;
		}
		if (stepCounter < 20)
		{
			stepCounter++;
			return;
		}
		tickTransition();
	}

	private void drawStageCard(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(15684037);
		g.fillRect(0, 0, 240, 320);
		// While loading, the card shows the progress bar driven by the same stepCounter.
		if (animating)
		{
			drawLoadProgress(g);
			return;
		}
		g.drawImage(gameImages[0], 25, 100, 0);
		g.setClip(0, 0, 240, 320);
		FontRenderer.drawText(g, Strings.stageLabels[languageIndex][0] + " " + (careerStage + 1), 4, 0, 0, 255);
		g.setClip(0, 4, 240, 20);
		FontRenderer.drawText(g, String.valueOf(careerScore), 235, 4, 24, 1087487);
		int stageNumber = 30;
		if (modeIndex == 0)
		{
			stageNumber = 30;
		}
		else if (modeIndex == 1)
		{
			stageNumber = 32;
		}
		else if (modeIndex == 2)
		{
			stageNumber = 35;
		}
		g.setClip(0, 64, 240, lineHeight);
		FontRenderer.drawText(g, Strings.modeNames[languageIndex][stageNumber - 30], 120, 64, 17, 255);
		g.setClip(0, 45, 240, 13);
		g.drawImage(barImage, 120, 45, 17);
		g.setClip(0, 42, 240, 19);
		// menu3 is a strip of 19-px rows; the vertical offset shows row careerStage inside the
		// 19-px clip.
		g.drawImage(menuImage, 120, 42 - careerStage * 19, 17);
		drawPanel(g, 6, 226, 68, 17);
		titleMenu.paint(g, 115, 231, 17, 0, false);
		if (titleMenu.getPageCount() > 1)
		{
			g.setColor(0);
			g.fillRect(210, 230, 3, 60);
			g.setColor(16777215);
			// The scrollbar thumb moves 12 px across the text's scroll range: topLine /
			// (totalLines - visibleLines), scaled to 12.
			g.fillRect(210, 230 + titleMenu.topLine * 12 / (titleMenu.totalLines - titleMenu.visibleLines), 3, 45);
		}
	}

	/**
	 * Up and down scroll the stage text, and confirm starts round loading (11). Left and right
	 * cycle selectedStage only when more than one stage is unlocked.
	 */
	private void handleStageKey(int key)
	{
		if (animating)
		{
			return;
		}
		switch (key)
		{
			case 2:
			case 12:
				titleMenu.scrollUp();
				setPhase(0);
				return;
			case 3:
				if (!skipLevelSelect)
				{
					setNextState(22);
					return;
				}
				setNextState(-4);
				break;
			case 4:
			case 14:
				if (stageUnlock > 1)
				{
					if (selectedStage > 0)
					{
						selectedStage--;
					}
					else
					{
						selectedStage = (byte) (stageUnlock - 1);
					}
					keyChanged = true;
					return;
				}
				break;
			case 5:
			case 7:
			case 15:
				setNextState(11);
				return;
			case 6:
			case 16:
				if (stageUnlock > 1)
				{
					if (selectedStage < stageUnlock - 1)
					{
						selectedStage++;
					}
					else
					{
						selectedStage = 0;
					}
					keyChanged = true;
					return;
				}
				break;
			case 8:
			case 18:
				titleMenu.scrollDown();
				setPhase(0);
				return;
			default:
				break;
		}
	}

	private void setupSound()
	{
		musicArgs[0] = 0;
		musicArgs[1] = -1;
		clearFlags();
		setFlag(2);
		panelWidth = 170;
		panelHeight = 150;
		menuTop = 155;
		listStep = 40;
		selectedItem = 1;
		if (barImage == null)
		{
			barImage = imageCache.getImage("bar0");
		}
	}

	/**
	 * Also reachable while a game is running; in that case the paused board is drawn behind the
	 * panel.
	 */
	private void drawSoundSettings(Graphics g)
	{
		if (gameStarted)
		{
			board.paintBackdrop(g);
		}
		else
		{
			drawBackground(g);
		}
		drawPanel(g, 0, 85, panelHeight, 17);
		g.setClip(0, 0, 240, 320);
		g.setColor(16777215);
		g.drawString(Strings.soundTitle[languageIndex], 120, 120, 17);
		int rowY = 120 + (lineHeight + 5);
		g.setClip(0, rowY, 240, 13);
		g.drawImage(barImage, 120, rowY, 17);
		g.setClip(0, rowY - (lineHeight - 10 >> 1), 240, lineHeight + 2);
		ShadowTextPainter.drawText(g, soundOn ? Strings.soundOnText[languageIndex] : Strings.soundOffText[languageIndex], 120, rowY - (lineHeight - 10 >> 1), 17, 16777215);
		drawChibang(g, 18, rowY - (lineHeight - 10 >> 1), 0);
		drawChibang(g, 199, rowY - (lineHeight - 10 >> 1), 1);
	}

	/**
	 * volume is the sound level, 0..5. Switching sound on sets 4, and level 0 stops the
	 * menu player. Back saves slot 1 and returns to prevState.
	 */
	private void handleSoundKey(int key)
	{
		if (paintFlag)
		{
			return;
		}
		switch (key)
		{
			// Back reapplies the level, saves slot 1 and returns to the screen that opened the
			// menu.
			case 3:
				if (soundOn && volume > 0)
				{
					setSoundLevel(volume);
				}
				saveData(1);
				setNextState(prevState);
				return;
			case 4:
			case 14:
				if (selectedItem == 1)
				{
					if (soundOn)
					{
						soundOn = false;
						if (volume > 0 && !gameStarted)
						{
							menuMusic.stop();
							menuMusic.close();
							menuMusic = null;
							volume = 0;
							return;
						}
						volume = 0;
						break;
					}
					// Turning sound on sets level 4. Outside play a new menu player is built and
					// started, because turning sound off closed the old one.
					soundOn = true;
					volume = 4;
					if (volume > 0)
					{
						if (!gameStarted)
						{
							releaseSound();
							menuMusic = new SoundPlayer("", 6, 1);
							menuMusic.play(0, -1);
						}
						setSoundLevel(volume);
						return;
					}
					break;
				}
				if (selectedItem == 2 && volume > 0)
				{
					volume--;
					setSoundLevel(volume);
					if (volume == 0 && !gameStarted)
					{
						menuMusic.stop();
						return;
					}
				}
				break;
			case 6:
			case 16:
				if (selectedItem == 1)
				{
					if (soundOn)
					{
						soundOn = false;
						if (volume > 0)
						{
							if (!gameStarted)
							{
								menuMusic.stop();
								menuMusic.close();
								menuMusic = null;
							}
							volume = 0;
							return;
						}
						break;
					}
					soundOn = true;
					volume = 4;
					if (volume > 0)
					{
						if (!gameStarted)
						{
							releaseSound();
							menuMusic = new SoundPlayer("", 6, 1);
							menuMusic.play(0, -1);
						}
						setSoundLevel(volume);
						return;
					}
					break;
				}
				if (selectedItem == 2 && volume < 5)
				{
					if (!gameStarted && volume == 0 && soundOn)
					{
						menuMusic.play(0, -1);
					}
					volume++;
					setSoundLevel(volume);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Applies the level to whichever of the track and menu players exists.
	 */
	private static void setSoundLevel(int level)
	{
		if (soundPlayer != null)
		{
			soundPlayer.setVolume(level);
		}
		if (menuMusic != null)
		{
			menuMusic.setVolume(level);
		}
	}

	/**
	 * Rank menu (19): two entries. Slot 2 is reloaded so the career table is current.
	 */
	private void setupRankMenu()
	{
		clearFlags();
		setFlag(1);
		setFlag(2);
		listLabels = Strings.rankMenuItems[languageIndex];
		itemCount = (byte) listLabels.length;
		menuTop = 90;
		listStep = 28;
		barImage = imageCache.getImage("bar0");
		animating = true;
		slideOffsets = new int[2];
		slideOffsets[0] = 29;
		slideOffsets[1] = 29;
		loadData(2);
	}

	private void tickRankMenu()
	{
		tickSlideIn();
	}

	private void drawListItems(Graphics g)
	{
		g.translate(0, menuOffsetY);
		drawPanel(g, 24, menuTop - 20, 80, 17);
		g.setColor(16777215);
		for (int i = 0; i < itemCount; i++)
		{
			g.setClip(0, menuTop + i * listStep, 240, 13);
			g.drawImage(barImage, 120, menuTop + i * listStep, 17);
			if (i == selectedItem - 1)
			{
				g.drawImage(barImage, 120, menuTop + i * listStep - 13, 17);
				drawChibang(g, 3, menuTop - 10 + (selectedItem - 1) * listStep + cursorBob[frameCounter / 3 % cursorBob.length], 0);
				drawChibang(g, 215, menuTop - 10 + (selectedItem - 1) * listStep + cursorBob[frameCounter / 3 % cursorBob.length], 1);
			}
			g.setClip(0, menuTop + i * listStep - 6, 240, 20);
			FontRenderer.drawText(g, Strings.rankMenuItems[languageIndex][i], 120, menuTop + i * listStep - 6, 17, 1051283);
		}
		g.translate(0, -menuOffsetY);
	}

	/**
	 * Row 1 opens the career ranking (20); the other row opens the per-mode tables through the
	 * carousel (7).
	 */
	private void handleRankMenuKey(int key)
	{
		switch (key)
		{
			case 2:
			case 12:
				moveUp();
				return;
			case 3:
				setNextState(-4);
				break;
			case 5:
			case 7:
			case 15:
				if (selectedItem == 1)
				{
					setNextState(20);
					return;
				}
				setNextState(7);
				return;
			case 8:
			case 18:
				moveDown();
				return;
			default:
				break;
		}
	}

	private void setupRankList()
	{
		clearFlags();
		setFlag(2);
		barImage = imageCache.getImage("bar1");
		menuImage = imageCache.getImage("ui44");
		itemCount = 5;
		menuTop = 60;
		listStep = 24;
	}

	private void clearRankImages()
	{
		barImage = null;
		menuImage = null;
	}

	/**
	 * The top three rows get a medal from a 15-px-wide strip, shifted by i * 15.
	 */
	private void drawRankList(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(15684037);
		g.fillRect(0, 0, 240, 320);
		drawPanel(g, 6, menuTop - 20, 5 * listStep + 30, 17);
		for (int i = 0; i < itemCount; i++)
		{
			g.setClip(0, menuTop + i * listStep, 240, 13);
			g.drawImage(barImage, 120, menuTop + i * listStep, 17);
			g.setClip(0, menuTop + i * listStep - 6, 240, 20);
			ShadowTextPainter.drawText(g, new StringBuffer(String.valueOf(i + 1)).append(" ").append(careerRankNames[i]).toString(), 40,
					menuTop + i * listStep - 6, 0, 16777215);
			ShadowTextPainter.drawText(g, String.valueOf(careerRankScores[i]), 212, menuTop + i * listStep - 6, 24, 16777215);
			if (i < 3)
			{
				g.setClip(21, menuTop + i * listStep - 3, 15, 16);
				g.drawImage(menuImage, 21 - i * 15, menuTop + i * listStep - 3, 0);
			}
		}
	}

	private void handleRankListKey(int key)
	{
		switch (key)
		{
			case 3:
				setNextState(19);
				break;
			default:
				break;
		}
	}

	/**
	 * Per-mode high scores (7) first reuse the mode carousel; confirming a mode switches to the
	 * table within the same state.
	 */
	private void setupHighScores()
	{
		showingScoreTable = false;
		setupModeCarousel();
	}

	private void tickStageSelect()
	{
		if (!showingScoreTable)
		{
			if (barImage == null)
			{
				barImage = imageCache.getImage("bar0");
			}
			tickLoad();
			return;
		}
		tickHint();
	}

	private void drawStageSelect(Graphics g)
	{
		if (!showingScoreTable)
		{
			drawCarousel(g);
			return;
		}
		drawScoreTable(g);
	}

	/**
	 * Reloads slots 3 to 5 so the table reflects the saved scores.
	 */
	private void showScoreTable()
	{
		clearFlags();
		setFlag(2);
		selectedItem = 0;
		showingScoreTable = true;
		animating = true;
		menuTop = 150;
		listStep = 26;
		barImage = imageCache.getImage("bar1");
		for (int i = 0; i < modeIds.length; i++)
		{
			loadData(3 + i);
		}
		// selectedItem now holds the 0-based mode index used as the rank table row in
		// drawScoreTable.
		selectedItem = modeIndex;
	}

	private void tickHint()
	{
		tickScroll();
	}

	/**
	 * Draws the five entries in row selectedItem of the rank tables, then the mode picture.
	 */
	private void drawScoreTable(Graphics g)
	{
		drawPanel(g, 6, menuTop - 10, 14 + 5 * listStep, 17);
		for (int i = 0; i < 5; i++)
		{
			g.setClip(0, menuTop + i * listStep, 240, 13);
			g.drawImage(barImage, 120, menuTop + i * listStep, 17);
			g.setClip(0, menuTop + i * listStep - 6, 240, 20);
			FontRenderer.drawText(g, String.valueOf(i + 1), 30, menuTop + i * listStep - 5, 0, 9660168);
			ShadowTextPainter.drawText(g, rankNames[selectedItem][i], 42, menuTop + i * listStep - 6, 0, 16777215);
			ShadowTextPainter.drawText(g, String.valueOf(rankScores[selectedItem][i]), 212, menuTop + i * listStep - 6, 24, 16777215);
		}
		g.setClip(10, 15, 94, 101);
		// noteIconIndex maps modeId 30, 32 and 35 to images 0, 1 and 2.
		g.drawImage(gameImages[noteIconIndex[modeId - 30]], 20, 15, 20);
	}

	private void handleHighScoreKey(int key)
	{
		if (!showingScoreTable)
		{
			handleChoiceKey(key);
			return;
		}
		if (animating)
		{
			return;
		}
		switch (key)
		{
			// Back from the table returns to the carousel with the middle mode selected and its
			// description reloaded.
			case 3:
				showingScoreTable = false;
				barImage = null;
				selectedItem = 1;
				setFlag(1);
				titleMenu.setSize(190, 50);
				titleMenu.setText(Strings.modeDescriptions[languageIndex][selectedItem]);
				break;
			default:
				break;
		}
	}

	/**
	 * Text pages: state 4 shows help (the current mode's description while a game is running) and
	 * state 3 shows about. nextState is tested because state still holds the previous screen
	 * during setup.
	 */
	private void setupTextPage()
	{
		clearFlags();
		setFlag(2);
		panelWidth = 0;
		panelHeight = 0;
		fullPanel = true;
		scrollPos = 0;
		titleMenu.setSize(180, 110);
		if (nextState == 4)
		{
			if (!gameStarted)
			{
				titleMenu.setText(Strings.helpText[languageIndex]);
				return;
			}
			titleMenu.setText(Strings.modeDescriptions[languageIndex][modeIndex]);
			return;
		}
		titleMenu.setText(Strings.aboutText[languageIndex]);
	}

	private void drawTextPage(Graphics g)
	{
		// The panel grows from the middle: panelTop = 65 + (120 - panelHeight) / 2, so a 60-px
		// panel starts at y 95.
		int panelTop = 65 + (120 - panelHeight) / 2;
		int textY = 75;
		if (gameStarted)
		{
			board.paintBackdrop(g);
			panelTop -= 15;
			textY -= 15;
		}
		else
		{
			drawBackground(g);
		}
		g.translate(0, menuOffsetY);
		drawPanel(g, 6, panelTop, panelHeight, 17);
		titleMenu.paint(g, 25, textY, 0, scrollPos, true);
		if (titleMenu.getPageCount() > 1)
		{
			g.setColor(5592405);
			g.fillRect(210, textY, 3, 100);
			g.setColor(16777215);
			// Thumb y = textY + scrollPos * 35 / (pages - 1); with 3 pages, page 2 puts it 35 px
			// down.
			g.fillRect(210, textY + scrollPos * 35 / (titleMenu.getPageCount() - 1), 3, 65);
		}
		g.translate(0, -menuOffsetY);
	}

	private void handleTextPageKey(int key)
	{
		switch (key)
		{
			case 2:
			case 12:
				if (scrollPos > 0)
				{
					scrollPos--;
					return;
				}
				break;
			case 3:
				setNextState(prevState);
				break;
			case 8:
			case 18:
				if (scrollPos < titleMenu.getPageCount() - 1)
				{
					scrollPos++;
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Result setup. The final score is board.score + maxStreak * 50. Free mode ranks it in the
	 * table for the played mode; modeId 31, 33 and 34 share table 0. Career mode adds it to
	 * careerScore, then either advances and saves the career or, after the last stage, ranks it in
	 * the career table, unlocks the next level and deletes the resumable career.
	 */
	private void setupResultScreen()
	{
		clearFlags();
		if (playMode == Config.freeMode)
		{
			setFlag(1);
		}
		else
		{
			if (careerStage < totalStages - 1)
			{
				setFlag(6);
				setFlag(7);
			}
			else
			{
				setFlag(9);
			}
			skipLevelSelect = true;
		}
		resetPanel();
		showHint = false;
		showHintAlt = false;
		nameEditing = false;
		animating = true;
		// displayScore starts at the raw score, and tickResult counts the streak bonus onto it.
		displayScore = board.score;
		if (playMode == Config.freeMode)
		{
			int index = 0;
			if (modeId == 30)
			{
				index = 0;
			}
			else if (modeId == 32)
			{
				index = 1;
			}
			else if (modeId == 35)
			{
				index = 2;
			}
			if (modeId != 31 && modeId != 34 && modeId != 33)
			{
				insertScore(board.score + board.maxStreak * 50, rankScores[index], rankNames[index]);
			}
			else
			{
				insertScore(board.score + board.maxStreak * 50, rankScores[0], rankNames[0]);
			}
			titleMenu.setSize(200, lineHeight << 1);
			if (newRank <= 5)
			{
				titleMenu.setText(new StringBuffer(String.valueOf(Strings.rankMessage[languageIndex][0])).append(newRank).append(Strings.rankMessage[languageIndex][1]).toString());
			}
			else
			{
				titleMenu.setText(Strings.noRankText[languageIndex]);
			}
		}
		else
		{
			addCareerScore(board.score + board.maxStreak * 50);
			if (careerStage < totalStages - 1)
			{
				advanceStage();
				saveCareer();
			}
			else
			{
				nameDone = true;
				insertScore(careerScore, careerRankScores, careerRankNames);
				saveData(2);
				// The next level is unlocked only when it exists and is still locked; the level
				// hint is then shown and slot 8 saved.
				if (careerLevel != 2 && unlockedFlags[careerLevel + 1] != 1)
				{
					showHint = true;
					titleMenu.setSize(180, lineHeight << 1);
					titleMenu.setText(Strings.levelUnlockedText[languageIndex]);
					markUnlock();
					saveData(8);
				}
				clearCareer();
			}
			// Example: at level 0, a careerScore of 32000 reaches the 30000 threshold, so
			// stageUnlock goes from 1 to 2. The song hint shows unless the level hint is already
			// up.
			if (careerScore >= scoreThresholds[careerLevel])
			{
				if (stageUnlock <= careerLevel + 1)
				{
					stageUnlock = (byte) (careerLevel + 2);
					showHintAlt = true;
					if (!showHint)
					{
						titleMenu.setSize(180, lineHeight << 1);
						titleMenu.setText(Strings.stageUnlockedText[languageIndex]);
					}
				}
				saveData(9);
			}
		}
		barImage = imageCache.getImage("bar1");
		resultRows = Config.resultRows[modeId - 30];
		itemCount = (byte) resultRows.length;
	}

	private void clearResultImages()
	{
		backgroundImage = null;
		barImage = null;
	}

	/**
	 * Adds 40 per frame while frameCounter * 40 < bonus, then snaps to the final total. With
	 * maxStreak 3 (bonus 150), frames 1 to 3 add 120 and frame 4 sets score + 150.
	 */
	private void tickResult()
	{
		int bonus = board.maxStreak * 50;
		if (nameEditing)
		{
			displayScore = board.score + bonus;
			tickBlink();
			return;
		}
		// scaleTo grows the hint panel to a height of (lineHeight + 1) << 1 over five steps.
		scaleTo(0, lineHeight + 1 << 1, 5, frameCounter);
		if (frameCounter * 40 < bonus)
		{
			displayScore += 40;
			return;
		}
		displayScore = board.score + bonus;
	}

	private void drawResultScreen(Graphics g)
	{
		// Centres the rows in 174 px below y 60; six rows give 60 + (174 - 144) / 2 = 75.
		int top = 60 + (174 - itemCount * 24 >> 1);
		g.setClip(0, 0, 240, 320);
		g.setColor(15684037);
		g.fillRect(0, 0, 240, 320);
		if (playMode == Config.freeMode)
		{
			drawPanel(g, 6, top - 5, 4 + itemCount * 24, 17);
		}
		else
		{
			drawPanel(g, 6, top - 5, 4 + (itemCount + 1) * 24, 17);
		}
		for (int i = 0; i < itemCount; i++)
		{
			g.setClip(0, top + i * 24, 240, 13);
			g.drawImage(barImage, 120, top + i * 24, 17);
			g.setClip(15, top + i * 24 - 2, 120, lineHeight);
			FontRenderer.drawText(g, Strings.resultLabels[languageIndex][resultRows[i]], 30, top + i * 24 - 2, 0, 0);
		}
		g.setClip(0, 0, 240, 320);
		switch (modeId)
		{
			case 30:
				// Accuracy percent = (nice + perfect) * 100 / beatsPlayed, using integer division.
				ShadowTextPainter.drawText(g, new StringBuffer(String.valueOf((board.niceHits + board.perfectHits) * 100 / board.beatsPlayed)).append("%").toString(), 205,
						top - 2, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.niceHits), 205, top - 2 + 24, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.perfectHits), 205, top - 2 + 48, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.misses), 205, top - 2 + 72, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.maxStreak), 205, top - 2 + 96, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(displayScore), 205, top - 2 + 120, 24, 16777215);
				break;
			case 32:
				ShadowTextPainter.drawText(g, new StringBuffer(String.valueOf((board.niceHits + board.perfectHits) * 100 / board.beatsPlayed)).append("%").toString(), 205,
						top - 2, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.niceHits), 205, top - 2 + 24, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.perfectHits), 205, top - 2 + 48, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.misses), 205, top - 2 + 72, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.maxStreak), 205, top - 2 + 96, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(displayScore), 205, top - 2 + 120, 24, 16777215);
				break;
			case 35:
				// This mode overwrites board.beatsPlayed with its own hit and miss total and shows
				// hits over that total.
				board.beatsPlayed = board.niceHits + board.perfectHits + board.misses;
				ShadowTextPainter.drawText(g, new StringBuffer(String.valueOf(board.niceHits + board.perfectHits)).append("/").append(board.beatsPlayed).toString(), 205,
						top - 2, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.niceHits), 205, top - 2 + 24, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.perfectHits), 205, top - 2 + 48, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.misses), 205, top - 2 + 72, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.maxStreak), 205, top - 2 + 96, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(displayScore), 205, top - 2 + 120, 24, 16777215);
				break;
			case 36:
				ShadowTextPainter.drawText(g, String.valueOf(board.perfectHits), 205, top - 2, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.bonusCount), 205, top - 2 + 24, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.misses), 205, top - 2 + 48, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(board.maxStreak), 205, top - 2 + 72, 24, 16777215);
				ShadowTextPainter.drawText(g, String.valueOf(displayScore), 205, top - 2 + 96, 24, 16777215);
				break;
			default:
				break;
		}
		// Free mode shows the rank message; career mode adds a total row showing careerScore.
		if (playMode == Config.freeMode)
		{
			drawPanel(g, 6, 234, lineHeight + 2 << 1, 17);
			titleMenu.paint(g, 120, 236, 17, 0, false);
		}
		else
		{
			g.setClip(0, top + itemCount * 24, 240, 13);
			g.drawImage(barImage, 120, top + itemCount * 24, 17);
			g.setClip(0, top + itemCount * 24 - 2, 240, 20);
			ShadowTextPainter.drawText(g, Strings.resultLabels[languageIndex][14], 30, top + itemCount * 24 - 2, 0, 16661504);
			ShadowTextPainter.drawText(g, String.valueOf(careerScore), 205, top - 2 + 24 * itemCount, 24, 16661504);
		}
		if (showHint)
		{
			drawPanel(g, 24, 80, panelHeight, 17);
			titleMenu.paint(g, 120, 105, 17, 0, false);
		}
		else if (showHintAlt)
		{
			drawPanel(g, 24, 80, panelHeight, 17);
			titleMenu.paint(g, 120, 105, 17, 0, false);
		}
		if (nameEditing)
		{
			drawNameEditor(g);
		}
	}

	/**
	 * Confirms are handled in order: a level hint is dismissed first, then a song hint. In free
	 * mode a ranked score then opens name editing; otherwise confirm leaves to the carousel (free
	 * mode) or the next stage card (career, unless finished). Back leaves a career to the main
	 * menu.
	 */
	private void handleResultKey(int key)
	{
		if (nameEditing)
		{
			handleNameInput(key);
			// handleNameInput has just copied a non-empty inputName into careerName on key 5 or 7,
			// and that is what this test detects.
			if (!careerName.equals("") && (key == 5 || key == 7))
			{
				int index = 0;
				if (modeId == 30)
				{
					index = 0;
				}
				else if (modeId == 32)
				{
					index = 1;
				}
				else if (modeId == 35)
				{
					index = 2;
				}
				// The name typed on the result screen replaces the placeholder stored by
				// insertScore at newRank - 1, and that mode's table is saved.
				rankNames[index][newRank - 1] = careerName;
				saveData(3 + index);
				setNextState(17);
				return;
			}
		}
		else
		{
			switch (key)
			{
				case 5:
				case 7:
				case 15:
					if (showHint)
					{
						showHint = false;
						if (showHintAlt)
						{
							resetPanel();
							titleMenu.setSize(180, 40);
							titleMenu.setText(Strings.stageUnlockedText[languageIndex]);
						}
						return;
					}
					if (showHintAlt)
					{
						showHintAlt = false;
						return;
					}
					if (playMode == Config.freeMode)
					{
						if (newRank > 5)
						{
							setNextState(17);
							break;
						}
						if (!nameEditing)
						{
							nameEditing = true;
							setupNameEdit();
							break;
						}
						setNextState(17);
						break;
					}
					// Until the last stage nameDone is false, so confirm moves on to the next
					// stage card. After the last stage it stays here, and back leads to the main
					// menu.
					if (!nameDone)
					{
						setNextState(16);
					}
					break;
				default:
					break;
			}
			if (playMode == Config.careerMode && key == 3)
			{
				setNextState(-4);
			}
		}
	}

	/**
	 * End-of-career name entry (18): up to maxInputLen digits, typed directly without multi-tap.
	 */
	private void setupNameEntry()
	{
		clearFlags();
		setFlag(10);
		setFlag(11);
		fullPanel = false;
		panelWidth = 180;
		panelHeight = 150;
		inputName = "";
		inputChar = ' ';
		inputPos = 1;
		titleMenu.setSize(170, 80);
		titleMenu.setText(new StringBuffer(String.valueOf(Strings.careerEndTexts[languageIndex][careerLevel][0]))
				.append(Strings.careerEndTexts[languageIndex][careerLevel][1]).toString());
	}

	private void tickNameEntry()
	{
		tickBlink();
		tickTransition();
	}

	private void drawNameEntry(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(15684037);
		g.fillRect(0, 0, 240, 320);
		// With fullPanel false, the text and name box are shown; with true, the yes/no
		// confirmation is shown.
		if (!fullPanel)
		{
			drawPanel(g, 24, 80, panelHeight, 17);
			titleMenu.paint(g, 115, 90, 17, 0, false);
			if (titleMenu.getPageCount() > 1)
			{
				g.setColor(0);
				g.fillRect(207, 90, 3, 70);
				g.setColor(16777215);
				g.fillRect(207, 90 + titleMenu.topLine * 19 / (titleMenu.totalLines - titleMenu.visibleLines), 3, 50);
			}
			ShadowTextPainter.drawText(g, Strings.enterNamePrompt[languageIndex], 120, 175, 17, 16777215);
			drawNameBox(g, 60, 195);
			return;
		}
		drawPanel(g, 24, 110, 90, 17);
		g.setColor(16777215);
		g.drawString(Strings.confirmText[languageIndex], 120, 125, 17);
		g.drawString(Strings.yesText[languageIndex], 70, 165, 0);
		g.drawString(Strings.noText[languageIndex], 155, 165, 0);
		// Arrow x = 50 + (selectedItem - 1) * 85, nudged 2 px on alternating pairs of frames.
		drawArrow(g, 50 + (selectedItem - 1) * 85 + frameCounter / 2 % 2 * 2, 165, 1);
	}

	private void drawNameBox(Graphics g, int x, int y)
	{
		g.setColor(16777215);
		g.fillRect(x, y, 120, 20);
		x += 10;
		g.setFont(font);
		ShadowTextPainter.drawText(g, inputName, x, y + 1, 20, 0);
		if (inputPos <= maxInputLen)
		{
			g.setColor(10329760);
			if (blinkTick / 2 % 2 == 0)
			{
				// The caret follows the first inputPos - 1 characters and blinks every two ticks
				// of blinkTick.
				g.fillRect(x + font.stringWidth(inputName.substring(0, inputPos - 1)), y + 1, 1, 15);
			}
		}
	}

	private void handleNameKey(int key)
	{
		switch (key)
		{
			case 2:
				titleMenu.scrollUp();
				setPhase(0);
				return;
			// Back switches to the yes/no confirmation with Yes selected.
			case 3:
				if (!fullPanel)
				{
					clearFlags();
					setFlag(1);
					fullPanel = true;
					selectedItem = 1;
				}
				break;
			case 4:
				if (fullPanel)
				{
					selectedItem = 1;
					return;
				}
				break;
			case 6:
				if (fullPanel)
				{
					selectedItem = 2;
					return;
				}
				break;
			case 7:
				return;
			case 8:
				titleMenu.scrollDown();
				setPhase(0);
				return;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// Digit keys append Strings.digitChars[key - 10] while inputPos <= maxInputLen,
				// which allows at most 11 characters.
				if (inputPos <= maxInputLen)
				{
					inputName = new StringBuffer(String.valueOf(inputName)).append(Strings.digitChars[key - 10]).toString();
					inputPos++;
					return;
				}
				break;
			case 22:
				backspace();
				return;
			default:
				break;
		}
	}

	/**
	 * Runs again whenever a menu such as sound or help returns to play. gameStarted keeps that
	 * return from restarting the scene; only musicArgs is refreshed.
	 */
	private void setupPlay()
	{
		musicArgs[0] = 0;
		musicArgs[1] = musicLoops[modeId - 30];
		if (gameStarted)
		{
			return;
		}
		gameStarted = true;
		System.out.println("game init =====");
		GameScreen.scene = 0;
		GameScreen.nextScene = 41;
	}

	/**
	 * The first play frame after loading resets the board's start time, so play timing starts from
	 * this frame.
	 */
	private void tickPlay()
	{
		board.enterScene();
		if (trackLoaded)
		{
			board.resetStartTime();
			trackLoaded = false;
		}
		if (!trackLoaded)
		{
			board.update();
		}
	}

	private static void drawPlay(Graphics g)
	{
		board.paint(g);
	}

	/**
	 * While gameStarted is set, leaving play keeps the board and sprites. Otherwise the board and
	 * sprite bank are released, and the menu music player is rebuilt with a start requested.
	 */
	private void leavePlay()
	{
		if (gameStarted)
		{
			return;
		}
		if (board != null)
		{
			board.release();
		}
		if (effectBank != null)
		{
			effectBank.release();
			effectBank = null;
		}
		barImage = null;
		panelImage = null;
		menuMusic = new SoundPlayer("", 6, 1);
		setSoundLevel(volume);
		musicState = 2;
		musicArgs[0] = 0;
		musicArgs[1] = -1;
		System.gc();
	}

	private void releaseHelpers()
	{
		if (helperArray != null)
		{
			for (int i = 0; i < helperArray.length; i++)
			{
				helperArray[i].release();
			}
		}
	}

	private static void handleGameKey(int key)
	{
		board.handleKey(key);
	}

	private static void handleGameKeyRelease(int key)
	{
		board.handleKeyRelease(key);
	}

	/**
	 * Name editor with a five-character field; handleNameInput moves the entered text into
	 * careerName.
	 */
	private void setupNameEdit()
	{
		clearFlags();
		setFlag(1);
		setFlag(2);
		inputName = "";
		inputChar = ' ';
		inputPos = 1;
		panelWidth = 130;
		panelHeight = 80;
		hintPanel.setSize(180, lineHeight << 1);
		hintPanel.setText(Strings.enterNameTitle[languageIndex]);
	}

	/**
	 * After more than 10 idle ticks, the pending multi-tap letter is committed and lastKeyVal is
	 * cleared, so pressing the same key again starts a new letter.
	 */
	private void tickBlink()
	{
		blinkTick++;
		if (blinkTick > 10)
		{
			commitChar();
			lastKeyVal = 0;
		}
	}

	/**
	 * Moves a pending letter into the name only when the caret is past the end; a letter typed
	 * mid-name was already written in place.
	 */
	private void commitChar()
	{
		if (inputChar != ' ' && inputPos <= 5)
		{
			inputPos++;
			if (selectedItem == 1 && inputPos > inputName.length())
			{
				inputName = new StringBuffer(String.valueOf(inputName)).append(inputChar).toString();
			}
			inputChar = ' ';
		}
	}

	private void drawNameEditor(Graphics g)
	{
		drawPanel(g, 24, 72, panelHeight + lineHeight, 17);
		g.setClip(0, 0, 240, 320);
		hintPanel.paint(g, 30, 72, 0, -1, false);
		drawNameField(g, 45, 72 + (lineHeight + 6));
	}

	/**
	 * At the caret, the pending letter is drawn white on a black box; otherwise a blinking caret
	 * is drawn. The left and right arrows show whether the caret can still move.
	 */
	private void drawNameField(Graphics g, int x, int y)
	{
		g.setColor(16777215);
		g.fillRect(x + 10, y + 20, 80, lineHeight);
		x += 20;
		g.setFont(font);
		ShadowTextPainter.drawText(g, inputName, x, y + 21, 20, 0);
		if (inputPos <= 5)
		{
			if (inputChar == ' ')
			{
				g.setColor(10329760);
				if (blinkTick / 2 % 2 == 0)
				{
					g.setClip(x + font.stringWidth(inputName.substring(0, inputPos - 1)), y + 21 + (selectedItem - 1) * 25, 1, 16);
					g.fillRect(x + font.stringWidth(inputName.substring(0, inputPos - 1)), y + 21 + (selectedItem - 1) * 25, 1, 15);
				}
			}
			else
			{
				g.setColor(0);
				g.setClip(x + font.stringWidth(inputName.substring(0, inputPos - 1)), y + 22 + (selectedItem - 1) * 25,
						font.stringWidth(String.valueOf(inputChar)) + 1, lineHeight);
				g.fillRect(x + font.stringWidth(inputName.substring(0, inputPos - 1)), y + 22 + (selectedItem - 1) * 25,
						font.stringWidth(String.valueOf(inputChar)) + 1, lineHeight);
				ShadowTextPainter.drawText(g, String.valueOf(inputChar), x + font.stringWidth(inputName.substring(0, inputPos - 1)), y + 22 + (selectedItem - 1) * 25,
						20, 16777215);
			}
		}
		if (inputPos != 1)
		{
			drawArrow(g, x - 30, y + 20 + 1, 0);
		}
		if (inputPos <= 5)
		{
			drawArrow(g, x + 80, y + 20 + 1, 1);
		}
	}

	/**
	 * Removes the character before the caret. If the caret was past the end, where a pending
	 * letter sits, the pending letter is cleared and the last character dropped.
	 */
	private void backspace()
	{
		if (inputPos > 1)
		{
			inputPos--;
			if (selectedItem == 1)
			{
				if (inputPos <= inputName.length())
				{
					inputName = new StringBuffer(String.valueOf(inputName.substring(0, inputPos - 1))).append(inputName.substring(inputPos, inputName.length()))
							.toString();
				}
				else
				{
					inputChar = ' ';
					inputName = inputName.substring(0, inputName.length() - 1);
				}
				charCycle = 0;
			}
		}
	}

	/**
	 * Multi-tap name editor used by career setup and free-mode results. Back deletes a character,
	 * or at the start leaves to the main menu. Left moves the caret, and right commits a pending
	 * letter or moves on. Confirm copies a non-empty name into careerName and clears inputName.
	 */
	private void handleNameInput(int key)
	{
		switch (key)
		{
			case 3:
				if (inputPos == 1)
				{
					setNextState(-4);
					return;
				}
				backspace();
				break;
			case 4:
				if (inputPos > 1)
				{
					inputPos--;
					return;
				}
				break;
			case 5:
			case 7:
				System.out.println("key tempName : " + inputName);
				if (!inputName.equals(""))
				{
					careerName = inputName;
					inputName = "";
					return;
				}
				break;
			case 6:
				if (inputPos > inputName.length())
				{
					return;
				}
				if (inputChar == ' ')
				{
					inputPos++;
				}
				if (inputChar != ' ' && inputPos <= 5 && selectedItem == 1)
				{
					inputName = new StringBuffer(String.valueOf(inputName)).append(inputChar).toString();
					inputPos = (byte) (inputName.length() + 1);
					charCycle = 0;
				}
				inputChar = ' ';
				return;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				// At five characters a fresh key press is refused, but repeating the same key
				// within 10 ticks can still change the last letter.
				if (inputName.length() >= 5 && (blinkTick > 10 || lastKeyCode != key))
				{
					return;
				}
				// Pressing the same key again cycles charCycle from 0 up to letterTable[k][1] and
				// back to 0. For example, action 13 pressed five times gives keypadChars 6, 7, 8,
				// 9, then 6.
				if (lastKeyVal != key)
				{
					charCycle = 0;
					lastKeyVal = key;
				}
				else if (charCycle < letterTable[key - 10][1])
				{
					charCycle++;
				}
				else
				{
					charCycle = 0;
				}
				if (selectedItem == 1)
				{
					// With the caret inside the name, the letter is written into inputName at
					// once.
					if (inputPos <= inputName.length())
					{
						inputChar = Strings.keypadChars[letterTable[key - 10][0] + charCycle];
						// After an idle pause, the letter is inserted before the caret.
						if (blinkTick > 10)
						{
							inputName = new StringBuffer(String.valueOf(inputName.substring(0, inputPos - 1))).append(inputChar)
									.append(inputName.substring(inputPos - 1, inputName.length())).toString();
						}
						else if (lastKeyCode == key)
						{
							// Pressing the same key again replaces the letter at the caret.
							inputName = new StringBuffer(String.valueOf(inputName.substring(0, inputPos - 1))).append(inputChar)
									.append(inputName.substring(inputPos, inputName.length())).toString();
						}
						else
						{
							// A different key moves the caret forward first and then inserts.
							inputPos++;
							inputName = new StringBuffer(String.valueOf(inputName.substring(0, inputPos - 1))).append(inputChar)
									.append(inputName.substring(inputPos - 1, inputName.length())).toString();
						}
					}
					else
					{
						// With the caret at the end, the letter stays pending in inputChar, drawn
						// by drawNameField, until commitChar runs. A different key commits the
						// previous letter first.
						if (lastKeyCode != key)
						{
							commitChar();
						}
						if (inputPos > 5)
						{
							inputChar = ' ';
						}
						else
						{
							inputChar = Strings.keypadChars[letterTable[key - 10][0] + charCycle];
						}
					}
				}
				// Resets the idle timer and remembers the key for the next press.
				blinkTick = 0;
				lastKeyCode = key;
				return;
			case 22:
				backspace();
				return;
			default:
				break;
		}
	}

	/**
	 * New career (14): intro text over a name field; confirming the name goes to the level list.
	 */
	private void setupNewCareer()
	{
		inSubMenu = false;
		fullPanel = true;
		panelWidth = 0;
		panelHeight = 0;
		scrollPos = 0;
		setPhase(0);
		titleMenu.setSize(180, 100);
		titleMenu.setText(Strings.newCareerText[languageIndex]);
		setupNameEdit();
	}

	/**
	 * Only phase 0 counts: after 80 ticks, setPhase(1) stops the counter until setPhase(0) is
	 * called again.
	 */
	private void tickTransition()
	{
		if (transitionCount == 0)
		{
			if (transitionTimer < 80)
			{
				transitionTimer++;
				return;
			}
			setPhase(1);
		}
	}

	private void setPhase(int phase)
	{
		transitionTimer = 0;
		transitionCount = (byte) phase;
	}

	private void tickFade()
	{
		if (!inSubMenu)
		{
			scaleTo(200, 110, 10, frameCounter);
			tickBlink();
		}
		tickTransition();
	}

	private void drawFade(Graphics g)
	{
		drawBackground(g);
		g.translate(0, menuOffsetY);
		if (!inSubMenu)
		{
			drawPanel(g, 24, 70 + (100 - panelHeight) / 2, panelHeight, 17);
			titleMenu.paint(g, 120, 75, 17, scrollPos, true);
			drawNameField(g, 60, 110);
		}
		else
		{
			drawPanel(g, 240 - panelWidth >> 1, 70 + (100 - panelHeight) / 2, panelHeight, 17);
			titleMenu.paint(g, 120, 70, 17, 0, true);
		}
		g.translate(0, -menuOffsetY);
	}

	/**
	 * Outside the sub-menu, handleNameInput runs first, so careerName is already set on confirm
	 * when the level list is requested.
	 */
	private void handleInputName(int key)
	{
		if (inSubMenu)
		{
			if (key == 7 || key == 5)
			{
				setNextState(22);
				System.out.println("name : " + inputName);
				return;
			}
		}
		else
		{
			handleNameInput(key);
			switch (key)
			{
				case 5:
				case 7:
					setNextState(22);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Mode carousel (17): three modes, showing the description of the selected one. visibleItems =
	 * (3 + 2) / 2 = 2 layers: the side items and the front item.
	 */
	private void setupModeCarousel()
	{
		clearFlags();
		clearBackground();
		playMode = Config.freeMode;
		selectedItem = 1;
		stepCounter = 0;
		animating = true;
		flowStep = 1;
		flowCount = 0;
		visibleItems = (byte) ((itemPerPage + 2) / 2);
		listLabels = Strings.modeNames[languageIndex];
		itemCount = (byte) listLabels.length;
		titleMenu.setSize(190, 50);
		titleMenu.setText(Strings.modeDescriptions[languageIndex][selectedItem]);
	}

	/**
	 * Steps 0 to 20 run once per frame: the array at step 0, game images 0..2 at steps 1 to 3, the
	 * bar at 10 and keys at 20. After that, flowCount rises every second frame up to visibleItems,
	 * and flowStep climbs to 5 to finish any slide.
	 */
	private void tickLoad()
	{
		switch (stepCounter)
		{
			case 0:
				backgroundImage = null;
				gameImages = new Image[3];
				break;
			case 10:
				barImage = imageCache.getImage("bar0");
				break;
			case 20:
				animating = false;
				setFlag(1);
				setFlag(2);
				break;
			default:
				break;
		}
		if (stepCounter > 0 && stepCounter < 4)
		{
			gameImages[stepCounter - 1] = imageCache.getImage("game" + (stepCounter - 1));
		}
		if (stepCounter > 20)
		{
			if (flowCount < visibleItems && frameCounter % 2 == 0)
			{
				flowCount++;
			}
		}
		else
		{
			stepCounter++;
		}
		if (flowStep < 5)
		{
			flowStep++;
		}
	}

	private void clearLoad()
	{
		gameImages = null;
		panelImage = null;
		barImage = null;
	}

	/**
	 * The neighbour slot in the slide direction is (3 + index + flowDir) % 3. During a slide the
	 * item starts at the neighbour and closes in by 1/flowStep of the gap. For slot 1 (x 61) with
	 * flowDir 1, slot 2 (x 180) gives 180, 120, 100, 90, then 61 at flowStep 5.
	 */
	private int flowX(int index)
	{
		int nextIndex = (itemPerPage + index + flowDir) % itemPerPage;
		int x;
		if (flowStep < 5)
		{
			x = flowPositions[index][0] + (flowPositions[nextIndex][0] - flowPositions[index][0]) / flowStep;
		}
		else
		{
			x = flowPositions[index][0];
		}
		return x;
	}

	private int flowY(int index)
	{
		int nextIndex = (itemPerPage + index + flowDir) % itemPerPage;
		int y;
		if (flowStep < 5)
		{
			y = flowPositions[index][1] + (flowPositions[nextIndex][1] - flowPositions[index][1]) / flowStep;
		}
		else
		{
			y = flowPositions[index][1];
		}
		return y;
	}

	/**
	 * Layers appear one at a time as flowCount rises: layer 0 draws the side items, and layer 1
	 * draws the front item over the base picture. lastX ends at the x of the last item drawn, so
	 * the mode name is centred under the front item once both layers are in.
	 */
	private void drawCarousel(Graphics g)
	{
		if (animating)
		{
			drawLoadProgress(g);
			return;
		}
		int lastX = 0;
		for (int i = 0; i < flowCount; i++)
		{
			if (i == 1)
			{
				lastX = flowX(0);
				int y = flowY(0);
				g.drawImage(gameImages[0], lastX, y, 3);
				g.drawImage(gameImages[selectedItem], lastX, y, 3);
			}
			else
			{
				int x = flowX(1);
				int y = flowY(1);
				// Slot 1 shows the next mode and slot 2 the previous one, both modulo 3.
				g.drawImage(gameImages[(selectedItem + 1) % itemPerPage], x, y, 3);
				lastX = flowX(itemPerPage - 1);
				int y1 = flowY(itemPerPage - 1);
				g.drawImage(gameImages[(itemPerPage + selectedItem - 1) % itemPerPage], lastX, y1, 3);
			}
		}
		if (flowCount >= visibleItems)
		{
			g.setClip(0, 185, 120, 13);
			g.drawImage(barImage, 120, 185, 17);
			g.setClip(120, 185, 240, 13);
			g.drawImage(barImage, 120, 185, 17);
			drawChibang(g, 8, 177 + cursorBob[frameCounter / 3 % cursorBob.length], 0);
			drawChibang(g, 209, 177 + cursorBob[frameCounter / 3 % cursorBob.length], 1);
			int stageNumber = 30;
			if (selectedItem == 0)
			{
				stageNumber = 30;
			}
			else if (selectedItem == 1)
			{
				stageNumber = 32;
			}
			else if (selectedItem == 2)
			{
				stageNumber = 35;
			}
			g.setClip(0, 185 + (10 - lineHeight >> 1), 240, lineHeight + 2);
			FontRenderer.drawText(g, Strings.modeNames[languageIndex][stageNumber - 30], lastX, 185 + (10 - lineHeight >> 1), 17, 255);
		}
		drawPanel(g, 6, 205, 50, 17);
		// The description appears only once the carousel has stopped.
		if (flowCount == visibleItems && flowStep == 5)
		{
			titleMenu.paint(g, 117, 206, 17, 0, false);
			if (titleMenu.getPageCount() > 1)
			{
				g.setColor(0);
				g.fillRect(210, 209, 3, 40);
				g.setColor(16777215);
				g.fillRect(210, 209 + titleMenu.topLine * 15 / (titleMenu.totalLines - titleMenu.visibleLines), 3, 25);
			}
		}
	}

	/**
	 * Keys count only after loading, both layers and the slide have finished. Left advances the
	 * selection and slides with flowDir 1; right goes back with -1. Both wrap over 0..2.
	 */
	private void handleChoiceKey(int key)
	{
		if (!animating && flowCount >= 2 && flowStep >= 5)
		{
			switch (key)
			{
				case 2:
				case 12:
					titleMenu.scrollUp();
					return;
				case 3:
					if (state == 17)
					{
						setNextState(-4);
						return;
					}
					if (state == 7)
					{
						setNextState(19);
					}
					break;
				case 4:
				case 14:
					if (selectedItem < 2)
					{
						selectedItem++;
					}
					else
					{
						selectedItem = 0;
					}
					flowDir = 1;
					flowStep = 1;
					titleMenu.setSize(190, 50);
					titleMenu.setText(Strings.modeDescriptions[languageIndex][selectedItem]);
					return;
				case 5:
				case 7:
				case 15:
					// Mode 0, 1, 2 map to modeId 30, 32, 35; modeIndex keeps the 0-based mode
					// index.
					modeIndex = (byte) selectedItem;
					switch (selectedItem)
					{
						case 0:
							modeId = 30;
							break;
						case 1:
							modeId = 32;
							break;
						case 2:
							modeId = 35;
							break;
						default:
							break;
					}
					// The same carousel serves state 17, where play continues to the song menu,
					// and state 7, where confirm opens the score table.
					if (state == 17)
					{
						setNextState(21);
						return;
					}
					showScoreTable();
					return;
				case 6:
				case 16:
					if (selectedItem > 0)
					{
						selectedItem--;
					}
					else
					{
						selectedItem = 2;
					}
					flowDir = -1;
					flowStep = 1;
					titleMenu.setSize(190, 50);
					titleMenu.setText(Strings.modeDescriptions[languageIndex][selectedItem]);
					return;
				case 8:
				case 18:
					titleMenu.scrollDown();
					return;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Free-mode song menu (21): three rows. It reloads the mode's rank slot and stageUnlock.
	 */
	private void setupStageMenu()
	{
		clearFlags();
		setFlag(1);
		setFlag(2);
		selectedItem = 1;
		itemTop = 1;
		choosingDifficulty = false;
		menuTop = 165;
		listStep = 18;
		keyChanged = false;
		itemCount = maxItems;
		animating = true;
		slideTick = 0;
		gameImages = new Image[2];
		gameImages[0] = imageCache.getImage("game" + noteIconIndex[modeId - 30]);
		panelImage = imageCache.getImage("menu3");
		listLabels = Strings.stageMenuItems;
		lockIcon = imageCache.getImage("fuhao3");
		barImage = imageCache.getImage("bar1");
		visibleItems = maxItems;
		int index = 0;
		if (modeId == 30)
		{
			index = 0;
		}
		else if (modeId == 32)
		{
			index = 1;
		}
		else if (modeId == 35)
		{
			index = 2;
		}
		loadData(3 + index);
		loadData(9);
	}

	/**
	 * Stops the menu player only when volume is above 0, but always closes and drops it.
	 */
	private void releaseSound()
	{
		if (menuMusic != null)
		{
			if (volume > 0)
			{
				menuMusic.stop();
			}
			menuMusic.close();
			menuMusic = null;
		}
	}

	/**
	 * Switches the song menu into difficulty choice within state 21. The chosen row sets songIndex
	 * and chartIndex, and the list turns into three difficulty rows. Example: modeId 32, row 3
	 * gives songIndex 2 and chartIndex 2 * 2 + chartOffsets[2] = 4.
	 */
	private void setupDifficultyList()
	{
		panelImage = null;
		barImage = null;
		choosingDifficulty = true;
		songIndex = selectedItem - 1;
		chartIndex = songIndex * 2 + chartOffsets[modeId - 30];
		selectedItem = 1;
		itemTop = 1;
		itemCount = 3;
		visibleItems = 3;
		slideTick = 0;
		menuTop = 185;
		listStep = 24;
		barImage = imageCache.getImage("bar0");
		backgroundImage = imageCache.getImage("ui44");
		listLabels = Strings.difficultyNames[languageIndex];
	}

	/**
	 * Song rows slide in over 15 frames, after which keys are enabled.
	 */
	private void tickStageMenu()
	{
		if (keyChanged)
		{
			keyChanged = false;
		}
		if (!choosingDifficulty)
		{
			if (slideTick < 15)
			{
				slideTick++;
				return;
			}
			animating = false;
		}
	}

	private void clearStageMenu()
	{
		backgroundImage = null;
		barImage = null;
		panelImage = null;
		gameImages = null;
	}

	/**
	 * Song rows show row itemTop + i - 1 of the menu3 strip, and the selected row is redrawn at
	 * the end. In difficulty mode the rows show difficulty names, and the mode's first three rank
	 * scores appear at the right.
	 */
	private void drawStageGrid(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(15684037);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(gameImages[0], 18, 10, 20);
		if (choosingDifficulty)
		{
			drawPanel(g, 90, 10, 70, 0);
			int index = 0;
			if (modeId == 30)
			{
				index = 0;
			}
			else if (modeId == 32)
			{
				index = 1;
			}
			else if (modeId == 35)
			{
				index = 2;
			}
			for (int i = 0; i < 3; i++)
			{
				g.setClip(100, 30 + i * 15, 16, 20);
				g.drawImage(backgroundImage, 100 - i * 15, 30 + i * 16, 0);
				g.setClip(125, 30 + i * 16, 100, 20);
				FontRenderer.drawText(g, String.valueOf(rankScores[index][i]), 170 - slideOffsets[i] < 170 ? 170 : 170 - slideOffsets[i], 30 + i * 16, 24,
						11112192);
			}
		}
		g.setFont(font);
		int arrowX;
		if (!choosingDifficulty)
		{
			drawPanel(g, 6, menuTop - 5, 3 + visibleItems * listStep, 17);
			arrowX = 5;
		}
		else
		{
			drawPanel(g, 24, menuTop - 7, 5 + visibleItems * listStep, 17);
			arrowX = 10;
		}
		for (int i = 0; i < visibleItems; i++)
		{
			g.setClip(0, menuTop + i * listStep, 240, 13);
			g.drawImage(barImage, 120, menuTop + i * listStep, 17);
			if (i == selectedItem - itemTop && !animating)
			{
				drawChibang(g, arrowX, menuTop - 8 + (selectedItem - itemTop) * listStep + cursorBob[frameCounter / 3 % cursorBob.length], 0);
				drawChibang(g, 210, menuTop - 8 + (selectedItem - itemTop) * listStep + cursorBob[frameCounter / 3 % cursorBob.length], 1);
			}
			else if (!choosingDifficulty)
			{
				g.setClip(0, menuTop + i * listStep - 3, 240, 19);
				g.drawImage(panelImage, 120, menuTop + i * listStep - 3 - (itemTop + i - 1) * 19, 17);
			}
			else
			{
				g.setClip(0, menuTop + i * listStep + (13 - lineHeight >> 1), 240, lineHeight);
				g.drawString(listLabels[i], 120, menuTop + i * listStep + (13 - lineHeight >> 1), 17);
			}
			// Rows beyond stageUnlock get the lock icon.
			if (!choosingDifficulty && itemTop + i > stageUnlock)
			{
				g.setClip(40, menuTop + i * listStep - 5, 21, 23);
				g.drawImage(lockIcon, 40, menuTop + i * listStep - 5, 0);
			}
		}
		if (!animating)
		{
			if (!choosingDifficulty)
			{
				g.setClip(0, menuTop + (selectedItem - itemTop) * listStep - 4, 240, 16);
				g.drawImage(panelImage, 120, menuTop + (selectedItem - itemTop) * listStep - 4 - (selectedItem - itemTop) * 19, 17);
				return;
			}
			g.setClip(0, menuTop + (selectedItem - itemTop) * listStep + (13 - lineHeight - 4 >> 1), 240, lineHeight);
			FontRenderer.drawText(g, listLabels[selectedItem - 1], 120, menuTop + (selectedItem - itemTop) * listStep + (13 - lineHeight >> 1), 17, 255);
		}
	}

	private void handleSelectionKey(int key)
	{
		if (animating)
		{
			return;
		}
		switch (key)
		{
			case 2:
			case 12:
				if (!choosingDifficulty)
				{
					slideTick = 0;
				}
				moveUp();
				scrollUpTimer = 3;
				return;
			case 3:
				if (choosingDifficulty)
				{
					setupStageMenu();
					return;
				}
				setNextState(17);
				break;
			case 4:
			case 14:
				if (!choosingDifficulty && stageUnlock > 1)
				{
					if (selectedStage > 0)
					{
						selectedStage--;
					}
					else
					{
						selectedStage = (byte) (stageUnlock - 1);
					}
					keyChanged = true;
					return;
				}
				break;
			case 5:
			case 7:
			case 15:
				if (choosingDifficulty)
				{
					// Difficulty rows 1..3 become board.difficulty 0..2 before round loading
					// starts.
					board.difficulty = selectedItem - 1;
					setNextState(11);
					return;
				}
				// Locked songs ignore confirm.
				if (selectedItem > stageUnlock)
				{
					return;
				}
				if (modeId != 31 && modeId != 34 && modeId != 33)
				{
					setupDifficultyList();
					return;
				}
				setNextState(11);
				return;
			case 6:
			case 16:
				if (!choosingDifficulty && stageUnlock > 1)
				{
					if (selectedStage < stageUnlock - 1)
					{
						selectedStage++;
					}
					else
					{
						selectedStage = 0;
					}
					keyChanged = true;
					return;
				}
				break;
			case 8:
			case 18:
				if (!choosingDifficulty)
				{
					slideTick = 0;
				}
				moveDown();
				scrollDownTimer = 3;
				return;
			default:
				break;
		}
	}

	private void handleSelectionRelease(int key)
	{
		if (animating)
		{
			return;
		}
		switch (key)
		{
			case 2:
			case 12:
				scrollUpTimer = 0;
				return;
			case 8:
			case 18:
				scrollDownTimer = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Exit screen (-7): stateTimer -1 shows the yes/no question, and tickExit counts only while it
	 * is above 0.
	 */
	private void setupExit()
	{
		stateTimer = -1;
		panelHeight = 70;
		menuTop = 120;
		listStep = 100;
		setFlag(2);
		splashImage = imageCache.getImage("logo2");
	}

	/**
	 * Releases the helper sprites and, unless a game is running, the board.
	 */
	private void unloadAll()
	{
		releaseHelpers();
		if (!gameStarted && board != null)
		{
			board.release();
			board = null;
		}
	}

	/**
	 * Stops both players and ends run() by clearing running.
	 */
	private void stopAll()
	{
		if (menuMusic != null)
		{
			menuMusic.stop();
		}
		if (soundPlayer != null)
		{
			soundPlayer.stop();
		}
		running = false;
		paused = true;
	}

	/**
	 * Counts down from 30 after Yes. At 0 it releases the board, stops the players and the loop,
	 * and destroys the MIDlet.
	 */
	private void tickExit()
	{
		if (stateTimer > 0)
		{
			stateTimer--;
			if (stateTimer == 0)
			{
				unloadAll();
				stopAll();
				mainMidlet.destroyApp(true);
			}
		}
	}

	private void drawExit(Graphics g)
	{
		if (stateTimer == -1)
		{
			drawBackground(g);
			g.translate(0, menuOffsetY);
			drawPanel(g, 24, menuTop - 50, panelHeight, 17);
			ShadowTextPainter.drawText(g, Strings.exitPrompt[languageIndex], 120, menuTop - 40, 17, 16777215);
			ShadowTextPainter.drawText(g, Strings.yesText[languageIndex], 120 - listStep / 2 + 12, menuTop - 8, 17, 16777215);
			ShadowTextPainter.drawText(g, Strings.noText[languageIndex], 120 - listStep / 2 + listStep + 12, menuTop - 8, 17, 16777215);
			drawChibang(g, 120 - listStep / 2 - 30 + (selectedItem - 1) * listStep, menuTop - 5, 0);
			g.translate(0, -menuOffsetY);
			return;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(splashImage, 120, 160, 3);
	}

	/**
	 * Yes starts the 30-frame countdown with a closing message and the splash image; No or back
	 * returns to the main menu.
	 */
	private void handleExitKey(int key)
	{
		switch (key)
		{
			case 3:
				setNextState(-4);
				break;
			case 4:
			case 14:
				selectedItem = 1;
				return;
			case 5:
			case 7:
			case 15:
				if (selectedItem == 1)
				{
					clearFlags();
					stateTimer = 30;
					titleMenu.setSize(200, 60);
					titleMenu.setText("New music will be refreshed every month! Notice the top music of next month in '3 in 1 bubble beat'!");
					return;
				}
				setNextState(-4);
				return;
			case 6:
			case 16:
				selectedItem = 2;
				return;
			default:
				break;
		}
	}

	private void clearSplash()
	{
		splashImage = null;
	}

	/**
	 * Unlocks the level after careerLevel; the caller checks first that a next level exists.
	 */
	private void markUnlock()
	{
		unlockedFlags[careerLevel + 1] = 1;
		unlockCount++;
	}

	private void advanceStage()
	{
		careerStage++;
	}

	private void addCareerScore(int score)
	{
		careerScore += score;
	}

	private void saveCareer()
	{
		careerSaved = true;
		saveData(6);
	}

	/**
	 * Serialises one slot into record "dparty2". Layouts: 1 = volume, sound flag, saveFlag; 2 =
	 * five career names and scores; 3–5 = the rank table per mode; 6 = career progress; 8 =
	 * unlock count and three flags; 9 = stageUnlock. The record is written even if serialising
	 * threw part way.
	 */
	private void saveData(int slot)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		try
		{
			switch (slot)
			{
				case 1:
					out.writeByte(volume);
					out.writeBoolean(soundOn);
					out.writeBoolean(saveFlag);
					break;
				case 2:
					for (int i = 0; i < 5; i++)
					{
						out.writeUTF(careerRankNames[i]);
						out.writeInt(careerRankScores[i]);
					}
					break;
				case 3:
					for (int i = 0; i < rankNames[0].length; i++)
					{
						out.writeUTF(rankNames[0][i]);
						out.writeInt(rankScores[0][i]);
					}
					break;
				case 4:
					for (int i = 0; i < rankNames[0].length; i++)
					{
						out.writeUTF(rankNames[1][i]);
						out.writeInt(rankScores[1][i]);
					}
					break;
				case 5:
					for (int i = 0; i < rankNames[0].length; i++)
					{
						out.writeUTF(rankNames[2][i]);
						out.writeInt(rankScores[2][i]);
					}
					break;
				case 6:
					System.out.println("save career");
					out.writeByte(careerLevel);
					out.writeBoolean(careerSaved);
					out.writeUTF(careerName);
					out.writeByte(careerStage);
					out.writeInt(careerScore);
					break;
				case 7:
					out.writeInt(progressFlag);
					break;
				case 8:
					out.writeByte(unlockCount);
					for (int i = 0; i < 3; i++)
					{
						out.writeByte(unlockedFlags[i]);
					}
					break;
				case 9:
					out.writeByte(stageUnlock);
					break;
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		recordStore.writeRecord("dparty2", slot, stream.toByteArray());
	}

	/**
	 * Fills fields from the slot's record in the same order saveData wrote them. Returns false
	 * when the record is missing or a read throws; fields read before the failure keep their new
	 * values.
	 */
	private boolean loadData(int slot)
	{
		try
		{
			byte[] data;
			if ((data = recordStore.readRecord("dparty2", slot)) == null)
			{
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			switch (slot)
			{
				case 1:
					volume = in.readByte();
					soundOn = in.readBoolean();
					saveFlag = in.readBoolean();
					return true;
				case 2:
					for (int i = 0; i < 5; i++)
					{
						careerRankNames[i] = in.readUTF();
						careerRankScores[i] = in.readInt();
					}
					return false;
				case 3:
					for (int i = 0; i < rankNames[0].length; i++)
					{
						rankNames[0][i] = in.readUTF();
						rankScores[0][i] = in.readInt();
					}
					return true;
				case 4:
					for (int i = 0; i < rankNames[1].length; i++)
					{
						rankNames[1][i] = in.readUTF();
						rankScores[1][i] = in.readInt();
					}
					return true;
				case 5:
					for (int i = 0; i < rankNames[0].length; i++)
					{
						rankNames[2][i] = in.readUTF();
						rankScores[2][i] = in.readInt();
					}
					return true;
				case 6:
					careerLevel = in.readByte();
					careerSaved = in.readBoolean();
					careerName = in.readUTF();
					careerStage = in.readByte();
					careerScore = in.readInt();
					break;
				case 7:
					progressFlag = in.readInt();
					return false;
				case 8:
					unlockCount = in.readByte();
					for (int i = 0; i < 3; i++)
					{
						unlockedFlags[i] = in.readByte();
						System.out.println(unlockedFlags[i]);
					}
					return false;
				case 9:
					stageUnlock = in.readByte();
					return false;
				default:
					return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * 1 and 2 show the left and right icons, 6 to 11 the text labels, and 4 and 5 nothing. Any
	 * other value shows the help icon.
	 */
	public final void setFlag(int input)
	{
		if (input == 1)
		{
			showLeftIcon = true;
			return;
		}
		if (input == 2)
		{
			showRightIcon = true;
			return;
		}
		if (input == 4)
		{
			return;
		}
		if (input == 5)
		{
			return;
		}
		if (input == 6)
		{
			showNextLabel = true;
			return;
		}
		if (input == 7)
		{
			showMenuLabel = true;
			return;
		}
		if (input == 8)
		{
			showExtraLabel = true;
			return;
		}
		if (input == 9)
		{
			showFinishLabel = true;
			return;
		}
		if (input == 10)
		{
			showOkLabel = true;
			return;
		}
		if (input == 11)
		{
			showDeleteLabel = true;
			return;
		}
		showHelpIcon = true;
	}

	public final void clearFlags()
	{
		showLeftIcon = false;
		showRightIcon = false;
		showHelpIcon = false;
		showNextLabel = false;
		showMenuLabel = false;
		showExtraLabel = false;
		showFinishLabel = false;
		showOkLabel = false;
		showDeleteLabel = false;
	}

	/**
	 * The left corner shows at most one of the left icon, help icon, next, extra or ok label, in
	 * that priority. The right side shows the right icon, or else the menu, finish or delete
	 * label. labelsAbove lifts the right-hand labels by one line.
	 */
	private void drawOverlays(Graphics g)
	{
		if (overlayState == 52)
		{
			return;
		}
		g.setFont(font);
		int labelY = 320 - font.getHeight();
		g.setColor(16777215);
		if (showLeftIcon)
		{
			g.setClip(2, 308, 14, 12);
			g.drawImage(symbolImages[0], 2, 308, 20);
		}
		else if (showHelpIcon)
		{
			g.setClip(0, 312, 20, 14);
			g.drawImage(symbolImages[1], 2, 312, 20);
		}
		else if (showNextLabel)
		{
			g.setClip(0, labelY, font.stringWidth(Strings.nextLabel[languageIndex]), lineHeight);
			g.drawString(Strings.nextLabel[languageIndex], 0, labelY, 20);
		}
		else if (showExtraLabel)
		{
			g.setClip(0, labelY, font.stringWidth(Strings.extraLabel[languageIndex]), lineHeight);
			g.drawString(Strings.extraLabel[languageIndex], 0, labelY, 20);
		}
		else if (showOkLabel)
		{
			g.setClip(0, labelY, font.stringWidth(Strings.okLabel[languageIndex]), lineHeight);
			g.drawString(Strings.okLabel[languageIndex], 0, labelY, 20);
		}
		if (showRightIcon)
		{
			g.setClip(226, 308, 14, 12);
			g.drawImage(symbolImages[0], 212, 308, 20);
			return;
		}
		if (showMenuLabel)
		{
			g.setClip(240 - font.stringWidth(Strings.menuLabel[languageIndex]), labelY - (labelsAbove ? lineHeight : 0) + 1, font.stringWidth(Strings.menuLabel[languageIndex]), lineHeight);
			g.drawString(Strings.menuLabel[languageIndex], 240 - font.stringWidth(Strings.menuLabel[languageIndex]), labelY - (labelsAbove ? font.getHeight() : 0) + 1, 20);
			return;
		}
		if (showFinishLabel)
		{
			g.setClip(240 - font.stringWidth(Strings.finishLabel[languageIndex]), labelY - (labelsAbove ? lineHeight : 0) + 1, font.stringWidth(Strings.finishLabel[languageIndex]), lineHeight);
			g.drawString(Strings.finishLabel[languageIndex], 240 - font.stringWidth(Strings.finishLabel[languageIndex]), labelY - (labelsAbove ? font.getHeight() : 0) + 1, 20);
			return;
		}
		if (showDeleteLabel)
		{
			g.setClip(240 - font.stringWidth(Strings.deleteLabel[languageIndex]), labelY - (labelsAbove ? lineHeight : 0) + 1, font.stringWidth(Strings.deleteLabel[languageIndex]), lineHeight);
			g.drawString(Strings.deleteLabel[languageIndex], 240 - font.stringWidth(Strings.deleteLabel[languageIndex]), labelY - (labelsAbove ? lineHeight : 0) + 1, 20);
		}
	}

	/**
	 * Types 0 and 1 show the left or right 10-px half of arrow1; types 2 and 3 show the upper or
	 * lower 10-px row of arrow0.
	 */
	private void drawArrow(Graphics g, int x, int y, int type)
	{
		if (type <= 1)
		{
			g.setClip(x, y, 10, 15);
			g.drawImage(arrowImages[1], x - type * 10, y, 20);
			return;
		}
		g.setClip(x, y, 17, 10);
		g.drawImage(arrowImages[0], x, y - (type - 2) * 10, 20);
	}

	/**
	 * Draws a framed bar 240 px wide, grown 4 px upward and 8 px taller. Anchor 17 pins it to x 0,
	 * and other anchors shift x left by 3. A 4-px border surrounds a black inside. The clip is
	 * left set to the panel minus a 1-px edge, so callers reset it before drawing elsewhere.
	 */
	public static void drawPanel(Graphics g, int x, int y, int height, int anchor)
	{
		y -= 4;
		height += 8;
		if (anchor == 17)
		{
			x = 0;
		}
		else
		{
			x -= 3;
		}
		g.setClip(x, y, 240, height);
		g.setColor(5570815);
		g.fillRect(x, y, 240, height);
		g.setColor(0);
		g.fillRect(x + 4, y + 4, 232, height - 8);
		g.setClip(x + 1, y + 1, 238, height - 2);
	}

	/**
	 * Finds the first entry the score beats strictly, shifts the lower entries down so the fifth
	 * drops out, and stores careerName and the score there. Example: scores {5000, 4000, 3000,
	 * 2000, 1000} and 3500 give newRank 3 and {5000, 4000, 3500, 3000, 2000}. A tie does not place
	 * above the existing entry.
	 */
	private boolean insertScore(int score, int[] scores, String[] names)
	{
		int position = 0;
		for (int i = 0; i < 5; i++)
		{
			if (score > scores[i])
			{
				position = i + 1;
				break;
			}
		}
		if (position != 0)
		{
			for (int i = 4; i >= position; i--)
			{
				names[i] = names[i - 1];
				scores[i] = scores[i - 1];
			}
			newRank = position;
			names[newRank - 1] = careerName;
			scores[newRank - 1] = score;
			return true;
		}
		// No place found: newRank 6 tells the result screen to show the no-rank text.
		newRank = 6;
		return false;
	}

	/**
	 * Track players are built from prefix "m" and the track number; the old player is stopped and
	 * closed first.
	 */
	private void startSound(int track)
	{
		if (soundPlayer != null)
		{
			soundPlayer.stop();
			soundPlayer.close();
		}
		soundPlayer = new SoundPlayer("m", track, 1);
		soundPlayer.setVolume(volume);
	}

	/**
	 * Reads resource "mid<chartIndex>.ini", skipping 4 leading bytes in mode 0. It drops every
	 * zero byte by compacting the array in place, then turns the rest into a String with the
	 * default encoding. An IOException gives an empty string.
	 */
	public final String readIni(int mode)
	{
		System.out.println("ini : " + chartIndex);
		InputStream in = getClass().getResourceAsStream("mid" + chartIndex + ".ini");
		try
		{
			// The buffer is sized by available() and filled by a single read().
			byte[] data = new byte[in.available()];
			in.read(data);
			int p = 0;
			int start = 0;
			if (mode == 0)
			{
				start = 4;
			}
			// strip zero bytes in place
			for (int i = start; i < data.length; i++)
			{
				if (data[i] != 0)
				{
					data[p] = data[i];
					p++;
				}
			}
			byte[] chart = new byte[p];
			for (int j = 0; j < chart.length; j++)
			{
				chart[j] = data[j];
			}
			in.close();
			return new String(chart);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Subtracts '0' from each character, so "0150" becomes {0, 1, 5, 0}. Each value is also echoed
	 * to standard output.
	 */
	public static byte[] digitsToBytes(String arg)
	{
		byte[] data = new byte[arg.length()];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) (arg.charAt(i) - '0');
			System.out.print(data[i]);
		}
		return data;
	}

	/**
	 * Language screen (38): five rows drawn from a sprite sheet with 148-px-wide columns.
	 */
	private void setupLanguageMenu()
	{
		languageSel = 0;
		languageIndex = languageCodes[languageSel];
		logoImage = imageCache.getImage("menuprepare");
		backgroundImage = imageCache.getImage("5language");
		languageIcon = imageCache.getImage("fuhao0");
		arrowImages = new Image[2];
		arrowImages[0] = imageCache.getImage("arrow0");
		arrowImages[1] = imageCache.getImage("arrow1");
		langGap = 6;
		langListX = 46;
		// Centres five 38-px rows with 6-px gaps: (320 - 190 - 24) >> 1 = 53, since - binds before
		// >>.
		langListY = 320 - languageCodes.length * 38 - (languageCodes.length - 1) * langGap >> 1;
	}

	private void drawLanguageMenu(Graphics g)
	{
		g.drawImage(logoImage, 0, 0, 20);
		for (int i = 0; i < languageCodes.length; i++)
		{
			int backgroundX;
			if (i == languageSel)
			{
				backgroundX = -148;
			}
			else
			{
				backgroundX = 0;
			}
			// Each row is clipped to 148 × 38 at its slot. The selected row uses the sheet's right
			// column (x - 148), at the sheet row given by languageCodes[i].
			g.setClip(langListX, langListY + (38 + langGap) * i, 148, 38);
			g.drawImage(backgroundImage, langListX + backgroundX, langListY + (38 + langGap) * i - languageCodes[i] * 38, 20);
		}
		drawArrow(g, langListX - 10 - (frameCounter / 2 % 3 - 1), langListY + (38 + langGap) * languageSel + 11, 1);
		g.setClip(4, 299, 15, 16);
		g.drawImage(languageIcon, 4, 299, 20);
	}

	private void handleLanguageMenuKey(int key)
	{
		switch (key)
		{
			case 2:
			case 12:
				// Up and down wrap over the five languages; adding length - 1 keeps the modulus
				// non-negative.
				languageSel = (languageSel + languageCodes.length - 1) % languageCodes.length;
				return;
			case 5:
			case 7:
			case 15:
				languageIndex = languageCodes[languageSel];
				setNextState(-2);
				break;
			case 8:
			case 18:
				languageSel = (languageSel + 1) % languageCodes.length;
				return;
			default:
				break;
		}
	}

	private void clearLanguage()
	{
		logoImage = null;
		backgroundImage = null;
		languageIcon = null;
		if (arrowImages != null)
		{
			for (int i = 0; i < arrowImages.length; i++)
			{
				arrowImages[i] = null;
			}
		}
		arrowImages = null;
		// Computed after the language is set, because label widths depend on it.
		if (font.stringWidth(Strings.nextLabel[languageIndex]) + font.stringWidth(Strings.menuLabel[languageIndex]) > 240)
		{
			labelsAbove = true;
			return;
		}
		labelsAbove = false;
	}

	private void setupLogo2()
	{
		stateTimer = 0;
		logoImage = imageCache.getImage("logo2");
	}

	private void drawSplash(Graphics g)
	{
		g.setColor(16777215);
		g.fillRect(0, 0, 240, 320);
		if (logoImage != null)
		{
			g.drawImage(logoImage, 120, 160, 3);
		}
	}

	/**
	 * Uses the same 31-tick wait as countdownSplash, then goes to the language screen.
	 */
	private void tickLogo()
	{
		if (stateTimer > 30)
		{
			setNextState(38);
		}
		stateTimer++;
	}

	private void clearLogo()
	{
		logoImage = null;
	}

	/**
	 * Wing sprite: 23 × 17 frames stacked vertically; type 0 shows the top frame and type 1 the
	 * next.
	 */
	public final void drawChibang(Graphics g, int x, int y, int type)
	{
		g.setClip(x, y, 23, 17);
		g.drawImage(chibangImage, x, y - type * 17, 0);
	}
}
