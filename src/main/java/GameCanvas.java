/*
 * Runs a fixed 176x208 game screen as a state machine keyed on screenState. A worker thread in run
 * calls updateState every 20 ms, which handles input for the current state, and then requests a
 * repaint; paint draws the same state. setScreenState changes the state, clears the last key and
 * runs onStateEnter for one-time setup, while menuStep holds the step inside a screen and is
 * shared by the menu, server-selection and loading handlers. keyPressed records a mapped action
 * code read through isKeyPressed and a MIDP game action read by the in-game update, and both are
 * cleared once per frame. login lazily creates the session and network worker and queues a request
 * built from the static account fields, which the RMS helpers can load and save.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 游戏主画布类 —— 继承自 FullCanvas，是游戏所有画面绘制和用户交互的核心控制类。
 *
 * 本类通过有限状态机（FSM）管理多个游戏界面（主菜单、服务器选择、
 * 帮助、关于、加载中等），通过后台线程驱动游戏循环，并提供 RMS 存储、
 * 图像加载、登录请求等基础设施。
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    // ************************************************************************
    // 静态类成员变量 —— 全局对象与图像资源引用
    // ************************************************************************

    /** 【网络】登录时按需创建的会话数据对象 */
    public static PacketQueue session;

    /** 【网络】登录时按需创建并启动的登录线程 */
    public static NetworkThread loginWorker;

    /** 【图像资源】从 /res/13.png 加载的图像 */
    public static Image frameImage;

    /** 【图像资源】主菜单背景封面图 */
    public static Image coverImage;

    // ──── 玩家身份信息（可由 RMS 加载填充） ────

    /** 【数据】账号名（登录凭据） */
    public static String account = "";

    /** 【数据】密码（登录凭据） */
    public static String password = "";

    /** 【数据】游戏角色昵称 */
    public static String playerName = "";

    /** 【数据】角色名 */
    public static String roleName = "";

    /** 【数据】性别 */
    public static String gender = "\u7537";          // "男"

    /** 【数据】服务器名称 */
    public static String serverName = "\u4e5d\u9ece\u90e8\u843d"; // "九黎部落"

    /** 【数据】第一选择阶段选中的值，作为登录参数发送 */
    public static String platformId = "0";

    /** 【数据】第二选择阶段选中的值（"exit" 表示返回主菜单） */
    public static String channelCode = "0";

    public static boolean isReady = false;

    /** 【控制】为 true 时主菜单首项显示"继续"，并直接进入游戏 */
    public static boolean hasSavedLogin = false;

    // ************************************************************************
    // 全局状态控制变量
    // ************************************************************************

    /** 【状态】当前屏幕显示状态（-1=无, 1~7对应各界面） */
    public static byte screenState;

    /** 【状态】进入帮助/关于页时的来源标识（2=从主菜单进入） */
    public static byte transitionType;

    /** 【数据】以 '|' 分隔的服务器列表文本 */
    public static StringBuffer responseBuffer = new StringBuffer();

    /** 【状态】DirectGraphics 绘制变换参数（0 表示不变换） */
    public static int drawTransform = 0;

    /** 【状态】选择阶段（1 或 2，决定选中值写入哪个字段） */
    public static int selectStage = 0;

    /** 【状态】当前加载操作编号（1=进入游戏, 2=创建角色, 3=删除角色 等） */
    public static byte loadingState;

    /** 【配置】进入游戏的模式（默认 2） */
    public static int pendingMode = 2;

    /** 【状态】帮助页滚动页码 */
    private static int scrollIndex = 0;

    /** 【状态】当前界面内部步骤编号 */
    private static int menuStep = 0;

    // ════ 常量 —— 界面文本字符串资源 ════

    /** 【常量】帮助页面全部文本行数组（操作说明等内容） */
    private static String[] helpLines = {
        "       == " + "\u6e38\u620f\u4ecb\u7ecd" + " ==  ",          // "游戏介绍"
        "\u6e38\u620f\u4e3a\u591a\u4eba\u5728\u7ebf\u5927\u578b\u7f51", // "游戏为多人在线大型网"
        "\u7edc\u6e38\u620f\uff0c " + "\u4ee5\u6d53\u539a\u7684\u4e2d\u56fd", // "络游戏， 以浓厚的中国"
        "\u795e\u79d8\u7684\u8fdc\u53e4\u4f20\u8bf4\u4e3a\u7ebd\u5e26",   // "神秘的远古传说为纽带"
        "\u5c06\u4f60\u4e0e\u4e94\u6e56\u56db\u6d77\u7684\u670b\u53cb",   // "将你与五湖四海的朋友"
        "\u8054\u7cfb\u5728\u4e00\u8d77\u4f53\u9a8c\u6e38\u620f\u7684",   // "联系在一起体验游戏的"
        "\u4e50\u8da3. ",                                               // "乐趣. "
        "       == " + "\u6e38\u620f\u64cd\u4f5c" + " ==  ",          // "游戏操作"
        "1\u952e\uff1a " + "\u6e38\u620f\u83dc\u5355;",                   // "1键： 游戏菜单;"
        "\u5de6\u8f6f\u952e\uff1a " + "\u786e\u5b9a" + "/" + "\u4e3b" + "\u83dc\u5355\uff1b", // 左软键： 确定/主菜单；
        "\u53f3\u8f6f\u952e\uff1a " + "\u53d6\u6d88" + "/" + "\u8fd4\u56de\u4e0a", // 右软键： 取消/返回上
        "\u7ea7\u83dc\u5355" + "/" + "\u4e3b" + "\u83dc\u5355\uff1b",     // 级菜单/主菜单；
        "2\u30014\u30016\u30018\u952e\u53ca\u65b9\u5411\u952e\uff1a", // 2、4、6、8键及方向键：
        "\u884c\u8d70\u65b9\u5411\uff1b     ",                         // 行走方向；
        "3\u952e\uff1a" + "\u5373\u65f6\u5236\u8865\u8840" + ",\u9700\u8981", // 3键：即时制补血,需要
        "\u6d88\u8017\u91d1\u94b1\uff1b",                                 // 消耗金钱；
        "5\u952e\uff1a" + "\u5bf9NPC" + "\u4e0e\u5176\u5b83\u73a9\u5bb6", // 5键：对NPC与其它玩家
        "\u64cd\u4f5c" + ";",                                             // 操作;
        "7\u952e\uff1a " + "\u67e5\u770b\u4e2a\u4eba\u5c5e\u6027\uff1b", // 7键： 查看个人属性；
        "9\u952e\uff1a " + "\u67e5\u770b\u4e2a\u4eba\u7269\u54c1\uff1b", // 9键： 查看个人物品；
        "0\u952e\uff1a " + "\u8fdb\u5165\u804a\u5929\u5ba4\uff1b",       // 0键： 进入聊天室；
        "#\u952e\uff1a\u67e5\u770b\u5730\u56fe\u4fe1\u606f\uff1b",         // #键：查看地图信息；
        "*\u952e\uff1a\u4e0a" + "/\u4e0b\u5750\u9a91\uff1b",              // *键：上/下坐骑；
        "\u66f4\u591a\u5e2e\u52a9\u8bf7\u53c2\u8003\u5b98\u65b9\u7f51",   // 更多帮助请参考官方网
        "\u7ad9",                                                         // 站
        "www.game-site.example"
    };

    /** 【常量】关于页面文本行数组（公司信息、联系方式等） */
    private static String[] aboutLines = {
        "   == " + "\u5173\u4e8e\u6211\u4eec" + " ==  ",               // "关于我们"
        "\u611f\u8c22\u60a8\u9009\u62e9\u4e86\u661f\u8fb0\u4e92\u52a8",
        "\u7684\u79fb\u52a8\u5a31\u4e50\u4ea7\u54c1\uff0c\u5982\u679c", // "的移动娱乐产品，如果"
        "\u60f3\u5bf9\u6e38\u620f\u6709\u66f4\u591a" + "\u4e86\u89e3\uff0c", // "想对游戏有更多了解，"
        "\u8bf7\u8bbf\u95ee" + "\uff1a",                                 // "请访问："
        "www.game-site.example",
        "\u300a" + "\u5c60\u9b54" + "\u300b" + "\u5236\u4f5c\u7ec4",     // 《屠魔》制作组
        "\u516c\u53f8\u7f51\u7ad9" + "\uff1a",                           // 公司网站：
        "www.company-site.example",
        "\u5ba2\u670d\u7535\u8bdd" + "\uff1a",                            // 客服电话：
        "012-34567890"
    };

    /** 【状态】关于页滚动页码 */
    private static int creditScroll;

    public static boolean isActive = false;

    /** 【单例】主画布实例引用，供内部方法访问非静态成员 */
    public static GameCanvas instance;

    /** 【输入】当前按住的按键对应的游戏动作码（松开时清零） */
    public static volatile int gameAction;

    /** 【输入】按键按下时记录的游戏动作码（每帧清零） */
    public static volatile int pendingAction;

    // *************************************************************************
    // 构造函数与生命周期方法
    // *************************************************************************

    /** 游戏画布构造函数 */
    public GameCanvas() {
        // Publishes this canvas as the singleton; loadPng and setScreenState both dereference
        // instance, so a GameCanvas must be constructed before either is called.
        instance = this;
    }

    /** 应用被切换至后台/暂停时触发 */
    public final void hideNotify() {
        // Forwards the hide to the application's pauseApp; showNotify below is empty, so nothing
        // here undoes the pause when the canvas returns.
        GameLit.instance.pauseApp();
    }

    /** 应用从后台切回前台时触发 */
    public final void showNotify() {
    }

    // *************************************************************************
    // 静态图像绘制方法
    // *************************************************************************

    /**
     * 带变换的图像绘制方法。
     *
     * 当 drawTransform 大于零时通过 DirectGraphics 扩展 API 按该变换绘制；
     * 否则使用标准 drawImage。
     *
     * @param g        图形上下文
     * @param img      待绘制图像
     * @param x        目标X坐标
     * @param y        目标Y坐标
     */
    public static final void drawImageTransformed(
            Graphics g, Image img, int x, int y) {
        // drawTransform is shared static state, so a positive value stays in effect for every
        // later call until it is set back to 0; zero and negative values both take the plain
        // drawImage path.
        if (drawTransform > 0) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, drawTransform);
        } else {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // *************************************************************************
    // PNG 图像加载辅助方法
    // *************************************************************************

    /**
     * PNG图像加载方法 —— 从 JAR 内精简格式的资源还原出完整 PNG 数据并创建 Image。
     *
     * 资源文件省略了 PNG 签名、IHDR 头部和 IEND 块：开头依次为宽度（1字节）、
     * 高度（1字节）、位深度和颜色类型，其后为其余原始数据。
     * 本方法补写这些固定部分后调用 Image.createImage(byte[], offset, length)。
     *
     * @param path 资源路径（如 "/res/13.png"）
     * @return 创建的 Image 对象，失败返回 null
     */
    public static Image loadPng(String path) {
        InputStream is = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // result stays null unless createImage succeeds; every exception in the try block leaves
        // it null.
        Image result = null;
        try {
            is = instance.getClass().getResourceAsStream(path);

            // ==== PNG 文件签名头（8字节固定值）====
            buffer.write(0x89);
            buffer.write('P');
            buffer.write('N');
            buffer.write('G');
            buffer.write('\r');
            buffer.write('\n');
            buffer.write(0x1A);
            buffer.write('\n');

            // ==== IHDR chunk：长度 13 + 类型 "IHDR" ====
            buffer.write(0x00);
            buffer.write(0x00);
            buffer.write(0x00);
            buffer.write(0x0D);
            buffer.write('I');
            buffer.write('H');
            buffer.write('D');
            buffer.write('R');

            // 宽度（大端序4字节，最低字节取自资源）
            buffer.write(0x00);
            buffer.write(0x00);
            buffer.write(0x00);
            // Only one byte is read for each dimension, so the trimmed format limits width and
            // height to 255 pixels; a stored byte of 0xB0, for example, gives a width of 176.
            buffer.write(is.read());

            // 高度（大端序4字节，最低字节取自资源）
            buffer.write(0x00);
            buffer.write(0x00);
            buffer.write(0x00);
            buffer.write(is.read());

            // 位深度、颜色类型取自资源
            buffer.write(is.read());
            buffer.write(is.read());

            // 压缩方法、滤波方式、交错方式均为 0
            buffer.write(0x00);
            buffer.write(0x00);
            // The 13-byte IHDR body ends here and no IHDR CRC is written, so for the result to be
            // a valid PNG the rest of the resource must start with that CRC followed by the
            // remaining chunks.
            buffer.write(0x00);

            // ==== 复制资源中剩余的原始数据 ====
            int b;
            // read returns -1 only at end of stream and otherwise 0..255, so a data byte of 0xFF
            // is copied as 255 and never mistaken for the end.
            while ((b = is.read()) != -1) {
                buffer.write(b);
            }

            // 补写 IEND chunk：长度0 + 类型"IEND" + CRC(0xAE426082)
            buffer.write(0); buffer.write(0); buffer.write(0); buffer.write(0); // length = 0
            buffer.write('I'); buffer.write('E'); buffer.write('N'); buffer.write('D'); // type
            buffer.write(0xAE); buffer.write(0x42); buffer.write(0x60); buffer.write(0x82); // CRC

            // 从还原后的字节流创建 Image 对象
            byte[] modifiedPng = buffer.toByteArray();
            // createImage throws if the assembled bytes do not form a decodable PNG, and the catch
            // below turns that into a null result.
            result = Image.createImage(modifiedPng, 0, modifiedPng.length);
        } catch (Exception e) {
            // Any exception while reading or decoding is swallowed; failure is reported only
            // through the null return, so callers must check before drawing.
            result = null;
        } finally {
            try {
                is.close();
                buffer.close();
            } catch (IOException ignore) {
            }
        }
        return result;
    }

    // *************************************************************************
    // 资源加载方法
    // *************************************************************************

    /**
     * 预加载基础UI资源方法。
     *
     * 加载尚未加载的图像资源（/res/13.png、/res/u0.png、封面图），
     * 然后清除 hasSavedLogin 标志，并将屏幕状态置为 -1。
     */
    public static void loadImages() {
        // Each image is loaded only while its field is still null, so repeated calls reuse earlier
        // results and a field left null by a failed loadPng is retried on the next call.
        try {
            if (frameImage == null) {
                frameImage = loadPng("/res/13.png");
            }

            if (GameScreen.panelImage == null) {
                GameScreen.panelImage = loadPng("/res/u0.png");
            }

            if (coverImage == null) {
                // The cover is read as a complete PNG through the standard loader, unlike the two
                // trimmed resources above.
                coverImage = Image.createImage("/res/cover.png");
            }
            // hasSavedLogin is cleared only when all three loads finish without throwing; an
            // exception skips this line, but screenState is still set below.
            hasSavedLogin = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // -1 matches no case in updateState, paint or onStateEnter, so nothing is handled or drawn
        // until setScreenState is called, and that next call skips clearInput because screenState
        // is negative.
        screenState = -1;
    }

    // ************************************************************************
    // 核心循环与状态机方法
    // ************************************************************************

    /**
     * 核心游戏线程方法
     *
     * 在独立线程中以固定间隔执行逻辑更新，并发起画布重绘请求，
     * GameLit.running 为 false 时结束循环并销毁应用。
     */
    public final void run() {
        // GameLit.running is the only exit condition; the exit menu item sets it false, and the
        // loop then finishes the current frame, including its sleep, before leaving.
        while (GameLit.running) {
            // Logic runs before the repaint request so the next paint sees the state produced this
            // frame; repaint only queues the drawing, which the platform performs later.
            updateState();
            repaint(0, 0, 176, 208);
            try {
                // The 20 ms sleep caps the loop at roughly 50 frames per second, not counting time
                // spent in updateState; an interrupt only shortens one wait.
                Thread.sleep(20L);
            } catch (InterruptedException ignore) {
            }
        }
        // destroyApp runs on this worker thread once the loop has ended.
        GameLit.instance.destroyApp(true);
    }

    /**
     * 状态切换触发方法
     *
     * 由 setScreenState() 在 screenState 变更后调用，
     * 用于在进入新画面时执行一次性初始化操作。
     */
    private void onStateEnter() {
        // Only states 2, 3, 4, 5 and 7 have entry work; entering 1 or 6 does nothing here, so the
        // about page keeps the creditScroll it had last time.
        switch (screenState) {
            case 2:  // 主菜单：清除标志并从第一步开始
                // Clearing UiFlags.ready makes step 1 of handleMainMenu rebuild the items, so they
                // reflect the current hasSavedLogin.
                UiFlags.ready = false;
                menuStep = 1;
                break;
            case 3:  // 游戏内：启动游戏逻辑
                // Game start runs synchronously inside setScreenState, on whichever thread called
                // it.
                enterGame();
                break;
            case 4:  // 加载中：从第一步开始
                // Step 1 makes handleTimeout stamp the start time on the first frame and send the
                // login on the second.
                menuStep = 1;
                break;
            case 5:  // 帮助页面：重置滚动偏移为顶部
                resetHelpScroll();
                break;
            case 7:  // 服务器选择：重置选择步骤
                resetMenuStep();
                break;
        }
    }

    /**
     * 状态逻辑更新方法
     *
     * 每帧由游戏线程调用一次，根据当前 screenState 将控制权
     * 分发给对应的处理方法，之后递增帧序号并清除本帧输入。
     */
    private void updateState() {
        // Exceptions from any handler are printed and swallowed so one bad frame does not end the
        // game thread; in that case the frame counter and input clearing below are skipped for
        // that frame.
        try {
            switch (screenState) {
                case 1: goToMenu(); break;
                case 2: handleMainMenu(); break;
                case 3: updateGame(); break;
                case 4: handleTimeout(); break;
                case 5: handleHelpInput(); break;
                case 6: handleCreditsInput(); break;
                case 7: handleMenuSelection(); break;
            }
            // 每帧更新序号循环递增（0~63），用于动画帧计算
            GameState.frame = ++GameState.frame & 0x3F;
            // The per-frame inputs are cleared after the handler has seen them, so a press counts
            // for at most one frame even while the key stays down; gameAction is left for
            // keyReleased to clear.
            pendingAction = 0;
            clearInput();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制分发方法
     *
     * 系统调用 repaint() 时触发，
     * 根据当前 screenState 分发到对应的视图渲染方法。
     */
    public final void paint(Graphics g) {
        // States -1 and 1 have no case, so paint draws nothing while the canvas is in them.
        switch (screenState) {
            case 2:
                // Only the menu case sets the clip here; the other painters set their own clip or
                // leave it to GameState.paint.
                g.setClip(0, 0, 176, 208);
                paintBackground(g);
                break;
            case 3: GameState.paint(g); break;
            case 4: paintLoadingText(g); break;
            case 5: paintHelp(g); break;
            case 6: paintCredits(g); break;
            case 7: paintLoginScreen(g); break;
        }
    }

    // ************************************************************************
    // 内部功能工具方法
    // ************************************************************************

    /** 清空输入：清除最后一次按键动作 */
    private static void clearInput() {
        // Delegates to clearKeyState, which sets lastKeyAction to -1 so isKeyPressed matches no
        // action until the next key press.
        clearKeyState();
    }

    /**
     * 重置登录菜单阶段。
     */
    private static void resetMenuStep() {
        // Step 1 is the browsing step of handleMenuSelection and also selects the menu-drawing
        // branch of paintLoginScreen.
        menuStep = 1;
    }

    /**
     * 服务器/线路选择处理方法
     *
     * menuStep 说明：1=浏览选项中, 2/3=已选定，发起登录
     */
    private static void handleMenuSelection() {
        // Step 0, set once the login is queued, has no case, so this screen only shows the
        // progress text until screenState is changed by another path.
        switch (menuStep) {
            case 1: {
                // 浏览选项中 —— 更新菜单状态并读取选中项（100 表示未选择）
                GameState.menu.handleKeys();
                byte selected;
                // takeSelection returns 100 when nothing was confirmed this frame; any other value
                // is used as an index into GameState.commands and, in stage 2, into the server
                // list.
                if ((selected = GameState.menu.takeSelection()) != 100) {

                    // selectStage decides which field receives the chosen command; any value other
                    // than 1 or 2 ignores the selection and stays on step 1.
                    if (selectStage == 1) {
                        // 第一阶段：保存选中的值
                        platformId = GameState.commands[selected];
                        // Stage 1 leaves NetworkThread.serverHost unchanged and goes straight to
                        // login on the next frame.
                        menuStep = 2;
                    } else if (selectStage == 2) {
                        // 第二阶段：保存选中的值
                        channelCode = GameState.commands[selected];
                        // Choosing the exit command returns to the main menu before any server is
                        // picked or login sent.
                        if (channelCode.equals("exit")) {
                            // 用户选择"返回" → 回主菜单
                            setScreenState((byte) 2, (byte) 0);
                            return;
                        }
                        // 从以 '|' 分隔的响应文本中取出选中项
                        String allServers = responseBuffer.toString();
                        // The i-th menu item takes the i-th piece of the response, so commands and
                        // the list must line up; for example with "a|b |c" and selected 1,
                        // serverHost becomes "b" after trim.
                        String[] serverList = splitString(allServers, '|');
                        NetworkThread.serverHost = serverList[selected].trim();
                        menuStep = 3;
                    }
                }
                break;
            }

            // Steps 2 and 3 behave the same here; they differ only in whether serverHost was just
            // updated.
            case 2:
            case 3:
                // 已选定 → 发起登录
                login(loadingState);
                menuStep = 0;
                UiFlags.compact = false;
                break;
        }
    }

    /**
     * 登录菜单画面绘制方法
     *
     * 绘制内容分两类：
     *   步骤1（选择中）：绘制选择菜单
     *   其他步骤（登录中）：绘制"正在登录"文字和进度条
     */
    private static void paintLoginScreen(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);

        // UiFlags.dirty is set again on every frame before the menu is painted.
        if (menuStep == 1) {
            UiFlags.dirty = true;
            GameState.menu.paint(g);
        } else {
            // 显示"正在登录"文字 + 进度条
            g.setColor(255, 255, 255);
            // The text and bar are drawn for every step other than 1, including step 0 while the
            // login is pending.
            g.drawString("\u6b63\u5728\u767b\u5f55", 56, 86,
                    Graphics.TOP | Graphics.LEFT);
            paintProgressBar(g);
        }
    }

    /** 状态重置：将游戏切换回主菜单初始页 */
    private static void goToMenu() {
        // State 1 lasts a single frame: its update moves straight to the main menu with transition
        // 0.
        setScreenState((byte) 2, (byte) 0);
    }

    /**
     * 主菜单交互处理方法
     */
    private static void handleMainMenu() {
        // Step 1 builds the items at most once per entry and moves to browsing; step 2 reads
        // selections every frame until one changes state or stops the loop.
        switch (menuStep) {
            case 1: {
                // 进入菜单 —— 根据 hasSavedLogin 设置不同的第一项文本
                if (!UiFlags.ready) {
                    String[] items = null;
                    // hasSavedLogin=true 时第一项显示"继续"而非"登录"，可直接进入游戏
                    if (hasSavedLogin) {
                        UiFlags.compact = false;
                        items = new String[]{"\u7ee7   \u7eed", "\u5e2e   \u52a9",
                                "\u5173   \u4e8e", "\u9000   \u51fa"};
                    } else {
                        UiFlags.compact = true;
                        items = new String[]{"\u767b   \u5f55", "\u5e2e   \u52a9",
                                "\u5173   \u4e8e", "\u9000   \u51fa"};
                    }
                    // The order of the four items fixes the indexes handled in step 2: 0 is login
                    // or continue, 1 help, 2 about and 3 exit.
                    GameState.menu.setup(null, items, null);
                }
                menuStep = 2;  // 主菜单浏览状态
                break;
            }

            case 2: {
                GameState.menu.handleKeys();
                byte selected;
                // Any other value, including the 100 no-selection code, does nothing and the menu
                // stays on step 2.
                switch (selected = GameState.menu.takeSelection()) {
                    case 0:  // "继续"/"登录"
                        if (hasSavedLogin) {
                            setScreenState((byte) 3, (byte) 0);  // 直接进入游戏
                        } else {
                            // Without a saved login, the first item hands control to another
                            // screen through GameLit and resets the menu; screenState itself is
                            // not changed here.
                            GameLit.showScreen((byte) 1, "\u767b\u9646"); // "登陆"
                            UiFlags.compact = false;
                        }
                        GameState.menu.reset();
                        break;
                    case 1:  // "帮助"
                        // Transition 2 records that help was opened from the menu, so its exit key
                        // returns here instead of entering the game.
                        setScreenState((byte) 5, (byte) 2);
                        break;
                    case 2:  // "关于"
                        setScreenState((byte) 6, (byte) 2);
                        break;
                    case 3:  // "退出"
                        // Stops the run loop, which then calls destroyApp.
                        GameLit.running = false;
                        break;
                }
                break;
            }
        }
    }

    /**
     * 主菜单画面绘制方法
     *
     * 绘制黑色背景和 coverImage（背景图），再绘制菜单。
     */
    private static final void paintBackground(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        if (coverImage != null) {
            // An anchor of 0 is treated as top-left in MIDP, so the cover's top-left corner sits
            // at the origin.
            g.drawImage(coverImage, 0, 0, 0);
        }

        // The menu's dirty flag is forced only when a saved login exists; otherwise it is left as
        // other code set it.
        if (hasSavedLogin) {
            UiFlags.dirty = true;
        }

        GameState.menu.paint(g);

        try {
            // This sleep runs inside paint, so every main-menu repaint holds the painting thread
            // for about 50 ms on top of the game loop's own 20 ms wait.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
            // 忽略中断异常
        }
    }

    /**
     * 加载界面处理方法
     *
     * menuStep=1 → 记录开始时间，切到步骤2
     * menuStep=2 → 发起登录
     * 其他 → 等待超过120秒则重置连接并回到主菜单
     */
    private static void handleTimeout() {
        switch (menuStep) {
            case 1:
                menuStep = 2;
                // The start time is stamped one frame before the login is sent, so the 120-second
                // limit counts from entering the loading screen.
                GameState.lastActivity = System.currentTimeMillis();
                break;
            case 2:
                // menuStep is set to 0 before calling login, so even if login throws, the next
                // frame runs the timeout check and does not send a second request.
                menuStep = 0;
                login(loadingState);
                break;
            default:
                // 检查等待是否超过120秒 (120 * 1000ms = 120000ms)
                if (System.currentTimeMillis() - GameState.lastActivity > 120000L) {
                    PacketQueue.sendBuffer.setLength(0);
                    PacketQueue.receiveBuffer.setLength(0);
                    NetworkThread.clearPending();
                    setScreenState((byte) 2, (byte) 0);
                }
                break;
        }
    }

    /**
     * 进度条绘制方法（通用）
     */
    public static void paintProgressBar(Graphics g) {
        // The bar grows 2 pixels per frame from 5 to 67 wide: frame 0 gives 5, frame 31 gives
        // 5+62=67 and frame 32 restarts at 5, so it sweeps twice in each 64-frame cycle.
        g.setColor(0x1111FF);
        // 进度条宽度：以帧序号的低5位(0-31)周期性循环，形成循环增长动画
        g.fillRect(40, 104, 5 + ((GameState.frame & 0x1F) << 1), 8);
    }

    /**
     * 加载文字绘制方法
     *
     * 根据 loadingState 确定加载类型并显示对应文字。
     * 底部始终绘制进度条。
     */
    private static void paintLoadingText(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        // Only loadingState values 1, 2, 3, 4, 6 and 7 have text; 5 or any other value shows the
        // progress bar alone.
        g.setColor(255, 255, 255);

        // 根据不同加载类型显示不同提示文字
        if (loadingState == 1) {
            g.drawString("\u6b63\u5728\u8fdb\u5165\u6e38\u620f", 40, 82,
                    Graphics.TOP | Graphics.LEFT);  // "正在进入游戏"
        } else if (loadingState == 2) {
            g.drawString("\u6b63\u5728\u521b\u5efa\u89d2\u8272", 40, 82,
                    Graphics.TOP | Graphics.LEFT);  // "正在创建角色"
        } else if (loadingState == 3) {
            g.drawString("\u6b63\u5728\u5220\u9664\u89d2\u8272", 40, 82,
                    Graphics.TOP | Graphics.LEFT);  // "正在删除角色"
        } else if (loadingState == 4) {
            g.drawString("\u6b63\u5728\u62a5\u9519\u767b\u5f55", 40, 82,
                    Graphics.TOP | Graphics.LEFT);  // "正在报错登录"
        } else if (loadingState == 6) {
            g.drawString("\u6b63\u5728\u4e0b\u8f7d\u6570\u636e", 40, 82,
                    Graphics.TOP | Graphics.LEFT);  // "正在下载数据"
        } else if (loadingState == 7) {
            g.drawString("\u6b63\u5728\u8f7d\u5165\u5730\u56fe", 40, 82,
                    Graphics.TOP | Graphics.LEFT);  // "正在载入地图"
        }

        // 底部进度条
        paintProgressBar(g);
    }

    /**
     * 进入游戏初始化方法
     *
     * 未设置 hasSavedLogin 时先重置游戏状态并使用 pendingMode，
     * 否则使用模式 3，随后以该模式启动游戏逻辑。
     */
    private static void enterGame() {
        int mode;
        // A saved login skips the reset and always uses mode 3; otherwise pendingMode is used,
        // which is 2 at start and becomes 3 after leaving the help or about page toward the game.
        if (!hasSavedLogin) {
            GameState.reset();
            mode = pendingMode;
        } else {
            mode = 3;
        }
        GameState.login(mode);
    }

    /**
     * 游戏逻辑更新方法
     *
     * 每帧由游戏线程调用：先传递按键动作，再更新游戏逻辑。
     */
    private static void updateGame() {
        // The action is handed over before the update so movement takes effect within the same
        // frame's logic.
        sendGameAction();
        GameState.update();
    }

    /**
     * 滚动偏移重置方法
     */
    private static void resetHelpScroll() {
        scrollIndex = 0;
    }

    /**
     * 帮助页按键处理方法
     */
    private static void handleHelpInput() {
        // 0='2'键, 15=方向上
        if (isKeyPressed(0) || isKeyPressed(15)) {
            // Help has pages 0..3, each starting 8 lines further down; the checks stop the page at
            // both ends.
            if (scrollIndex > 0) scrollIndex--;
        }
        // 1='8'键, 16=方向下
        if (isKeyPressed(1) || isKeyPressed(16)) {
            if (scrollIndex < 3) scrollIndex++;
        }
        // 2=确定键, 3=右软键
        if (isKeyPressed(2) || isKeyPressed(3)) {
            // Transition 2 means the page was opened from the main menu, so it returns there on
            // step 1; any other transition enters the game with mode 3.
            if (transitionType == 2) {
                setScreenState((byte) 2, (byte) 1);
                menuStep = 1;
            } else {
                pendingMode = 3;
                setScreenState((byte) 3, (byte) 0);
            }
        }
    }

    /**
     * 帮助页绘制方法
     */
    private static final void paintHelp(Graphics g) {
        // 重置裁剪区域、填充黑色背景
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // 白色文字批量输出
        g.setColor(0xFFFFFF);
        // 每屏最多显示10行，从 scrollIndex * 8 行开始绘制
        for (int i = scrollIndex * 8, y = 0;
             i < helpLines.length && y < 10; i++, y++) {
            // Pages advance 8 lines but show up to 10, so neighbouring pages share 2 lines; rows
            // are 18 pixels apart, so the tenth row lands at y=163, above the footer at 188.
            g.drawString(helpLines[i], 4, 1 + y * 18, 0);
        }

        // 底部提示文字
        g.drawString("\u8fd4\u56de", 143, 188, 0);  // "返回"

        // 还可向下滚动时显示下箭头
        if (scrollIndex < 3) {
            g.drawString("\u2193", 95, 188, 0);  // "↓"
        }

        // 还可向上滚动时显示上箭头
        if (scrollIndex > 0) {
            g.drawString("\u2191", 79, 188, 0);  // "↑"
        }
    }

    /**
     * 自定义阴影文本绘制方法
     *
     * 先在偏移 (+1,+1) 处绘制阴影色文字，
     * 再在原位置绘制主色文字，形成文字阴影效果。
     *
     * @param g         图形上下文
     * @param text      文本内容
     * @param x         主文字X坐标
     * @param y         主文字Y坐标
     * @param color     主文字颜色
     * @param shadow    阴影颜色（偏移+1,+1像素）
     * @param anchor    绘制锚点
     */
    private static void drawShadowText(Graphics g, String text,
            int x, int y, int color, int shadow, int anchor) {
        // The shadow is drawn first so the main-colour text covers it, leaving only its 1-pixel
        // offset visible at the lower right.
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * 关于页按键处理方法
     */
    private static void handleCreditsInput() {
        // 0='2'键, 15=方向上
        if (isKeyPressed(0) || isKeyPressed(15)) {
            if (creditScroll > 0) creditScroll--;
        }
        // 1='8'键, 16=方向下
        if (isKeyPressed(1) || isKeyPressed(16)) {
            if (creditScroll < 1) creditScroll++;
        }
        // 2=确定键, 3=右软键
        if (isKeyPressed(2) || isKeyPressed(3)) {
            // Same exit rule as the help page: back to the menu for transition 2, into the game
            // with mode 3 for any other transition.
            if (transitionType == 2) {
                setScreenState((byte) 2, (byte) 1);
                menuStep = 1;
            } else {
                pendingMode = 3;
                setScreenState((byte) 3, (byte) 0);
            }
        }
    }

    /**
     * 关于页绘制方法
     */
    private static final void paintCredits(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 255, 255);

        for (int i = creditScroll * 8, y = 0;
                i < aboutLines.length && y < 10; i++, y++) {
            g.drawString(aboutLines[i], 8, 1 + y * 18, 0);
        }

        // The footer here uses white text over a black shadow, unlike the help page's plain white
        // footer.
        drawShadowText(g, "\u8fd4\u56de", 143, 188, 0xFFFFFF, 0,
                Graphics.TOP | Graphics.LEFT);  // "返回"

        if (creditScroll < 1) {
            drawShadowText(g, "\u2193", 95, 188, 0xFFFFFF, 0,
                    Graphics.TOP | Graphics.LEFT);  // "↓"
        }

        if (creditScroll > 0) {
            drawShadowText(g, "\u2191", 79, 188, 0xFFFFFF, 0,
                    Graphics.TOP | Graphics.LEFT);  // "↑"
        }
    }

    /**
     * 游戏动作传递方法
     *
     * 将当前按住的动作码（无则取本帧按下的动作码）交给游戏逻辑处理。
     */
    private static void sendGameAction() {
        // A key still held takes priority over one pressed this frame; pendingAction covers a
        // press released before this frame ran, because keyReleased zeroes only gameAction.
        GameState.walk(gameAction == 0 ? pendingAction : gameAction);
    }

    // ************************************************************************
    // 网络登录通信方法
    // ************************************************************************

    /**
     * 发起登录请求
     *
     * 首次调用时创建 PacketQueue，并创建、启动 NetworkThread；
     * 随后用 LoginRequest 依次拼装 login 请求参数，
     * 生成请求文本后交给 NetworkThread 发送。
     *
     * @param loadType 加载类型（标识触发本次连接的操作：进入游戏/创建角色/删除角色等）
     */
    public static void login(int loadType) {
        // 懒初始化 PacketQueue
        if (session == null) {
            // Both objects are created once and reused, so later logins only queue a new request
            // on the same worker.
            session = new PacketQueue();
        }
        // 懒初始化 NetworkThread：首次调用时创建并启动
        if (loginWorker == null) {
            loginWorker = new NetworkThread();
            // start is called only when the worker is first created, so the same thread object is
            // never started twice.
            loginWorker.start();
        }
        // ──── 构建请求参数 ────
        LoginRequest reqOut = new LoginRequest();
        // Values are added in a fixed order and carry no names here, so their position in the
        // request is what tells them apart.
        reqOut.add("login");      // 请求类型
        reqOut.add(account);      // 帐号
        reqOut.add(password);     // 密码
        reqOut.add(roleName);     // 角色名
        reqOut.add(playerName);   // 玩家昵称
        reqOut.add(serverName);   // 服务器名称
        reqOut.add(gender);       // 性别
        // The operation type is sent as decimal text; loadingState 1, for example, becomes "1".
        reqOut.add(String.valueOf(loadType)); // 登录操作类型编号
        reqOut.add("0");
        reqOut.add("S60");        // 平台标识
        reqOut.add("1.6");
        reqOut.add(platformId);
        reqOut.add(channelCode);
        String request = reqOut.build("2");
        // The finished request text is handed to the worker thread started above.
        loginWorker.enqueue(request);
    }

    // ************************************************************************
    // RMS 持久化存储方法
    // ************************************************************************

    /**
     * 删除全部记录存储方法 —— 清除所有已创建的 RMS 记录存储
     *
     * 通过 RecordStore.listRecordStores() 枚举所有记录存储名称，
     * 逐一调用 RecordStore.deleteRecordStore() 删除。
     */
    public static void deleteAllRecordStores() {
        try {
            // listRecordStores returns null when the suite owns no stores, and the loop guard
            // treats that as nothing to delete.
            String[] allStores = RecordStore.listRecordStores();
            int i = 0;
            // 循环删除所有已创建的记录存储
            while (allStores != null && i < allStores.length) {
                // An exception on any store ends the loop, so stores later in the list are left in
                // place.
                RecordStore.deleteRecordStore(allStores[i]);
                i++;
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        }
    }

    /**
     * 从 RMS 记录存储加载账号信息
     *
     *            1. 以可读写模式(true)打开指定名称的记录存储
     *            2. 查询已有记录数，若为 1 说明之前已保存过账号信息
     *            3. 如果有记录：取第 1 条记录(ID=1)，用 DataInputStream 逐个读取字符串字段
     *            4. 如果没记录：将账号/密码/昵称等清空为空字符串
     *            5. 最后关闭记录存储
     *
     *            DataInputStream 读取顺序必须与保存时的写入顺序一致：
     *            账号 → 密码 → 角色名 → 玩家昵称 → 性别
     *
     * @param storeName 记录存储名称
     */
    public static void loadAccount(String storeName) {
        RecordStore recordStore = null;
        try {
            // 以可读写模式打开（不存在则自动创建）
            recordStore = RecordStore.openRecordStore(storeName, true);
            int count = recordStore.getNumRecords();
            // Only exactly one record counts as saved data; zero or several records clear all five
            // fields.
            if (count == 1) {
                // 从记录存储第 1 条记录(ID=1)读取账号信息
                byte[] recordData = recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(recordData));
                try {
                    // 按写入顺序逐个读取字段
                    account = dis.readUTF();        // 帐号
                    password = dis.readUTF();       // 密码
                    roleName = dis.readUTF();       // 角色名
                    playerName = dis.readUTF();     // 玩家昵称
                    gender = dis.readUTF();          // 性别
                } catch (IOException ioex) {
                    // 记录格式与预期不一致时保留已读取的字段
                } finally {
                    try { dis.close(); } catch (IOException e) { /* 忽略 */ }
                    System.gc();
                }
            } else {
                // 无记录 → 账号信息为空
                account = password = playerName = roleName = gender = "";
            }
        } catch (RecordStoreNotOpenException rsnoe) {
            // 记录存储未打开
        } catch (RecordStoreException rse) {
            // 其他记录存储异常
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
    }

    /**
     * 保存账号信息到 RMS 记录存储
     *
     * 【核心逻辑】与 loadAccount 配对使用，采用以下流程：
     *            1. 以可读写模式(true)打开 RMS 记录存储
     *            2. 获取已有记录数
     *            3. 使用 ByteArrayOutputStream + DataOutputStream 组合
     *               将多个字段依次写入内存字节数组
     *            4. 将组合后的 byte[] 写入记录存储：
     *               - 记录数=1 → 用 setRecord(1, ...) 覆盖第1条记录
     *               - 否则 → 用 addRecord(...) 添加新记录
     *            5. DataOutputStream + ByteArrayOutputStream 在 finally 中关闭以释放资源
     *
     *            字段写入顺序与 loadAccount 的读取顺序严格一致：
     *            账号 → 密码 → 角色名 → 玩家昵称 → 性别
     *
     * @param storeName 记录存储名称
     */
    public static void saveAccount(String storeName) {
        RecordStore recordStore = null;
        try {
            // 以可读写模式打开记录存储
            recordStore = RecordStore.openRecordStore(storeName, true);
            // 获取当前记录数（用于决定是覆盖还是新增）
            int count = recordStore.getNumRecords();

            // 内存字节流组合：ByteArrayOutputStream → DataOutputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte[] recordData = null;

            // Only a store with exactly one record is overwritten; with zero or several records a
            // new record is added, and loadAccount reads saved data only when the count is exactly
            // one.
            try {
                // 按顺序将各字段写入输出流
                dos.writeUTF(account);    // 帐号
                dos.writeUTF(password);   // 密码
                dos.writeUTF(roleName);   // 角色名
                dos.writeUTF(playerName); // 玩家昵称
                dos.writeUTF(gender);     // 性别
                // Flushing before toByteArray makes sure any bytes still held by the
                // DataOutputStream reach baos.
                dos.flush();

                // 从内存流获取完整的字节数组
                recordData = baos.toByteArray();

                // 将 byte[] 写入记录存储
                if (count == 1) {
                    // 已有记录 → 覆盖第1条记录
                    recordStore.setRecord(1, recordData, 0, recordData.length);
                } else {
                    // 否则 → 添加新记录
                    recordStore.addRecord(recordData, 0, recordData.length);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                // 关闭输出流以释放内存资源
                try {
                    dos.close();
                    baos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                System.gc();
            }
        } catch (RecordStoreNotOpenException rsnoe) {
            rsnoe.printStackTrace();
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
        } finally {
            // 关闭记录存储
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
                rse.printStackTrace();
            }
        }
    }
    /**
     * 字符串分割工具方法 —— 按指定分隔符拆分字符串为数组
     *
     *            1. 第一次扫描：统计分隔符出现次数，用于确定数组大小
     *            2. 创建索引数组 rp[]，记录每个分隔符的字符索引
     *            3. 第二次扫描：记录所有分隔符的位置
     *            4. 第三次扫描：根据索引数组提取各片段子串
     *
     *            注意：连续分隔符（如"||"）会产生空字符串元素，
     *            此算法不跳过空元素。
     *
     * @param source    源字符串
     * @param separator 分隔用的字符
     * @return 分割后的字符串数组
     */
    public static String[] splitString(String source, char separator) {
        // For example splitting "a||b" on '|' counts 2 separators, builds rp = {-1, 1, 2, 4} and
        // yields "a", "" and "b"; an empty source yields one empty string.
        int length = source.length();
        char[] chars = source.toCharArray();
        int count = 0;

        // 第一次扫描：统计分隔符数量
        for (int i = 0; i < length; i++) {
            if (chars[i] == separator) count++;
        }

        // 索引数组：存储每个分隔符在字符串中的位置
        // index[0] = -1（虚拟起始），index[最后] = length（虚拟结束）
        int[] rp = new int[count + 2];
        // The sentinels make every piece the text strictly between rp[i] and rp[i+1], so the first
        // and last pieces need no special case.
        rp[0] = -1;
        rp[count + 1] = length;

        // 第二次扫描：记录所有分隔符位置
        int pos = 1;
        for (int i = 0; i < length; i++) {
            if (chars[i] == separator) {
                rp[pos++] = i;
            }
        }

        // 第三次扫描：根据索引数组提取子串并生成结果数组
        String[] result = new String[count + 1];
        for (int i = 0; i < result.length; i++) {
            // Copies rp[i+1] - rp[i] - 1 characters starting just after the previous separator;
            // two adjacent separators give a length of 0.
            result[i] = String.valueOf(chars, rp[i] + 1, rp[i + 1] - rp[i] - 1);
        }
        return result;
    }

    /**
     * 保存记录到 RMS 记录存储（通用方法）
     *
     * 在已有一条记录时覆盖写入，否则添加新记录。
     * 与 readRecord 配对用于运行时数据的存取。
     *
     * @param storeName 记录存储名称
     * @param data      待保存的原始字节数组
     */
    public static void saveRecord(String storeName, byte[] data) {
        RecordStore recordStore = null;
        // Store errors, including a full store, are swallowed without any trace, so a caller
        // cannot tell whether the data was written; a null data array is not caught, because
        // data.length is read outside those handlers.
        try {
            // 以可读写模式打开记录存储
            recordStore = RecordStore.openRecordStore(storeName, true);
            // 获取当前记录数（用于决定是覆盖还是新增）
            int count = recordStore.getNumRecords();
            // 将 byte[] 写入记录存储
            if (count == 1) {
                // 已有记录 → 覆盖第1条记录
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                // 否则 → 添加新记录
                recordStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException rsfe) {
            // 记录存储已满，本次保存失败
        } catch (RecordStoreNotOpenException rsnoe) {
            // 记录存储未打开
        } catch (RecordStoreException rse) {
            // 其他记录存储异常
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
                System.gc();
            } catch (RecordStoreException rse) {
                // ignore
            }
        }
    }

    /**
     * 从 RMS 记录存储读取原始字节数据（通用方法）
     *
     *            与 saveRecord 配对用于运行时数据的存取。
     *
     * @param storeName 记录存储名称
     * @return 存储的原始字节数组，无数据或出错时返回null
     */
    public static byte[] readRecord(String storeName) {
        try {
            // With create set to true a store that does not yet exist is created empty and then
            // yields null through the count check, not through RecordStoreNotFoundException.
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore == null) {
                return null;
            }
            try {
                int recordCount = recordStore.getNumRecords();
                // Zero records and several records are both reported as no data.
                if (recordCount != 1) {
                    return null;
                }
                return recordStore.getRecord(1);
            } finally {
                // The store is closed on every exit from the inner block, including both returns.
                recordStore.closeRecordStore();
                System.gc();
            }
        } catch (RecordStoreNotFoundException rsnfe) {
            rsnfe.printStackTrace();
            return null;
        } catch (RecordStoreException rse) {
            rse.printStackTrace();
            return null;
        }
    }

    /**
     * 删除指定记录存储
     *
     *            通过记录存储名称从 RMS 系统中删除指定记录存储，忽略所有异常。
     *
     * @param storeName 记录存储名称
     */
    public static void deleteRecordStore(String storeName) {
        try {
            // In MIDP, deleting a store that is still open raises RecordStoreException, which is
            // ignored here just like a missing store.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException rsnfe) {
            // 记录存储不存在，忽略
        } catch (RecordStoreException rse) {
            // 其他异常，忽略
        }
    }

    // ************************************************************************
    // 按键事件回调方法
    // ************************************************************************

    /** 物理按键按下事件回调：将键码映射为内部动作码 */
    public final void keyPressed(int keyCode) {
        // Each listed key sets lastKeyAction to a small code that isKeyPressed compares against; a
        // key with no case leaves the previous code in place.
        switch (keyCode) {
            case 50:  // '2' 键
                lastKeyAction = 0;
                break;
            case 54:  // '6' 键
                lastKeyAction = 6;
                break;
            case 56:  // '8' 键
                lastKeyAction = 1;
                break;
            case 52:  // '4' 键
                lastKeyAction = 5;
                break;
            case 49:  // '1' 键
                lastKeyAction = 7;
                break;
            case 51:  // '3' 键
                lastKeyAction = 8;
                break;
            case 55:  // '7' 键
                lastKeyAction = 10;
                break;
            case 57:  // '9' 键
                lastKeyAction = 11;
                break;
            case 53:  // '5' 键
                lastKeyAction = 9;
                break;
            case 48:  // '0' 键
                lastKeyAction = 12;
                break;
            case 35:  // '#' 键
                lastKeyAction = 14;
                break;
            case 42:  // '*' 键
                lastKeyAction = 13;
                break;
            // 右软键
            case -7:
                // Besides setting the shared cancel code, the right soft key changes game flags
                // directly on the key-event thread, and in menuState 6 it leaves the current phase
                // and sets menuState to 1.
                lastKeyAction = 3;
                GameState.cancelPressed = true;
                GameState.actionPending = false;
                if (GameState.menuState == 6) {
                    GameState.leavePhase();
                    GameState.menuState = 1;
                }
                break;
            // 左软键/中央键
            case -6:
            // Codes -6, -5 and 8 all map to action 2, so any of them confirms on the help and
            // about pages.
            case -5:
            case 8:
                lastKeyAction = 2;
                break;
            // 方向键上
            case -1:
                lastKeyAction = 15;
                break;
            // 方向键下
            case -2:
                lastKeyAction = 16;
                break;
            // 方向键左
            case -3:
                lastKeyAction = 17;
                break;
            // 方向键右
            case -4:
                lastKeyAction = 18;
                break;
            // Every key, listed or not, also updates both action fields below; getGameAction
            // returns 0 for a key with no game action, which clears them.
            default:
                break;
        }
        // MIDP 标准按键映射
        pendingAction = gameAction = getGameAction(keyCode);
    }

    /** 物理按键释放事件回调 */
    public final void keyReleased(int keyCode) {
        // 重置当前游戏动作
        gameAction = 0;
    }


    /**
     * 矩形填充绘制方法
     *
     * 使用 DirectGraphics 扩展 API 以 ARGB 颜色填充四边形，
     * 可绘制带透明度的矩形。
     */
    public static void fillQuad(int x, int y, int w, int h,
            int color, Graphics g) {
        // The corners run clockwise from (x, y); color is ARGB, so its top byte sets the alpha,
        // and 0x80000000 for example fills half-transparent black.
        int[] xpoints = new int[]{x, x + w, x + w, x};
        int[] ypoints = new int[]{y, y, y + h, y + h};
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(xpoints, 0, ypoints, 0, 4, color);
    }

    /**
     * 画面状态切换方法
     */
    public static void setScreenState(byte next, byte transition) {
        // transition is stored before onStateEnter runs, so entry code and later handlers already
        // see it.
        transitionType = transition;
        // Input is cleared only when leaving a real state; coming from -1, as set by loadImages,
        // the last key code is kept.
        if (screenState >= 0) {
            clearInput();
        }
        screenState = next;
        // Entry work runs synchronously on the caller's thread, before the first updateState frame
        // of the new state.
        instance.onStateEnter();
        System.gc();
    }

    // 最后一次按键对应的内部动作码（由 keyPressed 写入，-1 表示无）
    private static int lastKeyAction = -1;

    /**
     * 重置按键状态标志位。
     */
    public static void clearKeyState() {
        lastKeyAction = -1;
    }

    /**
     * 查询指定动作是否被触发过
     *
     * 通过比较 lastKeyAction（由 keyPressed 写入）
     * 与传入的动作码判断按键是否被按过。
     */
    public static boolean isKeyPressed(int action) {
        // Only one action is remembered, so a second key pressed in the same frame replaces the
        // first and only the later one is seen.
        if (lastKeyAction == action) {
            return true;
        }
        return false;
    }

}
