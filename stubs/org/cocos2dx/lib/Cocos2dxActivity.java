/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity, which is not part of this source. It only
 * builds the frame layout around the GL view; there is no GL thread, so runOnGLThread posts to the
 * main thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	protected FrameLayout mFramelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.sWritablePath = getFilesDir().getAbsolutePath();
		mFramelayout = new FrameLayout(this);
		mFramelayout.addView(onCreateView());
		setContentView(mFramelayout);
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	public void runOnGLThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
