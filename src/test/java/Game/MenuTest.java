package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

    @Test
    public void titleMenuAndSubmenusNavigateSelectAndGoBack() throws Exception {
        Phone.start();
        Phone.toTitle();
        // Story, Play, Options, High scores, Help, About, Exit
        assertEquals(7, GameCanvas.menu.items.size());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        // DOWN, DOWN, UP leaves the second item, Play, selected. It opens the mode screen (4).
        assertEquals(1, GameCanvas.menu.selected);
        assertEquals(4, Phone.press(Phone.FIRE, 4));
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(5, Phone.press(Phone.FIRE, 5));
        Phone.press(Phone.DOWN);
        // On the options screen, the second item opens the language screen (2).
        assertEquals(2, Phone.press(Phone.FIRE, 2));
        assertEquals(5, Phone.press(Phone.FIRE, 5));
        assertEquals(6, Phone.press(Phone.LEFT_SOFT, 6));
        assertEquals(5, Phone.press(Phone.FIRE, 5));

        // a tap in the middle does nothing, one on the bottom-right icon goes back
        tap(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
        assertEquals(5, GameCanvas.state);
        tap(GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4);
        assertEquals(3, Phone.until(3, 5));

        // five items in room for two rows: selecting the last shows it on the last row, after the fourth
        Menu menu = new Menu();
        menu.setBounds(0, 0, GameCanvas.screenWidth, 80);
        for (int i = 0; i < 5; i++)
            menu.addItem("" + i, 3);
        menu.layout(false);
        menu.setAlignment(1);
        // Selecting item 4 scrolls the view so that it sits on the second row.
        menu.select(4);
        Image screen = Image.createImage(GameCanvas.screenWidth, 80);
        menu.paint(screen.getGraphics());
        int[] arrow = new int[1], pixel = new int[1];
        GameCanvas.arrowImage.getRGB(arrow, 0, 1, 0, 0, 1, 1);
        // the left arrow beside the selected row
        int x = ((MenuItem) menu.items.elementAt(0)).x - 13 - GameCanvas.frameCount % 4 + 6;
        // The second row of the menu: a top margin of 6, a row pitch of 34, and a point 10 into
        // the row.
        screen.getRGB(pixel, 0, 1, x, 6 + 34 + 10, 1, 1);
        assertEquals(arrow[0], pixel[0]);
        // The first row, where the arrow must not be drawn.
        screen.getRGB(pixel, 0, 1, x, 6 + 10, 1, 1);
        assertNotEquals(arrow[0], pixel[0]);
    }

    private static void tap(int x, int y) {
        GameBase.canvas.pointerPressed(x, y);
        Phone.frames(2);
    }
}
