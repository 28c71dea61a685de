/*
 * Drives the running game's main menu through the Phone helper, which starts one emulator for the
 * whole class and taps keys between frames. Each test starts on the menu (state 2) with the cursor
 * on 登   录 and must leave it there. One test walks the cursor through all four entries and wraps.
 * The other two open help (state 5) and about (state 6) with the left soft key, page through them,
 * and check the arrows drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu over the cover, help and about, as GameLit starts them.
 */
public class MainMenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void onMainMenu() throws Exception {
        // The phone is shared by all tests, so a test that ends off the menu or with the cursor
        // moved makes this wait fail after sixty seconds.
        Phone.waitFor(() -> GameScreen.screenState == 2 && Phone.screen().equals("登   录\n"));
    }

    @Test
    public void compactRowStepsThroughTheEntriesAndWraps() throws Exception {
        String[] rows = {"帮   助", "关   于", "退   出", "登   录"};
        for (String row : rows) {
            Phone.press(Canvas.KEY_NUM8);
            assertEquals(row + "\n", Phone.screen());
        }
        Phone.press(Canvas.KEY_NUM2);
        assertEquals("退   出\n", Phone.screen());
        // Up from 登   录 wrapped to 退   出, so one step down puts the cursor back where the next
        // test expects it.
        Phone.press(Canvas.KEY_NUM8);
        assertEquals("登   录\n", Phone.screen());
    }

    @Test
    public void helpPagesZeroToFiveAndBack() throws Exception {
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, GameScreen.screenState);
        assertTrue(Phone.screen().startsWith("== 游戏介绍 == \n"));
        assertTrue(Phone.screen().endsWith("返回\n↓\n"));
        // Six more presses take help from page 0 to page 5, the last, where only ↑ follows 返回.
        Phone.press(Canvas.KEY_NUM8, 6);
        assertEquals("官方网站\nwww.game-site.example\n返回\n↑\n", Phone.screen());
        Phone.press(Phone.up());
        assertTrue(Phone.screen().endsWith("返回\n↓\n↑\n"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void aboutPagesZeroToTwoShowTheDownArrowWhileAPageFollows() throws Exception {
        Phone.press(Canvas.KEY_NUM8, 2);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(6, GameScreen.screenState);
        assertTrue(Phone.screen().endsWith("↓\n↓\n"));
        Phone.press(Canvas.KEY_NUM8);
        assertTrue(Phone.screen().endsWith("↓\n↓\n↑\n↑\n"));
        Phone.press(Canvas.KEY_NUM8, 2);
        assertEquals("000-00000000\n返回\n返回\n↑\n↑\n", Phone.screen());
        Phone.press(Canvas.KEY_NUM2, 2);
        // In about the left soft key leads back to the menu, where help used the right one.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, GameScreen.screenState);
    }
}
