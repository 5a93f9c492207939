package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet on MicroEmulator, headless, once per test JVM, and drives it through the
 * device's key events.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Starts common.MainMidlet with the properties of race.jad plus the given JAD lines.
     */
    static void start(String... extraJadLines) throws Exception {
        File jad = File.createTempFile("race", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("race.jad")), "UTF-8"));
        for (String line : extraJadLines) {
            out.write(line + "\n");
        }
        out.close();
        Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "common.MainMidlet" });
        waitFor("the game's first frame", () -> RaceCanvas.instance != null && RaceCanvas.instance.graphics != null,
                10000);
    }

    static GameMenu menu() {
        return RaceCanvas.instance.screen;
    }

    /**
     * A key press held for a moment, then released, as the device sends it.
     */
    static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(250);
    }

    static void press(char key) throws InterruptedException {
        press((int) key);
    }

    /**
     * Holds a key down for the given time.
     */
    static void hold(int keyCode, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void waitForMenu(int state) throws InterruptedException {
        waitFor("menu state " + state, () -> RaceCanvas.state == 2 && menu().state == state, 15000);
    }

    /**
     * Logo, language list, sound prompt (answered with the cursor row) and the three splash screens,
     * up to the main menu.
     */
    static void startToMainMenu(String... extraJadLines) throws Exception {
        start(extraJadLines);
        waitForMenu(28);
        press(FIRE);
        waitForMenu(27);
        press(FIRE);
        splashesToMainMenu();
    }

    static void splashesToMainMenu() throws Exception {
        skipSplashes();
        waitForMenu(3);
    }

    static void skipSplashes() throws Exception {
        waitForMenu(2);
        press('5');
        waitForMenu(1);
        press('5');
        waitForMenu(25);
        press('5');
    }

    /**
     * From the main menu, on a first play: Play, the intro, the level select.
     */
    static void playToLevelSelect() throws Exception {
        press(FIRE);
        waitForMenu(12);
        press(FIRE);
        waitForMenu(14);
    }

    /**
     * From the main menu, after a first play: Play, New game, its confirm, the intro.
     */
    static void newGame() throws Exception {
        press(FIRE);
        waitForMenu(13);
        press(DOWN);
        press(FIRE);
        waitForMenu(6);
        press(FIRE);
        waitForMenu(12);
    }

    /**
     * From the level select: the level under the cursor, the car under the cursor, the loading
     * screen, and 5 to start the race.
     */
    static void levelToRace() throws Exception {
        press(FIRE);
        waitForMenu(15);
        press(FIRE);
        waitFor("the loading screen", () -> RaceCanvas.state == 5, 15000);
        press('5');
        waitFor("the race", () -> RaceCanvas.state == 3, 5000);
    }

    /**
     * The key that RaceCanvas.mapKeyCode turns into the given mask.
     */
    static int keyFor(int mask) {
        switch (mask) {
            case 1: return '0';
            case 2: return '1';
            case 1024: return UP;
            case 8: return '3';
            case 4096: return LEFT;
            case 8192: return RIGHT;
            case 128: return '7';
            case 2048: return DOWN;
            case 512: return '9';
            default: throw new IllegalArgumentException("mask " + mask);
        }
    }

    static CarPhysics player() {
        return RaceCanvas.instance.playerCar;
    }

    /**
     * '#' then four keys.
     */
    static void cheat(String keys) throws InterruptedException {
        press('#');
        for (char key : keys.toCharArray()) {
            press(key);
        }
    }
}
