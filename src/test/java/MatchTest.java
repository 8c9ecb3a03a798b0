/*
 * Plays quick matches, and one training match, with Match running under menu 3. It checks what the
 * pause screen (menu 3, screen 0), and the menu 1 screens reached from it, do to the score, the
 * clock and the settings. play reaches a running match from a fresh main menu, and pause presses
 * the right soft key and waits for the pause screen. Phone.finish ends a match by setting the
 * score and moving Match.frames to full time while the match is paused. The clock is read through
 * Match.frames, so a test sees the match stopped when that number does not move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The match stand-in with menu 3 over it: full time, the pause screen and what it leads to.
 */
public class MatchTest {
    /**
     * The main menu, Play, then the quick match (0) or training (2).
     */
    private static void play(int mode) throws Exception {
        Phone.mainMenu();
        Phone.press(Phone.SELECT);
        Phone.screen(1, 9);
        Phone.cursor(mode);
        Phone.press(Phone.SELECT);
        // Training has no team pickers: its item runs a command that starts the match at once.
        if (mode == 0) {
            Phone.screen(1, 15);
            Phone.press(Phone.SELECT);
        }
        // Resetting the frame count first lets playing() wait for the count to rise, so it sees
        // this match's clock running rather than a stale count.
        Match.frames = 0;
        Phone.playing();
    }

    private static void pause() {
        Phone.press(Phone.BACK);
        Phone.screen(3, 0);
    }

    @Test
    public void matchRunsToFullTimeAndReturnsToMenu1() throws Exception {
        play(0);
        Phone.finish(2, 1);
        Phone.screen(1, 2);
        // Entry 8 of each team's scores receives the final goals: 2 for the home side and 1 for
        // the away side.
        assertEquals(2, Game.teamScores[0][8]);
        assertEquals(1, Game.teamScores[1][8]);
    }

    @Test
    public void pauseAndResumeKeepScoreAndClock() throws Exception {
        play(0);
        Match.score[0] = 1;
        pause();
        // Half a second with the same frame count shows that the clock stops while the game is
        // paused.
        int frames = Match.frames;
        Phone.pause(500);
        assertEquals(frames, Match.frames);
        // The pause screen's clock element draws cache row 0, index 18, which must hold the game's
        // time label.
        assertEquals(Game.timeLabel.toString(), GameEngine.textCache[0][18].toString());
        Phone.press(Phone.SELECT);
        // After Resume a goal may fall, so the score is only checked not to have dropped below 1.
        Phone.waitFor(() -> Match.frames > frames + 5);
        assertTrue(Match.score[0] >= 1);
    }

