/*
 * Drives menu 1 through Phone as a player would, then checks what it leaves in GameEngine, in Game
 * and in the record store "menu1". Every test begins with Phone.mainMenu(): a phone on which the
 * game never ran, brought to the main menu (menu 1, screen 2), so no test depends on another.
 * Phone.choose moves the cursor to an item, selects it and waits for the named screen of menu 1.
 * The helper pick walks Play, a mode and the two team pickers of screen 15; from there the quick
 * match starts at once, while the friendly goes on to screen 16.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Menu 1: options, language, line-up and the match set-up, as a player reaches them.
 */
public class MainMenuTest {
    /**
     * Item indices of the main menu in the order MakeData lists its buttons: Team (2) leads to
     * screen 5 and Options (3) to screen 21.
     */
    private static final int OPTIONS = 3;
    private static final int TEAM = 2;

    @Test
    public void optionsSurviveRestart() throws Exception {
        Phone.mainMenu();
        Phone.choose(OPTIONS, 21);
        // Two steps down reach the Length row, where RIGHT steps its flag once; DOWN then moves to
        // the Opponent row for the second step.
        Phone.repeat(Canvas.DOWN, 2);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.RIGHT);
        // Back on the options screen stores its flags before returning to the main menu, and that
        // is what puts them into "menu1" before the restart.
        Phone.press(Phone.BACK);
        Phone.screen(1, 2);
        // A restart keeps the stores. With a language already stored, the game opens on the sound
        // question (menu 2, screen 0) rather than on the language list.
        Phone.start();
        Phone.screen(2, 0);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 2);
        Phone.choose(OPTIONS, 21);
        // Flags 2 and 3 of screen 21 are bound to state[3] and state[4]. Both read 2 after the
        // restart, and int 3 of the stored record holds the same 2.
        assertEquals(2, GameEngine.flags[2]);
        assertEquals(2, GameEngine.flags[3]);
        assertEquals(2, Phone.stored("menu1")[3]);
    }

    @Test
    public void languageSwitchFromOptionsChangesTextsAndStore() throws Exception {
        Phone.mainMenu();
        Phone.choose(OPTIONS, 21);
        // Item 4 of the options opens screen 8, where RIGHT steps the language from English (0) to
        // German (1). Select stores the language and returns to screen 21.
        Phone.choose(4, 8);
        Phone.action(Canvas.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 21);
        // Texts 34 and 13 are Options and Yes. Reading them in German shows that the switch took
        // effect at once.
        assertEquals("Optionen", Phone.text(34));
        assertEquals("Ja", Phone.text(13));
        assertEquals(1, Phone.stored("menu1")[2]);
    }

    @Test
    public void swappingTwoLineupSlotsExchangesTheirPlayers() throws Exception {
        Phone.mainMenu();
        Phone.choose(TEAM, 5);
        Phone.choose(0, 1);
        // Cache row 0 holds the squad's names by slot, the row the line-up screen draws from, so
        // the names in slots 2 and 12 are read before the swap.
        String starter = GameEngine.textCache[0][2].toString();
        String substitute = GameEngine.textCache[0][12].toString();
        // Selecting slot 2, then slot 12 ten rows further down, runs actions 7 and 17 of screen 1,
        // which pick the two slots and swap their players.
        Phone.repeat(Canvas.DOWN, 2);
        Phone.press(Phone.SELECT);
        Phone.repeat(Canvas.DOWN, 10);
        Phone.press(Phone.SELECT);
        // Afterwards entries 212 and 222 hold 12 and 2, the two slot numbers exchanged, and the
        // cached names follow them.
        assertEquals(12, GameEngine.state[212]);
        assertEquals(2, GameEngine.state[222]);
        assertEquals(substitute, GameEngine.textCache[0][2].toString());
        assertEquals(starter, GameEngine.textCache[0][12].toString());
    }

    /**
     * Play, then the quick match or the friendly, then the two teams: home steps left, away right.
     */
    private static void pick(int mode, int homeSteps, int awaySteps) {
        Phone.choose(0, 9);
        Phone.choose(mode, 15);
        // The expected names fit pickers that step through the teams in alphabetical order and
        // wrap. Home starts on Ashford (0), and 15 steps left wrap round to Brookfield (1). Away
        // starts on Brookfield, and one step right gives Castleton.
        Phone.repeat(Canvas.LEFT, homeSteps);
        Phone.action(Canvas.DOWN);
        Phone.repeat(Canvas.RIGHT, awaySteps);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void friendlyPassesTheChosenTeamsToGame() throws Exception {
        Phone.mainMenu();
        // Friendly, with Brookfield at home and Castleton away.
        pick(1, 15, 1);
        Phone.screen(1, 16);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 3);
        // Kick-off (item 3) has no screen of its own in its script, so choose finds screen 3 still
        // shown; the match is then started by the item's action 70.
        Phone.choose(3, 3);
        Phone.waitFor(() -> GameEngine.menuId == 3);
        assertEquals("Brookfield", Game.teamNames[0].toString());
        assertEquals("Castleton", Game.teamNames[1].toString());
        assertEquals("BRK", Game.teamTags[0].toString());
        assertEquals(10, Game.teamInfo[0][10]);
        assertEquals(20, Game.teamInfo[1][10]);
        // Brookfield's green home shirt; Castleton's yellow away shirt, as the two do not clash.
        assertEquals(0x20A040, Game.teamInfo[0][6]);
        assertEquals(0xF0D020, Game.teamInfo[1][6]);
        // Player names are written as an initial, a full stop and a surname, so character 1 of the
        // first player's name is always '.'.
        assertEquals('.', Game.playerNames[0][0][1]);
    }

    @Test
    public void quickMatchStartsOnLeavingThePick() throws Exception {
        Phone.mainMenu();
        // With no steps the defaults stay, Ashford at home and Brookfield away. Leaving screen 15
        // in quick-match mode starts the match without the friendly's set-up.
        pick(0, 0, 0);
        Phone.waitFor(() -> GameEngine.menuId == 3);
        assertEquals(3, Game.gameMode);
        assertEquals("Ashford", Game.teamNames[0].toString());
        assertEquals("Brookfield", Game.teamNames[1].toString());
    }

    @Test
    public void clashingPairGetsTheOtherKit() throws Exception {
        Phone.mainMenu();
        // Riverside's red against Harbourne's claret: Harbourne wears its white away kit.
        pick(0, 2, 6);
        Phone.waitFor(() -> GameEngine.menuId == 3);
        assertEquals("Harbourne", Game.teamNames[1].toString());
        assertEquals(0xFFFFFF, Game.teamInfo[1][6]);
        Phone.playing();
        // Full time leads back to the main menu, so pick runs a second time from there without a
        // fresh phone.
        Phone.finish(0, 0);
        Phone.screen(1, 2);
        // Northport's white away kit clashes with Ashford's white: Northport wears its blue.
        pick(0, 0, 11);
        Phone.waitFor(() -> GameEngine.menuId == 3);
        assertEquals("Northport", Game.teamNames[1].toString());
        assertEquals(0x2040D0, Game.teamInfo[1][6]);
    }
}
