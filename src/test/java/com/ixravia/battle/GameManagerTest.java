/*
 * Drives the GameManager singleton against a freshly launched AppActivity under Robolectric. Each
 * method is called the way the native side would call it, and the test checks the Android effects:
 * network type codes, the bulletin WebView over the game frame, browser intents, manifest labels,
 * saved pictures and the clipboard. setUp launches before calling getInstance, because
 * AppActivityTest expects the launch to bind GameManager's mContext to that activity. Calls that
 * post work to the main thread are followed by idle() before any assert.
 */
package com.ixravia.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.melnoto.fighting.AppActivity;
import com.melnoto.fighting.AppActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** GameManager as the launched activity sets it up, called as the game's native side calls it. */
@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {
	private AppActivity activity;
	private GameManager gm;

	@Before
	public void setUp() {
		activity = AppActivityTest.launch();
		gm = GameManager.getInstance();
	}

	/**
	 * Runs every task queued on the main looper, so views, started activities and clipboard writes
	 * that GameManager posts there have taken effect before the checks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a connected NetworkInfo of the given type, the state checkNetWork sees for a live
	 * link.
	 */
	private static NetworkInfo connected(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	@Test
	public void checkNetWorkPrefersMobile() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// No network gives -1 and wifi alone gives 1. Adding mobile gives 2 while wifi is still
		// connected, so mobile is checked ahead of wifi.
		assertEquals(-1, gm.checkNetWork());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected(ConnectivityManager.TYPE_WIFI));
		assertEquals(1, gm.checkNetWork());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, connected(ConnectivityManager.TYPE_MOBILE));
		assertEquals(2, gm.checkNetWork());
	}

	@Test
	public void bulletinOpensScaledClosesAndReuses() {
		// The box is 480x320 in a 960x640 design. The asserts expect half the real display in each
		// side, centred, so the box is scaled from design size to screen size.
		gm.openBulletin("https://example.com/news", 960, 640, 480, 320);
		idle();
		FrameLayout frame = activity.getFrameLayout();
		// Child 0 is the GL view that the activity adds first, so the bulletin sits on top as
		// child 1.
		WebView webView = (WebView) frame.getChildAt(1);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() / 2, lp.width);
		assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight() / 2, lp.height);
		assertEquals(Gravity.CENTER, lp.gravity);
		assertEquals("https://example.com/news", shadowOf(webView).getLastLoadedUrl());

		// Returning true means the WebView does not load the link itself. Instead an ACTION_VIEW
		// intent for the link is started, and it is checked after idle.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/link"));
		idle();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("https://example.com/link"), link.getData());

		gm.closeBulletin();
		idle();
		// Closing detaches the WebView from the frame without dropping it, and the next open puts
		// that same instance back at index 1.
		assertNull(webView.getParent());
		gm.openBulletin("https://example.com/news2", 960, 640, 480, 320);
		idle();
		assertSame(webView, frame.getChildAt(1));
	}

	@Test
	public void openForumTriesStockBrowser() {
		gm.openForum("https://example.com/forum");
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/forum"), intent.getData());
		// The intent names the stock browser's activity class explicitly rather than leaving the
		// choice to the system.
		assertEquals("com.android.browser.BrowserActivity", intent.getComponent().getClassName());
	}

	@Test
	public void appNameAndVersionComeFromManifest() {
		// These are the label and versionName from the test manifest.
		assertEquals("Fighting", gm.getAppName());
		assertEquals("1.0", gm.getAppVersion());
	}

	@Test
	public void savePhotoWritesToStorageOrDownloadCache() throws Exception {
		Bitmap scene = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// onSavePhoto reads FightingScene.png from the engine's writable path, so a small PNG is
		// written there first.
		try (FileOutputStream out = new FileOutputStream(new File(Cocos2dxHelper.getCocos2dxWritablePath(), "FightingScene.png"))) {
			scene.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// With storage mounted, the picture goes to the storage root as MelnoToGame.png, followed
		// by a media-scanner broadcast for that file.
		File saved = new File(Environment.getExternalStorageDirectory(), "MelnoToGame.png");
		gm.onSavePhoto();
		assertTrue(saved.length() > 0);
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());

		// Once storage reads as unmounted, the picture is written to the download cache folder
		// instead. Deleting it first makes the length check prove that this call wrote it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		File cached = new File(Environment.getDownloadCacheDirectory(), "MelnoToGame.png");
		cached.delete();
		gm.onSavePhoto();
		assertTrue(cached.length() > 0);
	}

	@Test
	public void clipboardRoundTrips() {
		// An empty clipboard reads as the empty string, not null. The write must be idled before
		// it can be read back.
		assertEquals("", gm.readFromClipboard());
		gm.writeToClipboard("copied text");
		idle();
		assertEquals("copied text", gm.readFromClipboard());
	}
}
