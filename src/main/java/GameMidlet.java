import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the start: the phone creates it and calls startApp
public class GameMidlet extends MIDlet {
    private GameEngine engine;

    protected void startApp(){
        if (engine != null){
            return;
        }
        engine = new GameEngine(this);
        // full screen: the soft keys reach keyPressed on every phone
        GameEngine.screen.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(GameEngine.screen);
        engine.start();
    }

    protected void pauseApp(){
    }

    protected void destroyApp(boolean unconditional){
        GameEngine.running = false;
    }
}
