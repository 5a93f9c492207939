/*
 * Picks a sound choice on the start screens, then checks that the choice is saved, that music
 * plays in the menus, and that the settings toggle stops and restarts it. Last, it reads
 * SoundPlayer's private player field by reflection to see that play puts a new object in place.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundChosenAtStartIsSavedPlaysInTheMenusAndSettingsStopAndStartIt() throws Exception {
        Emulator.start();
        Emulator.waitForMenu(28);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(27);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.splashesToMainMenu();
        GameMenu menu = Emulator.menu();

        assertTrue(GameMenu.soundOn);
        // Clearing the static flag before loadSaveState shows that the true value comes back from
        // the saved state rather than from the running session.
        GameMenu.soundOn = false;
        menu.loadSaveState();
        assertTrue("saved", GameMenu.soundOn);
        Emulator.waitFor("the music", () -> GameMenu.soundManager.isPlaying(), 3000);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(4);
        // In menu 4 the first RIGHT turns sound off and stops the player at once, and the second
        // turns both back on.
        Emulator.press(Emulator.RIGHT);
        assertFalse(GameMenu.soundOn);
        assertFalse(GameMenu.soundManager.isPlaying());
        Emulator.press(Emulator.RIGHT);
        assertTrue(GameMenu.soundOn);
        assertTrue(GameMenu.soundManager.isPlaying());

        // another sound replaces the loaded one
        Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        Object music = player.get(GameMenu.soundManager);
        GameMenu.soundManager.play(1, false);
        assertNotSame(music, player.get(GameMenu.soundManager));
    }
}
