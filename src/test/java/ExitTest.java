/*
 * Checks that main-menu option 4 asks before exiting, with state 33 and a shown message. FIRE on
 * the default answer returns to state 4, while DOWN then FIRE clears GameEngine.running and the
 * MIDlet leaves MicroEmulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void exitAsksFirstThenNoStaysAndYesClosesTheMidlet(){
        Phone.select(4);
        assertEquals(33, GameEngine.state);
        assertTrue(GameEngine.screen.messageLines > 0);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameEngine.state);
        Phone.select(4);
        Phone.press(Phone.DOWN, Phone.FIRE);
        // Waits up to 100 × 20 ms for MicroEmulator to drop the MIDlet.
        for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() instanceof GameMidlet; wait++){
            GameEngine.sleepMillis(20);
        }
        assertFalse(GameEngine.running);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
