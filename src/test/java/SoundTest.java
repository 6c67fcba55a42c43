/*
 * Checks that the menu music follows the canvas. Showing another screen stops the music and closes
 * its player, and showing the canvas again plays it on a new player. Destroying the MIDlet clears
 * activeSound and closes the player, even while the canvas is hidden. The player is read from
 * SoundPlayer's field through Host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundTest {

    private static Player player(SoundPlayer sound) throws Exception {
        return (Player) Host.get(sound, "player");
    }

    @Test
    public void theMenuMusicStopsWhileHiddenPlaysAgainAndIsReleasedOnDestroyEvenWhenHidden() throws Exception {
        MainCanvas canvas = Host.canvas();
        SoundPlayer music = canvas.activeSound;
        assertNotNull(music);
        Player playing = player(music);
        assertEquals(Player.STARTED, playing.getState());

        // Showing a Form hides the canvas and triggers hideNotify.
        Host.display().setCurrent(new Form("call"));
        Host.ticks(4);
        assertNull("stopped", player(music));
        assertEquals("closed", Player.CLOSED, playing.getState());
        Host.display().setCurrent(canvas);
        Host.ticks(4);
        playing = player(music);
        assertEquals(Player.STARTED, playing.getState());
        assertEquals(music, canvas.activeSound);

        music.play();
        assertEquals("played again: the old player is closed", Player.CLOSED, playing.getState());
        playing = player(music);

        ((start) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        assertNull(canvas.activeSound);
        assertEquals("released: closed", Player.CLOSED, playing.getState());

        // destroyed while hidden: the stopped music is released all the same
        canvas.setScreen(MainCanvas.MENU_SCREEN);
        Host.display().setCurrent(new Form("call"));
        Host.ticks(4);
        ((start) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        assertNull(canvas.activeSound);
    }
}
