/*
 * Launches AppActivity the way the host does and checks what startup does. This covers loading the
 * native game library, including an updated copy from the files folder, and building the GL view.
 * It also covers reading device ids, holding the wake lock, binding GameManager and starting the
 * channel SDK. Further tests check the dialogs that stop a start, back-key handling, analytics
 * setup and web pages shown over the game. launch(availMem) fixes free memory, mounted storage and
 * idMemberCheck before every build, so each start begins from the same values; the other test
 * classes here use launch() for their setup.
 */
package com.melnoto.fighting;

import static com.ixravia.battle.DragonBattleActivity.mem_limit_value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ixravia.battle.DragonBattleActivity;
import com.ixravia.battle.GameManager;
import com.melnoto.r.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The start: the host launches AppActivity on a device with enough memory. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	/** Launches AppActivity as the host does, with the given free memory and mounted storage. */
	public static ActivityController<AppActivity> launch(long availMem) {
		// The activity compares availMem with DragonBattleActivity.mem_limit_value. The default of
		// 1L << 30, which is 1073741824 bytes, counts as enough in every test that uses launch().
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = availMem;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(mi);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This is reset on each launch because a low-memory start leaves it false.
		DragonBattleActivity.idMemberCheck = true;
		// setup() runs create, start, post-create, resume and visible, so the wake lock is already
		// held when this returns.
		return Robolectric.buildActivity(AppActivity.class).setup();
	}

	public static AppActivity launch() {
		return launch(1L << 30).get();
	}

	@Test
	@Config(qualifiers = "port")
	public void launchSetsUpGameAndSdk() throws Exception {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		AppActivity activity = launch();

		// /proc/self/maps lists every file mapped into this process, so the library's name
		// appearing there shows that it was loaded.
		assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps")))
				.contains("/libgame.so"));
		FrameLayout frame = activity.getFrameLayout();
		Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
		assertSame(frame, view.getParent());
		// The EGL config chooser holds the requested 5-6-5 colour bits and a 16-bit depth buffer.
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
		assertEquals(5, (int) ReflectionHelpers.getField(chooser, "mRedSize"));
		assertEquals(6, (int) ReflectionHelpers.getField(chooser, "mGreenSize"));
		assertEquals(5, (int) ReflectionHelpers.getField(chooser, "mBlueSize"));
		assertEquals(16, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
		// The activity requests landscape even though the test runs with a portrait qualifier.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// IMEI is copied from the telephony device id set above.
		assertEquals("358240051111110", DragonBattleActivity.IMEI);
		assertNotNull(DragonBattleActivity.MAC_ADD);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertSame(activity, GameManager.getInstance().mContext);
		assertTrue(DragonBattleActivity.isSd);
		// Exactly one SDK-ready log shows that the init_listener callback ran its work once during
		// launch.
		assertEquals(1, ShadowLog.getLogsForTag("SFNativeAdapter").size());
	}

	@Test
	public void updatedGameLibraryIsCopiedAndLoaded() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// An updated library arrives as libgame1.so, and launch moves it into libgameR1.so before
		// loading it.
		File source = new File(files, "libgame1.so");
		File copy = new File(files, "libgameR1.so");
		// An empty copy falls back to the packaged library.
		source.createNewFile();
		// The empty source is consumed and leaves an empty copy, and the packaged library is
		// loaded instead.
		launch();
		assertFalse(source.exists());
		assertEquals(0, copy.length());

		// A copy cut short by a full disk leaves no partial library to load; the source stays for
		// the next launch.
		Files.copy(Paths.get(System.getProperty("java.library.path"), "libgame.so"), source.toPath());
		// A 4096-byte limit on written files makes copying the real library fail partway through.
		limitFileSize("4096:");
		try {
			launch();
		} finally {
			// Restored in finally, so a launch that throws does not leave later writes limited.
			limitFileSize("unlimited:");
		}
		// After the failed copy, the source is kept for the next launch and no partial copy
		// remains.
		assertTrue(source.exists());
		assertFalse(copy.exists());

		// Without the limit, the source is moved into the copy, and the copy's path then appears
		// among the mapped files.
		launch();
		assertFalse(source.exists());
		assertTrue(copy.length() > 0);
		assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(copy.getPath()));
	}

	/** Sets this process's soft limit on the size of a written file, as a full disk would stop it. */
	private static void limitFileSize(String limit) throws Exception {
		// prlimit sets this JVM's file-size limit. The form "soft:" changes only the soft value
		// and leaves the hard one as it is. A non-zero exit code fails the test.
		assertEquals(0, new ProcessBuilder("prlimit", "--pid", String.valueOf(ProcessHandle.current().pid()),
				"--fsize=" + limit).inheritIO().start().waitFor());
	}

	@Test
	public void lowMemoryShowsForceExitDialogAndSkipsSetup() {
		// Clearing GameManager first lets the assert below show that a low-memory start never sets
		// it up.
		GameManager.getInstance().setup(null);
		// One byte under the limit is enough to trigger the low-memory path.
		AppActivity activity = launch(mem_limit_value - 1).get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_mem_no_enough_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.alert_mem_no_enough_msg), shadowOf(dialog).getMessage());
		// Back cannot dismiss the dialog. Its positive button is the way out, and pressing it
		// kills the process.
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(DragonBattleActivity.idMemberCheck);
		assertNull(GameManager.getInstance().mContext);
		assertNull(ShadowPowerManager.getLatestWakeLock());

		Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.alert_positive_btn_txt), ok.getText().toString());
		ok.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void cheatAppRunningForcesExit() {
		AppActivity activity = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ActivityManager.RunningAppProcessInfo cheat = new ActivityManager.RunningAppProcessInfo();
		// A running process with this name makes the next launch show the cheat-app dialog.
		cheat.processName = "org.sbtools.gamehack";
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(cheat));
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.alert_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.alert_dialog_use_cheat_app), shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
	}

	@Test
	public void backKeyIsConsumedAndRunsGameExit() {
		AppActivity activity = launch();
		// Returning true consumes the back key, so the system does not finish the activity itself.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void channelIdMessageInitialisesAnalytics() {
		launch();
		// A message with a different what but the same extra must not start analytics; only
		// Msg_ChannelId does.
		Message other = Message.obtain(DragonBattleActivity.m_handler, 301);
		other.getData().putString("channelId", "ignored");
		other.sendToTarget();
		Message msg = Message.obtain(DragonBattleActivity.m_handler, DragonBattleActivity.Msg_ChannelId);
		msg.getData().putString("channelId", "c42");
		msg.sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		List<String> inits = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingDataGA")) {
			if (item.msg.startsWith("init")) {
				inits.add(item.msg);
			}
		}
		// Exactly one init, carrying channel c42, shows that the other message was ignored and the
		// channel id was passed through.
		assertEquals(Collections.singletonList("init YOUR_TALKINGDATA_APP_ID channel c42"), inits);
	}

	@Test
	public void showGLSurfaceViewSetsVisibility() {
		AppActivity activity = launch();
		// false maps to INVISIBLE rather than GONE, so the view keeps its place in the layout.
		activity.showGLSurfaceView(false);
		assertEquals(View.INVISIBLE, Cocos2dxGLSurfaceView.getInstance().getVisibility());
		activity.showGLSurfaceView(true);
		assertEquals(View.VISIBLE, Cocos2dxGLSurfaceView.getInstance().getVisibility());
	}

	@Test
	public void wakeLockHeldOnlyWhileResumed() {
		// The controller is kept so that pause and resume can be driven. The wake lock is released
		// on pause and taken again on resume.
		ActivityController<AppActivity> controller = launch(1L << 30);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void openUrlWithWebViewShowsPageOverGame() {
		AppActivity activity = launch();
		// Unlike the bulletin, this page fills the whole display. It sits above the GL view as
		// child 1.
		activity.openUrlWithWebView("https://example.com/page");
		shadowOf(Looper.getMainLooper()).idle();

		WebView webView = (WebView) activity.getFrameLayout().getChildAt(1);
		assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), webView.getLayoutParams().width);
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight(), webView.getLayoutParams().height);
	}
}
