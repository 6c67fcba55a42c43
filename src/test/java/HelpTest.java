import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpScrollsWhileDownIsHeldAndGoesBackToTheMenu() throws Exception {
        MainCanvas canvas = Host.canvas();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(MainCanvas.HELP_SCREEN, Host.get(canvas, "screen"));
        Object help = Host.get(canvas, "helpText");
        assertEquals(0, Host.get(help, "firstRow"));
        Host.display().keyPressed(Host.DOWN);
        Host.ticks(30);
        Host.display().keyReleased(Host.DOWN);
        Host.ticks(2);
        int row = (Integer) Host.get(help, "firstRow");
        assertTrue("scrolled", row > 0);
        Host.ticks(20);
        assertEquals("stops on release", row, Host.get(help, "firstRow"));
        Host.press(Host.SOFT_LEFT);
        assertEquals(MainCanvas.MENU_SCREEN, Host.get(canvas, "screen"));
    }

    @Test
    public void wrapTextKeepsEachLineWithinTheWidthAndBreaksAtN() throws Exception {
        MainCanvas canvas = Host.canvas();
        String[] lines = canvas.wrapText("one two three four five six seven\\Neight", 50, 0);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], canvas.measureText(lines[i], 0) <= 50);
        }
        assertEquals("eight", lines[lines.length - 1]);
        assertArrayEquals(new String[] { "won", "", "fire" }, canvas.wrapText("won \\N \\N fire", 50, 0));
    }
}
