/*
 * Runs one game of seven-column patience on a Java ME canvas. startGame resets the board and
 * shuffles the deck, paint deals the tableau one row per call before drawing, and updateGame turns
 * the key flags set on MainCanvas into cursor moves, pick-ups and drops. All three share the table
 * grid of card ids, the cardPos array of pixel positions indexed by card id, and the deck array
 * that feeds the stock and waste. Each handled key ends in advanceFrame, which relays out the
 * columns and steps the hand, slide and card-turn animations; paint then draws from the positions
 * those steps leave. updateGame also switches between the playing, won, lost and reward-picture
 * states and hands control back to MainCanvas screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board of the patience game.
 * The table holds card ids per column: row 1 is the deck/foundation slot,
 * rows 20..38 are the tableau. Values of 100 and more are face-down cards.
 */
public final class PatienceBoard
{
	/**
	 * Set to 2 by startGame so that each paint call deals one more tableau row; paint drops it to
	 * 0 once column 6 has its seventh card.
	 */
	private int dealPhase;
	/**
	 * Counts updateGame calls made while playing; the win message divides it by 20 to show minutes
	 * and seconds.
	 */
	private int elapsedTicks;
	/**
	 * Holds two card-sized halves side by side: drawCard shows the right half for face-up cards
	 * and the left half for backs, so a drawn card is half this image's width.
	 */
	private Image cardImage;
	/**
	 * Vertical strip of 26 rank glyphs, 13 per colour group; drawCard picks one by shifting the
	 * image up by multiples of its height / 26. A height under 140 also switches drawCard and the
	 * hand drawing to small-screen offsets.
	 */
	private Image rankImage;
	/**
	 * Vertical strip of four suit symbols, each a quarter of the image height.
	 */
	private Image suitImage;
	private Image emptyDeckImage;
	private Image footerImage;
	/**
	 * Horizontal strip of four placeholder slots, one per foundation column, each a quarter of the
	 * image width.
	 */
	private Image foundationImage;
	private Image handImage;
	private Image handBackImage;
	private Image handFrontImage;
	private Image flipImage;
	private Image frameImage;
	private Image rewardImage;
	/**
	 * Card id being carried, or -1 when nothing is held. Picking up does not clear the table cell,
	 * so heldColumn and heldRow still point at the card until a drop moves it.
	 */
	private int heldCard;
	private int heldColumn;
	private int heldRow;
	/**
	 * Cursor cell in table: row 1 for the top slots, rows 20..38 for the tableau.
	 */
	private int cursorColumn;
	private int cursorRow;
	/**
	 * True while a card is turning; the foundation and enter keys are ignored and dealNextCard
	 * does nothing until advanceFrame finishes the turn.
	 */
	private boolean flipping;
	/**
	 * True while the stock still has a card after deckIndex; paint then shows a back in the
	 * leftmost slot.
	 */
	private boolean deckHasCards;
	private int flipColumn;
	private int flipRow;
	/**
	 * Counts the turn down from 4 to -3; its absolute value scales the drawn half-width, which
	 * reaches zero at step 0 where the card changes face.
	 */
	private int flipStep;
	private int blinkPhase;
	private int dealColumn;
	private int screenWidth;
	private int screenHeight;
	/**
	 * table[column][row] holds a card id 0..51, that id plus 100 for a back, or -1 for an empty
	 * cell. In row 1, column 1 is the waste, columns 3..6 are the foundations (suit + 3), and
	 * column 0 stands for the stock only while the cursor code sets it to 100.
	 */
	private int[][] table;
	/**
	 * cardPos[id] holds the pixel x and y of card id without offsetY, which every draw adds;
	 * layoutStacks recomputes face-up tableau entries and the move code sets the others.
	 */
	private int[][] cardPos;
	/**
	 * Shuffled card ids; entries already dealt to the tableau or taken from the waste become -1.
	 */
	private int[] deck;
	/**
	 * 52 before the deal; each tableau card comes off the end, leaving 24 after paint has dealt
	 * 28.
	 */
	private int deckSize;
	/**
	 * Horizontal pitch of the seven columns: one drawn card width plus one pixel.
	 */
	private int columnWidth;
	/**
	 * Left edge of column 0, centring the seven columns on the screen.
	 */
	private int leftX;
	/**
	 * Index in deck of the card on the waste slot, or -1 before the first draw.
	 */
	private int deckIndex;
	private int targetX;
	private int targetY;
	private int shiftCount;
	/**
	 * True while markStack has pushed the cards below the cursor down 7 pixels; each cursor move
	 * undoes the shift at the old cell before applying it at the new one.
	 */
	private boolean stackShifted;
	/**
	 * Column last shifted by markStack, or -1; layoutStacks does not shrink cardSpacing on account
	 * of this column.
	 */
	private int shiftedColumn;
	private boolean foundationPickable;
	/**
	 * Vertical gap between face-up cards in a column; layoutStacks lowers it by one per call while
	 * a column reaches the footer, and keeps it at 2 or more.
	 */
	private int cardSpacing;
	/**
	 * Landing point of the carried run in the cursor column, computed by drawStacks; paint aims
	 * the hand here while a card is held.
	 */
	private int heldTargetX;
	private int heldTargetY;
	/**
	 * 1 while the hand glides toward its target for handSteps frames, 0 while it idles and bobs.
	 */
	private int handMoving;
	/**
	 * 0 draws the open hand; 1, set by drawStacks while a card is held, draws the hand gripping
	 * the carried cards.
	 */
	private int handPose;
	/**
	 * Hand position in eighths of a pixel; paint shifts it right by 3 to draw.
	 */
	private int handX;
	private int handY;
	private int handSteps;
	private int handDx;
	private int handDy;
	private boolean showFlip;
	/**
	 * Advances by 500 per frame while flipAnimating and wraps at 4000; paint uses flipTimer >> 10
	 * to choose one of four flipImage frames.
	 */
	private int flipTimer;
	private boolean flipAnimating;
	/**
	 * bobOffset moves by one per idle frame and bobDirection reverses every 20 frames, so the hand
	 * drifts by up to 20 eighths of a pixel.
	 */
	private int bobDirection;
	private int bobCounter;
	private int bobOffset;
	/**
	 * Reset to 50 by each handled key; once it runs out in idle frames, idleFrame steps by 2 and
	 * wraps to 0 at 47.
	 */
	private int idleTimer;
	private int idleFrame;
	/**
	 * Slide of the turning card in 1/32 pixel units: startSlide sets the per-step amounts,
	 * stepSlide adds them to slideX and slideY, and paint shifts those right by 5.
	 */
	private int slideStepX;
	private int slideStepY;
	private int slideX;
	private int slideY;
	private int slideSteps;
	private int slideActive;
	private int flipX;
	private int flipY;
	private int flipCard;
	private int flipDivisor;
	private int flipHalfWidth;
	/**
	 * Narrowed box of the turning card; while clipToFlip is set, drawCard intersects each of its
	 * clips with this box.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private boolean clipToFlip;
	private boolean locked;
	private MainCanvas mainCanvas;
	/**
	 * Sum of (rank + 1) over the four foundation tops, from sumStackRanks; 52 once all are
	 * complete.
	 */
	private int foundationSum;
	private int score;
	/**
	 * belowFirstThreshold is cleared once foundationSum reaches thresholds[0], which is 4.
	 */
	private int[] thresholds = {
		4, 8, 12, 16, 20, 24, 28, 32, 36
	};
	/**
	 * Starts at 100; updateGame enters the lost state when it is zero or below.
	 */
	private int lives;
	private int topY;
	private boolean belowFirstThreshold;
	private int footerHeight;
	private int padding;
	/**
	 * Vertical offset added to every drawn card and hand position, chosen by screen height in
	 * startGame.
	 */
	private int offsetY;
	/**
	 * 0 playing, 1 won, 2 lost, 48 showing the reward picture; updateGame recomputes it at the top
	 * of each call.
	 */
	public int state;
	private boolean[] flags;
	private int dealCount;
	/**
	 * True while the hand's grab animation plays; updateGame handles no keys during it.
	 */
	private boolean grabAnimating;
	private boolean drawingUnderFlip;
	private ParticleSystem starFx;
	/**
	 * Enables drawing of starFx, the falling particles of the win screen.
	 */
	private boolean showStarFx;
	private boolean endGame;
	/**
	 * Set when the reward picture shown is the last one counted in records[19]; leaving the reward
	 * screen then returns to the menu instead of a new game.
	 */
	private boolean maxLevelReached;
	/**
	 * Picture counter: raised by one on each win and stored in records[12] when the reward screen
	 * is left.
	 */
	public int imageIndex;

	/**
	 * Stores the canvas and clears flags only; startGame must run before updateGame or paint,
	 * since table, deck, cardPos and the images are created there.
	 */
	public PatienceBoard( MainCanvas mainCanvas )
	{
		this.dealCount = 0;
		this.grabAnimating = false;
		this.drawingUnderFlip = false;
		this.endGame = false;
		this.maxLevelReached = false;
		this.imageIndex = 1;
		this.mainCanvas = mainCanvas;
	}

	/**
	 * Resets all per-game state and builds a shuffled deck; the tableau is dealt later by paint
	 * because dealPhase is left at 2. It also increments recordTimes[0] and copies all recordTimes
	 * into records from index 60 before refreshRecords saves them.
	 */
	public final void startGame( final int screenWidth,
	                       final int screenHeight,
	                       final int mode,
	                       final boolean option,
	                       final Image cardImage,
	                       final Image suitImage,
	                       final Image rankImage,
	                       final Image footerImage,
	                       final Image foundationImage,
	                       final Image handImage,
	                       final Image handBackImage,
	                       final Image handFrontImage,
	                       final Image flipImage,
	                       final Image extraImage,
	                       final Image spareImage,
	                       final Image emptyDeckImage )
	{
		this.state = 0;
		this.mainCanvas.activateMenu( 3 );
		this.dealCount = 0;
		this.showStarFx = false;
		this.starFx = null;
		this.flags = new boolean[ 10 ];
		for ( int index = 0; index < this.flags.length; ++index )
		{
			this.flags[ index ] = false;
		}
		this.mainCanvas.recordTimes[ 0 ]++;
		for ( int index = 0; index < this.mainCanvas.recordTimes.length; ++index )
		{
			this.mainCanvas.records[ index + 60 ] = this.mainCanvas.recordTimes[ index ];
		}
		this.mainCanvas.refreshRecords();
		// Taller screens get a larger top margin and wider card spacing.
		if ( this.mainCanvas.screenHeight > 170 )
		{
			this.topY = 8;
			this.cardSpacing = 10;
		}
		else
		{
			this.topY = 1;
			this.cardSpacing = 8;
		}
		this.belowFirstThreshold = true;
		this.lives = 100;
		this.elapsedTicks = 0;
		this.score = 0;
		this.locked = false;
		// All per-game arrays are new on each start, so nothing from a previous game survives.
		this.cardPos = new int[ 52 ][ 2 ];
		this.deck = new int[ 52 ];
		this.table = new int[ 7 ][ 39 ];
		this.foundationSum = 0;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.cardImage = cardImage;
		this.suitImage = suitImage;
		this.rankImage = rankImage;
		this.handImage = handImage;
		this.handBackImage = handBackImage;
		this.handFrontImage = handFrontImage;
		this.flipImage = flipImage;
		this.emptyDeckImage = emptyDeckImage;
		this.footerImage = footerImage;
		this.foundationImage = foundationImage;
		this.frameImage = this.mainCanvas.loadImage( "FR" );
		// Without a footer image the tableau may use the full screen height in layoutStacks.
		if ( this.footerImage == null )
		{
			this.footerHeight = 0;
		}
		else
		{
			this.footerHeight = this.footerImage.getHeight();
		}
		this.padding = 8;
		this.foundationPickable = true;
		this.heldCard = -1;
		this.flipStep = 3;
		this.flipping = false;
		this.stackShifted = false;
		// Example: a 40-pixel cardImage gives columnWidth 21, and on a 176-pixel screen leftX =
		// (176 - 147) / 2 = 14.
		this.columnWidth = this.cardImage.getWidth() / 2 + 1;
		this.leftX = ( this.screenWidth - this.columnWidth * 7 ) / 2;
		if ( this.screenWidth == 120 )
		{
			++this.leftX;
		}
		this.dealColumn = 0;
		this.dealPhase = 2;
		// -1 makes the first dealNextCard land on index 0.
		this.deckIndex = -1;
		this.cursorColumn = 0;
		// The cursor starts on the first tableau row of column 0.
		this.cursorRow = 20;
		this.offsetY = 6;
		// Smaller screens use a different card offset; the 128 test runs last, so it wins for
		// heights of 128 and below.
		if ( this.screenHeight <= 160 )
		{
			this.offsetY = 9;
		}
		if ( this.screenHeight <= 128 )
		{
			this.offsetY = 7;
		}
		this.flipDivisor = 4;
		this.showFlip = false;
		this.bobDirection = 1;
		this.handPose = 0;
		this.deckSize = 52;
		this.deckHasCards = true;
		// Every cell starts empty; the row searches elsewhere rely on -1 marking free cells.
		for ( int column = 0; column < 7; ++column )
		{
			for ( int row = 0; row < 39; ++row )
			{
				this.table[ column ][ row ] = -1;
			}
		}
		for ( int index = 0; index < 52; ++index )
		{
			this.deck[ index ] = index;
		}
		// shuffle the deck
		for ( int swap = 0; swap < 260; ++swap )
		{
			// 260 swaps of two positions drawn from mainCanvas.nextInt(52); a position may be
			// swapped with itself.
			final int first = this.mainCanvas.nextInt( 52 );
			final int second = this.mainCanvas.nextInt( 52 );
			final int card = this.deck[ first ];
			this.deck[ first ] = this.deck[ second ];
			this.deck[ second ] = card;
		}
	}

