/*
 * Plays the two-suspects game on the emulated phone in steps forced into name order, because step2
 * starts from the screen and the lockedSuspect value that step1 leaves. The phone starts and the
 * clues are saved once, before both steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the two-suspects game, unlocked by a record store that holds the three clues; each step goes on from the one before
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest {
    static GameEngine engine;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        engine = GameCanvas.engine;
        Phone.saveClues("1111");
    }

    @Test
    public void step1BothCpuCardsMustBeFoundAndYourAnswersAreKept(){
        Phone.startGame(2, 1);
        assertTrue(GameEngine.versusMode);
        assertEquals("Is one of them a man?;Man", GameEngine.screen.menuOptions[0][1]);
        Phone.press(Phone.RIGHT, Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(5, GameEngine.mode);
        assertEquals(engine.mySuspects[engine.targetSuspect.id].traits[0][0] || engine.mySuspects[engine.extraSuspectB.id].traits[0][0],
                GameCanvas.cpuAnswer);
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
        Phone.answerCpu(true);
        assertEquals(1, Phone.waitForMode(1));
        assertEquals(0, GameEngine.historyCount);
        // History entries encode a pick as row*10+col, signed by the answer: row 2, col 3 is
        // stored as 23 when Phone.truth() holds and -23 otherwise.
        assertEquals((Phone.truth() ? 1 : -1) * (GameEngine.pickRow * 10 + GameEngine.pickCol), GameEngine.history[0]);

        Phone.guess(Phone.placeOf(engine.targetSuspect));
        Phone.press(Phone.FIRE);
        assertEquals(1, GameEngine.mode);
        // Finding only the first card keeps mode 1 and locks its id.
        assertEquals(engine.targetSuspect.id, GameEngine.lockedSuspect);
        // Gives the canvas a second to redraw before its back buffer is sampled.
        GameEngine.sleepMillis(1000);
        GameCanvas screen = GameEngine.screen;
        // Left edge of the selected card: offsetX when it is the first visible card, else one card
        // width plus a second offsetX, e.g. 4 or 38 with offsetX 4 and width 30.
        int x = GameCanvas.offsetX + (engine.selectedIndex == engine.firstVisible ? 0 : screen.cardFront.getWidth() + GameCanvas.offsetX);
        int[] mark = new int[1];
        int[] drawn = new int[1];
        screen.hitImage.getRGB(mark, 0, 1, 2, 2, 1, 1);
        // The pixel at (2,2) inside that card, below the banner, must equal pixel (2,2) of
        // hitImage.
        GameCanvas.backBuffer.getRGB(drawn, 0, 1, x + 2, screen.bannerImage.getHeight() + GameCanvas.offsetY + 2, 1, 1);
        assertEquals(mark[0], drawn[0]);

        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
        Phone.answerCpu(true);
        assertEquals(1, Phone.waitForMode(1));
        Phone.guess(Phone.placeOf(engine.extraSuspectB));
        Phone.press(Phone.FIRE);
        assertEquals(6, GameEngine.mode);
        assertEquals(1, engine.playerScore);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(7, GameEngine.mode);
    }

    @Test
    public void step2LeftAtPlayAgainByThePauseMenuTheNextClassicGameStartsClean(){
        Phone.press(Phone.RIGHT_SOFT);
        Phone.select(3);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(4, GameEngine.state);
        // Read before startGame so it holds the card found in step1.
        byte found = GameEngine.lockedSuspect;
        Phone.startGame(1, 1);
        Phone.press(Phone.RIGHT);
        int place = 0;
        while (engine.mySuspects[place].id != found){
            place++;
        }
        Phone.moveCursor(place);
        // Paints into a throwaway 128x128 image with the cursor on that card; the call must not
        // throw.
        GameEngine.screen.paint(Image.createImage(128, 128).getGraphics());
        // ask about the gender, then No to ending the turn goes back to the board
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.answerPrompt(false);
        assertEquals(15, GameEngine.state);
        assertEquals(1, GameEngine.mode);
    }
}
