/*
 * Draws every screen of a fixed 128x128 game into an off-screen image and turns key presses into
 * small codes that the engine polls through consumeKey. Images, animations, fonts and texts are
 * loaded and released by numeric ids, and loadAllWithProgress switches the engine to state 5 so
 * paint draws a progress bar between loads. paint dispatches on GameEngine.state, and in state 15
 * also on GameEngine.mode, combining shared painters for the board, CPU table, text boxes,
 * scrolling lists and banners. Those painters read static geometry that loadBanner and
 * loadCardImages compute from image sizes. That makes order matter: id 4 (banner) must load before
 * id 94 (cards) and id 96 (font), and texts (id 97) before the card setup ids 88 and 89.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main gameplay canvas: owns all rendering (board, tables, menus, dialogs).
 */
public final class GameCanvas extends Canvas implements CommandListener {

	/**
	 * Engine whose static and instance state (mode, cursor, suspects, flags) every painter reads;
	 * set once by the constructor and shared by all instances.
	 */
	public static GameEngine engine;

	/** Last key pressed, mapped to a simple code. -1 when none. */
	public static byte pressedKey;

	/** Mapped code of the most recent key press, used by the list scrolling. */
	public static int lastKey;

	/** Loading progress, 0..10000. */
	private static int loadProgress;

	// --- board geometry ---
	public static byte offsetX;

	/**
	 * Vertical gap from the banner to the single card row on the board; loadCardImages centres the
	 * row and clamps the gap to at least 1.
	 */
	public static byte offsetY;

	/**
	 * Half the card width, used to centre a face animation on its card; sizeY is the vertical
	 * counterpart.
	 */
	public static byte sizeX;

	public static byte sizeY;

	// --- banner geometry ---
	public static short bannerCenterX;

	/**
	 * Vertical middle of the banner, the y anchor for the title, chips and counters drawn on it.
	 */
	public static byte bannerCenterY;

	/** Redraw the board once under the pause menu. */
	public static boolean redrawBoard;

	/**
	 * One row per question category read from menuLang.dat; element 0 is the category title and
	 * later elements are "long;short" strings whose part before ';' is shown as the question.
	 */
	public String[][] menuOptions;

	public String[] menuTitles;

	/**
	 * Chooses which yes/no label drawAnswer shows: false shows yesNoLabels[0], true shows
	 * yesNoLabels[1].
	 */
	public static boolean cpuAnswer;

	/**
	 * In mode 8, picks which half of the yes/no row is highlighted: false the left half, true the
	 * right half.
	 */
	public static boolean playerAnswer;

	// --- texts from lang.dat ---
	public String[] pauseMenu;

	public String[] introLines;

	public String helpText;

	public String aboutText;

	public String[] mainMenu;

	public String[] optionsMenu;

	public String[] optionsHelp;

	public String[] menuHelp;

	public String[] confirmLines;

	public String[] choiceLines;

	/**
	 * Indexed from paint by game mode; modes 15 to 30 use entries 0, 1, 2, 4 and 7 to 14, so the
	 * section needs at least 15 lines.
	 */
	public String[] tutorialTexts;

	public String[] infoTexts;

	public String backLabel;

	public String[] statusTexts;

	public String[] promptTexts;

	public String[] softKeyLabels;

	public String[] resultTexts;

	public String[] yesNoLabels;

	public String[] hintTexts;

	public String[] messageTexts;

	public String[] suspectQuestions;

	public String[] titlePromptTexts;

	public String[] gamePromptTexts;

	/**
	 * Last section of lang.dat; setupCards reads entries 0 to 23, so it must hold at least 24
	 * names.
	 */
	public String[] cardNames;

	public ResourceLoader loader;

	/**
	 * Menu font loaded by id 96; loading it also runs measureFont, which fills counterWidth and
	 * maxChars.
	 */
	public BitmapFont font;

	public BitmapFont bigFont;

	/**
	 * First visible line of the current text box; each frame passes it to drawTopText and stores
	 * the clamped value it returns.
	 */
	public byte textScroll;

	/**
	 * First visible entry of the current scrolling list, round-tripped through drawList each frame
	 * and cleared by resetScrollOffset.
	 */
	public byte listScroll;

	/**
	 * 24 face animations indexed by Piece.id; id 20 allocates the array and fills slot 0, and ids
	 * 21 to 43 fill slots 1 to 23, so id 20 must load first.
	 */
	public Animation[] faceAnims;

	/**
	 * Pixel offset of the board during a slide; drawBoard shrinks it to two thirds each frame, so
	 * 30 goes 20, 13, 8, 5, 3, 2, 1, 0 and the board eases into place.
	 */
	public byte slideX;

	public byte slideY;

	/**
	 * Extra offset of the target card slots, decayed by two thirds in drawHiddenCards; while
	 * positive it makes the cards bounce.
	 */
	public byte cardBounceY;

	/**
	 * Vertical offset of the title image on the main menu, decayed by three fifths per frame: 40
	 * goes 24, 14, 8, 4, 2, 1, 0.
	 */
	public byte titleSlide;

	public Animation chipAnim;

	public Animation arrowAnim;

	/**
	 * Countdown for blinking soft key hints: it cycles 13 down to 0 and the hint shows while below
	 * 10, so it is visible 10 frames out of every 14.
	 */
	public byte blinkCounter = 0;

	/**
	 * Per board index, the timestamp used as the start time of the chip animation that
	 * drawCpuTable plays for cards not selected.
	 */
	public static long[] cardFlipTimes;

	// --- scrolling list geometry ---
	public static byte listX;

	/**
	 * Top of the centred list box, twice the banner height; loadBanner sets it together with the
	 * other list fields.
	 */
	public static byte listY;

	/**
	 * Width of in-game lists in pixels; measureFont also uses it to work out how many characters
	 * fit, so the banner must load before the font.
	 */
	public static short listWidth;

	/**
	 * Height of in-game lists, 128 minus twice listY, so the box leaves equal space above and
	 * below; with a 16 px banner, listY is 32 and the height is 64.
	 */
	public static short listHeight;

	public static byte listPadding;

	// --- marquee of the selected list entry ---
	public static int marqueeOffset;

	/**
	 * Number of characters the marquee window shows, derived in measureFont from listWidth.
	 */
	public static int maxChars;

	/**
	 * Frame countdown for the marquee; resetScroll sets it to 12, and the text only starts moving
	 * once it goes negative.
	 */
	public static byte marqueeDelay;

	public Image logoImage;

	public Image titleImage;

	public Image cardFront;

	public Image cardBack;

	public Image ourCardImage;

	public Image cpuBoardImage;

	public Image tableTile;

	public Image cpuImage;

	public Image backgroundTile;

	public Image alphaImage;

	public Image hitImage;

	public Image cpuHitImage;

	public Image bannerImage;

	public Image selectionTile;

	public Image cardIcon;

	public Image publisherLogo;

	public Image playerChip;

	public Image cpuChip;

	public Image popupImage;

	public Image popupImage2;

	public Image loadingPopupImage;

	/**
	 * Chooses which of the two colour sets the player's card front, card back, chip and banner
	 * come from; the CPU board, CPU chip and falling chip animation use the other set.
	 */
	public static boolean blueSelected;

	/**
	 * Pixel width of "x 24" in the menu font, the room the banner keeps for each counter.
	 */
	public int counterWidth;

	/**
	 * Three-character counter drawn at the far right of the banner; incrementDigits and
	 * decrementDigits change only positions 1 and 2.
	 */
	public char[] rightDigits = new char[3];

	/**
	 * Counter drawn beside the player's chip in the banner, in the same three-character format.
	 */
	public char[] leftDigits = new char[3];

	private Command primaryCommand;

	private Command secondaryCommand;

	/**
	 * Every frame is painted here first and then copied to the screen in one drawImage; all layout
	 * math assumes this fixed 128x128 size.
	 */
	public static Image backBuffer = Image.createImage(128, 128);

	/**
	 * Wrapped line count and box height of the current title-screen message, set by setMessage and
	 * read by drawTitleScreen.
	 */
	public byte messageLines = 0;

	public int messageHeight = 0;

	/**
	 * Cache of the long labels of the list being shown, filled only while null by
	 * prepareListLabels; call resetWrapCache before showing a list with different entries, or the
	 * old labels are drawn.
	 */
	public static String[] listLabels;

	/**
	 * Short forms matching listLabels, used with "..." for entries that are not selected when any
	 * long label is too wide.
	 */
	public static String[] listShortLabels;

	/**
	 * Both commands have empty labels; they only exist so commandAction can turn them into soft
	 * key presses.
	 */
	public GameCanvas(GameEngine engine) {
		primaryCommand = new Command("", Command.OK, 1);
		secondaryCommand = new Command("", Command.ITEM, 1);
		addCommand(primaryCommand);
		addCommand(secondaryCommand);
		setCommandListener(this);

		loader = new ResourceLoader();
		// -1 means no pending key; consumeKey compares against this slot.
		GameCanvas.pressedKey = -1;
		GameCanvas.lastKey = -1;
		GameCanvas.engine = engine;
		// A positive random int picks the blue set; zero or negative picks red.
		GameCanvas.blueSelected = engine.random.nextInt() > 0;
	}

	/**
	 * Routes the two commands through keyPressed with the soft key codes -6 and -7, which become
	 * key codes 12 and 13.
	 */
	public final void commandAction(Command c, Displayable d) {
		// commands act as the soft keys
		if (c.equals(primaryCommand))
			keyPressed(-6);
		else if (c.equals(secondaryCommand))
			keyPressed(-7);
	}

	public final void loadAll(byte ids[]) {
		for (int i = 0; i < ids.length; i++)
			loadResource(ids[i]);
	}

	/**
	 * The step is 10000 divided by the id count, so ids must not be empty (zero length throws
	 * ArithmeticException); with 3 ids each step is 3333 and the bar ends at 9999, shown as 99%.
	 */
	public final void loadAllWithProgress(byte ids[]) {
		int i = 10000 / ids.length;
		byte previousState = GameEngine.state;
		// State 5 makes paint draw the loading screen; the previous state is saved so it can be
		// restored afterwards.
		GameEngine.state = 5;
		loadProgress = 0;
		for (int i1 = 0; i1 < ids.length; i1++) {
			loadResource(ids[i1]);
			loadProgress += i;
			// repaint followed by serviceRepaints blocks until the frame is painted, so the bar
			// advances after each resource even though loading runs on this thread.
			repaint();
			serviceRepaints();
		}
		GameEngine.state = previousState;
	}

