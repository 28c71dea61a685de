import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * With the server gone, every failed request counts: the alert from the third, the end at ten.
 */
public class NetworkFailureTest {
    @Test
    public void failedRequestsAlertFromTheThirdAndStopTheMidletAtTen() throws Exception {
        Phone.start();
        Phone.post("2&login&13800000001&13800000001&123456&Tom&x&y&2&0&S40_3&1.8&1&0\n");
        Phone.login("13800000001", "123456", "Tom", "enterCmd");
        Phone.waitFor(() -> GameScreen.screenState == 7);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.screenState == 3);
        Phone.proxy.stop(0);

        long stopped = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.alert().equals("网络中断！"));
        assertFalse(System.currentTimeMillis() - stopped < 2 * 3000);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameLit.instance);
        assertFalse(GameLit.running);
    }
}
