/*
 * Runs one round of a pair-matching tile game on a grid that has an empty ring around the playing
 * area. startPlay deals pairs into map, resets the clock and restarts the music. onTouchEvent
 * selects a tile, and when a second tile of the same fruit connects through link, remove clears
 * both; an empty board then ends the round as a win through setMode. A Runnable posted every
 * second counts leftTime down and ends the round as a loss at zero. refreshChange and autoClear
 * spend the static WelActivity.count_gb balance and report the new value to the tools listener.
 */
package whu.iss.sric.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import whu.iss.sric.android2.R;
import whu.iss.sric.android2.WelActivity;

public class GameView extends View {
    // 棋盘的行列数, 外面一圈空格也可以连线
    private static final int ROW = 8;
    /**
     * With the ring the grid is 10 rows by 8 columns. The 8 × 6 playing area holds 48 tiles, an
     * even count, so startPlay can fill it with 24 pairs.
     */
    private static final int COL = 6;
    // 每局的秒数
    private static final int TOTAL_TIME = 100;
    // 道具价格, 与布局中 text_refresh_num, text_tip_num 显示的一致
    private static final int REFRESH_PRICE = 10;
    private static final int TIP_PRICE = 5;
    /**
     * Fruit number v in map, from 1 to 19, draws FRUITS[v - 1]. The constructor stores that
     * drawable at icons[v] and leaves icons[0] unused, because 0 marks an empty cell.
     */
    private static final int[] FRUITS = {R.drawable.fruit_1, R.drawable.fruit_2,
            R.drawable.fruit_3, R.drawable.fruit_4, R.drawable.fruit_5, R.drawable.fruit_6,
            R.drawable.fruit_7, R.drawable.fruit_8, R.drawable.fruit_9, R.drawable.fruit_10,
            R.drawable.fruit_11, R.drawable.fruit_12, R.drawable.fruit_13, R.drawable.fruit_14,
            R.drawable.fruit_15, R.drawable.fruit_16, R.drawable.fruit_17, R.drawable.fruit_18,
            R.drawable.fruit_19};

    /**
     * Shared by every GameView. It stays null until initSound runs, and until then play ignores
     * every request.
     */
    private static SoundPool soundPool;
    private static int soundChoose, soundDisappear, soundRefresh, soundTip, soundAlarm,
            soundWin, soundLose;

    // 游戏背景音乐
    public MediaPlayer player;
    // 0 表示空格, 其余是水果编号
    int[][] map = new int[ROW + 2][COL + 2];
    /**
     * The selected cell, with x as the column and y as the row, as onTouchEvent builds it; null
     * when nothing is selected.
     */
    private Point selected;
    /**
     * Seconds left in the round. It also gates touches: before the first startPlay and after time
     * runs out it is 0, so taps are ignored.
     */
    private int leftTime;
    private final Drawable[] icons = new Drawable[FRUITS.length + 1];
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private OnTimerListener timerListener;
    private OnStateListener stateListener;
    private OnToolsChangeListener toolsChangeListener;

    /**
     * Each run takes one second off, reports the new value and sounds the alarm once at 10. At 0
     * it ends the round as a loss; otherwise it posts itself again for the next second. Posting
     * only from here and from startTimer keeps a single chain running.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            leftTime--;
            if (timerListener != null) {
                timerListener.onTimer(leftTime);
            }
            if (leftTime == 10) {
                play(soundAlarm);
            }
            if (leftTime <= 0) {
                setMode(2);
            } else {
                postDelayed(this, 1000);
            }
        }
    };

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < FRUITS.length; i++) {
            icons[i + 1] = context.getDrawable(FRUITS[i]);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        // The music player is created once per view, and startPlay restarts it for each deal.
        player = MediaPlayer.create(context, R.raw.back2new);
        player.setLooping(true);
    }

    public static void initSound(Context context) {
        // At most four sounds overlap. The ids returned by load are kept in the static fields that
        // play takes.
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        soundChoose = soundPool.load(context, R.raw.choose, 1);
        soundDisappear = soundPool.load(context, R.raw.disappear1, 1);
        soundRefresh = soundPool.load(context, R.raw.item1, 1);
        soundTip = soundPool.load(context, R.raw.item2, 1);
        soundAlarm = soundPool.load(context, R.raw.alarm, 1);
        soundWin = soundPool.load(context, R.raw.win, 1);
        soundLose = soundPool.load(context, R.raw.lose, 1);
    }

    private static void play(int sound) {
        if (soundPool != null) {
            // Plays at full volume on both channels, with priority 0, no repeats and normal speed.
            soundPool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Each setter keeps one listener and replaces the previous one. Passing null switches the
     * callback off, since every call site checks for null.
     */
    public void setOnTimerListener(OnTimerListener listener) {
        timerListener = listener;
    }

