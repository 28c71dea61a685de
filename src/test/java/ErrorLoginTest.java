/*
 * Checks that 报错登录 removes the stored records before the server answers. It then offers the same
 * server choice as 进入游戏, which enters play.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * 报错登录 clears the records, then logs in like 进入游戏.
 */
public class ErrorLoginTest {
    @Test
    public void errorLoginClearsRecordsAndLogsInLikeEnter() throws Exception {
        Phone.start();
        Phone.createRole("13800000001", "123456", "Tom");
        GameScreen.saveRecord("junk", new byte[] {1});
        Phone.login("13800000001", "123456", "Tom", "errorCmd");
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("junk"));
        Phone.waitFor(() -> GameScreen.screenState == 7 && GameScreen.menuMode == 2);
        // No move is made first, so the left soft key takes the first server row.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.screenState == 3);
        assertTrue(Phone.log().contains("&4&0&S40_3&1.8&0&1 -> enter&1001&Tom"));
    }
}
