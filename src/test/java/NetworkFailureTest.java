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
        Phone.enterGame();
        Phone.proxy.stop(0);

        long stopped = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.alert().equals("网络中断！"));
        assertFalse(System.currentTimeMillis() - stopped < 2 * 3000);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameLit.instance);
        assertFalse(GameLit.running);
    }
}
