/*
 * Lays out, scrolls, draws and reads input for a vertical list of panel items. addItem stacks each
 * item under the previous one, layout decides how many rows fit and can center the block
 * vertically, and setAlignment positions items and their labels. Each frame, handleInput either
 * moves selected and scrollOffset or writes GameCanvas.nextState. paint then draws the visible
 * window of rows starting at scrollOffset.
 */
package Game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {


        public Vector items		= new Vector( 10 );
        public int selected     	= 0;
        /**
         * Shared by every Menu and set to null by clear, so any menu that shows icons must set it
         * again after clearing.
         */
        public static Image iconSheet;
        public static int iconWidth, iconHeight;
        /**
         * Number of icon columns in iconSheet, which paint uses to turn an icon index into a sheet
         * cell.
         */
        public int columns;
        /**
         * Written to GameCanvas.nextState when the back action fires.
         */
        public int returnIndex;

        /**
         * Holds the value of GameCanvas.state at the moment an item was chosen.
         */
        public int actionCode           = 0;
        public int x, y, width, height;
        private int columnCount, visibleRows, scrollOffset = 0;


        public Menu()
        {
            setBounds( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }


        public final void setBounds( int x, int y, int w, int h )
        {
            this.x = x;
            this.y = y;
            width = w;
            height = h;

            // Counts the 16 pixel columns left after 56 pixels are reserved: width 240 gives (240
            // - 56) / 16 = 11, so items become (2 + 11) * 16 = 208 pixels wide.
            columnCount = ( width - 24 - 32 ) / 16;
        }


        public final void clear()
        {
            items.removeAllElements();

            selected = 0;
            iconSheet = null;
        }


        /**
         * Clears the items first, so items must be added after this call.
         */
        public final void setReturnIndex(int index)
        {
            clear();
            returnIndex = index;
        }


        /**
         * Needs at least one item, because elementAt(0) throws on an empty list; the first item's
         * height is used as the step for every row.
         */
        public final void layout( boolean autoLayout )
        {
            MenuItem item = ( MenuItem ) items.elementAt( 0 );

            int maxHeight = height - margins * 2;
            int itemHeight = item.height + 2;
            // Example: height 320 gives maxHeight 308, and 32 pixel items step by 34, so 9 rows
            // fit, capped by the item count.
            visibleRows = Math.min( maxHeight / itemHeight, items.size() );
            scrollOffset = 0;

            // Centers the rows in the current bounds: 4 items of height 32 give contentHeight 12 +
            // 128 + 6 = 146, so y moves down by (320 - 146) / 2 = 87 and height shrinks by 87.
            // Each further call shifts y again.
            if( autoLayout )
            {
                int contentHeight = margins * 2 + visibleRows * item.height + ( visibleRows - 1 ) * 2;
                int y1 = ( height - contentHeight ) / 2;
                y += y1;
                height -= y1;
            }
        }


        public final void setAlignment( int alignment )
        {
            for( int i = 0; i < items.size(); ++i )
            {
                MenuItem item = ( MenuItem ) items.elementAt( i );
                String text = item.label;

                // Alignment 0 puts items at the left edge and 1 centers them on the screen width;
                // any other value keeps item.x.
                if( alignment == 0 )
                    item.x = 0;
                else if( alignment == 1 )
                    item.x = ( GameCanvas.screenWidth - item.width ) / 2;

                if( text != null )
                {
                    // Centers the label inside the item, using the renderer's measured text width
                    // and the line height.
                    item.textX = ( item.width - GameCanvas.textRenderer.measure( text ) ) / 2;
                    item.textY = ( item.height - GameCanvas.lineHeight ) / 2;
                }
            }
        }


        public final MenuItem addItem(String label, int nextState)
        {
            int y1;
            if( items.size() == 0 ) 
                y1 = 0;
            else 
            {
                MenuItem last = ( MenuItem ) items.lastElement();
                y1 = last.y + last.height + 2;
            }

            // Items start with no icon (-1), so a caller must set icon before one is drawn.
            MenuItem item = new MenuItem( label, -1, nextState );

            item.width = ( 2 + columnCount ) * 16;
            // Items are 48 pixels tall when the line height exceeds 14, and 32 otherwise.
            item.height = 16 * ( 14 < GameCanvas.lineHeight ? 3 : 2 );
            item.x = 0;
            item.y = y1;

            items.addElement(item);

            return item;
        }


        /**
         * Scrolls just enough to keep the selection visible: with 5 visible rows and offset 0,
         * selecting 7 sets scrollOffset to 3.
         */
        public final void select(int index)
        {
            selected = index;

            if( selected < scrollOffset )
                scrollOffset = selected;
            else if( selected >= scrollOffset + visibleRows )
                scrollOffset = selected - visibleRows + 1;
        }


        // returns 0 while navigating, 1 when an item was chosen, 2 on back
        public final int handleInput()
        {
            int action = 0;

            switch( GameCanvas.keyPressed )
            {
                // Moves the selection up one and stops at the first item, scrolling when the
                // selection passes above the window.
                case 4:
                    if( selected > 0 )
                    {
                        --selected;

                        if( scrollOffset > selected ) 
                            --scrollOffset;
                    }
                    break;

                // Moves the selection down one and stops at the last item, scrolling when the
                // selection passes below the window.
                case 8:
                    if( selected < items.size() - 1 )
                    {
                        ++selected;

                        if( scrollOffset + visibleRows <= selected )
                            ++scrollOffset;
                    }
                    break;

                case 16:
                // Either code confirms the selected item and passes its nextState to GameCanvas.
                case 32:
                    actionCode = GameCanvas.state;
                    GameCanvas.nextState =  ((MenuItem)items.elementAt(selected)).nextState;
                    action = 1;
                    break;

                case 64:
                    GameCanvas.nextState = returnIndex;
                    action = 2;
                    break;
            }
            return action;
        }


        public final void paint( Graphics g )
        {
            g.translate(x, y);

            int y1 = 6;
            // Draws visibleRows items starting at scrollOffset; the modulo keeps the index inside
            // the list.
            for(int i = scrollOffset; i - scrollOffset < visibleRows; i++)
            {
                MenuItem item = ( MenuItem ) items.elementAt( i % items.size() );
                int x1 = item.x;

                boolean select = false;
                if( i == selected )
                {
                    select = true;

                    // The two arrows sit left and right of the selected item and move outward by 0
                    // to 3 pixels as frameCount advances.
                    int arrowOffset = GameCanvas.frameCount % 4;
                    int arrowY = y1 + ( item.height - 21 ) / 2;
                    GameCanvas.drawRegion(g, GameCanvas.arrowImage, 0, 0, 12, 21, 0, item.x - (12+1)-arrowOffset, arrowY );
                    GameCanvas.drawRegion(g, GameCanvas.arrowImage, 0, 0, 12, 21, 2, item.x + item.width+1+arrowOffset, arrowY  );
                }

                GameCanvas.drawPanel(g, x1, y1, ( 2 + columnCount ) * 16, item.height, select, true);

                if( item.icon != -1 )
                {
                    if( selected == i )
                    {
                        g.setColor( 0xFFFFFF );
                        g.drawRect( item.x - 1, y1 - 1, item.width + 1, item.height + 1 );
                    }
                    // Maps the icon index to a sheet cell: icon 5 with 4 columns reads column 1,
                    // row 1.
                    GameCanvas.drawRegion(g, iconSheet, Menu.iconWidth * ( item.icon % columns ),Menu.iconHeight * ( item.icon / columns ), Menu.iconWidth, Menu.iconHeight, 0, item.x, y1 );
                }

                g.setColor( 0xFFFFFF );
                if( item.label != null )
                {
                    x1 = item.x + item.textX;
                    GameCanvas.textRenderer.drawString(g, item.label, x1, y1 + item.textY );
                }

                y1 += item.height + 2;
            }

            // Passes the number of scroll positions along with the current offset; for example, 10
            // items with 4 visible give 7 positions.
            GameCanvas.drawScrollArrows(g, ( width - 19 ) / 2, 0, y1 - 6, items.size() - visibleRows + 1, scrollOffset );

            // Resets the translation to the origin rather than only undoing x and y, so any
            // translation in effect before paint is dropped as well.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }

        private static final int margins = 6;

}
