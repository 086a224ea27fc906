/*
 * Hands a billing result, order id and index to native code.
 */
package com.dalralor.mhsj.lib;

public class JniInterface
{
	public static native void onBillingRst(boolean bBillingSucc,
			String strOrderId, String strBillingIndex);
}