    public void setOnStateListener(OnStateListener listener) {
        stateListener = listener;
    }

    public void setOnToolsChangedListener(OnToolsChangeListener listener) {
        toolsChangeListener = listener;
    }

    public int getTotalTime() {
        return TOTAL_TIME;
    }

    // 发一副新牌, 每种水果成对出现
    public void startPlay() {
        // Each pair takes a random fruit, so one fruit can fill several pairs, but every fruit
        // still appears an even number of times.
        List<Integer> tiles = new ArrayList<Integer>();
        for (int i = 0; i < ROW * COL / 2; i++) {
            int fruit = random.nextInt(FRUITS.length) + 1;
            tiles.add(fruit);
            tiles.add(fruit);
        }
        Collections.shuffle(tiles, random);
        // Tile i goes to row i / COL + 1 and column i % COL + 1; for example, i = 7 lands at row
        // 2, column 2. Ring cells are never written, so they stay 0.
        for (int i = 0; i < tiles.size(); i++) {
            map[i / COL + 1][i % COL + 1] = tiles.get(i);
        }
        // The old selection could point at a cell whose fruit has just changed, so it is cleared.
        selected = null;
        leftTime = TOTAL_TIME;
        if (timerListener != null) {
            timerListener.onTimer(leftTime);
        }
        startTimer();
        // A MediaPlayer must be prepared again after stop before start can run. An exception here
        // is only printed, and start still runs.
        try {
            player.stop();
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player.start();
        invalidate();
    }

    public void startTimer() {
        // Removing first keeps at most one tick pending, so calling this twice does not make the
        // clock run twice as fast. Nothing is posted once time is up or the board is empty.
        removeCallbacks(tick);
        if (leftTime > 0 && !isEmpty()) {
            postDelayed(tick, 1000);
        }
    }

    public void stopTimer() {
        removeCallbacks(tick);
    }

    // 1 胜利, 2 失败, 3 暂停, 5 退出
    public void setMode(int stateMode) {
        // Every state stops the countdown. Only 1 and 2 play a sound; 3 and 5 just reach the
        // listener.
        stopTimer();
        if (stateMode == 1) {
            play(soundWin);
        } else if (stateMode == 2) {
            play(soundLose);
        }
        if (stateListener != null) {
            stateListener.OnStateChanged(stateMode);
        }
    }

    // 打乱剩下的水果
    public void refreshChange() {
        // Below the price nothing happens: no shuffle, no sound and no callback.
        if (WelActivity.count_gb < REFRESH_PRICE) {
            return;
        }
        // Only non-empty cells are gathered, and they are refilled in the same row-major order.
        // Empty cells stay empty and the count of each fruit is unchanged, so 44 tiles stay 44
        // tiles with the same fruits.
        List<Integer> tiles = new ArrayList<Integer>();
        for (int[] row : map) {
            for (int v : row) {
                if (v != 0) {
                    tiles.add(v);
                }
            }
        }
        Collections.shuffle(tiles, random);
        int k = 0;
        for (int[] row : map) {
            for (int c = 0; c < row.length; c++) {
                if (row[c] != 0) {
                    row[c] = tiles.get(k++);
                }
            }
        }
        // The selected cell may now hold a different fruit.
        selected = null;
        // The coins are taken only after the shuffle, and the listener gets the new balance.
        WelActivity.count_gb -= REFRESH_PRICE;
        play(soundRefresh);
        if (toolsChangeListener != null) {
            toolsChangeListener.onRefreshChanged(WelActivity.count_gb);
        }
        invalidate();
    }

    // 提示: 自动消去一对能连上的水果
    public void autoClear() {
        if (WelActivity.count_gb < TIP_PRICE) {
            return;
        }
        // Cells are numbered row-major over the whole 10 × 8 grid, so index 9 is row 1, column 1.
        // Every pair i < j is tried once, which is at most 3160 calls to link.
        int cells = (ROW + 2) * (COL + 2);
        for (int i = 0; i < cells; i++) {
            for (int j = i + 1; j < cells; j++) {
                int r1 = i / (COL + 2), c1 = i % (COL + 2), r2 = j / (COL + 2), c2 = j % (COL + 2);
                // The nonzero check is needed because two empty cells hold the same value 0, and
                // link would accept them. The first linkable pair found is the one removed. When
                // no pair links, no coins are taken.
                if (map[r1][c1] != 0 && link(r1, c1, r2, c2)) {
                    WelActivity.count_gb -= TIP_PRICE;
                    play(soundTip);
                    if (toolsChangeListener != null) {
                        toolsChangeListener.onTipChanged(WelActivity.count_gb);
                    }
                    remove(r1, c1, r2, c2);
                    return;
                }
            }
        }
    }

    /**
     * Emptying the last pair ends the round as a win through setMode(1), which also stops the
     * clock.
     */
    private void remove(int r1, int c1, int r2, int c2) {
        map[r1][c1] = 0;
        map[r2][c2] = 0;
        selected = null;
        play(soundDisappear);
        invalidate();
        if (isEmpty()) {
            setMode(1);
        }
    }

    private boolean isEmpty() {
        for (int[] row : map) {
            for (int v : row) {
                if (v != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    // 同一种水果, 用不超过两个拐角的空格路线连起来
    boolean link(int r1, int c1, int r2, int c2) {
        // Different fruits never link, and neither does a cell with itself. The callers check that
        // the first cell is not empty.
        if (map[r1][c1] != map[r2][c2] || (r1 == r2 && c1 == c2)) {
            return false;
        }
        // First zero turns are tried, then one turn. After that, each empty cell reached by
        // walking straight out from the first tile in one of four directions serves as a first
        // corner, and oneCorner from there adds at most one more turn, so a path has at most two
        // turns in all.
        if (straight(r1, c1, r2, c2) || oneCorner(r1, c1, r2, c2)) {
            return true;
        }
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : dirs) {
            int r = r1 + d[0], c = c1 + d[1];
            // The walk stops at the grid edge or at the first tile, so paths only cross empty
            // cells, including the ring outside the playing area.
            while (r >= 0 && r < ROW + 2 && c >= 0 && c < COL + 2 && map[r][c] == 0) {
                if (oneCorner(r, c, r2, c2)) {
                    return true;
                }
                r += d[0];
                c += d[1];
            }
        }
        return false;
    }

    // 同一行或同一列, 中间全是空格
    private boolean straight(int r1, int c1, int r2, int c2) {
        // Only the cells strictly between the ends are checked. Adjacent cells, and a cell paired
        // with itself, therefore count as joined whatever the ends hold.
        if (r1 != r2 && c1 != c2) {
            return false;
        }
        // signum gives unit steps; for example, from (2, 5) to (2, 2) it gives dr = 0 and dc = -1.
        int dr = Integer.signum(r2 - r1), dc = Integer.signum(c2 - c1);
        for (int r = r1 + dr, c = c1 + dc; r != r2 || c != c2; r += dr, c += dc) {
            if (map[r][c] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries the two corners of the rectangle the ends span, (r1, c2) and (r2, c1). The corner cell
     * must be checked for emptiness here, because straight skips both ends of each segment.
     */
    private boolean oneCorner(int r1, int c1, int r2, int c2) {
        return map[r1][c2] == 0 && straight(r1, c1, r1, c2) && straight(r1, c2, r2, c2)
                || map[r2][c1] == 0 && straight(r1, c1, r2, c1) && straight(r2, c1, r2, c2);
    }

    private int side() {
        // Cells are square and sized so the whole 10 × 8 grid fits; for example, a 480 × 900 view
        // gives min(60, 90) = 60 pixels.
        return Math.min(getWidth() / (COL + 2), getHeight() / (ROW + 2));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int side = side();
        // Only the press counts. A zero cell size, before layout, or a clock that has run out also
        // ends here, and returning true keeps later events coming.
        if (event.getAction() != MotionEvent.ACTION_DOWN || side == 0 || leftTime <= 0) {
            return true;
        }
        // For example, with side 60, a tap at x = 130, y = 200 is row 3, column 2. Taps on the
        // ring or on an empty cell are dropped.
        int r = (int) event.getY() / side, c = (int) event.getX() / side;
        if (r < 1 || r > ROW || c < 1 || c > COL || map[r][c] == 0) {
            return true;
        }
        // A second tap that does not link, whether on the same cell again or on another fruit,
        // moves the selection there instead.
        if (selected != null && link(selected.y, selected.x, r, c)) {
            remove(selected.y, selected.x, r, c);
        } else {
            selected = new Point(c, r);
            play(soundChoose);
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int side = side();
        // Only the playing area is drawn, because the ring cells are always empty.
        for (int r = 1; r <= ROW; r++) {
            for (int c = 1; c <= COL; c++) {
                if (map[r][c] != 0) {
                    Drawable icon = icons[map[r][c]];
                    icon.setBounds(c * side, r * side, (c + 1) * side, (r + 1) * side);
                    icon.draw(canvas);
                }
            }
        }
        if (selected != null) {
            // The white 4-pixel stroke comes from the paint set up in the constructor.
            canvas.drawRect(selected.x * side, selected.y * side,
                    (selected.x + 1) * side, (selected.y + 1) * side, paint);
        }
    }
}
