/*
 * Checks a first start on an empty record store: state 2, then state 6 after one FIRE, then the
 * title menu after another.
 */
package Game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SlideNLoopTest {

    @Test
    public void startsThroughIntroLanguageAndSoundToTitleMenu() throws Exception {
        Phone.start();
        assertEquals(2, Phone.until(2, 200));
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.until(6, 5));
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.until(3, 5));
    }
}
