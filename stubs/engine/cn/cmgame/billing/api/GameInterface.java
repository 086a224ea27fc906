/*
 * Stand-in for the billing SDK (not rebuilt here). It never charges: doBilling answers unpaid,
 * unless a test's own call to answerPaidForTest says otherwise.
 */
package cn.cmgame.billing.api;

import android.app.Activity;

public class GameInterface {
	public static final int BILLING_SUCCESS = 1;
	public static final int BILLING_FAILED = 2;
	private static boolean sAnswerPaid = false;

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object arg);
	}

	public static void initializeApp(Activity activity, String gameName, String providerName, String servicePhone) {
	}

	/** For tests only: whether doBilling answers paid. */
	public static void answerPaidForTest(boolean paid) {
		sAnswerPaid = paid;
	}

	public static void doBilling(Activity activity, boolean isSMS, boolean isRepeated, final String billingIndex,
			String cpParam, final IPayCallback callback) {
		final int result = sAnswerPaid ? BILLING_SUCCESS : BILLING_FAILED;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result, billingIndex, null);
			}
		});
	}

	public static void exit(Activity activity) {
		activity.finish();
	}

	public static boolean isMusicEnabled() {
		return true;
	}
}
