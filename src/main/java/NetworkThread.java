/*
 * Sends game data to a proxy server by HTTP POST on a worker thread and hands the replies back to
 * the game. enqueue adds strings to the shared queue and wakes the thread; run joins everything
 * queued into one request, or sends the stored poll request while the queue is empty in screen
 * state 3, and passes each decoded reply to LoginRequest.dispatch. postRequest escapes the body,
 * picks a gateway or direct URL, and parses a reply made of a decimal length, a text part and
 * optional binary records saved through GameScreen.saveRecord. Failed requests raise a counter
 * that shows an alert, pauses three seconds and stops the game at ten, and that is zeroed once
 * three minutes pass since its last reset.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Handles the ProxyServer connections and pushing of network packets through HTTP.
 */
public final class NetworkThread extends Thread {
    /**
     * A Vector for storing game data strings when networking.
     */
    public static Vector queue = new Vector(3, 1);
    
    /**
     * The ProxyServer host used for connecting.
     */
    public static String serverHost = "server.example:8183";
    
    /**
     * This holds the time when the failures counter was last reset.
     */
    private static long lastResetTime;
    
    /**
     * A counter for tracking failed connection attempts.
     */
    private static byte failureCount;
    
    /**
     * The poll request sent while the queue is empty, or null.
     */
    private static String pollRequest = null;
    
    /**
     * True once the text part of the current response has been handled.
     */
    public static boolean headerSeen = true;
    
    /**
     * Collects the digits of the response length.
     */
    public static StringBuffer lengthBuffer = new StringBuffer();
    
    /**
     * Collects the header of a binary record in the response.
     */
    public static StringBuffer recordHeaderBuffer = new StringBuffer();
    
    /**
     * A StringBuffer for storing response data from the web server that is not binary.
     */
    public static StringBuffer responseBuffer = new StringBuffer();
    
    /**
     * Clears both the pending requests and all pending responses.
     */
    public static void clearPending() {
        // Without a stored poll request, run waits and never polls until poll builds a new one.
        pollRequest = null;
        queue.removeAllElements();
    }
    
    /**
     * Builds the poll request that is sent while nothing else is queued.
     */
    public static void poll() {
        LoginRequest request = new LoginRequest();
        request.add("poll");
        // The request string is built once and reused for every poll; run sends it only while the
        // queue is empty and the screen state is 3.
        pollRequest = request.build(PacketQueue.requestType);
    }
    
    /**
     * Queues up a game data string to be sent by the NetworkThread worker.
     */
    public final void enqueue(String data) {
        // Vector methods are synchronized, so the add needs no lock of its own; notify must hold
        // the monitor, and it ends the worker's wait early.
        queue.addElement(data);
        
        synchronized(this) {
            this.notify();
        }
    }
    
