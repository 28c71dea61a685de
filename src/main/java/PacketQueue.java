/*
 * Holds what every packet of a session shares: the type mark that starts each in-game request,
 * which the enter reply sets to the user id, and the send and receive buffers that the login
 * timeout clears. decode drops the mark that leads every reply.
 */
public final class PacketQueue {
    /**
     * The type mark of in-game requests: 1 until the enter reply names the user id.
     */
    public static String requestType = "1";

    public static StringBuffer sendBuffer = new StringBuffer();

    public static StringBuffer receiveBuffer = new StringBuffer();

    /**
     * Drops the reply's leading mark, as the ':' of ":CSuccess" or the 7 of "7CError400"; an
     * empty reply stays empty. NetworkThread's "-1", a reply whose text went out with its records,
     * has no mark and stays whole, so the batch it answered counts as sent.
     */
    public static String decode(String reply) {
        return reply.length() > 0 && reply.charAt(0) != '-' ? reply.substring(1) : reply;
    }
}
