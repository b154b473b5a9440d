/*
 * Plays one challenge of a single win against the CPU through Phone key presses, and reads
 * GameEngine and GameCanvas fields after each press. NAME_ASCENDING sorts the step1 to step7
 * prefixes into play order, so each step starts on the screen the step before it left. The one
 * engine captured in startChallenge is shared by every step. A change to key handling or to the
 * fields read here shows up first in this chain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// a challenge of one win against the CPU, played by keys from the main menu; each step goes on from the one before
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {
    /**
     * Read after Phone.start returns, so it is the instance of the running game; the steps use its
     * non-static fields, such as the two boards and the cursor.
     */
    static GameEngine engine;

    @BeforeClass
    public static void startChallenge() throws Exception {
        Phone.start();
        engine = GameCanvas.engine;
        // Picks game 1 and challenge 1 from the lists and waits for mode 46; step1 expects this
        // challenge to need one win.
        Phone.startGame(1, 1);
    }

    @Test
    public void step1YourCardShowsThenTheBoardMovesTurnsAndCounts(){
        assertEquals(1, engine.winsNeeded);
        assertTrue(GameEngine.showCard);
        // This RIGHT only leaves the card view for mode 1, so the cursor is still at place 0 for
        // the moves that follow.
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameEngine.mode);
        assertFalse(GameEngine.showCard);
        // Rows hold six places, as Phone.moveCursor also assumes: RIGHT, RIGHT gives 2 and DOWN
        // adds a row, giving 8. UP, LEFT, LEFT then goes back through 2 to 0.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        assertEquals(8, engine.selectedIndex);
        assertEquals(7, engine.firstVisible);
        Phone.press(Phone.UP, Phone.LEFT, Phone.LEFT);
        assertEquals(0, engine.selectedIndex);
        assertEquals(0, engine.firstVisible);
        // FIRE turns down the card at place 0 and the right counter drops from x24 to x23. A
        // second FIRE stands the card up again and the counter returns to x24.
        Phone.press(Phone.FIRE);
        assertFalse(engine.mySuspects[0].selected);
        assertEquals("x23", new String(GameEngine.screen.rightDigits));
        Phone.press(Phone.FIRE);
        assertEquals("x24", new String(GameEngine.screen.rightDigits));
        // ZERO switches the card view on and off.
        Phone.press(Phone.ZERO);
        assertTrue(GameEngine.showCard);
        Phone.press(Phone.ZERO);
        assertFalse(GameEngine.showCard);
    }

    @Test
    public void step2QuestionMenuGoesBackALevelAnswersFromTheCpuCardAndEndsTheTurn(){
        // LEFT_SOFT opens the question menu; FIRE, DOWN, FIRE lands on section 1 at item 0.
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameEngine.sectionIndex);
        assertEquals(0, GameEngine.itemIndex);
        // From item 0, UP and FIRE leave the item level and set itemIndex to -1. Two UP and a FIRE
        // then leave the section level, and one more UP and FIRE return to the board in mode 1.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(-1, GameEngine.itemIndex);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(-1, GameEngine.sectionIndex);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(1, GameEngine.mode);
        // The same path with one more FIRE asks question 0 of section 1. The CPU's answer in mode
        // 5 must equal trait [1][0] read from mySuspects at the target card's id.
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(5, GameEngine.mode);
        assertEquals(engine.mySuspects[engine.targetSuspect.id].traits[1][0], GameCanvas.cpuAnswer);
        // FIRE and LEFT_SOFT reach mode 7; FIRE there returns to mode 1 with traitMode set, and
        // LEFT_SOFT, RIGHT, FIRE ends the turn.
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(7, GameEngine.mode);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameEngine.mode);
        assertTrue(GameEngine.traitMode);
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
        // waitForMode returns -1 after 1500 polls of 20 ms, so the assert fails if the CPU's turn
        // never reaches mode 8.
        assertEquals(8, Phone.waitForMode(8));
    }

    @Test
    public void step3CpuCorrectsAWrongAnswerAndTurnsDownWhatDoesNotFit(){
        // answerCpu(false) gives the opposite of truth(). In mode 13 each board card must stand
        // exactly when its trait at pickRow and pickCol - 1 matches the true answer; pickCol
        // counts from 1.
        Phone.answerCpu(false);
        assertEquals(13, Phone.waitForMode(13));
        boolean answer = Phone.truth();
        int standing = 0;
        for (int i = 0; i < 24; i++){
            if (engine.boardSuspects[i].selected){
                standing++;
            }
            assertEquals(answer == engine.boardSuspects[i].traits[GameEngine.pickRow][GameEngine.pickCol - 1],
                    engine.boardSuspects[i].selected);
        }
        // The counter is x and two digits, with a zero pad below ten: 7 standing gives x07, 12
        // gives x12.
        assertEquals((standing < 10 ? "x0" : "x") + standing, new String(GameEngine.screen.leftDigits));
        Phone.press(Phone.FIRE);
        // A truthful answer leads back to your turn in mode 1 with noSelection set.
        Phone.answerCpu(true);
        assertEquals(1, Phone.waitForMode(1));
        assertTrue(GameEngine.noSelection);
    }

    @Test
    public void step4RightGuessWinsTheChallengeAndSavesItsClue() throws Exception {
        // Names the card at the target's place on your board. The answer is Yes, then FIRE leads
        // to mode 6 with one point.
        Phone.guess(Phone.placeOf(engine.targetSuspect));
        assertTrue(GameCanvas.cpuAnswer);
        Phone.press(Phone.FIRE);
        assertEquals(6, GameEngine.mode);
        assertEquals(1, engine.playerScore);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameEngine.mode);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameEngine.mode);
        assertTrue(GameEngine.challengeOver);
        // The record holds a UTF string, the same way Phone.saveClues writes it.
        assertEquals("1100", SaveStorage.readRecord("BD_QuienEsQuien").readUTF());
        // Yes on the prompt starts over: score 0 and the board counter back at x24.
        Phone.answerPrompt(true);
        assertEquals(0, engine.playerScore);
        assertEquals("x24", new String(GameEngine.screen.rightDigits));
    }

    @Test
    public void step5WrongGuessesCostTheTurnUntilTheCpuNamesYourCardAndWinsThoughYouDenyIt(){
        // Each pass names a wrong place: place 0, or place 1 when the target sits at place 0.
        Phone.answerCpu(true);
        // waitForMode(1, 6) returns whichever comes first: the loop goes on while your turn (mode
        // 1) comes back, and stops at 6.
        while (Phone.waitForMode(1, 6) == 1){
            Phone.guess(Phone.placeOf(engine.targetSuspect) == 0 ? 1 : 0);
            assertFalse(GameCanvas.cpuAnswer);
            Phone.press(Phone.FIRE);
            assertTrue(GameEngine.traitMode);
            Phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
            Phone.waitForMode(8);
            // The answer is false only when the CPU names a suspect, so each naming of your card
            // is denied. The asserts after the loop show the CPU still scores, with no card left
            // standing on its board.
            Phone.answerCpu(!GameEngine.suspectPicked);
        }
        assertEquals(1, engine.cpuScore);
        assertEquals(0, GameEngine.countActive(engine.boardSuspects));
        assertEquals(6, GameEngine.mode);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(7, GameEngine.mode);
    }

    @Test
    public void step6TheDenialIsNotHeldAgainstTheNextRoundsTruthfulAnswer(){
        // Yes starts the next round.
        Phone.answerPrompt(true);
        // your turn: ask about the age, then end the turn
        Phone.press(Phone.RIGHT, Phone.LEFT_SOFT, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE,
                Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
        Phone.answerCpu(true);
        // After a truthful answer about the age the game must return to mode 1; mode 13 would mean
        // the earlier denial was counted against this answer.
        assertEquals(1, Phone.waitForMode(1, 13));
    }

    @Test
    public void step7PauseMenuContinuesShowsHelpAndAsksBeforeTheMainMenu(){
        // paused while a question of the menu scrolls, the pause menu still draws
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Polls marqueeOffset for up to 500 × 20 ms, until the question has scrolled at least 10.
        for (int wait = 0; wait < 500 && GameCanvas.marqueeOffset < 10; wait++){
            GameEngine.sleepMillis(20);
        }
        assertTrue(GameCanvas.marqueeOffset >= 10);
        // RIGHT_SOFT pauses to state 16 while the marquee runs.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, GameEngine.state);
        // Paints the pause screen onto a 128×128 off-screen image; the test fails if that drawing
        // throws.
        GameEngine.screen.paint(Image.createImage(128, 128).getGraphics());
        // FIRE resumes to state 15. showNotify pauses again, and waitForState confirms state 16.
        Phone.press(Phone.FIRE);
        assertEquals(15, GameEngine.state);
        GameEngine.screen.showNotify();
        assertTrue(Phone.waitForState(16));
        // From the pause menu, DOWN and FIRE reach state 10, and RIGHT_SOFT comes back to 16; the
        // next DOWN and FIRE reach 32, and FIRE returns to 16.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(10, GameEngine.state);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, GameEngine.state);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(32, GameEngine.state);
        Phone.press(Phone.FIRE);
        assertEquals(16, GameEngine.state);
        // Option 3 asks first; DOWN and FIRE confirm and reach state 4, where Phone.start waits.
        Phone.select(3);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, GameEngine.state);
    }
}
