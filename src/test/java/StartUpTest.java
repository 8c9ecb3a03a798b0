/*
 * Checks the start-up menu (menu 2): the language list on a first start, the language kept in
 * store "menu1" for later starts, and the sound question that leads into menu 1. It also checks
 * the main menu's Exit. Every test begins with chooseGerman, which wipes the stores and picks
 * German from the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start-up menu: language list, sound question, and the way into menu 1 and out of the game.
 */
public class StartUpTest {
    /**
     * A first start: the language list, then the chosen language in store "menu1".
     */
    private static void chooseGerman() throws Exception {
        Phone.fresh();
        Phone.screen(2, 1);
        // DOWN moves from English to Deutsch; Select stores language 1 and shows the sound
        // question.
        Phone.action(Canvas.DOWN);
        Phone.press(Phone.SELECT);
        Phone.screen(2, 0);
    }

    @Test
    public void firstStartShowsLanguageListAndStoresTheChoice() throws Exception {
        chooseGerman();
        assertEquals(1, Phone.stored("menu1")[2]);
        assertEquals("Ton einschalten?", Phone.text(25));
    }

    @Test
    public void laterStartOpensInStoredLanguageOnSoundQuestion() throws Exception {
        chooseGerman();
        Phone.start();
        Phone.screen(2, 0);
        assertEquals(1, GameEngine.language);
        assertEquals("Ton einschalten?", Phone.text(25));
    }

    @Test
    public void soundAnswerSetsSoundAndOpensMenu1() throws Exception {
        chooseGerman();
        // Cleared first so that the Yes answer can be seen to switch sound on.
        Sound.enabled = false;
        Phone.press(Phone.SELECT);
        Phone.screen(1, 2);
        assertTrue(Sound.enabled);
        Phone.start();
        Phone.screen(2, 0);
        // On the restarted sound question DOWN moves to No, which turns sound off.
        Phone.action(Canvas.DOWN);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 2);
        assertFalse(Sound.enabled);
    }

    @Test
    public void exitQuits() throws Exception {
        chooseGerman();
        Phone.press(Phone.SELECT);
        Phone.screen(1, 2);
        Object midlet = Game.midlet;
        // UP from Play wraps to the last item, Exit, whose command closes the MIDlet.
        Phone.action(Canvas.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
