/*
 * Stand-in for the channel SDK's SFNativeAdapter: the SDK is ready at once, so init_listener calls
 * the callback with work that logs it.
 */
package com.snowfish.cn.ganga.base;

import android.app.Activity;
import android.util.Log;

public class SFNativeAdapter {
	public static void init_listener(Activity activity, SFActionCallback callback) {
		callback.callback(new Runnable() {
			@Override
			public void run() {
				Log.i("SFNativeAdapter", "SDK ready");
			}
		});
	}
}
