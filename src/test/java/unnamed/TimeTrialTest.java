/*
 * Drives a single-car timed stage reached with RIGHT at level select. It checks the gearbox, the
 * countdown and clock, and three key prompts: one answered right, one answered half wrong, and one
 * left to time out. driveUntil plays the driver between checks and shifts up near each gear's top
 * speed. assertLanded and wrongKeyFor support the prompt checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTrialTest {

    /**
     * Shifts up whenever the gear's top speed is reached, until the condition holds.
     */
    static void driveUntil(String what, Emulator.Condition condition) throws Exception {
        // Gives up after 60 s in total and polls the condition every 100 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            CarPhysics car = Emulator.player();
            // Shifts only in the timed zone, with no prompt pending, below gear 4, and at 90% of
            // the gear's top speed. If getMaxSpeed returns 100 << 16, shifting starts from 90 <<
            // 16.
            if (RaceCanvas.timedMode && !RaceCanvas.startPending && car.currentGear < 4
                    && car.velocity >= car.getMaxSpeed() * 9 / 10) {
                Thread.sleep(1500);
                // After the 1.5 s pause, the prompt and the condition are checked again, so no UP
                // is pressed once either has come up.
                if (!RaceCanvas.startPending && !condition.holds()) {
                    Emulator.hold(Emulator.UP, 150);
                }
            }
            Thread.sleep(100);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out driving until " + what);
            }
        }
    }

    static void assertLanded(int landing, CarPhysics car) {
        // Drops the 16 fraction bits, so a landing of 1200 accepts whole positions 1200 to 1499.
        long at = car.progress >> 16;
        assertTrue("at the landing point " + landing + ": " + at, at >= landing && at < landing + 300);
    }

    static int wrongKeyFor(int mask) {
        // Gives '0' for mask 2 and '1' for any other mask, to be pressed as the wrong answer to a
        // prompt.
        return mask == 2 ? '0' : '1';
    }

    @Test
    public void theGearboxTheTimerAndTheKeyPromptsRunTheStage() throws Exception {
        Emulator.startToMainMenu();
        Emulator.cheat("1479");
        Emulator.playToLevelSelect();
        Emulator.press(Emulator.RIGHT);
        Emulator.levelToRace();
        RaceCanvas race = RaceCanvas.instance;
        CarPhysics car = Emulator.player();
        assertEquals(0, GameMenu.raceMode);
        assertEquals(1, race.cars.length);

        Emulator.waitFor("the timed zone", () -> RaceCanvas.timedMode, 20000);
        assertEquals(1, car.currentGear);
        Emulator.waitFor("the countdown", () -> RaceCanvas.countdown <= 0, 10000);
        int timeLeft = RaceCanvas.timeLimit;
        Emulator.waitFor("the clock", () -> RaceCanvas.timeLimit < timeLeft - 1000, 5000);

        Emulator.waitFor("top of gear 1", () -> car.velocity >= car.getMaxSpeed() * 9 / 10, 20000);
        Thread.sleep(1500);
        // The 400 ms hold must still raise the gear by exactly one, from 1 to 2, which is read
        // after a 300 ms settle.
        Emulator.hold(Emulator.UP, 400);
        Thread.sleep(300);
        assertEquals("one press, one gear", 2, car.currentGear);

        // first sign: the right key passes and sends the car back through the zone, marker hidden
        driveUntil("the first prompt", () -> RaceCanvas.startPending);
        assertFalse(TrackRenderer.sprites[7].hidden);
        Emulator.press(Emulator.keyFor(race.promptKey));
        assertFalse(RaceCanvas.startPending);
        assertTrue(TrackRenderer.sprites[7].hidden);
        assertEquals(2, race.phase);
        Emulator.waitFor("the car back at the zone", () -> car.progress >> 16 < RaceTrack.ranges[3], 2000);

        // second sign asks for two keys: the first is right, the second wrong, and the car spins out
        driveUntil("the second prompt", () -> RaceCanvas.startPending);
        // A stateTimer below 10 shows that the timer was restarted for this prompt rather than
        // carried over.
        assertTrue("a new prompt starts its timer", race.stateTimer < 10);
        Emulator.press(Emulator.keyFor(race.promptKey));
        assertTrue(RaceCanvas.startPending);
        Emulator.press(wrongKeyFor(race.promptKey));
        assertFalse(RaceCanvas.startPending);
        Emulator.waitFor("the spin", () -> car.flashing, 3000);
        assertEquals("stopped, restarting in gear 1", 1, car.currentGear);
        // After the spin the car must sit within 300 units past promptRanges[3], and after the
        // timeout below, past promptRanges[5].
        assertLanded(race.levelData.promptRanges[3], car);
        assertEquals(1, race.phase);

        // third sign: no key until the time runs out spins the car out as well
        driveUntil("the third prompt", () -> RaceCanvas.startPending);
        Emulator.waitFor("the timeout", () -> car.halted, 15000);
        Emulator.waitFor("the spin", () -> car.flashing, 3000);
        assertLanded(race.levelData.promptRanges[5], car);
    }
}
