/*
 * Base for drawable objects that holds visibility and the top-left position; the width and height
 * arguments are ignored.
 */
package Game;

public abstract class Sprite {

    public boolean visible = true;
    public int posX = 0;
    public int posY = 0;
    

    public Sprite(int width, int height)
    {
        
    }
}
