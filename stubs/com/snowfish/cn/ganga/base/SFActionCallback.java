/* Stand-in for the channel SDK's callback, handed the work to run once the SDK is ready. */
package com.snowfish.cn.ganga.base;

public interface SFActionCallback {
	void callback(Runnable runnable);
}
