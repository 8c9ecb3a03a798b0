/*
 * Plays the two tournaments of menu 1 through to their tables, knock-out pairs and end, with
 * Phone.finish setting each result. start opens the first tournament with Ashford and waits on the
 * next-match screen (17). play kicks off, ends the match with the given score and waits until the
 * menu shows either the next match or the end (27). standing opens a group table and always
 * returns to the hub (10). The team constants are indices in MakeData's team list, the same
 * numbers that GameEngine.state[192] and the stores "menu7" and "menu9" hold for the player's
 * team.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The two tournaments of menu 1, played through with the match stand-in.
 */
public class TournamentTest {
    /**
     * Indices in MakeData's team list: Ashford is third and Dunmore sixth.
     */
    private static final int ASHFORD = 2;
    private static final int DUNMORE = 5;

    /**
     * The tournament's choice screen (12), from a first start.
     */
    private static void choice() throws Exception {
        Phone.mainMenu();
        // Item 1 of the main menu, Tournament, opens the choice screen.
        Phone.choose(1, 12);
    }

    /**
     * The first tournament with the first team of the list, Ashford, up to its next match.
     */
    private static void start() throws Exception {
        choice();
        // Select on the first cup opens its team pick (14). A second Select keeps the first team
        // shown and opens the next match.
        Phone.press(Phone.SELECT);
        Phone.screen(1, 14);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 17);
    }

    /**
     * Plays the next match to the given result; the menu then shows the next match or the end.
     */
    private static void play(int goals, int against) {
        Phone.cursor(0);
        Phone.press(Phone.SELECT);
        Match.frames = 0;
        Phone.playing();
        Phone.finish(goals, against);
        // After full time the menu shows either the next match (17) or the end (27); the pause
        // lets that screen's handler run first.
        Phone.waitFor(() -> GameEngine.menuId == 1 && (GameEngine.currentScreen == 17 || GameEngine.currentScreen == 27) && GameEngine.state != null);
        Phone.pause(150);
    }

    /**
     * The row of the group table (screen 22, item table of this screen) that shows team: {played,
     * won, drawn, lost, points}.
     */
    private static int[] standing(int table, int team) {
        // Opens the table through the Table item of the current screen: item 2 on the next-match
        // screen, item 1 on the hub.
        Phone.choose(table, 22);
        for (int row = 0; row < 4; ++row) {
            // flags 230.. hold each row's team, and a row's numbers sit in flags 162 + row and in
            // six-flag blocks from 11 + row * 6, the same flags MakeData's table rows show. For
            // row 1 that is played 163, won 18, drawn 19, lost 20 and points 17.
            if (GameEngine.flags[230 + row] == team) {
                int[] flags = GameEngine.flags;
                int[] result = {flags[162 + row], flags[12 + row * 6], flags[13 + row * 6], flags[14 + row * 6], flags[11 + row * 6]};
                // Back from the table always leads to the hub, whichever screen the table was
                // opened from.
                Phone.press(Phone.BACK);
                Phone.screen(1, 10);
                return result;
            }
        }
        throw new AssertionError("team not in the group");
    }

    @Test
    public void startingPutsTheTeamInAGroupWithAFixture() throws Exception {
        start();
        // The player's team is kept in state[192], and it must be one of the next match's two
        // sides, flags[1] and flags[3].
        assertEquals(ASHFORD, GameEngine.state[192]);
        assertEquals(14, GameEngine.state[185]);
        assertTrue(GameEngine.flags[1] == ASHFORD || GameEngine.flags[3] == ASHFORD);
        assertTrue(GameEngine.flags[1] != GameEngine.flags[3]);
    }

    @Test
    public void wonAndLostMatchesMoveTheTableByThreeAndNone() throws Exception {
        start();
        play(2, 0);
        // A 2 - 0 win gives one match played, one won and 3 points.
        assertArrayEquals(new int[]{1, 1, 0, 0, 3}, standing(2, ASHFORD));
        // From the hub, Next match leads back to screen 17.
        Phone.choose(0, 17);
        play(0, 1);
        // A 0 - 1 defeat adds one played and one lost match but no points.
        assertArrayEquals(new int[]{2, 1, 0, 1, 3}, standing(2, ASHFORD));
    }

    @Test
    public void anUnavailableStarterMakesWayForTheFirstFreeSubstitute() throws Exception {
        start();
        Phone.press(Phone.BACK);
        Phone.screen(1, 10);
        // Entries 13 and 21 of state are taken as a starter and a substitute before bit 3 marks
        // the starter unavailable.
        int starter = GameEngine.state[13];
        int substitute = GameEngine.state[21];
        // Bit 3 of a player's entry in the tournament's stats marks that player unavailable.
        GameEngine.tournamentStats[starter] |= 8;
        GameEngine.syncTournamentStats(true, false);
        // Entering screen 17 loads the line-up again, and the unavailable starter then changes
        // places with the substitute.
        Phone.choose(0, 17);
        assertEquals(substitute, GameEngine.state[13]);
        assertEquals(starter, GameEngine.state[21]);
    }

    @Test
    public void knockOutPairsComeFromTheGroupTables() throws Exception {
        start();
        for (int i = 0; i < 3; ++i) {
            // Three wins of 3 - 0 finish the group stage.
            play(3, 0);
        }
        assertEquals(17, GameEngine.state[185]);
        // The saved tournament: standings at 4 * card + 2, the four groups at 208, the eight
        // qualifiers at 224.
        int[] saved = Phone.stored("menu7");
        int[] expected = new int[8];
        for (int group = 0; group < 4; ++group) {
            List<Integer> members = new ArrayList<>();
            for (int i = 0; i < 4; ++i) {
                members.add(saved[208 + group * 4 + i]);
            }
            // Each group's members are sorted by the low byte of their saved standing, highest
            // first. List.sort is stable, so equal values keep their saved order, and the first
            // two are the group's winner and runner-up.
            members.sort((a, b) -> (saved[b * 4 + 2] & 0xFF) - (saved[a * 4 + 2] & 0xFF));
            expected[group * 2] = members.get(0);
            expected[group * 2 + 1] = members.get(1);
        }
        int[] qualified = new int[8];
        System.arraycopy(saved, 224, qualified, 0, 8);
        assertArrayEquals(expected, qualified);
        // Screen 29: a group winner meets the next group's runner-up.
        Phone.choose(2, 29);
        // Winners sit at even indices and runners-up at odd ones. A's winner meets B's runner-up
        // and B's winner meets A's runner-up, and C and D pair the same way.
        int[] pairs = {expected[0], expected[3], expected[2], expected[1], expected[4], expected[7], expected[6], expected[5]};
        for (int i = 0; i < 8; ++i) {
            assertEquals(pairs[i], GameEngine.flags[230 + i]);
        }
    }

    @Test
    public void winningTheFinalShowsChampions() throws Exception {
        start();
        // Six wins: three in the group, then the quarter-final, the semi-final and the final.
        for (int i = 0; i < 6; ++i) {
            play(2, 1);
        }
        Phone.screen(1, 27);
        // Flag 0 of the end screen chooses its text, and 0 shows id 170, Champions!
        assertEquals(0, GameEngine.flags[0]);
        assertEquals("Champions!", Phone.text(170));
        assertEquals(0, Phone.stored("menu1")[81]);
    }

    @Test
    public void aRestartContinuesTheSavedTournamentWithItsRecordsAndScorers() throws Exception {
        start();
        // A goal of the starter in slot 9, kept as the match keeps its scorers' goals.
        GameEngine.tournamentStats[29] = 1;
        play(2, 1);
        int home = GameEngine.flags[1];
        int away = GameEngine.flags[3];
        // Read before the restart, to compare the scorers screen with what was saved. Int 20 +
        // slot holds a slot's goals in its low byte, so slot 9 is int 29.
        int[] saved = Phone.stored("menu5");
        Phone.start();
        Phone.screen(2, 0);
        // After the restart, Yes on the sound question leads to the main menu, and Tournament
        // leads to the choice screen. The first cup now opens its hub (10), since a tournament is
        // running.
        Phone.press(Phone.SELECT);
        Phone.screen(1, 2);
        Phone.choose(1, 12);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 10);
        // On the hub the table is item 1, and the result of the match played before the restart is
        // still there.
        assertArrayEquals(new int[]{1, 1, 0, 0, 3}, standing(1, ASHFORD));
        Phone.choose(0, 17);
        assertEquals(home, GameEngine.flags[1]);
        assertEquals(away, GameEngine.flags[3]);
        // Records (18): most goals 2, biggest win by 1, 2 - 1.
        Phone.choose(7, 18);
        int[] flags = GameEngine.flags;
        assertArrayEquals(new int[]{2, 1, 2, 1}, new int[]{flags[0], flags[4], flags[5], flags[6]});
        Phone.press(Phone.BACK);
        Phone.screen(1, 17);
        // Scorers (0): each slot's saved goals.
        Phone.choose(6, 0);
        for (int i = 0; i < 20; ++i) {
            // Each slot's goals on screen equal the low byte of its saved int, and slot 9 shows at
            // least the goal set before the match.
            assertEquals(saved[20 + i] & 0xFF, GameEngine.flags[81 + i]);
        }
        assertTrue(GameEngine.flags[90] >= 1);
    }

    @Test
    public void theTwoTournamentsKeepSeparateSaves() throws Exception {
        start();
        Phone.press(Phone.BACK);
        Phone.screen(1, 10);
        Phone.press(Phone.BACK);
        Phone.screen(1, 12);
        // Item 1 of the choice opens the second cup's team pick (13). Three steps right from
        // Ashford reach Dunmore, so this picker also steps in name order.
        Phone.choose(1, 13);
        Phone.repeat(javax.microedition.lcdui.Canvas.RIGHT, 3);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 11);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 17);
        assertEquals(DUNMORE, GameEngine.state[192]);
        // Int 239 of each tournament's store holds its team: Ashford in menu7 and Dunmore in
        // menu9.
        assertEquals(ASHFORD, Phone.stored("menu7")[239]);
        assertEquals(DUNMORE, Phone.stored("menu9")[239]);
        Phone.press(Phone.BACK);
        Phone.screen(1, 10);
        Phone.press(Phone.BACK);
        Phone.screen(1, 12);
        // The first cup opens straight on its hub, with its own team back in state[192].
        Phone.choose(0, 10);
        assertEquals(ASHFORD, GameEngine.state[192]);
    }
}
