/*
 * Pausing during a race, by the left soft key or by the platform's pauseApp, opens pause menu
 * state 16 and freezes the race. The first row resumes. The second row, after its confirm, reloads
 * the level so the new race starts at velocity 0. An item reached with UP, after its confirm,
 * returns to the main menu and drops the track.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuTest {

    /**
     * Each way of pausing must land in state 16.
     */
    static void pauseWith(int key) throws Exception {
        Emulator.press(key);
        Emulator.waitForMenu(16);
    }

    @Test
    public void theLeftSoftKeyOrAPausedMidletOpensThePauseMenuWhoseItemsResumeRestartOrLeave()
            throws Exception {
        Emulator.startToMainMenu();
        Emulator.playToLevelSelect();
        Emulator.levelToRace();
        Emulator.waitFor("the car moving", () -> RaceCanvas.instance.playerCar.velocity > 0, 10000);

        pauseWith(Emulator.SOFT_LEFT);
        // progress is read while paused. Half a second later it must be unchanged, and after
        // Resume it must grow again.
        long progress = RaceCanvas.instance.playerCar.progress;
        Thread.sleep(500);
        assertEquals("nothing moves while paused", progress, RaceCanvas.instance.playerCar.progress);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the race again", () -> RaceCanvas.state == 3, 2000);
        Emulator.waitFor("the car going on", () -> RaceCanvas.instance.playerCar.progress > progress, 3000);

        // A platform pause also opens the pause menu and sets GameInput.paused.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.waitForMenu(16);
        assertTrue(GameInput.paused);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(19);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the loading screen", () -> RaceCanvas.state == 5, 15000);
        Emulator.press('5');
        Emulator.waitFor("the race", () -> RaceCanvas.state == 3, 5000);
        assertEquals(0, RaceCanvas.instance.playerCar.velocity);

        // UP then FIRE reaches a row with a confirm. Its right soft key backs out to state 16, and
        // the same UP and FIRE with a confirm then reach the main menu.
        pauseWith(Emulator.SOFT_LEFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(19);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(16);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(19);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(3);
        assertNull(RaceCanvas.instance.track);
    }
}