	/**
	 * Releases by id in the same numbering as loadResource; ids with no release case are ignored.
	 */
	public final void unloadAll(byte ids[]) {
		for (int i = 0; i < ids.length; i++)
			releaseResource(ids[i]);

	}

	// --- card images and board geometry ---
	private void loadCardImages() {
		// The player's colour picks the card front and chips; the CPU chip always takes the
		// opposite colour.
		if (GameCanvas.blueSelected) {
			this.cardFront = this.loader.loadImage("fondocartaazul.png");
			this.cpuChip = this.loader.loadImage("miniroja.png");
			this.playerChip = this.loader.loadImage("miniazul.png");
		} else {
			this.cardFront = this.loader.loadImage("fondocartarojo.png");
			this.cpuChip = this.loader.loadImage("miniazul.png");
			this.playerChip = this.loader.loadImage("miniroja.png");
		}
		this.ourCardImage = this.loader.loadImage("cartanuestra.png");

		// Board height is the screen minus the top banner and the bottom bar, which have the same
		// height; bannerImage must already be loaded (id 4), or this throws NullPointerException.
		int boardHeight = 128 - bannerImage.getHeight() - bannerImage.getHeight();

		// Two cards per row with three equal gaps: a 40 px wide card gives (128 - 80) / 3 = 16.
		GameCanvas.offsetX = (byte) ((128 - cardFront.getWidth() * 2) / 3);

		// One row centred vertically: with a 16 px banner, the board height is 96, and a 60 px
		// tall card gives (96 - 60) / 2 = 18.
		GameCanvas.offsetY = (byte) ((boardHeight - cardFront.getHeight() * 1) / 2);

		GameCanvas.sizeX = (byte) (cardFront.getWidth() >> 1);

		GameCanvas.sizeY = (byte) (cardFront.getHeight() >> 1);

		// Clamps both gaps to at least 1 so oversized cards still leave a line between them and
		// the edges.
		if (GameCanvas.offsetY < 1)
			GameCanvas.offsetY = 1;
		if (GameCanvas.offsetX < 1)
			GameCanvas.offsetX = 1;
	}

	/**
	 * Card back in the player's colour; loaded by id 91 and released by id 91 or id 87.
	 */
	private void loadCardBack() {
		if (GameCanvas.blueSelected)
			this.cardBack = this.loader.loadImage("tapadaazul.png");
		else
			this.cardBack = this.loader.loadImage("tapadarojo.png");
	}

	/** Assigns names and trait tables to the 24 cards. */
	private void setupCards(Piece[] cards) {
		// Each card gets its name from the same index of cardNames and ten boolean groups of sizes
		// 2, 2, 2, 8, 6, 6, 2, 2, 7 and 3; every card uses that layout, so code reading traits can
		// index groups by position. cards must already hold 24 Piece objects.
		cards[0].name = cardNames[0];
		cards[0].traits = new boolean[][]{{false, true}, {true, false}, {false, true},
				{false, true, false, false, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{false, true, true, false, false, false, false}, {false, false, false}};
		cards[1].name = cardNames[1];
		cards[1].traits = new boolean[][]{{false, true}, {true, false}, {false, true},
				{false, false, false, false, false, true, true, false}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{false, true, false, false, false, false, true}, {false, true, true}};
		cards[2].name = cardNames[2];
		cards[2].traits = new boolean[][]{{true, false}, {false, true}, {true, false},
				{false, false, false, true, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {true, false},
				{true, false, false, false, true, false, false}, {true, false, false}};
		cards[3].name = cardNames[3];
		cards[3].traits = new boolean[][]{{false, true}, {false, true}, {true, false},
				{false, false, false, true, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{false, true, false, false, true, false, false}, {false, false, false}};
		cards[4].name = cardNames[4];
		cards[4].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{true, false, false, false, false, false, false, false}, {true, false, false, false, false, true},
				{false, false, false, false, false, false}, {false, true}, {true, false},
				{false, true, false, false, false, false, true}, {false, true, false}};
		cards[5].name = cardNames[5];
		cards[5].traits = new boolean[][]{{true, false}, {true, false}, {false, true},
				{true, false, false, false, false, false, false, false}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{true, false, false, true, false, false, false}, {false, true, false}};
		cards[6].name = cardNames[6];
		cards[6].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{false, true, false, false, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {true, false}, {false, true},
				{false, true, true, false, false, false, false}, {true, false, false}};
		cards[7].name = cardNames[7];
		cards[7].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{false, false, true, false, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {true, false}, {true, false},
				{false, true, false, true, false, false, false}, {true, false, false}};
		cards[8].name = cardNames[8];
		cards[8].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{false, true, false, false, false, false, true, false}, {true, true, false, false, false, false},
				{false, false, false, false, false, false}, {true, false}, {false, true},
				{false, true, true, false, false, false, false}, {false, false, false}};
		cards[9].name = cardNames[9];
		cards[9].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{true, false, false, false, false, false, false, false}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {true, false},
				{true, false, false, false, false, true, false}, {false, false, false}};
		cards[10].name = cardNames[10];
		cards[10].traits = new boolean[][]{{false, true}, {true, false}, {true, false},
				{false, false, false, false, true, false, true, false}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{false, true, false, false, false, true, false}, {false, false, false}};
		cards[11].name = cardNames[11];
		cards[11].traits = new boolean[][]{{true, false}, {true, false}, {false, true},
				{false, true, false, false, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {true, false}, {false, true},
				{false, true, true, false, false, false, false}, {false, false, false}};
		cards[12].name = cardNames[12];
		cards[12].traits = new boolean[][]{{false, true}, {true, false}, {true, false},
				{false, false, false, true, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{false, true, false, false, true, false, false}, {false, false, true}};
		cards[13].name = cardNames[13];
		cards[13].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{false, true, false, false, false, false, true, false}, {true, true, false, false, false, false},
				{true, true, false, false, false, false}, {false, true}, {false, true},
				{false, true, true, false, false, false, false}, {false, false, false}};
		cards[14].name = cardNames[14];
		cards[14].traits = new boolean[][]{{false, true}, {true, false}, {true, false},
				{false, false, false, true, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{false, true, false, false, true, false, false}, {true, false, true}};
		cards[15].name = cardNames[15];
		cards[15].traits = new boolean[][]{{true, false}, {false, true}, {true, false},
				{false, false, true, false, false, false, true, false}, {false, false, false, false, false, false},
				{true, false, true, false, false, false}, {true, false}, {false, true},
				{true, false, false, true, false, false, false}, {false, false, false}};
		cards[16].name = cardNames[16];
		cards[16].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{false, false, false, false, false, true, false, true}, {false, false, false, false, false, false},
				{true, false, false, false, false, true}, {false, true}, {false, true},
				{false, true, false, true, false, false, false}, {false, true, false}};
		cards[17].name = cardNames[17];
		cards[17].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{true, false, false, false, false, false, false, false}, {false, false, false, false, false, false},
				{true, false, false, false, true, false}, {false, true}, {false, true},
				{true, false, false, false, false, true, false}, {false, false, false}};
		cards[18].name = cardNames[18];
		cards[18].traits = new boolean[][]{{true, false}, {false, true}, {true, false},
				{true, false, false, false, false, false, false, false}, {true, false, false, true, false, false},
				{true, false, false, true, false, false}, {false, true}, {false, true},
				{false, true, false, false, true, false, false}, {false, false, false}};
		cards[19].name = cardNames[19];
		cards[19].traits = new boolean[][]{{false, true}, {true, false}, {true, false},
				{false, true, false, false, false, false, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{false, true, true, false, false, false, false}, {true, true, true}};
		cards[20].name = cardNames[20];
		cards[20].traits = new boolean[][]{{false, true}, {false, true}, {true, false},
				{false, false, true, false, false, false, true, false}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {true, false}, {true, false},
				{false, true, false, true, false, false, false}, {false, true, false}};
		cards[21].name = cardNames[21];
		cards[21].traits = new boolean[][]{{true, false}, {true, false}, {false, true},
				{false, false, false, false, true, false, false, true}, {true, false, false, false, true, false},
				{false, false, false, false, false, false}, {false, true}, {false, true},
				{false, true, false, false, false, true, false}, {false, false, false}};
		cards[22].name = cardNames[22];
		cards[22].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{false, false, true, false, false, false, true, false}, {true, false, true, false, false, false},
				{false, false, false, false, false, false}, {true, false}, {true, false},
				{true, false, false, true, false, false, false}, {false, false, false}};
		// Index 23 is the last card, so any array passed here needs at least 24 entries.
		cards[23].name = cardNames[23];
		cards[23].traits = new boolean[][]{{true, false}, {true, false}, {true, false},
				{false, false, false, false, false, true, false, true}, {false, false, false, false, false, false},
				{false, false, false, false, false, false}, {true, false}, {true, false},
				{false, true, false, false, false, false, true}, {false, false, false}};
	}

	// --- top banner and list geometry ---
	private void loadBanner() {
		// The banner is also the height reference for the bottom soft key bar and for every layout
		// that subtracts its height.
		if (GameCanvas.blueSelected)
			this.bannerImage = this.loader.loadImage("bannerarribaazul.png");
		else
			this.bannerImage = this.loader.loadImage("bannerarribarojo.png");
		// Banner centre coordinates anchor the pause menu title and the counters.
		GameCanvas.bannerCenterX = (short) (this.bannerImage.getWidth() / 2);
		GameCanvas.bannerCenterY = (byte) (this.bannerImage.getHeight() / 2);

		GameCanvas.listX = 10;
		// List box geometry follows from the banner: with a 16 px banner, the list spans y 32 to
		// 96 and x 10 to 118.
		GameCanvas.listY = (byte) (this.bannerImage.getHeight() << 1);
		GameCanvas.listWidth = 108;
		GameCanvas.listHeight = (short) (128 - (GameCanvas.listY << 1));
		GameCanvas.listPadding = 10;
	}

	/**
	 * CPU board in the colour opposite the player's; id 15 reloads it every time it is requested.
	 */
	private void loadCpuBoard() {
		if (GameCanvas.blueSelected)
			this.cpuBoardImage = this.loader.loadImage("tablerocpurojo.png");
		else
			this.cpuBoardImage = this.loader.loadImage("tablerocpuazul.png");
	}

	/**
	 * The falling chip uses the CPU's colour, matching the CPU board it lands on.
	 */
	private void loadChipAnimation() {
		if (GameCanvas.blueSelected)
			this.chipAnim = new Animation(this.loader.loadAnimation("ficha_cae_rojo.lqa"));
		else
			this.chipAnim = new Animation(this.loader.loadAnimation("ficha_cae_azul.lqa"));
	}

