/*
 * Robolectric tests that drive WelActivity through its views. They cover the welcome screen and
 * starting balance, buying coin packs through the billing classes in mm.purchasesdk, the pay panel
 * pausing the countdown, and the order, query and unsubscribe results of Ydmm as logged under the
 * tag ydmm. They also check that the players are released on destroy. setUp makes every
 * MediaPlayer playable, records each created player in order and makes orders unpaid, so each test
 * turns payment on when it needs it.
 */
package whu.iss.sric.android2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mm.purchasesdk.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import whu.iss.sric.view.GameView;

@RunWith(RobolectricTestRunner.class)
public class WelActivityTest {
    private ActivityController<WelActivity> controller;
    private WelActivity activity;
    /**
     * Every MediaPlayer created while a test runs, in creation order; the first test reads index 1
     * as the welcome music.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        // The shadow player needs media info for each source before it can be prepared or played.
        // Here every source gets a duration of 600000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // paid is a static flag, so it is reset before every test.
        Purchase.setPaid(false);
        controller = Robolectric.buildActivity(WelActivity.class).setup();
        activity = controller.get();
    }

    private String coins() {
        return ((TextView) activity.findViewById(R.id.count)).getText().toString();
    }

    private void buy(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 监听器记下的结果, 不含发起调用时的日志
    private List<String> billingLog() {
        List<String> log = new ArrayList<String>();
        // Collects the messages logged under ydmm in log order; the tests match result messages
        // against Purchase.getReason.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ydmm")) {
            if (!item.msg.contains("payCode")) {
                log.add(item.msg);
            }
        }
        return log;
    }

    @Test
    public void startShowsTheWelcomeAndAFirstStartGivesHundredCoins() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_img).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pay_view).getVisibility());
        // Init succeeds only when an app id was set, so this result shows the activity passed one.
        assertTrue(billingLog().contains(Purchase.getReason(Purchase.INIT_OK)));
        assertEquals("100金币", coins());
        assertEquals(100, activity.getCount());
        // The second player created is the welcome music, and pressing play stops it.
        MediaPlayer welcome = players.get(1);
        assertTrue(welcome.isPlaying());
        activity.findViewById(R.id.play_btn).performClick();
        assertFalse(welcome.isPlaying());

        // The balance must carry over into a new activity and into the static count_gb: 150 is
        // set, and 150 is shown.
        activity.setCount(150);
        activity = Robolectric.buildActivity(WelActivity.class).setup().get();
        assertEquals("150金币", coins());
        assertEquals(150, WelActivity.count_gb);
    }

    @Test
    public void unpaidOrderKeepsTheBalance() {
        activity.findViewById(R.id.play_btn).performClick();
        activity.findViewById(R.id.tip_pay).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pay_view).getVisibility());
        // With payment off the order fails, the toast reports it and the balance stays at 100.
        buy(R.id.oo2);
        assertEquals("购买失败", ShadowToast.getTextOfLatestToast());
        assertEquals("100金币", coins());
        assertEquals(100, activity.getCount());
    }

    @Test
    public void paidOrderAddsThePackAndCheapPacksSellOnce() {
        // Worked balance: 100 + 110 for oo2 = 210, + 1 for ooo1 = 211, + 10 for oo1 = 221. The
        // second ooo1 and the second oo1 add nothing and show a refusal toast.
        Purchase.setPaid(true);
        buy(R.id.oo2);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertEquals("210金币", coins());
        buy(R.id.ooo1);
        assertEquals("211金币", coins());
        buy(R.id.ooo1);
        assertEquals("0.01元不可重复购买", ShadowToast.getTextOfLatestToast());
        buy(R.id.oo1);
        buy(R.id.oo1);
        assertEquals("0.1元不可重复购买", ShadowToast.getTextOfLatestToast());
        assertEquals("221金币", coins());
        assertEquals(221, activity.getCount());
    }

    @Test
    public void closeHidesThePanelAndRestartsTheCountdown() {
        ProgressBar timer = activity.findViewById(R.id.timer);
        activity.findViewById(R.id.play_btn).performClick();
        activity.findViewById(R.id.tip_pay).performClick();
        // Three seconds with the panel open leave the bar at 100, so opening the panel stopped the
        // countdown. Closing it restarts the countdown, and one second later the bar reads 99.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(100, timer.getProgress());
        activity.findViewById(R.id.Close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.pay_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(99, timer.getProgress());
    }

    @Test
    public void ydmmOrdersQueriesAndUnsubscribesThroughTheBillingSdk() {
        Ydmm mm = new Ydmm();
        mm.init(activity);
        // the stand-in keeps what other tests bought: a pack that none of them buys
        String payCode = activity.getString(R.string.mmappId) + "09";
        // Before the order, the query answers QUERY_NONE. After a paid order it answers QUERY_OK,
        // and unsubscribing twice gives UNSUBSCRIBE_OK then UNSUBSCRIBE_NONE. Reading only the
        // last four log entries keeps earlier lines, such as those from init and the order, out of
        // the check.
        mm.query(payCode, "", null);
        Purchase.setPaid(true);
        mm.order(payCode, "", 1, true, "data");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1350金币", coins());
        mm.query(payCode, "", null);
        mm.unsubscribe(payCode, "");
        mm.unsubscribe(payCode, "");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> log = billingLog();
        assertEquals(Purchase.getReason(Purchase.QUERY_NONE), log.get(log.size() - 4));
        assertEquals(Purchase.getReason(Purchase.QUERY_OK), log.get(log.size() - 3));
        assertEquals(Purchase.getReason(Purchase.UNSUBSCRIBE_OK), log.get(log.size() - 2));
        assertEquals(Purchase.getReason(Purchase.UNSUBSCRIBE_NONE), log.get(log.size() - 1));
    }

    @Test
    public void backLeavesAndDestroyReleasesThePlayers() {
        activity.findViewById(R.id.play_btn).performClick();
        // Back during play finishes the activity. The lifecycle is then run through destroy, so
        // the game view's player can be checked as released, in the END state.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        GameView gameView = activity.findViewById(R.id.game_view);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(gameView.player).getState());
    }
}