	/**
	 * Adds (id % 13) + 1 for each foundation top. Java's remainder keeps the sign, so an empty
	 * foundation (-1) adds 0 and a finished one such as id 12 adds 13.
	 */
	private int sumStackRanks() {
		return (this.table[3][1] % 13) + 1 +
				(this.table[4][1] % 13) + 1 +
				(this.table[5][1] % 13) + 1 +
				(this.table[6][1] % 13) + 1;
	}

	/**
	 * Drops the references to the images except frameImage; paint cannot run again until startGame
	 * supplies new ones.
	 */
	public final void releaseImages()
	{
		this.cardImage = null;
		this.suitImage = null;
		this.rankImage = null;
		this.handImage = null;
		this.handBackImage = null;
		this.handFrontImage = null;
		this.flipImage = null;
		this.footerImage = null;
		this.foundationImage = null;
		this.emptyDeckImage = null;
		this.rewardImage = null;
	}

	/**
	 * Called once per frame: chooses the game state, then in play handles at most one pending key,
	 * clearing its flag, advancing the frame and returning false. It returns true when no key was
	 * handled, during the grab animation, or outside play.
	 */
	public final boolean updateGame()
	{
		int column = this.cursorColumn;
		final int row = this.cursorRow;
		int prevColumn = this.cursorColumn;
		final int prevRow = this.cursorRow;
		// Ranks and suits are read before any change. A -1 cell gives rank -1 but suit 0, since
		// Java division truncates toward zero; backs of 100 and more give suits above 3.
		final int heldRank = this.heldCard % 13;
		final int cursorRank = this.table[ this.cursorColumn ][ this.cursorRow ] % 13;
		final int nextRank = this.table[ this.cursorColumn ][ this.cursorRow + 1 ] % 13;
		int moved = 0;
		int cursorSuit = this.table[ this.cursorColumn ][ this.cursorRow ] / 13;
		int heldSuit = -1;
		int newState;

		// Lost state; the menu is switched only on entering it.
		if ( this.lives <= 0 ) {
			if ( this.state != 2 ) {
				this.mainCanvas.activateMenu(2);
			}
			newState = 2;
		}
		else if (this.endGame) {
			// Entering the reward state: imageIndex was already raised by the win, so it is
			// lowered to choose picture imageIndex - 1 and restored afterwards. Example:
			// imageIndex 3 with records[19] = 4 loads pictureNames[1]; with records[19] = 2 it
			// loads the same picture and sets maxLevelReached.
			if (this.state != 48) {
				--this.imageIndex;

				if (this.imageIndex <= this.mainCanvas.records[19]) {
					System.out.println("laduej obrazek nr " + (this.imageIndex - 1) + " nazwa " + this.mainCanvas.pictureNames[this.imageIndex - 1]);
					this.rewardImage = this.mainCanvas.loadImage(this.mainCanvas.pictureNames[this.imageIndex - 1]);

					if (this.imageIndex == this.mainCanvas.records[19]) {
						this.maxLevelReached = true;
						this.mainCanvas.animationTick = 0;
					}
				}
				else {
					// Past the recorded maximum a random earlier picture is shown; the two checks
					// clamp the index into 0..records[19] - 1.
					int picture = this.mainCanvas.nextInt(this.mainCanvas.records[19]);

					if (picture == this.mainCanvas.records[19]) {
						picture = this.mainCanvas.records[19] - 1;
					}
					if (picture < 0) {
						picture = 0;
					}

					System.out.println("!!!!!!!! Wylosowane obrazek numer " + picture + " wyswwitlony " + this.mainCanvas.pictureNames[picture]);
					this.rewardImage = this.mainCanvas.loadImage(this.mainCanvas.pictureNames[picture]);
				}
				System.out.println("     Record max level  :" + this.mainCanvas.records[19]);

				++this.imageIndex;

				// Clears the soft-key labels while the picture is shown.
				this.mainCanvas.setLabels(-1, -1, -1, false);
			}

			newState = 48;
		}
		else if(this.table[3][1] == 12 && this.table[4][1] == 25 && this.table[5][1] == 38 && this.table[6][1] == 51) {
			// Win: each foundation holds the top rank of its suit (12, 25, 38, 51). Entry runs
			// once: the win menu, the picture counter and the particles.
			if (this.state != 1) {
				this.mainCanvas.activateMenu(1);
				++this.imageIndex;
				this.starFx = new ParticleSystem(this.mainCanvas);
				this.starFx.initParticles();
				this.showStarFx = true;
			}
			this.foundationSum = this.sumStackRanks();
			newState = 1;
		}
		else {
			newState = 0;
		}

		this.state = newState;
		if ( this.state == 0 )
		{
			// heldSuit stays -1 when nothing is carried, which makes the colour test further down
			// fail.
			if ( this.heldCard != -1 )
			{
				heldSuit = this.table[ this.heldColumn ][ this.heldRow ] / 13;
			}
			++this.elapsedTicks;
			this.foundationSum = this.sumStackRanks();

			// Cleared once and never set again within the game.
			if ( this.belowFirstThreshold && ( this.foundationSum >= this.thresholds[0]) )
			{
				this.belowFirstThreshold = false;
			}

			// While the grab animation plays, the key flags stay set and are handled on a later
			// frame.
			if ( !this.grabAnimating )
			{
				// Picks up the whole face-up run of the cursor's column from its first face-up
				// card. Pressed again on the column being carried, it puts the run back and moves
				// the cursor to the column's last card; on another column it swaps to that
				// column's run.
				if ( this.mainCanvas.takeStackKeyPressed )
				{
					this.mainCanvas.takeStackKeyPressed = false;
					this.idleTimer = 50;
					// From row 1 the key is consumed with no effect.
					if ( this.cursorRow >= 20 )
					{
						if ( this.heldCard != -1 )
						{
							this.heldCard = -1;
							// Putting the run back also undoes the 7-pixel shift at the held cell.
							if ( this.heldColumn == this.cursorColumn )
							{
								int top = 38;
								while ( top >= 20 && this.table[ column ][ top ] == -1 )
								{
									--top;
								}
								this.cursorRow = top;
								if ( this.stackShifted )
								{
									this.markStack( false, this.heldColumn, this.heldRow );
								}
								this.advanceFrame();
								return false;
							}
						}
						if ( this.stackShifted )
						{
							this.markStack( false, column, row );
						}
						// Skips backs; an empty column stops at row 20 whose -1 leaves heldCard at
						// -1, so nothing is held.
						int first = 20;
						while ( first < 38 && this.table[ column ][ first ] >= 100 )
						{
							++first;
						}
						this.heldCard = this.table[ column ][ first ];
						this.heldColumn = column;
						this.heldRow = first;
						this.cursorColumn = column;
						this.cursorRow = first;
					}
					this.advanceFrame();
					return false;
				}
				// Draws the next stock card onto the waste, dropping anything carried and undoing
				// the cursor shift first; nothing is drawn while countDealt() is zero.
				if ( this.mainCanvas.cancelKeyPressed )
				{
					this.mainCanvas.cancelKeyPressed = false;

					if (this.countDealt() > 0)
					{
						++this.dealCount;
						this.idleTimer = 50;
						if ( this.heldColumn != 1 || this.heldRow != 1 )
						{
							prevColumn = this.cursorColumn;
						}
						this.cursorColumn = 1;
						this.cursorRow = 1;
						if ( this.heldCard != -1 )
						{
							this.heldCard = -1;
						}
						if ( this.heldCard >= 0 && this.stackShifted )
						{
							this.markStack( false, this.heldColumn, this.heldRow );
						}
						else if ( this.stackShifted )
						{
							this.markStack( false, prevColumn, prevRow );
						}
						this.dealNextCard();
					}
					this.advanceFrame();
					return false;
				}
				// Sends the cursor card to the foundation of its suit (column suit + 3) if it is
				// the last card of its column and its rank is one above that foundation's top.
				// Example: id 14 (suit 1, rank 1) goes onto column 4 holding 13; an empty
				// foundation gives -1 % 13 + 1 = 0, so only rank 0 starts one.
				if ( this.mainCanvas.foundationKeyPressed && !this.flipping )
				{
					this.mainCanvas.foundationKeyPressed = false;
					this.heldCard = -1;
					this.heldColumn = -1;
					this.heldRow = -1;
					this.idleTimer = 50;
					if ( this.table[ this.cursorColumn ][ this.cursorRow ] % 13 == this.table[ cursorSuit + 3 ][ 1 ] % 13 + 1 && this.table[ this.cursorColumn ][ this.cursorRow + 1 ] == -1 )
					{
						if ( this.heldColumn == cursorSuit + 3 && this.heldRow == 1 )
						{
							this.cardPos[ this.table[ this.heldColumn ][ this.heldRow ] ][ 0 ] = this.leftX + this.columnWidth * ( cursorSuit + 3 );
							this.cardPos[ this.table[ this.heldColumn ][ this.heldRow ] ][ 1 ] = this.topY;
						}
						this.handPose = 0;
						this.table[ cursorSuit + 3 ][ 1 ] = this.table[ this.cursorColumn ][ this.cursorRow ];
						this.cardPos[ this.table[ this.cursorColumn ][ this.cursorRow ] ][ 0 ] = this.leftX + this.columnWidth * ( cursorSuit + 3 );
						this.cardPos[ this.table[ this.cursorColumn ][ this.cursorRow ] ][ 1 ] = this.topY;
						this.table[ this.cursorColumn ][ this.cursorRow ] = -1;
						// Uncovering a back starts its turn: the card slides toward (20, 20) and
						// advanceFrame starts a (-20, -20) slide once it changes face.
						if ( this.cursorRow > 20 && this.table[ this.cursorColumn ][ this.cursorRow - 1 ] >= 100 )
						{
							this.flipColumn = this.cursorColumn;
							this.flipRow = this.cursorRow - 1;
							this.flipping = true;
							this.startSlide( 20, 20, 10 );
						}
						// Taking the waste card removes it from deck, and the nearest earlier deck
						// card, if any, becomes the waste top.
						if ( this.cursorColumn == 1 && this.cursorRow == 1 )
						{
							this.deck[ this.deckIndex ] = -1;
							this.deckIndex = this.findPrevCard();
							if ( this.deckIndex >= 0 )
							{
								this.table[ 1 ][ 1 ] = this.deck[ this.deckIndex ];
								this.cardPos[ this.deck[ this.deckIndex ] ][ 0 ] = this.leftX + this.columnWidth;
								this.cardPos[ this.deck[ this.deckIndex ] ][ 1 ] = this.topY;
							}
						}
						else if ( this.cursorRow != 20 && this.cursorRow != 1 )
						{
							// In the tableau the cursor moves up onto the card now last in the
							// column.
							--this.cursorRow;
						}
						if ( this.heldCard >= 0 && this.stackShifted )
						{
							this.markStack( false, this.heldColumn, this.heldRow );
						}
						else if ( this.stackShifted )
						{
							this.markStack( false, prevColumn, prevRow );
						}
						// The shift is reapplied at the new cursor cell.
						this.markStack( true, this.cursorColumn, this.cursorRow );
						this.advanceFrame();
						return false;
					}
					this.advanceFrame();
					return false;
				}
				// Enter or fire draws from the stock, drops the carried run, picks up or puts back
				// the cursor card, or sends a rank-0 card home, depending on the cases below.
				if ( ( this.mainCanvas.enterKeyPressed || this.mainCanvas.altFireKeyPressed ) && !this.flipping )
				{
					this.mainCanvas.altFireKeyPressed = false;
					this.mainCanvas.enterKeyPressed = false;
					this.idleTimer = 50;
					// On the stock slot with nothing carried, this draws exactly like the cancel
					// key.
					if ( column == 0 && row == 1 )
					{
						if ( this.countDealt() > 0 && this.heldCard == -1 )
						{
							++this.dealCount;
							this.idleTimer = 50;
							if ( this.heldColumn != 1 || this.heldRow != 1 )
							{
								prevColumn = this.cursorColumn;
							}
							this.cursorColumn = 1;
							this.cursorRow = 1;
							if ( this.heldCard != -1 )
							{
								this.heldCard = -1;
							}
							if ( this.heldCard >= 0 && this.stackShifted )
							{
								this.markStack( false, this.heldColumn, this.heldRow );
							}
							else if ( this.stackShifted )
							{
								this.markStack( false, prevColumn, prevRow );
							}
							this.dealNextCard();
						}
						this.advanceFrame();
					}
					// True unless the carried run may land here. A legal tableau drop needs
					// opposite colour groups (suits 0 and 3 against 1 and 2), the held rank one
					// below the cursor's, and the cursor on the last card of a tableau column; a
					// held rank 12 may also land on an empty row 20. With nothing held heldSuit is
					// -1, so this branch is always taken.
					if ( ( ( heldSuit != 0 && heldSuit != 3 || cursorSuit != 1 && cursorSuit != 2 ) && ( heldSuit != 1 && heldSuit != 2 || cursorSuit != 0 && cursorSuit != 3 )
							|| heldRank != cursorRank - 1 || nextRank != -1 || this.cursorRow < 20 ) && ( cursorRank != -1 || this.cursorRow != 20 || heldRank != 12 ) )
					{
						// Foundation drop of a single last card. Example: held 15 (suit 1, rank 2)
						// onto column 4 whose top is 14; an empty foundation has rank -1, so it
						// takes rank 0.
						if ( heldRank == cursorRank + 1 && this.cursorColumn == heldSuit + 3 && this.cursorRow == 1 && this.table[ this.heldColumn ][ this.heldRow + 1 ] == -1 )
						{
							this.table[ this.cursorColumn ][ 1 ] = this.table[ this.heldColumn ][ this.heldRow ];
							this.cardPos[ this.table[ this.cursorColumn ][ this.cursorRow ] ][ 0 ] = this.leftX + this.columnWidth * this.cursorColumn;
							this.cardPos[ this.table[ this.cursorColumn ][ this.cursorRow ] ][ 1 ] = this.topY;
							this.table[ this.heldColumn ][ this.heldRow ] = -1;
							if ( this.heldRow > 20 && this.table[ this.heldColumn ][ this.heldRow - 1 ] >= 100 )
							{
								this.flipColumn = this.heldColumn;
								this.flipRow = this.heldRow - 1;
								this.flipping = true;
								this.mainCanvas.animationTick = 0;
								this.grabAnimating = true;
								this.startSlide( 20, 20, 10 );
							}
							// A card carried from the waste leaves the deck, and the previous deck
							// card fills the waste slot.
							if ( this.heldColumn == 1 && this.heldRow == 1 )
							{
								this.mainCanvas.animationTick = 0;
								this.grabAnimating = true;
								this.deck[ this.deckIndex ] = -1;
								this.deckIndex = this.findPrevCard();
								if ( this.deckIndex >= 0 )
								{
									this.table[ 1 ][ 1 ] = this.deck[ this.deckIndex ];
									this.cardPos[ this.deck[ this.deckIndex ] ][ 0 ] = this.leftX + this.columnWidth;
									this.cardPos[ this.deck[ this.deckIndex ] ][ 1 ] = this.topY;
								}
							}
							this.heldCard = -1;
						}
						else if ( cursorRank != -1
								&& ( this.cursorColumn < 3 || this.cursorRow != 1 || this.foundationPickable && this.cursorColumn >= 3 && this.cursorRow == 1 && cursorRank != 0 ) )
						{
							// Pick-up or put-back. A foundation top may be picked only while
							// foundationPickable holds and its rank is not 0, so the card left
							// behind later is the same suit one rank lower. Pressing on the
							// carried card itself puts it back and moves the cursor to its
							// column's last card.
							if ( this.heldCard != -1 && this.cursorColumn == this.heldColumn && this.cursorRow == this.heldRow )
							{
								if ( this.cursorRow >= 20 )
								{
									int top = 38;
									if ( this.stackShifted )
									{
										this.markStack( false, this.heldColumn, this.heldRow );
									}
									while ( top >= 20 && this.table[ column ][ top ] == -1 )
									{
										--top;
									}
									this.cursorRow = top;
									this.layoutStacks();
								}
								this.heldCard = -1;
								this.heldColumn = -1;
								this.heldRow = -1;
								this.mainCanvas.animationTick = 0;
								this.grabAnimating = true;
								this.advanceFrame();
								return false;
							}
							this.layoutStacks();
							// A new pick-up happens only when heldCard is not positive; the card
							// stays in table until a drop moves it.
							if ( this.heldCard <= 0 )
							{
								this.heldCard = this.table[ this.cursorColumn ][ this.cursorRow ];
								this.heldColumn = this.cursorColumn;
								this.heldRow = this.cursorRow;
							}
						}
					}
					else if ( this.cursorRow >= 20 || this.cursorColumn > 2 && this.cursorRow < 20 && ( this.heldColumn <= 2 || this.heldRow >= 20 ) )
					{
						// Legal drop: the carried card and every card below it move onto the
						// cursor column, and the grab animation starts.
						this.mainCanvas.animationTick = 0;
						this.grabAnimating = true;
						if ( cursorRank != -1 || heldRank == 12 )
						{
							// move the held stack card by card onto the cursor column
							while ( this.table[ this.heldColumn ][ this.heldRow + moved ] != -1 && this.table[ this.heldColumn ][ this.heldRow + moved ] != 0 && cursorRank != 0 )
							{
								// Each card takes the cursor column's x first; the two cases below
								// set its row and y.
								this.heldCard = this.table[ this.heldColumn ][ this.heldRow + moved ];
								this.cardPos[ this.heldCard ][ 0 ] = this.leftX + this.columnWidth * this.cursorColumn;
								// Empty-column case: cards fill rows 20, 21 and on. Example: the
								// third card (moved = 2) gets y = 2 * cardSpacing + card height +
								// 2 * topY.
								if ( this.table[ this.cursorColumn ][ this.cursorRow + moved ] == -1 && this.cursorRow == 20 )
								{
									this.table[ this.cursorColumn ][ this.cursorRow + moved ] = this.heldCard;
									this.cardPos[ this.heldCard ][ 1 ] = moved * this.cardSpacing + this.cardImage.getHeight() + 2 * this.topY;
									this.table[ this.heldColumn ][ this.heldRow + moved ] = -1;
									if ( this.table[ this.heldColumn ][ this.heldRow + moved + 1 ] != -1 )
									{
										++moved;
										continue;
									}
									break;
								}
								// Onto a card: append after the cursor row, then count backs
								// (hidden) and face-up cards (visible) now in the column so y
								// matches layoutStacks. Example: one back and three face-up after
								// placing gives y = 3 + 2 * cardSpacing + card height + 2 * topY.
								this.table[ this.cursorColumn ][ this.cursorRow + 1 + moved ] = this.heldCard;
								int visible = 0;
								int hidden;
								for ( hidden = 0; this.table[ this.cursorColumn ][ hidden + 20 ] >= 100; ++hidden ) { }
								while ( this.table[ this.cursorColumn ][ hidden + 20 + visible ] != -1 )
								{
									++visible;
								}
								this.cardPos[ this.heldCard ][ 1 ] = hidden * 3 + ( visible - 1 ) * this.cardSpacing + this.cardImage.getHeight() + 2 * this.topY;
								this.table[ this.heldColumn ][ this.heldRow + moved ] = -1;
								++moved;
							}
						}
						// In both cases the cursor lands on the last card placed.
						this.cursorRow += moved;
						if ( this.heldCard >= 0 && this.heldColumn == 1 && this.heldRow == 1 )
						{
							this.deck[ this.deckIndex ] = -1;
							this.deckIndex = this.findPrevCard();
							if ( this.deckIndex >= 0 )
							{
								this.table[ 1 ][ 1 ] = this.deck[ this.deckIndex ];
								this.cardPos[ this.deck[ this.deckIndex ] ][ 0 ] = this.leftX + this.columnWidth;
								this.cardPos[ this.deck[ this.deckIndex ] ][ 1 ] = this.topY;
							}
						}
						// A card taken from a foundation leaves the previous id of its suit there,
						// e.g. dropping 16 leaves 15; rank 0 cannot be taken from a foundation, so
						// the id stays within its suit.
						if ( this.heldColumn >= 3 && this.heldRow == 1 )
						{
							this.table[ this.heldColumn ][ 1 ] = this.table[ this.cursorColumn ][ this.cursorRow ] - 1;
						}
						// Uncovering a back in the source column starts its turn.
						if ( this.heldCard >= 0 && this.heldRow > 20 && this.table[ this.heldColumn ][ this.heldRow - 1 ] >= 100 )
						{
							this.flipColumn = this.heldColumn;
							this.flipRow = this.heldRow - 1;
							this.flipping = true;
							this.startSlide( 20, 20, 10 );
						}
						this.heldCard = -1;
					}
					// With nothing carried at the start and a rank-0 card under the cursor outside
					// the foundations, the card just picked up goes straight to its suit's
					// foundation, which must be empty since -1 % 13 + 1 = 0.
					if ( heldRank == -1 && cursorRank == 0 && ( this.cursorRow != 1 || this.cursorColumn < 3 ) )
					{
						// These guards keep both column indexes inside the seven table columns;
						// each prints a console trace.
						if ( this.cursorColumn > 6 )
						{
							this.cursorColumn = 1;
							System.out.println(" -----      ZWIECHA ------------");
						}
						if ( cursorSuit + 3 > 6 )
						{
							System.out.println( " -----      ZWIECHA -  figure " + cursorSuit );
							cursorSuit = 0;
						}
						// Same move as the foundation key: source cleared, a back above turned,
						// the waste refilled or the cursor moved up.
						if ( ( this.cursorRow != 1 || this.cursorColumn < 3 ) && this.table[ this.cursorColumn ][ this.cursorRow ] % 13 == this.table[ cursorSuit + 3 ][ 1 ] % 13 + 1 )
						{
							if ( this.heldColumn == cursorSuit + 3 && this.heldRow == 1 )
							{
								this.cardPos[ this.table[ this.heldColumn ][ this.heldRow ] ][ 0 ] = this.leftX + this.columnWidth * ( cursorSuit + 3 );
								this.cardPos[ this.table[ this.heldColumn ][ this.heldRow ] ][ 1 ] = this.topY;
							}
							this.table[ cursorSuit + 3 ][ 1 ] = this.table[ this.cursorColumn ][ this.cursorRow ];
							this.cardPos[ this.table[ this.cursorColumn ][ this.cursorRow ] ][ 0 ] = this.leftX + this.columnWidth * ( cursorSuit + 3 );
							this.cardPos[ this.table[ this.cursorColumn ][ this.cursorRow ] ][ 1 ] = this.topY;
							this.table[ this.cursorColumn ][ this.cursorRow ] = -1;
							this.heldCard = -1;
							if ( this.cursorRow > 20 && this.table[ this.cursorColumn ][ this.cursorRow - 1 ] >= 100 )
							{
								this.flipColumn = this.cursorColumn;
								this.flipRow = this.cursorRow - 1;
								this.flipping = true;
								this.startSlide( 20, 20, 10 );
							}
							if ( this.cursorColumn == 1 && this.cursorRow == 1 )
							{
								this.deck[ this.deckIndex ] = -1;
								this.deckIndex = this.findPrevCard();
								if ( this.deckIndex >= 0 )
								{
									this.table[ 1 ][ 1 ] = this.deck[ this.deckIndex ];
									this.cardPos[ this.deck[ this.deckIndex ] ][ 0 ] = this.leftX + this.columnWidth;
									this.cardPos[ this.deck[ this.deckIndex ] ][ 1 ] = this.topY;
								}
							}
							else if ( this.cursorRow != 20 && this.cursorRow != 1 )
							{
								--this.cursorRow;
							}
							this.advanceFrame();
							return false;
						}
					}
					this.advanceFrame();
					return false;
				}
				// Moves to the nearest usable column on the left, wrapping from 0 to 6. While
				// cards remain in the deck, table[0][1] is set to 100 for the duration so the
				// row-1 search can stop on the stock slot, and reset to -1 afterwards.
				if ( this.mainCanvas.goLeftKeyPressed || this.mainCanvas.altLeftKeyPressed )
				{
					this.mainCanvas.altLeftKeyPressed = false;
					this.mainCanvas.goLeftKeyPressed = false;

					if (this.countDealt() > 0)
					{
						this.table[ 0 ][ 1 ] = 100;
					}
					this.idleTimer = 50;
					if ( --column < 0 )
					{
						column = 6;
					}
					// In the tableau the cursor goes to the target column's last face-up card, or
					// to row 20 if the column is empty; on the column being carried it goes to the
					// held card instead.
					if ( row >= 20 )
					{
						int top = 38;
						while ( top > 0 && ( this.table[ column ][ top ] < 0 || this.table[ column ][ top ] >= 100 ) )
						{
							--top;
							if ( this.table[ column ][ top ] == -1 && top == 20 )
							{
								this.cursorColumn = column;
								this.cursorRow = top;
								break;
							}
						}
						if ( top > 0 )
						{
							this.cursorColumn = column;
							this.cursorRow = top;
						}
						if ( this.heldCard >= 0 && this.heldRow >= 20 && column == this.heldColumn )
						{
							this.cursorRow = this.heldRow;
						}
					}
					else
					{
						// In row 1 it scans left for an occupied slot and, finding none, wraps
						// from column 6. Example: from the foundation in column 3 with an empty
						// waste it stops on the stock slot in column 0.
						for ( ; column >= 0; --column )
						{
							if ( this.table[ column ][ row ] != -1 )
							{
								this.cursorColumn = column;
								break;
							}
						}
						if ( this.cursorColumn != column )
						{
							for ( int other = 6; other >= 0; --other )
							{
								if ( this.table[ other ][ row ] != -1 )
								{
									this.cursorColumn = other;
									break;
								}
							}
						}
					}
					if ( this.countDealt() > 0 )
					{
						this.table[ 0 ][ 1 ] = -1;
					}
					// Both branches undo the shift at the cursor cell held before the move.
					if ( this.heldCard >= 0 && this.stackShifted )
					{
						this.markStack( false, prevColumn, prevRow );
					}
					else if ( this.stackShifted )
					{
						this.markStack( false, prevColumn, prevRow );
					}
					this.markStack( true, this.cursorColumn, this.cursorRow );
					this.advanceFrame();
					return false;
				}
				// Mirror of the left key, scanning rightward and wrapping from 6 to 0.
				if ( this.mainCanvas.goRightKeyPressed || this.mainCanvas.altRightKeyPressed )
				{
					this.mainCanvas.altRightKeyPressed = false;
					this.mainCanvas.goRightKeyPressed = false;

					if (this.countDealt() > 0)
					{
						this.table[ 0 ][ 1 ] = 100;
					}
					this.idleTimer = 50;
					if ( ++column > 6 )
					{
						column = 0;
					}
					if ( row >= 20 )
					{
						int top = 38;
						while ( top > 0 && ( this.table[ column ][ top ] < 0 || this.table[ column ][ top ] >= 100 ) )
						{
							--top;
							if ( this.table[ column ][ top ] == -1 && top == 20 )
							{
								this.cursorColumn = column;
								this.cursorRow = top;
								break;
							}
						}
						if ( top > 0 )
						{
							this.cursorColumn = column;
							this.cursorRow = top;
						}
						if ( this.heldCard >= 0 && this.heldRow >= 20 && column == this.heldColumn )
						{
							this.cursorRow = this.heldRow;
						}
					}
					else
					{
						for ( ; column <= 6; ++column )
						{
							if ( this.table[ column ][ row ] != -1 )
							{
								this.cursorColumn = column;
								break;
							}
						}
						if ( this.cursorColumn != column )
						{
							for ( int other = 0; other <= 6; ++other )
							{
								if ( this.table[ other ][ row ] != -1 )
								{
									this.cursorColumn = other;
									break;
								}
							}
						}
					}
					if ( this.countDealt() > 0 )
					{
						this.table[ 0 ][ 1 ] = -1;
					}
					if ( this.heldCard >= 0 && this.stackShifted )
					{
						this.markStack( false, prevColumn, prevRow );
					}
					else if ( this.stackShifted )
					{
						this.markStack( false, prevColumn, prevRow );
					}
					this.markStack( true, this.cursorColumn, this.cursorRow );
					this.advanceFrame();
					return false;
				}
				// Moves up one face-up card; from row 1 it wraps down into the tableau. From the
				// first face-up card, from row 20, or while carrying in the tableau, it jumps to
				// the column's row-1 slot, or to the waste for the first three columns.
				if ( this.mainCanvas.goUpKeyPressed || this.mainCanvas.altUpKeyPressed )
				{
					this.mainCanvas.altUpKeyPressed = false;
					this.mainCanvas.goUpKeyPressed = false;
					this.idleTimer = 50;
					if ( row != 20 && this.table[ column ][ row - 1 ] < 100 && ( row < 20 || this.heldCard < 0 ) )
					{
						// From row 1: back to the carried card if it is in this column, else to
						// the last face-up card, or row 20 when there is none.
						if ( row == 1 )
						{
							if ( this.heldCard >= 0 && this.heldColumn == column && this.heldRow >= 20 )
							{
								this.cursorRow = this.heldRow;
							}
							else
							{
								int top = 38;
								while ( top >= 20 && ( this.table[ column ][ top ] < 0 || this.table[ column ][ top ] >= 100 ) )
								{
									--top;
								}
								if ( top < 20 ) {
									this.cursorRow = 20;
								}
								else {
									this.cursorRow = top;
								}
							}
						}
						else if ( this.table[ column ][ row - 1 ] >= 0 && this.heldCard == -1 )
						{
							--this.cursorRow;
						}
					}
					else
					{
						// The stock counts as an occupied row-1 slot during this jump while cards
						// remain.
						if (this.countDealt() > 0 )
						{
							this.table[ 0 ][ 1 ] = 100;
						}
						if ( this.table[ column ][ 1 ] >= 0 )
						{
							this.cursorRow = 1;
						}
						else if ( column < 3 && this.table[ 1 ][ 1 ] >= 0 )
						{
							this.cursorColumn = 1;
							this.cursorRow = 1;
						}
						else
						{
							int top = 38;
							while ( top >= 20 && ( this.table[ column ][ top ] < 0 || this.table[ column ][ top ] >= 100 ) )
							{
								--top;
							}
							// top is 19 only when no face-up card was found, which leaves the row
							// unchanged.
							if ( top != 19 )
							{
								this.cursorRow = top;
							}
							if ( this.heldCard >= 0 && this.heldColumn == column && this.heldRow >= 20 )
							{
								this.cursorRow = this.heldRow;
							}
						}
					}

					if( this.countDealt() > 0) {
						this.table[ 0 ][ 1 ] = -1;
					}
					if ( this.stackShifted )
					{
						this.markStack( false, prevColumn, prevRow );
					}
					this.markStack( true, this.cursorColumn, this.cursorRow );
					this.advanceFrame();
					return false;
				}
				// Down walks the face-up cards of a column; from row 1 it enters the tableau, and
				// past the last card it wraps to an occupied row-1 slot, column 2 excepted.
				if ( this.mainCanvas.goDownKeyPressed || this.mainCanvas.altDownKeyPressed )
				{
					this.mainCanvas.altDownKeyPressed = false;
					this.mainCanvas.goDownKeyPressed = false;
					this.idleTimer = 50;

					if ( this.countDealt() > 0 )
					{
						this.table[ 0 ][ 1 ] = 100;
					}
					// Not carrying: enter at the first face-up card.
					if ( row == 1 && this.heldCard == -1 )
					{
						int first = 20;
						while ( first < 38 && this.table[ column ][ first ] >= 100 )
						{
							++first;
						}
						this.cursorRow = first;
					}
					else if ( row == 1 && this.heldCard >= 0 )
					{
						// Carrying: enter at the last face-up card, at row 20 for an empty column,
						// or at the held card when it is in this column.
						int top = 38;
						while ( top >= 20 && ( this.table[ column ][ top ] < 0 || this.table[ column ][ top ] >= 100 ) )
						{
							--top;
						}
						if ( top < 20 )
						{
							this.cursorRow = 20;
						}
						else
						{
							this.cursorRow = top;
						}
						if ( this.heldColumn == column && this.heldRow >= 20 && this.heldCard >= 0 )
						{
							this.cursorRow = this.heldRow;
						}
					}
					else if ( this.heldCard >= 0 && this.heldColumn == column && this.heldRow == row )
					{
						// On the carried card itself, Down goes to the row-1 slot when there is
						// one.
						if ( this.table[ column ][ 1 ] >= 0 && column != 2 )
						{
							this.cursorRow = 1;
						}
						else if ( this.heldCard == -1 )
						{
							int first = 20;
							while ( first < 38 && this.table[ column ][ first ] >= 100 )
							{
								++first;
							}
							this.cursorRow = first;
						}
					}
					else if ( this.table[ column ][ row + 1 ] >= 0 && this.heldCard == -1 )
					{
						++this.cursorRow;
					}
					else if ( this.table[ column ][ 1 ] >= 0 && column != 2 )
					{
						// From the last card of a column, wrap to its occupied row-1 slot.
						this.cursorRow = 1;
					}
					else if ( this.heldCard == -1 )
					{
						int first = 20;
						while ( first < 38 && this.table[ column ][ first ] >= 100 )
						{
							++first;
						}
						this.cursorRow = first;
					}

					if( this.countDealt() > 0) {
						this.table[ 0 ][ 1 ] = -1;
					}
					if ( this.stackShifted )
					{
						this.markStack( false, prevColumn, prevRow );
					}
					this.markStack( true, this.cursorColumn, this.cursorRow );
					this.advanceFrame();
					return false;
				}
			}
			this.advanceFrame();
			return true;
		}
		// Win screen: confirm stops the particles and sets endGame, so the next call enters the
		// reward state.
		if ( this.state == 1 ) {
			if ( this.mainCanvas.enterKeyPressed || this.mainCanvas.altFireKeyPressed )
			{
				this.mainCanvas.altFireKeyPressed = false;
				this.mainCanvas.enterKeyPressed = false;
				this.showStarFx = false;
				this.starFx = null;

				this.endGame = true;
			}
		}
		else if ( this.state == 2 ) {
			// Lost screen: confirm frees the images and returns to the menu.
			if ( this.mainCanvas.enterKeyPressed || this.mainCanvas.altFireKeyPressed ) {
				this.mainCanvas.altFireKeyPressed = false;
				this.mainCanvas.enterKeyPressed = false;
				this.releaseImages();
				this.mainCanvas.setScreen(MainCanvas.MENU_SCREEN);
			}
		}
		else if ( this.state == 48 && ( this.mainCanvas.enterKeyPressed || this.mainCanvas.altFireKeyPressed ) )
		{
			// Leaving the reward screen stores records[5] = 1 and the picture counter, then starts
			// a new game screen, or returns to the menu after the last picture.
			this.mainCanvas.altFireKeyPressed = false;
			this.mainCanvas.enterKeyPressed = false;
			this.endGame = false;
			this.mainCanvas.records[5] = 1;
			this.mainCanvas.records[12] = this.imageIndex;
			this.mainCanvas.refreshRecords();
			this.rewardImage = null;

			if (!this.maxLevelReached) {
				this.releaseImages();
				this.mainCanvas.setScreen(MainCanvas.GAME_SCREEN);
			}
			else {
				this.maxLevelReached = false;
				this.releaseImages();
				this.mainCanvas.setScreen(MainCanvas.MENU_SCREEN);
			}
		}
		return true;
	}

