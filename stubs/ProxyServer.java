/*
 * Stand-in for the game's ProxyServer, which is not to be had: a small HTTP server on the JDK's
 * com.sun.net.httpserver that keeps everything in memory. It listens on 127.0.0.1 (port from the
 * first argument, default 8183), answers POST on any path ending in /proxyserver, absolute URIs
 * included, since the game reaches it as the JVM's HTTP proxy, and prints one line per packet.
 * It answers the game's packets: logins (enter, create, delete, error login, map load), poll,
 * chat, channel, addfriend and goto.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class ProxyServer {
    private static final String[] PREFIXES = {"【公】", "【匿】", "【商】", "【队】", "【友】", "【帮】", ""};

    private static final class User {
        String userName;
        String password;
        String role;
        String id;
        int map;
        boolean online;
        Set<String> friends = new HashSet<String>();
        Set<String> closedChannels = new HashSet<String>();
        LinkedList<String> queue = new LinkedList<String>();
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private int nextId = 1001;
    private final PrintStream log;

    private ProxyServer(PrintStream log) {
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8183);
        System.out.println("ProxyServer stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts a stand-in on 127.0.0.1 at the given port (0 picks a free one).
     */
    public static HttpServer start(int port) throws IOException {
        final ProxyServer proxy = new ProxyServer(new PrintStream(System.out, true, "UTF-8"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> proxy.handle(exchange));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().endsWith("/proxyserver")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] reply;
        synchronized (this) {
            String body = unescape(new String(readAll(exchange.getRequestBody()), "ISO-8859-1"));
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            String text = "CSuccess";
            for (String packet : body.split("\n")) {
                if (packet.trim().isEmpty()) {
                    continue;
                }
                String answer = answer(packet.trim().split("&", -1), records);
                log.println("[proxyserver] " + packet.trim() + " -> " + answer);
                if (!answer.equals("CSuccess")) {
                    text = answer;
                }
            }
            byte[] textBytes = (":" + escape(text)).getBytes("ISO-8859-1");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] length = String.valueOf(textBytes.length + records.size()).getBytes("ISO-8859-1");
            out.write(length);
            out.write(textBytes);
            records.writeTo(out);
            reply = out.toByteArray();
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream os = exchange.getResponseBody();
        os.write(reply);
        os.close();
    }

    /**
     * Acts on one packet and returns the text of its reply; an enter also adds the map record.
     */
    private String answer(String[] f, ByteArrayOutputStream records) throws IOException {
        String type = f.length > 1 ? f[1] : "";
        if (type.equals("login") && f.length >= 14) {
            return login(f[2], f[4], f[5], f[8], f[12], f[13], records);
        }
        User user = byId(f[0]);
        if (user == null) {
            return "CSuccess";
        }
        if (type.equals("poll")) {
            return user.queue.isEmpty() ? "CSuccess" : user.queue.removeFirst();
        } else if (type.equals("chat") && f.length >= 7) {
            chat(user, f[4], f[5], f[6]);
        } else if (type.equals("channel") && f.length >= 6) {
            if (f[5].equals("1")) {
                user.closedChannels.add(f[4]);
            } else {
                user.closedChannels.remove(f[4]);
            }
        } else if (type.equals("addfriend") && f.length >= 5) {
            if (byRole(f[4]) == null) {
                return "alert&查无此人";
            }
            user.friends.add(f[4]);
            return "alert&已加" + f[4] + "为好友";
        } else if (type.equals("goto") && f.length >= 5 && f[4].matches("\\d{1,9}")) {
            user.map = Integer.parseInt(f[4]);
        }
        return "CSuccess";
    }

    private String login(String userName, String password, String role, String mode, String birthplace,
            String serverChoice, ByteArrayOutputStream records) throws IOException {
        User user = users.get(userName);
        if (mode.equals("2")) {
            if (user != null) {
                return "alert&角色已存在";
            }
            if (birthplace.equals("0")) {
                return "menu&1&选择出生地&&轩辕城&1&神农谷&2";
            }
            user = new User();
            user.userName = userName;
            user.password = password;
            user.role = role;
            user.id = String.valueOf(nextId++);
            user.map = birthplace.matches("\\d{1,9}") ? Integer.parseInt(birthplace) : 1;
            users.put(userName, user);
            return enter(user, records);
        }
        if (user == null) {
            return "alert&角色不存在";
        }
        if (!user.password.equals(password)) {
            return "alert&密码错误";
        }
        if (mode.equals("3")) {
            users.remove(userName);
            return "alert&角色已删除";
        }
        if (mode.equals("4")) {
            user.queue.clear();
        }
        if ((mode.equals("1") || mode.equals("4")) && serverChoice.equals("0")) {
            return "menu&2&选择服务器&s1.game-server.example:8183|s2.game-server.example:8183&一区&1&二区&2&返回&exit";
        }
        return enter(user, records);
    }

    private String enter(User user, ByteArrayOutputStream records) throws IOException {
        user.online = true;
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((user.map * 53) % 160, (user.map * 97) % 160, (user.map * 31) % 160));
        g.fillRect(0, 0, 128, 128);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        records.write(("$1=map" + user.map + "=" + png.size() + "#").getBytes("ISO-8859-1"));
        png.writeTo(records);
        return "enter&" + user.id + "&" + user.role;
    }

    private void chat(User sender, String target, String channel, String text) {
        int c = channel.matches("[0-6]") ? Integer.parseInt(channel) : 0;
        String line;
        if (c == 1) {
            line = PREFIXES[1] + "某人:" + text;
        } else if (c == 6) {
            line = sender.role + "对你说:" + text;
        } else {
            line = PREFIXES[c] + sender.role + ":" + text;
        }
        List<User> to = new ArrayList<User>();
        for (User user : users.values()) {
            if (user == sender || !user.online || user.closedChannels.contains(String.valueOf(c))) {
                continue;
            }
            if ((c == 4 && !sender.friends.contains(user.role)) || (c == 6 && !user.role.equals(target))) {
                continue;
            }
            to.add(user);
        }
        for (User user : to) {
            user.queue.addLast("chat&" + sender.role + "&" + line);
        }
    }

    private User byId(String id) {
        for (User user : users.values()) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    private User byRole(String role) {
        for (User user : users.values()) {
            if (user.role.equals(role)) {
                return user;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The reply's text escape: non-ASCII, '\', '$' and '~' as '\' and four hex digits.
     */
    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch >= 128 || ch == '\\' || ch == '$' || ch == '~') {
                out.append('\\').append(String.format("%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * The request's escape read back: '\' and four hex digits become one character.
     */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 5 <= s.length() && s.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
