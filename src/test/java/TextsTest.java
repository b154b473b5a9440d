/*
 * Checks the text sections and menu questions loaded into GameCanvas, and how BitmapFont wraps and
 * measures text. Question sets are reloaded with loadAll(new byte[]{90}) after versusMode changes,
 * and versusMode goes back to false so later tests see the one-suspect set. The marquee test
 * checks each question against the list line width as it scrolls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// the texts read from lang.dat and menuLang.dat, and the font that wraps them
public class TextsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void langSectionsEachEndAtTheirMark(){
        GameCanvas screen = GameEngine.screen;
        // Each array length counts the entries read up to the end mark of its section.
        assertArrayEquals(new String[]{"Play", "Options", "Help", "About", "Exit"}, screen.mainMenu);
        assertArrayEquals(new String[]{"No", "Yes"}, screen.yesNoLabels);
        assertEquals("Back", screen.backLabel);
        assertEquals(5, screen.pauseMenu.length);
        assertEquals(7, screen.resultTexts.length);
        assertEquals(24, screen.suspectQuestions.length);
        assertEquals(15, screen.tutorialTexts.length);
        assertEquals(13, screen.infoTexts.length);
        assertEquals("Exit the game?", screen.gamePromptTexts[0]);
        assertEquals(24, screen.cardNames.length);
        assertEquals("Victor", screen.cardNames[23]);
    }

    @Test
    public void menuLangHasOneQuestionPerTraitInEachSet(){
        // Entry 0 of a section is no question, as the loop below starts at 1; so a section holds
        // its trait count plus one, 9 for the eight traits of section 3.
        int[] traits = {2, 2, 2, 8, 6, 6, 2, 2, 7, 3};
        for (int set = 0; set < 2; set++){
            GameEngine.versusMode = set == 1;
            GameEngine.screen.loadAll(new byte[]{90});
            String[][] sections = GameEngine.screen.menuOptions;
            assertEquals(traits.length, sections.length);
            for (int i = 0; i < traits.length; i++){
                assertEquals(traits[i] + 1, sections[i].length);
            }
            // Only the two-suspects set phrases its questions as Is one of them.
            assertEquals(set == 1, sections[0][1].startsWith("Is one of them"));
        }
        GameEngine.versusMode = false;
        // The titles are checked again after versusMode is cleared, without a reload.
        assertArrayEquals(new String[]{"Ask a question", "Guess a suspect"}, GameEngine.screen.menuTitles);
    }

    @Test
    public void everyMarqueeWindowOfAQuestionFitsOnItsListLine(){
        BitmapFont font = GameEngine.screen.font;
        // The room for text is the list width less the padding on both sides.
        int textWidth = GameCanvas.listWidth - 2 * GameCanvas.listPadding;
        for (int set = 0; set < 2; set++){
            GameEngine.versusMode = set == 1;
            GameEngine.screen.loadAll(new byte[]{90});
            String[][] sections = GameEngine.screen.menuOptions;
            for (int i = 0; i < sections.length; i++){
                for (int j = 1; j < sections[i].length; j++){
                    // Only the text before the semicolon is the scrolled question.
                    String question = sections[i][j].substring(0, sections[i][j].indexOf(';'));
                    // Every window of maxChars characters the marquee can show must fit. start ==
                    // 0 makes a question shorter than the window still checked once; with 30
                    // characters and a window of 20, starts run 0 to 10.
                    for (int start = 0; start == 0 || start + GameCanvas.maxChars <= question.length(); start++){
                        String window = question.substring(start, Math.min(start + GameCanvas.maxChars, question.length()));
                        assertTrue(window, font.charsWidth(window.toCharArray()) <= textWidth);
                    }
                }
            }
        }
        GameEngine.versusMode = false;
    }

    @Test
    public void fontWrapsAtSpacesAndBreaksAndCutsLongWords(){
        BitmapFont font = GameEngine.screen.font;
        // The width fits exactly aaa bbb, so ccc wraps at the space and the newline breaks before
        // d: three lines.
        int width = font.charsWidth("aaa bbb".toCharArray());
        char[][] lines = font.splitLines("aaa bbb ccc\nd".toCharArray(), width);
        assertEquals(3, lines.length);
        assertEquals("aaa bbb", new String(lines[0]));
        assertEquals("ccc", new String(lines[1]));
        assertEquals("d", new String(lines[2]));
        // A spaceless word over half that width is cut into pieces that each fit and join back
        // unchanged.
        lines = font.splitLines("aaaaaaaaaa".toCharArray(), width / 2);
        String joined = "";
        for (int i = 0; i < lines.length; i++){
            assertTrue(font.charsWidth(lines[i]) <= width / 2);
            joined += new String(lines[i]);
        }
        assertEquals("aaaaaaaaaa", joined);
        assertTrue(lines.length > 1);
        // Two lines take two font heights plus one spacing, so that height gives 2.
        assertEquals(2, font.lineCount(font.height * 2 + font.spacing));
    }
}