	/**
	 * Per-frame step after input: relays out the tableau, advances the draw timer, glides or bobs
	 * the hand, steps the slide and drives the card turn. While a card is turning the slide is
	 * stepped twice in one frame.
	 */
	private void advanceFrame() { // timers and animations

		this.layoutStacks();

		if ( this.flipAnimating ) {
			// Eight frames of 500 reach 4000 and end the timer.
			this.flipTimer += 500;

			if ( this.flipTimer >= 4000 )
			{
				this.flipTimer = 0;
				this.flipAnimating = false;
			}
		}

		if ( this.handMoving == 1 ){
			// Each glide frame adds one fifth of the distance set in paint, so five steps reach
			// the target.
			this.handX += this.handDx;
			this.handY += this.handDy;

			--this.handSteps;

			if( this.handSteps <= 0 ) {
				this.handMoving = 0;
			}
		}

		else if ( this.handMoving == 0 ) {
			// Idle: the hand bobs and the idle counter runs down.
			if ( this.bobCounter >= 20 ) {
				this.bobDirection = -this.bobDirection;
				this.bobCounter = 0;
			}

			this.bobOffset += this.bobDirection;
			this.bobCounter += 1;
			--this.idleTimer;

			if( this.idleTimer <= 0 ) {
				this.idleFrame += 2;

				if (this.idleFrame >= 47) {
					this.idleFrame = 0;
				}
			}
		}

		this.stepSlide();

		if ( this.flipping && this.flipColumn >= 0 && this.flipRow >= 0  ) {
			// At step 0 the card is edge-on, so its value loses the +100 here; a tableau card also
			// starts sliding back.
			if ( this.flipStep == 0 ) {
				if ( this.table[ this.flipColumn ][ this.flipRow ] >= 100 ) {
					this.table[ this.flipColumn ][ this.flipRow ] -= 100;
				}
				if ( this.flipRow >= 20 ) {
					this.startSlide( -20, -20, 10 );
				}
			}

			this.flipCard = this.table[ this.flipColumn ][ this.flipRow ];
			if ( this.table[ this.flipColumn ][ this.flipRow ] >= 100 ) {
				this.flipCard = this.table[ this.flipColumn ][ this.flipRow ] - 100;
			}

			this.flipX = this.cardPos[ this.flipCard ][ 0 ];
			this.flipY = this.cardPos[ this.flipCard ][ 1 ];
			this.flipDivisor = 4;

			// Drawn half-width scaled by |flipStep| / 4. Example: a 40-pixel cardImage has a
			// quarter of 10: step 4 gives 10, step 2 gives 5, step 0 gives 0, step -3 gives 7.
			this.flipHalfWidth = 10 * Math.abs( this.flipStep ) * ( this.cardImage.getWidth() >> 2 ) / this.flipDivisor / 10;
			// The box is centred on the card (flipX plus a quarter of cardImage width), moved by
			// the slide and offsetY, and 2 * half-width - 2 wide.
			this.clipX = this.flipX + this.cardImage.getWidth() / 4 - this.flipHalfWidth + 2 + ( this.slideX >> 5 );
			this.clipY = this.flipY + ( this.slideY >> 5 ) + this.offsetY;
			this.clipWidth = 2 * this.flipHalfWidth - 2;
			this.clipHeight = this.cardImage.getHeight();

			// The turn ends after step -3 and flipStep returns to 4 for the next one; a draw turn
			// also puts the hand back at its rest point near column 2 and the cursor on the waste.
			if ( this.flipStep <= -3 ) {
				this.flipStep = 4;
				this.flipping = false;
				if ( this.flipAnimating ) {
					this.handX = this.leftX + 2 * this.columnWidth + this.cardImage.getWidth() * 3 / 8 << 3;
					this.handY = this.topY + this.cardImage.getHeight() * 3 / 6 << 3;
					this.cursorColumn = 1;
					this.cursorRow = 1;
				}
				this.showFlip = false;
				this.flipAnimating = false;

				// A turned waste card ends at the waste x, and table[1][1] takes the plain deck id
				// without the +100.
				if ( this.flipColumn == 1 && this.flipRow == 1 ) {
					this.cardPos[ this.table[ 1 ][ 1 ] ][ 0 ] = this.leftX + this.columnWidth;
					this.table[ 1 ][ 1 ] = this.deck[ this.deckIndex ];
				}

				this.flipColumn = -1;
				this.flipRow = -1;
			}
			else {
				--this.flipStep;
			}
			this.stepSlide();
		}
	}

