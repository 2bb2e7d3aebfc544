package Game;

import static org.junit.Assert.assertEquals;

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
        assertEquals(1, GameCanvas.menu.selected);
        assertEquals(4, Phone.press(Phone.FIRE, 4));
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(5, Phone.press(Phone.FIRE, 5));
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.press(Phone.FIRE, 2));
        assertEquals(5, Phone.press(Phone.FIRE, 5));
        assertEquals(6, Phone.press(Phone.LEFT_SOFT, 6));
        assertEquals(5, Phone.press(Phone.FIRE, 5));

        // a tap in the middle does nothing, one on the bottom-right icon goes back
        tap(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
        assertEquals(5, GameCanvas.state);
        tap(GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4);
        assertEquals(3, Phone.until(3, 5));
    }

    private static void tap(int x, int y) {
        GameBase.canvas.pointerPressed(x, y);
        Phone.frames(2);
    }
}
