/*
 * Holds the state of play and runs the game screen, state 3 of GameScreen. update reads the keys
 * once per frame by menuState: 1 play, 2 game menu open, 6 map number box after "./goto". walk
 * moves the role, paint draws the map, the role, the newest chat message and whatever is open over
 * them. login starts play and the polling, reset and leavePhase close what is open, and
 * sendRequest queues one in-game request on the network thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
    /**
     * The one menu panel, shared by the main menu, the server choice and the game menu.
     */
    public static UiFlags menu = new UiFlags();

    /**
     * The values sent back for the rows of the menu the server last asked for.
     */
    public static String[] commands;

    public static int frame;
    public static long lastActivity;
    public static boolean redraw = false;
    public static int menuState;
    public static int subState;
    public static int screenMode;

    /**
     * Name of the record store holding the current map image.
     */
    public static String mapName;

    /**
     * Set when a map record arrived; update then loads it.
     */
    public static boolean mapArrived = false;

    public static boolean recordsArrived = false;
    public static boolean cancelPressed = false;
    public static boolean actionPending = false;

    /**
     * Open or closed mark of each chat channel, in reverse order of the channel choice.
     */
    public static String[] channelStates = {"", "", "", "", "", "", ""};

    public static String chatTarget;

    /**
     * The open number box, or null.
     */
    public static NumberInput current;

    /**
     * players[1] is the user's role.
     */
    public static Player[] players = new Player[2];

    private static Image mapImage;

    /**
     * Draws frame `frame` of a strip of square frames, each as wide as the image is high.
     */
    public static void drawIcon(Graphics g, Image img, int x, int y, int frame, int transform) {
        if (img == null) {
            return;
        }
        int size = img.getHeight();
        if (frame >= img.getWidth() / size) {
            return;
        }
        g.drawRegion(img, frame * size, 0, size, size, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void resetInput() {
        cancelPressed = false;
        actionPending = false;
        GameScreen.clearPressedKey();
    }

    /**
     * Closes the game menu and the number box and goes back to play.
     */
    public static void leavePhase() {
        menu.reset();
        current = null;
        menuState = 1;
    }

    public static void reset() {
        leavePhase();
        subState = 0;
        chatTarget = null;
    }

    public static void login(int mode) {
        menuState = 1;
        GameScreen.loggedIn = true;
        NetworkThread.poll();
    }

    public static void update() {
        if (mapArrived) {
            mapArrived = false;
            byte[] data = GameScreen.readRecord(mapName);
            mapImage = data == null ? null : Image.createImage(data, 0, data.length);
        }

        switch (menuState) {
            case 1:
                if (GameScreen.isKeyHeld(7)) {
                    menu.reset();
                    menu.setup(null, new String[] {"帮   助", "关   于"}, null);
                    menuState = 2;
                } else if (GameScreen.isKeyHeld(2)) {
                    GameScreen.changeState((byte) 2, (byte) 0);
                } else if (GameScreen.isKeyHeld(12)) {
                    GameLit.showScreen((byte) 6, "聊天室");
                }
                break;

            case 2:
                menu.handleKeys();
                byte row = menu.takeSelection();
                // Help and about get arg 0, so their return key comes back to the game.
                if (row < 2) {
                    leavePhase();
                    GameScreen.changeState((byte) (5 + row), (byte) 0);
                } else if (GameScreen.isKeyHeld(3)) {
                    leavePhase();
                }
                break;

            case 6:
                if (subState == 1) {
                    current = new NumberInput("地图编号");
                    subState = 2;
                }
                // The chat room that sent "./goto" gives the display back to the number box.
                if (GameLit.screen != null) {
                    GameLit.returnToCanvas();
                }
                current.handleKeys();
                if (current.done) {
                    sendRequest("goto", Chat.userId, "0", current.result, null, null);
                    GameScreen.loadingStage = 7;
                    GameScreen.changeState((byte) 4, (byte) 0);
                } else if (current.cancelled) {
                    leavePhase();
                }
                break;
        }
    }

    /**
     * Walks the role 2 px by the Canvas game action while playing, kept on the screen. The keys
     * 2, 8, 4 and 6 walk by their key index too, for hosts whose game actions leave them out.
     */
    public static void walk(int action) {
        if (menuState != 1) {
            return;
        }
        Player role = players[1];
        if (action == Canvas.UP || GameScreen.isKeyHeld(0)) {
            role.y -= 2;
        } else if (action == Canvas.DOWN || GameScreen.isKeyHeld(1)) {
            role.y += 2;
        } else if (action == Canvas.LEFT || GameScreen.isKeyHeld(5)) {
            role.x -= 2;
        } else if (action == Canvas.RIGHT || GameScreen.isKeyHeld(6)) {
            role.x += 2;
        }
        role.x = Math.max(0, Math.min(127, role.x));
        role.y = Math.max(0, Math.min(127, role.y));
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        if (mapImage != null) {
            g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(0xffffff);
        if (mapName != null) {
            g.drawString(mapName, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        Player role = players[1];
        g.fillRect(role.x - 2, role.y - 2, 5, 5);
        g.drawString(role.name, role.x, role.y + 4, Graphics.TOP | Graphics.HCENTER);
        if (Chat.messages.size() > 0) {
            g.drawString((String) Chat.messages.lastElement(), 2, 128 - GameLit.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        if (menuState == 2) {
            UiFlags.dirty = true;
            menu.paint(g);
        } else if (menuState == 6 && current != null) {
            current.paint(g);
        }
    }

    /**
     * Queues one in-game request of six fields, marked with PacketQueue.requestType.
     */
    public static void sendRequest(String a, String b, String c, String d, String e, String f) {
        LoginRequest request = new LoginRequest();
        request.add(a);
        request.add(b);
        request.add(c);
        request.add(d);
        request.add(e);
        request.add(f);
        GameScreen.networkThread.enqueue(request.build(PacketQueue.requestType));
    }
}
