/*
 * Runs three small puzzles, selected by stage. Stage 0 draws one of five tags for a random reward,
 * stage 1 asks for five rotating pieces to be picked in a fixed order, and stage 2 is a 3x2
 * sliding grid that must match a target after exactly six moves. A single shared instance holds
 * the state; update() routes key input and render() routes drawing by phase. In phase 0 the puzzle
 * is played, phase 1 is success or reward, phase 2 shows a result dialog, and phase 3 is an entry
 * menu offering to enter or to skip. Callers must call setStage, then loadImages, and initRound or
 * initBoard before play, because these allocate the arrays and images that the update and render
 * code index without checks. Skipping hands over to PurchaseScreen or ScriptRunner, depending on
 * PurchaseScreen.itemCounters[17].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen {
	
	private static Image bigWoodImage;
	private static Image smallWoodImage;
	private static Image fiveBlackImage;
	private static Image fiveWhiteImage;
	private static Image grassImage;
	private static Image tagImage;
	private static Image woodBoardImage;
	private static Image fivePieceSheet;
	private static Image fiveArrowImage;
	/**
	 * Start layout copied cell by cell into gridBoard, so moves never change this array.
	 */
	private static byte[][] initialBoard = new byte[][] {
			new byte[] { 1, 2 },
			new byte[] { 1, 2 },
			new byte[] { 0, 0 } };
	/**
	 * Target boards are referenced directly by targetBoard and are only read.
	 */
	private static byte[][] levelOneSolution = new byte[][] {
			new byte[] { 2, 1 },
			new byte[] { 1, 2 },
			new byte[] { 0, 0 } };
	private static byte[][] levelTwoSolution = new byte[][] {
			new byte[] { 2, 2 },
			new byte[] { 1, 1 },
			new byte[] { 0, 0 } };
	private static byte[][] gridBoard;
	private static byte[][] targetBoard;
	public static byte stage;
	private static PuzzleScreen instance;
	public static byte pendingFlag;
	private static byte savedLevel;
	private static byte currentLevel;
	public byte phase;
	/**
	 * Gold amounts for a type 3 tag, indexed by that tag's tagValues entry.
	 */
	public short[] rewardAmounts = new short[] {
			50, 100, 180, 240, 300 };
	public byte[] tagTypes = null;
	public byte selectedTag;
	public byte timer;
	public byte dismissCount;
	/**
	 * Order in which pieces must be picked: this one for level 1, rotateOrderB for level 2.
	 */
	public byte[] rotateOrderA = new byte[] {
			3, 0, 4, 2, 1 };
	public byte[] rotateOrderB = new byte[] {
			0, 2, 3, 1, 4 };
	public byte[] rotateIdentity = new byte[] {
			0, 1, 2, 3, 4 };
	/**
	 * Vertical offsets that arc the five-entry sequence row drawn at the top.
	 */
	public byte[] fiveOffsetY = new byte[] {
			0, -10, -20, -10, 0 };
	/**
	 * Ring positions of the five rotating slots relative to (120,160); slot 0 holds the piece that
	 * a pick takes.
	 */
	public byte[][] fiveOffsets = new byte[][] {
			new byte[] { -10, -47 },
			new byte[] { 31, -21 },
			new byte[] { 14, 23 },
			new byte[] { -34, 23 },
			new byte[] { -50, -21 } };
	public String[] payTexts = {
			"进入机关", "付费通过" };
	public String[] freeTexts = {
			"进入机关", "直接通过" };
	public byte pickedValue;
	public byte sequenceIndex;
	public byte[] fiveSequence;
	public byte[] matchedFlags;
	public byte[] fiveCells;
	private int gridX;
	private int gridY;
	/**
	 * 0 means nothing is picked and 1 means a piece is held at pickX/pickY; a second confirm
	 * resolves the move.
	 */
	private byte pickState;
	private int pickX;
	private int pickY;
	public boolean matched;
	public byte level;
	public byte tempCell;
	/**
	 * A grid move only counts when it is valid, and the board is judged only once this count
	 * reaches 0.
	 */
	private byte remainingSteps = 6;
	public String displayText = null;
	public byte[] tagValues;

	public static PuzzleScreen getInstance() {
		if (instance == null) {
			instance = new PuzzleScreen();
		}

		return instance;
	}

	/**
	 * Stage 0 opens the tag draw directly; the other stages start at the enter-or-skip menu (phase
	 * 3).
	 */
	public final void setStage(byte stg) {
		stage = stg;

		if (stage == 0) {
			this.setPhase(0);
		} else {
			this.setPhase(3);
		}
	}

	public final int getStageLevel() {
		switch (stage) {
			case 0:
				return 0;
			case 1:
				return level;
			case 2:
				return currentLevel;
			default:
				return 0;
		}

	}

	public final void setPhase(int ph) {
		phase = (byte) ph;
	}

	/**
	 * Resets the slots to 0..4 and clears progress; a failed attempt also comes back here. The
	 * level picks the target order, 1 or 2.
	 */
	public final void initRound(byte difficulty) {
		matched = false;

		level = difficulty;

		fiveCells = new byte[5];
		matchedFlags = new byte[5];

		for (int i = 0; i < fiveCells.length; i++) {
			fiveCells[i] = rotateIdentity[i];
		}

		switch (level) {
			case 1:
				fiveSequence = rotateOrderA;
				break;
			case 2:
				fiveSequence = rotateOrderB;
				break;
		}

		sequenceIndex = 0;
	}

	/**
	 * Remembers the level in savedLevel so that a failed attempt can rebuild the same board, and
	 * restores the six steps.
	 */
	public final void initBoard(int boardLevel) {
		currentLevel = (byte) boardLevel;
		savedLevel = currentLevel;
		gridBoard = null;
		gridBoard = new byte[3][2];

		for (int i = 0; i < gridBoard.length; i++) {
			for (int j = 0; j < gridBoard[i].length; j++) {
				gridBoard[i][j] = initialBoard[i][j];
			}
		}

		switch (currentLevel) {
			case 1:
				targetBoard = levelOneSolution;
				break;
			case 2:
				targetBoard = levelTwoSolution;
				break;
		}

		resetCounters();
	}

	private void resetCounters() {
		remainingSteps = 6;
		this.gridX = 0;
		this.gridY = 0;
		this.pickState = 0;
		this.dismissCount = 0;
	}

	/**
	 * Loads only the images of the current stage. For stage 0 it also re-rolls all five tags, so
	 * each load deals a new draw.
	 */
	public final void loadImages() {
		switch (stage) {
			case 0:
				tagImage = PngUtil.loadPng("/u/qian");
				woodBoardImage = PngUtil.loadPng("/u/tiao");
				tagTypes = new byte[5];
				tagValues = new byte[5];

				// 50% nothing, 15% item, 15% equipment, 20% gold
				for (int i = 0; i < tagTypes.length; i++) {
					int rand;

					// Type 4 gives nothing. Type 1 goes to addStorageItem with an index from 0 to
					// 21, type 2 goes to addItem with an index from 0 to 35, and type 3 is gold,
					// holding an index into rewardAmounts.
					if ((rand = PngUtil.randomInRange(0, 99)) < 50) {
						tagTypes[i] = 4;
					} else if ((rand >= 50) && (rand < 65)) {
						tagTypes[i] = 1;
						tagValues[i] = (byte) PngUtil.randomInRange(0, 21);
					} else if ((rand >= 65) && (rand < 80)) {
						tagTypes[i] = 2;
						tagValues[i] = (byte) PngUtil.randomInRange(0, 35);
					} else {
						tagTypes[i] = 3;
						tagValues[i] = (byte) PngUtil.randomInRange(0,
								rewardAmounts.length - 1);
					}
				}
				break;
			case 1:
				fiveBlackImage = PngUtil.loadPng("/u/fiveB");
				fiveWhiteImage = PngUtil.loadPng("/u/fiveW");
				fivePieceSheet = PngUtil.loadPng("/u/five");
				fiveArrowImage = PngUtil.loadPng("/u/fArrow");
				break;
			case 2:
				bigWoodImage = PngUtil.loadPng("/u/dazhu");
				smallWoodImage = PngUtil.loadPng("/u/xzhu");
				grassImage = PngUtil.loadPng("/u/zhucao");
				break;
		}

	}

	public final void update() {
		if (GameCanvas.keyState != 0) {
			ActiveList.getInstance().dirty = true;
		}

		switch (phase) {
			case 0:
				updateStageMenu();
				break;
			case 1:
				updatePlayStage();
				break;
			case 2:
				// In phase 2 the key only counts a dismissal; the dialog render that follows sees
				// dismissCount and does the cleanup.
				if (GameCanvas.consumeKey(16)) {
					dismissCount = (byte) (dismissCount + 1);
					matched = false;
				}
				break;
			case 3:
				updateResultMenu();
		}
	}

	private void updatePlayStage() {
		switch (stage) {
			case 0:
				updateReward();
		}
	}

	/**
	 * Keys 8 and 4 toggle menuIndex between 0 and 1 with wraparound. Key 1280 leaves to ActiveList
	 * state 1, and key 144 confirms the choice: 0 enters the puzzle; 1 skips it.
	 */
	private void updateResultMenu() {
		if (GameCanvas.consumeKey(8)) {
			menuIndex = (byte) (menuIndex - 1);
			menuIndex = menuIndex < 0 ? 1 : menuIndex;
			return;
		}

		if (GameCanvas.consumeKey(4)) {
			menuIndex = (byte) (menuIndex + 1);
			menuIndex = menuIndex > 1 ? 0 : menuIndex;
			return;
		}

		if (GameCanvas.consumeKey(1280)) {
			ActiveList.getInstance().setState(1);
			return;
		}

		if (GameCanvas.consumeKey(144)) {
			switch (menuIndex) {
				case 0:
					setPhase(0);
					break;
				case 1:
					// pendingFlag is 0 when the skip comes from this menu and 1 when it comes from
					// inside a puzzle.
					pendingFlag = 0;
					if (PurchaseScreen.itemCounters[17] < 0) {
						ScriptRunner.getInstance().seekTimedEntry();
						return;
					}	else {
						PurchaseScreen.getInstance().start(PurchaseScreen.codeSeventeen, 2);
						ActiveList.getInstance().setState(7);
					}
					break;
			}

		}
	}

	/**
	 * The reveal waits: the timer must pass 25, which takes 26 updates. Then it grants the reward
	 * once, resets the timer for the next round and moves to the result dialog.
	 */
	private void updateReward() {
		timer = (byte) (timer + 1);

		if (timer > 25) {
			timer = 0;

			switch (tagTypes[selectedTag]) {
				case 1:
					World.getInstance().addStorageItem(tagValues[selectedTag], 1);
					break;
				case 2:
					World.getInstance().addItem(tagValues[selectedTag], 1);
					break;
				case 3:
					// For example, a tag value of 2 adds 180 gold.
					World.getInstance().addGold(rewardAmounts[tagValues[selectedTag]]);
					break;
			}

			setPhase(2);
		}
	}

	private void updateStageMenu() {
		switch (stage) {
			case 0:
				if (GameCanvas.consumeKey(8)) {
					// Wraps around, so moving up from tag 0 selects tag 4.
					selectedTag = (byte) (--selectedTag < 0 ? tagTypes.length - 1 : selectedTag);
					return;
				}

				if (GameCanvas.consumeKey(4)) {
					selectedTag = (byte) (++selectedTag > tagTypes.length - 1 ? 0 : selectedTag);
					return;
				}

				if (GameCanvas.consumeKey(16)) {
					setPhase(1);
					return;
				}

				if (GameCanvas.consumeKey(1280)) {
					ActiveList.getInstance().setState(1);
					selectedTag = 0;
					return;
				}
				break;
			case 1:
				updateRotate();
				break;
			case 2:
				updateGridMove();
				break;
		}
	}

	/**
	 * Highlighted entry of the phase 3 menu, either 0 or 1.
	 */
	private byte menuIndex;

	private void updateRotate() {
		// Key 2 rotates the slots one step toward index 0; for example, {0,1,2,3,4} becomes
		// {1,2,3,4,0}.
		if (GameCanvas.consumeKey(2)) {
			tempCell = fiveCells[0];

			for (int i = 0; i < fiveCells.length; i++) {
				if (i < fiveCells.length - 1) {
					fiveCells[i] = fiveCells[i + 1];
				} else {
					fiveCells[i] = tempCell;
				}
			}

			return;
		}

		// Key 1 rotates the other way, so {0,1,2,3,4} becomes {4,0,1,2,3}.
		if (GameCanvas.consumeKey(1)) {
			tempCell = fiveCells[fiveCells.length - 1];

			for (int i = fiveCells.length - 1; i > -1; i--) {
				if (i > 0) {
					fiveCells[i] = fiveCells[i - 1];
				} else {
					fiveCells[i] = tempCell;
				}
			}

			return;
		}

		if (GameCanvas.consumeKey(16)) {
			pickedValue = this.fiveCells[0];
			checkSequence();
			return;
		}

		if (GameCanvas.consumeKey(1280)) {
			setPhase(3);
			return;
		}

		if (GameCanvas.consumeKey(128)) {
			pendingFlag = 1;
			if (PurchaseScreen.itemCounters[17] < 0) {
				ScriptRunner.getInstance().seekTimedEntry();
				return;
			}

			PurchaseScreen.getInstance().start(PurchaseScreen.codeSeventeen, 2);
			ActiveList.getInstance().setState(7);
			return;
		}
	}

	/**
	 * The value in slot 0 must equal the next entry of the sequence. For level 1 the first pick
	 * must be 3, then 0. One wrong pick fails the whole attempt, and all five correct picks finish
	 * it.
	 */
	private void checkSequence() {
		if (fiveSequence[sequenceIndex] == pickedValue) {
			matched = true;
			matchedFlags[sequenceIndex] = 1;
			sequenceIndex = (byte) (sequenceIndex + 1);
			if (sequenceIndex == fiveSequence.length) {
				setPhase(1);
			}
		} else {
			setPhase(2);
		}
	}

	private void updateGridMove() {
		if (GameCanvas.consumeKey(8)) {
			gridY = --gridY < 0 ? 0 : gridY;
			return;
		}

		if (GameCanvas.consumeKey(4)) {
			gridY = ++gridY > gridBoard.length - 1 ? gridBoard.length - 1 : gridY;
			return;
		}

		if (GameCanvas.consumeKey(2)) {
			gridX = --gridX < 0 ? 0 : gridX;
			return;
		}

		if (GameCanvas.consumeKey(1)) {
			gridX = ++gridX > gridBoard[0].length - 1 ? gridBoard[0].length - 1 : gridX;
			return;
		}

		if (GameCanvas.consumeKey(16)) {
			// Confirming an empty cell with nothing held does nothing; otherwise the press
			// advances from picking to placing.
			if ((pickState >= 1) || (gridBoard[gridY][gridX] != 0)) {
				pickState = (byte) (pickState + 1);
			}

			switch (pickState) {
				case 0:
					break;
				case 1:
					pickX = gridX;
					pickY = gridY;
					break;
				case 2:
					// Placing always drops the pick, even when the move is refused. Confirming the
					// held cell itself, or any occupied cell, just cancels.
					pickState = 0;

					// only move onto an empty cell directly adjacent to the picked piece
					if ((gridBoard[gridY][gridX] != 0) || ((Math.abs(gridX - pickX) != 0 || Math.abs(gridY - pickY) != 1) && (Math.abs(gridY - pickY) != 0 || Math.abs(gridX - pickX) != 1))) {
						break;
					}

					remainingSteps = (byte) (remainingSteps - 1);
					gridBoard[gridY][gridX] = gridBoard[pickY][pickX];
					gridBoard[pickY][pickX] = 0;
			}

			checkSolved();
			return;
		}

		if (GameCanvas.consumeKey(1280)) {
			setPhase(3);
			return;
		}

		if (GameCanvas.consumeKey(128)) {
			if (PurchaseScreen.itemCounters[17] < 0) {
				ScriptRunner.getInstance().seekTimedEntry();
				return;
			}

			pendingFlag = 1;
			PurchaseScreen.getInstance().start(PurchaseScreen.codeSeventeen, 2);
			ActiveList.getInstance().setState(7);
			return;
		}
	}

	private static boolean isBoardSolved() {
		for (int i = 0; i < gridBoard.length; i++) {
			for (int j = 0; j < gridBoard[i].length; j++) {
				if (gridBoard[i][j] != targetBoard[i][j]) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A board that matches the target before the sixth move does not finish the puzzle, because
	 * only the state after all six moves is judged.
	 */
	private void checkSolved() {
		if (remainingSteps == 0) {
			if (isBoardSolved()) {
				setPhase(1);
			} else {
				setPhase(2);
			}
		}
	}

	public final void render(Graphics g) {
		// The stage 0 draw and the menu use header frame 0. The stage 1 and 2 puzzles use frame 1
		// plus a skip label, chosen by the same counter test as the menu.
		if ((stage == 0) || (phase >= 3)) {
			GameScreen.getInstance().drawHeaderFrame(g, 0);
		} else {
			GameScreen.getInstance().drawHeaderFrame(g, 1);
			g.setColor(0xff0000);

			if (PurchaseScreen.itemCounters[17] < 0) {
				g.drawString("直接通过", 62, 255, 33);
			} else {
				g.drawString("付费通过", 62, 255, 33);
			}
		}

		switch (phase) {
			case 0:
				renderStage(g);
				break;
			case 1:
				renderPlay(g);
				break;
			case 2:
				renderReward(g);
				break;
			case 3:
				renderMenu(g);
				break;
		}
	}

	private void renderStage(Graphics g) {
		switch (stage) {
			case 0:
				renderWood(g);
				break;
			case 1:
				renderFive(g);
				break;
			case 2:
				renderGrid(g);
				break;
		}
	}

	private void renderWood(Graphics g) {
		g.setColor(0xff00);
		// The highlight box follows the 30-pixel spacing of the tag rows, moving down 30 pixels
		// per selectedTag.
		g.drawRect(120 - woodBoardImage.getWidth() / 2 - 1, 104 - woodBoardImage.getHeight() + selectedTag * 30, 125, 24);
		renderWoodBase(g);
		g.setFont(Fonts.font);

		for (int i = 0; i < 5; i++) {
			g.drawString("选择木签", 120, 103 + i * 30, 33);
		}

	}

	private static void renderWoodBase(Graphics g) {
		g.setColor(0);

		for (int i = 0; i < 5; i++) {
			DrawUtil.drawImageRegion(g, woodBoardImage, 0, 120, 105 + i * 30, 33);
		}
	}

	private void renderFive(Graphics g) {
		for (int i = 0; i < fiveSequence.length; i++) {
			// Each sequence entry first draws frame value+5 from the sheet (frames 5 to 9);
			// entries already matched are drawn over it with frame value (frames 0 to 4).
			DrawUtil.drawImageClipped(g, fivePieceSheet, (fiveSequence[i] + 5) * 28, 0, 28, 21, 0, 47 + i * 30, 90 + this.fiveOffsetY[i]);
		}

		DrawUtil.drawImageRegion(g, fiveBlackImage, 0, 120, 160 + fiveBlackImage.getHeight() / 2 - 2, 33);
		DrawUtil.drawImageRegion(g, fiveArrowImage, 0, 40, 190, 20);
		DrawUtil.drawTiledImage(g, 0, fiveArrowImage, 166, 191, 20);
		byte i;

		if (matched) {
			for (i = 0; i < this.matchedFlags.length; i = (byte) (i + 1)) {
				if (matchedFlags[i] != 0) {
					DrawUtil.drawImageClipped(g, fivePieceSheet, fiveSequence[i] * 28, 0, 28, 21, 0, 47 + i * 30, 90 + fiveOffsetY[i]);
				}
			}
		}

		for (i = 0; i < this.fiveCells.length; i = (byte) (i + 1)) {
			// Each slot draws a 20-pixel frame for the piece it holds, at its ring offset.
			DrawUtil.drawImageClipped(g, fiveWhiteImage, fiveCells[i] * 20, 0, 20, 20, 0, 120 + fiveOffsets[i][0], 160 + fiveOffsets[i][1]);
		}
	}

	private void renderGrid(Graphics g) {
		int col = 0;
		int row = 0;

		// The held cell is filled first, so the cursor fill drawn next covers it when both are on
		// the same cell.
		if (pickState == 1) {
			g.setColor(65535);
			g.fillRect(50 + 35 * pickX, 100 + 35 * pickY, 35, 35);
		}

		g.setColor(65280);
		g.fillRect(50 + 35 * gridX, 100 + 35 * gridY, 35, 35);
		g.setColor(0);

		int i;

		for (i = 0; i < 4; i++) {
			g.fillRect(50, 100 + i * 35, 70, 3);
		}

		for (i = 0; i < 3; i++) {
			g.fillRect(47 + i * 35, 100, 3, 108);
		}

		for (i = 0; i < 6; i++) {
			DrawUtil.drawImageRegion(g, grassImage, 0, 55 + col * 35, 107 + row * 35, 0);

			// The column wraps after 1, so the six grass tiles fill three rows of two cells.
			if ((col = ++col) > 1) {
				col = 0;
				row++;
			}
		}

		drawPieces(g, bigWoodImage, gridBoard, 57, 109, 20, 20, 35, 35);
		g.setColor(14406824);
		g.fillRect(140, 75, 50, 50);
		g.setColor(0);

		for (i = 0; i < 3; i++) {
			g.fillRect(140, 75 + i * 25, 50, 1);
			g.fillRect(140 + i * 25, 75, 1, 51);
		}

		// The target board is drawn as a small preview with 25-pixel cells beside the play grid.
		drawPieces(g, smallWoodImage, targetBoard, 146, 81, 14, 13, 25, 25);
		g.setColor(14406824);
		g.fillRect(125, 180, 80, 30);
		g.setColor(12759685);
		g.fillRect(125, 204, 80, 28);
		g.setColor(0);
		g.drawRect(123, 178, 84, 54);
		g.drawRect(125, 180, 80, 50);
		g.drawLine(125, 204, 204, 204);
		g.setColor(5849662);
		g.drawString("剩余步数", 166, 204, 33);
		g.drawString(String.valueOf(remainingSteps), 165, 230, 33);
	}

	/**
	 * A value of 1 draws frame 0 and a value of 2 draws frame 1, each cellW pixels wide; cells
	 * holding 0 are skipped.
	 */
	private static void drawPieces(Graphics g, Image image, byte[][] board, int x, int y, int cellW, int cellH, int spacingX, int spacingY) {
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				if (board[i][j] > 0) {
					int frame = 0;

					switch (board[i][j]) {
						case 1:
							frame = 0;
							break;
						case 2:
							frame = 1;
					}

					DrawUtil.drawImageClipped(g, image, frame * cellW, 0, cellW, cellH, 0, x + j * spacingX, y + i * spacingY);
				}
			}
		}
	}

	/**
	 * Success on stages 1 and 2 frees that stage's images and hands control to ScriptRunner.
	 */
	private void renderPlay(Graphics g) {
		switch (stage) {
			case 0:
				renderWoodInfo(g);
				return;
			case 1:
				releaseFiveImages();
				return;
			case 2:
				releaseGridImages();
				return;
			default:
				return;
		}

	}

	private void renderWoodInfo(Graphics g) {
		renderWoodBase(g);
		int imgIdx = 0;

		// The icon frame, 26 pixels wide, comes from the tag type: item 2, equipment 0, gold 3,
		// nothing 1.
		switch (tagTypes[selectedTag]) {
			case 1:
				displayText = ResourceLoader.keys[tagValues[selectedTag]];
				imgIdx = 2;
				break;
			case 2:
				displayText = GameData.equipNames[tagValues[selectedTag]];
				imgIdx = 0;
				break;
			case 3:
				displayText = String.valueOf(rewardAmounts[tagValues[selectedTag]]);
				imgIdx = 3;
				break;
			case 4:
				displayText = "谢谢惠顾";
				imgIdx = 1;
		}

		for (int i = 0; i < 5; i++) {
			if (i != selectedTag) {
				g.drawString("选择木签", 120, 103 + i * 30, 33);
			}
		}

		g.setColor(0);
		g.drawString(displayText, 120, 103 + selectedTag * 30, 33);
		DrawUtil.drawImageClipped(g, tagImage, 26 * imgIdx, 0, 26, 22, 0, 150, 82 + selectedTag * 30);
		g.setColor(65280);
		g.drawRect(120 - woodBoardImage.getWidth() / 2 - 1, 104 - woodBoardImage.getHeight() + selectedTag * 30, 125, 24);
	}

	private static void releaseFiveImages() {
		ScriptRunner.getInstance().seekTimedEntry();
		fiveBlackImage = null;
		fiveWhiteImage = null;
		fivePieceSheet = null;
		fiveArrowImage = null;
	}

	private static void releaseGridImages() {
		ScriptRunner.getInstance().seekTimedEntry();
		bigWoodImage = null;
		smallWoodImage = null;
		grassImage = null;
	}

	private void renderReward(Graphics g) {
		switch (stage) {
			case 0:
				renderWoodReward(g);
				break;
			case 1:
				renderFiveFailed(g);
				break;
			case 2:
				renderGridFailed(g);
				break;
		}
	}

	/**
	 * Until the first dismissal a dialog shows the reward. After it, control returns to ActiveList
	 * state 1 and the tag images are freed, so loadImages must run before the next draw.
	 */
	private void renderWoodReward(Graphics g) {
		renderWoodInfo(g);
		char[] message;

		if (dismissCount < 1) {
			message = null;
			char[] subMessage = null;

			switch (tagTypes[selectedTag]) {
				case 1:
					message = "获得物品：".toCharArray();
					subMessage = (ResourceLoader.keys[tagValues[selectedTag]] + "*1").toCharArray();
					break;
				case 2:
					message = "获得装备：".toCharArray();
					subMessage = (GameData.equipNames[tagValues[selectedTag]] + "*1").toCharArray();
					break;
				case 3:
					message = "获得金钱：".toCharArray();
					subMessage = String.valueOf(rewardAmounts[tagValues[selectedTag]]).toCharArray();
					break;
				case 4:
					message = "谢谢惠顾".toCharArray();
					break;
			}

			// A type 4 tag has no second line, so it uses the single-message mode.
			if (tagTypes[selectedTag] == 4) {
				DialogPanel.getInstance().setMode(5, message);
			} else {
				DialogPanel.getInstance().setTwoLines(message, subMessage);
			}

		} else {
			ActiveList.getInstance().dialogShown = false;
			ActiveList.getInstance().setState(1);
			selectedTag = 0;
			dismissCount = 0;
			tagImage = null;
			woodBoardImage = null;
			setPhase(0);
		}
	}

	/**
	 * After dismissal the same level restarts with the slots reset.
	 */
	private void renderFiveFailed(Graphics g) {
		renderFive(g);
		char[] message;

		if (dismissCount < 1) {
			message = "调整失败".toCharArray();
			DialogPanel.getInstance().setMode(5, message);
		} else {
			ActiveList.getInstance().dialogShown = false;
			dismissCount = 0;
			initRound(level);
			setPhase(0);
		}
	}

	/**
	 * After dismissal initBoard rebuilds the saved level, restoring the start layout and six
	 * steps.
	 */
	private void renderGridFailed(Graphics g) {
		renderGrid(g);
		char[] message;

		if (dismissCount < 1) {
			message = "超过规定次数".toCharArray();
			DialogPanel.getInstance().setMode(5, message);
		} else {
			ActiveList.getInstance().dialogShown = false;
			dismissCount = 0;
			initBoard(savedLevel);
			setPhase(0);
		}
	}

	/**
	 * Two panels 60 pixels apart; the filled highlight and the white text mark menuIndex.
	 */
	private void renderMenu(Graphics g) {
		for (int i = 0; i < 2; i++) {
			GameScreen.getInstance().drawPanel(g, 13413246, 74, 108 + i * 60, 90, 40);
		}

		g.setColor(3548436);
		g.fillRect(76, 110 + menuIndex * 60, 86, 36);

		for (int i = 0; i < 2; i++) {
			if (i == menuIndex) {
				g.setColor(16777215);
			} else {
				g.setColor(16711680);
			}

			if (PurchaseScreen.itemCounters[17] < 0) {
				g.drawString(freeTexts[i], 120, 140 + i * 60, 33);
			} else {
				g.drawString(payTexts[i], 120, 140 + i * 60, 33);
			}
		}

	}
}
