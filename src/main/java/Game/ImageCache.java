package Game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Cache of clipped, transformed image copies made with Image.createImage,
so that each copy is created only the first time it is drawn and reused after that.
*/



public final class ImageCache {


    /**
     * Cached copies are stored as groups of 8 consecutive elements:
     * <table border="1">
     * <tr><td>index</td><td>description</td></tr>
     * <tr><td>0</td><td>id/flag</td></tr>
     * <tr><td>1</td><td>Image</td></tr>
     * <tr><td>2</td><td>Image clip</td></tr>
     * <tr><td>3</td><td>Integer x</td></tr>
     * <tr><td>4</td><td>Integer y</td></tr>
     * <tr><td>5</td><td>Integer w</td></tr>
     * <tr><td>6</td><td>Integer h</td></tr>
     * <tr><td>7</td><td>Integer transform</td></tr>
     * </table>
     */
    public static Vector cache = new Vector();


    public static void clear()
    {
        // Replacing the vector drops every reference to the cached copies at once.
        cache = new Vector();
    }


    /**
     * Draw a clipped, transformed copy of an image to a Graphics, using performance cache
     * @param g	Graphics
     * @param src	source Image
     * @param x, y, w, h, transform as per Image.createImage
     * @param dx, dy, anchor as per Graphics.drawImage
     */
    public static void 	drawSubImage(
                         Graphics g, //output
                         Image src,
                         int x, int y, int w, int h, int transform, //input sub image + transformation
                         int dx, int dy, int anchor //x, y / anchor point
                         )
    {
        // The region is clipped to the source before the lookup, so cache keys hold clipped
        // values. For example, x -3 and w 10 become x 0 and w 7.
        if( x < 0 )
        {
            w += x;
            x = 0;
        }
        if( y < 0 )
        {
            h += y;
            y = 0;
        }

        if( x + w > src.getWidth() )
        {
            w = src.getWidth() - x;
        }
        if( y + h > src.getHeight() )
        {
            h = src.getHeight() - y;
        }

        Image dst = null;
        //search for image in cache
        for( int i = 0; i < cache.size(); i += 8 )
        {
            // Compares Image references, so the same pixels loaded twice produce separate entries.
            if( cache.elementAt( i + 1 ) == src )
            {
                if( ( (Integer ) cache.elementAt( i + 3 ) ).intValue() == x &&
                        ( (Integer) cache.elementAt( i + 4 ) ).intValue() == y &&
                        ( (Integer) cache.elementAt( i + 5 ) ).intValue() == w &&
                        ( (Integer) cache.elementAt( i + 6 ) ).intValue() == h &&
                        ( (Integer) cache.elementAt( i + 7 ) ).intValue() == transform )
                {
                    dst = ( Image ) cache.elementAt( i + 2 );
                    break;
                }
            }
        }

        //not found - create copy and store
        if( dst == null )
        {
            // A region lying wholly outside the source leaves w or h at 0 or below, which
            // Image.createImage rejects with an exception.
            dst = Image.createImage( src, x, y, w, h, transform );
            // The id/flag slot is always written as 0.
            cache.addElement( new Integer( 0 ) );
            cache.addElement( src );
            cache.addElement( dst );
            cache.addElement( new Integer( x ) );
            cache.addElement( new Integer( y ) );
            cache.addElement( new Integer( w ) );
            cache.addElement( new Integer( h ) );
            cache.addElement( new Integer( transform ) );
        }
        //render image copy to screen
        g.drawImage( dst, dx, dy, anchor );
    }

}
