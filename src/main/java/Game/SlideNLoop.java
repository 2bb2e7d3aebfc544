/*
 * MIDlet entry point: only the first startApp creates the GameCanvas, later resumes reuse it, and
 * quit runs destroyApp before notifying the platform.
 */
package Game;

import javax.microedition.midlet.MIDlet;

public final class SlideNLoop extends MIDlet {

    private GameCanvas game;

    protected void startApp()
    {
        if (game == null)
            game = new GameCanvas(this);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        GameBase.canvas.stopTimer();
    }

    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
