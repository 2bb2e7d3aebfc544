/*
 * Groups sprite descriptor arrays into one fixed static table: sets[0] wraps the sixteen-entry
 * SPRITE_TABLE, and sets[1] to sets[8] wrap SET_123 to SET_130 in order.
 */
package Game;

public final class FrameSet {

    public final SpriteData[] frames;

    public static final FrameSet[] sets = new FrameSet[]
	{
	new FrameSet( SpriteData.SPRITE_TABLE ),
	new FrameSet( SpriteData.SET_123 ),
	new FrameSet( SpriteData.SET_124 ),
	new FrameSet( SpriteData.SET_125 ),
	new FrameSet( SpriteData.SET_126 ),
	new FrameSet( SpriteData.SET_127 ),
	new FrameSet( SpriteData.SET_128 ),
	new FrameSet( SpriteData.SET_129 ),
	new FrameSet( SpriteData.SET_130 ),
	};

    private FrameSet( SpriteData[] frames )
	{
	this.frames = frames;
	}
}
