/*
 * Plays one full race against two rivals using key input. In turn it checks the countdown hold,
 * rival movement, steering, nitro, drift braking, collision separation and the result screen.
 * RaceCanvas, CarPhysics and menu fields are read while the emulator runs, so each check waits or
 * holds keys instead of stepping frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThreeCarRaceTest {

    @Test
    public void aRaceCountsDownIsDrivenByTheKeysAndEndsOnTheResultScreen() throws Exception {
        Emulator.startToMainMenu();
        Emulator.playToLevelSelect();
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(15);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the loading screen at 100%", () -> RaceCanvas.state == 5 && Emulator.menu().showCursors,
                15000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the race", () -> RaceCanvas.state == 3, 3000);
        RaceCanvas race = RaceCanvas.instance;
        CarPhysics player = Emulator.player();
        assertEquals(3, race.cars.length);
        assertFalse("the countdown holds the cars", CarPhysics.enabled);

        // 20L << 16 is 20 whole speed units in the 16.16 fixed point used by the car fields.
        Emulator.waitFor("the car speeding up", () -> player.velocity > 20L << 16, 20000);
        long rivalProgress = race.cars[1].progress;
        Emulator.waitFor("a rival driving", () -> race.cars[1].progress != rivalProgress, 3000);

        long lateral = player.lateralOffset;
        Emulator.hold(Emulator.LEFT, 800);
        assertTrue("steered", player.lateralOffset != lateral);

        Emulator.press('5');
        assertTrue(player.nitroActive);
        Emulator.waitFor("the nitro burnt", () -> !player.nitroActive, 10000);

        long velocity = player.velocity;
        Emulator.hold(Emulator.DOWN, 600);
        assertTrue("drifting brakes", player.velocity < velocity);

        // a rival pushed onto the player is pushed apart again
        CarPhysics rival = race.cars[1];
        // The rival is placed on the player's line, 5 units ahead. The wait passes once the two
        // are apart along the track by half their summed drag and traction less one unit, or
        // sideways by more than the player's mass. For example, if those four fields sum to 40 <<
        // 16, a gap of 19 << 16 suffices.
        rival.lateralOffset = player.lateralOffset;
        rival.progress = player.progress + (5L << 16);
        Emulator.waitFor("the cars pushed apart", () -> Math.abs(rival.progress - player.progress) >= (rival.drag
                + rival.traction + player.drag + player.traction) / 2 - (1L << 16)
                || Math.abs(rival.lateralOffset - player.lateralOffset) > player.mass, 2000);

        Emulator.waitFor("the result screen", () -> RaceCanvas.state == 2
                && (Emulator.menu().state == 20 || Emulator.menu().state == 21), 120000);
        assertTrue(RaceCanvas.raceOver);
        assertTrue(player.velocity <= 0);
        // State 20 is expected after a first-place finish, and 21 after any other rank.
        assertEquals(RaceCanvas.finalRank == 1 ? 20 : 21, Emulator.menu().state);
    }
}