	/**
	 * Converts a pixel distance into a per-step amount in 1/32 pixels, e.g. 20 over 10 steps gives
	 * 640 / 10 = 64 per step; slideX and slideY keep their current values.
	 */
	private void startSlide( int targetX, int targetY, int duration ) {

		this.slideStepX = ( targetX << 5 ) / duration;
		this.slideStepY = ( targetY << 5 ) / duration;

		this.slideSteps = duration;
		this.slideActive = 1;
	}

	/**
	 * After the last step the offsets snap to zero rather than staying at the target, so the card
	 * ends at its layout position.
	 */
	private void stepSlide() {
		if ( this.slideActive == 1 ) {

			this.slideX += this.slideStepX;

			this.slideY += this.slideStepY;

			--this.slideSteps;

			if ( this.slideSteps <= 0 ) {
				this.slideX = 0;
				this.slideY = 0;
				this.slideActive = 0;
			}
		}
	}

	/**
	 * Shifts every card below row in column by 7 pixels, down for true and up for false, so the
	 * cursor card shows in full. stackShifted and shiftedColumn change only when a card moves;
	 * with nothing below, shiftedColumn is -1 and stackShifted keeps its value. Exceptions, such
	 * as stepping past row 38, end the walk silently.
	 */
	private void markStack( boolean shiftDown, int column, int row )
	{
		this.shiftCount = 1;
		try
		{
			this.shiftedColumn = -1;
			while ( this.table[ column ][ row + this.shiftCount ] != -1 )
			{
				if ( shiftDown )
				{
					this.cardPos[ this.table[ column ][ row + this.shiftCount ] ][ 1 ] += 7;
				}
				else
				{
					this.cardPos[ this.table[ column ][ row + this.shiftCount ] ][ 1 ] -= 7;
				}
				++this.shiftCount;
				this.stackShifted = shiftDown;
				this.shiftedColumn = column;
			}
		}
		catch ( Exception ex ){}
	}

