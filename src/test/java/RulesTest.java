/*
 * Checks game helpers that need no emulator: NetworkThread's private escape and unescape,
 * LoginRequest.build, GameScreen.splitString, the key handling of UiFlags, NumberInput and
 * DigitInput, Chat's cap and GameState.drawIcon. The key tests set GameScreen's private static
 * pressedKey before each handle call, and the value stays set for later tests in the same JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that need no running phone.
 */
public class RulesTest {
    /**
     * Looks up a method taking one String and invokes it with a null receiver, so only static
     * methods work here. A failure inside comes back wrapped in InvocationTargetException.
     */
    private static Object call(String name, String text) throws Exception {
        Method method = NetworkThread.class.getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return method.invoke(null, text);
    }

    private static void key(int index) throws Exception {
        Field pressedKey = GameScreen.class.getDeclaredField("pressedKey");
        pressedKey.setAccessible(true);
        // pressedKey holds a key index, not a key code; the tests below act on it the next time a
        // box or menu handles keys.
        pressedKey.setInt(null, index);
    }

    @Test(timeout = 10000)
    public void escapeAndUnescapeRoundTrip() throws Exception {
        String text = "a中\\~é文b";
        String escaped = (String) call("escape", text);
        // 中 is U+4E2D, é U+00E9 and 文 U+6587, so each becomes '\' and four lowercase hex digits,
        // as do '\' (005c) and '~' (007e); ASCII letters pass unchanged.
        assertEquals("a\\4e2d\\005c\\007e\\00e9\\6587b", escaped);
        assertEquals(text, call("unescape", escaped).toString());
        // A cut escape is kept as it came.
        assertEquals("a\\4e", call("unescape", "a\\4e").toString());
    }

    @Test
    public void buildJoinsFieldsAfterTheTypeAndEndsWithANewline() {
        LoginRequest request = new LoginRequest();
        // With no field added, only the type and the newline remain, with no '&'.
        assertEquals("T\n", request.build("T"));
        request.add("poll");
        request.add(null);
        // The null field comes out as the text null.
        assertEquals("1001&poll&null\n", request.build("1001"));
    }

    @Test
    public void splitStringKeepsEmptyPieces() {
        // A trailing separator gives a last empty piece and a leading one a first, unlike
        // String.split, which drops trailing empties; an empty text still gives one piece.
        assertArrayEquals(new String[] {"a", "b", ""}, GameScreen.splitString("a|b|", '|'));
        assertArrayEquals(new String[] {"", "x"}, GameScreen.splitString("&x", '&'));
        assertArrayEquals(new String[] {""}, GameScreen.splitString("", '|'));
    }

    @Test
    public void menuCursorWrapsAndASelectionIsTakenOnce() throws Exception {
        UiFlags menu = new UiFlags();
        menu.reset();
        menu.setup(null, new String[] {"a", "b", "c"}, null);
        // From cursor 0 on three entries, index 0 wraps to the last, 2, and index 1 then wraps
        // from 2 back to 0.
        key(0);
        menu.handleKeys();
        assertEquals(2, menu.cursor);
        key(1);
        menu.handleKeys();
        assertEquals(0, menu.cursor);
        key(2);
        menu.handleKeys();
        assertEquals(0, menu.takeSelection());
        // The first take returns the chosen row and clears it; a second take gets 100.
        assertEquals(100, menu.takeSelection());
    }

    @Test
    public void numberBoxMapsKeysDeletesCancelsAndStopsAtTenDigits() throws Exception {
        NumberInput box = new NumberInput("n");
        // After index 3 deletes one digit these read 123456789, so each index typed one digit;
        // index 0 types 2 and index 1 types 8, though the menu moves its cursor with them.
        int[] keys = {7, 0, 8, 5, 9, 6, 10, 1, 11, 12};
        for (int index : keys) {
            key(index);
            box.handleKeys();
        }
        key(3);
        box.handleKeys();
        key(2);
        box.handleKeys();
        assertTrue(box.done);
        assertEquals("123456789", box.result);

        NumberInput empty = new NumberInput("n");
        // On an empty box, index 3 cancels instead of deleting, and done stays false.
        key(3);
        empty.handleKeys();
        assertTrue(empty.cancelled);
        assertFalse(empty.done);

        // Both number boxes stop at ten digits.
        NumberInput full = new NumberInput("n");
        DigitInput other = new DigitInput("n");
        // pressedKey stays 7 across all eleven calls, so each call sees the key again. Both boxes
        // refuse the eleventh digit.
        key(7);
        for (int i = 0; i < 11; i++) {
            full.handleKeys();
            other.handleKey();
        }
        key(2);
        full.handleKeys();
        other.handleKey();
        assertEquals("1111111111", full.result);
        assertEquals("1111111111", other.result);
    }

    @Test
    public void chatKeepsTheNewestTwentyInStep() {
        for (int i = 0; i < 25; i++) {
            // Twenty-five messages over a cap of twenty lose the five oldest, m0 to m4, from both
            // vectors alike, so senders and messages stay paired.
            Chat.addMessage("s" + i, "m" + i);
        }
        Chat.refresh();
        assertEquals(20, Chat.messages.size());
        assertEquals("m5", Chat.messages.firstElement());
        assertEquals("s5", Chat.senders.firstElement());
    }

    @Test
    public void drawIconDrawsOnlyFramesInsideTheStrip() {
        // Screen draws nothing, so only the 65 by 13 size of this image matters.
        Image strip = new Image() {
            public int getWidth() {
                return 65;
            }

            public int getHeight() {
                return 13;
            }
        };
        Phone.Screen screen = new Phone.Screen();
        // With 13-wide frames a 65-wide strip holds frames 0 to 4: frame 4 is drawn from source x
        // 52 (4 × 13). Frame 5 would start at 65, past the end, and is skipped, as is a null
        // image, so one region is recorded.
        GameState.drawIcon(screen, strip, 0, 0, 4, 0);
        GameState.drawIcon(screen, strip, 0, 0, 5, 0);
        GameState.drawIcon(screen, null, 0, 0, 0, 0);
        assertEquals("52 ", screen.regions.toString());
    }
}
