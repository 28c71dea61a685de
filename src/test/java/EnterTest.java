/*
 * Checks 进入游戏 for an existing role. The menu reply with mode 2 lists the servers and a 返回 row.
 * Choosing 返回 ends the login on the main menu, state 2. Choosing the second server sets
 * NetworkThread.serverHost and enters play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * 进入游戏 for a role: the server choice, where 返回 goes back and a server takes the login.
 */
public class EnterTest {
    @Test
    public void enterOffersServersAndTheChosenOneTakesTheLogin() throws Exception {
        Phone.start();
        Phone.createRole("13800000001", "123456", "Tom");
        Phone.login("13800000001", "123456", "Tom", "enterCmd");
        Phone.waitFor(() -> GameScreen.screenState == 7 && GameScreen.menuMode == 2);
        assertTrue(Phone.screen().contains("选择服务器\n一区\n二区\n返回\n"));
        // One NUM2 from the first row lands on 返回, the last of the three rows, so the selection
        // wraps upward; the test expects the main menu right after.
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, GameScreen.screenState);

        Phone.login("13800000001", "123456", "Tom", "enterCmd");
        Phone.waitFor(() -> GameScreen.screenState == 7 && GameScreen.menuMode == 2);
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.screenState == 3);
        assertEquals("s2.game-server.example:8183", NetworkThread.serverHost);
        assertTrue(Phone.log().contains("&1&0&S40_3&1.8&0&2 -> enter&1001&Tom"));
    }
}
