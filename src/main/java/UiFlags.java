/*
 * Draws and drives either a bordered menu panel or a single-row compact menu over the game canvas.
 * setup fills the layout and item arrays once until reset clears the static ready flag, handleKeys
 * moves the cursor and flags the chosen row, takeSelection hands that row back once, and paint
 * draws the panel, scrolling window, arrows and corner pieces. The static dirty flag, which other
 * classes also set, decides whether the full panel is drawn, and it is cleared only by a paint
 * while the game canvas is current. The static compact flag picks the layout for setup and paint
 * alike.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiFlags {
    private byte x = 1;
    private byte y = 1;
    private byte width;
    private byte height;
    private String title = null;
    private boolean[] selected;
    private String[] items;
    private String[] options;
    private byte textX;
    private byte textY;
    private byte lineHeight;
    private byte visibleRows;
    private byte itemCount;
    /**
     * Indices of the first and last item rows on show; paint recomputes them from the cursor.
     */
    public byte scrollTop;
    public byte scrollBottom;
    /**
     * Index of the highlighted row, kept within 0 to itemCount - 1 by the wrap in handleKeys.
     */
    public byte cursor = 0;
    private int textColor = 16777215;
    private int highlightColor = 16514920;
    private int borderColor = highlightColor;
    private int shadowColor = 12531200;
    public static boolean compact = false;
    public static boolean dirty = false;
    /**
     * Set by setup and cleared only by reset, so setup runs once per menu even when called every
     * frame.
     */
    public static boolean ready = false;
    
    /**
     * Initializes an Hud instance.
     */
    public UiFlags() {
        // The image goes into a static field of GameScreen, so every new instance reloads the
        // shared panel image; a load failure is only logged.
        try {
            GameScreen.panelImage = Image.createImage("/res/0.png");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sets up the Hud.
     */
    public final void setup(String title, String[] items, String[] options) {
        if (ready == true) {
            return;
        }
        
        cursor = 0;
        
        //Compact mode: a single visible row near the bottom of the screen.
        if (UiFlags.compact == true) {
            // The compact layout shows one row at a fixed text position; x, y, width and height
            // keep their earlier values.
            visibleRows = 1;
            this.items = items;
            textX = 48;
            textY = 95;
            lineHeight = 15;
            
            // One cleared flag per item, so a pick from a previous menu cannot leak into
            // takeSelection.
            itemCount = (byte) items.length;
            selected = new boolean[itemCount];
            
            for (byte i = 0; i < itemCount; i = (byte) (i + 1)) {
                selected[i] = false;
            }
        } else {
            x = 10;
            y = 2;
            width = 106;
            height = 91;
            
            //A null title keeps the previous one.
            if (title != null) {
                this.title = title;
            }

            //Options are drawn as plain text lines.
            if (options == null) {
                this.options = null;
            } else {
                // With plain text lines there is a single selectable slot, so firing always flags
                // index 0 and takeSelection returns 0.
                selected = new boolean[1];
                
                selected[0] = false;
                itemCount = 1;
                // The caller's array is referenced, not copied, so later changes to it show in the
                // next paint.
                this.options = options;

                //These statements set the initial draw positions of the text.
                textX = (byte) (x + 5);
                textY = (byte) (y + 24);
                lineHeight = 15;
                scrollTop = 0;
            }
            
            // Items are handled after options, so when both are given the item count, the line
            // height of 16 and the selected array from the items win.
            if (items != null) {
                visibleRows = 4;
                
                textX = (byte) (x + 5);
                textY = (byte) (y + 24);
                lineHeight = 16;
                
                this.items = items;
                itemCount = (byte) items.length;
                selected = new boolean[itemCount];

                for (byte i = 0; i < itemCount; i = (byte) (i + 1)) {
                    selected[i] = false;
                }
            } else {
                this.items = null;
            }
        }
        
        // dirty makes the first paint of the new menu draw the whole panel.
        dirty = true;
        ready = true;
    }
    
    /**
     * Resets all the required variables for the menu.
     */
    public final void reset() {
        cursor = 0;
        dirty = false;
        ready = false;
        title = null;
        options = null;
        items = null;
    }
    
    /*
     * Checks for keypad input, and actually moves the cursor from one position to the
     * next.
     */
    public final void handleKeys() {
        // Keys 1 and 16 move to the next row and keys 0 and 15 to the previous one, wrapping at
        // the ends: with three items, next from 2 gives 0 and previous from 0 gives 2.
        if (GameScreen.isKeyHeld(1) || GameScreen.isKeyHeld(16)) {
            dirty = true;
            if (cursor < itemCount - 1) {
                cursor = (byte) (cursor + 1);
            } else if (cursor == itemCount - 1) {
                cursor = 0;
            }

            dirty = true;
        }

        if (GameScreen.isKeyHeld(0) || GameScreen.isKeyHeld(15)) {
            dirty = true;
            if (cursor > 0) {
                cursor = (byte) (cursor - 1);
            } else if (cursor == 0) {
                cursor = (byte) (itemCount - 1);
            }
            
            dirty = true;
        }
        
        // Key 2 only flags the row; nothing acts on it until the caller polls takeSelection.
        if (GameScreen.isKeyHeld(2)) {
            selected[cursor] = true;
            dirty = true;
        }
    }
    
    /**
     * When the fire key is pressed, the currently pointed at item is marked as 'selected'
     * which means it was the option last chosen.
     * 
     * When a particular option is selected, that selected state is returned, and reset to
     * false.
     */
    public final byte takeSelection() {
        // The lowest flagged index is returned and its flag cleared, so each press is reported
        // once; 100 means nothing was chosen.
        for (byte i = 0; i < itemCount; i = (byte) (i + 1)) {
            if (selected[i]) {
                selected[i] = false;
                return i;
            }
        }

        return 100;
    }
    
    /**
     * Draws the Hud's menu based on specified settings.
     */
    public final void paint(Graphics g) {
        //Don't draw the Hud if it doesn't need redrawn.
        if (dirty == false) {
            // The compact menu is drawn on every call, dirty or not.
            if (compact == false) {
                return;
            }
        }

        g.setClip(0, 0, 128, 128);
        
        if (compact == false) {
            //We fill in the interior of the menu by filling in a rectangle that is an offset
            //from the x, y position, and a width and height that are less than the specified
            //ones.
            GameScreen.fillPattern(x + 2, y + 2, (width - 3), (height - 3), 1460736273, g);
            
            //Draws the basic shadow and outline of the menu.
            g.setColor(shadowColor);
            g.drawRect(x + 1, y + 1, width, height);
            g.drawLine(x + 2, y + 21, (x + width) - 2, y + 21);
            
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
            g.drawLine(x + 2, y + 20, (x + width) - 2, y + 20);
            
            //Drawing the optional title to the Hud.
            if (title != null) {
                g.setColor(highlightColor);
                // The x position is x plus half the width left beside the text: with x 10,
                // width 106 and a 40-pixel title it is 10 + (66 >> 1) = 43.
                g.drawString(title, x + ((width - GameLit.font.stringWidth(title)) >> 1), y + 5, Graphics.TOP | Graphics.LEFT);
            }
            
            //Plain text lines, if any.
            if (options != null) {
                g.setColor(borderColor);
                for (byte i = 0; i < options.length; i = (byte) (i + 1)) {
                    // scrollTop is 0 whenever options were set up, so line i sits i line heights
                    // below textY.
                    g.drawString(options[i], textX, textY + (lineHeight * (i - scrollTop)), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        if (items != null) {
            //Set the proper scrolling position of the menu items.
            if (cursor >= (visibleRows - 1)) {
                this.scrollTop = (byte) (cursor - visibleRows + 1);
                this.scrollBottom = cursor;
            } else if (cursor == 0) {
                this.scrollTop = 0; //Tracks the row currently at the top position.
                // At cursor 0 the window starts at the top and holds the smaller of visibleRows
                // and the item count: 2 items give rows 0 to 1.
                this.scrollBottom = (byte) ((this.visibleRows > items.length ? items.length : this.visibleRows) - 1); //Tracks the row currently at the bottom position.
            }
            
            for (byte i = scrollTop; i <= scrollBottom; i = (byte) (i + 1)) {
                //If this is the currently selected Item, then highlight it.
                if (i == cursor) {
                    if (compact == false) {
                        g.setColor(4556287);
                        // Only the panel layout fills a bar behind the cursor row; compact mode
                        // just changes the text color.
                        g.fillRect(textX - 2, textY + (lineHeight * (i - scrollTop)), width - 18, lineHeight);
                    }
                    
                    g.setColor(highlightColor);
                } else {
                    g.setColor(textColor);
                }

                try {
                    //Draw the current text.
                    if (items != null) {
                        g.drawString(items[i], textX, textY + (lineHeight * (i - scrollTop)), Graphics.TOP | Graphics.LEFT);
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            if (compact == false) {
                if (options == null) {
                    if (items != null) {
                        //Draw the arrows that signify more menu entries above and/or below the
                        //current ones.
                        if (scrollBottom < items.length - 1) {
                            // The lower arrow sits at the fourth row's height and shows while
                            // items remain below the window; the upper one shows while scrollTop
                            // is above 0.
                            GameState.drawIcon(g, GameScreen.logoImage, x + width - 12, textY + (lineHeight * 3), 4, 1);
                        }

                        if (scrollTop > 0) {
                            GameState.drawIcon(g, GameScreen.logoImage, x + width - 12, textY - 2, 2, 0);
                        }
                    }
                }

                //Draw the scrollbar which simply draws vertical lines on the righthand side
                //of the Hud.
                g.setColor(borderColor);
                g.drawLine(x + width - 16, y + 21, x + width - 16, y + height - 10);
                g.setColor(shadowColor);
                g.drawLine(x + width - 15, y + 21, x + width - 15, y + height - 10);
            }
        }

        if (compact == false) {
            // Four pieces of the panel image are drawn over the corners after the contents, so
            // they lie on top of the frame ends.
            GameState.drawIcon(g, GameScreen.panelImage, x - 3, y - 2, 3, 1);
            GameState.drawIcon(g, GameScreen.panelImage, x - 3, (y + height) - 13, 3, 0);
            GameState.drawIcon(g, GameScreen.panelImage, ((x + width) - 27) + 3, y, 1, 1);
            GameState.drawIcon(g, GameScreen.panelImage, ((x + width) - 27) + 3, (y + height) - 13, 1, 0);
        }
        
        // dirty is cleared only when the game canvas is the current displayable; while an alert or
        // message screen is current it stays set, so the next paint draws the full panel again.
        if (GameLit.display.getCurrent().equals(GameScreen.instance)) {
            dirty = false;
        }
    }
}
