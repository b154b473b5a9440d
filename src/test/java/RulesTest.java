/*
 * Calls the engine's rule methods directly, after setting the static fields they read: pickRow,
 * pickCol counting from 1, playerAnswer, suspectPicked, chosenSuspect and the history. newRound
 * resets the engine before each test, so no test depends on another's leftovers. The two-suspects
 * tests fill history with codes; the first of them treats -42 as a No to trait [4][1].
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the rules of both games, on the engine of a started game that is held in a mode that reads no key but pause
public class RulesTest {
    static GameEngine engine;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        engine = GameCanvas.engine;
        Phone.startGame(1, 1);
        // Set only once the game has started, so the engine thread holds there for the rest of the
        // class.
        GameEngine.mode = 12;
    }

    @Before
    public void newRound(){
        // versusMode is cleared before resetGame, in the same order twoSuspectsRound uses to set
        // it. suspectPicked is cleared after the reset.
        GameEngine.versusMode = false;
        engine.resetGame();
        GameEngine.suspectPicked = false;
    }

    /**
     * Counts the cards still standing on the CPU's board whose trait at row and col equals trait;
     * col counts from 0 here.
     */
    static int standing(int row, int col, boolean trait){
        int count = 0;
        for (int i = 0; i < 24; i++){
            if (engine.boardSuspects[i].selected && engine.boardSuspects[i].traits[row][col] == trait){
                count++;
            }
        }
        return count;
    }

    @Test
    public void isAnswerWrongCatchesALieAboutATraitAndAboutANamedSuspect(){
        // pickCol 1 means trait [0][0], read from your secret card on mySuspects.
        GameEngine.pickRow = 0;
        GameEngine.pickCol = 1;
        boolean man = engine.mySuspects[engine.secretSuspect.id].traits[0][0];
        GameCanvas.playerAnswer = man;
        assertFalse(engine.isAnswerWrong());
        GameCanvas.playerAnswer = !man;
        assertTrue(engine.isAnswerWrong());
        // When a suspect is named, naming your own card makes Yes right and No wrong. Naming the
        // target card makes Yes wrong and No right.
        GameEngine.suspectPicked = true;
        GameEngine.chosenSuspect = engine.secretSuspect.id;
        assertTrue(engine.isAnswerWrong() != GameCanvas.playerAnswer);
        GameEngine.chosenSuspect = engine.targetSuspect.id;
        GameCanvas.playerAnswer = true;
        assertTrue(engine.isAnswerWrong());
        GameCanvas.playerAnswer = false;
        assertFalse(engine.isAnswerWrong());
    }

    @Test
    public void turnDownCardTurnsDownOneMisfitAtATimeAndStopsWhenAllFit(){
        // Each call with a Yes downs one standing card lacking trait [0][0] and returns true,
        // until all fit. With 11 such cards there are 13 true calls.
        GameEngine.pickRow = 0;
        GameEngine.pickCol = 1;
        GameCanvas.playerAnswer = true;
        int men = standing(0, 0, true);
        int fallen = 0;
        while (engine.turnDownCard()){
            fallen++;
        }
        assertEquals(24 - men, fallen);
        assertEquals(men, GameEngine.countActive(engine.boardSuspects));
        assertEquals(men, standing(0, 0, true));
        // With 11 standing the counter reads x11; with 7 it would read x07.
        assertEquals((men < 10 ? "x0" : "x") + men, new String(GameEngine.screen.leftDigits));

        // A No to a named standing card downs just that card, and the next call returns false. A
        // Yes to that card then downs every other card, one per call, down to 0.
        GameEngine.suspectPicked = true;
        GameCanvas.playerAnswer = false;
        GameEngine.chosenSuspect = (byte) firstStanding();
        assertTrue(engine.turnDownCard());
        assertFalse(engine.boardSuspects[GameEngine.chosenSuspect].selected);
        assertFalse(engine.turnDownCard());
        assertEquals(men - 1, GameEngine.countActive(engine.boardSuspects));
        GameCanvas.playerAnswer = true;
        while (engine.turnDownCard()){
        }
        assertEquals(0, GameEngine.countActive(engine.boardSuspects));
    }

    /**
     * Index of the first standing board card; it runs past the board if none stands, so callers
     * keep one standing.
     */
    static int firstStanding(){
        int i = 0;
        while (!engine.boardSuspects[i].selected){
            i++;
        }
        return i;
    }

    @Test
    public void pickQuestionAsksOnlyWhatSplitsTheStandingNeverTwiceAndNamesWhenFewRemain(){
        // Thirty picks on a full board must each ask a trait that 1 to 23 cards have, so every
        // answer splits the board.
        for (int i = 0; i < 30; i++){
            engine.pickQuestion();
            assertFalse(GameEngine.suspectPicked);
            int yes = standing(GameEngine.pickRow, GameEngine.pickCol - 1, true);
            assertTrue(yes > 0 && yes < 24);
        }
        GameCanvas.playerAnswer = true;
        // Once every misfit is down, the last question no longer splits the standing cards and
        // isDuplicateQuestion reports it.
        while (engine.turnDownCard()){
        }
        assertTrue(engine.isDuplicateQuestion());

        // With only place 5 standing, pickQuestion names a suspect instead, and chosenSuspect must
        // be 5.
        for (int i = 0; i < 24; i++){
            engine.boardSuspects[i].selected = i == 5;
        }
        engine.pickQuestion();
        assertTrue(GameEngine.suspectPicked);
        assertEquals(5, GameEngine.chosenSuspect);

        // This time cards 2 to 23 of your own board are downed; the CPU names a suspect, the id at
        // place 0 of its board.
        engine.resetGame();
        GameEngine.suspectPicked = false;
        for (int i = 2; i < 24; i++){
            engine.mySuspects[i].selected = false;
        }
        engine.pickQuestion();
        assertTrue(GameEngine.suspectPicked);
        assertEquals(engine.boardSuspects[0].id, GameEngine.chosenSuspect);
    }

    @Test
    public void handleScoresSetsTheClueOfEachChallengeAndSavesItOrEndsOnALossOrPlaysOn() throws Exception {
        // winsNeeded 1, 3 and 5 stand for challenges 0, 1 and 2. A score equal to it ends the
        // challenge and sets that clue, in mode 7 for the first two and mode 10 for the third,
        // which completes the set. pressedKey 5 is set before each direct call, as elsewhere in
        // this class.
        GameEngine.cluesFound = new boolean[3];
        GameEngine.allCluesFound = false;
        int[] wins = {1, 3, 5};
        for (int i = 0; i < 3; i++){
            engine.winsNeeded = (byte) wins[i];
            engine.playerScore = (byte) wins[i];
            GameCanvas.pressedKey = 5;
            engine.handleScores();
            assertTrue(GameEngine.challengeOver);
            assertTrue(GameEngine.cluesFound[i]);
            assertEquals(i == 2 ? 10 : 7, GameEngine.mode);
        }
        assertTrue(GameEngine.allCluesFound);
        // loadProgress rebuilds cluesFound from the record just saved.
        GameEngine.cluesFound = null;
        engine.loadProgress();
        assertArrayEquals(new boolean[]{true, true, true}, GameEngine.cluesFound);

        // With 2 against 3 and winsNeeded 3, the CPU's win ends the challenge in mode 7 and sets
        // no clue.
        GameEngine.cluesFound = new boolean[3];
        GameEngine.challengeOver = false;
        engine.playerScore = 2;
        engine.cpuScore = 3;
        engine.winsNeeded = 3;
        GameCanvas.pressedKey = 5;
        engine.handleScores();
        assertTrue(GameEngine.challengeOver);
        assertEquals(7, GameEngine.mode);
        assertArrayEquals(new boolean[3], GameEngine.cluesFound);

        // At 2 to 2 the challenge plays on in mode 46 and your card 0 stands again; mode goes back
        // to 12 to hold the engine.
        GameEngine.challengeOver = false;
        engine.cpuScore = 2;
        engine.playerWon = false;
        engine.mySuspects[0].selected = false;
        GameCanvas.pressedKey = 5;
        engine.handleScores();
        assertFalse(GameEngine.challengeOver);
        assertEquals(46, GameEngine.mode);
        assertTrue(engine.mySuspects[0].selected);
        GameEngine.mode = 12;

        // With no record, loadProgress gives three false clues.
        SaveStorage.deleteRecord("BD_QuienEsQuien");
        engine.loadProgress();
        assertArrayEquals(new boolean[3], GameEngine.cluesFound);
    }

    @Test
    public void countersCarryAcrossTheTens(){
        // Decrementing x20 borrows into the tens to give x19, and incrementing carries back to
        // x20.
        char[] counter = "x20".toCharArray();
        GameCanvas.decrementDigits(counter);
        assertEquals("x19", new String(counter));
        GameCanvas.incrementDigits(counter);
        assertEquals("x20", new String(counter));
    }

    // the two-suspects rules

    static void twoSuspectsRound(int... answers){
        // Answers go into history in order and historyCount holds the last index: two answers give
        // 1, none gives -1.
        GameEngine.versusMode = true;
        engine.resetGame();
        for (int i = 0; i < answers.length; i++){
            GameEngine.history[i] = (byte) answers[i];
        }
        GameEngine.historyCount = (byte) (answers.length - 1);
    }

    @Test
    public void turnDownCardWithTwoSuspectsRulesOutByTheNoAnswersOfTheHistory(){
        // With 31 and -42 in history, each call downs one standing card with trait [4][1], so the
        // number of calls equals the count taken before.
        twoSuspectsRound(31, -42);
        int glasses = standing(4, 1, true);
        int fallen = 0;
        while (engine.turnDownCard()){
            fallen++;
        }
        assertEquals(glasses, fallen);
        assertEquals(0, standing(4, 1, true));
    }

    @Test
    public void expandHistoryRulesOutTheRestOfAGroupOnceTwoOfItAreYes(){
        twoSuspectsRound(33, 37, 35);
        // After 33, 37 and 35 are all Yes, -31, -32, -34 and -36 are appended.
        engine.expandHistory();
        assertArrayEquals(new byte[]{33, 37, 35, -31, -32, -34, -36}, copyOfHistory());
        // A second expansion adds nothing, and adding 36 and 35 keeps the last index at 6.
        engine.expandHistory();
        GameEngine.addHistoryCode(36);
        GameEngine.addHistoryCode(35);
        assertEquals(6, GameEngine.historyCount);
        // Appending 71 stores -71 at index 7.
        GameEngine.addHistoryCode(71);
        assertEquals(-71, GameEngine.history[7]);

        // 37, 38, 11 and 12 close no group, so the last index stays 3.
        twoSuspectsRound(37, 38, 11, 12);
        engine.expandHistory();
        assertEquals(3, GameEngine.historyCount);

        // a colour and a length of hair, glasses and a hat, green and blue clothes, and two face traits: no group is closed
        twoSuspectsRound(33, 37, 42, 41, 83, 82, 91, 92);
        // Eight codes, none added: the last index stays 7.
        engine.expandHistory();
        assertEquals(7, GameEngine.historyCount);
    }

    @Test
    public void theAnswerWhenTheCpuNamesASuspectIsNotKeptAsATrait(){
        // A named-suspect question ends the turn here, with noticeTicks at 0 and the question
        // shown. Only the 33 already there stays in history, at index 0.
        twoSuspectsRound(33);
        GameEngine.pickRow = 3;
        GameEngine.pickCol = 3;
        GameEngine.suspectPicked = true;
        GameEngine.chosenSuspect = engine.targetSuspect.id;
        GameEngine.noticeTicks = 0;
        GameEngine.questionShown = true;
        GameCanvas.pressedKey = 5;
        engine.handleTurnTimer();
        assertEquals(0, GameEngine.historyCount);
    }

    /**
     * Copies history up to and including historyCount.
     */
    static byte[] copyOfHistory(){
        byte[] copy = new byte[GameEngine.historyCount + 1];
        System.arraycopy(GameEngine.history, 0, copy, 0, copy.length);
        return copy;
    }

    @Test
    public void isAnswerWrongWithTwoSuspectsTakesEitherCard(){
        twoSuspectsRound();
        GameEngine.pickRow = 0;
        GameEngine.pickCol = 1;
        // Walks pickCol, then pickRow, to a trait that your secret card lacks and extraSuspectA
        // has, wrapping pickCol to 1 past the row's length; it needs such a trait to exist.
        while (engine.mySuspects[engine.secretSuspect.id].traits[GameEngine.pickRow][GameEngine.pickCol - 1]
                || !engine.mySuspects[engine.extraSuspectA.id].traits[GameEngine.pickRow][GameEngine.pickCol - 1]){
            GameEngine.pickCol++;
            if (GameEngine.pickCol > engine.mySuspects[0].traits[GameEngine.pickRow].length){
                GameEngine.pickCol = 1;
                GameEngine.pickRow++;
            }
        }
        // With two suspects, a trait is a Yes if either of your cards has it, so Yes is right and
        // No is wrong.
        GameCanvas.playerAnswer = true;
        assertFalse(engine.isAnswerWrong());
        GameCanvas.playerAnswer = false;
        assertTrue(engine.isAnswerWrong());
        // extraSuspectA is one of your cards, so No to it is wrong, while No to the target card is
        // right.
        GameEngine.suspectPicked = true;
        GameEngine.chosenSuspect = engine.extraSuspectA.id;
        assertTrue(engine.isAnswerWrong());
        GameEngine.chosenSuspect = engine.targetSuspect.id;
        assertFalse(engine.isAnswerWrong());
    }

    @Test
    public void theFirstSuspectFoundIsLockedOnEachSideAndTheSecondWins(){
        // Three namings: the target card twice, then extraSuspectB. lockedSuspect keeps the
        // target's id throughout; the first two return to mode 1, and the third reaches mode 6
        // with one point.
        twoSuspectsRound();
        engine.playerScore = 0;
        GameEngine.suspectPicked = true;
        GameCanvas.cpuAnswer = true;
        for (int i = 0; i < 3; i++){
            engine.selectedIndex = (byte) Phone.placeOf(i < 2 ? engine.targetSuspect : engine.extraSuspectB);
            GameEngine.suspectMode = true;
            GameCanvas.pressedKey = 5;
            engine.handleAnswer();
            assertEquals(engine.targetSuspect.id, GameEngine.lockedSuspect);
            assertEquals(i < 2 ? 1 : 6, GameEngine.mode);
            GameEngine.mode = 12;
        }
        assertEquals(1, engine.playerScore);

        // On the CPU side a Yes for your secret card locks it in lockedSuspectB and downs one
        // card, leaving 23; the next call returns false.
        GameEngine.suspectPicked = true;
        GameCanvas.playerAnswer = true;
        GameEngine.chosenSuspect = engine.secretSuspect.id;
        assertTrue(engine.turnDownCard());
        assertEquals(engine.secretSuspect.id, GameEngine.lockedSuspectB);
        assertFalse(engine.turnDownCard());
        assertEquals(23, GameEngine.countActive(engine.boardSuspects));
        // A Yes for extraSuspectA downs every card left, while lockedSuspectB keeps the first id.
        GameEngine.chosenSuspect = engine.extraSuspectA.id;
        while (engine.turnDownCard()){
        }
        assertEquals(engine.secretSuspect.id, GameEngine.lockedSuspectB);
        assertEquals(0, GameEngine.countActive(engine.boardSuspects));
    }
}