    public final void run() {
        StringBuffer buf = new StringBuffer();
        StringBuffer result = new StringBuffer();
        
        //Loop until we need to quit out of the game, of course.
        while (GameLit.running == true) {
            try {
                //Nothing queued, poll.
                while (queue.size() == 0) {
                    // Checked on every idle pass, so the failure count also decays while nothing
                    // is sent.
                    resetFailuresIfStale();

                    //Wait up to one second or until something is queued.
                    synchronized(this) {
                        // Waiting on the monitor that enqueue notifies lets a new packet go out at
                        // once instead of after the full second.
                        wait(1000L);
                    }

                    //Polling only happens in screen state 3.
                    if (GameScreen.screenState != 3) {
                        continue;
                    }
                    
                    //A newly queued packet has priority over polling.
                    if (queue.size() > 0) {
                        break;
                    }

                    // With no poll request stored, the loop just keeps waiting.
                    if (pollRequest == null) {
                        continue;
                    }
                    
                    result.delete(0, result.length());
                    result.append(PacketQueue.decode(postRequest(pollRequest)));
                    
                    //Responses of one character or less are ignored.
                    if (result.length() > 1) {
                        // A poll error counts toward the limit like a send error, but the stored
                        // poll request is kept and sent again after the three-second sleep.
                        if (result.toString().trim().equals("CError400")) {
                            failureCount++;
                            Runtime.getRuntime().gc();
                            if (failureCount > 2) {
                                GameLit.showAlert("网络中断！", 1500);
                            }

                            Thread.sleep(3000L);
                            if (failureCount == 10) {
                                GameLit.running = false;
                            }
                            continue;
                        } else if (!result.toString().trim().equals("CSuccess") && !result.toString().trim().startsWith("CErr")) {
                            LoginRequest.dispatch(GameScreen.splitString(result.toString(), '&'));
                        }
                    }
                }
                
                // The size is read once so packets added while the request is in flight are
                // neither sent now nor removed afterwards.
                int size = queue.size();
                int i = 0;

                buf.delete(0, buf.length());

                //Joins every queued string into one request.
                while (size > i) {
                    // Queued strings are joined with nothing between them.
                    buf.append((String) queue.elementAt(i++));
                }

                //Sends the whole request.
                result.delete(0, result.length());
                result.append(PacketQueue.decode(postRequest(buf.toString())));

                //Responses of one character or less are ignored.
                if (result.length() > 1) {
                    // Only a non-error reply removes the sent strings; on an error in state 3 they
                    // stay queued and the same batch is sent again on the next pass.
                    if (!result.toString().trim().equals("CError400")) {
                        //The queue may have changed while sending, so remove at most what was sent.
                        int n = size <= queue.size() ? size : queue.size();

                        for (int j = 0; j < n; j++) {
                            queue.removeElementAt(0);
                        }

                        if (result.toString().trim().equals("CError") || result.toString().trim().equals("CSuccess")) {
                            //Nothing to dispatch.
                        } else {
                            LoginRequest.dispatch(GameScreen.splitString(result.toString(), '&'));
                        }
                    } else {
                        //Increase failure count.
                        failureCount++;
                        Runtime.getRuntime().gc();
                        
                        //Outside screen state 3, go back to state 2 and drop the queue.
                        if (GameScreen.screenState != 3) {
                            // Outside state 3 the game goes back to state 2 and the batch is
                            // dropped rather than resent.
                            GameScreen.changeState((byte) 2, (byte) 0);
                            queue.removeAllElements();
                        }

                        if (failureCount > 2) {
                            // The alert shows only from the third failure on, while the
                            // three-second sleep below spaces out every retry.
                            GameLit.showAlert("网络中断！", 1000);
                        }

                        //Forces the mobile device to pause for the specified number of milliseconds.
                        Thread.sleep(3000L);
                        
                        //After 10 failures, stop the game loop.
                        if (failureCount == 10) {
                            // The test is equality, so it fires as the count reaches exactly 10
                            // within one three-minute window; clearing running stops the outer
                            // loop at its next check.
                            GameLit.running = false;
                        }
                    }
                }
                
                resetFailuresIfStale();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } //While
    }
    
    private static void resetFailuresIfStale() {
        long now;
        // lastResetTime starts at 0, so the first call always resets; after a reset at 100000 ms,
        // the next happens at the first check at or after 280000 ms.
        if ((now = System.currentTimeMillis()) - lastResetTime >= 180000L) {
            lastResetTime = now;
            failureCount = 0;
        }
    }
    
    /**
     * This method sends the request string to the ProxyServer and returns the a response as
     * a string.
     */
    private static String postRequest(String data) {
        HttpConnection connection = null;
        DataInputStream stream = null;
        DataOutputStream output = null;
        
        try {
            //Escapes the data unless it is 4 characters long or ends in "null".
            if (data.length() != 4 && !data.endsWith("null")) {
                data = escape(data.trim());
            }
            
            // headerSeen is cleared for each request and set at the first '$', which later decides
            // what the method returns.
            headerSeen = false;
            responseBuffer.setLength(0);
            // Until GameScreen.directConnection is set, requests go to a fixed gateway with the
            // X-Online-Host header naming serverHost; afterwards serverHost is contacted directly.
            if (!GameScreen.directConnection) {
                //Through the gateway proxy, naming the real host in a header.
                connection = (HttpConnection) Connector.open("http://10.0.0.172:80/proxyserver", Connector.READ_WRITE, true);
                connection.setRequestProperty("X-Online-Host", serverHost);
            } else {
                connection = (HttpConnection) Connector.open("http://" + serverHost + "/proxyserver", Connector.READ_WRITE, true);
            }
            
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            output = connection.openDataOutputStream();
            output.write(data.getBytes());
            
            //If the Response Code is something other than 200, 202, or 201 OK,
            //even if the server attempted to send back data, it is considered
            //an error.
            try {
                int response;
                // Any status other than 200, 201 or 202, or a failure while reading it, yields the
                // same error string as an exception, so run sees one error form.
                if (((response = connection.getResponseCode()) != 200) && (response != 202) && (response != 201)) {
                    return "7CError400";
                }
            } catch(Exception ex) {
                return "7CError400";
            }
            
            if (connection != null) {
                stream = connection.openDataInputStream();
                byte lengthRead = 0;
                // replyLength starts at 1 so the loop keeps reading until the length prefix is
                // parsed; bytesRead counts bytes after the prefix, starting with the first
                // non-digit itself.
                int replyLength = 1;
                int bytesRead = 0;
                
                //Clear the length digits and the record header.
                lengthBuffer.setLength(0);
                recordHeaderBuffer.setLength(0);
                
                try {
                    while (bytesRead < replyLength) {
                        int value = stream.read();
                        // A stream end before the declared length ends the parsing with the text
                        // read so far, as in the record header below.
                        if (value == -1) {
                            throw new EOFException();
                        }
                        
                        //The first non-digit ends the length prefix.
                        if ((((char) value < 48) || ((char) value > 57)) && lengthRead == 0) {
                            lengthRead = 1;
                            try {
                                replyLength = Integer.parseInt(lengthBuffer.toString());
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        
                        //Collect length digits, then count the bytes read.
                        if (lengthRead == 0) {
                            if (((char) value >= 48) && ((char) value <= 57)) {
                                lengthBuffer.append((char) value);
                            }
                        } else {
                            bytesRead++;
                        }
                        
                        //Text before the first '$' is kept.
                        if (!headerSeen && lengthRead != 0 && (char) value != '$') {
                            responseBuffer.append((char) value);
                        }
                        
                        //A '$' starts a binary record.
                        if ((char) value == '$') {
                            // The text part is decoded and dispatched as soon as the first record
                            // starts, before any record is saved; later records skip this block.
                            if (!headerSeen) {
                                headerSeen = true;
                                
                                // loadingStage becomes 6 when a record arrives, unless it is
                                // already 5.
                                if (GameScreen.loadingStage != 5) {
                                    GameScreen.loadingStage = 6;
                                }

                                try {
                                    String text = PacketQueue.decode(unescape(responseBuffer.toString()).toString());
                                    if (!text.equals("")) {
                                        LoginRequest.dispatch(GameScreen.splitString(text, '&'));
                                    }
                                } catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            
                            //Reads the record header up to '#'.
                            while ((char) (value = stream.read()) != '#') {
                                // A stream end inside the record header throws, and the
                                // IOException handler below logs it and ends the parsing.
                                if (value == -1) {
                                    throw new EOFException();
                                }
                                recordHeaderBuffer.append((char) value);
                                bytesRead++;
                            }
                            
                            //Increment for the '#' char read.
                            bytesRead++;
                            
                            //Record header: type digit, then the record name between '=' signs.
                            int recordType = Integer.parseInt((data = recordHeaderBuffer.toString()).substring(0, 1));
                            // The record header is a type digit, a name between the first and last
                            // '=' and a byte count after the last: 1=save=12 gives type 1, name
                            // save and 12 bytes.
                            String recordId = data.substring(data.indexOf('=') + 1, data.lastIndexOf('='));
                            
                            //Getting the length (in bytes) of the binary value.
                            value = Integer.parseInt(data.substring(data.lastIndexOf('=') + 1));
                            
                            //Reading the binary data.
                            byte[] record = readRecord(stream, value);
                            
                            GameScreen.saveRecord(recordId, record);
                            // Record bytes count toward the length prefix, so the loop ends at the
                            // end of the reply.
                            bytesRead += value;
                            
                            if (recordType == 1) {
                                // The name of a type 1 record is kept as GameState.mapName.
                                GameState.mapName = recordId;
                            }
                            
                            recordHeaderBuffer.setLength(0); //Clear buffer for the next record.
                        }
                    }
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
            
            // When a record was seen, its text part was already dispatched above; both GameState
            // flags are set and "-1" is returned in place of the text.
            if (headerSeen) {
                GameState.mapArrived = true;
                GameState.recordsArrived = true;
                return "-1";
            }
            
            // Otherwise the kept text is unescaped and returned for run to decode and dispatch.
            return unescape(responseBuffer.toString()).toString();
        } catch (Exception ex) {
            // Any other exception, including a failure to open the connection, yields the error
            // string.
            return "7CError400";
        } finally {
            try {
                // Closing runs on every return path, including the early error returns.
                if (stream != null) {
                    stream.close();
                }
                
                if (output != null) {
                    output.close();
                }
                
                if (connection != null) {
                    connection.close();
                }
            } catch(IOException ex) {}
        }
    }
    
    /**
     * Reads a binary record of the given length, growing the buffer only as data arrives.
     */
    private static byte[] readRecord(DataInputStream stream, int length) throws IOException {
        // A negative length throws; zero returns an empty array without reading.
        if (length < 0) {
            throw new IllegalArgumentException();
        }
        
        // Reading in chunks of at most 1024 bytes keeps the buffer small for large lengths: 2500
        // bytes arrive in reads of up to 1024, 1024 and 452.
        int chunkSize = length < 1024 ? length : 1024;
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        
        while (remaining > 0) {
            int n = stream.read(chunk, 0, remaining < chunkSize ? remaining : chunkSize);
            // A stream end before length bytes throws EOFException rather than returning a short
            // record.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        
        return out.toByteArray();
    }
    
    private static String escape(String data) {
        char[] characters = data.toCharArray();
        int len = characters.length;
        StringBuffer encoded = new StringBuffer("");
        
        for (int counter = 0; counter < len; counter++) {
            // Characters from 128 up become a backslash and their four-digit hex code, such as
            // \4e2d for U+4E2D and \00e9 for U+00E9; backslash and tilde become \005c and \007e
            // so they read back as escapes. Everything else is copied.
            if (characters[counter] >= 128) {
                encoded.append("\\" ).append(Integer.toHexString(0x10000 | characters[counter]).substring(1));
            } else if (characters[counter] == 92) { // Backslash.
                encoded.append("\\00").append(Integer.toHexString(characters[counter]));
            } else if (characters[counter] == 126) { // Tilde.
                encoded.append("\\00").append(Integer.toHexString(characters[counter]));
            } else {
                encoded.append(characters[counter]);
            }
        }
        
        return encoded.toString();
    }
    
    private static StringBuffer unescape(String data) {
        int i = 0;
        StringBuffer buf = new StringBuffer();
        
        if ((data == "") || (data == null)) {
            return buf;
        }
        
        // Each pass copies the text up to the next backslash, then turns the four hex digits after
        // it into one character and moves past all five: a\4e2db gives a, U+4E2D and b.
        while (i > -1) {
            int j = data.indexOf('\\' , i);
            String sub = null;
            if (j == -1) {
                sub = data.substring(i , data.length());
            } else {
                if (i == 0 || i != j) {
                    sub = data.substring(i , j);
                }
            }
            
            // i equals j when two escapes are adjacent, leaving no text between them to copy.
            if (i != j) {
                buf.append(sub);
            }
            
            // A codepoint was found, so decode.
            try {
                if (j != -1) {
                    char character = (char)Integer.parseInt(data.substring(j + 1 , j + 5) , 16);
                    buf.append(character);
                    j += 5;
                }
            } catch (Exception ex) {
                // A backslash without four hex digits after it is kept as it is.
                buf.append('\\');
                j++;
            }
            
            i = j;
        }
        
        return buf;
    }
}
