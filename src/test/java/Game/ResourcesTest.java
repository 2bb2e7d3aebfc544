package Game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void chosenLanguageChangesTextsAndIsRestoredAtTheNextStart() throws Exception {
        Phone.start();
        Phone.toTitle();
        assertEquals("Exit", GameCanvas.loadString(10));
        // a \n written in a line is a line break
        assertEquals("Up or 5: loop over ground creatures.\nHold down: slide under flying ones.", GameCanvas.loadString(45));
        // Options, then the language screen.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 5);
        Phone.press(Phone.DOWN);
        assertEquals(2, Phone.press(Phone.FIRE, 2));
        // DOWN moves to the second row of flags.
        Phone.press(Phone.DOWN);
        assertEquals(5, Phone.press(Phone.FIRE, 5));
        // Italian: the first flag of the second row
        assertEquals("Esci", GameCanvas.loadString(10));

        Phone.restart();
        // the language is not asked again
        assertEquals(6, Phone.until(6, 200));
        assertEquals("Esci", GameCanvas.loadString(10));
    }
}
