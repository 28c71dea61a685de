/*
 * Collects a number of up to ten digits from held keys and draws it in a framed input box.
 * handleKey is polled to add at most one digit per call, drop the last digit on the cancel key, or
 * publish the text through result and done. On an empty buffer the cancel key sets cancelled
 * instead. paint draws the title, two soft-key labels, the buffer and a blinking cursor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 输入面板
 */
public final class DigitInput {

    private StringBuffer strBuf = new StringBuffer();

    // 输入框标题
    private String title;
    // 输入结果
    public String result = null;

    public boolean done = false;
    public boolean cancelled = false;

    // 已输入的位数，由 handleKey 更新，用于限制最多输入10位
    public int length = strBuf.length();

    // 光标闪烁间隔
    private byte updateInterval;


    public DigitInput(String title) {
        this.title = title;

        GameState.resetInput();
    }

    public final void handleKey() {
        // 数字键输入
        length = strBuf.length();
        // Only the first held key in this order is appended, so one call adds at most one digit;
        // at ten digits the digit keys are ignored, but confirm and cancel still work.
        if (length < 10) {
            if (GameScreen.isKeyHeld(0)) {
                strBuf.append("2");
            } else if (GameScreen.isKeyHeld(1)) {
                strBuf.append("8");
            } else if (GameScreen.isKeyHeld(12)) {
                strBuf.append("0");
            } else if (GameScreen.isKeyHeld(5)) {
                strBuf.append("4");
            } else if (GameScreen.isKeyHeld(6)) {
                strBuf.append("6");
            } else if (GameScreen.isKeyHeld(7)) {
                strBuf.append("1");
            } else if (GameScreen.isKeyHeld(8)) {
                strBuf.append("3");
            } else if (GameScreen.isKeyHeld(9)) {
                strBuf.append("5");
            } else if (GameScreen.isKeyHeld(10)) {
                strBuf.append("7");
            } else if (GameScreen.isKeyHeld(11)) {
                strBuf.append("9");
            }
        }

        // 确认键点击
        if (GameScreen.isKeyHeld(2)) {
            result = strBuf.toString();
            done = true;
        }// 取消键点击
        else if (GameScreen.isKeyHeld(3)) {
            if (strBuf.length() > 0) {
                strBuf.deleteCharAt(strBuf.length() - 1);
            } else {
                cancelled = true;
            }
        }
    }

    public final void paint(Graphics g) {
        GameScreen.fillPattern(33, 50, 100, 100, 1460736273, g);

        g.setColor(255, 255, 0);
        g.drawRect(43, 83, 78, 16);

        g.drawString(title, 43, 60, Graphics.TOP | Graphics.LEFT);
        g.drawString("取消", 41 + 62, 78 + 50, Graphics.TOP | Graphics.LEFT);
        g.drawString("确认", 41, 78 + 50, Graphics.TOP | Graphics.LEFT);

        // The counter runs 1 through 6 and wraps to 0 on the seventh call, so the cursor bar shows
        // on one paint in seven.
        updateInterval++;
        if (updateInterval > 6) {
            updateInterval = 0;
        }
        g.drawString(updateInterval == 0
                ? strBuf.toString() + "|"
                : strBuf
                .toString(), 48, 85, Graphics.TOP | Graphics.LEFT);

        // The two frames are one pixel apart in different colours, and the second one is drawn on
        // top.
        g.setColor(12531200);
        g.drawRect(34, 51, 100, 100);
        g.drawLine(35, 53, 35 + 96, 53);

        g.setColor(16514920);
        g.drawRect(33, 50, 100, 100);
        g.drawLine(35, 52, 35 + 96, 52);

    }

}
