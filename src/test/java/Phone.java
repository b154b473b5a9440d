import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.microemu.app.Headless;

// Test helper: runs the game as the phone does, in MicroEmulator's Headless, and presses keys as a player would
public class Phone {
    /**
     * Negative codes are the arrow, fire and soft keys as the canvas receives them.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    /**
     * The character code of '0'.
     */
    public static final int ZERO = 48;

    // the states the engine went through since start
    public static final Vector statesSeen = new Vector();

    // starts GameMidlet and waits for the main menu
    public static void start() throws Exception {
        // Started before Headless.main so the first states are seen. It polls every 10 ms for up
        // to 30 s and stops at state 4.
        Thread watcher = new Thread(){
            public void run(){
                for (int i = 0; i < 3000 && GameEngine.state != 4; i++){
                    Byte state = new Byte(GameEngine.state);
                    // lastElement throws on an empty Vector, hence the check. The first state
                    // always goes in, and a repeat of the last is skipped.
                    if (!state.equals(statesSeen.isEmpty() ? null : statesSeen.lastElement())){
                        statesSeen.addElement(state);
                    }
                    GameEngine.sleepMillis(10);
                }
                // Ends the list with the state it stopped at, which is 4 unless the 30 s ran out.
                statesSeen.addElement(new Byte(GameEngine.state));
            }
        };
        watcher.start();
        Headless.main(new String[]{"--appclassloader", "system", "GameMidlet"});
        watcher.join();
        waitForState(4);
    }

    // presses each key and waits for the engine to take it
    public static void press(int... keys){
        for (int i = 0; i < keys.length; i++){
            GameEngine.screen.keyPressed(keys[i]);
            // The engine sets pressedKey back to -1 when it takes the key. After 2 s this carries
            // on regardless.
            for (int wait = 0; wait < 100 && GameCanvas.pressedKey != -1; wait++){
                GameEngine.sleepMillis(20);
            }
            // Gives the key's effects time to show before the next key or check.
            GameEngine.sleepMillis(150);
        }
    }

    public static boolean waitForState(int state){
        // Up to 10 s. The result tells whether the state came.
        for (int wait = 0; wait < 500 && GameEngine.state != state; wait++){
            GameEngine.sleepMillis(20);
        }
        return GameEngine.state == state;
    }

    // moves the cursor down to an option of the current list
    public static void moveTo(int option){
        // At most six downs, enough to go round a wrapping list. If the option is never met, the
        // cursor stays wherever the last press left it.
        for (int i = 0; i < 6 && GameEngine.option != option; i++){
            press(DOWN);
        }
    }

    public static void select(int option){
        moveTo(option);
        press(FIRE);
    }

    // from the main menu: Play, Games, a game of the list, a challenge; waits for your card
    public static void startGame(int game, int challenge){
        select(1);
        select(2);
        select(game);
        select(challenge);
        waitForMode(46);
    }

    // saves the clues in the record store and reads them as the start-up does
    public static void saveClues(String record) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(record);
        SaveStorage.writeRecord("BD_QuienEsQuien", bytes);
        GameEngine.screen.loadAll(new byte[]{98});
    }

    // answers a No/Yes prompt of the game
    public static void answerPrompt(boolean yes){
        // Only moves when the shown choice differs, since right gives Yes and left gives No.
        if (GameEngine.promptYes != yes){
            press(yes ? RIGHT : LEFT);
        }
        press(FIRE);
    }

    // waits in a game for one of the modes, and tells which came
    public static int waitForMode(int... modes){
        for (int wait = 0; wait < 1500; wait++){
            for (int i = 0; i < modes.length; i++){
                // A mode counts only while the state is 15, so a pause or a prompt does not end
                // the wait early.
                if (GameEngine.state == 15 && GameEngine.mode == modes[i]){
                    return modes[i];
                }
            }
            GameEngine.sleepMillis(20);
        }
        return -1;
    }

    // moves the board cursor to a suspect's place
    public static void moveCursor(int index){
        GameEngine engine = GameCanvas.engine;
        // Row first, six places to a row, then along the row, so any place can be reached from any
        // other.
        while (engine.selectedIndex / 6 != index / 6){
            press(engine.selectedIndex / 6 < index / 6 ? DOWN : UP);
        }
        while (engine.selectedIndex != index){
            press(engine.selectedIndex < index ? RIGHT : LEFT);
        }
    }

    // names the suspect at a place, from the board with no question asked yet; ends with the answer shown
    public static void guess(int index){
        press(LEFT_SOFT, DOWN, FIRE, RIGHT, FIRE);
        moveCursor(index);
        press(LEFT_SOFT, RIGHT, FIRE);
    }

    // the place of a suspect on your board
    public static int placeOf(Piece card){
        int place = 0;
        // The card must be on your board, or the index runs past its end.
        while (GameCanvas.engine.mySuspects[place].id != card.id){
            place++;
        }
        return place;
    }

    // the true answer to the CPU's question about your card
    public static boolean truth(){
        GameEngine engine = GameCanvas.engine;
        // In the two-suspects game, either of your two cards makes the answer Yes.
        boolean second = GameEngine.versusMode;
        if (GameEngine.suspectPicked){
            return engine.secretSuspect.id == GameEngine.chosenSuspect || second && engine.extraSuspectA.id == GameEngine.chosenSuspect;
        }
        return engine.mySuspects[engine.secretSuspect.id].traits[GameEngine.pickRow][GameEngine.pickCol - 1]
                || second && engine.mySuspects[engine.extraSuspectA.id].traits[GameEngine.pickRow][GameEngine.pickCol - 1];
    }

    // waits for the CPU's question and answers it with left/right and fire
    public static void answerCpu(boolean truthful){
        waitForMode(8);
        press(ZERO);
        // Zero shows the answer choice. The wanted answer is the truth when truthful and its
        // opposite otherwise, and right flips a choice that differs.
        if (GameCanvas.playerAnswer != (truth() == truthful)){
            press(RIGHT);
        }
        press(FIRE);
    }
}
