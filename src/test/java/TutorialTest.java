/*
 * Drives the emulated phone through both tutorials with Phone key presses and checks GameEngine's
 * static fields and the engine's suspect arrays. The phone starts once per class and nothing here
 * resets it, so both tests share one running game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// both tutorials, from the tutorial list through to the main menu
public class TutorialTest {
    static GameEngine engine;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        engine = GameCanvas.engine;
    }

    // fire on each text, checking the mode it shows
    static void readTexts(int... modes){
        // Waits for each listed mode in turn and fires once on it, so readTexts(15, 16, 17) takes
        // three presses; a wait that ends on another mode fails the assert.
        for (int i = 0; i < modes.length; i++){
            assertEquals(modes[i], Phone.waitForMode(modes[i]));
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void classicTutorialShowsItsStepsAndAnswersFromTheCpuCard(){
        Phone.select(1);
        Phone.select(1);
        Phone.select(1);
        readTexts(15, 16, 17);
        // Mode 19 is awaited without firing so the selection can be checked before readTexts(19)
        // fires past it.
        assertEquals(19, Phone.waitForMode(19));
        assertEquals(20, engine.selectedIndex);
        readTexts(19);
        Phone.press(Phone.FIRE);
        assertEquals("x23", new String(GameEngine.screen.rightDigits));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(23, Phone.waitForMode(23));
        assertEquals(3, GameEngine.sectionIndex);
        assertEquals(2, GameEngine.itemIndex);
        // a CPU card placed apart from its id on the CPU's board
        int place = 0;
        // Stops at the first place whose trait [3][2] differs from the same trait of mySuspects at
        // that card's id.
        while (engine.boardSuspects[place].traits[3][2] == engine.mySuspects[engine.boardSuspects[place].id].traits[3][2]){
            place++;
        }
        engine.targetSuspect = engine.boardSuspects[place];
        Phone.press(Phone.FIRE);
        assertEquals(5, GameEngine.mode);
        // Because those two values differ, a match shows the answer came from mySuspects at the
        // target's id rather than from the board card.
        assertEquals(engine.mySuspects[engine.targetSuspect.id].traits[3][2], GameCanvas.cpuAnswer);
        readTexts(5, 28);
        assertEquals(51, GameEngine.mode);
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT);
        readTexts(7, 24, 25, 26);
        Phone.answerCpu(true);
        readTexts(27, 29, 30);
        assertEquals(4, GameEngine.state);
    }

    @Test
    public void twoSuspectsTutorialOnceUnlockedRunsToTheMainMenu() throws Exception {
        Phone.saveClues("1111");
        Phone.select(1);
        Phone.select(1);
        Phone.select(2);
        readTexts(32, 33, 34, 35, 36);
        Phone.press(Phone.LEFT_SOFT);
        readTexts(38, 39);
        assertEquals(2, Phone.waitForMode(2));
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        readTexts(40);
        assertEquals(5, GameEngine.mode);
        // The CPU answers true when either hidden card, the target or extraSuspectB, has trait
        // [0][0].
        assertEquals(engine.mySuspects[engine.targetSuspect.id].traits[0][0] || engine.mySuspects[engine.extraSuspectB.id].traits[0][0],
                GameCanvas.cpuAnswer);
        readTexts(5, 28);
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT);
        readTexts(7, 41, 42, 43, 44, 45);
        assertEquals(4, GameEngine.state);
    }
}