	/**
	 * Clears each slot, then drops the array so the next id 20 allocates a fresh one; faceAnims
	 * must not be null when this runs.
	 */
	private void releaseFaces() {
		for (int i = 0; i < faceAnims.length; i++)
			faceAnims[i] = null;
		faceAnims = null;
	}

	/**
	 * Load the resource needed by a given loading id; most resources are
	 * loaded only when not already present.
	 */
	private void loadResource(byte id) {
		// Most cases skip loading when the field is already set, so requesting an id twice costs
		// nothing. Cases 15, 19 and 97 reload on every call.
		switch (id) {
		case 1:
			if (this.selectionTile == null)
				this.selectionTile = this.loader.loadImage("tileseleccion.png");
			break;
		case 2:
			if (this.arrowAnim == null)
				this.arrowAnim = new Animation(this.loader.loadAnimation("flechitas.lqa"));
			break;
		case 3:
			if (this.popupImage == null)
				this.popupImage = this.loader.loadImage("popup.png");
			break;
		case 4:
			if (this.bannerImage == null)
				loadBanner();
			break;
		case 5:
			if (this.loadingPopupImage == null)
				this.loadingPopupImage = this.loader.loadImage("popuploading.png");
			break;
		case 6:
			// Ids 6 and 98 load nothing here and hand over to the engine's own loading step.
			engine.loadProgress();
			break;
		case 7:
			if (this.hitImage == null)
				this.hitImage = this.loader.loadImage("acierto.png");
			break;
		case 8:
			if (this.cpuHitImage == null)
				this.cpuHitImage = this.loader.loadImage("aciertocpu.png");
			break;
		case 9:
			if (this.popupImage2 == null)
				this.popupImage2 = this.loader.loadImage("popup2.png");
			break;
		case 10:
			if (this.cardIcon == null)
				this.cardIcon = this.loader.loadImage("tarjetita.png");
			break;
		// Ids 11 and 12 are accepted but load nothing.
		case 11:
			break;
		case 12:
			break;
		case 13:
			if (this.alphaImage == null)
				this.alphaImage = this.loader.loadImage("alpha.png");
			break;
		case 14:
			if (this.backgroundTile == null)
				this.backgroundTile = this.loader.loadImage("tilefondo.png");
			break;
		case 15:
			loadCpuBoard();
			break;
		case 16:
			if (this.chipAnim == null)
				loadChipAnimation();
			break;
		case 17:
			if (this.tableTile == null)
				this.tableTile = this.loader.loadImage("tilemesa.png");
			break;
		case 18:
			if (this.cpuImage == null)
				this.cpuImage = this.loader.loadImage("cpu.png");
			break;
		case 19:
			this.publisherLogo = this.loader.loadImage("logohasbro.png");
			break;
		case 20:
			// Only this id allocates the face array; ids 21 to 43 write into it directly, so they
			// throw NullPointerException if id 20 has not run first.
			if (this.faceAnims == null) {
				this.faceAnims = new Animation[24];
				this.faceAnims[0] = new Animation(this.loader.loadAnimation("anita.lqa"));
			}
			break;
		case 21:
			this.faceAnims[1] = new Animation(this.loader.loadAnimation("anne.lqa"));
			break;
		case 22:
			this.faceAnims[2] = new Animation(this.loader.loadAnimation("bernard.lqa"));
			break;
		case 23:
			this.faceAnims[3] = new Animation(this.loader.loadAnimation("carmen.lqa"));
			break;
		case 24:
			this.faceAnims[4] = new Animation(this.loader.loadAnimation("charles.lqa"));
			break;
		case 25:
			this.faceAnims[5] = new Animation(this.loader.loadAnimation("daniel.lqa"));
			break;
		case 26:
			this.faceAnims[6] = new Animation(this.loader.loadAnimation("eric.lqa"));
			break;
		case 27:
			this.faceAnims[7] = new Animation(this.loader.loadAnimation("frank.lqa"));
			break;
		case 28:
			this.faceAnims[8] = new Animation(this.loader.loadAnimation("hans.lqa"));
			break;
		case 29:
			this.faceAnims[9] = new Animation(this.loader.loadAnimation("hernan.lqa"));
			break;
		case 30:
			this.faceAnims[10] = new Animation(this.loader.loadAnimation("isabelle.lqa"));
			break;
		case 31:
			this.faceAnims[11] = new Animation(this.loader.loadAnimation("joe.lqa"));
			break;
		case 32:
			this.faceAnims[12] = new Animation(this.loader.loadAnimation("katrin.lqa"));
			break;
		case 33:
			this.faceAnims[13] = new Animation(this.loader.loadAnimation("lucas.lqa"));
			break;
		case 34:
			this.faceAnims[14] = new Animation(this.loader.loadAnimation("maria.lqa"));
			break;
		case 35:
			this.faceAnims[15] = new Animation(this.loader.loadAnimation("max.lqa"));
			break;
		case 36:
			this.faceAnims[16] = new Animation(this.loader.loadAnimation("paul.lqa"));
			break;
		case 37:
			this.faceAnims[17] = new Animation(this.loader.loadAnimation("phillippe.lqa"));
			break;
		case 38:
			this.faceAnims[18] = new Animation(this.loader.loadAnimation("roger.lqa"));
			break;
		case 39:
			this.faceAnims[19] = new Animation(this.loader.loadAnimation("sarah.lqa"));
			break;
		case 40:
			this.faceAnims[20] = new Animation(this.loader.loadAnimation("sophie.lqa"));
			break;
		case 41:
			this.faceAnims[21] = new Animation(this.loader.loadAnimation("stephen.lqa"));
			break;
		case 42:
			this.faceAnims[22] = new Animation(this.loader.loadAnimation("theo.lqa"));
			break;
		case 43:
			this.faceAnims[23] = new Animation(this.loader.loadAnimation("victor.lqa"));
			break;
		case 87:
			if (this.bigFont == null)
				this.bigFont = new BitmapFont(this.loader.loadFont("grande.ssf"));
			break;
		case 88:
			// Ids 88 and 89 copy names from cardNames, so id 97 (texts) must have loaded before
			// them.
			setupCards(engine.boardSuspects);
			break;
		case 89:
			setupCards(engine.mySuspects);
			break;
		case 90:
			// versusMode chooses whether the first or the second set of question categories is
			// read.
			loadMenuTexts("menuLang.dat", GameEngine.versusMode);
			break;
		case 91:
			if (this.cardBack == null)
				loadCardBack();
			break;
		case 92:
			// Id 92 starts a new game in the engine, which is the reason it can sit among resource
			// ids in a loading list.
			engine.newGame();
			break;
		case 94:
			if (this.cardFront == null)
				loadCardImages();
			break;
		case 95:
			if (this.titleImage == null)
				this.titleImage = this.loader.loadImage("titulo" + GameEngine.saveVersion + ".png");
			break;
		case 96:
			if (this.font == null) {
				this.font = new BitmapFont(this.loader.loadFont("menu.ssf"));
				// measureFont runs only when the font is first created; it reads listWidth, so id
				// 4 must come before id 96 or maxChars ends at 3.
				measureFont();
			}
			break;
		case 97:
			// Texts are read again on every request, replacing all string fields.
			loadTexts();
			break;
		case 98:
			engine.loadProgress();
			break;
		case 99:
			if (this.logoImage == null)
				this.logoImage = this.loader.loadImage("logo.png");
			break;
		default:
			break;
		}
	}

