/*
 * Checks the 创建角色 login all the way to play. A record is saved first so that its removal can be
 * seen. The server's menu reply then opens a birthplace choice on screen state 7 with menu mode 1.
 * Taking its second row ends on the game screen with that map downloaded, and the login request
 * carries the chosen birthplace.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * 创建角色: records cleared, the birthplace menu, then the game on the downloaded map.
 */
public class CreateTest {
    @Test
    public void createClearsRecordsOffersBirthplacesAndEntersOnTheChosenMap() throws Exception {
        Phone.start();
        GameScreen.saveRecord("junk", new byte[] {1});
        Phone.login("13800000001", "123456", "Tom", "createCmd");
        assertEquals("正在创建角色\n", Phone.screen());
        Phone.waitFor(() -> GameScreen.screenState == 7);
        assertEquals(1, GameScreen.menuMode);
        assertTrue(Phone.screen().contains("选择出生地\n轩辕城\n神农谷\n"));

        // NUM8 moves the selection down one row from the first, so the left soft key takes the
        // second birthplace. That row's value 2 shows up as GameScreen.birthplace, as the map name
        // map2 and in the logged request.
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.screenState == 3 && "map2".equals(GameState.mapName));
        assertEquals("2", GameScreen.birthplace);
        assertNotNull(GameScreen.readRecord("map2"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("junk"));
        assertTrue(Phone.log().contains("&男性&2&0&S40_3&1.8&2&0 -> enter&1001&Tom"));
    }
}
