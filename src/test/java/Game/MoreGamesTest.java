/*
 * Checks the optional more-games link. A gmg resource on the classpath, written before the MIDlet
 * starts and deleted right after, adds a title menu item. Choosing that item ends the MIDlet and
 * hands the link to the emulator, which reports it as a host message.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

    @Test
    public void linkInTheJarIsOfferedAndOpenedThroughTheHost() throws Exception {
        // the /gmg file: 't', then the link as written by writeUTF
        File gmg = new File(new File(MoreGamesTest.class.getResource("/").toURI()), "gmg");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(gmg));
        out.writeByte('t');
        out.writeUTF("http://localhost/games");
        out.close();
        final StringBuffer hostMessages = new StringBuffer();
        // Collects every host message text, so the link can still be found after the MIDlet has
        // ended.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                hostMessages.append(text);
            }
        });
        try {
            Phone.start();
        } finally {
            // Deleted even if the start fails, so later starts from the same classes directory do
            // not see it.
            gmg.delete();
        }
        Phone.toTitle();
        MenuItem item = (MenuItem) GameCanvas.menu.items.elementAt(2);
        assertEquals(GameCanvas.loadString(77), item.label);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // The link item sits third; choosing it reaches state 31.
        assertEquals(31, Phone.press(Phone.FIRE, 31));
        // The message may arrive on another thread, so this waits up to about one second.
        for (int i = 0; i < 100 && hostMessages.indexOf("http://localhost/games") == -1; i++)
            Thread.sleep(10);
        assertTrue(hostMessages.indexOf("http://localhost/games") != -1);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SlideNLoop);
    }
}
