/*
 * Drives one session of the MIDlet through its menus with Phone, each test relying on the state
 * the previous one left. In order, it switches sound on, plays the story to level 9 and opens the
 * second mode, unlocks the third mode by a key code, then goes through the pause, saved-game,
 * game-over, high-score, help and exit paths. Checks read GameCanvas statics, the shown page text
 * and the record the game stores.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// One start of the MIDlet; each job starts and ends on the title menu, in this order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    // the first twenty creatures of a level come on the ground
    private static final long ALL_GROUND = 1598970;

    /**
     * Started once for all tests, on the in-memory record store that Phone.start asks for.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toTitle();
    }

    private static String page() {
        return new String(GameCanvas.pageText);
    }

    private static void choose(int item, int state) {
        // Moves down item places from the current selection, so it counts from the first item only
        // when the menu starts there.
        for (int i = 0; i < item; i++)
            Phone.press(Phone.DOWN);
        assertEquals(state, Phone.press(Phone.FIRE, state));
    }

    // the record store's "Sloop": sound, language, unlocked modes, then per mode best score, its level, saved level, saved score
    private static DataInputStream record() throws Exception {
        // Opened without creating it, so this throws RecordStoreNotFoundException if the game has
        // not saved yet.
        RecordStore store = RecordStore.openRecordStore("Sloop", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    // loops all the way through a level whose creatures all come on the ground
    private static void clearLevel() {
        // Level 8 needs 4 + 2 * 8 = 20 creatures, so this seed's twenty ground creatures cover
        // every story level.
        GameCanvas.random = new Random(ALL_GROUND);
        Phone.press(Phone.FIRE, 14);
        for (int i = 0; i < 2000 && GameCanvas.state == 14; i++)
            Phone.press(Phone.UP);
        assertEquals(20, GameCanvas.state);
    }

    @Test
    public void j03_soundSwitchedOnIsKeptAcrossARestart() throws Exception {
        // Sound starts off on the fresh record store.
        assertFalse(GameCanvas.soundEnabled);
        choose(2, 5);
        // The first Options item opens the sound question, state 6; UP then FIRE switches sound on
        // and returns to Options.
        choose(0, 6);
        Phone.press(Phone.UP);
        assertEquals(5, Phone.press(Phone.FIRE, 5));
        assertTrue(GameCanvas.soundEnabled);
        // The first value in the record is the sound setting.
        assertTrue(record().readBoolean());

        // After the restart, state 6 comes with no key pressed, and the saved choice is
        // preselected.
        Phone.restart();
        assertEquals(6, Phone.until(6, 200));
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.menu.selected);
        assertEquals(3, Phone.press(Phone.FIRE, 3));
    }

    @Test
    public void j04_storyPlaysToTheCutscenesAndUnlocksTheSecondMode() {
        choose(0, 13);
        // Story pages are timed: page 47 after 6 frames and page 48 after 48 more; holding FIRE
        // skips the rest.
        Phone.frames(6);
        assertEquals(GameCanvas.loadString(47), page());
        Phone.frames(48);
        assertEquals(GameCanvas.loadString(48), page());
        Phone.hold(Phone.FIRE);
        assertEquals(19, Phone.until(19, 5));
        for (int level = 1; level <= 8; level++) {
            assertEquals(level, GameCanvas.levelNumber);
            clearLevel();
            // Every fourth level ends in a cutscene, state 21, whose text appears only after some
            // frames.
            if (level % 4 == 0) {
                assertEquals(21, Phone.until(21, 5));
                for (int i = 0; i < 200 && GameCanvas.pageText == null; i++)
                    Phone.frames(1);
                assertEquals(GameCanvas.loadString(39), page());
                Phone.press(Phone.FIRE);
            }
            // After level 8, the page in state 26 includes string 17.
            if (level == 8) {
                assertEquals(26, Phone.until(26, 5));
                assertTrue(page().indexOf(GameCanvas.loadString(17)) != -1);
                Phone.press(Phone.FIRE);
            }
            assertEquals(19, Phone.until(19, 5));
        }
        // levelNumber stays at 9 once the story ends.
        assertEquals(9, GameCanvas.levelNumber);
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
        choose(1, 4);
        // the second mode is open now
        assertEquals(19, Phone.press(Phone.FIRE, 19));
        // Stage counts from zero, so 1 is the second mode, as stage 2 is the third in the next
        // test.
        assertEquals(1, GameCanvas.stage);
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
    }

    @Test
    public void j05_lockedModeUntilTheCodeThenTheThirdStartsAtLevel3() {
        choose(1, 4);
        // The mode one item down is still locked, and its page is string 13.
        choose(1, 26);
        assertEquals(GameCanvas.loadString(13), page());
        assertEquals(4, Phone.press(Phone.RIGHT_SOFT, 4));
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
        // Typed on the title menu; each character's code is sent as the key code, matching the
        // MIDP number-key codes.
        String code = "84836316";
        for (int i = 0; i < code.length(); i++)
            Phone.press(code.charAt(i));
        assertEquals(26, Phone.until(26, 5));
        assertEquals(GameCanvas.loadString(15), page());
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
        choose(1, 4);
        // The same item now goes straight into play, state 14, at level 3.
        choose(1, 14);
        assertEquals(3, GameCanvas.levelNumber);
        assertEquals(2, GameCanvas.stage);
    }

    @Test
    public void j07_pauseMenuHelpAndHiding() {
        // Begins in the level the previous test left running, so this job starts in play rather
        // than on the title menu.
        assertEquals(14, GameCanvas.state);
        // LEFT_SOFT opens a five-item pause menu, and FIRE on its first item closes it.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(5, GameCanvas.menu.items.size());
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.menu.items.isEmpty());

        // KEY_0 shows page 45 over the game, and FIRE clears it.
        Phone.press(Phone.KEY_0);
        assertEquals(GameCanvas.loadString(45), page());
        Phone.press(Phone.FIRE);
        assertEquals(null, GameCanvas.pageText);

        // a tap on the pause icon, then the sound item
        GameBase.canvas.pointerPressed(2, GameCanvas.screenHeight - 2);
        Phone.frames(1);
        assertEquals(5, GameCanvas.menu.items.size());
        // The third pause item switches sound off and keeps the selection on that item.
        choose(2, 14);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(2, GameCanvas.menu.selected);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.menu.items.isEmpty());

        // Hiding stops the game and opens the pause menu; showing the canvas again lets the game
        // run.
        GameBase.canvas.hideNotify();
        assertFalse(GameCanvas.running);
        assertEquals(5, GameCanvas.menu.items.size());
        GameBase.canvas.showNotify();
        // Stopping the timer right after showNotify keeps frame calls under the test's control, as
        // Phone does after a start.
        GameBase.canvas.stopTimer();
        assertTrue(GameCanvas.running);

        // The fourth pause item asks first with page 0, and DOWN then FIRE reaches the title.
        choose(3, 14);
        // No, Yes
        assertEquals(2, GameCanvas.menu.items.size());
        assertEquals(GameCanvas.loadString(0), page());
        Phone.press(Phone.DOWN);
        assertEquals(3, Phone.press(Phone.FIRE, 3));
    }

    @Test
    public void j08_savedGameContinuedOrRestartedAfterTheConfirm() {
        // With a saved game, Story asks first with page 11.
        choose(0, 8);
        assertEquals(GameCanvas.loadString(11), page());
        // No, then No to starting again
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 11);
        assertEquals(8, Phone.until(8, 5));
        assertEquals(GameCanvas.loadString(12), page());
        assertEquals(3, Phone.press(Phone.FIRE, 3));
        // No, then Yes: the story from its start
        choose(0, 8);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 11);
        Phone.until(8, 5);
        // Yes on page 12 restarts the story at level 1.
        choose(1, 13);
        Phone.hold(Phone.FIRE);
        assertEquals(19, Phone.until(19, 5));
        assertEquals(1, GameCanvas.levelNumber);
        // Yes: the saved level
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
        // The saved level 9 survives the story being started over.
        choose(0, 8);
        assertEquals(19, Phone.press(Phone.FIRE, 19));
        assertEquals(9, GameCanvas.levelNumber);
    }

    @Test
    public void j09_gameOverLeadsThroughScoresToGoingOn() throws Exception {
        // Seed 1, as in GameLogicTest, with no key pressed ends in capture, state 22.
        int score = GameCanvas.score;
        assertTrue(score > 0);
        GameCanvas.random = new Random(1);
        Phone.press(Phone.FIRE, 14);
        assertEquals(22, Phone.until(22, 400));
        // FIRE passes the scores screen, state 24, to the continue question on page 2; DOWN then
        // FIRE goes on at level 9 with the score kept.
        assertEquals(24, Phone.press(Phone.FIRE, 24));
        assertEquals(8, Phone.press(Phone.FIRE, 8));
        assertEquals(GameCanvas.loadString(2), page());
        Phone.press(Phone.DOWN);
        assertEquals(19, Phone.press(Phone.FIRE, 19));
        assertEquals(9, GameCanvas.levelNumber);
        assertEquals(score, GameCanvas.score);
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
    }

    @Test
    public void j10_highScoresShowTheBestScoreOfEachMode() throws Exception {
        // High scores is the fourth title item, state 24.
        choose(3, 24);
        DataInputStream in = record();
        // Skips the six bytes before the first mode's best score, which must equal the score
        // carried through the earlier jobs.
        in.skip(6);
        assertEquals(GameCanvas.score, in.readInt());
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
    }

    @Test
    public void j11_helpTextsAndAboutWithTheVersion() {
        // Help is the fifth title item, state 7; its items open pages 46 and 44 in state 26, and
        // RIGHT_SOFT goes back one screen.
        choose(4, 7);
        assertEquals(26, Phone.press(Phone.FIRE, 26));
        assertEquals(GameCanvas.loadString(46), page());
        assertEquals(7, Phone.press(Phone.RIGHT_SOFT, 7));
        choose(1, 26);
        assertEquals(GameCanvas.loadString(44), page());
        assertEquals(7, Phone.press(Phone.RIGHT_SOFT, 7));
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
        // About is the sixth item, and its page includes the version text.
        choose(5, 26);
        assertTrue(page().indexOf("1.0.0") != -1);
        assertEquals(3, Phone.press(Phone.RIGHT_SOFT, 3));
    }

    @Test
    public void j12_exitAfterYesEndsTheMIDlet() {
        // Exit asks first with page 1; FIRE without moving the selection returns to the title.
        choose(6, 8);
        assertEquals(GameCanvas.loadString(1), page());
        assertEquals(3, Phone.press(Phone.FIRE, 3));
        choose(6, 8);
        assertNotNull(MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.DOWN);
        // DOWN then FIRE ends the MIDlet: state 31, and the emulator no longer holds a SlideNLoop.
        assertEquals(31, Phone.press(Phone.FIRE, 31));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SlideNLoop);
    }
}
