/*
 * Logs in through a proxy port whose socket accepts but never answers, leaving one request pending
 * on the loading screen. It then ages GameState.lastActivity past two minutes and expects the
 * queue and both buffers emptied and the menu back.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Two minutes without a reply on the loading screen give up the login.
 */
public class TimeoutTest {
    @Test
    public void noReplyForTwoMinutesClearsBuffersAndQueueBackToTheMainMenu() throws Exception {
        Phone.start();
        ServerSocket silent = new ServerSocket(0);
        Phone.useProxy(silent.getLocalPort());
        PacketQueue.sendBuffer.append("sent");
        PacketQueue.receiveBuffer.append("received");
        Phone.login("13800000001", "123456", "Tom", "enterCmd");
        Socket request = silent.accept();
        assertEquals(1, NetworkThread.queue.size());
        assertEquals("正在进入游戏\n", Phone.screen());

        // 120001 ms is one past two minutes, so the timeout fires at once rather than after a real
        // wait.
        GameState.lastActivity -= 120001L;
        Phone.waitFor(() -> GameScreen.screenState == 2);
        assertEquals(0, NetworkThread.queue.size());
        assertEquals("", PacketQueue.sendBuffer.toString());
        assertEquals("", PacketQueue.receiveBuffer.toString());
        request.close();
        silent.close();
    }
}
