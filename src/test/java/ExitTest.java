/*
 * Checks that three NUM8 presses reach 退   出, the fourth main menu row. Choosing it is expected to
 * clear GameLit.running and make the emulator drop GameLit.instance as its current MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * 退   出 on the main menu ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.press(Canvas.KEY_NUM8, 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !GameLit.running);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameLit.instance);
        assertNotSame(GameLit.instance, MIDletBridge.getCurrentMIDlet());
    }
}
