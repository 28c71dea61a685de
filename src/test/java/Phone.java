import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: runs GameLit in MicroEmulator (Headless) in this JVM with the stand-in ProxyServer
 * as its HTTP proxy, presses keys on GameScreen, reads what the canvas draws, the alert on show
 * and the stand-in's log, and works the private commands of the form on show.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static HttpServer proxy;
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    static void start() throws Exception {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                synchronized (log) {
                    log.write(b, off, len);
                }
            }
        }, true));
        proxy = ProxyServer.start(0);
        useProxy(proxy.getAddress().getPort());
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameLit"});
        waitFor(() -> GameScreen.screenState == 2 && UiFlags.ready && GameLit.display.getCurrent() == GameScreen.instance);
    }

    static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static String log() {
        synchronized (log) {
            return new String(log.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /**
     * A tap on the canvas once it shows (no alert over it): pressed and released between two
     * frames, so the next frame sees it once and no frame already running clears it unseen.
     */
    static void press(int keyCode) throws InterruptedException {
        waitFor(() -> GameLit.display.getCurrent() == GameScreen.instance);
        int frame = GameState.frame;
        while (GameState.frame == frame) {
            Thread.sleep(1);
        }
        Thread.sleep(2);
        GameScreen.instance.keyPressed(keyCode);
        GameScreen.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static int up() {
        return GameScreen.instance.getKeyCode(Canvas.UP);
    }

    /**
     * The strings the canvas draws now, one a line.
     */
    static String screen() {
        Screen screen = new Screen();
        GameScreen.instance.paint(screen);
        return screen.text.toString();
    }

    /**
     * Graphics that keeps the strings drawn and the source x of each region drawn, and draws
     * nothing (MicroEmulator's own Graphics only complains).
     */
    static class Screen extends Graphics {
        final StringBuilder text = new StringBuilder();
        final StringBuilder regions = new StringBuilder();

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
        }

        public void setFont(Font font) {
        }

        public void setColor(int rgb) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }

        public void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
            regions.append(sx).append(' ');
        }

        public void drawRGB(int[] rgb, int offset, int scanLength, int x, int y, int w, int h, boolean alpha) {
        }
    }

    static String alert() {
        Displayable current = GameLit.display.getCurrent();
        return current instanceof Alert ? ((Alert) current).getString() : "";
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = SocialForm.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Runs a command of the form on show, as its soft key would.
     */
    static void command(String name) throws Exception {
        SocialForm form = GameLit.screen;
        form.commandAction((Command) field(form, name), GameLit.display.getCurrent());
    }

    static void type(String name, String text) throws Exception {
        ((TextField) field(GameLit.screen, name)).setString(text);
    }

    static void choose(String name, int index) throws Exception {
        ((ChoiceGroup) field(GameLit.screen, name)).setSelectedIndex(index, true);
    }

    /**
     * Opens the login form by 登   录 on the main menu, whose cursor starts there.
     */
    static void openLogin() throws Exception {
        waitFor(() -> GameScreen.screenState == 2 && screen().equals("登   录\n"));
        press(LEFT_SOFT);
        waitFor(() -> GameLit.screen != null && GameLit.display.getCurrent() == GameLit.screen);
    }

    /**
     * Opens the login form, fills it and runs one of its commands.
     */
    static void login(String phone, String password, String name, String command) throws Exception {
        openLogin();
        type("phoneField", phone);
        type("passwordField", password);
        type("nameField", name);
        command(command);
    }

    /**
     * Creates a role on map 1 at the stand-in, as another phone would.
     */
    static void createRole(String phone, String password, String name) throws Exception {
        post("2&login&" + phone + "&" + phone + "&" + password + "&" + name + "&x&y&2&0&S40_3&1.8&1&0\n");
    }

    /**
     * Creates Tom, logs in with the form and takes the first server, into the game.
     */
    static void enterGame() throws Exception {
        createRole("13800000001", "123456", "Tom");
        login("13800000001", "123456", "Tom", "enterCmd");
        waitFor(() -> GameScreen.screenState == 7);
        press(LEFT_SOFT);
        waitFor(() -> GameScreen.screenState == 3);
    }

    /**
     * Sends packets to the stand-in as another phone would, and returns the reply.
     */
    static String post(String packets) throws Exception {
        URL url = new URL("http://127.0.0.1:" + proxy.getAddress().getPort() + "/proxyserver");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(packets.getBytes("ISO-8859-1"));
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            reply.write(b);
        }
        return reply.toString("ISO-8859-1");
    }
}
