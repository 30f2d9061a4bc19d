/*
 * Links this game activity's lifecycle to the SF online helper and TalkingDataGA analytics.
 * onCreate installs a handler that starts TalkingDataGA once a channel id arrives. It also
 * registers an SF callback that queues work onto the GL thread and then calls JniProxy.sdkInit.
 * Each lifecycle override calls super first and then forwards the event.
 */
package com.melnoto.fighting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.snowfish.cn.ganga.base.SFActionCallback;
import com.snowfish.cn.ganga.base.SFNativeAdapter;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.tendcloud.tenddata.TalkingDataGA;
import com.ixravia.battle.DragonBattleActivity;
import com.ixravia.battle.JniProxy;

public class AppActivity extends DragonBattleActivity {
	private final String m_tdAppId = "YOUR_TALKINGDATA_APP_ID";

	private void onChannelId(String c) {
		TalkingDataGA.init(this, m_tdAppId, c);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android.util.Log.e("AppActivity", "onCreate");

		// A no-argument Handler binds to the looper of the thread running onCreate, so
		// handleMessage runs on the UI thread.
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				switch (msg.what) {
				// Only Msg_ChannelId is handled, and its bundle must carry "channelId". Other codes
				// are ignored.
				case Msg_ChannelId:
					onChannelId(b.getString("channelId"));
				}
			}
		};
		SFOnlineHelper.onCreate(this);
		SFNativeAdapter.init_listener(this, new SFActionCallback() {
			@Override
			public void callback(Runnable callback) {
				// runOnGLThread only queues the Runnable, so sdkInit on the next line may run
				// before it does.
				AppActivity.this.runOnGLThread(callback);
				JniProxy.sdkInit();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		android.util.Log.e("AppActivity", "onDestroy");
		SFOnlineHelper.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TalkingDataGA.onPause(this);
		android.util.Log.e("AppActivity", "onPause");
		SFOnlineHelper.onPause(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		android.util.Log.e("AppActivity", "onRestart");
		SFOnlineHelper.onRestart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		TalkingDataGA.onResume(this);
		SFOnlineHelper.onResume(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		android.util.Log.e("AppActivity", "onStop");
		SFOnlineHelper.onStop(this);
	}
	static {
		// Runs once, when the class is first initialized, before any onCreate.
		System.loadLibrary("gangaOnlineUnityHelper");
	}
}
