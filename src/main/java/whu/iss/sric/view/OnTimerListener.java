/*
 * Receives leftTime from GameView at each deal and each tick.
 */
package whu.iss.sric.view;

public interface OnTimerListener {
    // 每秒回调剩余时间
    void onTimer(int leftTime);
}
