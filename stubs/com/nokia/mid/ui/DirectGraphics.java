/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves. Only what
 * GameCanvas calls: drawImage with a manipulation, drawn through MIDP's drawRegion, and
 * fillPolygon, filled as a fan of MIDP triangles in the colour's RGB part (MIDP has no alpha fill).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;
    private static final int ROTATE_90 = 90;
    private static final int ROTATE_180 = 180;
    private static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Nokia turns counter-clockwise, Sprite clockwise.
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == ROTATE_90) {
            transform = Sprite.TRANS_ROT270;
        } else if (manipulation == ROTATE_180) {
            transform = Sprite.TRANS_ROT180;
        } else if (manipulation == ROTATE_270) {
            transform = Sprite.TRANS_ROT90;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        g.setColor(argbColor & 0xffffff);
        for (int i = 1; i + 1 < nPoints; i++) {
            g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
                    xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
        }
    }
}
