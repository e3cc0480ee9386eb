/*
 * Runs a timed board game screen with a title and play button, the GameView board, a countdown
 * progress bar, refresh and tip buttons, a coin counter and a coin purchase panel. GameView
 * reports back through three listeners. onTimer drives the progress bar, OnStateChanged sends win
 * or lose to a main-thread handler that shows a MyDialog, and the tool callbacks write coin totals
 * to the "coins" preferences. Purchase buttons go through DoBilling to Ydmm.order, and Ydmm's
 * billing result calls back into saveCount to add coins. Ydmm must be initialised in onCreate
 * before any purchase button is used, and both classes share the "pay" preferences for one-time
 * purchase flags.
 */
package whu.iss.sric.android2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import whu.iss.sric.view.GameView;
import whu.iss.sric.view.OnStateListener;
import whu.iss.sric.view.OnTimerListener;
import whu.iss.sric.view.OnToolsChangeListener;

public class WelActivity extends Activity implements View.OnClickListener,
        OnTimerListener, OnStateListener,
        OnToolsChangeListener {
    private ImageView imgTitle;
    private ImageButton btnPlay;
    private ImageButton btnRefresh;
    private ImageButton btnTip;
    private GameView gameView;
    private ImageView clock;
    private ProgressBar progress;
    private MediaPlayer player;
    private TextView textRefreshNum;
    private TextView textTipNum;
    private ImageButton btnPay;
    private TextView text_tip_pay;
    private TextView text_count;
    private ImageView countbg;
    private MyDialog dialog;
    /**
     * Number of levels cleared. It is static, so it outlives this activity instance within the
     * process. It goes up only on a win while MyDialog.isAdd is set, and both result dialogs show
     * it.
     */
    public static int Count = 0;
    /**
     * Created during activity construction, so it is bound to the main looper. OnStateChanged only
     * queues messages here, which means the dialogs are always built on the main thread.
     */
    private Handler handler = new Handler() {
        // 重写handleMessage(接受处理消息)方法
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 如果消息类型为0,表示成功更新
                case 0:

                    if (MyDialog.isAdd) {
                        Count++;
                    }
                    // The last argument is the time used, taken as total minus remaining. For
                    // example, a total of 100 with progress at 30 passes 70. The flag true marks a
                    // win.
                    dialog = new MyDialog(WelActivity.this, gameView,
                            "您已经顺利闯过：" + Count + "关\n\n胜利！",
                            (gameView.getTotalTime() - progress.getProgress())
                            , true);
                    dialog.show();

                    break;
                // 如果消息类型为1,表示失败
                case 1:
                    // A loss only shows a dialog once the play button has been hidden, which means
                    // a game has actually been started.
                    if (btnPlay.getVisibility() != View.VISIBLE) {
                        dialog = new MyDialog(WelActivity.this, gameView,
                                "您已经顺利闯过：" + Count + "关\n\n失败！",
                                (gameView.getTotalTime() - progress.getProgress()), false);
                        dialog.show();
                    }
                    break;
            }
        }


    };
    private LinearLayout pay_view;
    private Button close;
    private Button ooo1;
    private Button oo1;
    private Button oo2;
    private Button oo3;
    private Button oo4;
    private Button oo5;
    private Button oo6;
    private Button oo8;
    private Button o10;
    private Button o12;
    private Button o14;
    private Button o15;
    private Button o16;
    private Button o18;
    private Button o20;

    private SharedPreferences sdp;
    private String payCodes;
    /**
     * Set to 3 by onBackPressed and onPause and read by onResume. Nothing in this class resets it,
     * so once the activity has been paused, every later resume restarts the timer unless the pay
     * panel is open.
     */
    private static int StateMode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before the findViewById calls below, or they return null.
        this.setContentView(R.layout.welcome);
        //initial payCode
        payCodes = getString(R.string.mmappId);
        // Ydmm is created and initialised here, before any click can reach DoBilling, because
        // order uses the context stored by init.
        mm = new Ydmm();
        mm.init(this);

        // Ydmm writes its one-time purchase flags into this same "pay" file, and DoBilling reads
        // them.
        sdp = getSharedPreferences("pay", MODE_PRIVATE);

        //get UI Instance
        text_count = findViewById(R.id.count);
        countbg = findViewById(R.id.countbg);


        btnPay = findViewById(R.id.tip_pay);
        text_tip_pay = findViewById(R.id.text_tip_pay);
        btnPlay = findViewById(R.id.play_btn);
        btnRefresh = findViewById(R.id.refresh_btn);
        btnTip = findViewById(R.id.tip_btn);
        imgTitle = findViewById(R.id.title_img);
        gameView = findViewById(R.id.game_view);
        clock = findViewById(R.id.clock);
        progress = findViewById(R.id.timer);
        textRefreshNum = findViewById(R.id.text_refresh_num);
        textTipNum = findViewById(R.id.text_tip_num);


        pay_view = findViewById(R.id.pay_view);
        ooo1 = findViewById(R.id.ooo1);
        oo1 = findViewById(R.id.oo1);
        oo2 = findViewById(R.id.oo2);
        oo3 = findViewById(R.id.oo3);
        oo4 = findViewById(R.id.oo4);
        oo5 = findViewById(R.id.oo5);
        oo6 = findViewById(R.id.oo6);
        oo8 = findViewById(R.id.oo8);
        o10 = findViewById(R.id.o10);
        o15 = findViewById(R.id.o15);
        o12 = findViewById(R.id.o12);
        o14 = findViewById(R.id.o14);
        o16 = findViewById(R.id.o16);
        o18 = findViewById(R.id.o18);
        o20 = findViewById(R.id.o20);
        close = findViewById(R.id.Close);


        //set
        progress.setMax(gameView.getTotalTime());

        //listener
        ooo1.setOnClickListener(this);
        oo1.setOnClickListener(this);
        oo2.setOnClickListener(this);
        oo3.setOnClickListener(this);
        oo4.setOnClickListener(this);
        oo5.setOnClickListener(this);
        oo6.setOnClickListener(this);
        oo8.setOnClickListener(this);
        o10.setOnClickListener(this);
        o15.setOnClickListener(this);
        o12.setOnClickListener(this);
        o14.setOnClickListener(this);
        o16.setOnClickListener(this);
        o18.setOnClickListener(this);
        o20.setOnClickListener(this);
        close.setOnClickListener(this);

        btnPay.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnTip.setOnClickListener(this);
        // The game view reports timer ticks, state changes and tool-count changes back to this
        // activity.
        gameView.setOnTimerListener(this);
        gameView.setOnStateListener(this);
        gameView.setOnToolsChangedListener(this);
        GameView.initSound(this);
        //加载动画资源文件
        Animation scale = AnimationUtils.loadAnimation(this, R.anim.scale_anim);

        //开始动画
        imgTitle.startAnimation(scale);
        btnPlay.startAnimation(scale);

        // Background music loops on the title screen. Play pauses it, opening the purchase panel
        // stops it, and state 3 or 5 stops or releases it.
        player = MediaPlayer.create(this, R.raw.bg);
        player.setLooping(true);
        player.start();


        // This runs after text_count is found, because setCount writes to that label.
        initCount();
    }

    /**
     * The first run is detected by a missing "isIntall" flag. It seeds 100 coins and sets the
     * flag. Later runs load the stored count, which defaults to 0 if absent.
     */
    public void initCount() {

        SharedPreferences sdp = this.getSharedPreferences("coins", MODE_PRIVATE);
        boolean flag = sdp.getBoolean("isIntall", false);
        if (!flag) {
            sdp.edit().putBoolean("isIntall", true).commit();
            sdp.edit().putInt("count", 100).commit();
            count_gb = 100;
            setCount(100);
        } else {

            count_gb = sdp.getInt("count", 0);
            setCount(count_gb);
        }
    }

    /**
     * Reads from storage rather than count_gb, so it reflects the last committed value.
     */
    public int getCount() {
        SharedPreferences sdp = this.getSharedPreferences("coins", MODE_PRIVATE);
        return sdp.getInt("count", 0);
    }


    /**
     * Mirrors the coin value set by initCount and saveCount. onRefreshChanged and onTipChanged
     * call setCount without updating it.
     */
    public static int count_gb;

    /**
     * commit writes synchronously before the label is refreshed, so a getCount call right after
     * sees the new value.
     */
    public void setCount(int count) {
        SharedPreferences sdp = this.getSharedPreferences("coins", MODE_PRIVATE);
        sdp.edit().putInt("count", count).commit();
        text_count.setText(count + "金币");
    }


    private Ydmm mm = null;

    public void order_n(String payCode, String callBack, int count) {
        // This is a pass-through. Ydmm posts the actual SDK call to the UI thread, so this returns
        // before any billing result arrives.
        mm.order(payCode, callBack, count);
    }

    /**
     * 更新金币
     */
    public void saveCount(String billingIndex) {
        // Adds coins according to the suffix of the returned billing index. For example, with 100
        // coins stored, payCodes+"04" gives 330. An index that matches no branch, including null,
        // leaves the count unchanged.
        int count = getCount();
        if ((payCodes + "01").equals(billingIndex)) {
            count_gb = count + 1;
            setCount(count + 1);
        } else if ((payCodes + "02").equals(billingIndex)) {
            count_gb = count + 10;
            setCount(count + 10);
        } else if ((payCodes + "03").equals(billingIndex)) {
            count_gb = count + 110;
            setCount(count + 110);
        } else if ((payCodes + "04").equals(billingIndex)) {
            count_gb = count + 230;
            setCount(count + 230);
        } else if ((payCodes + "05").equals(billingIndex)) {
            count_gb = count + 470;
            setCount(count + 470);
        } else if ((payCodes + "06").equals(billingIndex)) {
            count_gb = count + 600;
            setCount(count + 600);
        } else if ((payCodes + "07").equals(billingIndex)) {
            count_gb = count + 730;
            setCount(count + 730);
        } else if ((payCodes + "08").equals(billingIndex)) {
            count_gb = count + 980;
            setCount(count + 980);
        } else if ((payCodes + "09").equals(billingIndex)) {
            count_gb = count + 1250;
            setCount(count + 1250);
        } else if ((payCodes + "10").equals(billingIndex)) {
            count_gb = count + 1900;
            setCount(count + 1900);
        }

    }

    /**
     * 发起计费
     */
    public void DoBilling(String billingIndex) {


        // Items "01" and "02" can be bought only once. Ydmm sets their flag in "pay" on success,
        // and here a set flag blocks the order with a toast. Every other index goes straight to
        // order_n.
        if ((payCodes + "01").equals(billingIndex)) {
            boolean b = sdp.getBoolean(payCodes + "01", false);
            //　０．０１元不可重复购买
            if (b) {
                Toast.makeText(this, "0.01元不可重复购买", Toast.LENGTH_LONG)
                        .show();

                return;
            }
        } else if ((payCodes + "02").equals(billingIndex)) {
            boolean b = sdp.getBoolean(payCodes + "02", false);
            //　０．１元不可重复购买
            if (b) {
                Toast.makeText(this, "0.1元不可重复购买", Toast.LENGTH_LONG)
                        .show();

                return;
            }
        }

        // A quantity of 1 makes Ydmm use the SDK overload without a count. The callback name is
        // empty.
        order_n(billingIndex, "", 1);

    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Marks the activity as left, so the next onResume restarts the timer.
        StateMode = 3;


    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("--------------------------onPause");
        gameView.setMode(3);
        // Recorded so onResume knows the game timer was interrupted.
        StateMode = 3;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("--------------------------onDestroy");
        gameView.setMode(5);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each price button sends a billing index built from the app id plus a two-digit
            // suffix. o10 and o12 send the same index, and so do o14 and o15.
            case R.id.ooo1:
                DoBilling(payCodes + "01");

                break;
            case R.id.oo1:
                DoBilling(payCodes + "02");

                break;
            case R.id.oo2:
                DoBilling(payCodes + "03");

                break;
            case R.id.oo3:
                DoBilling(payCodes + "04");

                break;
            case R.id.oo4:
                DoBilling(payCodes + "05");

                break;
            case R.id.oo5:
                DoBilling(payCodes + "06");

                break;
            case R.id.oo6:
                DoBilling(payCodes + "07");

                break;
            case R.id.oo8:
                DoBilling(payCodes + "08");

                break;
            case R.id.o10:
                DoBilling(payCodes + "09");

                break;
            case R.id.o12:
                DoBilling(payCodes + "09");

                break;
            case R.id.o14:
                DoBilling(payCodes + "10");

                break;
            case R.id.o15:
                DoBilling(payCodes + "10");

                break;
            case R.id.o16:
                DoBilling(payCodes + "12");

                break;
            case R.id.o18:
                DoBilling(payCodes + "13");

                break;
            case R.id.o20:
                DoBilling(payCodes + "14");

                break;
            // Closing the panel restarts the timer that tip_pay stopped. The background music
            // stopped there is not restarted.
            case R.id.Close:
                pay_view.setVisibility(View.GONE);
                gameView.startTimer();
                break;

            case R.id.play_btn://play按钮被按下
                //加载动画资源文件
                Animation scaleOut = AnimationUtils.loadAnimation(this, R.anim.scale_anim_out);
                Animation transIn = AnimationUtils.loadAnimation(this, R.anim.trans_in);

                //开始动画
                btnPlay.startAnimation(scaleOut);
                // Switches from the title screen to the game UI before the slide-in animations and
                // the start of play.
                btnPlay.setVisibility(View.GONE);
                imgTitle.setVisibility(View.GONE);
                gameView.setVisibility(View.VISIBLE);
                btnRefresh.setVisibility(View.VISIBLE);
                btnTip.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                clock.setVisibility(View.VISIBLE);
                textRefreshNum.setVisibility(View.VISIBLE);
                textTipNum.setVisibility(View.VISIBLE);
                text_tip_pay.setVisibility(View.VISIBLE);
                text_count.setVisibility(View.VISIBLE);
                countbg.setVisibility(View.VISIBLE);
                btnPay.setVisibility(View.VISIBLE);

                btnRefresh.startAnimation(transIn);
                btnTip.startAnimation(transIn);
                gameView.startAnimation(transIn);
                player.pause();
                gameView.startPlay();

                break;
            case R.id.refresh_btn://刷新按钮被按下
                //加载动画资源文件
                Animation shake01 = AnimationUtils.loadAnimation(this, R.anim.shake);
                btnRefresh.startAnimation(shake01);
                gameView.refreshChange();
                break;


            case R.id.tip_btn://提示按钮被按下
                // isClean limits tips to one per second. It is cleared here, and handler2 sets it
                // again when message 2 arrives 1000 ms later.
                if (isClean) {
                    isClean = false;
                    Animation shake02 = AnimationUtils.loadAnimation(this, R.anim.shake);

                    btnTip.startAnimation(shake02);
                    gameView.autoClear();
                    handler2.sendEmptyMessageDelayed(2, 1000);
                }
                break;
            case R.id.tip_pay://购买按钮被按下
                Animation shake03 = AnimationUtils.loadAnimation(this, R.anim.shake);

                btnPay.startAnimation(shake03);
                pay_view.setVisibility(View.VISIBLE);


                // The music is stopped rather than paused, and the game timer is frozen while the
                // purchase panel is open.
                player.stop();
                gameView.stopTimer();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTimer(int leftTime) {
        Log.i("onTimer", leftTime + "");
        progress.setProgress(leftTime);
    }

    @Override
    public void OnStateChanged(int StateMode) {
        switch (StateMode) {
            case 1:

                handler.sendEmptyMessage(0);
                break;
            case 2:
                //失败
                handler.sendEmptyMessage(1);
                break;
            case 3:
                player.stop();
                // Reaches into GameView's public player field directly, so that field must be
                // non-null whenever state 3 or 5 is reported.
                gameView.player.stop();
                gameView.stopTimer();
                break;
            case 5:
                player.release();
                gameView.player.release();
                gameView.stopTimer();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("--------------------------onResume");
        // The timer restarts only if the purchase panel is closed, since the panel keeps it frozen
        // until Close, and the activity has been paused at least once.
        if (pay_view.getVisibility() == View.GONE
                && StateMode == 3) {
            gameView.startTimer();
        }

    }


    @Override
    public void onRefreshChanged(int count) {
        // Both tool callbacks treat the reported count as the coin total and persist it as such.
        setCount(count);
    }

    @Override
    public void onTipChanged(int count) {
        setCount(count);
    }

    public void quit() {

        finish();
    }

    private boolean isRest = true;
    /**
     * Gates the tip button. It is true when a tip may be used.
     */
    private boolean isClean = true;
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 2 comes from the tip button's delayed send and re-enables tips.
            if (msg.what == 1) {
                isRest = true;
            } else if (msg.what == 2) {

                isClean = true;
            }

        }
    };
}
