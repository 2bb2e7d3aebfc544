/*
 * Plays whole levels of the running MIDlet through Phone, reseeding GameCanvas.random before each
 * level so creatures come in a known order. The BeforeClass method reaches level 1's level screen
 * once, and the tests then run in name order on that one game, so level number and score carry
 * from one test to the next.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each test starts and ends on the level screen (state 19).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameLogicTest {

    // first creatures of a level: flying, then ground
    private static final long FLYING_FIRST = 1;
    // ground, then flying
    private static final long GROUND_FIRST = 12962;
    // the first twenty on the ground
    private static final long ALL_GROUND = 1598970;

    @BeforeClass
    public static void toLevelScreen() throws Exception {
        Phone.start();
        Phone.toTitle();
        // FIRE on the title menu's first item reaches state 13, and holding FIRE for one frame
        // skips to the level screen.
        Phone.press(Phone.FIRE, 13);
        Phone.hold(Phone.FIRE);
        assertEquals(19, Phone.until(19, 5));
    }

    private static void play(long seed) {
        // Set before FIRE so the level's spawns follow this seed.
        GameCanvas.random = new Random(seed);
        assertEquals(14, Phone.press(Phone.FIRE, 14));
    }

    // the score screens, then Yes to going on from the saved level
    private static void goOnAfterGameOver() {
        Phone.press(Phone.FIRE, 24);
        Phone.press(Phone.FIRE, 8);
        Phone.press(Phone.DOWN);
        assertEquals(19, Phone.press(Phone.FIRE, 19));
    }

    @Test
    public void a_playerWhoPressesNothingIsCaught() {
        play(FLYING_FIRST);
        // With no key, the running pose meets the first creature, a flyer, and is caught before
        // any pass.
        assertEquals(22, Phone.until(22, 300));
        assertTrue(GameCanvas.continueOffered);
        assertEquals(0, GameCanvas.score);
        goOnAfterGameOver();
    }

    @Test
    public void b_loopingOverGroundAndSlidingUnderFlyingPass() {
        play(GROUND_FIRST);
        // Pressing UP each frame restarts the loop as soon as one ends, until the ground creature
        // is passed for 10 points.
        for (int i = 0; i < 200 && GameCanvas.score == 0; i++)
            Phone.press(Phone.UP);
        assertEquals(10, GameCanvas.score);
        // keyPressed without keyReleased keeps DOWN held across frames, so the slide lasts until
        // the flyer is passed.
        GameBase.canvas.keyPressed(Phone.DOWN);
        for (int i = 0; i < 200 && GameCanvas.score == 10; i++)
            Phone.frames(1);
        GameBase.canvas.keyReleased(Phone.DOWN);
        // Two of level 1's six creatures are passed, so the level still runs; with no key held, a
        // later creature catches the player.
        assertEquals(14, GameCanvas.state);
        assertEquals(20, GameCanvas.score);
        assertEquals(22, Phone.until(22, 300));
        goOnAfterGameOver();
    }

    @Test
    public void c_passingAllCreaturesClearsTheLevel() {
        assertEquals(1, GameCanvas.levelNumber);
        play(ALL_GROUND);
        // Looping every frame passes all six ground creatures that level 1 needs.
        for (int i = 0; i < 1000 && GameCanvas.state == 14; i++)
            Phone.press(Phone.UP);
        assertEquals(20, GameCanvas.state);
        assertEquals(19, Phone.until(19, 5));
        assertEquals(2, GameCanvas.levelNumber);
    }

    @Test
    public void d_loopingUnderAFlyerOrSlidingIntoAGroundCreatureIsCaught() {
        // Runs at level 2, left by the previous test.
        int score = GameCanvas.score;
        play(FLYING_FIRST);
        // Looping while a flyer overlaps is caught, because only the slide escapes a flyer.
        for (int i = 0; i < 300 && GameCanvas.state == 14; i++)
            Phone.press(Phone.UP);
        assertEquals(22, Phone.until(22, 30));
        assertEquals(score, GameCanvas.score);
        goOnAfterGameOver();

        play(GROUND_FIRST);
        // Holding DOWN slides into the first creature, a ground one.
        GameBase.canvas.keyPressed(Phone.DOWN);
        assertEquals(22, Phone.until(22, 300));
        GameBase.canvas.keyReleased(Phone.DOWN);
        assertEquals(score, GameCanvas.score);
        goOnAfterGameOver();
    }
}
