import java.util.Vector;

import org.microemu.app.Headless;

// Test helper: runs the game as the phone does, in MicroEmulator's Headless, and presses keys as a player would
public class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int FIRE = -5;
    public static final int RIGHT_SOFT = -7;

    // the states the engine went through since start
    public static final Vector statesSeen = new Vector();

    // starts GameMidlet and waits for the main menu
    public static void start() throws Exception {
        Thread watcher = new Thread(){
            public void run(){
                for (int i = 0; i < 3000 && GameEngine.state != 4; i++){
                    Byte state = new Byte(GameEngine.state);
                    if (!state.equals(statesSeen.isEmpty() ? null : statesSeen.lastElement())){
                        statesSeen.addElement(state);
                    }
                    GameEngine.sleepMillis(10);
                }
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
            for (int wait = 0; wait < 100 && GameCanvas.pressedKey != -1; wait++){
                GameEngine.sleepMillis(20);
            }
            GameEngine.sleepMillis(150);
        }
    }

    public static boolean waitForState(int state){
        for (int wait = 0; wait < 500 && GameEngine.state != state; wait++){
            GameEngine.sleepMillis(20);
        }
        return GameEngine.state == state;
    }

    // moves the cursor down to an option of the current list
    public static void moveTo(int option){
        for (int i = 0; i < 6 && GameEngine.option != option; i++){
            press(DOWN);
        }
    }

    public static void select(int option){
        moveTo(option);
        press(FIRE);
    }
}
