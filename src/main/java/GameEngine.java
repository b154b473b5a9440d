/*
 * Runs the game on its own thread and drives two nested state machines. `state` chooses the
 * screen-level flow: splash loading, title, main, mode and challenge menus, help pages, confirm
 * prompts, and in-game. While `state` is 15, `mode` chooses the current step of a round. Each tick
 * run() calls updateState() and then repaints GameCanvas, and input arrives through
 * GameCanvas.consumeKey or through keys the demo steps write into GameCanvas.pressedKey. A round
 * uses two 24-piece grids, mySuspects for the player and boardSuspects for the CPU, with hidden
 * pieces drawn by resetGame(), while pickQuestion(), isAnswerWrong() and turnDownCard() play the
 * CPU's turn. Cleared challenges persist through SaveStorage as a four-character string.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public class GameEngine implements Runnable {
    /**
     * Shared canvas built in the constructor; it is static so the static helpers below can reset
     * its scroll offsets and card animation without an engine reference.
     */
    public static GameCanvas screen;
    public static GameMidlet midlet;
    /**
     * Top-level screen state that updateState() switches on; start() sets it to 0 so the first
     * tick begins resource loading.
     */
    public static byte state;
    /**
     * 1-based highlighted entry of the current menu; moveOption() and moveOptionWrapped() keep it
     * within 1..count, and most transitions put it back to 1.
     */
    public static byte option;
    /**
     * State that the help page (state 10) returns to when it is closed, so the same page serves
     * the main menu and the pause menu.
     */
    public static byte returnState;
    /**
     * State resumed from the confirm prompt in state 32 when its first option is chosen.
     */
    public static byte pendingState;

    /**
     * Demo steps (modes 47 to 50) count ticks here and inject one key every 12 ticks; phase
     * indexes the step of the demo's key script.
     */
    public static byte frameCounter = 0;
    public static byte phase = 0;

    public static boolean tutorialMode;
    /**
     * Step of the current round, dispatched by updateMode() only while state is 15.
     */
    public static byte mode;
    /**
     * openBoard() sets these three together; noSelection is true exactly when the other two are
     * false, and handleBoard() uses them to decide whether a confirm key opens the question menu
     * or the turn prompt.
     */
    public static boolean noSelection; //no hay selecion
    public static boolean suspectMode; //modo nombre
    public static boolean traitMode; //modo atributo

    /**
     * Three-level question menu: menuCursor is the top level, sectionIndex a section and itemIndex
     * an item, with -1 marking a level that is not open; moveMenuCursor() moves whichever is the
     * deepest open level.
     */
    public static byte menuCursor;
    public static byte sectionIndex;
    public static byte itemIndex;
    /**
     * Yes/no choice of the mode-7 prompt, flipped by key codes 4 and 6 and set to false each time
     * openTurnMenu() runs.
     */
    public static boolean promptYes;
    /**
     * Set by startTimedNotice(); while true, handleTurnTimer() waits for the player's answer
     * instead of turning cards down.
     */
    public static boolean questionShown;
    /**
     * CPU's trait question: pickRow is a menu section and pickCol a 1-based item, so the trait
     * index is pickCol - 1; versus history stores them as pickRow * 10 + pickCol.
     */
    public static byte pickRow;
    public static byte pickCol;
    /**
     * Index of the CPU's named suspect, set by pickQuestion() when it picks a suspect rather than
     * a trait.
     */
    public static byte chosenSuspect; //sospechoso elegido

    /**
     * True while the CPU's current question names a single suspect; endRound() and returnToBoard()
     * clear it.
     */
    public static boolean suspectPicked;

    /**
     * Digits appended by appendAnswerCode() while the pause menu (state 16) is open; it is cleared
     * each time that menu opens.
     */
    public static String answerCode;

    private Thread gameThread;
    public static boolean running;
    /**
     * Written as the first character of the saved progress string and read back by loadProgress().
     */
    public static byte saveVersion = 1;
    public static boolean versusMode; //modo dos sospechosos
    /**
     * One flag per challenge length, in the order 1, 3 and 5 wins, set by handleScores() and
     * persisted by saveProgress().
     */
    public static boolean[] cluesFound;
    public static boolean allCluesFound;
    /**
     * Player's 24-cell grid; position is the cursor index while id is shuffled by resetGame(), and
     * trait lookups such as mySuspects[targetSuspect.id] index it by id.
     */
    public Piece[] mySuspects;
    /**
     * CPU's 24-cell grid, whose selected flags turnDownCard() clears one per call.
     */
    public Piece[] boardSuspects;
    /**
     * secretSuspect is drawn from mySuspects and is what the CPU asks about; targetSuspect is
     * drawn from boardSuspects and answers the player's questions. The two extras play the same
     * roles in versus mode.
     */
    public Piece secretSuspect;
    public Piece extraSuspectA;
    public Piece targetSuspect;
    public Piece extraSuspectB;
    public Random random;
    /**
     * Cursor index 0..23 on a 6-wide grid; firstVisible is the first index of the two-cell window
     * that isCursorInView() tests.
     */
    public byte selectedIndex;
    public byte firstVisible;
    /**
     * Whether the player's card is shown; every change elsewhere also sets cardBounceY to 60,
     * which restarts the canvas's card animation.
     */
    public static boolean showCard;
    /**
     * Round wins needed to clear the challenge: 1, 3 or 5, set from the challenge-length menu.
     */
    public byte winsNeeded;
    public byte cpuScore;
    public byte playerScore;
    /**
     * Winner of the last round; when the player won, the next round opens with the CPU's question
     * instead of the intro.
     */
    public boolean playerWon;
    /**
     * Set when isAnswerWrong() overrode the player's answer; once the cards are down it routes to
     * mode 13 instead of back to the board.
     */
    public static boolean wrongAnswer;
    /**
     * Ticks skipped between two card flips; handleTurnTimer() reloads it to 5, so a card goes down
     * every sixth tick.
     */
    public static byte delayTicks;
    /**
     * Versus record of the CPU's trait questions as signed codes row * 10 + col, negative for a
     * "no"; historyCount indexes the last entry and is -1 when empty.
     */
    public static byte[] history;
    public static byte historyCount;
    /**
     * Versus locks for a suspect that got a first "yes": lockedFlag and lockedSuspectB hold it for
     * the CPU's guesses in turnDownCard(), lockFlag and lockedSuspect hold it for the player's
     * guesses in handleAnswer().
     */
    public static boolean lockedFlag;
    public static byte lockedSuspectB;
    public static boolean lockFlag;
    public static byte lockedSuspect;
    /**
     * True while the turn prompt asks whether the player wants to name a suspect.
     */
    public static boolean guessPrompt;
    /**
     * True while the turn prompt asks whether to play the challenge again.
     */
    public static boolean challengeOver;
    public static byte waitCounter = 0;
    /**
     * startTimedNotice() sets it to 30 ticks, about three seconds at the 100 ms tick, and any
     * pending key cuts it to zero.
     */
    public static byte noticeTicks; //Variable que mantiene tic tac cuando se elige afirmativo o negativo
    public boolean pausePending = false;

    /**
     * Builds the canvas around this engine and prepares the loop thread; the thread does not run
     * until start().
     */
    public GameEngine(GameMidlet midlet){
        GameEngine.midlet = midlet;
        random = new Random();
        screen = new GameCanvas(this);
        gameThread = new Thread(this);
    }
    /**
     * State 0 and option 1 must be set before the thread starts, because the first tick reads
     * them.
     */
    public final void start(){
        state = 0;
        option = 1;
        running = true;
        gameThread.start();
    }

    /**
     * Each pass updates, repaints and waits for the paint to finish, then sleeps the rest of a 100
     * ms tick. For example, a pass that took 30 ms sleeps 70 ms, and one that took 100 ms or more
     * sleeps only 5 ms. Setting running to false (state 12) ends the loop and closes the midlet.
     */
    public void run(){
        long startTime = 0L;
        long sleepTime = 0L;
        while (running){
            startTime = System.currentTimeMillis();
            updateState();
            screen.repaint();
            screen.serviceRepaints();
            if ((sleepTime = System.currentTimeMillis()) - startTime < 100L){
                sleepMillis(100 - (int)(sleepTime - startTime));
                continue;
            }
            sleepMillis(5);
        }
        midlet.notifyDestroyed();
    }
    /**
     * An interrupted sleep just ends early; the loop carries on as normal.
     */
    public static void sleepMillis(int millis){
        try{
            Thread.sleep(millis);
            return;
        }
        catch (InterruptedException interruptedException){
            return;
        }
    }
    /**
     * One tick of screen-level logic. Menu states read a confirm key, reset the wrap cache and
     * scroll offset, and set option back to 1 so the next menu starts at its first entry.
     */
    public final void updateState(){
        long startTime;
        long elapsed;
        switch (state){
            // Loads one group and switches to state 1, so run() repaints once before the longer
            // loading in state 1 starts.
            case 0:{
                screen.loadAll(new byte[]{99});
                state = 1;
                break;
            }
            case 1:{
                // Loads and unloads groups, then holds the splash for at least 2.7 s: if loading
                // took 900 ms, it sleeps 1800 ms more. These sleeps block the loop thread, so
                // nothing repaints meanwhile.
                sleepMillis(100);
                startTime = System.currentTimeMillis();
                screen.loadAll(new byte[]{19});
                screen.unloadAll(new byte[]{});
                screen.loadAll(new byte[]{98});
                if ((elapsed = System.currentTimeMillis() - startTime) < 2700L){
                    sleepMillis((int)(2700L - elapsed));
                }
                System.gc();
                sleepMillis(200);
                state = 31;
                break;
            }
            // Main menu with four entries; entry 2 opens help with returnState 4, entry 3 opens
            // state 11, and entry 4 asks for exit confirmation in state 33. tutorialMode and
            // versusMode are cleared on every choice.
            case 4: {
                moveOption(4);
                if (GameCanvas.consumeKey(5, true)) {
                    GameCanvas.resetWrapCache();
                    tutorialMode = false;
                    versusMode = false;
                    switch (option) {
                        case 1:
                            state = 6;
                            break;
                        case 2:
                            returnState = 4;
                            state = 10;
                            screen.textScroll = 0;
                            break;
                        case 3:
                            state = 11;
                            screen.textScroll = 0;
                            break;
                        case 4:
                            screen.setMessage(screen.gamePromptTexts[0]);
                            state = 33;
                            break;
                    }
                    option = 1;
                    screen.resetScrollOffset();
                }
                break;
            }
            // Menu with three entries reachable through moveOption(3): tutorial menu, challenge
            // menu, or back to the main menu.
            case 6:
                moveOption(3);
                if (GameCanvas.consumeKey(5, true)){
                    GameCanvas.resetWrapCache();
                    switch (option){
                        case 1:{
                            state = 23;
                            break;
                        }
                        case 2:{
                            state = 24;
                            break;
                        }
                        case 3:
                        case 4:{
                            state = 4;
                            break;
                        }
                    }
                    option = 1;
                    screen.resetScrollOffset();
                }
                break;
            // Help page: up and down scroll the text and key code 13 returns to returnState with
            // option 2, so the caller's help entry stays highlighted.
            case 10:
                moveCursorVertical();
                if (GameCanvas.consumeKey(13, true)){
                    GameCanvas.resetWrapCache();
                    state = returnState;
                    option = 2;
                    if (state == 4){
                        option = 2;
                    }
                    screen.resetScrollOffset();
                }
                break;
            // Closing this page returns to the main menu with option 3, the entry that opened it.
            case 11:
                moveCursorVertical();
                if (GameCanvas.consumeKey(13, true)){
                    GameCanvas.resetWrapCache();
                    state = 4;
                    option = 3;
                    screen.resetScrollOffset();
                }
                break;
            // Ends the run() loop at its next check, after which run() calls notifyDestroyed().
            case 12:
                running = false;
                break;
            // In a round: key code 13 opens the pause menu in the same way as openPauseMenu(), and
            // updateMode() still runs on that tick.
            case 15:
                if (GameCanvas.consumeKey(13, true)){
                    GameCanvas.resetWrapCache();
                    state = 16;
                    option = 1;
                    answerCode = "";
                    screen.resetScrollOffset();
                }
                updateMode();
                break;
            // Pause menu: 1 resumes the round, 2 opens help returning here, and 3 asks to quit
            // with pendingState 16, so declining returns to this menu. redrawBoard asks the canvas
            // to repaint the board when the round resumes.
            case 16:
                moveOption(3);
                appendAnswerCode();
                if (GameCanvas.consumeKey(5, true)) {
                    GameCanvas.resetWrapCache();
                    if (answerCode.compareTo("") == 0) {
                        cluesFound[0] = true;
                        cluesFound[1] = true;
                        cluesFound[2] = true;
                        saveProgress();
                    }
                    switch (option) {
                        case 1:
                            state = 15;
                            break;
                        case 2:
                            returnState = 16;
                            state = 10;
                            screen.textScroll = 0;
                            GameCanvas.redrawBoard = true;
                            break;
                        case 3:
                            screen.setMessage(screen.titlePromptTexts[0]);
                            pendingState = 16;
                            state = 32;
                            GameCanvas.redrawBoard = true;
                            break;
                    }
                    option = 1;
                    screen.resetScrollOffset();
                }
                break;
            // Tutorial menu; moveOptionWrapped(3, 2) skips entry 2 until all clues are found.
            // Entry 1 starts the single tutorial at mode 15 and entry 2 starts the versus tutorial
            // at mode 32. pressedKey is cleared so the confirm key is not seen by the round's
            // first tick.
            case 23:
                moveOptionWrapped(3, 2);
                if (GameCanvas.consumeKey(5, true)){
                    GameCanvas.resetWrapCache();
                    switch (option){
                        case 1:{
                            loadGameResources(false);
                            state = 15;
                            openBoard(false, false);
                            mode = 15;
                            screen.textScroll = 0;
                            tutorialMode = true;
                            GameCanvas.pressedKey = -1;
                            break;
                        }
                        case 2:{
                            versusMode = true;
                            loadGameResources(true);
                            state = 15;
                            openBoard(false, false);
                            mode = 32;
                            screen.textScroll = 0;
                            tutorialMode = true;
                            GameCanvas.pressedKey = -1;
                            break;
                        }
                        case 3:{
                            state = 6;
                            break;
                        }
                    }
                    option = 1;
                    screen.resetScrollOffset();
                }
                break;
            // Challenge menu with the same lock on entry 2; it sets versusMode before moving to
            // the length menu, state 28 or 29.
            case 24:
                moveOptionWrapped(3, 2);
                if (GameCanvas.consumeKey(5, true)){
                    GameCanvas.resetWrapCache();
                    switch (option){
                        case 1:{
                            state = 28;
                            versusMode = false;
                            break;
                        }
                        case 2:{
                            state = 29;
                            versusMode = true;
                            break;
                        }
                        case 3:{
                            state = 6;
                            break;
                        }
                    }
                    option = 1;
                    screen.resetScrollOffset();
                }
                break;
            // Title screen: leaves on the confirm key or after 25 ticks, about 2.5 s, whichever
            // comes first.
            case 26:
                waitCounter++;
                if (GameCanvas.consumeKey(5, true) || waitCounter > 24) {
                    GameCanvas.resetWrapCache();
                    screen.titleSlide = 32;
                    screen.resetScrollOffset();
                    state = 4;
                }
                break;
            // Challenge length: entry 1 needs 1 win, entry 2 needs 3, and entry 3 needs 5. Entry 4
            // goes back to the challenge menu and clears versusMode. A new challenge opens with
            // the round intro (mode 46).
            case 28:
            case 29:
                moveOption(4);
                if (GameCanvas.consumeKey(5, true)) {
                    GameCanvas.resetWrapCache();
                    if (option < 4) {
                        winsNeeded = option;
                        if (option == 2) {
                            winsNeeded = 3;
                        } else if (option == 3) {
                            winsNeeded = 5;
                        }
                        loadGameResources(versusMode);
                        state = 15;
                        startRound();
                        GameCanvas.pressedKey = -1;
                    } else {
                        state = 24;
                        versusMode = false;
                    }
                    option = 1;
                    screen.resetScrollOffset();
                }
                break;
            // Loads the menu groups, unloads the splash groups and moves to the title screen, with
            // the same 2.7 s minimum as state 1. The final pressedKey reset drops any key pressed
            // during loading.
            case 31:{
                sleepMillis(100);
                startTime = System.currentTimeMillis();
                screen.loadAll(new byte[]{14, 4, 96, 3, 5, 9});
                screen.unloadAll(new byte[]{99, 19});
                screen.loadAll(new byte[]{97, 1, 2, 13});
                GameCanvas.resetWrapCache();
                option = 1;
                state = 26;
                GameCanvas.resetWrapCache();
                saveVersion = 1;
                screen.loadAll(new byte[]{95});
                GameCanvas.resetWrapCache();
                option = 1;
                state = 26;
                screen.resetScrollOffset();
                if ((elapsed = System.currentTimeMillis() - startTime) < 2700L){
                    sleepMillis((int)(2700L - elapsed));
                }
                GameCanvas.resetWrapCache();
                System.gc();
                sleepMillis(200);
                GameCanvas.pressedKey = -1;
                break;
            }
            // Yes/no prompt: entry 2 swaps back to menu resources and goes to the main menu; the
            // early return skips the scroll reset. Entry 1 resumes pendingState.
            case 32:
                moveOption(2);
                if (GameCanvas.consumeKey(5, true)){
                    GameCanvas.resetWrapCache();
                    if (option == 2){
                        option = 1;
                        loadMenuResources();
                        state = 4;
                        return;
                    }
                    state = pendingState;
                    screen.resetScrollOffset();
                }
                break;
            // Exit prompt: entry 2 moves to state 12, which stops the loop on the next tick; entry
            // 1 returns to the main menu.
            case 33:
                moveOption(2);
                if (GameCanvas.consumeKey(5, true)){
                    GameCanvas.resetWrapCache();
                    if (option == 2){
                        state = 12;
                        return;
                    }
                    state = 4;
                }
                break;
        }
    }

    /**
     * Key code 8 moves down and 2 moves up, wrapping at both ends. With 4 entries, 4 goes to 1 on
     * the way down and 1 goes to 4 on the way up. At most one move happens per call.
     */
    public static void moveOption(int optionCount){
        if (GameCanvas.consumeKey(8, true)){
            option = (byte)(option + 1);
            if (option <= optionCount){
                return;
            }
            option = 1;
            return;
        }
        if (GameCanvas.consumeKey(2, true)){
            option = (byte)(option - 1);
            if (option >= 1){
                return;
            }
            option = (byte)optionCount;
        }
    }

    // skips the locked option until all clues are found
    public static void moveOptionWrapped(int optionCount, int wrappedOption){
        // With 3 entries and entry 2 locked, moving down from 1 lands on 2 and steps on to 3, and
        // moving up from 3 lands on 2 and steps on to 1. Once allCluesFound is true, this behaves
        // like moveOption().
        if (GameCanvas.consumeKey(8, true)){
            option = (byte)(option + 1);
            if (option > optionCount){
                option = 1;
            }
            if (option != wrappedOption || allCluesFound){
                return;
            }
            option = (byte)(option + 1);
            if (option <= optionCount){
                return;
            }
            option = 1;
            return;
        }
        if (GameCanvas.consumeKey(2, true)){
            option = (byte)(option - 1);
            if (option < 1){
                option = (byte)optionCount;
            }
            if (option != wrappedOption || allCluesFound){
                return;
            }
            option = (byte)(option - 1);
            if (option >= 1){
                return;
            }
            option = (byte)optionCount;
        }
    }

    /**
     * Only key codes 1 and 3 add digits, at most one per tick, and key code 1 is checked first.
     */
    public static void appendAnswerCode(){
        if (GameCanvas.consumeKey(1, true)){
            answerCode = answerCode + "1";
            return;
        }
        if (GameCanvas.consumeKey(3, true)){
            answerCode = answerCode + "3";
        }
    }

    /**
     * Dispatches the current round step. The modes that only call moveCursorVertical() and wait
     * for the confirm key are text pages of the two tutorials. Each page resets textScroll so the
     * next page starts at the top.
     */
    public final void updateMode(){
        switch (mode){
            case 1: {
                handleBoard();
                return;
            }
            case 2:{
                moveMenuCursor();
                return;
            }
            case 3:{
                answerQuestion();
                return;
            }
            case 4:{
                handleCpuQuestion();
                return;
            }
            case 5:{
                handleAnswer();
                return;
            }
            case 6:{
                handleResult();
                return;
            }
            case 7:{
                handleAnswerMenu();
                return;
            }
            case 8:{
                handleTurnTimer();
                return;
            }
            case 9:{
                handleScores();
                return;
            }
            // Shown after the last challenge is cleared; confirming opens the play-again prompt
            // with challengeOver set.
            case 10:{
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    challengeOver = true;
                    mode = 7;
                    return;
                }
                break;
            }
            // Notice after the player's answer was overridden: the card can still be toggled, and
            // confirming clears wrongAnswer and starts another CPU question.
            case 13:{
                toggleCard();
                if (GameCanvas.consumeKey(5, true)) {
                    rejectGuess();
                    return;
                }
                break;
            }
            case 14:{
                if (GameCanvas.consumeKey(5, true)) {
                    acceptGuess();
                    return;
                }
                break;
            }
            case 15: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 16;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 16: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 17;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 17: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 47;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // Tutorial page that leads to the board step in mode 21, where the player can move the
            // cursor and mark cards.
            case 19: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 21;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // Tutorial board: key code 12 opens the question menu at its top level in demo mode
            // 48, with both deeper levels closed.
            case 21: {
                moveBoardCursor();
                if (GameCanvas.consumeKey(12, true)) {
                    mode = 48;
                    menuCursor = 0;
                    sectionIndex = -1;
                    itemIndex = -1;
                    screen.resetScrollOffset();
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // Single tutorial answer page: computes the CPU's reply just as answerQuestion() does
            // outside the tutorial, then moves to mode 5.
            case 23: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    screen.textScroll = 0;
                    if (suspectMode){
                        GameCanvas.cpuAnswer = targetSuspect.id == mySuspects[selectedIndex].id;
                    } else{
                        GameCanvas.cpuAnswer = mySuspects[targetSuspect.id].traits[sectionIndex][itemIndex];
                    }
                    showAnswer();
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 24: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 25;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 25: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 26;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 26: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    startCpuTurn();
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 27: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 29;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // After a trait answer in the tutorial, confirming opens the board in trait mode and
            // switches to mode 51, which runs handleBoard().
            case 28: {
                moveCursorVertical();
                toggleCard();
                if (GameCanvas.consumeKey(5, true)) {
                    openBoard(true, false);
                    screen.textScroll = 0;
                    mode = 51;
                    return;
                }
                break;
            }
            case 29: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 30;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // End of the single tutorial: confirming returns to the main menu and reloads the menu
            // resources.
            case 30: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    state = 4;
                    screen.textScroll = 0;
                    loadMenuResources();
                    return;
                }
                break;
            }
            // Opens the question menu; openQuestionMenu() sets mode to 2, so this runs for a
            // single tick.
            case 31: {
                openQuestionMenu();
                return;
            }
            case 32: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 33;
                    screen.textScroll = 0;
                    screen.cardBounceY = 0;
                    showCard = false;
                    return;
                }
                break;
            }
            case 33: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 34;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 34: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 35;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 35: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 36;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 36: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 37;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // Versus tutorial board step; key code 12 moves to the next tutorial page.
            case 37: {
                moveBoardCursor();
                toggleCard();
                if (GameCanvas.consumeKey(12, true)) {
                    mode = 38;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 38: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 39;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 39: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 31;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // Versus tutorial answer page: the reply is "yes" when either of the CPU's two hidden
            // pieces, targetSuspect or extraSuspectB, matches.
            case 40: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    screen.textScroll = 0;
                    if (suspectMode){
                        GameCanvas.cpuAnswer = (targetSuspect.id == mySuspects[selectedIndex].id) || (extraSuspectB.id == mySuspects[selectedIndex].id);
                    } else{
                        GameCanvas.cpuAnswer = mySuspects[targetSuspect.id].traits[sectionIndex][itemIndex]
                                || mySuspects[extraSuspectB.id].traits[sectionIndex][itemIndex];
                    }
                    showAnswer();
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 41: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 42;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 42: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 43;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 43: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 44;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            case 44: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    mode = 45;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // End of the versus tutorial: back to the main menu with menu resources reloaded.
            case 45: {
                moveCursorVertical();
                if (GameCanvas.consumeKey(5, true)) {
                    loadMenuResources();
                    state = 4;
                    screen.textScroll = 0;
                    return;
                }
                break;
            }
            // Round intro with the card shown. Any listed key hides it and opens the board. The ||
            // chain stops at the first key it finds, so only that key is consumed.
            case 46: {
                if (GameCanvas.consumeKey(2, true) ||
                    GameCanvas.consumeKey(8, true) ||
                    GameCanvas.consumeKey(4, true) ||
                    GameCanvas.consumeKey(6, true) ||
                    GameCanvas.consumeKey(12, true) ||
                    GameCanvas.consumeKey(13, true) ||
                    GameCanvas.consumeKey(5, true) ||
                    GameCanvas.consumeKey(0, true)) {
                    showCard = false;
                    screen.cardBounceY = 60;
                    openBoard(false, false);
                }
                break;
            }
            // demo sequences below simulate key presses
            case 47: {
                // Every 12 ticks one scripted key is pressed. Phases 0 to 6 move the board cursor
                // one down, three right, two down and one left. When phase passes 7 it becomes
                // -20, and the next step, still negative after its increment, resets phase and
                // moves to mode 19 without moving the cursor.
                frameCounter = (byte)(frameCounter + 1);
                if (frameCounter > 11) {
                    frameCounter = 0;
                    GameCanvas.pressedKey = -1;
                    byte key;
                    switch (phase) {
                        case 0:
                            key = 8;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            key = 6;
                            break;
                        case 4:
                        case 5:
                            key = 8;
                            break;
                        default:
                            key = 4;
                    }
                    GameCanvas.pressedKey = key;
                    phase = (byte)(phase + 1);
                    if (phase > 7) {
                        phase = -20;
                        return;
                    }
                    if (phase < 0) {
                        phase = 0;
                        mode = 19;
                        screen.textScroll = 0;
                        return;
                    }
                    moveBoardCursor();
                    return;
                }
                break;
            }
            case 48: {
                // Question-menu demo: two downs and two ups move the top-level cursor, then a
                // select opens the sections. The mode switches to 49 before moveMenuCursor() runs,
                // so the select still takes effect in this same step.
                frameCounter = (byte)(frameCounter + 1);
                if (frameCounter > 11) {
                    frameCounter = 0;
                    GameCanvas.pressedKey = -1;
                    byte key;
                    switch (phase) {
                        case 0:
                            key = 8;
                            GameCanvas.pressedKey = key;
                            break;
                        case 1:
                            key = 8;
                            GameCanvas.pressedKey = key;
                            break;
                        case 2:
                            key = 2;
                            GameCanvas.pressedKey = key;
                            break;
                        case 3:
                            key = 2;
                            GameCanvas.pressedKey = key;
                            break;
                        case 4:
                            key = 5;
                            GameCanvas.pressedKey = key;
                            break;
                    }
                    phase = (byte)(phase + 1);
                    if (GameCanvas.pressedKey == 5) {
                        phase = 0;
                        mode = 49;
                    }
                    moveMenuCursor();
                    return;
                }
                break;
            }
            case 49: {
                // Three downs move through the sections, then a select opens that section's items
                // and moves to mode 50.
                frameCounter = (byte)(frameCounter + 1);
                if (frameCounter > 11) {
                    frameCounter = 0;
                    GameCanvas.pressedKey = -1;
                    byte key;
                    switch (phase) {
                        case 0:
                            key = 8;
                            GameCanvas.pressedKey = key;
                            break;
                        case 1:
                            key = 8;
                            GameCanvas.pressedKey = key;
                            break;
                        case 2:
                            key = 8;
                            GameCanvas.pressedKey = key;
                            break;
                        case 3:
                            key = 5;
                            GameCanvas.pressedKey = key;
                            break;
                    }
                    phase = (byte)(phase + 1);
                    if (GameCanvas.pressedKey == 5) {
                        phase = 0;
                        mode = 50;
                    }
                    moveMenuCursor();
                    return;
                }
                break;
            }
            case 50: {
                // Phases 0 and 1 press down, phase 2 presses nothing because pressedKey stays -1,
                // and phase 3 selects the item. A select on an item other than the last one calls
                // askQuestion(), which leaves this mode.
                frameCounter = (byte)(frameCounter + 1);
                if (frameCounter > 11) {
                    frameCounter = 0;
                    GameCanvas.pressedKey = -1;
                    byte key;
                    switch (phase) {
                        case 0:
                            key = 8;
                            GameCanvas.pressedKey = key;
                            break;
                        case 1:
                            key = 8;
                            GameCanvas.pressedKey = key;
                            break;
                        case 3:
                            key = 5;
                            GameCanvas.pressedKey = key;
                            break;
                    }
                    phase = (byte)(phase + 1);
                    if (GameCanvas.pressedKey == 5) {
                        phase = 0;
                    }
                    moveMenuCursor();
                    return;
                }
                break;
            }
            // Runs handleBoard(), the same as mode 1; it is entered from the single tutorial after
            // a trait answer.
            case 51: {
                handleBoard();
                return;
            }
        }
    }
    /**
     * Opens the pause menu at entry 1 with an empty answerCode, the same as pressing key code 13
     * in state 15.
     */
    public static void openPauseMenu(){
        GameCanvas.resetWrapCache();
        state = 16;
        option = 1;
        answerCode = "";
        screen.resetScrollOffset();
    }

    /**
     * Scrolls the current text by one step per key press; this method does not bound textScroll.
     */
    public static void moveCursorVertical(){
        if (GameCanvas.consumeKey(2, true)) {
            screen.textScroll--;
            return;
        }
        if (GameCanvas.consumeKey(8, true)){
            screen.textScroll++;
        }
    }

    /**
     * Board step: moving, marking and card toggling work at any time. Key code 12 ends it: in the
     * tutorials, an unmarked board goes to the next page (mode 38 in versus, 19 otherwise), and
     * any other board opens the turn prompt. Outside the tutorials, an unmarked board opens the
     * question menu, while a board reached after an answer opens the turn prompt.
     */
    public final void handleBoard() {
        moveBoardCursor();
        toggleCard();
        if (GameCanvas.consumeKey(12, true)){
            if (tutorialMode){
                if (noSelection){
                    if (versusMode){
                        mode = 38;
                        return;
                    }
                    mode = 19;
                    return;
                }
                openTurnMenu();
                return;
            }
            if (noSelection){
                openQuestionMenu();
                return;
            }
            if (suspectMode || traitMode){
                openTurnMenu();
            }
        }
    }

    /**
     * Moves the deepest open menu level and handles a select on it. The top level and the section
     * level each have one extra entry past their arrays that closes them, while at the item level
     * the last item itself goes back. Scroll offsets are reset only when a level opens or closes.
     */
    public final void moveMenuCursor(){
        int direction = 0;
        boolean selected = false;

        if (GameCanvas.consumeKey(8, true)){
            direction = 1;
            GameCanvas.resetScroll();
        } else if (GameCanvas.consumeKey(2, true)) {
            direction = -1;
            GameCanvas.resetScroll();
        } else if (GameCanvas.consumeKey(5, true)) {
            selected = true;
            GameCanvas.resetScroll();
            GameCanvas.resetWrapCache();
        }
        // At item level the entries run from 0 to length-1 with wrap; for example, with 5 items, 0
        // to 3 ask a question and 4 returns to the section list.
        if (itemIndex > -1){
            itemIndex = (byte)(itemIndex + direction);
            if (itemIndex > screen.menuOptions[sectionIndex].length - 1) {
                itemIndex = 0;
            } else if (itemIndex < 0) {
                itemIndex = (byte)(screen.menuOptions[sectionIndex].length - 1);
            }
            if (!selected) {
                return;
            }
            if (itemIndex != screen.menuOptions[sectionIndex].length - 1) {
                askQuestion();
                return;
            }
            itemIndex = -1;
        } else if (sectionIndex > -1){
            sectionIndex = (byte)(sectionIndex + direction);
            if (sectionIndex > screen.menuOptions.length) {
                sectionIndex = 0;
            } else if (sectionIndex < 0) {
                sectionIndex = (byte)screen.menuOptions.length;
            }
            if (!selected) {
                return;
            }
            if (sectionIndex != screen.menuOptions.length) {
                itemIndex = 0;
            } else {
                sectionIndex = -1;
            }
        } else {
            // At top level the cursor runs from 0 to menuTitles.length. The last value closes the
            // menu: in the tutorials it returns to the board step, and otherwise it opens the
            // board. Entry 1 asks through the turn prompt whether to name a suspect, and any other
            // entry opens the sections.
            menuCursor = (byte)(menuCursor + direction);
            if (menuCursor > screen.menuTitles.length) {
                menuCursor = 0;
            } else if (menuCursor < 0) {
                menuCursor = (byte)screen.menuTitles.length;
            }
            if (!selected) {
                return;
            }
            if (menuCursor == screen.menuTitles.length) {
                if (tutorialMode) {
                    mode = versusMode ? (byte)37 : (byte)21;
                    return;
                }
                openBoard(false, false);
                return;
            }
            if (menuCursor == 1) {
                guessPrompt = true;
                openTurnMenu();
                return;
            }
            sectionIndex = 0;
        }
        screen.resetScrollOffset();
    }

    /**
     * Computes the CPU's reply to the player's question. A suspect question compares the cursor
     * piece's id with the hidden piece. A trait question reads traits[sectionIndex][itemIndex]
     * from the mySuspects entry at the hidden piece's id. In versus mode, a match on either hidden
     * piece counts as "yes". Tutorials instead wait on a text page that computes the same reply.
     */
    public final void answerQuestion(){
        if (tutorialMode){
            if (versusMode){
                mode = 40;
                return;
            }
            mode = 23;
            return;
        }
        if (versusMode){
            if (suspectMode){
                GameCanvas.cpuAnswer = (targetSuspect.id == mySuspects[selectedIndex].id) || (extraSuspectB.id == mySuspects[selectedIndex].id);
            } else {
                GameCanvas.cpuAnswer = mySuspects[targetSuspect.id].traits[sectionIndex][itemIndex] || mySuspects[extraSuspectB.id].traits[sectionIndex][itemIndex];
            }
            showAnswer();
            return;
        }
        if (suspectMode){
            GameCanvas.cpuAnswer = targetSuspect.id == mySuspects[selectedIndex].id;
        } else {
            GameCanvas.cpuAnswer = mySuspects[targetSuspect.id].traits[sectionIndex][itemIndex];
        }
        showAnswer();
    }

    /**
     * Confirm after the CPU's reply. A "yes" to a suspect question ends the round as a player win,
     * except in versus mode, where the first "yes" locks that suspect and returns to the board,
     * and a repeat "yes" on the locked suspect also returns there. A "no", or any trait reply,
     * opens the board in trait mode, so the player can mark cards before the turn prompt.
     */
    public final void handleAnswer(){
        toggleCard();
        if (GameCanvas.consumeKey(5, true)){
            boolean ask;
            if (suspectMode){
                if (GameCanvas.cpuAnswer){
                    if (versusMode){
                        if (!lockFlag){
                            lockFlag = true;
                            lockedSuspect = mySuspects[selectedIndex].id;
                            openBoard(true, false);
                            return;
                        }
                        if (lockFlag && lockedSuspect == mySuspects[selectedIndex].id){
                            openBoard(true, false);
                            return;
                        }
                    }
                    endRound(true);
                    return;
                }
                ask = true;
            } else if (tutorialMode){
                mode = 28;
                return;
            } else{
                ask = true;
            }
            openBoard(ask, false);
        }
    }

    /**
     * Confirm on the turn prompt; what a "yes" or "no" means depends on which flag is set.
     */
    public final void handleAnswerMenu(){
        if (GameCanvas.consumeKey(5, true)){
            // "Yes": replay the challenge with both scores at zero, where the CPU opens if the
            // player won the last round; or name a suspect through the board in suspect mode; or
            // ask about the picked suspect; or continue a tutorial; or pass the turn to the CPU.
            if (promptYes){
                if (challengeOver){
                    challengeOver = false;
                    cpuScore = 0;
                    playerScore = 0;
                    resetGame();
                    if (playerWon){
                        startCpuTurn();
                        return;
                    }
                    startRound();
                    return;
                }
                if (guessPrompt){
                    openBoard(false, true);
                    guessPrompt = false;
                    return;
                }
                if (suspectMode){
                    askQuestion();
                    return;
                }
                if (tutorialMode){
                    if (versusMode){
                        mode = 41;
                        return;
                    }
                    mode = 24;
                    return;
                }
                startCpuTurn();
                return;

            }
            // "No": leave a finished challenge for the main menu, or drop the naming prompt and
            // reopen the question menu. Otherwise it returns to the board with the same trait and
            // suspect modes as before.
            if (challengeOver){
                challengeOver = false;
                state = 4;
                loadMenuResources();
                return;
            }
            if (guessPrompt){
                guessPrompt = false;
                openQuestionMenu();
                mode = 2;
                return;
            }
            openBoard(traitMode, suspectMode);
            return;

        }
        if (GameCanvas.consumeKey(4, true) || GameCanvas.consumeKey(6, true)){
            promptYes = !promptYes;
        }
    }

    /**
     * Runs for a single tick: it clears any pending key so the notice is not cut short, picks the
     * CPU's question and starts the 30-tick notice with questionShown set.
     */
    public final void handleCpuQuestion(){
        toggleCard();
        GameCanvas.pressedKey = -1;
        pickQuestion();
        startTimedNotice(true);
    }

    /**
     * Three phases in turn: the notice countdown, then waiting for the player's answer, then
     * turning the CPU's cards down one at a time.
     */
    public final void handleTurnTimer() {
        // The countdown ends early when a key is pending; when it reaches zero, the card is
        // hidden.
        if (noticeTicks > 0){
            noticeTicks--;
            if (GameCanvas.pressedKey != -1){
                GameCanvas.pressedKey = -1;
                noticeTicks = 0;
            }
            if (noticeTicks == 0){
                showCard = false;
                screen.cardBounceY = 60;
            }
            return;
        }
        // Waiting for the answer: key codes 2 and 8 show or hide the card, 4 and 6 flip the
        // answer, and the confirm key locks the answer in.
        if (questionShown){
            toggleCard();
            if (GameCanvas.consumeKey(2, true) || GameCanvas.consumeKey(8, true)){
                showCard = !showCard;
                screen.cardBounceY = 60;
                return;
            }
            if (GameCanvas.consumeKey(4, true) || GameCanvas.consumeKey(6, true)){
                GameCanvas.playerAnswer = !GameCanvas.playerAnswer;
                return;
            }
            if (GameCanvas.consumeKey(5, true)){
                questionShown = false;
                if (showCard){
                    showCard = false;
                    screen.cardBounceY = 60;
                }
                // A wrong answer is replaced by the true one before any card is turned down, so
                // the CPU always eliminates from a correct reply.
                if (isAnswerWrong()){
                    GameCanvas.playerAnswer = !GameCanvas.playerAnswer;
                    wrongAnswer = true;
                }
                // Versus trait questions are logged; for example, row 3 column 2 answered "no" is
                // stored as -32. expandHistory() may then add more entries.
                if (versusMode && !suspectPicked){
                    byte value = (byte)(pickRow * 10 + pickCol);
                    if (!GameCanvas.playerAnswer){
                        value = (byte)(-value);
                    }
                    historyCount++;
                    history[historyCount] = value;
                    expandHistory();
                    return;
                }
            }
        } else {
            // Turns one card down every sixth tick. When turnDownCard() has nothing left, it waits
            // 1 s and routes on: to mode 27 in the tutorial, to mode 13 after a wrong answer,
            // otherwise back to the board.
            if (delayTicks > 0){
                delayTicks--;
                return;
            }
            delayTicks = 5;
            if (!turnDownCard()){
                sleepMillis(1000);
                GameCanvas.pressedKey = -1;
                if (tutorialMode){
                    mode = 27;
                    if (showCard){
                        screen.cardBounceY = 60;
                    }
                    showCard = false;
                    return;
                }
                if (wrongAnswer){
                    mode = 13;
                    if (showCard){
                        showCard = false;
                        screen.cardBounceY = 60;
                    }
                } else {
                    returnToBoard();
                }
            }
            // Checked on every flip tick. returnToBoard() clears suspectPicked only once
            // turnDownCard() returns false, so when the CPU's named suspect empties the grid, the
            // round ends as a CPU win on the tick that turns down the last card.
            if (countActive(boardSuspects) == 0 && suspectPicked) {
                endRound(false);
            }
        }
    }

    /**
     * Result screen: confirm moves on to the score screen in mode 9.
     */
    public static void handleResult(){
        if (GameCanvas.consumeKey(5, true)){
            mode = 9;
        }
    }

    /**
     * Uses exact equality because each round adds one point to only one side. A player win that
     * reaches winsNeeded marks and saves that challenge's clue. If that completes all three, the
     * extra page in mode 10 comes before the play-again prompt.
     */
    public final void handleScores() {
        if (GameCanvas.consumeKey(5, true)){
            if (playerScore == winsNeeded){
                challengeOver = true;
                mode = 7;
                if (winsNeeded == 1){
                    cluesFound[0] = true;
                    saveProgress();
                } else if (winsNeeded == 3){
                    cluesFound[1] = true;
                    saveProgress();
                } else if (winsNeeded == 5){
                    cluesFound[2] = true;
                    saveProgress();
                }
                if (!allCluesFound){
                    updateCluesComplete();
                    if (allCluesFound){
                        mode = 10;
                    }
                }
                return;
            }
            if (cpuScore == winsNeeded){
                challengeOver = true;
                mode = 7;
                return;
            }
            // When neither side has finished, the next round starts: the CPU asks first if the
            // player won, otherwise the intro is shown.
            if (playerWon){
                resetGame();
                startCpuTurn();
                return;
            }
            resetGame();
            startRound();
        }
    }

    /**
     * Grid 6 wide with 24 cells. Up from row 0 or down from row 3 is undone, so the cursor stays.
     * Left stops at column 0. Right is undone when it would wrap, for example 5 goes to 6 and back
     * to 5. When the cursor leaves the view window, the window shifts by the same step and slideX
     * or slideY is set to ±60 for the canvas to animate.
     */
    public final void moveBoardCursor() {
        if (GameCanvas.consumeKey(2, true)){
            selectedIndex = (byte)(selectedIndex - 6);
            if (selectedIndex < 0){
                selectedIndex += 6;
            }
            if (!isCursorInView()){
                firstVisible -= 6;
                screen.slideY = -60;
            }
        } else if (GameCanvas.consumeKey(8, true)){
            selectedIndex = (byte)(selectedIndex + 6);
            if (selectedIndex > 23){
                selectedIndex -= 6;
            }
            if (!isCursorInView()){
                firstVisible += 6;
                screen.slideY = 60;
            }
        } else if (GameCanvas.consumeKey(4, true)){
            if (selectedIndex % 6 != 0){
                selectedIndex--;
            }
            if (!isCursorInView()){
                firstVisible--;
                screen.slideX = -60;
            }
        } else if (GameCanvas.consumeKey(6, true)){
            selectedIndex++;
            if (selectedIndex % 6 == 0){
                selectedIndex--;
            }
            if (!isCursorInView()){
                firstVisible++;
                screen.slideX = 60;
            }
        } else if (GameCanvas.consumeKey(5, true)){
            mySuspects[selectedIndex].selected = !mySuspects[selectedIndex].selected;
            if (mySuspects[selectedIndex].selected){
                GameCanvas.incrementDigits(screen.rightDigits);
                return;
            }
            GameCanvas.decrementDigits(screen.rightDigits);
        }
    }

    /**
     * Key code 0 shows or hides the card from any step that calls this method.
     */
    public static void toggleCard(){
        if (GameCanvas.consumeKey(0, true)) {
            showCard = !showCard;
            screen.cardBounceY = 60;
        }
    }

    /**
     * The outer loop runs once, so the window is firstVisible and firstVisible + 1; for example,
     * with firstVisible 6, only cells 6 and 7 count as in view.
     */
    public final boolean isCursorInView() {
        for (int i = 0; i < 1; i++) {
            for (int j = 0; j < 2; j++) {
                if (selectedIndex == firstVisible + j + i * 6) {
                    return true;
                }
            }
        }
        return false;
    }
    public static void updateCluesComplete(){
        allCluesFound = (cluesFound[0] && cluesFound[1] && cluesFound[2]);
    }

    /**
     * Opens the question menu at its top level, with the section and item levels closed.
     */
    public static void openQuestionMenu(){
        mode = 2;
        menuCursor = 0;
        sectionIndex = -1;
        itemIndex = -1;
        screen.resetScrollOffset();
    }

    /**
     * The parameters share the fields' names, so the fields must be written through the class
     * name.
     */
    public static void openBoard(boolean traitMode, boolean suspectMode){
        mode = 1;
        GameEngine.suspectMode = suspectMode;
        GameEngine.traitMode = traitMode;
        noSelection = !traitMode && !suspectMode;
    }

    public static void startRound(){
        mode = 46;
        showCard = true;
    }

    public static void openTurnMenu(){
        mode = 7;
        promptYes = false;
    }

    public static void askQuestion(){
        mode = 3;
    }

    public static void showAnswer(){
        mode = 5;
    }

    /**
     * The card animation restarts only when the card was hidden, so a card already shown does not
     * bounce again.
     */
    public static void startCpuTurn(){
        mode = 4;
        if (!showCard){
            showCard = true;
            screen.cardBounceY = 60;
        }
    }

    public final void acceptGuess(){
        wrongAnswer = false;
        openBoard(false, false);
    }

    public final void rejectGuess(){
        wrongAnswer = false;
        startCpuTurn();
    }

    /**
     * Opens the CPU-question notice for 30 ticks, about 3 s at the 100 ms tick, with the player's
     * answer preset to "no".
     */
    public static void startTimedNotice(boolean showQuestion){
        mode = 8;
        questionShown = showQuestion;
        GameCanvas.playerAnswer = false;
        noticeTicks = 30;
    }

    public final void returnToBoard() {
        openBoard(false, false);
        if (showCard) {
            showCard = false;
            screen.cardBounceY = 60;
        }
        suspectPicked = false;
    }

    /**
     * Scores the round and shows the result. It clears suspectPicked so the next CPU turn chooses
     * its question afresh.
     */
    public final void endRound(boolean playerWon){
        this.playerWon = playerWon;
        if (playerWon){
            playerScore++;
        } else {
            cpuScore++;
        }
        mode = 6;
        suspectPicked = false;
    }

    /**
     * Turns down at most one card of the CPU grid per call, recording when it flipped and updating
     * the left counter. It returns true when a card went down, so the caller calls again until it
     * returns false.
     */
    public final boolean turnDownCard(){
        int i;
        // Versus suspect question: the first "yes" locks that suspect and turns down only it. A
        // "yes" on a different suspect after a lock turns down every remaining card. A "no" turns
        // down the named suspect.
        if (versusMode){
            if (suspectPicked){
                if (GameCanvas.playerAnswer){
                    if (!lockedFlag){
                        lockedFlag = true;
                        lockedSuspectB = chosenSuspect;
                    } else if (lockedFlag && lockedSuspectB != chosenSuspect) {
                        for (i = 0; i < boardSuspects.length; i++) {
                            if (boardSuspects[i].selected) {
                                boardSuspects[i].selected = false;
                                GameCanvas.decrementDigits(screen.leftDigits);
                                GameCanvas.cardFlipTimes[i] = System.currentTimeMillis();
                                return true;
                            }
                        }
                    }
                    if (boardSuspects[chosenSuspect].selected){
                        boardSuspects[chosenSuspect].selected = false;
                        GameCanvas.decrementDigits(screen.leftDigits);
                        GameCanvas.cardFlipTimes[chosenSuspect] = System.currentTimeMillis();
                        return true;
                    }
                } else if (boardSuspects[chosenSuspect].selected){
                    boardSuspects[chosenSuspect].selected = false;
                    GameCanvas.decrementDigits(screen.leftDigits);
                    GameCanvas.cardFlipTimes[chosenSuspect] = System.currentTimeMillis();
                    return true;
                }
                return false;
            }
            // Versus trait questions remove only on logged "no" answers, taking pieces that have
            // the trait. For example, -32 gives row |-32 / 10| = 3 and trait index 32 - 30 - 1 =
            // 1, because Java division rounds toward zero.
            for (i = 0; i <= historyCount; i++) {
                if (history[i] < 0) {
                    byte maxValue = (byte) Math.abs(history[i] / 10);
                    for (int j = 0; j < boardSuspects.length; j++) {

                        if (boardSuspects[j].selected && boardSuspects[j].traits[maxValue][Math.abs(history[i]) - maxValue * 10 - 1]) {
                            boardSuspects[j].selected = false;
                            GameCanvas.decrementDigits(screen.leftDigits);
                            GameCanvas.cardFlipTimes[j] = System.currentTimeMillis();
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        // Single suspect question: "yes" turns down every remaining card, and "no" turns down only
        // the named one.
        if (suspectPicked){
            if (GameCanvas.playerAnswer){
                for (i = 0; i < boardSuspects.length; i++) {
                    if (boardSuspects[i].selected) {
                        boardSuspects[i].selected = false;
                        GameCanvas.decrementDigits(screen.leftDigits);
                        GameCanvas.cardFlipTimes[i] = System.currentTimeMillis();
                        return true;
                    }
                }
            } else if (boardSuspects[chosenSuspect].selected){
                boardSuspects[chosenSuspect].selected = false;
                GameCanvas.decrementDigits(screen.leftDigits);
                GameCanvas.cardFlipTimes[chosenSuspect] = System.currentTimeMillis();
                return true;
            }
            return false;
        }
        // Single trait question: turns down pieces whose trait differs from the answer. Since ids
        // are a permutation of 0..23, indexing by boardSuspects[i].id still visits every piece
        // once.
        for (i = 0; i < boardSuspects.length; i++) {
            if (boardSuspects[boardSuspects[i].id].selected && boardSuspects[boardSuspects[i].id].traits[pickRow][pickCol - 1] != GameCanvas.playerAnswer) {
                boardSuspects[boardSuspects[i].id].selected = false;
                GameCanvas.decrementDigits(screen.leftDigits);
                GameCanvas.cardFlipTimes[boardSuspects[i].id] = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }
    /**
     * Counts the pieces still marked; an empty array gives 0.
     */
    public static int countActive(Piece[] pieces){
        int count = 0;
        for (int i = 0; i < pieces.length; i++){
            if (pieces[i].selected){
                count++;
            }
        }
        return count;
    }

    // picks a random attribute question, or a suspect when few cards remain
    public final void pickQuestion() {
        // Versus mode asks about traits while both grids keep at least 4 marked pieces; otherwise
        // it names a suspect. Math.abs of nextInt() % n gives 0..n-1, so pickCol falls in
        // 1..length-1. For example, a section with 5 items gives columns 1 to 4, leaving out the
        // last menu entry.
        if (versusMode){
            if (countActive(mySuspects) >= 4 && countActive(boardSuspects) >= 4){
                do{
                    pickRow = (byte) Math.abs(random.nextInt() % screen.menuOptions.length);
                    pickCol = (byte) (Math.abs(random.nextInt() % (screen.menuOptions[pickRow].length - 1)) + 1);
                } while (isDuplicateQuestion());
                return;
            }
            // Names the first piece, in id order, still marked on the CPU grid.
            for (int i = 0; i < boardSuspects.length; i++){
                if (boardSuspects[boardSuspects[i].id].selected){
                    chosenSuspect = boardSuspects[i].id;
                    break;
                }
            }
            suspectPicked = true;
            return;
        }
        // In single mode, traits are asked while the player keeps at least 3 marked pieces and the
        // CPU at least 2; the draw repeats while isDuplicateQuestion() rejects it.
        if (countActive(mySuspects) >= 3 && countActive(boardSuspects) >= 2){
            do{
                pickRow = (byte) Math.abs(random.nextInt() % screen.menuOptions.length);
                pickCol = (byte) (Math.abs(random.nextInt() % (screen.menuOptions[pickRow].length - 1)) + 1);
            } while (isDuplicateQuestion());
            return;
        }
        for (int i = 0; i < boardSuspects.length; i++){
            if (boardSuspects[boardSuspects[i].id].selected){
                chosenSuspect = boardSuspects[i].id;
                break;
            }
        }
        suspectPicked = true;
    }

    /**
     * Versus mode rejects a question already logged with either sign; for example, row 3 column 2
     * matches 32 or -32.
     */
    public final boolean isDuplicateQuestion() {
        int count;
        if (versusMode){
            for(int i = 0; i <= historyCount; i++){
                count = Math.abs(history[i] / 10);
                if ((count == pickRow) && (Math.abs(history[i]) - (count * 10)) == pickCol){
                    return true;
                }
            }
            return false;
        }
        // Single mode rejects questions that cannot split the CPU's remaining pieces. For example,
        // with 5 marked pieces, a trait held by 2 is accepted, while one held by 0 or 5 is drawn
        // again.
        count = 0;
        int matchCount = 0;
        for (int i = 0; i < boardSuspects.length; i++) {
            if (boardSuspects[boardSuspects[i].id].selected) {
                count++;
                if (boardSuspects[boardSuspects[i].id].traits[pickRow][pickCol - 1]) {
                    matchCount++;
                }
            }
        }
        if (count != matchCount && matchCount != 0){
            return false;
        }
        return true;
    }

    /**
     * Looks only at positive codes from 31 to 59 and from 83 to 90, leaving out 37, 38, 41 and 51.
     * When a later positive entry shares such a code's tens digit and is not one of those excluded
     * codes, it adds that row's range through addRelatedHistory(). The loop bound is read on each
     * pass, so entries added during the scan are scanned too.
     */
    public final void expandHistory(){
        for (int i = 0; i <= historyCount; i++) {
            byte code;
            if (((code = history[i]) <= 30 || code >= 60) && code <= 80 || code == 37 || code == 38 || code == 41 || code == 51 || code == 81 || code == 82 || code > 90) {
                continue;
            }
            byte cell = (byte)(code / 10);
            for (int j = i + 1; j <= historyCount; j++) {
                if (history[j] / 10 == cell && history[j] != 37 && history[j] != 38 && history[j] != 41 && history[j] != 51 && history[j] != 81 && history[j] != 82){
                    addRelatedHistory(cell);
                }
            }
        }
    }

    /**
     * Maps the tens digit to a range of codes in that row: 3 gives 31 to 36, 4 gives 42 to 46, 5
     * gives 52 to 56, 8 gives 83 to 87 and 9 gives 91 to 93. Any other digit adds nothing.
     */
    public final void addRelatedHistory(int cell){
        int base = cell * 10;
        int first = 0;
        int last = 0;
        switch (cell){
            case 3:{
                first = 1;
                last = 6;
                break;
            }
            case 4:{
                first = 2;
                last = 6;
                break;
            }
            case 5:{
                first = 2;
                last = 6;
                break;
            }
            case 8:{
                first = 3;
                last = 7;
                break;
            }
            case 9:{
                first = 1;
                last = 3;
                break;
            }
            default:{
                break;
            }
        }
        if (first > 0){
            for (int k = first; k <= last; k++) {
                addHistoryCode(base + k);
            }
        }
    }
    /**
     * Skips a code already logged with either sign; otherwise it appends it as a "no" (negative)
     * after the last entry.
     */
    public static void addHistoryCode(int code) {
        for (int i = 0; i <= historyCount; i++) {
            if (history[i] == code || history[i] == -code) {
                return;
            }
        }
        historyCount++;
        history[historyCount] = (byte)(-code);
    }
    /**
     * Checks the player's answer against the player's own hidden piece. A suspect question
     * compares ids, and a trait question reads the trait from the mySuspects entry at
     * secretSuspect's id. In versus mode, the true answer is "yes" when either hidden piece
     * matches.
     */
    public final boolean isAnswerWrong() {
        if (versusMode){
            if (suspectPicked){
                boolean isCorrect = (secretSuspect.id == chosenSuspect || extraSuspectA.id == chosenSuspect);
                if (isCorrect != GameCanvas.playerAnswer){
                    return true;
                }
                return false;
            }
            boolean isCorrect2 = (mySuspects[secretSuspect.id].traits[pickRow][pickCol - 1] || mySuspects[extraSuspectA.id].traits[pickRow][pickCol - 1]);
            if (isCorrect2 != GameCanvas.playerAnswer){
                return true;
            }
            return false;
        }
        if (suspectPicked){
            if (GameCanvas.playerAnswer){
                if (secretSuspect.id != chosenSuspect){
                    return true;
                }
                return false;
            }
            if (secretSuspect.id == chosenSuspect){
                return true;
            }
            return false;
        }
        if (mySuspects[secretSuspect.id].traits[pickRow][pickCol - 1] != GameCanvas.playerAnswer){
            return true;
        }
        return false;
    }

    /**
     * Builds both grids with ids equal to their positions, zeroes the scores, then deals with
     * resetGame().
     */
    public final void newGame() {
        cpuScore = 0;
        playerScore = 0;
        mySuspects = new Piece[24];
        for (int i = 0; i < mySuspects.length; i++) {
            mySuspects[i] = new Piece((byte) i);
        }
        boardSuspects = new Piece[24];
        for (int i = 0; i < boardSuspects.length; i++) {
            boardSuspects[i] = new Piece((byte) i);
        }
        resetGame();
    }
    /**
     * Deals a round: it resets the counters and card animations, marks every piece, shuffles ids
     * and draws the hidden pieces.
     */
    public final void resetGame() {
        // Both counters start at 24 marked pieces and are changed through GameCanvas's increment
        // and decrement helpers.
        screen.leftDigits[0] = 'x';
        screen.leftDigits[1] = '2';
        screen.leftDigits[2] = '4';
        screen.rightDigits[0] = 'x';
        screen.rightDigits[1] = '2';
        screen.rightDigits[2] = '4';
        GameCanvas.cardFlipTimes = new long[24];
        showCard = false;
        wrongAnswer = false;
        challengeOver = guessPrompt = suspectPicked = false;
        lockFlag = lockedFlag = false;
        screen.cardBounceY = 60;
        firstVisible = 0;
        selectedIndex = 0;
        screen.slideX = screen.slideY = 0;
        for (int i = 0; i < mySuspects.length; i++) {
            mySuspects[i].selected = true;
            boardSuspects[i].selected = true;
        }
        int i;
        // Each position swaps its id with a random position, so the ids remain a permutation of
        // 0..23.
        for(i = 0; i < mySuspects.length; i++){
            byte id = mySuspects[i].id;
            int index = Math.abs(random.nextInt() % mySuspects.length);
            mySuspects[i].id = mySuspects[index].id;
            mySuspects[index].id = id;
        }
        for(i = 0; i < boardSuspects.length; i++){
            byte id = boardSuspects[i].id;
            int index = Math.abs(random.nextInt() % boardSuspects.length);
            boardSuspects[i].id = boardSuspects[index].id;
            boardSuspects[index].id = id;
        }
        // The CPU's hidden piece is redrawn until its id differs from the player's. In versus mode
        // each extra is also redrawn until it differs from every piece already drawn, so all four
        // ids are distinct.
        secretSuspect = mySuspects[Math.abs(random.nextInt() % mySuspects.length)];
        do {
            targetSuspect = boardSuspects[Math.abs(random.nextInt() % mySuspects.length)];
        } while (secretSuspect.id == targetSuspect.id);
        if (versusMode){
            do {
                extraSuspectA = mySuspects[Math.abs(random.nextInt() % mySuspects.length)];
            } while (extraSuspectA.id == targetSuspect.id || extraSuspectA.id == secretSuspect.id);
            do {
                extraSuspectB = boardSuspects[Math.abs(random.nextInt() % mySuspects.length)];
            } while (extraSuspectB.id == targetSuspect.id ||
                     extraSuspectB.id == secretSuspect.id ||
                     extraSuspectB.id == extraSuspectA.id);
            // Versus history holds 40 entries and starts empty, with historyCount at -1.
            history = new byte[40];
            historyCount = -1;
            lockedFlag = false;
            lockFlag = false;
            lockedSuspect = -1;
            lockedSuspectB = -1;
        }
    }

    /**
     * Flags start false on every call. With no record, it returns before updateCluesComplete(), so
     * allCluesFound keeps its previous value. The record is one UTF string: a version digit
     * followed by three '0'/'1' flags. Any parse error keeps the flags read before it.
     */
    public final void loadProgress() {
        DataInputStream stream = SaveStorage.readRecord("BD_QuienEsQuien");
        cluesFound = new boolean[]{false, false, false};
        if (stream == null) {
            return;
        }
        try {
            String value = stream.readUTF();
            saveVersion = (byte)Integer.parseInt(value.substring(0, 1));
            if (value.charAt(1) == '1') {
                cluesFound[0] = true;
            }
            if (value.charAt(2) == '1') {
                cluesFound[1] = true;
            }
            if (value.charAt(3) == '1') {
                cluesFound[2] = true;
            }
        } catch (Exception exception) {
        }
        updateCluesComplete();
    }

    /**
     * Replaces the record with the four-character string; for example, version 1 with the 1-win
     * and 5-win challenges cleared writes "1101". Only the first character of saveVersion is kept,
     * and write errors are dropped.
     */
    public static void saveProgress() {
        SaveStorage.deleteRecord("BD_QuienEsQuien");
        try {
            char[] chars = new char[]{'0', '0', '0', '0'};
            String value = "" + saveVersion;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);
            chars[0] = value.charAt(0);
            if (cluesFound[0]) {
                chars[1] = '1';
            }
            if (cluesFound[1]) {
                chars[2] = '1';
            }
            if (cluesFound[2]) {
                chars[3] = '1';
            }
            stream.writeUTF(String.valueOf(chars));
            SaveStorage.writeRecord("BD_QuienEsQuien", byteStream);
        } catch (Exception exception) {
        }
    }
    /**
     * Leaves a round: unloads the round's groups and loads the menu groups, showing load progress.
     */
    public static void loadMenuResources() {
        screen.unloadAll(new byte[]{93, 87, 94, 15, 16, 17, 18, 7, 8, 10});
        screen.loadAllWithProgress(new byte[]{13, 95});
    }
    /**
     * Unloads the two menu groups and builds the round's load list: two groups, then 24
     * consecutive ids from 20 to 43, then nine groups, plus two more in versus mode, and one final
     * group. That makes 2 + 24 + 9 + 1 = 36 entries, or 38 in versus mode.
     */
    public static void loadGameResources(boolean versus) {
        screen.unloadAll(new byte[]{13, 95});
        byte[] data;
        int index = 0;

        if (versus) {
            data = new byte[38];
            data[index++] = 94;
            data[index++] = 91;
            for (int i = 0; i < 24; i++) {
                data[index++] = (byte)(20 + i);
            }
            data[index++] = 90;
            data[index++] = 92;
            data[index++] = 16;
            data[index++] = 18;
            data[index++] = 89;
            data[index++] = 88;
            data[index++] = 15;
            data[index++] = 17;
            data[index++] = 87;
            data[index++] = 7;
            data[index++] = 8;
        } else {
            data = new byte[36];
            data[index++] = 94;
            data[index++] = 91;
            for (int i = 0; i < 24; i++) {
                data[index++] = (byte)(20 + i);
            }
            data[index++] = 90;
            data[index++] = 92;
            data[index++] = 16;
            data[index++] = 18;
            data[index++] = 89;
            data[index++] = 88;
            data[index++] = 15;
            data[index++] = 17;
            data[index++] = 87;
        }

        data[index] = 10;
        screen.loadAllWithProgress(data);
    }
}
