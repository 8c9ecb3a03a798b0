/*
 * Plays a match as a frame counter. update advances the clock, moves the ball, rolls for goals at
 * each new game minute, and at the end holds a full-time banner for 30 frames before finish
 * records results and sends Game back to the menus. The live match stays in static fields, so it
 * survives a pause. reset, called from Game.prepareMatch, must come before start for a new match.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the football match engine, which this project does not hold. It runs the
 * clock from 0 to 90 minutes over Game.difficulty real minutes, draws a plain pitch and the
 * scoreboard, and decides goals from the two teams' ratings and the computer's skill. Menu 3 stays
 * loaded meanwhile: its fonts draw the scoreboard and its pause screen runs over the pitch.
 */
final class Match {
    // Text id of "Full time", in bank 3
    private static final int FULL_TIME = 119;
    // The match is 90 minutes of 60 seconds; the clock ends after difficulty * 900 frames.
    static int frames;
    static int[] score = new int[2];
    private static boolean tournament;
    private static int fullTime;
    private static int ballX;
    private static int ballY;
    private static int scorerSide;
    private static char[] scorer;
    /**
     * start replaces it with new Random(seed) when Game.seed >= 0, so the same seed gives the same
     * ball moves and goal rolls.
     */
    private static Random random = new Random();

    private Match() {
    }

    /**
     * A fresh score and clock, before a new match is prepared.
     */
    public static void reset() {
        frames = 0;
        score[0] = 0;
        score[1] = 0;
        fullTime = 0;
        scorer = null;
        ballX = 64;
        ballY = 88;
    }

    /**
     * Starts the match just prepared, or goes on with the interrupted one. It is called while menu
     * 1 is still loaded, so it can tell a tournament match.
     */
    public static void start(boolean resume) {
        if (resume) {
            return;
        }
        tournament = GameEngine.state[194] == 2;
        random = Game.seed >= 0 ? new Random(Game.seed) : new Random();
        for (int side = 0; side < 2; ++side) {
            // Each label is the team tag followed by a space and '0' at positions 3 and 4. setChar
            // pads a shorter tag with spaces, so a two-letter tag still gives five characters.
            Game.scoreLabels[side] = Text.allocate(5, 0);
            Game.scoreLabels[side].set(Game.teamTags[side]);
            Game.scoreLabels[side].setChar(3, ' ');
            Game.scoreLabels[side].setChar(4, '0');
        }
    }

    public static void update(int keys) {
        // A menu 3 loaded again has lost the last scorer's name.
        if (GameEngine.textCache[1][0] == null) {
            GameEngine.setStatusText(scorerSide, scorer, 20);
        }
        if (fullTime > 0) {
            if (--fullTime == 0) {
                finish();
            }
            return;
        }
        // The labels are updated before pausing so that the pause screen shows the current score
        // and clock; the clock does not move this frame.
        if ((keys & 0x20) != 0) {
            updateLabels();
            Game.setState(Game.PAUSE);
            return;
        }
        // minute is taken before frames is counted, so comparing it with the minute afterwards
        // shows whether this frame began a new one. Example: difficulty 3 gives 2700 frames, 30 a
        // minute.
        int length = Game.difficulty * 900;
        int minute = frames * 90 / length;
        ++frames;
        // Java's remainder keeps the sign, so each step is -2 to 2; the clamp keeps the ball
        // inside the pitch lines.
        ballX += random.nextInt() % 3;
        ballY += random.nextInt() % 3;
        ballX = ballX < 8 ? 8 : ballX > 120 ? 120 : ballX;
        ballY = ballY < 24 ? 24 : ballY > 152 ? 152 : ballY;
        // Each new minute either side may score: its rating against the other's, the player's
        // side helped by the skill setting.
        if (frames * 90 / length != minute) {
            for (int side = 0; side < 2; ++side) {
                // Example: ratings 60 and 50 with skill 5 give side 0 an edge of 10 + 10 = 20 and
                // a threshold of 6 + 5 = 11 out of 400; side 1 gets -20 and a threshold of 1.
                int edge = Game.teamInfo[side][10] - Game.teamInfo[1 - side][10] + (side == 0 ? 1 : -1) * (Game.skill - 3) * 5;
                // Masking the sign bit keeps the roll between 0 and 399; a threshold of 0 or less
                // means no goal for that side.
                if ((random.nextInt() & 0x7FFFFFFF) % 400 < 6 + edge / 4) {
                    goal(side);
                }
            }
        }
        if (frames >= length) {
            Game.teamScores[0][8] = score[0];
            Game.teamScores[1][8] = score[1];
            fullTime = 30;
        }
        updateLabels();
    }