	/**
	 * Faces have no per-id release; id 93 drops all of them together. Ids 20 to 43, 88 to 90, 92,
	 * 97 and 98 release nothing.
	 */
	private void releaseResource(byte id) {
		switch (id) {
		case 1:
			selectionTile = null;
			break;
		case 2:
			arrowAnim = null;
			break;
		case 3:
			popupImage = null;
			break;
		case 4:
			bannerImage = null;
			break;
		case 5:
			loadingPopupImage = null;
			break;
		case 6:
			break;
		case 7:
			hitImage = null;
			break;
		case 8:
			cpuHitImage = null;
			break;
		case 9:
			popupImage2 = null;
			break;
		case 10:
			cardIcon = null;
			break;
		case 11:
			break;
		case 12:
			break;
		case 13:
			alphaImage = null;
			break;
		case 14:
			backgroundTile = null;
			break;
		case 15:
			cpuBoardImage = null;
			break;
		case 16:
			chipAnim = null;
			break;
		case 17:
			tableTile = null;
			break;
		case 18:
			cpuImage = null;
			break;
		case 19:
			publisherLogo = null;
			break;
		// No break here: releasing the big font also drops the card back, while releasing 91 alone
		// leaves the font loaded.
		case 87:
			bigFont = null;
			// also releases the card back
		case 91:
			cardBack = null;
			break;
		case 93:
			releaseFaces();
			break;
		case 94:
			cardFront = null;
			break;
		case 95:
			titleImage = null;
			break;
		case 96:
			font = null;
			break;
		case 99:
			logoImage = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Main paint dispatcher: draws the full screen for the current engine
	 * state into the back buffer, then blits it to the screen.
	 */
	public final void paint(Graphics graphics) {
		// A fresh Graphics is taken each frame, so clip rectangles set during the previous frame
		// do not carry over. Anchors follow Graphics constants: 3 is centred, 20 is top-left, 17
		// is top-centre, 6 is left-middle and 24 is top-right.
		Graphics gg = backBuffer.getGraphics();

		switch (GameEngine.state) {
		// Splash screen: white fill with the logo centred.
		case 1:
			gg.setColor(255, 255, 255);
			gg.fillRect(0, 0, 128, 128);
			gg.drawImage(logoImage, 64, 64, 3);
			break;

		case 4:
			drawBackground(gg);
			drawMainMenu(gg);
			break;

		case 5:
			drawBackground(gg);
			drawLoading(gg);
			break;

		// The last options entry is dropped and drawList adds the back item in its place;
		// GameEngine.option is 1-based, so 1 is subtracted to get the list index.
		case 6: {
			String as[] = new String[optionsMenu.length - 1];
			for (int i = 0; i < as.length; i++)
				as[i] = optionsMenu[i];

			listScroll = (byte) drawList(gg, 14, 63, as, GameEngine.option - 1, listScroll, true,
					100, 65, 10, 17, false);
		}
			break;

		// A width of 148, above 128, puts drawTopText in full-screen mode; the box fills
		// everything above the bottom bar.
		case 10:
			textScroll = (byte) drawTopText(gg, helpText, font, 148, 128 - bannerImage.getHeight(), textScroll, 64,
					(128 - bannerImage.getHeight()) >> 1, false, false, false);
			drawBottomBar(gg, null, new String[] { null, backLabel });
			break;

		case 11:
			textScroll = (byte) drawTopText(gg, aboutText, font, 148, 128 - bannerImage.getHeight(), textScroll, 64,
					(128 - bannerImage.getHeight()) >> 1, false, false, false);
			drawBottomBar(gg, null, new String[] { null, backLabel });
			break;

		// In-game screens: each mode picks a background (board, CPU table or tiled background),
		// then overlays text and the bars.
		case 15: {
			switch (GameEngine.mode) {
			case 1:
				clearScreen(gg);
				drawBoard(gg);
				break;
			// Modes 2 and 48 to 50 all show the three-level question menu.
			case 2:
			case 48:
			case 49:
			case 50:
				drawQuestionMenu(gg);
				break;
			case 4:
				clearScreen(gg);
				drawCpuTable(gg);
				textScroll = (byte) drawTopText(gg, messageTexts[0], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				drawHiddenCards(gg);
				drawBottomBar(gg, "", new String[] { null, softKeyLabels[0] });
				break;
			case 5:
				clearScreen(gg);
				drawCpuTable(gg);
				drawAnswer(gg);
				drawHiddenCards(gg);
				drawBottomBar(gg, "", new String[] { null, softKeyLabels[0] });
				break;
			case 6:
				clearScreen(gg);
				drawCpuTable(gg);
				drawResult(gg);
				drawBottomBar(gg, "", new String[] { null, softKeyLabels[0] });
				break;
			case 7:
				drawPrompt(gg);
				break;
			case 8:
				clearScreen(gg);
				drawCpuTable(gg);
				// The question text comes from the picked suspect or from the part of the picked
				// menu entry before ';'; an entry without ';' gives indexOf -1 and substring
				// throws.
				if (GameEngine.questionShown) {
					String question;
					if (GameEngine.suspectPicked) {
						question = suspectQuestions[GameEngine.chosenSuspect];
					} else {
						String entry = menuOptions[GameEngine.pickRow][GameEngine.pickCol];
						question = entry.substring(0, entry.indexOf(";"));
					}
					textScroll = (byte) drawTopText(gg, question, font, 128,
							128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, true,
							playerAnswer, false);
				}
				drawHiddenCards(gg);
				drawBottomBar(gg, "", new String[] { null, softKeyLabels[0] });
				break;
			case 9:
				clearScreen(gg);
				drawCpuTable(gg);
				drawScores(gg);
				drawBottomBar(gg, "", new String[] { null, softKeyLabels[0] });
				break;
			case 10:
				drawBackground(gg);
				textScroll = (byte) drawTopText(gg, resultTexts[6], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 13:
				clearScreen(gg);
				drawCpuTable(gg);
				textScroll = (byte) drawTopText(gg, messageTexts[1], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				drawHiddenCards(gg);
				drawBottomBar(gg, "", new String[] { null, softKeyLabels[0] });
				break;
			case 14:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, messageTexts[2], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 15:
				drawBackground(gg);
				textScroll = (byte) drawTopText(gg, tutorialTexts[0], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 16:
				drawBackground(gg);
				textScroll = (byte) drawTopText(gg, tutorialTexts[1], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 17:
				clearScreen(gg);
				drawBoard(gg);
				drawBottomBar(gg, null, new String[] { "", softKeyLabels[0] });
				textScroll = (byte) drawTopText(gg, tutorialTexts[2], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 19:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, tutorialTexts[4], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			// The left soft key hint blinks using blinkCounter; mode 37 uses the same pattern and
			// mode 51 does it with a different label.
			case 21:
				clearScreen(gg);
				drawBoard(gg);
				// blinking left hint
				drawBottomBar(gg, null,
						new String[] { blinkCounter < 10 ? softKeyLabels[1] : "", softKeyLabels[0] });
				blinkCounter--;
				if (blinkCounter < 0)
					blinkCounter = 13;
				break;
			case 23:
				clearScreen(gg);
				drawBoard(gg);
				drawBottomBar(gg, null, new String[] { "", softKeyLabels[0] });
				textScroll = (byte) drawTopText(gg, tutorialTexts[7], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 24:
				clearScreen(gg);
				drawCpuTable(gg);
				drawBottomBar(gg, "", new String[] { "", softKeyLabels[0] });
				textScroll = (byte) drawTopText(gg, tutorialTexts[8], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 25:
				clearScreen(gg);
				drawCpuTable(gg);
				drawBottomBar(gg, "", new String[] { "", softKeyLabels[0] });
				textScroll = (byte) drawTopText(gg, tutorialTexts[9], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 26:
				clearScreen(gg);
				drawCpuTable(gg);
				drawBottomBar(gg, "", new String[] { "", softKeyLabels[0] });
				textScroll = (byte) drawTopText(gg, tutorialTexts[10], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 27:
				clearScreen(gg);
				drawBoard(gg);
				drawBottomBar(gg, null, new String[] { "", softKeyLabels[0] });
				textScroll = (byte) drawTopText(gg, tutorialTexts[11], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 28:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, tutorialTexts[12], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				drawBottomBar(gg, null, new String[] { "", softKeyLabels[0] });
				break;
			case 29:
				clearScreen(gg);
				drawBoard(gg);
				drawBottomBar(gg, null, new String[] { "", softKeyLabels[0] });
				textScroll = (byte) drawTopText(gg, tutorialTexts[13], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 30:
				clearScreen(gg);
				textScroll = (byte) drawTopText(gg, tutorialTexts[14], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 31:
				clearScreen(gg);
				drawBoard(gg);
				break;
			case 32:
				drawBackground(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[0], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 33:
				drawBackground(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[1], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 34:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[2], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 35:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[3], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 36:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[4], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 37:
				clearScreen(gg);
				drawBoard(gg);
				drawBottomBar(gg, null,
						new String[] { blinkCounter < 10 ? softKeyLabels[1] : "", softKeyLabels[0] });
				blinkCounter--;
				if (blinkCounter < 0)
					blinkCounter = 13;
				break;
			case 38:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[5], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 39:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[6], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 40:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[7], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 41:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[8], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 42:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[9], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 43:
				clearScreen(gg);
				drawBoard(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[10], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 44:
				clearScreen(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[11], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 45:
				clearScreen(gg);
				textScroll = (byte) drawTopText(gg, infoTexts[12], font, 128,
						128 - bannerImage.getHeight() - bannerImage.getHeight(), textScroll, 64, 64, false, false,
						false);
				break;
			case 46:
				clearScreen(gg);
				drawBoard(gg);
				break;
			case 47:
				clearScreen(gg);
				drawBoard(gg);
				drawBottomBar(gg, null, new String[] { "", softKeyLabels[0] });
				break;
			case 51:
				clearScreen(gg);
				drawBoard(gg);
				drawBottomBar(gg, null,
						new String[] { blinkCounter < 10 ? softKeyLabels[2] : "", softKeyLabels[0] });
				blinkCounter--;
				if (blinkCounter < 0)
					blinkCounter = 13;
				break;
			default:
				break;
			}
			// showNotify sets pausePending while a game is running; the pause menu is opened here
			// after the frame is drawn, and the immediate repaint shows it at once.
			if (engine.pausePending) {
				GameEngine.openPauseMenu();
				engine.pausePending = false;
				repaint();
				serviceRepaints();
			}
		}
			break;

		case 16:
			// The back buffer keeps its pixels between frames, so the board is drawn behind the
			// pause menu only once and then only the menu is redrawn over it.
			if (redrawBoard) {
				clearScreen(gg);
				drawBoard(gg);
				redrawBoard = false;
			}
			drawPauseMenu(gg);
			break;

		// Confirmation lists pass dimSecond as true, so entry 1 is covered with alphaImage until
		// GameEngine.allCluesFound is set.
		case 23:
			listScroll = (byte) drawList(gg, 14, 63, confirmLines, GameEngine.option - 1, listScroll,
					true, 100, 65, 10, 17, true);
			break;

		case 24:
			listScroll = (byte) drawList(gg, 14, 63, confirmLines, GameEngine.option - 1, listScroll,
					true, 100, 65, 10, 17, true);
			break;

		case 26:
			drawBackground(gg);
			gg.drawImage(titleImage, 64, 64, 3);
			break;

		case 28:
			listScroll = (byte) drawList(gg, 14, 63, choiceLines, GameEngine.option - 1, listScroll,
					true, 100, 65, 10, 17, false);
			break;

		case 29:
			listScroll = (byte) drawList(gg, 14, 63, choiceLines, GameEngine.option - 1, listScroll,
					true, 100, 65, 10, 17, false);
			break;

		// Publisher splash: black fill with the logo centred.
		case 31:
			gg.setColor(0, 0, 0);
			gg.fillRect(0, 0, 128, 128);
			gg.drawImage(publisherLogo, 64, 64, 3);
			break;

		// State 32 draws the prompt over the plain background; state 33 also shows the title
		// image.
		case 32:
			drawTitleScreen(titlePromptTexts[0], gg, true);
			break;

		case 33:
			drawTitleScreen(gamePromptTexts[0], gg, false);
			break;

		default:
			break;
		}
		// Copies the finished frame to the screen in one call, so partly drawn frames are never
		// visible.
		graphics.drawImage(backBuffer, 0, 0, 20);
	}

	/**
	 * Runs when the canvas becomes visible again; during play (state 15) it asks the next paint to
	 * open the pause menu.
	 */
	public final void showNotify() {
		if (engine != null && GameEngine.state == 15)
			engine.pausePending = true;

	}

	/** Draw the board (card slots + arrows + hint bar). */
	private void drawBoard(Graphics g) {
		// Normally one row of two cards from a 6-wide, 4-tall grid is shown, starting at
		// engine.firstVisible; card index = firstVisible + row * 6 + col + indexShift.
		int nRows = 1;
		int nCols = 2;
		byte indexShift = 0;
		int startX = offsetX;
		int baseY = bannerImage.getHeight() + offsetY;

		// an extra column/row is drawn while sliding
		if (slideX != 0) {
			// During a horizontal slide a third column is drawn; a positive slide brings the card
			// to the left into view, so drawing starts one card width off-screen with index
			// shifted by -1. With firstVisible 8 that draws cards 7, 8 and 9.
			nCols = 3;
			if (slideX > 0) {
				indexShift = -1;
				startX = -cardFront.getWidth();
			}
		}

		if (slideY != 0) {
			nRows = 2;
			if (slideY > 0) {
				// A positive vertical slide adds the row above: the index moves back 6 and drawing
				// starts one card height above the board.
				indexShift -= 6;
				baseY = bannerImage.getHeight() - cardFront.getHeight();
			}
		}

		g.setColor(255, 255, 255);
		int y = baseY;

		for (int row = 0; row < nRows; row++) {
			int x = startX;
			for (int col = 0; col < nCols; col++) {

				int idx = engine.firstVisible + row * 6 + col + indexShift;
				// Indexes past the last card (23) are skipped, so the extra column or row at the
				// grid's end stays empty.
				if (idx > 23)
					continue;

				// clipping rectangle
				g.setClip(x + slideX, y + slideY, cardFront.getWidth(), cardFront.getHeight());
				// A card whose selected flag is set is drawn face up with its animated face;
				// otherwise the back is drawn. Either way a one-pixel frame marks the cursor card.
				if (engine.mySuspects[idx].selected) {

					g.drawImage(cardFront, x + slideX, y + slideY, 20);
					if (idx == engine.selectedIndex) {

						g.drawRect(x + slideX, y + slideY, cardFront.getWidth() - 1, cardFront.getHeight() - 1);

						// The cursor card plays face animation 1 and the other cards play
						// animation 0, both centred on the card through sizeX and sizeY.
						faceAnims[engine.mySuspects[idx].id].draw(g, 1, System.currentTimeMillis(),
								x + slideX + sizeX, y + slideY + sizeY, true);
					} else {

						faceAnims[engine.mySuspects[idx].id].draw(g, 0, System.currentTimeMillis(),
								x + slideX + sizeX, y + slideY + sizeY, true);
					}
				} else {
					// card back
					g.drawImage(cardBack, x + slideX, y + slideY, 20);
					if (idx == engine.selectedIndex)
						g.drawRect(x + slideX, y + slideY, cardFront.getWidth() - 1, cardFront.getHeight() - 1);
				}

				// mark of a correct guess on this card
				if (GameEngine.lockFlag && GameEngine.lockedSuspect == engine.mySuspects[idx].id) {

					g.setClip(x + slideX, y + slideY, hitImage.getWidth(), hitImage.getHeight());
					g.drawImage(hitImage, x + slideX, y + slideY, 20);
				}

				// Steps to the next card position: card width plus the gap.
				x += cardFront.getWidth() + offsetX;
			}
			y += cardFront.getHeight() + offsetY;
		}

		// decay offsets (simple ease)
		slideX = (byte) (slideX * 2 / 3);
		slideY = (byte) (slideY * 2 / 3);

		// Column and row of the first visible card in the 6x4 grid decide which arrows appear:
		// right while column + 2 < 6 (two columns are shown), left while column > 0, down while
		// row < 3, up while row > 0. At column 4, columns 4 and 5 are on screen, so no right arrow
		// is drawn.
		int column = engine.firstVisible % 6;
		int rowIndex = engine.firstVisible / 6;

		long now = System.currentTimeMillis();

		if (column + 2 < 6)
			arrowAnim.draw(g, 4, now, 128, 64, true);
		if (column > 0)
			arrowAnim.draw(g, 5, now, 0, 64, true);
		if (rowIndex + 1 < 4)
			arrowAnim.draw(g, 3, now, 64, 128 - bannerImage.getHeight(), true);
		if (rowIndex > 0)
			arrowAnim.draw(g, 2, now, 64, bannerImage.getHeight(), true);

		// hint bar at bottom
		String[] lines = new String[2];
		// Name shown as the banner title for the card under the cursor.
		String entity = engine.mySuspects[engine.mySuspects[engine.selectedIndex].id].name;
		lines[1] = this.softKeyLabels[0];
		// The left soft key label follows the first set flag in this order; with none set,
		// lines[0] stays null and no left label is drawn.
		if (GameEngine.noSelection)
			lines[0] = this.softKeyLabels[1];
		else if (GameEngine.traitMode)
			lines[0] = this.softKeyLabels[2];
		else if (GameEngine.suspectMode)
			lines[0] = this.softKeyLabels[3];

		// Target cards are drawn before the bars so the bottom bar covers the part of a lowered
		// card that sits below the board.
		drawHiddenCards(g);
		drawBottomBar(g, entity, lines);
	}

	// target card slots at the bottom of the board
	private void drawHiddenCards(Graphics g) {
		// Versus mode shows two slots that meet at the screen centre with a 2 px gap (left slot
		// ends at x 63, right starts at 65); otherwise one slot is centred. Both sit just above
		// the bottom bar.
		if (GameEngine.versusMode) {
			// two slots: primary left, secondary right
			int leftX = 64 - ourCardImage.getWidth() - 1;
			int y0 = 128 - ourCardImage.getHeight() - bannerImage.getHeight();
			drawTargetCard(g, engine.secretSuspect, leftX, y0);
			drawTargetCard(g, engine.extraSuspectA, 65, y0);
		} else {
			// single centered slot
			int slotX = 64 - (ourCardImage.getWidth() >> 1);
			int y = 128 - ourCardImage.getHeight() - bannerImage.getHeight();
			drawTargetCard(g, engine.secretSuspect, slotX, y);
		}
		// The bounce offset decays by two thirds per frame, like the board slide.
		cardBounceY = (byte) (cardBounceY * 2 / 3);
	}

	private void drawTargetCard(Graphics g, Piece card, int slotX, int slotY) {
		// When the card is shown, the bounce pushes it down and it settles back up into the slot;
		// the face, the hit mark and the name drawn near its bottom edge all follow that offset.
		if (GameEngine.showCard) {
			int y = slotY + cardBounceY;
			g.setClip(slotX, y, ourCardImage.getWidth(), ourCardImage.getHeight());
			g.drawImage(ourCardImage, slotX, y, 20);
			faceAnims[card.id].draw(g, 1, System.currentTimeMillis(), slotX + (ourCardImage.getWidth() >> 1),
					y + ((ourCardImage.getHeight() - font.height) >> 1), true);
			if (GameEngine.lockedFlag && GameEngine.lockedSuspectB == card.id) {
				g.setClip(slotX, y, cpuHitImage.getWidth(), cpuHitImage.getHeight());
				g.drawImage(cpuHitImage, slotX, y, 20);
			}
			int nameY = y + (ourCardImage.getHeight() - font.height - font.spacing - font.spacing);
			font.drawString(g, engine.mySuspects[card.id].name.toCharArray(),
					slotX + (ourCardImage.getWidth() >> 1), nameY, 17);
			return;
		}
		// When hidden, the card sits a full card height lower, level with the top of the bottom
		// bar that covers it, and only cardBounceY pixels rise above the bar: 12 shows 12 px, then
		// 8, 5, 3, 2, 1 and 0.
		int y = slotY + (ourCardImage.getHeight() - cardBounceY);
		g.setClip(slotX, y, ourCardImage.getWidth(), ourCardImage.getHeight());
		g.drawImage(ourCardImage, slotX, y, 20);
		faceAnims[card.id].draw(g, 1, System.currentTimeMillis(), slotX + (ourCardImage.getWidth() >> 1),
				y + (ourCardImage.getHeight() >> 1), true);
		if (GameEngine.lockedFlag && GameEngine.lockedSuspectB == card.id) {
			g.setClip(slotX, y, cpuHitImage.getWidth(), cpuHitImage.getHeight());
			g.drawImage(cpuHitImage, slotX, y, 20);
		}
	}

	/** Question menu: top menu, categories or the items of one category. */
	private void drawQuestionMenu(Graphics g) {
		// Three menu levels: with an item index, the entries of category sectionIndex minus its
		// title at [0]; with only a section index, the category titles; otherwise menuTitles with
		// menuCursor. The label cache must be reset when the level changes.
		String[] items;
		int selected;
		if (GameEngine.itemIndex > -1) {
			items = new String[menuOptions[GameEngine.sectionIndex].length - 1];
			for (int i = 0; i < items.length; i++)
				items[i] = menuOptions[GameEngine.sectionIndex][i + 1];
			selected = GameEngine.itemIndex;
		} else if (GameEngine.sectionIndex > -1) {
			items = new String[menuOptions.length];
			for (int i = 0; i < items.length; i++)
				items[i] = menuOptions[i][0];
			selected = GameEngine.sectionIndex;
		} else {
			items = menuTitles;
			selected = GameEngine.menuCursor;
		}
		listScroll = (byte) drawList(g, listX, listY, items, selected, listScroll, true, listWidth,
				listHeight, listPadding, 20, false);
		String[] lines = new String[2];
		lines[0] = null;
		lines[1] = softKeyLabels[0];
		drawBottomBar(g, null, lines);
	}

	private void drawAnswer(Graphics g) {
		String answer;
		// In suspect mode the question for the card under the cursor is shown; otherwise the
		// chosen item, at itemIndex + 1 because element 0 of each category is its title.
		if (GameEngine.suspectMode) {
			answer = suspectQuestions[engine.mySuspects[engine.selectedIndex].id];
		} else {
			String entry = menuOptions[GameEngine.sectionIndex][GameEngine.itemIndex + 1];
			answer = entry.substring(0, entry.indexOf(";"));
		}
		// Passes first = 0 and answer = true, so the box shows the question plus one label chosen
		// by cpuAnswer instead of scrolling.
		drawTopText(g, answer, font, 128, 128 - bannerImage.getHeight() - bannerImage.getHeight(), 0, 64, 64, false,
				cpuAnswer, true);
	}

	private void drawPrompt(Graphics g) {
		// Checked in priority order: end of challenge, then guess prompt, then suspect question,
		// then the trait question; promptYes decides which button is highlighted.
		if (GameEngine.challengeOver) {
			drawCpuTable(g);
			drawBottomBar(g, "", new String[] { null, softKeyLabels[0] });
			drawTopText(g, promptTexts[3], font, 128, 128 - bannerImage.getHeight() - bannerImage.getHeight(), 0, 64,
					64, true, GameEngine.promptYes, false);
			return;
		}
		if (GameEngine.guessPrompt) {
			drawTopText(g, promptTexts[2], font, 128, 128 - bannerImage.getHeight() - bannerImage.getHeight(), 0, 64,
					64, true, GameEngine.promptYes, false);
			return;
		}
		if (GameEngine.suspectMode) {
			drawTopText(g, promptTexts[0], font, 128, 128 - bannerImage.getHeight() - bannerImage.getHeight(), 0, 64,
					64, true, GameEngine.promptYes, false);
			return;
		}
		drawTopText(g, promptTexts[1], font, 128, 128 - bannerImage.getHeight() - bannerImage.getHeight(), 0, 64, 64,
				true, GameEngine.promptYes, false);
	}

	private void drawResult(Graphics g) {
		// resultTexts[0] is shown when the player won, otherwise resultTexts[1].
		int index = 1;
		if (engine.playerWon) {
			index = 0;
		}
		// The popup is sized for the wrapped text plus two lines of margin: 2 wrapped lines give a
		// 4-line popup, and the count is lowered back to 2 to place the text.
		int lines = font.splitLines(resultTexts[index].toCharArray(), 108).length;
		lines += 2;
		drawPopup(g, 10, 64 - lines * (font.spacing + font.spacing), 108, lines * (font.height + font.spacing), true);
		lines -= 2;
		font.drawWrapped(g, resultTexts[index].toCharArray(), 10, 64 - lines * (font.spacing + font.spacing), 108,
				128, 17);
	}

	private void drawScores(Graphics g) {
		// A popup sized for four lines holds two 54 px columns: the labels from resultTexts 4 and
		// 5 above, the player and CPU scores below at y 64.
		drawPopup(g, 10, 64 - 4 * (font.spacing + font.spacing), 108, 4 * (font.height + font.spacing), true);
		font.drawWrapped(g, resultTexts[4].toCharArray(), 10, 64 - 2 * (font.spacing + font.spacing), 54, 128, 17);
		font.drawWrapped(g, resultTexts[5].toCharArray(), 64, 64 - 2 * (font.spacing + font.spacing), 54, 128, 17);
		font.drawWrapped(g, ("" + engine.playerScore).toCharArray(), 10, 64 - 0 * (font.spacing + font.spacing), 54,
				128, 17);
		font.drawWrapped(g, ("" + engine.cpuScore).toCharArray(), 64, 64 - 0 * (font.spacing + font.spacing), 54,
				128, 17);
	}

	/** Table with the CPU board and its falling chips. */
	private void drawCpuTable(Graphics g) {
		// One row of table tiles under the banner; count is width-based plus one so the last
		// partial tile reaches the right edge (a 30 px tile gives 5 tiles, 150 px).
		int tileCount = 128 / tableTile.getWidth() + 1;
		int xPos = 0;
		int yPos = bannerImage.getHeight();

		for (int i = 0; i < tileCount; i++) {
			g.drawImage(tableTile, xPos, yPos, 20);
			xPos += tableTile.getWidth();
		}

		int cpuY = bannerImage.getHeight() + 2;
		g.drawImage(cpuImage, 64, cpuY, 17);
		g.drawImage(cpuBoardImage, 64, bannerImage.getHeight() + cpuImage.getHeight() + 2, 17);

		// Chips fill four rows of six, walking down from index 23: rows hold 23 to 18, 17 to 12,
		// 11 to 6 and 5 to 0. Each row starts 2 px further left and 8 px lower, and the step grows
		// from 14 to 17 px, so lower rows spread wider.
		int rowNumber = 0;
		int from = 23;
		int to = 17;

		for (int row = 0; row < 4; row++) {
			int chipX = 25 - row * 2;
			int chipY = 65 + row * 8;
			rowNumber++;
			for (int idx = from; idx > to; idx--) {
				// A selected board card shows the chip's resting frame (time 0 of animation 0);
				// otherwise animation 1 plays from that card's cardFlipTimes entry.
				if (engine.boardSuspects[idx].selected)
					chipAnim.draw(g, 0, 0L, chipX, chipY, true);
				else
					chipAnim.draw(g, 1, System.currentTimeMillis() - cardFlipTimes[idx], chipX, chipY, false);
				chipX += rowNumber + 13;
			}
			from = to;
			to -= 6;
		}
	}

	private void drawLoading(Graphics g) {
		// Scales progress 0 to 10000 to a 108 px bar: 5000 gives 54 px and the text "50%".
		int pct = loadProgress * 108 / 10000;

		// The outline is a closed frame; the fill drawn over it leaves its right edge open so a
		// partial bar has no border at its end.
		drawProgressBar(g, 10, 52, 106, 24, true);

		drawProgressBar(g, 10, 52, pct, 24, false);

		// draw percent
		String loadingTxt = (loadProgress / 100) + "%";

		font.drawString(g, loadingTxt.toCharArray(), 64, 64, 3);
	}

	/** In-game menu over the board. */
	private void drawPauseMenu(Graphics g) {
		// Entry 1 and the last entry are left out of the list, so items has length - 2 slots;
		// entry 4 is drawn as the title in the banner, so pauseMenu needs at least five lines.
		String[] items = new String[pauseMenu.length - 2];
		int count = 0;
		for (int i = 0; i < pauseMenu.length - 1; i++) {
			if (i != 1)
				items[count++] = pauseMenu[i];
		}
		listScroll = (byte) drawList(g, listX, listY, items, GameEngine.option - 1, listScroll, false,
				listWidth, listHeight, listPadding, 20, false);
		// The banner is drawn after the list so it covers any list pixels at the top, and the soft
		// key bar then closes the bottom.
		g.setClip(0, 0, bannerImage.getWidth(), bannerImage.getHeight());
		g.drawImage(bannerImage, 0, 0, 20);
		font.drawString(g, pauseMenu[4].toCharArray(), bannerCenterX, bannerCenterY, 3);
		drawSoftKeyBar(g);
	}

	private void drawMainMenu(Graphics g) {
		// Eases the title image down into place as titleSlide decays.
		titleSlide = (byte) (titleSlide * 3 / 5);
		g.drawImage(titleImage, 64, 32 + titleSlide, 3);
		// Entry 1 of the main menu is left out of the list.
		String[] items = new String[mainMenu.length - 1];
		int count = 0;
		for (int i = 0; i < mainMenu.length; i++) {
			if (i != 1)
				items[count++] = mainMenu[i];
		}
		listScroll = (byte) drawList(g, 14, 63, items, GameEngine.option - 1, listScroll, false, 100,
				65, 10, 17, false);
	}

	private static void clearScreen(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
	}

	private void drawBackground(Graphics g) {
		// Each pass draws two adjacent tiles and advances i twice, so the count is rounded up to
		// an even number of tiles (a 50 px tile gives 3, drawn as 4). Tiles are drawn only at y 0,
		// so the tile must be at least 128 px tall to cover the screen.
		int count = 128 / backgroundTile.getWidth() + 1;
		int x = 0;

		g.setClip(0, 0, 128, 128);

		for (int i = 0; i < count; i++) {
			g.drawImage(backgroundTile, x, 0, 20);
			x += backgroundTile.getWidth();
			i++;
			g.drawImage(backgroundTile, x, 0, 20);
			x += backgroundTile.getWidth();
		}
	}

	/** Display a menu-scrollable list of strings; returns the new first visible entry. */
	private int drawList(Graphics g, int x, int y, String[] items, int selected, int first,
			boolean addBackItem, int width, int height, int padding, int anchor, boolean dimSecond) {

		// Short labels are used for entries that are not selected only when at least one long
		// label is longer than the marquee window.
		boolean truncate = false;
		if (prepareListLabels(items)) {
			for (int i = 0; i < listLabels.length; i++) {
				if (listLabels[i].length() > maxChars)
					truncate = true;
			}
		}

		int count = items.length;
		int textWidth = width - padding - padding;
		// 12 px are kept for the scroll arrows. For the menu box (height 65, padding 10) that
		// leaves 33 px; with an 8 px font and 2 px spacing, 3 entries fit.
		int textHeight = height - padding - padding - 12;
		int textX = x + padding;
		int textY = y + padding;
		int lineStep = font.height + font.spacing;
		// The back entry takes the index equal to items.length, one past the real entries.
		if (addBackItem)
			count++;

		int visible = textHeight / (font.height + font.spacing);
		if (visible > count)
			visible = count;

		// If the selection is off-screen after a down key (code 8) the window moves one entry
		// forward, after an up key (code 2) one entry back with wrap-around, and otherwise it
		// jumps so the selected entry is first.
		if (!isVisible(first, visible, count, selected)) {
			if (lastKey == 8) {
				first = (first + 1) % count;
			} else if (lastKey == 2) {
				first = (first - 1) % count;
				if (first < 0)
					first += count;
			} else {
				// scroll so the selected entry comes first
				for (first = 0; selected > first; first++) {
				}
			}
		}

		// When the list scrolls, the entries are centred in the space left between the arrows.
		if (visible < count)
			textY += (12 + textHeight - (visible * (font.height + font.spacing) - font.spacing)) >> 1;

		drawPopup(g, x, y, width, height, true);
		for (int line = 0; line < visible; line++) {
			// Entries wrap modulo count, so scrolling past the last entry shows the first again.
			int index = (first + line) % count;
			if (index == selected)
				drawTiled(g, x + padding / 2, textY, width - padding, font.height, selectionTile);
			if (index == items.length)
				font.drawWrapped(g, backLabel.toCharArray(), textX, textY, textWidth, textHeight, anchor);
			else
				font.drawWrapped(g, listLabel(index, index == selected, truncate).toCharArray(), textX, textY,
						textWidth, textHeight, anchor);
			// Covers entry 1 with a translucent tile while allCluesFound is false, so it looks
			// unavailable.
			if (dimSecond && index == 1 && !GameEngine.allCluesFound)
				drawTiled(g, x + padding / 2, textY, width - padding, font.height, alphaImage);
			textY += lineStep;
		}

		if (visible < count) {
			arrowAnim.draw(g, 0, 0L, x + width / 2, y + 6, false);
			arrowAnim.draw(g, 1, 0L, x + width / 2, y + height - 6, false);
		}

		return first;
	}

	/**
	 * Drops the cached labels so the next drawList splits the new entries, and restarts the
	 * marquee.
	 */
	public static void resetWrapCache() {
		listLabels = null;
		listShortLabels = null;
		resetScroll();
	}

	/** Splits "long;short" entries once; returns whether the entries have a short form. */
	private static boolean prepareListLabels(String[] items) {
		// Only the first entry is checked for ';', so all entries of one list must use the same
		// form: every entry "long;short", or none. Plain entries are cached as the same array.
		if (items[0].indexOf(";") < 0) {
			if (listLabels == null)
				listLabels = items;
			return false;
		}
		if (listLabels == null) {
			listLabels = new String[items.length];
			listShortLabels = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				int sep = items[i].indexOf(";");
				listLabels[i] = items[i].substring(0, sep);
				listShortLabels[i] = items[i].substring(sep + 1);
			}
		}
		return true;
	}

	/** Label of a list entry; the selected one scrolls as a marquee. */
	private String listLabel(int index, boolean selected, boolean truncate) {
		// The static marquee offset applies only to the selected entry; other entries always start
		// at 0.
		int start = marqueeOffset;
		if (selected) {
			// Once the start delay runs out, the window moves one character every second frame
			// (delay is set to 1 and then counts through 0). After the end is reached, the delay
			// keeps falling and the marquee restarts below -18. With length 10 and a window of 8,
			// offsets 0 to 3 are shown and the last view has 7 characters.
			if (marqueeDelay < 0) {
				if (marqueeOffset + maxChars > listLabels[index].length()) {
					if (marqueeDelay < -18)
						resetScroll();
				} else {
					marqueeDelay = 1;
					marqueeOffset++;
				}
			}
			marqueeDelay--;
		} else {
			start = 0;
		}
		int end = start + maxChars;
		if (!selected) {
			if (truncate)
				return listShortLabels[index] + "...";
			return listLabels[index];
		}
		// The end is clamped so the final window can be shorter than maxChars instead of running
		// past the string.
		if (end > listLabels[index].length())
			end = listLabels[index].length();
		return listLabels[index].substring(start, end);
	}

	/**
	 * The selected label starts at its first character and waits 13 frames before moving.
	 */
	public static void resetScroll() {
		marqueeOffset = 0;
		marqueeDelay = 12;
	}

	private void measureFont() {
		// Room for the banner counters, measured on a sample counter string.
		counterWidth = font.charsWidth("x 24".toCharArray());
		String probe = "?????";
		// Widens a probe of '?' until it reaches listWidth, then keeps two characters fewer: with
		// 6 px glyphs and width 108 the probe stops at 18 and maxChars is 16.
		while (font.charsWidth(probe.toCharArray()) < listWidth)
			probe = probe + "?";
		maxChars = probe.length() - 1;
		maxChars--;
	}

	/**
	 * Window test on a circular list: with first 4, visible 3 and count 6, last wraps to 1, so
	 * indexes 4, 5 and 0 are visible and 1 to 3 are not.
	 */
	private static boolean isVisible(int first, int visible, int count, int index) {
		int last = (first + visible) % count;
		if (visible >= count)
			return true;
		if (index >= first && index < last) {
			return true;
		}

		if (last < first) {
			if (index >= last && index < first) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public final void resetScrollOffset() {
		listScroll = 0;
	}

	public final void setMessage(String text) {
		// Wraps at 94 px, the same width drawTitleScreen uses for the text, and adds 12 px for the
		// popup border.
		messageLines = (byte) font.splitLines(text.toCharArray(), 94).length;
		messageHeight = messageLines * font.height + 12;
	}

	private void drawTitleScreen(String text, Graphics g, boolean plain) {
		if (plain) {
			drawBackground(g);
		} else {
			drawBackground(g);
			g.drawImage(titleImage, 64, 32 + titleSlide, 3);
		}
		// The yes/no list sits font.height + 6 px lower and shorter than the normal menu box,
		// leaving room for the message popup above it.
		listScroll = (byte) drawList(g, 14, 63 + font.height + 6, yesNoLabels, GameEngine.option - 1,
				listScroll, false, 100, 65 - (font.height + 6), 10, 17, false);
		// The popup grows upward from y 63 by the measured message height, so setMessage must be
		// called with the text before this screen is drawn.
		drawPopup(g, 14, 63 - messageHeight, 100, messageHeight + font.height, false);
		font.drawWrapped(g, text.toCharArray(), 17, 63 - messageHeight + (font.height >> 1) - (font.height >> 1), 94,
				messageHeight + font.height, 3);
	}

	private void drawPopup(Graphics g, int x, int y, int width, int height, boolean light) {
		drawFrame(g, x, y, width, height, light, false);
	}

	private void drawProgressBar(Graphics g, int x, int y, int width, int height, boolean outline) {
		// The outline uses a closed frame from the loading popup, or the plain popup when that is
		// not loaded. The fill uses the second popup image with its right side open.
		if (outline)
			drawFrame(g, x, y, width, height, false, true);
		else
			drawFrame(g, x, y, width, height, true, true);
	}

	/** Draws a frame built from the 12px borders of a popup image. */
	private void drawFrame(Graphics g, int x, int y, int width, int height, boolean light, boolean openRight) {
		// Nine-slice frame: the image's 12 px corners are kept, and its middle part of width - 24
		// by height - 24 is tiled along the edges and over the interior.
		Image image;
		if (openRight) {
			if (!light) {
				openRight = false;
				image = loadingPopupImage != null ? loadingPopupImage : popupImage;
			} else {
				image = popupImage2;
			}
		} else if (light) {
			image = popupImage;
		} else {
			image = popupImage2;
		}
		int innerW = width - 24;
		int innerH = height - 24;
		int tileW = image.getWidth() - 24;
		int tileH = image.getHeight() - 24;
		int tx = x + 12;
		int bottomY = y + height - 12;
		// Edge pieces are tiled and the last one clipped: width 100 with a 40 px image gives an
		// inner width of 76 and 16 px pieces, so 4 full pieces and one 12 px piece.
		for (int i = 0; i <= innerW / tileW; i++) {
			int clipW = tx + tileW >= x + width - 12 ? x + width - 12 - tx : tileW;
			g.setClip(tx, y, clipW, 12);
			g.drawImage(image, tx - 12, y, 20);
			g.setClip(tx, bottomY, clipW, 12);
			g.drawImage(image, tx - 12, bottomY - (image.getHeight() - 12), 20);
			tx += tileW;
		}
		int rightX = x + width - 12;
		int ty = y + 12;
		for (int i = 0; i <= innerH / tileH; i++) {
			int clipH = ty + tileH >= y + height - 12 ? y + height - 12 - ty : tileH;
			g.setClip(x, ty, 12, clipH);
			g.drawImage(image, x, ty - 12, 20);
			// With an open right side, neither the right edge nor the right corners are drawn.
			if (!openRight) {
				g.setClip(rightX, ty, 12, clipH);
				g.drawImage(image, rightX - (image.getWidth() - 12), ty - 12, 20);
			}
			ty += tileH;
		}
		int cornerY = y + height - 12;
		g.setClip(x, y, 12, 12);
		g.drawImage(image, x, y, 20);
		g.setClip(x, cornerY, 12, 12);
		g.drawImage(image, x, cornerY - (image.getWidth() - 12), 20);
		if (!openRight) {
			int cornerX = x + width - 12;
			g.setClip(cornerX, y, 12, 12);
			g.drawImage(image, cornerX - (image.getWidth() - 12), y, 20);
			g.setClip(cornerX, cornerY, 12, 12);
			g.drawImage(image, cornerX - (image.getWidth() - 12), cornerY - (image.getWidth() - 12), 20);
		}
		// The interior is filled with the image's middle area, clipped at the right and bottom the
		// same way as the edges.
		int fy = y + 12;
		for (int i = 0; i <= innerH / tileH; i++) {
			int fx = x + 12;
			for (int j = 0; j <= innerW / tileW; j++) {
				g.setClip(fx, fy, fx + tileW >= x + width - 12 ? x + width - 12 - fx : tileW,
						fy + tileH >= y + height - 12 ? y + height - 12 - fy : tileH);
				g.drawImage(image, fx - 12, fy - 12, 20);
				fx += tileW;
			}
			fy += tileH;
		}
	}

	private static void drawTiled(Graphics g, int x, int y, int width, int height, Image image) {
		int count = width / image.getWidth() + 1;
		int tx = x;
		// Clips 2 px below the line so the tile can cover the text baseline area without bleeding
		// into the next row.
		g.setClip(x, y, width, height + 2);
		for (int i = 0; i < count; i++) {
			g.drawImage(image, tx, y, 20);
			tx += image.getWidth();
		}
	}

	/**
	 * Reports whether the pending key matches; passing consume = true clears it so the press is
	 * handled once. lastKey is left alone for list scrolling.
	 */
	public static boolean consumeKey(int key, boolean consume) {
		if (pressedKey == key) {
			if (consume)
				pressedKey = -1;
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		// Soft keys become 12 and 13, and the direction and fire keys share codes with keypad 2,
		// 4, 5, 6 and 8, so either can steer the game. '*' becomes 10 and '#' becomes 11.
		case -7:
			pressedKey = 13;
			break;
		case -6:
			pressedKey = 12;
			break;
		case -5:
			pressedKey = 5;
			break;
		case -4:
			pressedKey = 6;
			break;
		case -3:
			pressedKey = 4;
			break;
		case -2:
			pressedKey = 8;
			break;
		case -1:
			pressedKey = 2;
			break;
		case 35:
			pressedKey = 11;
			break;
		case 42:
			pressedKey = 10;
			break;
		case 48:
			pressedKey = 0;
			break;
		case 49:
			pressedKey = 1;
			break;
		case 50:
			pressedKey = 2;
			break;
		case 51:
			pressedKey = 3;
			break;
		case 52:
			pressedKey = 4;
			break;
		case 53:
			pressedKey = 5;
			break;
		case 54:
			pressedKey = 6;
			break;
		case 55:
			pressedKey = 7;
			break;
		case 56:
			pressedKey = 8;
			break;
		case 57:
			pressedKey = 9;
			break;
		default:
			break;
		}
		// Unmapped key codes leave pressedKey unchanged, and lastKey copies whatever it holds.
		lastKey = pressedKey;
	}

	public final void keyReleased(int keyCode) {
	}

	/**
	 * Text box: plain scrollable text, a yes/no question or an answer.
	 * Returns the new first visible line.
	 */
	private int drawTopText(Graphics g, String text, BitmapFont textFont, int width, int height, int first,
			int centerX, int centerY, boolean yesNo, boolean secondSelected, boolean answer) {
		// A width above 128 selects full-screen mode: the width becomes 138 and the margin 5
		// instead of 10. Both modes then lose 20 px, giving a wrap width of 88 px at width 128 and
		// 108 px in full screen.
		int fullScreen = 0;
		if (width > 128) {
			width = 138;
			fullScreen = 1;
		}
		int margin = 10 + ((128 - width) >> 1);
		width -= 20;
		int lines = textFont.splitLines(text.toCharArray(), width - margin - margin).length;
		int fitting = textFont.lineCount(height - margin - margin);
		int left = centerX - ((width - margin - margin) >> 1);
		int extraHeight = 0;
		// Yes/no and answer boxes add one line for the buttons plus the extra wrapped lines again;
		// extraHeight places the buttons under the last text line. With 3 wrapped lines, lines
		// becomes 6 and extraHeight is 2 line steps plus one spacing.
		if (yesNo || answer) {
			lines++;
			int extra = textFont.splitLines(text.toCharArray(), width - margin - margin).length - 1;
			lines += extra;
			extraHeight = extra * (textFont.height + textFont.spacing) + textFont.spacing;
		}
		int shown = fitting < lines ? fitting : lines;
		int last = first + shown;
		if (last > lines)
			last = lines;
		if (first < 0)
			first = 0;
		// Keeps the view from scrolling past the end: with 10 lines, 4 shown and first 7, first is
		// pulled back to 6.
		if (first + shown > last && --first < 0)
			first = 0;
		// Centres the box vertically on centerY.
		int top = centerY - shown * (textFont.height + textFont.spacing) / 2;
		if (fullScreen != 0)
			drawPopup(g, 0, 0, 128, 128 - bannerImage.getHeight(), true);
		else
			drawPopup(g, left - margin, top - margin, width,
					shown * (textFont.height + textFont.spacing) + margin + margin, true);
		if (yesNo) {
			textFont.drawWrapped(g, text.toCharArray(), centerX - ((width - margin - margin) >> 1), top,
					width - margin - margin, height, 17);
			// The highlight covers the left or right half of the text width, and the two labels
			// are centred in the first and third quarters.
			int buttonsY = top + extraHeight;
			int selectionX;
			if (!secondSelected)
				selectionX = left;
			else
				selectionX = left + (width - margin - margin) / 2;
			drawTiled(g, selectionX, buttonsY + textFont.height + textFont.spacing, (width - margin - margin) / 2,
					textFont.height, selectionTile);
			textFont.drawString(g, yesNoLabels[0].toCharArray(), left + (width - margin - margin) / 4,
					buttonsY + textFont.height + textFont.spacing, 17);
			textFont.drawString(g, yesNoLabels[1].toCharArray(), left + (width - margin - margin) * 3 / 4,
					buttonsY + textFont.height + textFont.spacing, 17);
			return 0;
		}
		if (answer) {
			int label = 0;
			if (secondSelected)
				label++;
			textFont.drawWrapped(g, text.toCharArray(), centerX - ((width - margin - margin) >> 1), top,
					width - margin - margin, height, 17);
			textFont.drawString(g, yesNoLabels[label].toCharArray(), centerX,
					top + extraHeight + textFont.height + textFont.spacing, 17);
			return 0;
		}
		textFont.drawWrappedLines(g, text.toCharArray(), left, top - textFont.height, width - margin - margin,
				height - margin - margin, 20, first, shown);
		// Up and down arrows appear only when more lines exist above or below the visible range.
		if (shown < lines) {
			if (first > 0)
				arrowAnim.draw(g, 0, 0L, centerX, centerY + ((-height + 12) >> 1), false);
			if (first + shown < lines)
				arrowAnim.draw(g, 1, 0L, centerX, centerY + ((height - 12) >> 1), false);
		}
		return first;
	}

	/** Increments a three digit counter ("x NN"). */
	public static void incrementDigits(char[] digits) {
		// Carries from the units digit into the tens digit: "x09" becomes "x10".
		if (digits[2] == '9') {
			digits[2] = '0';
			digits[1]++;
		} else {
			digits[2]++;
		}
	}

	/** Decrements a three digit counter ("x NN"). */
	public static void decrementDigits(char[] digits) {
		// Borrows from the tens digit: "x10" becomes "x09".
		if (digits[2] == '0') {
			digits[2] = '9';
			if (digits[1] == '0')
				return;
			digits[1]--;
		} else {
			digits[2]--;
		}
	}

	/** Top banner with counters (when a title is given) and the soft key bar. */
	private void drawBottomBar(Graphics g, String title, String[] lines) {
		// Half the banner height, used to centre the soft key labels and the card icon in the
		// bottom bar.
		int th = bannerImage.getHeight() >> 1;
		if (title != null) {
			g.setClip(0, 0, bannerImage.getWidth(), bannerImage.getHeight());

			g.drawImage(bannerImage, 0, 0, 20);

			// Right to left: right counter, CPU chip, left counter, player chip. With an 8 px chip
			// and counterWidth 20, they land at x 108, 99, 79 and 70.
			g.drawImage(cpuChip, 127 - playerChip.getWidth() - counterWidth, bannerCenterY, 6);

			g.drawImage(playerChip, 128 + (-1 - playerChip.getWidth() - counterWidth) * 2, bannerCenterY, 6);

			font.drawString(g, title.toCharArray(), 10, bannerCenterY, 6);

			font.drawString(g, rightDigits, 128 - counterWidth, bannerCenterY, 6);

			font.drawString(g, leftDigits, 127 - counterWidth - playerChip.getWidth() - counterWidth, bannerCenterY, 6);
		}

		drawSoftKeyBar(g);

		if (lines[0] != null) {
			// The left label is anchored top-left at x 10 and the right label top-right at x 118,
			// both centred vertically in the bottom bar.
			font.drawString(g, lines[0].toCharArray(), 10, 128 - th - (font.height >> 1), 20);
		}
		if (lines[1] != null) {
			font.drawString(g, lines[1].toCharArray(), 118, 128 - th - (font.height >> 1), 24);
		}

		// The card icon is drawn only during play (state 15) and only if id 10 has loaded it.
		if (GameEngine.state != 15)
			return;
		if (cardIcon != null) {
			g.setClip(0, 128 - bannerImage.getHeight(), 128, 128);

			g.drawImage(cardIcon, 64, 128 - th, 3);
		}
	}

	private void drawSoftKeyBar(Graphics g) {
		// The bottom bar has the banner's size: a lighter grey top line over a darker fill.
		int y = 128 - bannerImage.getHeight();
		int width = bannerImage.getWidth();
		int height = bannerImage.getHeight();
		g.setClip(0, y, width, height);
		g.setColor(126, 126, 126);
		g.drawLine(0, y, 0 + width, y);
		++y;
		g.setColor(103, 103, 103);
		g.fillRect(0, y, width, height - 1);
	}

	/** Reads all game texts from lang.dat; sections end with a "#" line. */
	private void loadTexts() {
		String path = "/lang.dat";
		String[] lines = TextUtil.decodeLines(TextUtil.readResource(path), 165);
		pauseMenu = readSection(lines, 1);
		int pos = 1 + (pauseMenu.length + 1);
		introLines = readSection(lines, pos);
		pos += introLines.length + 1;
		// Single-line texts take one line plus their terminator, hence pos += 2; the '¬' character
		// marks line breaks.
		helpText = lines[pos].replace('\u00ac', '\n');
		pos += 2;
		aboutText = lines[pos];
		// Replaces the $SRL$ placeholder with the fixed string shown before splitting lines.
		aboutText = TextUtil.replace(aboutText, "$SRL$", "LQSET6001").replace('\u00ac', '\n');
		pos += 2;
		mainMenu = readSection(lines, pos);
		pos += mainMenu.length + 1;
		menuHelp = readSection(lines, pos);
		pos += menuHelp.length + 1;
		// Skips one single-line section without storing it.
		pos += 2;
		optionsMenu = readSection(lines, pos);
		pos += optionsMenu.length + 1;
		optionsHelp = readSection(lines, pos);
		pos += optionsHelp.length + 1;
		confirmLines = readSection(lines, pos);
		pos += confirmLines.length + 1;
		backLabel = lines[pos];
		// Two more pos += 2 steps: the first skips backLabel and its terminator, the second skips
		// another unstored single-line section.
		pos += 2;
		pos += 2;
		choiceLines = readSection(lines, pos);
		pos += choiceLines.length + 1;
		yesNoLabels = readSection(lines, pos);
		pos += yesNoLabels.length + 1;
		softKeyLabels = readSection(lines, pos);
		pos += softKeyLabels.length + 1;
		hintTexts = readSection(lines, pos);
		pos += hintTexts.length + 1;
		resultTexts = readSection(lines, pos);
		pos += resultTexts.length + 1;
		promptTexts = readSection(lines, pos);
		pos += promptTexts.length + 1;
		messageTexts = readSection(lines, pos);
		pos += messageTexts.length + 1;
		statusTexts = readSection(lines, pos);
		pos += statusTexts.length + 1;
		suspectQuestions = readSection(lines, pos);
		pos += suspectQuestions.length + 1;
		tutorialTexts = readSection(lines, pos);
		pos += tutorialTexts.length + 1;
		infoTexts = readSection(lines, pos);
		pos += infoTexts.length + 1;
		titlePromptTexts = readSection(lines, pos);
		pos += titlePromptTexts.length + 1;
		gamePromptTexts = readSection(lines, pos);
		// Sections must appear in exactly this order; adding or removing one shifts every section
		// after it.
		cardNames = readSection(lines, pos + (gamePromptTexts.length + 1));
	}

	private static String[] readSection(String[] lines, int start) {
		int count = 0;
		// Counts lines until a '#' line or the end of the array; a start on a '#' line or past the
		// end gives an empty section.
		for (int i = start; i < lines.length && !lines[i].startsWith("#"); i++)
			count++;
		String[] section = new String[count];
		int j = 0;
		for (int i = start; i < start + count; i++) {
			section[j] = lines[i];
			j++;
		}
		return section;
	}

	/** Reads the question menu; the second set of categories follows the first one. */
	private void loadMenuTexts(String file, boolean secondSet) {
		String[] lines = TextUtil.decodeLines(TextUtil.readResource("/menuLang.dat"), 123);
		int categories = Integer.parseInt(lines[0]);
		menuTitles = new String[2];
		menuTitles[0] = lines[1];
		menuTitles[1] = lines[2];
		int pos = 4;
		if (secondSet) {
			int skipped = 0;
			// For the second set, skips as many '#' terminators as there are categories to reach
			// the start of the second block.
			while (skipped < categories) {
				if (lines[pos].startsWith("#"))
					skipped++;
				pos++;
			}
		}
		menuOptions = new String[categories][];
		for (int i = 0; i < categories; i++) {
			// Each category is a '#'-terminated section whose first line is its title.
			menuOptions[i] = readSection(lines, pos);
			pos += menuOptions[i].length + 1;
		}
	}
}
