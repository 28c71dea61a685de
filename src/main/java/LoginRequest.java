/*
 * Builds one request packet and acts on the replies. add appends a field, build puts the type
 * mark in front and ends the packet with a newline, fields joined by '&' and a null field read as
 * "null". dispatch takes a decoded reply split at '&': enter starts play as the named role, menu
 * opens a choice on the loading screen, alert shows a message and chat files a received message.
 */
public final class LoginRequest {
    private StringBuffer fields = new StringBuffer();

    public final void add(String field) {
        fields.append('&').append(field);
    }

    public final String build(String type) {
        return type + fields.toString() + "\n";
    }

    public static void dispatch(String[] fields) {
        String command = fields[0];

        if (command.equals("enter")) {
            // enter&userId&role name: the id marks every later request of this session.
            Chat.userId = fields[1];
            PacketQueue.requestType = fields[1];
            Player role = new Player();
            role.name = fields[2];
            role.x = 64;
            role.y = 64;
            GameState.players[1] = role;
            GameScreen.changeState((byte) 3, (byte) 0);
        } else if (command.equals("menu")) {
            // menu&mode&title&addresses&label&value...: the labels are shown, the values sent.
            GameScreen.menuMode = Integer.parseInt(fields[1]);
            GameScreen.serverListBuffer.setLength(0);
            GameScreen.serverListBuffer.append(fields[3]);
            int count = (fields.length - 4) / 2;
            String[] labels = new String[count];
            GameState.commands = new String[count];
            for (int i = 0; i < count; i++) {
                labels[i] = fields[4 + 2 * i];
                GameState.commands[i] = fields[5 + 2 * i];
            }
            GameState.menu.reset();
            GameState.menu.setup(fields[2], labels, null);
            GameScreen.changeState((byte) 7, (byte) 0);
        } else if (command.equals("alert")) {
            // Outside the game an alert ends the login, back on the main menu.
            if (GameScreen.screenState != 3) {
                GameScreen.changeState((byte) 2, (byte) 0);
            }
            GameLit.showAlert(fields[1], 3000);
        } else if (command.equals("chat")) {
            Chat.addMessage(fields[1], fields[2]);
            Chat.refresh();
        }
    }
}
