/*
 * One role on the map: its name and its position on the 128x128 screen.
 */
public final class Player {
    public String name;
    public int x;
    public int y;
}
