/*
 * Stand-in for the native game's billing entry point (the native library "game", not rebuilt
 * here), as a Robolectric shadow of JniInterface: it records and prints each billing result.
 */
package com.dalralor.stubs;

import com.dalralor.mhsj.lib.JniInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniInterface.class)
public class ShadowJniInterface {
	public static final List<String> billingResults = Collections.synchronizedList(new ArrayList<String>());

	public static void reset() {
		billingResults.clear();
	}

	@Implementation
	public static void onBillingRst(boolean success, String billingIndex, String orderId) {
		System.out.println("[native] billing result for " + billingIndex + ": " + (success ? "paid" : "failed"));
		billingResults.add(billingIndex + ":" + success);
	}
}
