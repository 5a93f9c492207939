/*
 * The first Play goes through the intro to the level select. Later, Play opens state 13, whose top
 * row goes straight to the level select and whose second row starts a new game through its confirm
 * and the intro.
 */
package unnamed;

import org.junit.Test;

public class PlayTest {

    @Test
    public void theFirstPlayShowsTheIntroAndLaterPlaysOfferContinueOrANewGame() throws Exception {
        Emulator.startToMainMenu();
        Emulator.playToLevelSelect();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);

        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(13);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(14);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForMenu(3);
        Emulator.newGame();
    }
}
