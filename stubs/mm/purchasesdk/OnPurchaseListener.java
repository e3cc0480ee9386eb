/*
 * Stand-in for the billing SDK's listener (mm.purchasesdk), which no registry serves:
 * only the callbacks that Ydmm implements. See Purchase.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
    void onAfterApply();

    void onAfterDownload();

    void onBeforeApply();

    void onBeforeDownload();

    void onBillingFinish(String code, HashMap result);

    void onInitFinish(String code);

    void onQueryFinish(String code, HashMap result);

    void onUnsubscribeFinish(String code);
}
