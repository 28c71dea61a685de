/*
 * Exercises the login form's paths that stop short of play, in name order, on one started phone
 * with one created role. It covers alerts for an unknown phone or a wrong password, the delete
 * confirmation, input checks, the prefilled phone field, and the route through a gateway or
 * straight to the server. It also covers how a reply body is split into text and records, and
 * drives LoginRequest.dispatch directly. Tests that point the phone at their own socket put the
 * shared proxy port back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The login form's ways that stay out of the game, with the loading screen and the stand-in, in
 * the order a user meets them; each opens the form from the main menu, which no login left yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.createRole("13900000009", "222222", "Eve");
    }

    @Test
    public void test1EnterAlertsAnUnknownPhoneOrAWrongPasswordOnTheMainMenu() throws Exception {
        // Both failures are server alerts. dispatch sends an alert received outside the game back
        // to the main menu, state 2, so each later test starts there.
        Phone.login("13800000001", "123456", "Tom", "enterCmd");
        Phone.waitFor(() -> Phone.alert().equals("角色不存在"));
        assertEquals(2, GameScreen.screenState);

        Phone.login("13900000009", "123456", "Eve", "enterCmd");
        Phone.waitFor(() -> Phone.alert().equals("密码错误"));
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void test2DeleteAsksFirstAndNoGoesBackToTheForm() throws Exception {
        Phone.login("13900000009", "222222", "Tom", "deleteCmd");
        SocialForm login = GameLit.screen;
        // The confirmation is a separate Form titled 删除角色 that names the role in its second item.
        // 否 returns to the login form and nothing is sent.
        Phone.waitFor(() -> GameLit.display.getCurrent() instanceof Form && GameLit.display.getCurrent() != login);
        Form confirm = (Form) GameLit.display.getCurrent();
        assertEquals("删除角色", confirm.getTitle());
        assertEquals("Tom", ((StringItem) confirm.get(1)).getText());
        login.commandAction(new Command("否", Command.CANCEL, 2), confirm);
        Phone.waitFor(() -> GameLit.display.getCurrent() == login);

        // Asked again after the name changed, it names the new role.
        Phone.type("nameField", "Eve");
        Phone.command("deleteCmd");
        Phone.waitFor(() -> GameLit.display.getCurrent() == confirm);
        assertEquals("Eve", ((StringItem) confirm.get(1)).getText());

        // 是 sends the delete request, and the server's reply, an alert, is logged after its
        // fields.
        login.commandAction(new Command("是", Command.OK, 1), confirm);
        Phone.waitFor(() -> Phone.alert().equals("角色已删除"));
        assertTrue(Phone.log().contains("&男性&3&0&S40_3&1.8&0&0 -> alert&角色已删除"));
    }

    @Test
    public void test3TheFormRefusesSpacesAndEmptyFieldsAndSendsNothing() throws Exception {
        // Counts the login requests so far by splitting the log at &login&. The refused entries
        // below must leave that count unchanged.
        int sent = Phone.log().split("&login&").length;
        Phone.login("13800000001", "123456", "T m", "enterCmd");
        Phone.waitFor(() -> Phone.alert().equals("您输入了非法字符！"));
        Phone.type("nameField", "");
        Phone.command("enterCmd");
        Phone.waitFor(() -> Phone.alert().equals("请输入登陆信息！"));
        // The pause gives a request time to reach the log if one had been sent.
        Thread.sleep(300);
        assertEquals(sent, Phone.log().split("&login&").length);
        // A valid name then does go out and meets the server's unknown-role alert.
        Phone.type("nameField", "Tom");
        Phone.command("enterCmd");
        Phone.waitFor(() -> Phone.alert().equals("角色不存在"));
    }

    @Test
    public void test4TheFormIsPrefilledFromTheStartStoreAndCmwapOrCmnetPicksTheRoute() throws Exception {
        // With GameScreen.phoneNumber emptied, the test expects the field to show the number used
        // by the earlier logins anyway.
        GameScreen.phoneNumber = "";
        Phone.openLogin();
        assertEquals("13800000001", ((TextField) Phone.field(GameLit.screen, "phoneField")).getString());

        StringBuffer requests = new StringBuffer();
        // The gateway answers every request with an alert, so the test sees the round trip end. On
        // the first network row the request line carries the full server URL to the fixed gateway
        // address, and the game server is named in X-Online-Host.
        ServerSocket gateway = fakeProxy(requests, "9:alert&ok".getBytes("ISO-8859-1"));
        Phone.useProxy(gateway.getLocalPort());
        Phone.command("enterCmd");
        Phone.waitFor(() -> Phone.alert().equals("ok"));
        assertTrue(requests.toString().startsWith("POST http://10.0.0.172:80/proxyserver "));
        assertTrue(requests.toString().contains("X-Online-Host: game-server.example:8183"));

        // Network row 1 posts straight to the server's URL. Only the request head is checked, so
        // the wait ends as soon as one has arrived.
        requests.setLength(0);
        Phone.openLogin();
        Phone.choose("networkGroup", 1);
        Phone.command("enterCmd");
        Phone.waitFor(() -> requests.length() > 0);
        assertTrue(requests.toString().startsWith("POST http://game-server.example:8183/proxyserver "));
        // Closes the socket and points the phone back at the shared proxy for the remaining tests.
        gateway.close();
        Phone.useProxy(Phone.proxy.getAddress().getPort());
    }

    @Test
    public void test5ReplyIsReadByItsLengthWithTextThenRecords() throws Exception {
        StringBuffer requests = new StringBuffer();
        // A reply that ends before its length gives the text that came.
        ServerSocket cut = fakeProxy(requests, "20:alert&cut".getBytes("ISO-8859-1"));
        Phone.useProxy(cut.getLocalPort());
        Phone.login("13800000001", "123456", "Tom", "enterCmd");
        Phone.waitFor(() -> Phone.alert().equals("cut"));
        cut.close();

        // A reply body is a length followed by that many characters: the text with its leading
        // mark, then records. Here the length counts only the text and the notes record with its
        // three bytes abc, so late lies past the end and is never stored. The escapes in the text
        // come out as a$你.
        String text = ":chat&Al&a\\0024\\4f60";
        String record = "$2=notes=3#abc";
        byte[] reply = ((text.length() + record.length()) + text + record + "$2=late=1#z").getBytes("ISO-8859-1");
        ServerSocket server = fakeProxy(requests, reply);
        Phone.useProxy(server.getLocalPort());
        Phone.login("13800000001", "123456", "Tom", "enterCmd");
        // GameState.mapArrived turning true is taken as the sign that this reply's records were
        // stored.
        Phone.waitFor(() -> GameState.mapArrived);
        assertEquals("a$你", Chat.messages.lastElement());
        assertEquals("Al", Chat.senders.lastElement());
        assertEquals("abc", new String(GameScreen.readRecord("notes")));
        assertNull(GameScreen.readRecord("late"));
        server.close();
        Phone.useProxy(Phone.proxy.getAddress().getPort());
    }

    @Test
    public void test6DispatchActsByCommand() throws Exception {
        // enter sets the request mark to the user id 77, makes a role named Zed at the screen
        // centre and starts play, state 3.
        LoginRequest.dispatch(GameScreen.splitString("enter&77&Zed", '&'));
        assertEquals("77", PacketQueue.requestType);
        assertEquals("Zed", GameState.players[1].name);
        assertEquals(3, GameScreen.screenState);

        // menuState is set to 2 first, so its return to 1 shows that the alert closed what was
        // open during play.
        GameState.menuState = 2;
        LoginRequest.dispatch(GameScreen.splitString("alert&hello", '&'));
        Phone.waitFor(() -> Phone.alert().equals("hello"));
        assertEquals(3, GameScreen.screenState);
        assertEquals(1, GameState.menuState);

        // Fields are mode 2, title Pick, the addresses kept in serverListBuffer, and rows A and B
        // whose sent values are x and exit. There are 8 fields, so count = (8 - 4) / 2 = 2.
        LoginRequest.dispatch(GameScreen.splitString("menu&2&Pick&a:1|b:2&A&x&B&exit", '&'));
        assertEquals(7, GameScreen.screenState);
        assertEquals("a:1|b:2", GameScreen.serverListBuffer.toString());
        assertEquals(Arrays.asList("x", "exit"), Arrays.asList(GameState.commands));
        // Taking row B, whose value is exit, leaves the menu for the main menu, state 2.
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, GameScreen.screenState);
    }

    /**
     * A proxy that keeps each request's head and answers every one with the same reply.
     */
    private static ServerSocket fakeProxy(final StringBuffer requests, final byte[] reply) throws Exception {
        // Port 0 takes any free port, and callers read it back with getLocalPort.
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    // Reads one byte at a time until the blank line that ends the head, so the
                    // request body is left unread.
                    while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                        head.write(in.read());
                    }
                    requests.append(head.toString("ISO-8859-1"));
                    OutputStream out = socket.getOutputStream();
                    // Content-Length counts every byte of the reply, even when the reply's own
                    // length prefix claims more, as in the cut reply.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                    out.write(reply);
                    // One reply per connection. Closing the server socket makes accept throw,
                    // which the empty catch turns into the end of the thread.
                    socket.close();
                }
            } catch (Exception closed) {
            }
        }).start();
        return server;
    }
}
