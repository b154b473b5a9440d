/*
 * Saves a clue record, reloads it as at start-up, then wins the one missing challenge by naming
 * the right card. The list entry that was dimmed now draws like the others and can be chosen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// the clues saved in the record store, read as at start-up, and the unlock when the last one is won
public class ProgressTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void savedCluesAreReadAndWinningTheLastUnlocksTheTwoSuspectsEntries() throws Exception {
        // Characters 1 to 3 of the string give the three clues, so 1011 gives {false, true, true};
        // ChallengeTest's 1100 likewise marks the first.
        Phone.saveClues("1011");
        assertArrayEquals(new boolean[]{false, true, true}, GameEngine.cluesFound);
        assertFalse(GameEngine.allCluesFound);

        Phone.startGame(1, 1);
        Phone.press(Phone.RIGHT);
        Phone.guess(Phone.placeOf(GameCanvas.engine.targetSuspect));
        // This win completes the set, so the three FIREs end in mode 10 instead of mode 7.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(10, GameEngine.mode);
        assertTrue(GameEngine.allCluesFound);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameEngine.mode);
        Phone.answerPrompt(false);
        assertEquals(4, GameEngine.state);

        Phone.select(1);
        Phone.select(2);
        Phone.press(Phone.DOWN, Phone.DOWN);
        int[] second = new int[1];
        int[] first = new int[1];
        // The same two pixels that differ in MenuTest now match, because the entry is no longer
        // dimmed.
        GameCanvas.backBuffer.getRGB(second, 0, 1, 20, 84, 1, 1);
        GameCanvas.backBuffer.getRGB(first, 0, 1, 20, 75, 1, 1);
        assertEquals(first[0], second[0]);
        // UP from 3 now stops at 2 instead of skipping it, and FIRE opens state 29.
        Phone.press(Phone.UP);
        assertEquals(2, GameEngine.option);
        Phone.press(Phone.FIRE);
        assertEquals(29, GameEngine.state);
    }
}
