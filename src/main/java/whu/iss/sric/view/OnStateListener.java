/*
 * Receives the state codes that GameView.setMode passes on.
 */
package whu.iss.sric.view;

public interface OnStateListener {
    // 1 胜利, 2 失败, 3 暂停, 5 退出
    void OnStateChanged(int StateMode);
}
