/*
 * Keeps the chat messages the chat room lists, each beside the name it was sent to or from, and
 * the user id that every chat request carries. refresh trims both lists to the newest 20.
 */
import java.util.Vector;

public final class Chat {
    /**
     * Message texts, oldest first; senders holds the matching names at the same indices.
     */
    public static Vector messages = new Vector();

    public static Vector senders = new Vector();

    public static String userId;

    public static void addMessage(String sender, String text) {
        senders.addElement(sender);
        messages.addElement(text);
    }

    public static void refresh() {
        while (messages.size() > 20) {
            messages.removeElementAt(0);
            senders.removeElementAt(0);
        }
    }
}
