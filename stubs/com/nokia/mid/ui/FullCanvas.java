/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves: a plain MIDP Canvas
 * in full-screen mode, so that GameCanvas compiles and could run on any MIDP 2.0 host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
