// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas drawn over
// the whole screen, so that the soft keys reach keyPressed as the key codes -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