    /**
     * A goal: a random outfield starter scores, named on the pause screen; the phone vibrates.
     */
    private static void goal(int side) {
        ++score[side];
        int position = 1 + (random.nextInt() & 0x7FFFFFFF) % 10;
        int player = Game.formation[side][position];
        scorer = Game.playerNames[side][player * 3];
        scorerSide = side;
        GameEngine.setStatusText(side, scorer, 20);
        if (side == 0 && tournament) {
            // The low byte of tournamentStats[20 + slot] counts the goals of the player in that
            // slot.
            GameEngine.tournamentStats[20 + position] = GameEngine.tournamentStats[20 + position] & ~0xFF | (GameEngine.tournamentStats[20 + position] + 1) & 0xFF;
        }
        ballX = 64;
        ballY = 88;
        Game.preview(200);
    }

    private static void updateLabels() {
        // Frames scale to 5400 game seconds. Example: difficulty 3 and frame 1350 give 2700
        // seconds, shown as minute 45, second 0.
        int seconds = frames * 5400 / (Game.difficulty * 900);
        if (Game.homeSwapped) {
            GameEngine.setScoreLabels(seconds / 60, seconds % 60, new int[]{score[1], score[0]}, 1, 0);
        } else {
            GameEngine.setScoreLabels(seconds / 60, seconds % 60, score, 0, 1);
        }
    }

    /**
     * Full time: a tournament keeps its records, then the menus take over again.
     */
    private static void finish() {
        if (tournament) {
            int[] stats = GameEngine.tournamentStats;
            int opponent = stats[60];
            int difference = score[0] - score[1];
            // Records 40 and 41 (most goals scored, with the opponent) and 42 and 43 (most
            // conceded) change only on a strictly higher count, so a tie keeps the earlier
            // opponent.
            if (score[0] > stats[40]) {
                stats[40] = score[0];
                stats[41] = opponent;
            }
            if (score[1] > stats[42]) {
                stats[42] = score[1];
                stats[43] = opponent;
            }
            if (difference > 0 && difference > stats[44]) {
                stats[44] = difference;
                stats[45] = score[0];
                stats[46] = score[1];
                stats[47] = opponent;
            }
            // 48 to 51 keep the widest defeat as a negative difference. A value below -100 counts
            // as no record, so the first defeat always replaces it.
            if (difference < 0 && (stats[48] < -100 || difference < stats[48])) {
                stats[48] = difference;
                stats[49] = score[0];
                stats[50] = score[1];
                stats[51] = opponent;
            }
            GameEngine.syncTournamentStats(true, GameEngine.secondTournamentRecords);
        }
        Game.resumeState = -1;
        // A tutorial takes the restoreHint path even in a tournament, and resumeState then stays
        // -1.
        if (GameEngine.tutorialMode) {
            GameEngine.restoreHint();
        } else if (tournament) {
            Game.resumeState = GameEngine.recordResult();
        }
        GameEngine.fromMatch = false;
        Game.transition = 4;
        Game.setState(Game.BACK_TO_MENU);
    }

    public static void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x2E8A3E);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.drawRect(4, 20, 119, 136);
        g.drawLine(4, 88, 123, 88);
        g.drawArc(49, 73, 30, 30, 0, 360);
        g.drawRect(34, 20, 59, 20);
        g.drawRect(34, 136, 59, 20);
        g.fillRect(ballX - 1, ballY - 1, 3, 3);
        g.setColor(0x0C2E14);
        g.fillRect(0, 0, 128, 16);
        Text home = GameEngine.textCache[0][16];
        Text away = GameEngine.textCache[0][19];
        GameEngine.drawText(g, 2, 2, 0, home, home.length(), 0, Graphics.TOP | Graphics.LEFT);
        GameEngine.drawText(g, 64, 2, 0, Game.timeLabel, Game.timeLabel.length(), 2, Graphics.TOP | Graphics.HCENTER);
        GameEngine.drawText(g, 126, 2, 0, away, away.length(), 0, Graphics.TOP | Graphics.RIGHT);
        if (fullTime > 0) {
            GameEngine.loadText(GameEngine.glyphBuffer, FULL_TIME, 0);
            g.setClip(0, 0, 128, 160);
            g.setColor(0x0C2E14);
            g.fillRect(14, 78, 100, 20);
            GameEngine.drawText(g, 64, 82, 0, GameEngine.glyphBuffer, GameEngine.glyphBuffer.length(), 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
