/*
 * Robolectric tests of GameView inside WelActivity. They cover dealing, the linking rules, the
 * countdown and the lost dialog, the next, replay and menu buttons of the win dialog, the
 * coin-priced refresh and tip, and pausing. Each test starts a game through play with a chosen
 * balance, lays out a board through board, taps cells through touch and advances time through
 * idle.
 */
package whu.iss.sric.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import whu.iss.sric.android2.MyDialog;
import whu.iss.sric.android2.R;
import whu.iss.sric.android2.WelActivity;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    private ActivityController<WelActivity> controller;
    private WelActivity activity;
    private GameView gameView;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // These static values can carry over from an earlier test. Resetting them makes the first
        // win show level 1 and the lost dialog show level 0.
        WelActivity.Count = 0;
        MyDialog.isAdd = true;
    }

    private void play(int coins) {
        // Setting isIntall to true marks the first start as done, so the activity starts from
        // exactly the given balance; the 90-coin and 9-coin checks below rely on this.
        RuntimeEnvironment.getApplication().getSharedPreferences("coins", Context.MODE_PRIVATE)
                .edit().putBoolean("isIntall", true).putInt("count", coins).commit();
        controller = Robolectric.buildActivity(WelActivity.class).setup();
        activity = controller.get();
        gameView = activity.findViewById(R.id.game_view);
        activity.findViewById(R.id.play_btn).performClick();
    }

    // 行从上往下, '.' 为空格, 其余字母是水果; 没给出的行全是 'b'
    private void board(String... rows) {
        // Only the playing area, rows 1 to 8 and columns 1 to 6, is written, so the empty ring
        // stays as startPlay left it. Letters become fruit numbers, with 'a' = 1, 'b' = 2 and 'c'
        // = 3. For example, board("a.a...") gives two a's in row 1 and 42 b's below them, 44 tiles
        // in all.
        for (int r = 1; r < gameView.map.length - 1; r++) {
            for (int c = 1; c < gameView.map[r].length - 1; c++) {
                char ch = r <= rows.length ? rows[r - 1].charAt(c - 1) : 'b';
                gameView.map[r][c] = ch == '.' ? 0 : ch - 'a' + 1;
            }
        }
    }

    private void touch(int r, int c) {
        // Uses the same cell size as GameView.side, with 8 columns and 10 rows including the ring,
        // and taps the centre of the cell. For example, side 60 and cell (2, 5) give x = 330, y =
        // 150.
        int side = Math.min(gameView.getWidth() / gameView.map[0].length,
                gameView.getHeight() / gameView.map.length);
        gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                (c + 0.5f) * side, (r + 0.5f) * side, 0));
    }

    private int[] sortedTiles() {
        // Sorts the nonzero values of the whole map, so fruit counts can be compared or checked
        // for pairs.
        int[] all = Arrays.stream(gameView.map).flatMapToInt(Arrays::stream).filter(v -> v != 0).toArray();
        Arrays.sort(all);
        return all;
    }

    private void idle(int seconds) {
        // Advances the main looper clock, so tick callbacks and posted work that fall due in that
        // time run; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String coins() {
        return ((TextView) activity.findViewById(R.id.count)).getText().toString();
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.timer)).getProgress();
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.text_message)).getText().toString();
    }

    private void win() {
        // Only two a's remain, joined straight through the empty cell (1, 2). Removing them
        // empties the board and ends the round as a win, and idle(0) lets the dialog show.
        board("a.a...", "......", "......", "......", "......", "......", "......", "......");
        touch(1, 1);
        touch(1, 3);
        idle(0);
    }

    @Test
    public void playDealsABoardOfPairsAndStartsTheMusic() {
        play(100);
        assertEquals(View.GONE, activity.findViewById(R.id.play_btn).getVisibility());
        assertEquals(View.VISIBLE, gameView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tip_pay).getVisibility());
        assertTrue(gameView.player.isPlaying());
        int[] all = sortedTiles();
        assertEquals(48, all.length);
        // Once sorted, an even count of every fruit puts equal values at i and i + 1 for every
        // even i.
        for (int i = 0; i < all.length; i += 2) {
            assertEquals(all[i], all[i + 1]);
        }
        // Row 0 is the ring above the playing area and must stay empty.
        for (int v : gameView.map[0]) {
            assertEquals(0, v);
        }
    }

    @Test
    public void linkRemovesPairsJoinedWithinTwoTurns() {
        play(100);
        // The linked paths are a straight run along row 2, one turn at (2, 3), two turns at (2, 3)
        // and (4, 3), and a route that goes up from row 1 into ring row 0 and comes back down at
        // column 6. Each call to board rewrites the whole playing area, so a removed pair does not
        // affect the next case.
        String[][] linked = {
                {"bbbbbb", "ba..ab"},                                   // 直线
                {"bbbbbb", "ba.bbb", "bbabbb"},                         // 一个拐角
                {"bbbbbb", "ba.bbb", "bb.bbb", "bb..ab"},               // 两个拐角
                {"abbbba"},                                             // 经过棋盘外一圈
        };
        // Each entry holds the row and column of the first tap, then the row and column of the
        // second.
        int[][] ends = {{2, 2, 2, 5}, {2, 2, 3, 3}, {2, 2, 4, 5}, {1, 1, 1, 6}};
        for (int i = 0; i < linked.length; i++) {
            board(linked[i]);
            touch(ends[i][0], ends[i][1]);
            touch(ends[i][2], ends[i][3]);
            assertEquals(i + "", 0, gameView.map[ends[i][0]][ends[i][1]]);
            assertEquals(i + "", 0, gameView.map[ends[i][2]][ends[i][3]]);
        }
        // The three-turn path runs right to (2, 3), down to (4, 3), right to (4, 5) and down to
        // (6, 5), one turn more than link allows.
        String[][] refused = {
                {"bbbbbb", "ba.bbb", "bb.bbb", "bb...b", "bbbb.b", "bbbbab"}, // 三个拐角
                {"bbbbbb", "bacbbb"},                                   // 不同水果
        };
        int[][] refusedEnds = {{2, 2, 6, 5}, {2, 2, 2, 3}};
        for (int i = 0; i < refused.length; i++) {
            board(refused[i]);
            touch(refusedEnds[i][0], refusedEnds[i][1]);
            touch(refusedEnds[i][2], refusedEnds[i][3]);
            assertNotEquals(0, gameView.map[refusedEnds[i][0]][refusedEnds[i][1]]);
            assertNotEquals(0, gameView.map[refusedEnds[i][2]][refusedEnds[i][3]]);
        }
    }

    @Test
    public void countdownMovesTheTimeBarAndItsEndShowsTheLostDialog() {
        play(100);
        assertEquals(100, progress());
        idle(1);
        assertEquals(99, progress());
        // After the first second, 99 seconds remain. The 101 further seconds cover them, the tick
        // stops at 0, and the lost dialog shows 0 levels passed.
        idle(101);
        assertEquals(0, progress());
        assertEquals("您已经顺利闯过：0关\n\n失败！", dialogText());
    }

    @Test
    public void winShowsTheDialogAndNextDealsANewBoard() {
        play(100);
        win();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("您已经顺利闯过：1关\n\n胜利！", dialogText());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.next_imgbtn).getVisibility());
        // Clicking next dismisses the dialog and deals a full board of 48 tiles.
        dialog.findViewById(R.id.next_imgbtn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(48, sortedTiles().length);
    }

    @Test
    public void replayAfterAWinDoesNotCountTheLevelAgain() {
        play(100);
        win();
        // Replay after a win sets isAdd to false, so winning again still shows level 1. Next sets
        // it back, and the following win shows level 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.replay_imgbtn).performClick();
        win();
        assertEquals("您已经顺利闯过：1关\n\n胜利！", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.next_imgbtn).performClick();
        win();
        assertEquals("您已经顺利闯过：2关\n\n胜利！", dialogText());
    }

    @Test
    public void menuLeavesTheGame() {
        play(100);
        win();
        // The menu button calls quit on the activity, which finishes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_imgbtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshShufflesForItsPriceAndNeedsTheCoins() {
        play(100);
        int[] before = sortedTiles();
        // The price of 10 takes 100 coins down to 90. The sorted tiles are unchanged, so the
        // fruits were only moved.
        activity.findViewById(R.id.refresh_btn).performClick();
        assertEquals("90金币", coins());
        assertEquals(90, activity.getCount());
        assertArrayEquals(before, sortedTiles());

        play(9);
        // Each row is cloned, because copying only the outer array would share the rows and see
        // any later change.
        int[][] map = Arrays.stream(gameView.map).map(int[]::clone).toArray(int[][]::new);
        // With 9 coins, below the price of 10, both the board and the balance stay as they were.
        activity.findViewById(R.id.refresh_btn).performClick();
        assertEquals("9金币", coins());
        assertArrayEquals(map, gameView.map);
    }

    @Test
    public void tipClearsOnePairForItsPriceOncePerSecond() {
        play(100);
        board("a.a...");
        // In row-major order the first linkable pair is the two a's, so 44 tiles drop to 42 and
        // 100 coins to 95. A second click within the same second removes nothing, and idle(1) lets
        // that second pass before the next game starts.
        activity.findViewById(R.id.tip_btn).performClick();
        assertEquals("95金币", coins());
        assertEquals(42, sortedTiles().length);
        activity.findViewById(R.id.tip_btn).performClick();
        assertEquals(42, sortedTiles().length);
        idle(1);

        // 4 coins is below the tip price of 5, so nothing changes.
        play(4);
        board("a.a...");
        activity.findViewById(R.id.tip_btn).performClick();
        assertEquals("4金币", coins());
        assertEquals(44, sortedTiles().length);
    }

    @Test
    public void pauseStopsTheCountdownAndResumeGoesOn() {
        play(100);
        // Pausing the activity stops the music and the countdown: five seconds leave the bar at
        // 100. After resume, one second brings it to 99.
        controller.pause();
        assertFalse(gameView.player.isPlaying());
        idle(5);
        assertEquals(100, progress());
        controller.resume();
        idle(1);
        assertEquals(99, progress());
    }
}
