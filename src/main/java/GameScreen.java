/*
 * Runs the full-screen 128x128 front end of the game: a login menu, help and about pages, a server
 * picker, and a loading wait. It also hands control to GameState once play starts. A thread
 * started elsewhere runs run(), which calls updateState() and then repaints every 20 ms; both
 * updateState() and paint() switch on screenState. changeState() is the only route between
 * screens, and it runs each screen's entry step through dispatchState(). Key events arrive on the
 * UI thread and are stored in static fields, which the game thread reads once and then clears
 * every tick. The same file also stores the account in the record store, splits the server list,
 * and sends the login packet through a NetworkThread it creates on first use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Created by sendLogin() the first time it runs and kept for the rest of the run.
     */
    public static PacketQueue packetQueue;
    /**
     * Started once, by the first sendLogin(); every later login packet goes to the same thread.
     */
    public static NetworkThread networkThread;
    public static Image logoImage;
    public static Image coverImage;
    public static Image panelImage;
    /**
     * The login fields below are filled by loadAccount() or by code outside this file, and
     * sendLogin() sends them in a fixed order.
     */
    public static String roleName = "";
    public static String password = "";
    public static String phoneNumber = "";
    public static String userName = "";
    public static String race = "九黎部落";
    public static String gender = "男";
    /**
     * Set from the server-select menu when menuMode is 1 and sent as field 12 of the login packet.
     */
    public static String birthplace = "0";
    public static String serverChoice = "0";
    /**
     * Does two jobs: sendLogin() sends it as the login mode, and paintStage() uses it to pick the
     * caption shown while waiting.
     */
    public static byte loadingStage;
    public static boolean directConnection = false;
    /**
     * Selects the current screen in updateState() and paint(). loadImages() sets it to -1, so the
     * first changeState() skips clearing keys.
     */
    public static byte screenState;
    /**
     * Second argument of the last changeState(). A value of 2 means help or about was opened from
     * the login menu, so leaving returns to that menu and not to the game.
     */
    public static byte transitionArg;
    public static int transformMode = 0;
    public static int menuMode = 0;
    /**
     * Holds server hosts separated by '|'. Piece i must match menu entry i, because the selected
     * index looks up both.
     */
    public static StringBuffer serverListBuffer = new StringBuffer();
    /**
     * Step within the current screen. Entry steps set it to 1, and 0 means the screen is idle and
     * waiting.
     */
    private static int subState;
    public static boolean loggedIn = false;
    /**
     * Login mode enterGame() uses when not logged in. It starts at 2 and becomes 3 once help or
     * about is left towards the game.
     */
    public static int returnMode = 2;
    /**
     * Help page index, 0 to 5. Each page shows 5 lines, so page 5 shows only the last 2 of the 27
     * lines.
     */
    private static int helpScroll;
    private static String[] helpLines = {"== 游戏介绍 == ", "游戏为多人在线大", "型网络游戏, 以浓", "厚的中国神秘的远", "古传说为纽带将你", "与五湖四海的朋友", "联系在一起体验游", "戏的乐趣.", " == 游戏操作 == ", "1:键游戏菜单;", "左软键:确定/主菜", "单;", "右软键:取消/返回", "上级菜单/主菜单；", "2,4,6,8键及方向:",
            "键行走方向;     ", "3键:恢复打怪血槽", "5键:对 NPC与其它", "玩家操作;", "7键:查看个人属性", "9键:查看个人物品", "0键:进入聊天室", "#键:查看地图信息", "*键:上/下坐骑", "更多帮助请参考", "官方网站",
            "www.game-site.example"};
    private static String[] aboutLines = {"   == 关于我们 ==  ", "感谢您选择了本公司", "的移动娱乐产品，如果", "想对游戏有更多了解，", "请访问：", "www.game-site.example", "游戏制作组", "公司网站：", "www.company.example", "客服电话：", "000-00000000"};
    private static int aboutScroll;
    public static boolean flagW = false;
    private static int[] pixelBuffer;
    public static GameScreen instance;
    /**
     * One-tick internal key index set by keyPressed(), or -1 for none. The end of each
     * updateState() tick resets it to -1.
     */
    private static int pressedKey = -1;
    /**
     * Game action of a key that is still down. keyReleased() clears it, and the game thread reads
     * it, hence volatile.
     */
    public static volatile int pressedAction;
    /**
     * Game action of the latest press. It lasts one tick, because updateState() zeroes it after
     * every update.
     */
    public static volatile int heldAction;

    public GameScreen() {
        super();
        // Full-screen mode lets the fixed 128x128 drawing area use the whole canvas.
        super.setFullScreenMode(true);
        instance = this;
    }

    public final void hideNotify() {
        // Losing visibility pauses the whole application, not just this canvas.
        GameLit.instance.pauseApp();
    }

    public final void showNotify() {
    }

    /**
     * Draws img with its top-left corner at (x, y). If the shared transformMode is positive, it is
     * drawn through drawRegion with that transform.
     */
    public static final void drawSprite(Graphics g, Image img, int x, int y) {
        if (transformMode > 0) {
            drawSpriteTransformed(g, img, x, y, transformMode);
        } else {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void drawSpriteTransformed(Graphics g, Image img, int x, int y, int transform) {
        // An anchor of 0 counts as TOP|LEFT in drawRegion, so this matches the plain path in
        // drawSprite() apart from the transform.
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }

    public static void loadImages() {
        // If either image fails to load, the error is ignored and the field stays null;
        // paintCover() then skips drawing.
        try {
            coverImage = Image.createImage("/res/cover_40.png");
            logoImage = Image.createImage("/res/13.png");
        } catch (Exception e) {
        }
        // A negative state marks that no screen is active yet, so the first changeState() does not
        // clear key state.
        screenState = -1;
    }

    public final void run() {
        // Loops until GameLit.running turns false, for example after Exit is chosen in the login
        // menu, and then destroys the app from this thread.
        while (GameLit.running) {
            updateState();
            // Only the 128x128 area is repainted, the same area every paint routine clips to.
            repaint(0, 0, 128, 128);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
            }
        }
        GameLit.instance.destroyApp(true);
    }

    /**
     * Entry step for a newly set screenState, called only by changeState(). It resets the step or
     * scroll position that the state's update routine starts from.
     */
    private void dispatchState() {
        switch (screenState) {
            case 2:
                // Clearing ready makes updateLoginMenu() rebuild its menu when it next enters step
                // 1.
                UiFlags.ready = false;
                subState = 1;
                break;

            case 3:
                enterGame();
                break;

            case 4:
                // Step 1 of the loading screen records the start time before the login is sent.
                subState = 1;
                break;

            case 5:
                resetScroll();
                break;

            case 6:
                aboutScroll = 0;
                break;

            case 7:
                resetSubState();
        }
    }

    /**
     * Runs one tick of the current screen. Afterwards it advances the frame counter and drops the
     * one-tick key state, so every handler sees a press for exactly one tick. An exception skips
     * that cleanup for the tick and is only printed, so the loop continues.
     */
    private void updateState() {
        try {
            switch (screenState) {
                case 1:
                    // State 1 has no screen of its own and moves straight to the login menu.
                    enterLogin();
                    break;

                case 2:
                    updateLoginMenu();
                    break;

                case 3:
                    updateGame();
                    break;

                case 4:
                    updateLoadingTimeout();
                    break;

                case 5:
                    updateHelpMenu();
                    break;

                case 6:
                    updateAbout();
                    break;

                case 7:
                    handleServerSelect();
            }
            // The frame counter cycles 0..63, wrapping back to 0 after 63.
            GameState.frame = (GameState.frame + 1) & 0x3F;
            // heldAction is zeroed here, but pressedAction is not; it lasts until keyReleased().
            heldAction = 0;
            clearKeyState();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        g.setFont(GameLit.font);
        // States 1, -1 and any other value draw nothing, so the previous frame stays on the
        // display.
        switch (screenState) {
            case 1:
                break;

            case 2:
                g.setClip(0, 0, 128, 128);
                paintCover(g);
                break;

            case 3:
                GameState.paint(g);
                break;

            case 4:
                paintStage(g);
                break;

            case 5:
                paintHelp(g);
                break;

            case 6:
                paintAbout(g);
                break;

            case 7:
                paintLoading(g);
                break;

            default:
                break;
        }
    }

    private static void clearKeyState() {
        clearPressedKey();
    }

    private static void resetSubState() {
        subState = 1;
    }

    /**
     * Server or birthplace picker, state 7. Step 1 waits for a menu choice. Steps 2 and 3 send the
     * login and then fall idle at step 0 while paintLoading() shows progress.
     */
    private static void handleServerSelect() {
        switch (subState) {
            case 1:
                GameState.menu.handleKeys();
                byte selected;
                // takeSelection() returns 100 while nothing has been chosen, and the picker then
                // waits for the next tick.
                if ((selected = GameState.menu.takeSelection()) == 100) {
                    return;
                }
                if (menuMode == 1) {
                    birthplace = GameState.commands[selected];
                    subState = 2;
                } else if (menuMode == 2) {
                    serverChoice = GameState.commands[selected];

                    if (serverChoice.equals("exit")) {
                        changeState((byte) 2, (byte) 0);
                        return;
                    }
                    // Example: with "a.host|b.host" and selection 1, the host becomes "b.host". An
                    // index beyond the split pieces throws, and updateState() catches it.
                    NetworkThread.serverHost = splitString(serverListBuffer.toString(), '|')[selected].trim();
                    subState = 3;
                    break;
                }
                break;

            case 2:
            case 3:
                // Steps 2 and 3 both send the login; the value of loadingStage picks the login
                // mode.
                sendLogin(loadingStage);
                subState = 0;
                break;
        }
    }

    private static void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        // Step 1 is still choosing, so the menu is drawn instead of the progress text.
        if (subState == 1) {
            // Marking the UI dirty before painting appears to make the menu redraw itself on the
            // black background just filled.
            UiFlags.dirty = true;
            GameState.menu.paint(graphics);
            return;
        }
        graphics.setColor(0xffffff);
        graphics.drawString("正在登录", 32, 46, Graphics.TOP | Graphics.LEFT);
        drawProgressBar(graphics);
    }

    private static void enterLogin() {
        changeState((byte) 2, (byte) 0);
    }

    /**
     * Login menu, state 2. Step 1 builds the four entries, and step 2 acts on the chosen index. A
     * result of 100 (no choice) matches no case, so nothing happens.
     */
    private static void updateLoginMenu() {
        switch (subState) {
            case 1:
                // When UiFlags.ready is set, the menu from before is reused and not rebuilt. The
                // first entry changes with loggedIn.
                if (!UiFlags.ready) {
                    String[] cmds;

                    if (loggedIn) {
                        cmds = new String[4];
                        cmds[0] = "继   续";
                    } else {
                        // The compact flag stays set while the not-logged-in menu is shown.
                        // Choosing Login clears it before the login screen opens.
                        UiFlags.compact = true;
                        cmds = new String[4];
                        cmds[0] = "登   录";
                    }
                    cmds[1] = "帮   助";
                    cmds[2] = "关   于";
                    cmds[3] = "退   出";
                    GameState.menu.setup(null, cmds, null);
                }
                subState = 2;
                break;

            case 2:
                GameState.menu.handleKeys();
                byte selected;
                switch (selected = GameState.menu.takeSelection()) {
                    case 0:
                        if (loggedIn) {
                            changeState((byte) 3, (byte) 0);
                        } else {
                            UiFlags.compact = false;
                            GameLit.showScreen((byte) 1, "登陆");
                        }
                        // Reset after entry 0 only; entries 1 to 3 leave this screen or the app.
                        GameState.menu.reset();
                        break;

                    case 1:
                        // Argument 2 records that help was opened from this menu, so Back returns
                        // here.
                        changeState((byte) 5, (byte) 2);
                        break;

                    case 2:
                        changeState((byte) 6, (byte) 2);
                        break;

                    case 3:
                        GameLit.instance.destroyApp(true);
                        // destroyApp() runs first; clearing running then also ends the loop in
                        // run().
                        GameLit.running = false;
                        break;
                }
                break;
        }
    }

    /**
     * Not logged in: the cover image goes under the menu, and nothing at all is drawn if it failed
     * to load. Logged in: the black screen is marked dirty and only the menu is drawn.
     */
    private static final void paintCover(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        if (!loggedIn) {
            if (coverImage == null) {
                return;
            }
            drawSprite(g, coverImage, 0, 0);
        } else {
            UiFlags.dirty = true;
        }
        GameState.menu.paint(g);
        try {
            // Sleeping inside paint makes each menu frame last at least 50 ms more on top of the
            // 20 ms tick.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Loading screen, state 4. Step 1 records the start time, step 2 sends the login, and step 0
     * waits, watching for a timeout.
     */
    private static void updateLoadingTimeout() {
        switch (subState) {
            case 1:
                subState = 2;
                GameState.lastActivity = System.currentTimeMillis();
                break;

            case 2:
                subState = 0;
                sendLogin(loadingStage);
                break;

            default:
                // give up after two minutes without a reply and return to the login menu
                if (System.currentTimeMillis() - GameState.lastActivity > 120000L) {
                    // Clearing both buffers and the pending queue keeps stale data from a failed
                    // login out of the next attempt.
                    PacketQueue.sendBuffer.setLength(0);
                    PacketQueue.receiveBuffer.setLength(0);
                    NetworkThread.clearPending();
                    changeState((byte) 2, (byte) 0);
                }
                break;
        }
    }

    /**
     * Width grows by 2 px per frame, from 5 to 67, and starts over every 32 frames. Example: frame
     * 40 gives 40 & 31 = 8, so the width is 5 + 16 = 21.
     */
    public static void drawProgressBar(Graphics graphics) {
        graphics.setColor(0x1111ff);
        graphics.fillRect(16, 64, 5 + ((GameState.frame & 0x1f) << 1), 8);
    }

    private static void paintStage(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        drawProgressBar(graphics);
        graphics.setColor(0xffffff);
        // Stages 1 and 4 share a caption. Stage 5 and any unlisted stage show only the bar.
        if (loadingStage == 1) {
            graphics.drawString("正在进入游戏", 17, 42, Graphics.TOP | Graphics.LEFT);
        } else if (loadingStage == 2) {
            graphics.drawString("正在创建角色", 17, 42, Graphics.TOP | Graphics.LEFT);
        } else if (loadingStage == 3) {
            graphics.drawString("正在删除角色", 17, 42, Graphics.TOP | Graphics.LEFT);
        } else if (loadingStage == 4) {
            graphics.drawString("正在进入游戏", 17, 42, Graphics.TOP | Graphics.LEFT);
        } else if (loadingStage == 6) {
            graphics.drawString("正在下载数据", 17, 42, Graphics.TOP | Graphics.LEFT);
        } else if (loadingStage == 7) {
            graphics.drawString("正在载入地图", 17, 42, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Play entry, state 3. When already logged in it resumes with mode 3. Otherwise it first
     * resets GameState and uses returnMode, which is 2 at first and 3 after help or about was left
     * towards the game.
     */
    private static void enterGame() {
        int mode = 3;
        if (!loggedIn) {
            GameState.reset();
            mode = returnMode;
        }
        GameState.login(mode);
    }

    private static void updateGame() {
        sendGameAction();
        GameState.update();
    }

    private static void resetScroll() {
        helpScroll = 0;
    }

    /**
     * Key index 0 (the 2 key) or 15 (up) scrolls back a page, and 1 (the 8 key) or 16 (down)
     * scrolls forward. Index 2 (left soft key or fire) or 3 (right soft key) leaves the page.
     */
    private static void updateHelpMenu() {
        if ((isKeyHeld(0) || isKeyHeld(15)) && helpScroll > 0) {
            helpScroll--;
        }
        if ((isKeyHeld(1) || isKeyHeld(16)) && helpScroll < 5) {
            helpScroll++;
        }
        if (isKeyHeld(2) || isKeyHeld(3)) {
            if (transitionArg == 2) {
                changeState((byte) 2, (byte) 1);
                // dispatchState() already set step 1 for state 2, so this line only restates it.
                subState = 1;
                return;
            }
            // Help reached from inside the game returns to the game, and returnMode 3 is used if
            // login happens again.
            returnMode = 3;
            changeState((byte) 3, (byte) 0);
        }
    }

    private static final void paintHelp(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        byte row = 0;
        int startIndex = helpScroll * 5;
        int endIndex = helpLines.length;
        for (int i = startIndex; i < endIndex; i++) {
            if (row >= 5) {
                break;
            }
            graphics.drawString(helpLines[i], 4, 1 + 19 * row, 0);
            row++;
        }
        graphics.drawString("返回", 95, 111, 0);
        // The arrows appear only where a further scroll in that direction is possible, matching
        // the limits in updateHelpMenu().
        if (helpScroll < 5) {
            graphics.drawString("↓", 47, 111, 0);
        }
        if (helpScroll > 0) {
            graphics.drawString("↑", 31, 111, 0);
        }
    }

    private static final void paintAbout(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0xffffff);
        byte row = 0;
        // Same 5-line, 19-px paging as paintHelp(), with an x offset of 8 and outlined footer
        // labels.
        int startIndex = (aboutScroll * 5);
        int endIndex = aboutLines.length;
        for (int i = startIndex; i < endIndex; i++) {
            if (row >= 5) {
                break;
            }
            g.drawString(aboutLines[i], 8, 1 + row * 19, 0);
            row++;
        }
        drawOutlinedText(g, "返回", 95, 111, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
        if (aboutScroll < 2) {
            drawOutlinedText(g, "↓", 47, 111, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (aboutScroll > 0) {
            drawOutlinedText(g, "↑", 31, 111, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        // The outline is drawn first at +1,+1 so the main text sits on top; swapping the order
        // would hide the main colour.
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Same keys and exits as updateHelpMenu(), but the scroll limit is 2 to fit the 11 about
     * lines.
     */
    private static void updateAbout() {
        if ((isKeyHeld(0) || isKeyHeld(15)) && aboutScroll > 0) {
            aboutScroll--;
        }
        if ((isKeyHeld(1) || isKeyHeld(16)) && aboutScroll < 2) {
            aboutScroll++;
        }
        if (isKeyHeld(2) || isKeyHeld(3)) {
            if (transitionArg == 2) {
                changeState((byte) 2, (byte) 1);
                subState = 1;
                return;
            }
            returnMode = 3;
            changeState((byte) 3, (byte) 0);
        }
    }

    private static void sendGameAction() {
        // A key still held sends pressedAction; otherwise the one-tick heldAction is sent. That
        // way a tap released before this tick still reaches walk.
        GameState.walk(pressedAction == 0 ? heldAction : pressedAction);
    }

    /**
     * Builds the 13-field login packet from the shared account fields and queues it on the network
     * thread. The field order is fixed, and mode is sent as field 8. Both network objects are
     * created on the first call and reused afterwards.
     */
    public static void sendLogin(int mode) {
        if (packetQueue == null) {
            packetQueue = new PacketQueue();
        }

        if (networkThread == null) {
            networkThread = new NetworkThread();
            networkThread.start();
        }
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.add("login");     //1
        loginRequest.add(userName);    //2
        loginRequest.add(phoneNumber);    //3
        loginRequest.add(password);    //4
        loginRequest.add(roleName);  //5
        loginRequest.add(race);     //6
        loginRequest.add(gender);  //7
        loginRequest.add(String.valueOf(mode)); //8
        loginRequest.add("0"); //9
        loginRequest.add("S40_3"); //10
        loginRequest.add("1.8"); //11
        loginRequest.add(birthplace); //12
        loginRequest.add(serverChoice); //13
        // The packet is built with type "2", and enqueue only queues it, so sending happens on the
        // network thread.
        String loginPacket = loginRequest.build("2");
        networkThread.enqueue(loginPacket);
    }

    /**
     * Deletes every record store of this application. Any exception ends the loop, so stores after
     * the failing one remain.
     */
    public static void deleteAllRecords() {
        try {
            String[] recordStores = RecordStore.listRecordStores();
            for (int i = 0; recordStores != null && i < recordStores.length; i++) {
                RecordStore.deleteRecordStore(recordStores[i]);
            }
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the four account strings from record 1 when the store holds exactly one record, and
     * otherwise blanks them. The read order must match saveAccount(). If reading fails partway,
     * the fields already read keep their new values and the rest keep their old ones.
     */
    public static void loadAccount(String recordStoreName) {
        RecordStore recordStore = null;
        try {
            // Passing true creates the store if it is missing, so a first run finds zero records
            // and takes the blanking branch.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            int numRecords = recordStore.getNumRecords();
            if (numRecords == 1) {
                // This assumes the single record has ID 1, which holds when saveAccount() added it
                // to an empty store. A different ID throws InvalidRecordIDException, a
                // RecordStoreException caught below.
                byte[] data = recordStore.getRecord(1);
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    userName = dataInputStream.readUTF();
                    phoneNumber = dataInputStream.readUTF();
                    password = dataInputStream.readUTF();
                    roleName = dataInputStream.readUTF();
                } catch (IOException e) {
                } finally {
                    try {
                        dataInputStream.close();
                    } catch (IOException e2) {
                    }
                    System.gc();
                }
            } else {
                userName = "";
                phoneNumber = "";
                roleName = "";
                password = "";
            }
        } catch (RecordStoreNotOpenException e3) {
            e3.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the four account strings as one record, in the order loadAccount() reads them. A
     * store with exactly one record has record 1 overwritten. An empty store, or one holding two
     * or more records, gets a new record added.
     */
    public static void saveAccount(String recordStoreName) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            int numRecords = recordStore.getNumRecords();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeUTF(userName);
                dataOutputStream.writeUTF(phoneNumber);
                dataOutputStream.writeUTF(password);
                dataOutputStream.writeUTF(roleName);
                dataOutputStream.flush();
                byte[] recordData = byteArrayOutputStream.toByteArray();
                if (numRecords == 1) {
                    recordStore.setRecord(1, recordData, 0, recordData.length);
                } else {
                    recordStore.addRecord(recordData, 0, recordData.length);
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                try {
                    dataOutputStream.close();
                    byteArrayOutputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
                System.gc();
            }
        } catch (RecordStoreNotOpenException e4) {
            e4.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            // The store is closed in every case, including after write errors, so the next open
            // finds it closed.
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits input at every delimiter and keeps empty pieces, so the result always has one more
     * element than there are delimiters. An empty input gives {""}.
     */
    public static String[] splitString(String input, char delimiter) {
        int length = input.length();
        char[] chars = input.toCharArray();
        
        int count = 0;
        for (int i = 0; i < length; i++) {
            if (chars[i] == delimiter) {
                count++;
            }
        }

        // Cut positions are bracketed by sentinels -1 and length, so piece j runs between cuts j
        // and j+1. Example: "a||b" gives cuts [-1, 1, 2, 4] and the pieces "a", "", "b".
        int[] indices = new int[count + 2];
        indices[0] = -1;
        indices[count + 1] = length;
        
        int index = 1, j;
        for (j = 0; j < length; j++) {
            if (chars[j] == delimiter) {
                indices[index] = j;
                index++;
            }
        }

        String[] result = new String[count + 1];
        for (j = 0; j < count + 1; j++) {
            result[j] = String.valueOf(chars, indices[j] + 1, indices[j + 1] - indices[j] - 1);
        }

        return result;
    }

    /**
     * Stores data in the same one-record layout as saveAccount(). Every failure is ignored
     * silently, so callers cannot tell whether the write happened.
     */
    public static void saveRecord(String recordStoreName, byte[] data) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            int numRecords = recordStore.getNumRecords();
            if (numRecords == 1) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
                System.gc();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Returns the bytes of record 1 when the store holds exactly one record, and null otherwise or
     * on any RMS error. The inner finally closes the store before either return value leaves.
     */
    public static byte[] readRecord(String recordStoreName) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            if (recordStore == null) {
                return null;
            }
            try {
                int numRecords = recordStore.getNumRecords();
                if (numRecords != 1) {
                    return null;
                }
                return recordStore.getRecord(1);
            } finally {
                recordStore.closeRecordStore();
                System.gc();
            }
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing store or any other RMS error is ignored, so deleting twice is harmless.
     */
    public static void deleteRecord(String recordStoreName) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Maps the raw key code to an internal index, and also records the platform game action for
     * the walking code. Checks run in order and the first match wins: soft keys, then the
     * direction keys from getKeyCode() (each checked before its keypad digit), then the remaining
     * digits, star and pound.
     */
    public final void keyPressed(int keyCode) {
        // Any key press except in screen mode 9 marks the UI for redraw.
        if (GameState.screenMode != 9) {
            UiFlags.dirty = true;
        }
        // map soft keys, direction keys and keypad digits to internal key indices
        int action;
        if (keyCode == -7 || keyCode == -21) {
            action = 3;
        } else if (keyCode == -6 || keyCode == -22) {
            action = 2;
        } else if (keyCode == getKeyCode(UP)) {
            action = 15;
        } else if (keyCode == Canvas.KEY_NUM2) {
            action = 0;
        } else if (keyCode == getKeyCode(DOWN)) {
            action = 16;
        } else if (keyCode == Canvas.KEY_NUM8) {
            action = 1;
        } else if (keyCode == getKeyCode(FIRE)) {
            action = 2;
        } else if (keyCode == getKeyCode(LEFT)) {
            action = 17;
        } else if (keyCode == Canvas.KEY_NUM4) {
            action = 5;
        } else if (keyCode == getKeyCode(RIGHT)) {
            action = 18;
        } else if (keyCode == Canvas.KEY_NUM6) {
            action = 6;
        } else if (keyCode == Canvas.KEY_NUM1) {
            action = 7;
        } else if (keyCode == Canvas.KEY_NUM3) {
            action = 8;
        } else if (keyCode == Canvas.KEY_NUM5) {
            action = 9;
        } else if (keyCode == Canvas.KEY_NUM7) {
            action = 10;
        } else if (keyCode == Canvas.KEY_NUM9) {
            action = 11;
        } else if (keyCode == Canvas.KEY_NUM0) {
            action = 12;
        } else if (keyCode == Canvas.KEY_STAR) {
            action = 13;
        } else if (keyCode == Canvas.KEY_POUND) {
            action = 14;
        } else {
            // An unmapped key still sets the game actions but leaves pressedKey unchanged, so menu
            // handlers do not see it.
            pressedAction
                    = heldAction = getGameAction(keyCode);
            return;
        }
        pressedKey = action;
        pressedAction
                = heldAction = getGameAction(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Only the held action is cleared. pressedKey and heldAction already expire after one
        // tick.
        pressedAction = 0;
    }

    /**
     * Fills the rectangle using 53x13 pixel tiles drawn with alpha. If the display has no partial
     * transparency, it falls back to a solid fill. The clip always ends reset to the full 128x128
     * screen.
     */
    public static void fillPattern(int x, int y, int width, int height, int color, Graphics graphics) {
        graphics.setClip(x, y, width, height);
        if (GameLit.display.numAlphaLevels() > 2) {
            if (pixelBuffer == null) {
                // 689 = 53 * 13, one tile. The buffer is created and filled with color once and
                // then reused by every later call.
                pixelBuffer = new int[689];
                for (int i = 0; i < 689; i++) {
                    pixelBuffer[i] = color;
                }
            }
            // At most two tiles across, so the drawn width is capped at 106 px. Rows round up: a
            // height of 30 gives 30 / 13 = 2 plus 1 for the remainder, so 3 rows. The clip trims
            // any overhang.
            int cols = width > 53 ? 2 : 1;
            int rows = height / 13 + (height % 13 > 0 ? 1 : 0);
            for (int j = 0; j < cols; j++) {
                for (int k = 0; k < rows; k++) {
                    // processAlpha is true, so the alpha byte of color decides how much of the
                    // background shows through.
                    graphics.drawRGB(pixelBuffer, 0, 53, x + j * 53, y + k * 13, 53, 13, true);
                }
            }
        } else {
            graphics.setColor(0x5a0000);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Switches screens. It stores arg, drops any pending one-tick key so it cannot carry into the
     * new screen, sets the state, and runs that state's entry step. instance must already exist,
     * which means the canvas was constructed first.
     */
    public static void changeState(byte state, byte arg) {
        transitionArg = arg;
        if (screenState >= 0) {
            clearKeyState();
        }
        System.gc();
        screenState = state;
        instance.dispatchState();
    }

    public static void clearPressedKey() {
        pressedKey = -1;
    }

    /**
     * True only during the tick in which the key with that internal index was pressed.
     */
    public static boolean isKeyHeld(int keyCode) {
        return (pressedKey == keyCode);
    }

}