	/**
	 * Rebuilds the x and y of every face-up tableau card from table; backs keep the positions set
	 * during the deal.
	 */
	private void layoutStacks()
	{
		// shrink the card spacing while a column runs past the bottom of the screen
		int column = 0;
		// At most one column affects the spacing per call: the first whose last face-up card
		// crosses screenHeight - footerHeight lowers cardSpacing by one, unless it is the shifted
		// column, and the scan stops there.
		while ( column < 7 )
		{
			int stackTop;
			for ( stackTop = 38; stackTop >= 20 && this.table[ column ][ stackTop ] < 0; --stackTop ) { }
			if ( this.table[ column ][ stackTop ] >= 100 || this.table[ column ][ stackTop ] < 0
					|| this.cardPos[ this.table[ column ][ stackTop ] ][ 1 ] + this.cardImage.getHeight() <= this.screenHeight - this.footerHeight )
			{
				++column;
				continue;
			}
			if ( this.shiftedColumn != column )
			{
				--this.cardSpacing;
			}
			break;
		}
		if ( this.cardSpacing <= 1 )
		{
			this.cardSpacing = 2;
		}
		// A face-up card's y is hidden * 3 + visible * cardSpacing + card height + 2 * topY,
		// counting the backs and face-up cards above it. Example: backs at rows 20-21 and the card
		// at row 23 with spacing 10, height 40, topY 8: 6 + 10 + 40 + 16 = 72.
		for ( int k = 0; k < 7; ++k )
		{
			int stackRow = 20;
			while ( this.table[ k ][ stackRow ] != -1 )
			{
				if ( this.table[ k ][ stackRow ] >= 100 )
				{
					++stackRow;
					continue;
				}
				int visible = 0;
				int hidden;
				for ( hidden = 0; this.table[ k ][ hidden + 20 ] >= 100 && hidden + 20 < stackRow; ++hidden ) { }
				while ( this.table[ k ][ hidden + 20 + visible ] != -1 && hidden + 20 + visible < stackRow )
				{
					++visible;
				}
				this.cardPos[ this.table[ k ][ hidden + 20 + visible ] ][ 0 ] = this.leftX + this.columnWidth * k;
				this.cardPos[ this.table[ k ][ hidden + 20 + visible ] ][ 1 ] = hidden * 3 + visible * this.cardSpacing + this.cardImage.getHeight() + 2 * this.topY;
				++stackRow;
			}
		}
		// The layout overwrote the 7-pixel shift, so it is reapplied at the cursor.
		if ( this.stackShifted )
		{
			this.markStack( true, this.cursorColumn, this.cursorRow );
		}
	}

