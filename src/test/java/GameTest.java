/*
 * Plays one session across ordered tests. The class setup enters the game once, adds a second user
 * who can send messages, and waits for the first map to be taken in. The tests then run in name
 * order on that shared state: role, chat lists, menu state. Each test is expected to end back on
 * the game canvas, so one that opens the chat room leaves through backToGame. Together they cover
 * walking, the game and main menus, the chat room's send form, channels, polling, the ./goto
 * number box and an alert during play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game screen and what opens from it, played as Tom (user 1001) on map 1 beside Bob (1002).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void enterTheGame() throws Exception {
        Phone.start();
        Phone.enterGame();
        Phone.createRole("13900000002", "111111", "Bob");
        // GameState.update clears mapArrived when it takes the map record, so this wait keeps the
        // first test from painting before the map is handled.
        Phone.waitFor(() -> GameState.mapName != null && !GameState.mapArrived);
    }

    /**
     * NUM0 reaches GameState.update's key check, which calls GameLit.showScreen with mode 6. The
     * room counts as open only once the display has also left the game canvas.
     */
    private static void openChatRoom() throws Exception {
        Phone.press(Canvas.KEY_NUM0);
        Phone.waitFor(() -> GameLit.screen != null && GameLit.screen.mode == 6 && GameLit.display.getCurrent() != GameScreen.instance);
    }

    /**
     * Selects the message at this index in the room's list and opens the reply form, mode 3. The
     * message's prefix sets the form's channel, as test10 checks for each prefix.
     */
    private static void openSendForm(int message) throws Exception {
        openChatRoom();
        GameLit.screen.friendList.setSelectedIndex(message, true);
        Phone.command("enterCmd");
        Phone.waitFor(() -> GameLit.screen.mode == 3 && GameLit.display.getCurrent() == GameLit.screen);
    }

    /**
     * Gives the command and waits for the game canvas to be current again. Callers pass whichever
     * command closes the screen they left open.
     */
    private static void backToGame(String command) throws Exception {
        Phone.command(command);
        Phone.waitFor(() -> GameLit.display.getCurrent() == GameScreen.instance);
    }

    @Test
    public void test01TheGameScreenShowsMapRoleAndNewestMessageAndTheRoleWalksOnScreen() throws Exception {
        // The screen text holds what paint draws: the map name and the role's name, with no chat
        // message yet.
        assertEquals("map1\nTom\n", Phone.screen());
        Player role = GameState.players[1];
        assertEquals(64, role.x);
        // Each step walks 2 px by key index: NUM4 takes x from 64 to 62, and NUM8 takes y from 64
        // to 66.
        Phone.press(Canvas.KEY_NUM4);
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(62, role.x);
        assertEquals(66, role.y);
        // Canvas game actions walk too: two RIGHT presses take x from 62 to 66, and one up takes y
        // from 66 back to 64.
        Phone.press(GameScreen.instance.getKeyCode(Canvas.RIGHT), 2);
        Phone.press(Phone.up());
        assertEquals(66, role.x);
        assertEquals(64, role.y);
        // From x 127 a step right would reach 129, and walk clamps it back to 127. x is then reset
        // to 64 for the later tests.
        role.x = 127;
        Phone.press(Canvas.KEY_NUM6);
        assertEquals(127, role.x);
        role.x = 64;

        // paint writes only Chat.messages.lastElement, on the bottom line, so the newest message
        // ends the screen text.
        Chat.addMessage("Bob", "【公】Bob:hi");
        assertTrue(Phone.screen().endsWith("Tom\n【公】Bob:hi\n"));
    }

    @Test
    public void test02TheOneKeyOpensTheGameMenuWhoseHelpAndAboutComeBack() throws Exception {
        // NUM1 opens the game menu with menuState 2, and the right soft key takes update's other
        // branch through leavePhase back to 1.
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(2, GameState.menuState);
        assertTrue(Phone.screen().contains("帮   助\n关   于\n"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameState.menuState);

        // Row 0 is help and row 1 is about. NUM8 pressed row times selects the row, and update
        // changes to screen state 5 + row with arg 0, so the right soft key there returns to the
        // game with play resumed.
        for (int row = 0; row < 2; row++) {
            Phone.press(Canvas.KEY_NUM1);
            Phone.press(Canvas.KEY_NUM8, row);
            Phone.press(Phone.LEFT_SOFT);
            assertEquals(5 + row, GameScreen.screenState);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(3, GameScreen.screenState);
            assertEquals(1, GameState.menuState);
        }
    }

    @Test
    public void test03TheLeftSoftKeyOpensTheMainMenuWhoseContinueResumesTheGame() throws Exception {
        // x is moved to 30 so the test can see that resuming keeps both the same Player object and
        // its position.
        Player role = GameState.players[1];
        role.x = 30;
        // The left soft key leaves the game for the main menu, state 2, whose first row 继   续 the
        // next left soft press takes.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, GameScreen.screenState);
        Phone.waitFor(() -> Phone.screen().equals("继   续\n帮   助\n关   于\n退   出\n"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, GameScreen.screenState);
        assertEquals(30, GameState.players[1].x);
        assertEquals(role, GameState.players[1]);
    }

    @Test
    public void test04TheZeroKeyOpensTheChatRoom() throws Exception {
        // With both chat lists emptied, the room has no list to choose from, so friendList stays
        // null.
        Chat.messages.removeAllElements();
        Chat.senders.removeAllElements();
        openChatRoom();
        assertNull(GameLit.screen.friendList);
        backToGame("exitCmd");

        // Replying to a 【商】 message fills the name field with its sender and sets the channel
        // choice to row 2.
        Chat.addMessage("Bob", "【商】Bob:hi");
        openSendForm(0);
        assertEquals("Bob", ((TextField) Phone.field(GameLit.screen, "phoneField")).getString());
        assertEquals(2, ((ChoiceGroup) Phone.field(GameLit.screen, "genderGroup")).getSelectedIndex());
        backToGame("errorCmd");

        openChatRoom();
        assertEquals("【商】Bob:hi", ((List) GameLit.display.getCurrent()).getString(0));
        // createCmd on the chosen message adds its sender as a friend. The request is user id
        // 1001, then the fields joined by '&', and the unset last two fields come out as null. The
        // server's alert follows, and the room's list is shown again.
        Phone.command("createCmd");
        Phone.waitFor(() -> Phone.alert().equals("已加Bob为好友"));
        assertTrue(Phone.log().contains("1001&addfriend&1001&0&Bob&null&null"));
        Phone.waitFor(() -> GameLit.display.getCurrent() == GameLit.screen.friendList);
        backToGame("deleteCmd");
    }

    @Test
    public void test05SendSendsOnTheChosenChannelAndKeepsALocalCopy() throws Exception {
        // Row 0 is the 【公】 channel. With no message text the form alerts and is expected to send
        // nothing. After hello is typed, the chat request goes out and the server answers
        // CSuccess.
        openSendForm(0);
        Phone.choose("genderGroup", 0);
        Phone.type("phoneField", " ");
        Phone.command("enterCmd");
        Phone.waitFor(() -> Phone.alert().equals("发送信息不能为空！"));
        Phone.type("passwordField", "hello");
        Phone.command("enterCmd");
        Phone.waitFor(() -> Phone.log().contains("1001&chat&1001&0&w&0&hello -> CSuccess"));
        // The local copy is filed at once with the sender's prefix, under w, the same value the
        // request carried as its target field.
        assertEquals("【公】Tom:hello", Chat.messages.lastElement());
        assertEquals("w", Chat.senders.lastElement());
        Phone.waitFor(() -> GameLit.screen.mode == 6 && GameLit.display.getCurrent() == GameLit.screen.friendList);

        // enterCmd on the list reopens the reply form, and exitCmd on the form returns to the
        // list, not to the game.
        Phone.command("enterCmd");
        Phone.waitFor(() -> GameLit.screen.mode == 3);
        Phone.command("exitCmd");
        Phone.waitFor(() -> GameLit.screen.mode == 6 && GameLit.display.getCurrent() == GameLit.screen.friendList);
        backToGame("deleteCmd");
    }

    @Test
    public void test06ChannelsOpenAndCloseAndAClosedChannelGetsNothing() throws Exception {
        // createCmd opens channel row 2 and deleteCmd closes it, and each time the row's label
        // changes to show the new mark. The close is logged as a channel request with fields 2 and
        // 1.
        openSendForm(0);
        Phone.choose("genderGroup", 2);
        Phone.command("createCmd");
        Phone.waitFor(() -> GameLit.screen.mode == 3 && GameLit.display.getCurrent() == GameLit.screen);
        assertEquals("交易已打开", ((ChoiceGroup) Phone.field(GameLit.screen, "genderGroup")).getString(2));
        Phone.choose("genderGroup", 2);
        Phone.command("deleteCmd");
        Phone.waitFor(() -> GameLit.screen.mode == 3 && GameLit.display.getCurrent() == GameLit.screen);
        assertEquals("交易已关闭", ((ChoiceGroup) Phone.field(GameLit.screen, "genderGroup")).getString(2));
        Phone.waitFor(() -> Phone.log().contains("1001&channel&1001&0&2&1&null -> CSuccess"));
        backToGame("errorCmd");

        // Two lines posted as the second user: the one on channel 2, now closed, is never filed,
        // and the one on channel 0 is. The wait on the channel-0 line gives the earlier line time
        // to be handled first.
        Phone.post("1002&chat&1002&0&w&2&closed\n1002&chat&1002&0&w&0&open\n");
        Phone.waitFor(() -> Chat.messages.lastElement().equals("【公】Bob:open"));
        assertFalse(Chat.messages.contains("【商】Bob:closed"));
    }

    @Test
    public void test07PollingBringsAnotherUsersMessageToTheChatRoomAndTheScreen() throws Exception {
        // A message on channel 6 addressed to this role is filed with the sender's name in front
        // and under that sender. Polling brings it in with no action in the room, and paint then
        // shows it on the bottom line.
        Phone.post("1002&chat&1002&0&Tom&6&psst\n");
        Phone.waitFor(() -> Chat.messages.lastElement().equals("Bob对你说:psst"));
        assertEquals("Bob", Chat.senders.lastElement());
        assertTrue(Phone.screen().endsWith("Bob对你说:psst\n"));
        openChatRoom();
        List room = (List) GameLit.display.getCurrent();
        assertEquals("Bob对你说:psst", room.getString(room.size() - 1));
        backToGame("deleteCmd");
    }

    @Test
    public void test08GotoOpensTheNumberBoxThatLoadsTheMapOrCancels() throws Exception {
        // Sending ./goto as the text is expected to hand the display back to the game canvas with
        // the number box open, menuState 6.
        openSendForm(0);
        Phone.type("passwordField", "./goto");
        Phone.command("enterCmd");
        Phone.waitFor(() -> GameState.current != null && GameLit.display.getCurrent() == GameScreen.instance);
        assertEquals(6, GameState.menuState);
        assertTrue(Phone.screen().contains("地图编号"));
        // NUM5 and the left soft key finish the box. update then queues a goto request with 5 and
        // moves to the loading screen, state 4, with loading stage 7. That screen's fresh login
        // carries the 7 and brings map5.
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameScreen.screenState == 3 && "map5".equals(GameState.mapName));
        assertTrue(Phone.log().contains("1001&goto&1001&0&5&null&null -> CSuccess"));
        assertTrue(Phone.log().contains("&7&0&S40_3&1.8&0&1 -> enter&1001&Tom"));

        openSendForm(0);
        Phone.type("passwordField", "./goto");
        Phone.command("enterCmd");
        Phone.waitFor(() -> GameState.current != null && GameLit.display.getCurrent() == GameScreen.instance);
        // The right soft key cancels the box, and leavePhase returns to play and drops the box.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameState.menuState);
        assertNull(GameState.current);
    }

    @Test
    public void test09AnAlertWhilePlayingGoesBackToPlay() throws Exception {
        // The game menu is opened first. An alert during play keeps screen state 3, because
        // dispatch only leaves for the main menu outside state 3, and the test expects the menu
        // closed afterwards.
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(2, GameState.menuState);
        GameState.sendRequest("addfriend", Chat.userId, "0", "Nobody", null, null);
        Phone.waitFor(() -> Phone.alert().equals("查无此人"));
        assertEquals(3, GameScreen.screenState);
        assertEquals(1, GameState.menuState);
        Phone.waitFor(() -> GameLit.display.getCurrent() == GameScreen.instance);
    }

    @Test
    public void test10AMessagesPrefixPicksTheChannelOfItsReply() throws Exception {
        // One message per channel, in channel order, so the loop index is both the list row and
        // the expected channel. Only the 【匿】 message, row 1, leaves the reply's name field empty.
        String[] messages = {"【公】a:1", "【匿】某人:2", "【商】a:3", "【队】a:4", "【友】a:5", "【帮】a:6", "你对a说:7"};
        Chat.messages.removeAllElements();
        Chat.senders.removeAllElements();
        for (String message : messages) {
            Chat.addMessage("a", message);
        }
        for (int channel = 0; channel < messages.length; channel++) {
            openSendForm(channel);
            assertEquals(channel, SocialForm.channelIndex);
            assertEquals(channel == 1 ? "" : "a", ((TextField) Phone.field(GameLit.screen, "phoneField")).getString());
            Phone.command("exitCmd");
            Phone.waitFor(() -> GameLit.screen.mode == 6);
            backToGame("deleteCmd");
        }
    }
}
