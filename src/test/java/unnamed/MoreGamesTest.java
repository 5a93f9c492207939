/*
 * With a game catalog URL in the JAD, the third main-menu row reads More games. Choosing it hands
 * the URL to platformRequest. The test catches that call by swapping the bridge's MicroEmulator
 * for a proxy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MoreGamesTest {

    @Test
    public void theCatalogUrlAddsMoreGamesWhichHandsItToPlatformRequest() throws Exception {
        Emulator.startToMainMenu("UNITYGAMECATALOGURL: http://localhost/games");
        final String[] requested = new String[1];
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy stores the platformRequest argument and returns false, which in MIDP means the
        // MIDlet need not exit. Every other call goes on to the real emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requested[0] = (String) args[0];
                        return Boolean.FALSE;
                    }
                    return method.invoke(emulator, args);
                }));

        assertEquals("More games", Emulator.menu().mainMenuItems[2]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The request can come after the key press returns, so the array is polled.
        Emulator.waitFor("the platform request", () -> requested[0] != null, 3000);
        assertEquals("http://localhost/games", requested[0]);
    }
}
