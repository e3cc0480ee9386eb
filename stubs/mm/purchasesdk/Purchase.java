/*
 * Stand-in for the billing SDK (mm.purchasesdk), which no registry serves. It charges
 * nobody: every order answers unpaid, unless a test has called setPaid(true). Then an order
 * succeeds and what was bought is kept, so that query answers it and unsubscribe drops it.
 * Only the members that Ydmm calls; each answer reaches the listener at once.
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Purchase {
    public static final String INIT_OK = "1010000";
    public static final String INIT_NO_APP = "1010001";
    public static final String ORDER_OK = "1020000";
    public static final String ORDER_UNPAID = "1020001";
    public static final String QUERY_OK = "1030000";
    public static final String QUERY_NONE = "1030001";
    public static final String UNSUBSCRIBE_OK = "1040000";
    public static final String UNSUBSCRIBE_NONE = "1040001";

    private static final Map<String, String> REASONS = new HashMap<String, String>();

    static {
        REASONS.put(INIT_OK, "初始化成功");
        REASONS.put(INIT_NO_APP, "初始化失败：没有应用信息");
        REASONS.put(ORDER_OK, "订购成功");
        REASONS.put(ORDER_UNPAID, "订购失败：未付款");
        REASONS.put(QUERY_OK, "查询成功：已订购");
        REASONS.put(QUERY_NONE, "查询结果：未订购");
        REASONS.put(UNSUBSCRIBE_OK, "退订成功");
        REASONS.put(UNSUBSCRIBE_NONE, "退订失败：未订购");
    }

    private static Purchase instance;
    private static boolean paid;
    private String appId;
    private int orders;
    // 已购买的计费点 -> 交易号
    private final Map<String, String> bought = new HashMap<String, String>();

    public static synchronized Purchase getInstance() {
        if (instance == null) {
            instance = new Purchase();
        }
        return instance;
    }

    /** For tests only: whether orders are paid from now on. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static String getReason(String code) {
        String reason = REASONS.get(code);
        return reason != null ? reason : "未知结果：" + code;
    }

    public void setAppInfo(String appId, String appKey) {
        this.appId = appId;
    }

    public void init(Context context, OnPurchaseListener listener) {
        listener.onInitFinish(appId != null && !appId.isEmpty() ? INIT_OK : INIT_NO_APP);
    }

    public void order(Context context, String payCode, OnPurchaseListener listener) {
        order(context, payCode, 1, null, false, listener);
    }

    public void order(Context context, String payCode, int count, OnPurchaseListener listener) {
        order(context, payCode, count, null, false, listener);
    }

    public void order(Context context, String payCode, int count, boolean nextCycle,
                      OnPurchaseListener listener) {
        order(context, payCode, count, null, nextCycle, listener);
    }

    public void order(Context context, String payCode, int count, String data, boolean nextCycle,
                      OnPurchaseListener listener) {
        if (!paid) {
            listener.onBillingFinish(ORDER_UNPAID, null);
            return;
        }
        String tradeId = appId + "-" + (++orders);
        bought.put(payCode, tradeId);
        HashMap<String, String> result = answer(payCode, tradeId);
        result.put("LeftDay", nextCycle ? "30" : "0");
        listener.onBillingFinish(ORDER_OK, result);
    }

    public void query(Context context, String payCode, OnPurchaseListener listener) {
        query(context, payCode, bought.get(payCode), listener);
    }

    public void query(Context context, String payCode, String tradeId, OnPurchaseListener listener) {
        if (tradeId != null && tradeId.equals(bought.get(payCode))) {
            listener.onQueryFinish(QUERY_OK, answer(payCode, tradeId));
        } else {
            listener.onQueryFinish(QUERY_NONE, null);
        }
    }

    public void unsubscribe(Context context, String payCode, OnPurchaseListener listener) {
        listener.onUnsubscribeFinish(bought.remove(payCode) != null ? UNSUBSCRIBE_OK : UNSUBSCRIBE_NONE);
    }

    private static HashMap<String, String> answer(String payCode, String tradeId) {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("Paycode", payCode);
        result.put("OrderId", tradeId);
        result.put("TradeID", tradeId);
        return result;
    }
}
