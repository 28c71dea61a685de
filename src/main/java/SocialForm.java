/*
 * One Form subclass serves three screens, chosen by the constructor's mode: login (1), writing a
 * chat message (3) and the chat room (6). The constructor builds that screen's fields and
 * commands, and commandAction switches on the same mode, so each Command and field member means
 * something different per mode. Static fields carry state between instances: the chat room leaves
 * the picked message index and its sender for the next message form, and an open or close channel
 * request leaves flags that the next message form turns into a state label.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SocialForm extends Form implements CommandListener {
    /**
     * Only 1, 3 and 6 build anything; any other value gives an empty form whose commands do
     * nothing.
     */
    public byte mode = 0;

    /**
     * Index in the channel choice list, where 0 is 闲聊 and 6 is 私聊; it is also sent as the channel
     * number in requests.
     */
    public static int channelIndex;

    public static boolean channelOpening = false;

    /**
     * Set by the open and close channel commands and cleared by the next mode 3 constructor after
     * it writes the new state label.
     */
    public static boolean channelPending = false;

    /**
     * The same members get different labels per mode: errorCmd is 报错登录 at login, 返回游戏 on the
     * message form and 发送信息 in an empty chat room.
     */
    private Command enterCmd;
    private Command createCmd;
    private Command deleteCmd;
    private Command errorCmd;
    private Command exitCmd;

    /**
     * In mode 3, phoneField holds the target name and passwordField the message text; genderGroup
     * likewise holds the channel choice there.
     */
    private TextField phoneField;
    private TextField passwordField;
    private TextField nameField;

    private ChoiceGroup raceGroup = null;
    private ChoiceGroup genderGroup = null;
    private ChoiceGroup networkGroup = null;

    /**
     * Built only for a non-empty chat room; commandAction in mode 6 uses null here to tell the
     * empty room apart.
     */
    public List friendList;

    private Form deleteForm;

    // 从聊天列表选中的发送对象
    private static String pendingTarget = null;

    /**
     * Index into Chat.messages of the message picked in the chat room, or -1 when none is picked;
     * mode 3 uses it to preset the channel.
     */
    private static int selectedFriend = -1;

    private static String lastTarget = null;

    /**
     * True while a chat room list has been built and not yet left.
     */
    public static boolean friendsShown = false;



    public SocialForm(byte formMode, String title) {
        super(title);

        mode = formMode;

        switch (mode) {
            case 1:    // 登录
                // Loads the stored account under the same "start" key that commandAction saves to,
                // so the fields below open with the last values entered.
                GameScreen.loadAccount("start");

                // Prefills match the assignments in commandAction: the phone field comes from
                // GameScreen.phoneNumber, the password field from GameScreen.password and the name
                // field from GameScreen.roleName. Lengths are capped at 11, 6 and 4 characters.
                phoneField = new TextField("手机号(请填写真实有效的手机号码，星河游戏郑重承诺：此手机号仅作为《屠魔》游戏使用，不作其他商业用途)", GameScreen.phoneNumber, 11, TextField.PHONENUMBER);
                passwordField = new TextField("密码(6位数字)", GameScreen.password, 6, TextField.NUMERIC);
                nameField = new TextField("角色名(4个中英文字符)", GameScreen.roleName, 4, TextField.ANY);

                raceGroup = new ChoiceGroup("种族：", Choice.EXCLUSIVE);
                raceGroup.append("九黎(力量)", null);
                raceGroup.append("云离(敏捷)", null);
                raceGroup.append("少典(综合)", null);
                raceGroup.append("昆仑(智力)", null);
                // The race starts on a random one of the four entries each time the form is built.
                raceGroup.setSelectedIndex(GameLit.nextRandom(4), true);

                genderGroup = new ChoiceGroup("人物类型：", Choice.EXCLUSIVE);
                genderGroup.append("男性", null);
                genderGroup.append("女性", null);
                if (GameScreen.gender.equals("女性")) {
                    genderGroup.setSelectedIndex(1, true);
                }

                networkGroup = new ChoiceGroup("连网方式：", Choice.EXCLUSIVE);
                networkGroup.append("cmwap", null);
                networkGroup.append("cmnet", null);
                networkGroup.setSelectedIndex(0, true);

                append(phoneField);
                append(passwordField);
                append(nameField);
                append(raceGroup);
                append(genderGroup);
                append(networkGroup);

                enterCmd = new Command("进入游戏", Command.SCREEN, 1);
                createCmd = new Command("创建角色", Command.SCREEN, 1);
                deleteCmd = new Command("删除角色", Command.SCREEN, 1);
                errorCmd = new Command("报错登录", Command.SCREEN, 1);
                exitCmd = new Command("退出游戏", Command.SCREEN, 1);

                addCommand(enterCmd);
                addCommand(createCmd);
                addCommand(errorCmd);
                addCommand(deleteCmd);
                addCommand(exitCmd);
                break;

            case 3:    // 发送信息
                // 上次打开/关闭频道的结果
                if (channelPending) {
                    channelPending = false;
                    if (channelOpening) {
                        channelOpening = false;
                        GameState.channelStates[6 - channelIndex] = "已打开";
                    } else {
                        GameState.channelStates[6 - channelIndex] = "已关闭";
                    }
                }
                genderGroup = new ChoiceGroup("选择频道：", Choice.EXCLUSIVE);
                genderGroup.append("闲聊" + GameState.channelStates[6], null);
                genderGroup.append("谣言" + GameState.channelStates[5], null);
                genderGroup.append("交易" + GameState.channelStates[4], null);
                genderGroup.append("队伍" + GameState.channelStates[3], null);
                genderGroup.append("好友" + GameState.channelStates[2], null);
                genderGroup.append("帮派" + GameState.channelStates[1], null);
                genderGroup.append("私聊" + GameState.channelStates[0], null);

                boolean anonymous = false;
                if (selectedFriend != -1) {
                    // 按所选信息的前缀确定频道
                    String str = (String) Chat.messages.elementAt(selectedFriend);
                    // These prefixes are the ones commandAction writes into its local copies, so a
                    // reply starts on the channel the picked message came from.
                    if (str.startsWith("【公")) {
                        channelIndex = 0;
                    } else if (str.startsWith("【匿")) {
                        // An anonymous message that shows 某人 gives no sender to reply to, so the
                        // target is cleared below.
                        if (str.indexOf("某人") > 0) {
                            anonymous = true;
                        }
                        channelIndex = 1;
                    } else if (str.startsWith("【商")) {
                        channelIndex = 2;
                    } else if (str.startsWith("【队")) {
                        channelIndex = 3;
                    } else if (str.startsWith("【友")) {
                        channelIndex = 4;
                    } else if (str.startsWith("【帮")) {
                        channelIndex = 5;
                    } else if (str.startsWith("你对")) {
                        channelIndex = 6;
                    }
                    genderGroup.setSelectedIndex(channelIndex, true);
                }
                // With no message selected, the target comes from GameState.chatTarget, otherwise
                // from the last target. That value is remembered when the form is built, not when it is
                // sent.
                if (selectedFriend == -1) {
                    if (GameState.chatTarget != null) {
                        phoneField = new TextField("发送给：", GameState.chatTarget, 6, TextField.ANY);
                    } else {
                        phoneField = new TextField("发送给：", lastTarget, 6, TextField.ANY);
                    }
                    lastTarget = phoneField.getString();
                } else {
                    // A picked message supplies its sender through pendingTarget, which the chat
                    // room set from Chat.senders.
                    if (anonymous) {
                        pendingTarget = null;
                    }
                    phoneField = new TextField("发送给：", pendingTarget, 6, TextField.ANY);
                }
                passwordField = new TextField("输入信息:", null, 60, TextField.ANY);

                append(passwordField);
                append(phoneField);
                append(genderGroup);

                enterCmd = new Command("发送", Command.SCREEN, 1);
                addCommand(enterCmd);
                createCmd = new Command("打开频道", Command.SCREEN, 1);
                addCommand(createCmd);
                deleteCmd = new Command("关闭频道", Command.SCREEN, 1);
                addCommand(deleteCmd);
                exitCmd = new Command("返回聊天室", Command.SCREEN, 1);
                addCommand(exitCmd);
                errorCmd = new Command("返回游戏", Command.SCREEN, 1);
                addCommand(errorCmd);
                break;

            case 6:      // 聊天室
                // With no messages there is no list: the form itself gets just two commands, and
                // friendList stays null for commandAction.
                if (Chat.messages.size() <= 0) {
                    errorCmd = new Command("发送信息", Command.SCREEN, 1);
                    addCommand(errorCmd);
                    exitCmd = new Command("返回游戏", Command.SCREEN, 1);
                    addCommand(exitCmd);
                    break;
                }
                friendsShown = true;
                // 列出所有聊天信息
                friendList = new List("", Choice.IMPLICIT);
                for (byte index = 0; index < Chat.messages.size(); index++) {
                    friendList.append((String) Chat.messages.elementAt(index), null);
                }
                enterCmd = new Command("发送信息", Command.SCREEN, 1);
                friendList.addCommand(enterCmd);
                createCmd = new Command("加为好友", Command.SCREEN, 1);
                friendList.addCommand(createCmd);
                deleteCmd = new Command("返回游戏", Command.SCREEN, 1);
                friendList.addCommand(deleteCmd);
                friendList.setCommandListener(this);
                break;
        }
        setCommandListener(this);

    }


    /**
     * Only the plain space character counts; the loop returns on the first one found and an empty
     * string gives false.
     */
    private static boolean containsSpace(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                return true;
            }
        }
        return false;
    }

    public final void commandAction(Command c, Displayable d) {
        switch (mode) {
            case 1:    // 登录
                try {
                    // Cancelling the delete confirmation returns to the login form without saving.
                    // Confirming with 是 falls through with loadingStage still 3, so the rest runs
                    // as a delete.
                    if (d == deleteForm && c.getCommandType() == Command.CANCEL) {
                        GameLit.display.setCurrent(this);
                        return;
                    }

                    // Spaces are checked before blank fields, and the exit command skips both
                    // checks, so it always reaches the save below.
                    if (containsSpace(phoneField.getString()) || containsSpace(passwordField.getString())
                            || containsSpace(nameField.getString())) {
                        if (c != exitCmd) {
                            GameLit.showAlert("您输入了非法字符！", 1000);
                            return;
                        }
                    }

                    if ((phoneField.getString().trim().equals(""))
                            || (passwordField.getString().trim().equals(""))
                            || (nameField.getString().trim().equals(""))) {
                        if (c != exitCmd) {
                            GameLit.showAlert("请输入登陆信息！", 1000);
                            return;
                        }
                    }

                    // A changed phone number clears all stored records before the new account
                    // values are written.
                    if (!GameScreen.phoneNumber.equals(phoneField.getString())) {
                        GameScreen.deleteAllRecords();
                    }

                    GameScreen.userName = phoneField.getString();

                    GameScreen.phoneNumber = phoneField.getString();
                    GameScreen.password = passwordField.getString();
                    GameScreen.roleName = nameField.getString();
                    // Keeps the first two characters of the option, so "九黎(力量)" gives "九黎".
                    GameScreen.race = raceGroup.getString(raceGroup.getSelectedIndex()).substring(0, 2);
                    if (genderGroup.isSelected(0)) {
                        GameScreen.gender = "男性";
                    } else if (genderGroup.isSelected(1)) {
                        GameScreen.gender = "女性";
                    }
                    // cmwap clears directConnection, cmnet sets it.
                    if (networkGroup.isSelected(0)) {
                        GameScreen.directConnection = false;
                    } else if (networkGroup.isSelected(1)) {
                        GameScreen.directConnection = true;
                    }

                    // loadingStage tells the later stage what to do: 1 enter, 2 create (records
                    // cleared), 3 delete, 4 error login (records cleared).
                    if (c == enterCmd) {
                        GameScreen.loadingStage = 1;
                    } else if (c == createCmd) {
                        GameScreen.loadingStage = 2;
                        GameScreen.deleteAllRecords();
                    } else {
                        if (c == deleteCmd) {
                            GameScreen.loadingStage = 3;
                            // The confirmation form is built once and reused; it sends its
                            // commands back here, which the CANCEL test at the top relies on.
                            if (deleteForm == null) {
                                deleteForm = new Form("删除角色");
                                deleteForm.append("确认删除角色：");
                                deleteForm.append(GameScreen.roleName);
                                deleteForm.addCommand(new Command("是", Command.OK, 1));
                                deleteForm.addCommand(new Command("否", Command.CANCEL, 2));
                                deleteForm.setCommandListener(this);
                            }
                            // Each showing names the role that the field holds now.
                            ((StringItem) deleteForm.get(1)).setText(GameScreen.roleName);
                            GameLit.display.setCurrent(deleteForm);
                            return;
                        }

                        if (c == errorCmd) {
                            GameScreen.loadingStage = 4;
                            GameScreen.deleteAllRecords();
                        } else if (c == exitCmd) {
                            // Exit only stops the game loop flag; it still falls through to save
                            // the account and change state.
                            GameLit.running = false;
                        }
                    }

                    // Every path that gets this far resets the host, clears the server list and
                    // sets birthplace and server choice to "0" before saving.
                    NetworkThread.serverHost = "game-server.example:8183";
                    GameScreen.serverListBuffer.setLength(0);
                    GameScreen.birthplace = "0";
                    GameScreen.serverChoice = "0";

                    GameScreen.saveAccount("start");

                    // The form is left for the canvas and GameState.current is cleared, so a login
                    // is handled once per showing.
                    GameScreen.changeState((byte) 4, (byte) 0);
                    GameLit.returnToCanvas();
                    GameState.current = null;

                } catch (Exception e) {
                }
                break;

            case 3:    // 发送信息
                friendList = null;
                // 返回游戏 leaves without reading any field and sends nothing.
                if (c == errorCmd) {
                    GameState.menuState = 1;
                    GameLit.returnToCanvas();
                    return;
                }
                channelIndex = genderGroup.getSelectedIndex();

                // A blank target is replaced with "w" so every request below carries a non-empty
                // target.
                if (phoneField.getString().trim().length() < 1) {
                    phoneField.setString("w");
                }
                // Open and close send a channel request with action "0" or "1" and reopen the
                // message form; its constructor reads the flags set here to show the new state.
                if (c == createCmd) {
                    channelPending = true;
                    channelOpening = true;
                    GameState.sendRequest("channel", Chat.userId, "0",
                            String.valueOf(channelIndex), "0", null);
                    GameLit.showScreen((byte) 3, "发送信息");
                } else if (c == deleteCmd) {
                    channelPending = true;
                    channelOpening = false;
                    GameState.sendRequest("channel", Chat.userId, "0",
                            String.valueOf(channelIndex), "1", null);
                    GameLit.showScreen((byte) 3, "发送信息");
                } else if (c == enterCmd) {
                    friendList = null;
                    if (passwordField.getString().trim().equals("")) {
                        GameLit.showAlert("发送信息不能为空！", 2000);
                        return;
                    }
                    // All three branches send the same request; they differ only in which stored
                    // target is cleared afterwards, pendingTarget first and chatTarget second.
                    if (pendingTarget != null) {
                        GameState
                                .sendRequest("chat", Chat.userId, "0", phoneField.getString(),
                                        String
                                                .valueOf(channelIndex),
                                        passwordField.getString()
                                                .trim());
                        pendingTarget = null;
                    } else if (GameState.chatTarget != null) {
                        GameState
                                .sendRequest("chat", Chat.userId, "0", phoneField.getString(),
                                        String
                                                .valueOf(channelIndex),
                                        passwordField.getString()
                                                .trim());

                        GameState.chatTarget = null;
                    } else {
                        GameState
                                .sendRequest("chat", Chat.userId, "0", phoneField.getString(),
                                        String
                                                .valueOf(channelIndex),
                                        passwordField.getString()
                                                .trim());
                    }

                    // Builds the local copy of the sent message with the same prefix the
                    // constructor reads, so it can be picked and replied to later. For example,
                    // channel 6 with target A and text hi gives 你对A说:hi; the anonymous channel
                    // leaves out the player name.
                    StringBuffer msgBuffer = new StringBuffer();
                    switch (channelIndex) {
                        case 0:
                            msgBuffer.append("【公】").append(GameState.players[1].name).append(":").append(passwordField.getString());
                            break;

                        case 1:
                            msgBuffer.append("【匿】:").append(passwordField.getString());
                            break;

                        case 2:
                            msgBuffer.append("【商】").append(GameState.players[1].name).append(":").append(passwordField.getString());
                            break;

                        case 3:
                            msgBuffer.append("【队】").append(GameState.players[1].name).append(":").append(passwordField.getString());
                            break;

                        case 4:
                            msgBuffer.append("【友】").append(GameState.players[1].name).append(":").append(passwordField.getString());
                            break;

                        case 5:
                            msgBuffer.append("【帮】").append(GameState.players[1].name).append(":").append(passwordField.getString());
                            break;

                        case 6:
                            msgBuffer.append("你对").append(phoneField.getString()).append("说:").append(passwordField.getString());
                            break;
                    }

                    // A message starting with ./goto is sent but not added to the chat log;
                    // instead it switches the game menu state.
                    if (passwordField.getString().startsWith("./goto")) {
                        GameState.menuState = 6;
                        GameState.subState = 1;
                    } else {
                        Chat.addMessage(phoneField.getString(),
                                msgBuffer.toString());

                        Chat.refresh();
                    }

                    GameLit.showScreen((byte) 6, "聊天室");
                } else if (c == exitCmd) {
                    GameLit.showScreen((byte) 6, "聊天室");
                }
                break;

            case 6:      // 聊天室
                if (friendList != null) {
                    // Chat.senders is read at the same index as Chat.messages, so the two vectors
                    // run in parallel.
                    selectedFriend = friendList.getSelectedIndex();
                    pendingTarget = (String) Chat.senders
                            .elementAt(selectedFriend);

                    // selectedFriend stays set, so the message form opened here presets the
                    // channel from the picked message.
                    if (c == enterCmd) {
                        friendsShown = false;
                        GameLit.showScreen((byte) 3, "发送信息");
                    } else if (c == createCmd) {
                        // Sends a friend request for the picked message's sender and clears it;
                        // the list stays on screen.
                        GameState.sendRequest("addfriend", Chat.userId, "0",
                                pendingTarget, null, null);

                        pendingTarget = null;
                        friendsShown = false;
                    } else if (c == deleteCmd) {
                        // Going back to the game clears every stored target and the selection, so
                        // the next message form starts from chatTarget or lastTarget.
                        GameState.menuState = 1;

                        GameState.chatTarget = null;
                        pendingTarget = null;
                        selectedFriend = -1;
                        friendsShown = false;
                        GameLit.returnToCanvas();
                    }

                } else {
                    // In an empty room 发送信息 opens the message form without changing the stored
                    // selection.
                    if (c == errorCmd) {
                        GameLit.showScreen((byte) 3, "发送信息");
                        return;
                    }

                    if (c == exitCmd) {
                        selectedFriend = -1;

                        GameState.chatTarget = null;
                        GameState.menuState = 1;
                        friendsShown = false;
                        GameLit.returnToCanvas();
                    }
                }
                break;
        }
    }
}
