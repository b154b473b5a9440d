/*
 * Drives the main menu, help, about and the play lists of one started MIDlet with Phone keys.
 * JUnit fixes no order here, so each test ends back at state 4 for the next one. Keys are followed
 * by reads of GameEngine state and option.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// the front end, driven by keys from the main menu
public class MenuTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startsWithLogosAndTitleThenMenuWhoseCursorWraps(){
        // The Phone.start watcher records each new state it sees, polling every 10 ms, so a state
        // that lasts less than one poll could be missed.
        assertArrayEquals(new Object[]{new Byte((byte) 0), new Byte((byte) 1), new Byte((byte) 31), new Byte((byte) 26), new Byte((byte) 4)},
                Phone.statesSeen.toArray());
        Phone.moveTo(1);
        // UP from option 1 gives 4, and DOWN twice from 3 wraps 4 to 1, so the cursor cycles over
        // options 1 to 4.
        Phone.press(Phone.UP);
        assertEquals(4, GameEngine.option);
        Phone.press(Phone.UP);
        assertEquals(3, GameEngine.option);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, GameEngine.option);
    }

    @Test
    public void helpAndAboutScrollAndGoBack(){
        Phone.select(2);
        assertEquals(10, GameEngine.state);
        assertTrue(GameEngine.screen.helpText.indexOf('\n') > 0);
        // Three DOWN and one UP leave textScroll at 2; the sleep gives the engine time to act on
        // the last key before the read.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP);
        GameEngine.sleepMillis(200);
        assertEquals(2, GameEngine.screen.textScroll);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, GameEngine.state);
        Phone.select(3);
        assertEquals(11, GameEngine.state);
        assertTrue(GameEngine.screen.aboutText.indexOf("LQSET6001") > 0);
        Phone.press(Phone.DOWN);
        GameEngine.sleepMillis(200);
        assertEquals(1, GameEngine.screen.textScroll);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, GameEngine.state);
        assertEquals(3, GameEngine.option);
    }

    @Test
    public void playListsOpenAndGoBackWithTheLockedEntrySkipped(){
        assertFalse(GameEngine.allCluesFound);
        Phone.select(1);
        assertEquals(6, GameEngine.state);
        Phone.select(1);
        assertEquals(23, GameEngine.state);
        Phone.press(Phone.DOWN);
        assertEquals(3, GameEngine.option);
        int[] dimmed = new int[1];
        int[] plain = new int[1];
        // Reads one pixel each from the back buffer at x 20, at y 84 and y 75; different colours
        // show the entry drawn dimmed. DOWN went from 1 straight to 3, skipping 2.
        GameCanvas.backBuffer.getRGB(dimmed, 0, 1, 20, 84, 1, 1);
        GameCanvas.backBuffer.getRGB(plain, 0, 1, 20, 75, 1, 1);
        assertTrue(dimmed[0] != plain[0]);
        Phone.press(Phone.FIRE);
        assertEquals(6, GameEngine.state);
        Phone.select(2);
        assertEquals(24, GameEngine.state);
        // In this list UP from the first entry goes to 3 and then to 1, skipping 2 in this
        // direction too.
        Phone.press(Phone.UP);
        assertEquals(3, GameEngine.option);
        Phone.press(Phone.UP);
        assertEquals(1, GameEngine.option);
        Phone.press(Phone.FIRE);
        // FIRE on 1 opens state 28. Option 4 returns to 24, option 3 to 6, and option 3 again to
        // the main menu.
        assertEquals(28, GameEngine.state);
        Phone.select(4);
        assertEquals(24, GameEngine.state);
        Phone.select(3);
        assertEquals(6, GameEngine.state);
        Phone.select(3);
        assertEquals(4, GameEngine.state);
    }
}
