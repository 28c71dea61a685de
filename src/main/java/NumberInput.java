/*
 * Collects a decimal number from keypad presses and draws a small entry box. Each handleKeys call
 * appends at most one digit mapped from a GameScreen key index, removes the last digit, or
 * finishes the entry, and the caller reads done, cancelled and result after each call. paint draws
 * the prompt, the typed digits with a blinking bar, and the box frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A simple menu which allows the user to enter in N numbers.
 */
public final class NumberInput {
    /**
     * Our StringBuffer that holds the sequence of numbers.
     */
    private StringBuffer input = new StringBuffer();
    
    /**
     * The String prompt for this input operation.
     */
    private String prompt;
    
    /**
     * If the operation is complete (and successful), result will point to a String
     * representation of the numbers entered.
     */
    public String result = null;
    
    /**
     * Detects if the operation is complete.
     */
    public boolean done = false;
    
    /**
     * Detects if the operation was cancelled.
     */
    public boolean cancelled = false;
    
    /**
     * A simple number length constrainer: the number of digits entered, kept by handleKeys.
     */
    public int length = input.length();
    
    /**
     * Simple counter to create a cursor blink effect.
     */
    private byte cursorBlink;
    
    public NumberInput(String prompt) {
        this.prompt = prompt;
        // GameState.resetInput runs once, when the object is built.
        GameState.resetInput();
    }
    
    /**
     * Checks key presses and modifies the StringBuffer and any other fields accordingly.
     */
    public final void handleKeys() {
        // The else-if chain appends one digit per call, taken from the first held key in the order
        // tested; digits are added only while length is below 10.
        length = input.length();
        if (length < 10) {
            if (GameScreen.isKeyHeld(0)) {
                input.append("2");
            } else if (GameScreen.isKeyHeld(1)) {
                input.append("8");
            } else if (GameScreen.isKeyHeld(12)) {
                input.append("0");
            } else if (GameScreen.isKeyHeld(5)) {
                input.append("4");
            } else if (GameScreen.isKeyHeld(6)) {
                input.append("6");
            } else if (GameScreen.isKeyHeld(7)) {
                input.append("1");
            } else if (GameScreen.isKeyHeld(8)) {
                input.append("3");
            } else if (GameScreen.isKeyHeld(9)) {
                input.append("5");
            } else if (GameScreen.isKeyHeld(10)) {
                input.append("7");
            } else if (GameScreen.isKeyHeld(11)) {
                input.append("9");
            }
        }

        //Key 2 confirms the entered number.
        if (GameScreen.isKeyHeld(2)) {
            // A digit pressed in the same call is already appended, so it is part of the result;
            // an empty entry gives an empty string.
            result = input.toString();
            done = true;
        }
        //Key 3 deletes the last digit, or cancels when nothing is entered.
        else if (GameScreen.isKeyHeld(3)) {
            // Deleting from an empty entry sets cancelled instead, so the same key first clears
            // digits and then backs out.
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
            } else {
                cancelled = true;
            }
        }
    }
    
    /**
     * Draws the menu, along with its String.
     */
    public final void paint(Graphics g) {
        GameScreen.fillPattern(10, 10, 100, 75, 1460736273, g);
        g.setColor(255, 255, 0);
        g.drawRect(20, 37, 78, 16);
        g.drawString(prompt, 20, 20, Graphics.TOP | Graphics.LEFT);
        g.drawString("取消", 75, 65, Graphics.TOP | Graphics.LEFT);
        g.drawString("确认", 18, 65, Graphics.TOP | Graphics.LEFT);
        // The counter runs 1 to 6 and wraps to 0 on the seventh paint, so the bar shows on one
        // paint in seven.
        if (++cursorBlink > 6) {
            cursorBlink = 0;
        }
        
        g.drawString(cursorBlink == 0 ? input.toString() + "|" : input.toString(), 25, 37, Graphics.TOP | Graphics.LEFT);

        //Draws the basic shadow and outline of the menu.
        g.setColor(12531200);
        // The frame is drawn after the contents: a rectangle offset by one pixel, then the outline
        // on top, in the same two colors as the UiFlags panel.
        g.drawRect(11, 11, 100, 100);
        g.drawLine(12, 13, 108, 13);
        
        g.setColor(16514920);
        g.drawRect(10, 10, 100, 100);
        g.drawLine(12, 12, 108, 12);
    }
}
