/*
 * Checks that exitCmd on the login form, 退出游戏, ends the MIDlet, seen as the emulator's current
 * MIDlet no longer being GameLit.instance.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 退出游戏 on the login form ends the MIDlet.
 */
public class LoginExitTest {
    @Test
    public void exitGameEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.openLogin();
        Phone.command("exitCmd");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameLit.instance);
        assertNotSame(GameLit.instance, MIDletBridge.getCurrentMIDlet());
    }
}