	/**
	 * Draws in layers: waste and foundations, tableau, the carried run, the stock, the turning
	 * card, the hand, particles, and last the message for the current state. While dealPhase is 2
	 * it also deals one tableau row per call.
	 */
	public final void paint(Graphics graphics)
	{

		this.mainCanvas.drawBackdrop(graphics, "", true);

		if ( this.dealPhase == 2)
		{
			// Dealing row r (dealColumn) puts one back from the end of deck into each column from
			// 6 down to r, then turns column r's card face-up. Seven calls deal 7 + 6 + ... + 1 =
			// 28 cards; row 26 of column 6 filling ends the deal.
			for ( int column = 6; column >= this.dealColumn; --column )
			{
				this.table[ column ][ this.dealColumn + 20 ] = this.deck[ this.deckSize - 1 ] + 100;
				this.cardPos[ this.deck[ this.deckSize - 1 ] ][ 0 ] = this.leftX + this.columnWidth * column;
				this.cardPos[ this.deck[ this.deckSize - 1 ] ][ 1 ] = this.dealColumn * 3 + this.cardImage.getHeight() + 2 * this.topY;
				this.deck[ this.deckSize - 1 ] = -1;
				--this.deckSize;
			}
			this.table[ this.dealColumn ][ this.dealColumn + 20 ] -= 100;
			++this.dealColumn;
			if ( this.table[ 6 ][ 26 ] != -1 )
			{
				this.dealPhase = 0;
			}
		}
		else if ( this.heldCard == -1 )
		{
			this.layoutStacks();
		}
		this.drawingUnderFlip = false;
		final int prevCard = this.findPrevCard();
		// During a waste turn the card beneath is drawn first, so it shows round the narrowing
		// card.
		if ( this.flipColumn == 1 && this.flipRow == 1 && prevCard != -1 )
		{
			this.drawCard(graphics, this.leftX + this.columnWidth, this.topY + this.offsetY, this.deck[ prevCard ]);
			this.drawingUnderFlip = true;
		}
		// A card carried from the waste is drawn in the hand, so the slot shows the previous deck
		// card.
		if ( this.deckIndex >= 0 && this.deck[ this.deckIndex ] >= 0 && this.heldCard >= 0 && this.heldColumn == 1 && this.heldRow == 1 )
		{
			if ( prevCard >= 0 )
			{
				this.drawCard(graphics, this.leftX + this.columnWidth, this.topY + this.offsetY, this.deck[ prevCard ]);
			}
		}
		else if ( this.deckIndex >= 0 && this.deck[ this.deckIndex ] >= 0 && ( this.heldCard < 0 || this.heldColumn != 1 || this.heldRow != 1 ) )
		{
			if ( this.deckHasCards )
			{
				this.drawCard(graphics, this.cardPos[this.deck[this.deckIndex]][0], this.cardPos[this.deck[this.deckIndex]][1] + this.offsetY, this.deck[this.deckIndex] );
			}
			else if ( this.flipTimer < 1)
			{
				this.drawCard(graphics, this.cardPos[this.deck[this.deckIndex]][0], this.cardPos[this.deck[this.deckIndex]][1] + this.offsetY, this.deck[this.deckIndex] );
			}
		}
		// Each foundation column shows its own quarter of foundationImage: the image moves left by
		// n quarters for the n-th slot while the clip stays one quarter wide.
		if ( this.foundationImage != null)
		{
			graphics.setClip( this.leftX + this.columnWidth * 3, this.topY + this.offsetY, this.foundationImage.getWidth() / 4, this.foundationImage.getHeight() );
			graphics.drawImage( this.foundationImage, this.leftX + this.columnWidth * 3, this.topY + this.offsetY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip( this.leftX + ( this.columnWidth << 2 ), this.topY + this.offsetY, this.foundationImage.getWidth() / 4, this.foundationImage.getHeight() );
			graphics.drawImage( this.foundationImage, this.leftX + ( this.columnWidth << 2 ) - this.foundationImage.getWidth() / 4, this.topY + this.offsetY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip( this.leftX + this.columnWidth * 5, this.topY + this.offsetY, this.foundationImage.getWidth() / 4, this.foundationImage.getHeight() );
			graphics.drawImage( this.foundationImage, this.leftX + this.columnWidth * 5 - 2 * this.foundationImage.getWidth() / 4, this.topY + this.offsetY, Graphics.TOP | Graphics.LEFT);
			graphics.setClip( this.leftX + this.columnWidth * 6, this.topY + this.offsetY, this.foundationImage.getWidth() / 4, this.foundationImage.getHeight() );
			graphics.drawImage( this.foundationImage, this.leftX + this.columnWidth * 6 - 3 * this.foundationImage.getWidth() / 4, this.topY + this.offsetY, Graphics.TOP | Graphics.LEFT);
		}
		if ( this.table[ 3 ][ 1 ] >= 0 )
		{
			this.drawCard(graphics, this.cardPos[this.table[3][1]][0], this.cardPos[this.table[3][1]][1] + this.offsetY, this.table[3][1]);
		}
		if ( this.table[ 4 ][ 1 ] >= 0 )
		{
			this.drawCard(graphics, this.cardPos[this.table[4][1]][0], this.cardPos[this.table[4][1]][1] + this.offsetY, this.table[4][1]);
		}
		if ( this.table[ 5 ][ 1 ] >= 0 )
		{
			this.drawCard(graphics, this.cardPos[this.table[5][1]][0], this.cardPos[this.table[5][1]][1] + this.offsetY, this.table[5][1]);
		}
		if ( this.table[ 6 ][ 1 ] >= 0 )
		{
			this.drawCard(graphics, this.cardPos[this.table[6][1]][0], this.cardPos[this.table[6][1]][1] + this.offsetY, this.table[6][1]);
		}
		// While a foundation top is carried, the card one id lower is drawn over it as what would
		// remain.
		if ( this.heldCard >= 0 && this.heldRow == 1 && this.heldColumn >= 3 && this.table[ this.heldColumn ][ 1 ] > 0 )
		{
			this.drawCard(graphics, this.cardPos[this.table[this.heldColumn][1]][0], this.cardPos[this.table[this.heldColumn][1]][1] + this.offsetY, this.table[this.heldColumn][1] - 1);
		}
		// Skips the turning cell, which is drawn later, and the carried run from heldRow down in
		// heldColumn, which drawStacks draws in the hand; cards below the cursor in the cursor
		// column are also skipped while carrying, and a run taken from row 1 hides nothing.
		for ( int column = 0; column < 7; ++column )
		{
			for ( int row = 20; row < 39; ++row )
			{
				final int card = this.table[ column ][ row ];
				int index;
				if ((index = this.table[ column ][ row ]) >= 100 ) {
					index -= 100;
				}
				if ( ( this.flipColumn != column || this.flipRow != row ) && this.table[ column ][ row ] != -1
						&& ( this.heldRow == 1
						|| ( this.heldCard < 0 || this.cursorColumn != column || row <= this.cursorRow || this.cursorRow < 20 )
						&& ( this.heldCard < 0 || this.heldColumn != column || row < this.heldRow ) ) )
				{
					this.drawCard(graphics, this.cardPos[index][0], this.cardPos[index][1] + this.offsetY, card);
				}
			}
		}
		this.drawStacks(graphics);

		// The stock shows a back while cards remain after deckIndex.
		if ( this.deckHasCards )
		{
			this.drawCard(graphics, this.leftX, this.topY + this.offsetY, 100);
		}
		else if ( this.countDealt() > 0 && this.flipping )
		{
			graphics.setClip(this.leftX, this.topY, this.cardImage.getWidth() / 2, this.cardImage.getHeight());
			graphics.setColor(this.mainCanvas.deckColor);
			if ( this.emptyDeckImage != null)
			{
				graphics.drawImage( this.emptyDeckImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
		// The turning card is drawn clipped to the narrowing box, then 2-pixel strips of cardImage
		// are drawn at the box's left and right edges, taken from the face or the back half to
		// match the side showing.
		if ( this.flipping )
		{
			final int column = this.flipColumn;
			final int row = this.flipRow;
			this.clipToFlip = true;

			this.drawCard( graphics, this.flipX + ( this.slideX >> 5), this.flipY + ( this.slideY >> 5 ) + this.offsetY, this.table[ column ][ row ]);

			this.clipToFlip = false;
			graphics.setClip(this.flipX + ( this.cardImage.getWidth() >> 2 ) - this.flipHalfWidth + ( this.slideX >> 5 ), this.flipY + ( this.slideY >> 5 ) + this.offsetY, 2, this.cardImage.getHeight());
			if ( this.table[ column ][ row ] < 100 && this.table[ column ][ row ] >= 0 )
			{
				graphics.drawImage( this.cardImage, this.flipX + ( this.cardImage.getWidth() >> 2 ) - this.flipHalfWidth - ( this.cardImage.getWidth() >> 1 ) + ( this.slideX >> 5 ), this.flipY + ( this.slideY >> 5 ) + this.offsetY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				graphics.drawImage( this.cardImage, this.flipX + ( this.cardImage.getWidth() >> 2 ) - this.flipHalfWidth + ( this.slideX >> 5 ), this.flipY + ( this.slideY >> 5 ) + this.offsetY, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(this.flipX + ( this.cardImage.getWidth() >> 2 ) + this.flipHalfWidth + ( this.slideX >> 5 ), this.flipY + ( this.slideY >> 5 ) + this.offsetY, 2, this.cardImage.getHeight());
			if ( this.table[ column ][ row ] < 100 && this.table[ column ][ row ] >= 0 )
			{
				graphics.drawImage( this.cardImage, this.flipX + ( this.cardImage.getWidth() >> 2 ) + this.flipHalfWidth - this.cardImage.getWidth() + 2 + ( this.slideX >> 5 ), this.flipY + ( this.slideY >> 5 ) + this.offsetY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				graphics.drawImage( this.cardImage, this.flipX + ( this.cardImage.getWidth() >> 2 ) + this.flipHalfWidth - ( this.cardImage.getWidth() >> 1 ) + 2 + ( this.slideX >> 5 ), this.flipY + ( this.slideY >> 5 ) + this.offsetY, Graphics.TOP | Graphics.LEFT);
			}
			// flipImage holds four frames stacked vertically; flipTimer >> 10 picks one, e.g. 2500
			// >> 10 = 2 shows the third frame.
			if(this.showFlip && this.flipImage != null) {
				graphics.setClip(this.leftX + this.cardImage.getWidth() / 8 + ( this.slideX >> 5 ), this.topY + ( this.cardImage.getHeight() << 1 ) / 6 + this.offsetY, this.flipImage.getWidth(), this.flipImage.getHeight() >> 2 );
				graphics.drawImage( this.flipImage, this.leftX + this.cardImage.getWidth() / 8 + ( this.slideX >> 5 ), this.topY + ( this.cardImage.getHeight() << 1 ) / 6 - ( this.flipTimer >> 10 ) * this.flipImage.getHeight() / 4 + this.offsetY, Graphics.TOP | Graphics.LEFT );
			}
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		}
		int handOffsetY = 0;
		if ( this.screenHeight <= 160 )
		{
			handOffsetY = 10;
		}
		try
		{
			// Hand target: an empty cursor cell uses its column x and the row-20 or row-1 y;
			// otherwise the cursor card's position.
			if ( this.table[ this.cursorColumn ][ this.cursorRow ] == -1 ) {
				this.targetX = this.leftX + this.columnWidth * this.cursorColumn;
				if ( this.cursorRow == 20 ) {
					this.targetY = this.cardImage.getHeight() + ( this.topY << 1 );
				}
				if ( this.cursorRow == 1 ) {
					this.targetY = this.topY;
				}
			}
			else {
				this.targetX = this.cardPos[ this.table[ this.cursorColumn ][ this.cursorRow ] ][ 0 ];
				this.targetY = this.cardPos[ this.table[ this.cursorColumn ][ this.cursorRow ] ][ 1 ];
			}
			if ( this.heldCard >= 0 && this.table[ this.heldColumn ][ this.heldRow ] == -1 ) {
				if ( this.cursorRow == 20 ) {
					this.cardImage.getHeight();
				}
				if ( this.cursorRow == 1 ) {
				}
			}
			else if ( this.heldCard >= 0 ) {
				// While carrying, the landing point computed by drawStacks replaces the cursor
				// target.
				this.targetX = this.heldTargetX;
				this.targetY = this.heldTargetY;
			}
			// Targets are kept in eighths of a pixel like handX; + binds before << 3, so the whole
			// sum is scaled.
			final int destX = this.targetX + this.cardImage.getWidth() * 3 / 8 << 3;
			final int destY = ( this.targetY + this.cardImage.getHeight() * 5 / 6 << 3 ) + handOffsetY;
			// start moving the hand towards the cursor when it is too far away
			if ( this.handX > destX + 8 || this.handX < destX - 8 || this.handY > destY + 8 || this.handY < destY - 8 )
			{
				// Further than one pixel (8 units) away, the hand covers the distance in five
				// frames of one fifth each. Example: handX 800 and destX 1000 give handDx 40,
				// reaching 1000 after five frames.
				this.handDx = ( destX - this.handX ) / 5;
				this.handDy = ( destY - this.handY ) / 5;
				if ( this.handSteps != 0 )
				{
					this.handDx <<= 1;
					this.handDy <<= 1;
					this.handSteps = 3;
				}
				this.handSteps = 5;
				this.handMoving = 1;
			}
			if ( this.heldCard >= 0 )
			{
				// The carried cards' highlight colour darkens by 0x3333 per unit of |blinkPhase|.
				graphics.setColor(this.mainCanvas.whiteColor - 0x3333 * Math.abs( this.blinkPhase ) );
			}
		}
		catch ( Exception ex ) {}
		// blinkPhase cycles 4, 3, ..., -5 and then back to 4.
		if ( this.blinkPhase < -4 )
		{
			this.blinkPhase = 5;
		}
		--this.blinkPhase;
		// The hand is hidden while the draw animation overlay shows.
		if ( !this.showFlip )
		{
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

			if ( !this.grabAnimating )
			{
				if ( this.handPose == 0 )
				{
					graphics.drawImage( this.handImage, ( this.handX >> 3 ) - this.handImage.getWidth() / 2, ( this.handY >> 3 ) - (this.handImage.getHeight() >> 2) + ( this.bobOffset >> 3 ) + this.offsetY, Graphics.TOP | Graphics.LEFT );
				}
				// The carried cards are drawn again between the back and the front of the hand, so
				// the fingers overlap them.
				if ( this.handPose == 1 )
				{
					graphics.setClip( ( this.handX >> 3 ) - ( this.cardImage.getWidth() >> 2 ) - ( ( this.rankImage.getHeight() < 140 ) ? 5 : 0 ), ( this.handY >> 3 ) - this.handBackImage.getHeight() / 4 + ( this.bobOffset >> 3 ) + this.offsetY, this.handBackImage.getWidth() >> 1, this.handBackImage.getHeight() );
					graphics.drawImage( this.handBackImage, ( this.handX >> 3 ) - ( this.cardImage.getWidth() >> 2 ) - ( ( this.rankImage.getHeight() < 140 ) ? 5 : 0 ), ( this.handY >> 3 ) - this.handBackImage.getHeight() / 4 + ( this.bobOffset >> 3 ) + this.offsetY, Graphics.TOP | Graphics.LEFT );
					this.drawStacks(graphics);
					graphics.setClip((this.handX >> 3) - (this.cardImage.getWidth() >> 2) - ((this.rankImage.getHeight() < 140) ? 5 : 0), (this.handY >> 3) - this.handFrontImage.getHeight() / 6 + (this.bobOffset >> 3) + this.offsetY, this.handFrontImage.getWidth() / 3, this.handFrontImage.getHeight());
					graphics.drawImage(this.handFrontImage, (this.handX >> 3) - (this.cardImage.getWidth() >> 2) - ((this.rankImage.getHeight() < 140) ? 5 : 0), (this.handY >> 3) - this.handBackImage.getHeight() / 6 + (this.bobOffset >> 3) + this.offsetY, Graphics.TOP | Graphics.LEFT );
				}
			}
			else if ( this.mainCanvas.animationTick < 9 )
			{
				// Grab animation for animationTick 0..8: tick 0 moves the hand up and left once,
				// and from tick 7 the flag clears so input resumes; the cursor card is drawn
				// between the two hand layers.
				if ( this.mainCanvas.animationTick == 0 )
				{
					this.handX -= this.cardImage.getWidth() / 4;
					this.handY -= 3 * this.cardImage.getHeight() / 4;
				}
				if ( this.mainCanvas.animationTick > 6 )
				{
					this.grabAnimating = false;
				}
				graphics.setClip( ( this.handX >> 3 ) - ( this.cardImage.getWidth() >> 2 ), ( this.handY >> 3 ) - this.handBackImage.getHeight() / 4 + ( this.bobOffset >> 3 ) + this.offsetY, this.handBackImage.getWidth() >> 1, this.handBackImage.getHeight() );
				graphics.drawImage( this.handBackImage, ( this.handX >> 3 ) - ( this.cardImage.getWidth() >> 2 ) - ( this.handBackImage.getWidth() >> 1 ), ( this.handY >> 3 ) - this.handBackImage.getHeight() / 4 + ( this.bobOffset >> 3 ) + this.offsetY, Graphics.TOP | Graphics.LEFT );
				this.drawCard(graphics, this.cardPos[this.table[this.cursorColumn][this.cursorRow]][0], this.cardPos[this.table[this.cursorColumn][this.cursorRow]][1] + this.offsetY, this.table[this.cursorColumn][this.cursorRow]);
				graphics.setClip( ( this.handX >> 3 ) - ( this.cardImage.getWidth() >> 2 ), ( this.handY >> 3 ) - this.handFrontImage.getHeight() / 6 + ( this.bobOffset >> 3 ) + this.offsetY - this.handFrontImage.getHeight() / 5, this.handFrontImage.getWidth() / 3, this.handFrontImage.getHeight() );
				graphics.drawImage( this.handFrontImage, ( this.handX >> 3 ) - ( this.cardImage.getWidth() >> 2 ) - 2 * this.handFrontImage.getWidth() / 3, ( this.handY >> 3 ) - this.handBackImage.getHeight() / 6 + ( this.bobOffset >> 3 ) + this.offsetY - this.handFrontImage.getHeight() / 5, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				this.grabAnimating = false;
			}
		}
		// Particles are both drawn and advanced here, in paint.
		if ( this.showStarFx && this.starFx != null) {
			final ParticleSystem particleSystem = this.starFx;
			for ( int index = 0; index < particleSystem.count; ++index )
			{
				if ( particleSystem.particles[ index ] != null )
				{
					final Note particle = particleSystem.particles[ index ];
					if ( particle.y <= particle.maxY )
					{
						graphics.setClip( particle.x, particle.y, particle.width, particle.height );
						graphics.setColor( particle.color );
						graphics.fillRect( particle.x, particle.y, particle.width, particle.height );
					}
					if ( particle.y <= particle.maxY )
					{
						particle.tick++;
						particle.tick = 0;
						// the particle pulses between its minimum and maximum width
						if ( particle.shrinking )
						{
							// Each particle's width pulses between minWidth and maxWidth by
							// sizeStep, reversing at each limit.
							particle.width -= particle.sizeStep;
							if ( particle.width < particle.minWidth )
							{
								particle.width = particle.minWidth;
								particle.shrinking = !particle.shrinking;
							}
						}
						else
						{
							particle.width += particle.sizeStep;
							if ( particle.width > particle.maxWidth )
							{
								particle.width = particle.maxWidth;
								particle.shrinking = !particle.shrinking;
							}
						}
						// The x is recomputed so width changes keep the particle centred on
						// centerX; falling past maxY restarts it just above the top edge.
						particle.x = particle.centerX - ( particle.width >> 1 );
						particle.y += particle.speedY;
						if ( particle.y > particle.maxY )
						{
							particle.y = -particle.height;
						}
					}
					// Finished particles are dropped from the array.
					if ( particleSystem.particles[ index ].finished )
					{
						particleSystem.particles[ index ] = null;
					}
				}
			}
		}
		// Text pieces come from mainCanvas.readString and are joined with \N markers before
		// drawWrappedImageText lays them out.
		if ( this.state == 2 ) {
			final String message = this.mainCanvas.readString(169) + " \\N \\N " + this.mainCanvas.readString(197);
			this.mainCanvas.drawWrappedImageText(graphics, this.frameImage, message, this.screenWidth - this.screenWidth / 10);
		}
		if ( this.state == 1 ) {
			// Time as mm:ss with leading zeros. Example: 2500 ticks give 125 seconds, shown as "
			// 02:05".
			final int seconds = this.elapsedTicks / 20;

			String message = this.mainCanvas.readString( 168 );
			message += "\\N" + this.mainCanvas.readString( 167 ) +
					(seconds / 60 < 10 ? " 0" + seconds / 60 : " " + seconds / 60) +
					(seconds % 60 < 10 ? ":0" + seconds % 60 + " \\N" : ":" + seconds % 60 + " \\N");
			message += " \\N " + this.mainCanvas.readString(197);
			this.mainCanvas.drawWrappedImageText(graphics, this.frameImage, message, this.screenWidth - this.screenWidth / 10);
		}
		// Reward screen: a dark red fill, the picture centred, the max-level message for the first
		// 45 animation ticks, and a prompt at the bottom.
		if ( this.state == 48 )
		{
			this.mainCanvas.drawBackdrop(graphics, "", true);
			graphics.setColor(0x5C0204);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			if ( this.rewardImage != null )
			{
				graphics.drawImage( this.rewardImage, this.screenWidth - this.rewardImage.getWidth() >> 1, this.screenHeight - this.rewardImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT );
			}
			if ( this.maxLevelReached && this.mainCanvas.animationTick < 45 )
			{
				final String message = this.mainCanvas.readString(165) + "\\N";
				this.mainCanvas.drawWrappedImageText( graphics, this.frameImage, message, this.screenWidth - this.screenWidth / 10 );
			}
			// (screenWidth - text width) >> 1 centres the prompt one and a half line heights above
			// the bottom.
			this.mainCanvas.drawText( graphics, this.mainCanvas.readString( 197 ), this.screenWidth - this.mainCanvas.measureText( this.mainCanvas.readString( 197 ), 0 ) >> 1, this.screenHeight - this.mainCanvas.lineHeight - ( this.mainCanvas.lineHeight >> 1 ), 0, Graphics.TOP | Graphics.LEFT, 0, 0 );
		}
	}

	/**
	 * Advances deckIndex to the next card still in the deck, wrapping to the start past deckSize,
	 * and puts it on the waste. Unless it is the only card left, it arrives as a back (id + 100)
	 * with a slide from the stock and a turn that advanceFrame finishes; a sole remaining card is
	 * placed face-up at once. Does nothing while a turn is in progress.
	 */
	private void dealNextCard()
	{
		if ( !this.flipping )
		{
			++this.deckIndex;
			while ( this.deck[ this.deckIndex ] == -1 && this.deckIndex < this.deckSize )
			{
				++this.deckIndex;
			}
			if ( this.deckIndex >= this.deckSize )
			{
				this.deckIndex = 0;
				while ( this.deck[ this.deckIndex ] == -1 && this.deckIndex < this.deckSize )
				{
					++this.deckIndex;
				}
			}
			boolean lastCard = false;
			int remaining = 0;
			// Counts the cards still in the deck to spot the last one.
			for ( int index = 0; index < this.deckSize; ++index )
			{
				if ( this.deck[ index ] >= 0 )
				{
					++remaining;
				}
			}
			if ( remaining == 1 )
			{
				lastCard = true;
			}
			// The stock shows a back only if some card lies after the new deckIndex.
			this.deckHasCards = false;
			for ( int index = this.deckIndex + 1; index < this.deckSize; ++index )
			{
				if ( this.deck[ index ] >= 0 )
				{
					this.deckHasCards = true;
				}
			}
			if (this.deck[this.deckIndex] >= 0) {

				this.cardPos[ this.deck[ this.deckIndex ] ][ 0 ] = this.leftX;
				if (lastCard) {
					this.cardPos[ this.deck[ this.deckIndex ] ][ 0 ] = this.leftX + this.columnWidth;
				}

				this.cardPos[ this.deck[ this.deckIndex ] ][ 1 ] = this.topY;
				// The turn starts on the waste cell with the slide coming from the stock side and
				// the hand placed at its rest point.
				if (!lastCard) {
					this.flipColumn = 1;
					this.flipRow = 1;
					this.slideX = -this.columnWidth;
					this.slideY = this.topY;
					this.startSlide( this.columnWidth, 0, 15 );
					this.flipping = true;
					this.table[ 1 ][ 1 ] = this.deck[ this.deckIndex ] + 100;
					this.flipAnimating = true;
					this.showFlip = true;
					this.handX = this.leftX + 2 * this.columnWidth + this.cardImage.getWidth() * 3 / 8 << 3;
					this.handY = this.topY + this.cardImage.getHeight() * 3 / 6 << 3;
				}
				else {
					this.table[ 1 ][ 1 ] = this.deck[ this.deckIndex ];
					this.flipping = false;
				}
				this.cursorColumn = 1;
				this.cursorRow = 1;
			}
		}
	}

	/**
	 * Nearest deck index below deckIndex that still holds a card, or -1; it becomes the waste top
	 * when the current one is taken.
	 */
	private int findPrevCard()
	{
		for ( int index = this.deckIndex - 1; index >= 0; --index )
		{
			if ( this.deck[ index ] != -1 )
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Counts deck entries below deckSize not yet removed, i.e. the stock and waste cards; zero
	 * disables drawing from the stock.
	 */
	private int countDealt() {
		int count = 0;

		for ( int index = 0; index < this.deckSize; ++index )
			if ( this.deck[ index ] != -1 )  ++count;

		return count;
	}

	/**
	 * Draws the carried run at the hand, one cardSpacing apart with the first card highest, and
	 * stores where the run would land for the hand to head toward. Sets handPose to 1 while a card
	 * is held and 0 otherwise.
	 */
	private void drawStacks( Graphics graphics )
	{
		int index = 0;
		int below = 0;
		if ( this.heldCard >= 0 )
		{
			while ( this.table[ this.heldColumn ][ this.heldRow + below ] != -1 )
			{
				++below;
			}
			--below;
			// With the cursor in the tableau the landing y follows layoutStacks's formula for the
			// cursor column plus half a card height; at row 1 it starts from topY instead.
			if ( this.cursorRow >= 20 )
			{
				while ( this.table[ this.heldColumn ][ this.heldRow + index ] != -1 && this.cursorRow != 0 )
				{
					int visible = 0;
					int hidden;
					for ( hidden = 0; this.table[ this.cursorColumn ][ hidden + 20 ] >= 100 && hidden + 20 < this.cursorRow; ++hidden ) {}
					while ( this.table[ this.cursorColumn ][ hidden + 20 + visible ] != -1 && hidden + 20 + visible < this.cursorRow )
					{
						++visible;
					}
					this.heldTargetY = hidden * 3 + ( visible + index ) * this.cardSpacing + this.cardImage.getHeight() + 2 * this.topY + ( this.cardImage.getHeight() >> 1 );
					this.handPose = 1;
					this.drawCard( graphics, ( this.handX >> 3 ) - this.handImage.getWidth() / 2, ( this.handY >> 3 ) - ( below - index ) * this.cardSpacing - ( this.cardImage.getHeight() << 2 ) / 5 + ( this.bobOffset >> 3 ) + this.offsetY, this.table[ this.heldColumn ][ this.heldRow + index ] );
					this.heldTargetX = this.leftX + this.columnWidth * this.cursorColumn;
					++index;
				}
			}
			else
			{
				while ( this.table[ this.heldColumn ][ this.heldRow + index ] != -1 )
				{
					int visible = 0;
					int hidden;
					for ( hidden = 0; this.table[ this.cursorColumn ][ hidden + 20 ] >= 100 && hidden + 20 < this.cursorRow; ++hidden ) {}
					while ( this.table[ this.cursorColumn ][ hidden + 20 + visible ] != -1 && hidden + 20 + visible < this.cursorRow )
					{
						++visible;
					}
					this.heldTargetY = ( visible + index ) * this.cardSpacing + this.topY + ( this.cardImage.getHeight() >> 1 );
					this.heldTargetX = this.leftX + this.columnWidth * this.cursorColumn;
					this.handPose = 1;
					this.drawCard( graphics, ( this.handX >> 3 ) - this.handImage.getWidth() / 2, ( this.handY >> 3 ) - ( below - index ) * this.cardSpacing - ( this.cardImage.getHeight() << 2 ) / 5 + ( this.bobOffset >> 3 ) + this.offsetY, this.table[ this.heldColumn ][ this.heldRow + index ] );
					++index;
				}
			}
		}
		else
		{
			this.handPose = 0;
		}
	}

	/**
	 * Sets the clip to the intersection of the given rectangle and the bound box. Example: x 10,
	 * width 20 against boundX 15, boundWidth 10 gives a clip from 15 to 25.
	 */
	private static void setClipBounds(Graphics graphics, int x, int y, int width, int height,
	                                  int boundX, int boundY, int boundWidth, int boundHeight) {

		final int clipLeft = (x < boundX) ? boundX : x;
		final int clipTop = (y < boundY) ? boundY : y;
		final int clipWidth = ((x + width < boundX + boundWidth) ? x + width : boundX + boundWidth) - clipLeft;
		final int clipHeight = ((y + height < boundY + boundHeight) ? y + height : boundY + boundHeight) - clipTop;
		graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	}

	/**
	 * Draws card at (x, y): ids 0..51 face-up with rank and suit glyphs, ids of 100 and more as a
	 * back, negatives as nothing. While clipToFlip is set each clip is intersected with the flip
	 * box, and the clip is reset to the full screen at the end.
	 */
	private void drawCard( Graphics graphics, int x, int y, int card) {
		if ( card < 100 && card >= 0 ) {
			int rankShiftX = 0;
			int rankOffsetY = -1;
			int lowerRankOffsetY = 0;
			if ( this.rankImage.getHeight() < 140 )
			{
				rankOffsetY = 0;
				lowerRankOffsetY = 2;
				rankShiftX = -1;
			}
			// Suits are remapped through {2, 3, 0, 1}; mapped suits 1 and 2 (ids of suits 0 and 3)
			// draw red and use the second 13 rank glyphs.
			int suit = card / 13;
			int rank = card - suit * 13;
			int[] suitOrder = { 2, 3, 0, 1 };
			if ( suit < 4 )
			{
				suit = suitOrder[ suit ];
			}
			// Rank 0 wraps to glyph 12, so glyphs start from rank 1. Example: id 0 maps to suit 2
			// and glyph 12 + 13 = 25; id 27 maps to suit 0 and glyph 0.
			--rank;
			if ( rank < 0 )
			{
				rank = 12;
			}
			if ( suit == 1 || suit == 2 )
			{
				rank += 13;
			}
			if ( this.clipToFlip ) {
				setClipBounds( graphics, x, y, (this.cardImage.getWidth() >> 1) + 1, this.cardImage.getHeight(), this.clipX, this.clipY, this.clipWidth, this.clipHeight );
			}
			else {
				graphics.setClip( x, y, (this.cardImage.getWidth() >> 1) + 1, this.cardImage.getHeight() );
			}
			// Drawing at x minus half the image width shows its right half, the face.
			graphics.drawImage(this.cardImage, x - (this.cardImage.getWidth() >> 1), y, Graphics.TOP | Graphics.LEFT);
			if ( suit != 0 && suit != 3 )
			{
				graphics.setColor(this.mainCanvas.redColor);
			}
			else
			{
				graphics.setColor(0);
			}
			if ( this.clipToFlip )
			{
				setClipBounds( graphics, x + (this.cardImage.getWidth() >> 4), y + (this.cardImage.getHeight() >> 3) + rankOffsetY, this.rankImage.getWidth(), this.rankImage.getHeight() / 26, this.clipX, this.clipY, this.clipWidth, this.clipHeight );
			}
			else {
				graphics.setClip( x + (this.cardImage.getWidth() >> 4), y + (this.cardImage.getHeight() >> 3) + rankOffsetY, this.rankImage.getWidth(), this.rankImage.getHeight() / 26 );
			}
			// The strip is moved up by glyph * (height / 26) so the chosen rank sits in the clip;
			// large images nudge glyph 11 up one pixel.
			graphics.drawImage(this.rankImage, x + (this.cardImage.getWidth() >> 4), y + (this.cardImage.getHeight() >> 3) - this.rankImage.getHeight() / 26 * rank + rankOffsetY - ((this.rankImage.getHeight() > 140) ? ((rank == 11) ? 1 : 0) : 0), Graphics.TOP | Graphics.LEFT);
			if ( this.clipToFlip )
			{
				setClipBounds( graphics, x + (this.cardImage.getWidth() >> 2) + (this.cardImage.getWidth() >> 4) + rankShiftX - ((this.rankImage.getHeight() > 140) ? ((rank == 8 || rank == 21) ? 1 : 0) : 0), y + (this.cardImage.getHeight() >> 1) + (this.cardImage.getHeight() >> 3) + lowerRankOffsetY, this.rankImage.getWidth(), this.rankImage.getHeight() / 26, this.clipX, this.clipY, this.clipWidth, this.clipHeight );
			}
			else {
				graphics.setClip( x + (this.cardImage.getWidth() >> 2) + (this.cardImage.getWidth() >> 4) + rankShiftX - ((this.rankImage.getHeight() > 140) ? ((rank == 8 || rank == 21) ? 1 : 0) : 0), y + (this.cardImage.getHeight() >> 1) + (this.cardImage.getHeight() >> 3) + lowerRankOffsetY, this.rankImage.getWidth(), this.rankImage.getHeight() / 26 );
			}
			graphics.drawImage(this.rankImage, x + (this.cardImage.getWidth() >> 2) + (this.cardImage.getWidth() >> 4) + rankShiftX - ((this.rankImage.getHeight() > 140) ? ((rank == 8 || rank == 21) ? 1 : 0) : 0), y + (this.cardImage.getHeight() >> 1) + (this.cardImage.getHeight() >> 3) - this.rankImage.getHeight() / 26 * rank + lowerRankOffsetY - ((this.rankImage.getHeight() > 140) ? ((rank == 11) ? 1 : 0) : 0), Graphics.TOP | Graphics.LEFT);
			if ( this.clipToFlip )
			{
				setClipBounds( graphics, x + 2, y + (this.cardImage.getHeight() >> 3), this.cardImage.getWidth() >> 1, this.suitImage.getHeight() >> 2, this.clipX, this.clipY, this.clipWidth, this.clipHeight );
			}
			else {
				graphics.setClip( x + 2, y + (this.cardImage.getHeight() >> 3), this.cardImage.getWidth() >> 1, this.suitImage.getHeight() >> 2 );
			}
			// Suit symbols, a quarter of suitImage height each, indexed by the mapped suit: one
			// near the top right, one near the bottom left.
			graphics.drawImage(this.suitImage, x + (this.cardImage.getWidth() >> 1) - (this.cardImage.getWidth() >> 3) - this.suitImage.getWidth() + 2, y + (this.cardImage.getHeight() >> 3) - (this.suitImage.getHeight() >> 2) * suit, Graphics.TOP | Graphics.LEFT);
			if ( this.clipToFlip )
			{
				setClipBounds( graphics, x + (this.cardImage.getWidth() >> 4), y + this.cardImage.getHeight() - (this.cardImage.getHeight() >> 3) - (this.suitImage.getHeight() >> 2), this.cardImage.getWidth() >> 1, this.suitImage.getHeight() >> 2, this.clipX, this.clipY, this.clipWidth, this.clipHeight );
			}
			else {
				graphics.setClip( x + (this.cardImage.getWidth() >> 4), y + this.cardImage.getHeight() - (this.cardImage.getHeight() >> 3) - (this.suitImage.getHeight() >> 2), this.cardImage.getWidth() >> 1, this.suitImage.getHeight() >> 2 );
			}
			graphics.drawImage( this.suitImage, x + (this.cardImage.getWidth() >> 4), y + this.cardImage.getHeight() - (this.cardImage.getHeight() >> 3) - (this.suitImage.getHeight() >> 2) * suit - (this.suitImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
		}
		else if ( card >= 100 ) {
			// A back uses the left half of cardImage, drawn at x.
			if ( this.clipToFlip ) {
				setClipBounds( graphics, x, y, (this.cardImage.getWidth() >> 1) + 1, this.cardImage.getHeight(), this.clipX, this.clipY, this.clipWidth, this.clipHeight );
			}
			else {
				graphics.setClip( x, y, (this.cardImage.getWidth() >> 1) + 1, this.cardImage.getHeight() );
			}
			graphics.drawImage( this.cardImage, x, y, Graphics.TOP | Graphics.LEFT );
		}
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}
}
