/*
 * Checks the help screen and wrapText on the running canvas that Host provides. Down then Fire on
 * the main menu picks the second item, Help. The tests read and set ScrollingText's fields
 * directly to check the scrolling, the down marker and the return to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // The key is held for 30 ticks rather than pressed, since scrolling follows downPressed,
        // which any release clears.
        Host.display().keyPressed(Host.DOWN);
        Host.ticks(30);
        Host.display().keyReleased(Host.DOWN);
        Host.ticks(2);
        int row = (Integer) Host.get(help, "firstRow");
        assertTrue("scrolled", row > 0);
        Host.ticks(20);
        assertEquals("stops on release", row, Host.get(help, "firstRow"));
        // The left soft key leads back because help sets its labels with leftToMenu true.
        Host.press(Host.SOFT_LEFT);
        assertEquals(MainCanvas.MENU_SCREEN, Host.get(canvas, "screen"));
    }

    @Test
    public void theDownMarkerBlinksWhileEvenOneRowIsLeftBelow() throws Exception {
        MainCanvas canvas = Host.canvas();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        ScrollingText help = (ScrollingText) Host.get(canvas, "helpText");
        int visible = (Integer) Host.get(help, "visibleRows");
        // Leaves exactly one row below the visible ones.
        Host.set(help, "firstRow", ((String[]) Host.get(help, "lines")).length - visible - 1);
        // The y just under the last visible row, where the marker is looked for.
        int below = (Integer) Host.get(help, "textTop") + visible * (Integer) Host.get(help, "rowHeight")
                - (Integer) Host.get(help, "lineGap");
        int width = canvas.getWidth();
        Image image = Image.createImage(width, canvas.getHeight());
        int[] band = new int[width * canvas.lineHeight];
        boolean shown = false;
        // Paints over 8 ticks, since the marker blinks, and counts any non-black pixel in a band
        // one line high.
        for (int tick = 0; tick < 8; tick++) {
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, width, canvas.getHeight());
            help.paint(g);
            image.getRGB(band, 0, width, 0, below, width, canvas.lineHeight);
            for (int i = 0; i < band.length; i++) {
                shown |= (band[i] & 0xFFFFFF) != 0;
            }
            Host.ticks(1);
        }
        assertTrue("the down marker", shown);
        Host.press(Host.SOFT_LEFT);
    }

    @Test
    public void wrapTextKeepsEachLineWithinTheWidthAndBreaksAtN() throws Exception {
        MainCanvas canvas = Host.canvas();
        // Width 50 forces several lines, and the \N before eight leaves it alone on the last line.
        String[] lines = canvas.wrapText("one two three four five six seven\\Neight", 50, 0);
        assertTrue(lines.length > 2);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], canvas.measureText(lines[i], 0) <= 50);
        }
        assertEquals("eight", lines[lines.length - 1]);
        assertArrayEquals(new String[] { "won", "", "fire" }, canvas.wrapText("won \\N \\N fire", 50, 0));
    }
}
