/*
 * Receives the coin balance after GameView spends coins on a refresh or a tip.
 */
package whu.iss.sric.view;

public interface OnToolsChangeListener {
    // 刷新后的金币余额
    void onRefreshChanged(int count);

    // 提示后的金币余额
    void onTipChanged(int count);
}
