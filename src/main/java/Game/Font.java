package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font. Glyphs sit in a sheet of cells 10 pixels wide and 13 high, 8 cells per row.
 */
public final class Font {



    // glyph widths indexed by character code
    private byte[] glyphWidths =
	{
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      2,      2,      3,      7,      5,      7,      6,      2,
      3,      3,      7,      5,      3,      3,      2,      3,
      5,      3,      5,      5,      5,      5,      5,      4,
      5,      5,      2,      2,      6,      5,      6,      5,
      9,      5,      5,      5,      5,      4,      4,      5,
      5,      2,      3,      5,      4,      7,      6,      5,
      5,      5,      5,      5,      4,      5,      5,      8,
      5,      5,      4,      2,      3,      2,      4,      3,
      2,      5,      5,      5,      5,      5,      3,      5,
      5,      2,      3,      5,      2,      8,      5,      5,
      5,      5,      3,      5,      3,      5,      5,      9,
      5,      5,      4,      4,      1,      4,      6,      8,
      8,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      0,      0,      0,      0,      0,      0,      0,      0,
      5,      5,      5,      5,      5,      9,      8,      5,
      4,      4,      4,      4,      3,      3,      4,      3,
      9,      6,      5,      5,      5,      5,      5,      9,
      9,      5,      5,      5,      5,      9,      9,      5,
      5,      5,      5,      9,      5,      9,      8,      5,
      5,      5,      5,      5,      3,      3,      4,      4,
      9,      5,      5,      5,      5,      9,      5,      2,
      5,      5,      5,      5,      5,      9,      9,      9
	};

    private Image fontSheet;

    /**
     * Must match the cell height used when computing row offsets in drawChar.
     */
    public static int glyphHeight(){ return 13; }


    public Font()
    {
        fontSheet = GameCanvas.loadImage(148);
    }


    public final int charWidth(char c)
    {
        // Characters past the table have width 0, but measuring and drawing still advance them by
        // the 1-pixel gap.
        if( c >= glyphWidths.length )
            return 0;
        return glyphWidths[ c ];
    }



    public final int measureChars(char[] buffer, int offset, int length)
    {
        int w = 0;
        // Every character adds a 1-pixel gap, including the last. Two glyphs of width 5 measure
        // 12.
        for( int i = 0; i < length; ++i )
                w += charWidth( buffer[ offset + i ] ) + 1;

        return w;
    }


    private int measureRange(String s, int offset, int length)
    {
        int w = 0;
        for( int i = 0; i < length; ++i )
            w += charWidth( s.charAt( offset + i ) ) + 1;

        return w;
    }


    public final int measure(String s)
    {
        return measureRange( s, 0, s.length() );
    }


    /**
     * Draws one character and returns the horizontal advance.
     */
    private int drawChar(Graphics g, char c, int x, int y)
    {
        int w = charWidth( c );

        // Space and control characters only advance the pen; nothing is drawn for them.
        if( c > ' ' )
        {
            //map character index to font raster index
            if( c >= 0xC0 )
                c -= 0x60;
            else
                c -= 0x21;
            // The shift maps 0x21 to cell 0 and 0xC0 to cell 96. For example, 'A' (0x41) becomes
            // cell 32, read from (0, 52).
            int cx = c % 8 * 10;
            int cy = c / 8 * 13;
            // Only the glyph's table width is copied from its 10-pixel cell, so the unused right
            // part of the cell is not drawn.
            GameCanvas.drawRegion(g, fontSheet, cx, cy, w, glyphHeight(), 0, x, y );
        }
        // The advance includes the same 1-pixel gap that measureChars and measureRange add.
        return w + 1;
    }


    public final void drawChars(Graphics g, char[] buffer, int offset, int length, int x, int y)
    {
        for( int i = 0; i < length; ++i )
            x += drawChar( g, buffer[ offset + i ], x, y );
    }


    private void drawRange(Graphics g, String s, int offset, int length, int x, int y)
    {
        for( int i = 0; i < length; ++i )
            x += drawChar( g, s.charAt( offset + i ), x, y );
    }


    public final void drawString(Graphics g, String s, int x, int y)
    {
        drawRange( g, s, 0, s.length(), x, y );
    }
}
