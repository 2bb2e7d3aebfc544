/*
 * Draws one frame of a horizontal sprite sheet at a time, with optional mirroring and axis
 * swapping chosen by flip bits. The frame counter steps through the sheet in order, or through a
 * custom frameOrder, and paint turns the current entry into an x offset in the sheet. setPosition
 * places the sprite so that the anchor point lands on the given coordinate. overlaps tests hit
 * boxes relative to posX and posY, so setPosition and setBox should run before it.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite {


    private Image image;

    /**
     * flip must stay in 0..7 because it indexes FLIP_MAP; in setPosition, bit 2 mirrors the anchor
     * across the frame width, bit 1 mirrors it across the image height, and bit 4 swaps its axes.
     */
    public int flip, frameWidth, frame;
    private int[] frameOrder;

    public int anchorX, anchorY;
    public int boxX, boxY, boxRight, boxBottom;
    
    // maps the flip bits to the transform passed to drawSubImage
    private static final int FLIP_MAP[] =
	{ 0, 1, 2, 3, 6, 5, 4, 7 };


    public AnimatedSprite(Image _image, int _frameW)
    {
        super(_image.getWidth(), _image.getHeight());
        image = _image;
        frameWidth = _frameW;
        frame = 0;
        anchorX = anchorY  = 0;
        frameOrder = null;
        flip = 0;
    }


    public AnimatedSprite(Image _image)
    {
        super(_image.getWidth(), _image.getHeight());
        image = _image;
        frameWidth = _image.getWidth();
        frame = 0;
        anchorX = anchorY  = 0;
        frameOrder = null;
        flip = 0;
    }

    private int currentFrameIndex()
    {
        if (frameOrder == null)
            return frame;
        // frame counts positions in frameOrder, not sheet columns, whenever an order is set.
        return frameOrder[frame];
    }


    public final void nextFrame()
    {
        int f = frame + 1;
        // Wraps to 0 after the last entry: with 4 frames, frame 3 becomes 0.
        if( f == frameCount() )
            f = 0;
        frame = f;
    }


    /**
     * Restarts at 0 so that frame stays a valid index into the new order.
     */
    public final void setFrameOrder(int[] _frameOrder)
    {
        frameOrder = _frameOrder;
        frame = 0;
    }

    private int frameCount()
    {
        if (frameOrder != null)
            return frameOrder.length;
        return sheetFrameCount();
    }

    private int sheetFrameCount()
    {
        // Integer division: an 88 pixel sheet with frameWidth 22 gives 4 frames, and any leftover
        // columns are ignored.
        return image.getWidth() / frameWidth;
    }


    public final int imageHeight()
    {
        return image.getHeight();
    }


    public final void setAnchor(int _anchorX, int _anchorY)
    {
        anchorX = _anchorX;
        this.anchorY = _anchorY;
    }


    /**
     * Example: anchorX 11, frameWidth 22 and flip 2 give flippedAnchorX 22 - 11 - 1 = 10, so posX
     * = x - 10.
     */
    public final void setPosition(int x, int y)
    {
        int flippedAnchorX = anchorX, flippedAnchorY = anchorY;
        if ((flip & 2) != 0)
            flippedAnchorX = frameWidth - flippedAnchorX - 1;
        if ((flip & 1) != 0)
            flippedAnchorY = imageHeight() - flippedAnchorY - 1;
        if ((flip & 4) != 0)
        {   int t = flippedAnchorX;
            flippedAnchorX = flippedAnchorY;
            flippedAnchorY = t;
        }

        this.posX = x - flippedAnchorX;
        this.posY = y - flippedAnchorY;

    }


    /**
     * Box edges are inclusive offsets from posX and posY: setBox(2, 3, 10, 20) gives boxRight 11
     * and boxBottom 22.
     */
    public final void setBox(int x_, int y_, int w, int h)
    {
        boxX = x_;
        boxY = y_;
        boxRight = ( x_ + w ) - 1;
        this.boxBottom = y_ + h - 1;
    }



    /**
     * Compares inclusive bounds on both axes, so two boxes that share a single edge pixel count as
     * overlapping.
     */
    public final boolean overlaps(AnimatedSprite s)
    {
        return posX + boxX <= s.posX + s.boxRight &&
                       posX + boxRight >= s.posX + s.boxX &&
                       posY + boxY <= s.posY + s.boxBottom &&
                       posY + boxBottom >= s.posY + s.boxY;
    }


    public final void paint(Graphics g)
    {
        if (!visible)
            return;
        // The source x is the frame's column times frameWidth, and the full image height is always
        // drawn.
        int fx = currentFrameIndex() * frameWidth;
        GameCanvas.drawRegion(g, image, fx, 0, frameWidth, image.getHeight(), FLIP_MAP[flip],
            posX, posY);
    }

}
