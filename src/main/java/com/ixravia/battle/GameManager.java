/*
 * Lazily created singleton holding the context from setup and offering device and UI helpers:
 * network type, app name and version, detection of two listed packages by running process name,
 * clipboard access, screenshot saving and an in-page web overlay. Clipboard writes, link opening
 * and the overlay are posted as messages to myHandler, which is created with the instance and so
 * runs them on the looper of the thread that first called getInstance. The overlay code casts
 * mContext to DragonBattleActivity, so setup must receive that activity first. One WebView is kept
 * and reused each time a bulletin opens, moved into the activity's frame layout and removed again
 * on close.
 */
package com.ixravia.battle;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GameManager {

    private static final String TAG = GameManager.class.getSimpleName();
    private static GameManager mInstance = null;
    /**
     * Set only by setup; methods that dereference it throw NullPointerException until then.
     */
    public Context mContext = null;
    /**
     * Created on the first bulletin and kept for later ones, including after closeBulletin.
     */
    private WebView mWebView = null;

    private GameManager() {
    }

    public static GameManager getInstance() {
        if (mInstance == null) {
            mInstance = new GameManager();
        }
        return mInstance;
    }

    /**
     * 判断进程是否开启
     */
    private boolean hasStarted(String pName) {
        try {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.processName.equals(pName)) {
                    return true;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static final String BROWSER_PACKAGE = "com.android.browser";
    private static final String BROWSER_CLASS = "com.android.browser.BrowserActivity";

    /**
     * Tries the stock browser activity by explicit class first, falls back to any ACTION_VIEW
     * handler, and does nothing if both launches throw.
     */
    private void openUrl(String url) {
        Log.e("url======", url);
        Uri uri = Uri.parse(url);
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName(BROWSER_PACKAGE, BROWSER_CLASS);
            mContext.startActivity(intent);
        } catch (Exception ex) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(intent);
            } catch (Exception e) {

            }

        }
    }

    //检测网络情况，是否有网络
    public int checkNetWork() {
        // Returns -1 when neither is connected, 1 for Wi-Fi, 2 for mobile; mobile is checked
        // second, so it wins when both are connected.
        int result = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
                ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected()) {
            result = 1;
        }
        if (mobileInfo != null && mobileInfo.isAvailable() && mobileInfo.isConnected()) {
            result = 2;
        }
        return result;
    }

    /*
     * 关闭游戏内页面
     */

    public void closeBulletin() {
        myHandler.sendEmptyMessage(MSG_CLOSE_BULLETIN);
    }

    /*
     * 返回游戏名称
     */
    public String getAppName() {
        PackageManager pm = mContext.getApplicationContext().getPackageManager();
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Falls back to "Fighting" when the package lookup fails.
        String name = (String) (info != null ? pm.getApplicationLabel(info) : "Fighting");
        return name;
    }

    /*
     * 返回游戏版本
     */
    public String getAppVersion() {
        PackageManager pm = mContext.getPackageManager();
        // Stays "1.0" when the package lookup fails.
        String versionName = "1.0";
        try {
            PackageInfo pinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;

    }

    /**
     * Stops at the first of the two package names found running and returns true; false if neither
     * is.
     */
    public boolean hasCheatApp() {
        String[] appList = new String[]{"cn.mc.sq", "org.sbtools.gamehack"};
        boolean ret = false;
        for (int i = 0; i < appList.length; i++) {
            ret = hasStarted(appList[i]);
            if (ret)
                break;
        }

        return ret;
    }


    /*
     * 保存分享图片
     */
    public void onSavePhoto() {
        // Reads FightingScene.png from the Cocos2d-x writable path and writes it as MelnoToGame.png
        // to external storage, or to the download cache when storage is not mounted.
        Bitmap bitmap = BitmapFactory.decodeFile(Cocos2dxHelper.getCocos2dxWritablePath() + "/FightingScene.png");
        File photoFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            photoFile = new File(Environment.getExternalStorageDirectory() + File.separator + "MelnoToGame.png");
        } else {
            photoFile = new File(Environment.getDownloadCacheDirectory() + File.separator + "MelnoToGame.png");
        }

        try {
            // Creates the parent directories and an empty file first so the output stream has a
            // target.
            if (!photoFile.exists()) {
                File parentDir = new File(photoFile.getParent());
                parentDir.mkdirs();
                photoFile.createNewFile();
            }

            try (FileOutputStream fOut = new FileOutputStream(photoFile)) {
                // Quality 100 is ignored by PNG, which is lossless. If the source image is
                // missing, bitmap is null and the resulting exception lands in the catch below.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            }
        } catch (Exception e) {
            Uri uri = Uri.fromFile(photoFile);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.STREAM", uri);
        }

        // The media scanner broadcast is sent even when saving failed.
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(Uri.fromFile(photoFile));
        mContext.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Game-side reference screen size and requested overlay size, truncated to ints by
     * openBulletin.
     */
    class BulletinParam {

        public String mUrl;
        public int mScreenWidth;
        public int mScreenHeight;
        public int mWidth;
        public int mHeight;
    }

    /**
     * Values are truncated to int and scaled on the handler. A game screen of 960x640 with a
     * 480x320 overlay on a 1920x1080 display gives 960x540. A screen width or height below 1
     * truncates to 0, and the integer division throws ArithmeticException on the handler thread.
     */
    public void openBulletin(String url, float screenWidth, float screenHeight, float width, float height) {
        BulletinParam param = new BulletinParam();
        param.mUrl = url;
        param.mScreenWidth = (int) screenWidth;
        param.mScreenHeight = (int) screenHeight;
        param.mWidth = (int) width;
        param.mHeight = (int) height;
        Message msg = new Message();
        msg.obj = param;
        msg.what = MSG_OPEN_BULLETIN;
        myHandler.sendMessage(msg);
    }

    public void openForum(String url) {
        Message msg = new Message();
        msg.obj = url;
        msg.what = MSG_OPEN_FORUM;
        myHandler.sendMessage(msg);
    }

    public String readFromClipboard() {

        String clipboardStr = "";

        try {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip() == true) {
                ClipData clip = clipboard.getPrimaryClip();

                // Reads the text of the first clip item only; an empty clipboard or any exception,
                // such as a non-text item, returns the empty string.
                clipboardStr = clip.getItemAt(0).getText().toString();
            }
        } catch (Exception e) {

        }
        return clipboardStr;
    }

    public void setup(Context context) {
        this.mContext = context;

    }

    /**
     * Consecutive message codes 1001 to 1005, dispatched by myHandler.
     */
    public static final int MSG_WRITE_DATA_TO_CLIPBOARD = 1001;
    public static final int MSG_READ_DATA_FROM_CLIPBOARD = MSG_WRITE_DATA_TO_CLIPBOARD + 1;
    public static final int MSG_OPEN_FORUM = MSG_READ_DATA_FROM_CLIPBOARD + 1;
    public static final int MSG_OPEN_BULLETIN = MSG_OPEN_FORUM + 1;
    public static final int MSG_CLOSE_BULLETIN = MSG_OPEN_BULLETIN + 1;

    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WRITE_DATA_TO_CLIPBOARD:
                    String content = (String) msg.obj;
                    try {
                        ClipboardManager myClipboard = (ClipboardManager) mContext.getSystemService(
                                Context.CLIPBOARD_SERVICE);
                        ClipData myClip = ClipData.newPlainText(null, content);
                        myClipboard.setPrimaryClip(myClip);
                    } catch (Throwable e) {

                    }
                    break;
                case MSG_OPEN_FORUM:
                    String forumUrl = (String) msg.obj;
                    openUrl(forumUrl);
                    break;

                case MSG_OPEN_BULLETIN:
                    BulletinParam param = (BulletinParam) msg.obj;
                    DragonBattleActivity activity = (DragonBattleActivity) mContext;
                    int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
                    int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
                    // Multiplies before dividing so integer division drops less precision.
                    FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(screenWidth * param.mWidth / param.mScreenWidth, screenHeight * param.mHeight / param.mScreenHeight);
                    lParam.gravity = Gravity.CENTER;
                    // Centred in the frame, with a 15-pixel top margin shifting it slightly.
                    lParam.topMargin = 15;//设置数值为你想要向上移动的高度
                    if (null == mWebView) {
                        mWebView = new WebView(mContext);
                    }
                    // Starts the page at 100% scale.
                    mWebView.setInitialScale(100);

                    mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                    mWebView.setHorizontalScrollBarEnabled(false);
                    WebSettings webSettings = mWebView.getSettings();
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setJavaScriptEnabled(true);
                    mWebView.setLayoutParams(lParam);
                    // A view can have only one parent, and addView throws IllegalStateException
                    // otherwise, so the reused WebView is detached from any previous layout first.
                    ViewGroup vGroup = (ViewGroup) mWebView.getParent();
                    if (vGroup != null) {
                        vGroup.removeView(mWebView);
                    }
                    activity.getFrameLayout().addView(mWebView);
                    mWebView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {

                            super.onPageFinished(view, url);

                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            // Every link tapped in the overlay is handed to openUrl and opened
                            // outside the game, while the overlay stays on the original page.
                            openUrl(url);
                            return true;
                        }

                    });
                    mWebView.loadUrl(param.mUrl);
                    break;

                case MSG_CLOSE_BULLETIN:

                    DragonBattleActivity activity_close = (DragonBattleActivity) mContext;
                    // Only detaches the view; mWebView stays set so the next bulletin reuses it.
                    if (mWebView != null)
                        activity_close.getFrameLayout().removeView(mWebView);

                    break;
            }

            super.handleMessage(msg);
        }
    };

    public void writeToClipboard(String content) {
        // The write runs later on myHandler's thread, so the clipboard is not yet updated when
        // this returns.
        Message msg = new Message();
        msg.obj = content;
        msg.what = MSG_WRITE_DATA_TO_CLIPBOARD;
        myHandler.sendMessage(msg);
    }

}