    @Test
    public void fourthSubstitutionIsRefused() throws Exception {
        play(0);
        pause();
        // Item 4, Substitutes, opens the team screen (5) of menu 1 over the paused match; its
        // Line-up item then leads to screen 1.
        Phone.choose(4, 5);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 1);
        // Each round selects starter slot i and then bench slot 10 + i, asking for four swaps in
        // all.
        for (int i = 1; i <= 4; ++i) {
            Phone.cursor(i);
            Phone.press(Phone.SELECT);
            Phone.cursor(10 + i);
            Phone.press(Phone.SELECT);
        }
        // The first three swaps hold, so entry 210 + i names slot 10 + i. The fourth pair keeps 4
        // and 14, which is the refused substitution.
        for (int i = 1; i <= 3; ++i) {
            assertEquals(10 + i, GameEngine.state[210 + i]);
        }
        assertEquals(4, GameEngine.state[214]);
        assertEquals(14, GameEngine.state[224]);
        // Back from the line-up reaches screen 5. Back from there runs command 4, which returns to
        // the match because the screen was opened from one.
        Phone.press(Phone.BACK);
        Phone.screen(1, 5);
        Phone.press(Phone.BACK);
        Phone.playing();
        // The match's formation sees the first swap: its second entry is now 11.
        assertEquals(11, Game.formation[0][1]);
    }

    @Test
    public void tacticsChangedInTheMatchReachGameSettings() throws Exception {
        play(0);
        pause();
        byte style = Game.settings[0];
        // Item 3, Tactics, opens screen 24, and Select on its first item opens the tactics screen
        // 20.
        Phone.choose(3, 24);
        Phone.press(Phone.SELECT);
        Phone.screen(1, 20);
        // RIGHT steps the first tactic, which is bound to state[5] and wraps. The expected value
        // is style % 3 + 1: 1 becomes 2, 2 becomes 3 and 3 wraps to 1.
        Phone.action(javax.microedition.lcdui.Canvas.RIGHT);
        // Back stores the flags and returns to screen 24. The new style is already in
        // Game.settings there, and it is still there once the match runs again.
        Phone.press(Phone.BACK);
        Phone.screen(1, 24);
        assertEquals(style % 3 + 1, Game.settings[0]);
        Phone.cursor(1);
        Phone.press(Phone.SELECT);
        Phone.playing();
        assertEquals(style % 3 + 1, Game.settings[0]);
    }

    @Test
    public void quitReturnsToTheMainMenu() throws Exception {
        play(0);
        pause();
        // Quit (item 6) runs command 1 and lands on the main menu. The match is then no longer
        // resumable and its clock stays put.
        Phone.choose(6, 2);
        assertFalse(Game.resumable);
        int frames = Match.frames;
        Phone.pause(300);
        assertEquals(frames, Match.frames);
    }

    @Test
    public void aToggleChangedBeforeATipStaysSet() throws Exception {
        play(0);
        pause();
        // Item 1 steps the sound flag. Item 5 opens the tip, and because leaving for it stores the
        // flags first, the toggle is still set when the pause screen returns.
        Phone.cursor(1);
        Phone.press(Phone.SELECT);
        int sound = GameEngine.flags[0];
        Phone.cursor(5);
        Phone.press(Phone.SELECT);
        Phone.screen(3, 4);
        Phone.press(Phone.BACK);
        Phone.screen(3, 0);
        assertEquals(sound, GameEngine.flags[0]);
        Phone.cursor(0);
        Phone.press(Phone.SELECT);
        Phone.playing();
        // Resuming hands the sound flag on to state[0].
        assertEquals(sound, GameEngine.state[0]);
    }

    @Test
    public void quitFromTheMatchTacticsEndsTheMatch() throws Exception {
        play(0);
        pause();
        Phone.choose(3, 24);
        // The score is raised after the match was left, to check that the next match starts again
        // from 0 - 0.
        Match.score[0] = 2;
        // Menu 1 is loaded again, at the main menu; keys pressed while it loads are dropped.
        int[] flags = GameEngine.flags;
        // Item 2 of screen 24 runs command 3. Menu 1 is then loaded again, which replaces the
        // flags array, so a new array marks the reload.
        Phone.cursor(2);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameEngine.flags != flags);
        Phone.screen(1, 2);
        // The pause lets the reload finish before any key is pressed, since keys sent during it
        // are dropped.
        Phone.pause(500);
        assertFalse(GameEngine.fromMatch);
        Phone.choose(0, 9);
        Phone.choose(0, 15);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameEngine.menuId == 3);
        // The next quick match starts fresh: no goals, and fewer than 50 frames on its clock.
        assertEquals(0, Match.score[0]);
        assertEquals(0, Match.score[1]);
        assertTrue(Match.frames < 50);
    }

    @Test
    public void trainingMatchEndsWithTutorialModeOff() throws Exception {
        play(2);
        assertTrue(GameEngine.tutorialMode);
        // Training still pits two different teams against each other.
        assertNotEquals(Game.teamNames[0].toString(), Game.teamNames[1].toString());
        Phone.finish(0, 0);
        // Training ends on the team screen (5) of menu 1 rather than on the main menu, and
        // tutorial mode is switched off there.
        Phone.screen(1, 5);
        assertFalse(GameEngine.tutorialMode);
    }
}
