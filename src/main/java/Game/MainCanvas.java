/*
 * Connects the device canvas to the game. Painting, keys, taps and show or hide calls go straight
 * to GameBase, while a java.util.Timer calls frame, which ticks the game and then repaints. The
 * lock on this canvas keeps tick and the input and visibility handlers from running at once, and
 * startTimer cancels any earlier timer so only one drives frames.
 */
package Game;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {

    private final GameBase game;
    private Timer timer;
    private boolean shown;

    public MainCanvas(GameBase game_)
    {
        game = game_;
    }

    protected void paint(Graphics g)
    {
        game.paint(g);
    }

    // key and timer calls come on different threads: one at a time reaches the game
    protected synchronized void keyPressed(int keyCode)
    {
        game.keyPressed(keyCode);
    }

    protected synchronized void keyReleased(int keyCode)
    {
        game.keyReleased(keyCode);
    }

    protected synchronized void pointerPressed(int x, int y)
    {
        game.pointerPressed(x, y);
    }

    protected synchronized void showNotify()
    {
        shown = true;
        game.resume();
    }

    protected synchronized void hideNotify()
    {
        shown = false;
        game.pause();
    }

    protected void sizeChanged(int w, int h)
    {
        ((GameCanvas) game).setSize(w, h);
    }

    public synchronized void startTimer(int period, int delay)
    {
        stopTimer();
        timer = new Timer();
        // Fixed-delay repeat: after the first delay, each run starts one period after the previous
        // run ended.
        timer.schedule(new TimerTask() {
            public void run()
            {
                frame();
            }
        }, delay, period);
    }

    public synchronized void stopTimer()
    {
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    void frame()
    {
        synchronized (this)
        {
            game.tick();
        }
        // a hidden canvas, as after the MIDlet ended, is not painted
        if (shown)
        {
            // serviceRepaints waits until paint has run; the tick lock is already released by
            // then.
            repaint();
            serviceRepaints();
        }
    }
}
