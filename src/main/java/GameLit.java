/*
 * Runs the MIDlet lifecycle and holds the state other classes reach statically: the Display, the
 * shared font and random generator, and the message screen on show. startApp calls start once,
 * which records the instance, loads images, puts the game canvas on the display, sets its starting
 * state and then starts the canvas's thread. The static helpers switch what the Display shows
 * between the canvas, alerts and message screens, and each return to the canvas marks the HUD and
 * game state for redraw.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class GameLit extends MIDlet {
    public static GameLit instance = null;
    
    /**
     * Flag to see if the application is running.
     */
    public static boolean running = false;
    
    public static Display display;

    public static Font font;
    
    /**
     * Shared random number generator.
     */
    public static Random random = new Random();
    
    /**
     * The message screen currently shown, if any.
     */
    public static SocialForm screen = null;
    
    public void startApp() {
        // The running flag means a resume after pauseApp leaves the already started thread and
        // state alone.
        if (!running) {
            start(this, new GameScreen(), 2, 0);
        }
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
    
    /**
     * Our start method.
     */
    public static void start(GameLit app, GameScreen gameScreen, int screenState, int menuState) {
        running = true;
        instance = app;

        GameScreen.loadImages();

        // The canvas becomes current before its state is set, and the font is assigned before the
        // thread starts, so the first frame the thread draws already has both.
        display = Display.getDisplay(app);
        display.setCurrent(gameScreen);

        //Changes our current screen to the specified state and substate.
        GameScreen.changeState((byte)screenState, (byte)menuState);

        //Small plain system font.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        //Start the game thread.
        new Thread(gameScreen).start();
    }
    
    /**
     * Returns a random number between 0 and i - 1, inclusive.
     */
    public static int nextRandom(int i) {
        // Masking clears the sign bit so the remainder is never negative: for i = 6 a raw value of
        // -7 becomes 2147483641, and 2147483641 % 6 = 1. i must be positive, since zero throws
        // ArithmeticException.
        return (random.nextInt() & 2147483647) % i;
    }
    
    /**
     * Returns the absolute value of an integer.
     */
    public static int absolute(int i) {
        // Zero takes the else branch and returns -0, which is 0; Integer.MIN_VALUE negates to
        // itself.
        if (i > 0) {
            return i;
        } else {
            return -i;
        }
    }
    
    public static boolean inRange(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        // True only when both axis distances are strictly below their limits, a box test: points
        // (0,0) and (3,4) pass with limits 4 and 5 but fail with limits 3 and 5.
        if (absolute(x1 - x2) < rangeX && absolute(y1 - y2) < rangeY) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Shows an Alert on the device's screen.
     */
    public static void showAlert(String message, int time) {
        Alert alert = new Alert("");
        alert.setString(message);
        alert.setTimeout(time);
        // Showing only the Alert makes the Display return to the previous screen when the timeout
        // ends, and the two flags make the HUD and game state repaint afterwards.
        display.setCurrent(alert);
        UiFlags.dirty = true;
        GameState.redraw = true;
        
        if (GameScreen.screenState == 3) {
            GameState.menuState = 1;
        }
    }

    /**
     * Displays a new canvas with parsed text to the device's screen.
     */
    public static void showScreen(byte type, String message) {
        screen = new SocialForm(type, message);
        
        // When SocialForm.friendsShown is set, its friendList is shown in place of the
        // form itself.
        if (SocialForm.friendsShown) {
            display.setCurrent(screen.friendList);
        } else {
            display.setCurrent(screen);
        }
    }
    
    /**
     * Returns the display to the game's canvas.
     */
    public static void returnToCanvas() {
        display.setCurrent(GameScreen.instance);
        
        // Dropping the reference lets the gc call below reclaim the message screen.
        screen = null;
        UiFlags.dirty = true;
        GameState.redraw = true;
        Runtime.getRuntime().gc();
    }
}
