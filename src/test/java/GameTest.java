/*
 * Plays deals through the emulator with Host. Each test starts a game from the menu, may lay out a
 * chosen table, presses keys and waits loop ticks, then reads the board's table grid. Columns hold
 * their cards from row 20 up, with ids of 100 and more face down. The stock's shown card is
 * table[1][1], and suit s's foundation top is table[s + 3][1].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest {

    private static final int[] NONE = {};
    private static final int[] EMPTY_FOUNDATIONS = { -1, -1, -1, -1 };

    /** Picks up the card under the hand, moves right and puts it down. */
    private static void carryToTheNextColumn() throws Exception {
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.ticks(15);
    }

    @Test
    public void newGameFromTheMenuDealsSevenColumns() throws Exception {
        PatienceBoard board = Host.newGame();
        int[][] table = Host.table(board);
        // Column c holds c face-down cards under one face-up card, with nothing above. For
        // example, column 3 has rows 20..22 face down, row 23 face up and row 24 empty.
        for (int c = 0; c < 7; c++) {
            for (int r = 0; r < c; r++) {
                assertTrue("face down", table[c][20 + r] >= 100);
            }
            assertTrue("top face up", table[c][20 + c] >= 0 && table[c][20 + c] < 100);
            assertEquals(-1, table[c][21 + c]);
        }
        // 28 cards are on the table, so 52 - 28 = 24 must remain in the deck.
        int left = 0;
        int[] deck = (int[]) Host.get(board, "deck");
        for (int i = 0; i < (Integer) Host.get(board, "deckSize"); i++) {
            if (deck[i] != -1) {
                left++;
            }
        }
        assertEquals(24, left);
    }

    @Test
    public void theStockTurnsItsCardsOneByOneFaceUp() throws Exception {
        PatienceBoard board = Host.newGame();
        int[] deck = (int[]) Host.get(board, "deck");
        // Key 0 turns the next stock card: deck[0], then deck[1].
        Host.press(Canvas.KEY_NUM0);
        Host.ticks(15);
        assertEquals(deck[0], Host.table(board)[1][1]);
        Host.press(Canvas.KEY_NUM0);
        Host.ticks(15);
        assertEquals(deck[1], Host.table(board)[1][1]);
    }

    @Test
    public void fireWhileAStockCardTurnsTakesItOnceItIsFaceUp() throws Exception {
        PatienceBoard board = Host.newGame();
        int[] deck = (int[]) Host.get(board, "deck");
        Host.press(Canvas.KEY_NUM0);
        // Fire comes before the wait, while the card is still turning, yet both the held card and
        // the shown card end as deck[0].
        Host.press(Host.FIRE);
        Host.ticks(15);
        assertEquals(deck[0], Host.get(board, "heldCard"));
        assertEquals(deck[0], Host.table(board)[1][1]);
    }

    /** A part of the turning card is clipped to where it overlaps the turning strip, and no further. */
    @Test
    public void aCardPartDrawnDuringAFlipIsClippedToItsOverlapWithTheFlip() throws Exception {
        Method clip = PatienceBoard.class.getDeclaredMethod("setClipBounds", Graphics.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class);
        clip.setAccessible(true);
        Graphics g = Image.createImage(100, 100).getGraphics();
        // part: x 20..26, y 8..13; flip strip: x 14..24, y 10..60
        clip.invoke(null, g, 20, 8, 6, 5, 14, 10, 10, 50);
        assertEquals(20, g.getClipX());
        assertEquals(4, g.getClipWidth());
        assertEquals(10, g.getClipY());
        assertEquals(3, g.getClipHeight());
    }

    /** Card ids: suit * 13 + rank, rank 0 the ace and 12 the king; suits 0 and 3 are one colour, 1 and 2 the other. */
    @Test
    public void aCardGoesOnlyOntoTheNextRankOfTheOtherColour() throws Exception {
        PatienceBoard board = Host.newGame();
        // 7 is the eight of suit 0 and 21 the nine of suit 1, the other colour, so it moves; 107
        // under it is face down.
        Host.layOut(board, new int[][] { { 107, 7 }, { 21 }, NONE, NONE, NONE, NONE, NONE }, EMPTY_FOUNDATIONS, 0);
        carryToTheNextColumn();
        int[][] table = Host.table(board);
        assertEquals(7, table[1][21]);
        assertEquals(-1, table[0][21]);
        assertEquals("the card beneath turns face up", 7, table[0][20]);

        board = Host.newGame();
        // 46 is the eight of suit 3 and 8 the nine of suit 0, the same colour, so the move is
        // refused.
        Host.layOut(board, new int[][] { { 46 }, { 8 }, NONE, NONE, NONE, NONE, NONE }, EMPTY_FOUNDATIONS, 0);
        carryToTheNextColumn();
        table = Host.table(board);
        assertEquals("same colour: stays", 46, table[0][20]);
        assertEquals(-1, table[1][21]);
    }

    @Test
    public void onlyAKingFillsAnEmptyColumn() throws Exception {
        PatienceBoard board = Host.newGame();
        // 11 is the queen of suit 0 and 12 its king; column 1 starts empty.
        Host.layOut(board, new int[][] { { 11 }, NONE, NONE, NONE, NONE, NONE, NONE }, EMPTY_FOUNDATIONS, 0);
        carryToTheNextColumn();
        assertEquals("a queen stays", 11, Host.table(board)[0][20]);
        assertEquals(-1, Host.table(board)[1][20]);

        board = Host.newGame();
        Host.layOut(board, new int[][] { { 12 }, NONE, NONE, NONE, NONE, NONE, NONE }, EMPTY_FOUNDATIONS, 0);
        carryToTheNextColumn();
        assertEquals(12, Host.table(board)[1][20]);
        assertEquals(-1, Host.table(board)[0][20]);
    }

    @Test
    public void theFoundationKeySendsTheNextRankOfItsSuit() throws Exception {
        PatienceBoard board = Host.newGame();
        // The ace, card 0, lies on top of the two, card 1. Key 3 sends the ace to suit 0's
        // foundation at table[3][1], and the second press sends the two after it.
        Host.layOut(board, new int[][] { { 1, 0 }, NONE, NONE, NONE, NONE, NONE, NONE }, EMPTY_FOUNDATIONS, 0);
        Host.press(Canvas.KEY_NUM3);
        assertEquals(0, Host.table(board)[3][1]);
        Host.ticks(15);
        Host.press(Canvas.KEY_NUM3);
        assertEquals(1, Host.table(board)[3][1]);
        assertEquals(-1, Host.table(board)[0][20]);

        board = Host.newGame();
        Host.layOut(board, new int[][] { { 2 }, NONE, NONE, NONE, NONE, NONE, NONE }, EMPTY_FOUNDATIONS, 0);
        // Card 2 is a three, so it stays while the foundation is empty.
        Host.press(Canvas.KEY_NUM3);
        assertEquals("a three does not start a foundation", 2, Host.table(board)[0][20]);
        assertEquals(-1, Host.table(board)[3][1]);
    }
}
