/*
 * Describes each sprite image by the image id to load, frame width and height, an anchor point and
 * a type, grouped into static arrays that FrameSet wraps. loadImage fetches the image through
 * GameCanvas, and createSprite builds an AnimatedSprite that cuts that image into frames of the
 * given width. loadImage must therefore run first.
 */
package Game;

import javax.microedition.lcdui.Image;

public final class SpriteData {

    public final int id;	//image id to load
    public final int[] tiles;
    public final int type;
    /**
     * width is the frame width passed to AnimatedSprite, so a sheet's frame count is its image
     * width divided by this value.
     */
    public final int width, height;
    public final int anchorX, anchorY;
    public Image image;

    public void loadImage()
	{
	image = GameCanvas.loadImage( id );
	}

    /**
     * Throws NullPointerException if loadImage has not run, since the AnimatedSprite constructor
     * reads the image width. This method does not apply the stored height or anchor to the sprite.
     */
    public AnimatedSprite createSprite()
	{
	return new AnimatedSprite( image, width );
	}


    private SpriteData( int id, int[] tiles, int type, int w, int h, int anchorX, int anchorY )
	{
	this.id = id;
	this.tiles = tiles;
	this.type = type;
	this.width = w;
	this.height = h;
	this.anchorX = anchorX;
	this.anchorY = anchorY;
	}


    /**
     * Entries cover image ids 107 to 122 in order, and each has null tiles.
     */
    public static final SpriteData[] SPRITE_TABLE =
	{
	new SpriteData( 107, null,  2, 22, 34, 11, 33),
	new SpriteData( 108, null, 2, 20, 34, 10, 33),
	new SpriteData( 109,	null, 0, 24, 33, 12, 32),
	new SpriteData( 110,	null, 2, 26, 33, 13, 32),
	new SpriteData( 111, null, 2, 26, 31, 13, 30),
	new SpriteData( 112, null,2, 28, 29, 14, 28),
	new SpriteData( 113,	null, 0, 32, 43, 20, 42),
	new SpriteData( 114, null, 1, 22, 32, 13, 31),
	new SpriteData( 115, null, 1, 24, 33, 11, 32),
	new SpriteData( 116, null, 0, 32, 34, 16, 40),
	new SpriteData( 117, null,   2, 30, 34, 20, 33),
	new SpriteData( 118, null,  2, 28, 34, 19, 33),
	new SpriteData( 119, null, 0, 38, 33, 19, 32),
	new SpriteData( 120, null, 2, 50, 48, 25, 47),
	new SpriteData( 121, null,  2, 46, 54, 23, 53),
	new SpriteData( 122,	null,  2, 42, 46, 21, 45),
	};

    public static final SpriteData[] SET_123 = new SpriteData[]{ new SpriteData( 123,null, 3, 32, 34, 13, 33) };
    public static final SpriteData[] SET_124 = new SpriteData[]{ new SpriteData( 124, null, 3, 28, 24, 13, 23)};
    public static final SpriteData[] SET_125 = new SpriteData[]{ new SpriteData( 125, null,3, 32, 31, 16, 30)};
    public static final SpriteData[] SET_126 = new SpriteData[]{ new SpriteData( 126, null,3, 38, 45,  9, 44)};
    public static final SpriteData[] SET_127 = new SpriteData[]{ new SpriteData( 127, null,3, 70, 32, 34, 31)};
    public static final SpriteData[] SET_128 = new SpriteData[]{ new SpriteData( 128, null,3, 30, 37, 15, 36)};
    public static final SpriteData[] SET_129 = new SpriteData[]{ new SpriteData( 129, null,3, 26, 38, 13, 37)};
    /**
     * The only set with two entries; the second uses image id 131.
     */
    public static final SpriteData[] SET_130 = new SpriteData[]{ new SpriteData( 130, null,3, 62, 35,  0,  0), new SpriteData( 131, null,3, 64, 64, 32, 32)};
}
