/*
 * Wins deals through Host and checks what follows: the picture after a win, the next deal on the
 * next picture, the records saved to the patience store, and the menu after the last picture.
 * Records are read back as the same 61 ints that refreshRecords writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WinTest {

    /** Lays out a deal one card from won: the king of the last suit on column 0, under the hand, and sends it home. */
    private static void winDeal(PatienceBoard board) throws Exception {
        int[] none = {};
        // The foundations hold the kings 12, 25 and 38 of suits 0 to 2 and the queen 50 of suit 3,
        // so sending the king 51 with key 3 wins.
        Host.layOut(board, new int[][] { { 51 }, none, none, none, none, none, none }, new int[] { 12, 25, 38, 50 }, 0);
        Host.press(Canvas.KEY_NUM3);
        Host.ticks(5);
        assertEquals("won", 1, board.state);
    }

    @Test
    public void aWonDealShowsItsPictureThenTheNextDeal() throws Exception {
        MainCanvas canvas = Host.canvas();
        PatienceBoard board = Host.newGame();
        board.imageIndex = 1;
        int deals = canvas.recordTimes[0];
        winDeal(board);
        Host.press(Host.FIRE);
        assertEquals("the picture", 48, board.state);
        assertNotNull(Host.get(board, "rewardImage"));
        Host.press(Host.FIRE);
        Host.ticks(12);
        assertSame(board, canvas.state);
        assertEquals(0, board.state);
        assertEquals(2, board.imageIndex);
        // An empty suit-3 foundation shows that a new deal replaced the won one on the same board
        // object.
        assertEquals(-1, Host.table(board)[6][1]);
        RecordStore store = RecordStore.openRecordStore("patience", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] records = new int[61];
        for (int i = 0; i < records.length; i++) {
            records[i] = saved.readInt();
        }
        // records[5] marks that a picture was reached, records[12] holds the next index, and
        // records[60] counts the deals played.
        assertEquals(1, records[5]);
        assertEquals(2, records[12]);
        assertEquals(deals + 1, records[60]);
    }

    @Test
    public void recordsWrittenByOneCanvasAreReadByTheNext() throws Exception {
        MainCanvas canvas = Host.canvas();
        Host.newGame();
        canvas.records[5] = 1;
        canvas.records[12] = 3;
        canvas.refreshRecords();
        // A new canvas rereads record 1 in its constructor.
        MainCanvas next = new MainCanvas();
        assertEquals(3, next.records[12]);
        assertEquals(canvas.recordTimes[0], next.recordTimes[0]);
        // Since records[5] is 1, the next new game starts at records[12].
        assertEquals(3, Host.newGame().imageIndex);
    }

    @Test
    public void theLastPictureLeadsToTheMenu() throws Exception {
        MainCanvas canvas = Host.canvas();
        PatienceBoard board = Host.newGame();
        // Starting on the last index, two Fires lead to the menu and leave records[12] one past
        // the last picture.
        board.imageIndex = canvas.pictureNames.length;
        winDeal(board);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(MainCanvas.MENU_SCREEN, Host.get(canvas, "screen"));
        assertEquals(canvas.pictureNames.length + 1, canvas.records[12]);
    }
}
