/*
 * Stand-in for Alipay's PayTask: billing is not rebuilt here. It never takes a payment and always
 * answers unpaid, as Alipay does when the user does not complete the payment (resultStatus 6001).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/**
	 * Ignores the order and flag and always answers unpaid; Alipay's PayTask runs the payment.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
