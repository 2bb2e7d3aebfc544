/*
 * Base for the game. Its constructor stores the MIDlet, builds the canvas around this object,
 * creates the SoundManager instance that later loadSound calls register as listener, and shows the
 * canvas. Subclasses supply the input, lifecycle, paint and tick hooks.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase {
    
    /** Creates a new instance of GameBase */
    public GameBase(MIDlet midlet_)
    {
        midlet = midlet_;
        canvas = new MainCanvas(this);
        new SoundManager();
        Display.getDisplay( midlet ).setCurrent( canvas );
    }
    
    public abstract void keyPressed(int keyCode);
    public abstract void keyReleased(int keyCode);
    public abstract void resume();
    public abstract void pause();    
    public abstract void pointerPressed(int x, int y);    
    public abstract void paint(Graphics g);
    public abstract void tick();
    public static MIDlet midlet;
    public static MainCanvas canvas;     
}
