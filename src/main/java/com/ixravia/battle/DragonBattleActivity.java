/*
 * Hosts the Cocos2d-x game and runs its startup, checks and shutdown. Before the engine starts it
 * picks which game native library to load, then checks free memory. If memory is sufficient it
 * records device identifiers, holds a screen wake lock, and hands itself to the GameManager
 * singleton and the storage path to JniProxy. The static idMemberCheck flag, cleared when memory
 * is short at creation, gates the memory and cheat checks that run again on start and resume; a
 * failed check shows a dialog whose only button kills the process. Back goes through
 * SFOnlineHelper.exit, while quitGame saves stamina and timing data, schedules a one-minute
 * repeating alarm that onStart cancels, and kills the process.
 */
package com.ixravia.battle;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.melnoto.r.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

@SuppressLint("DefaultLocale")
public class DragonBattleActivity extends Cocos2dxActivity 
{
	public static final int CMD_LOGIN = 60;
	public static final int CMD_LOGOUT = 80;
	public static final int CMD_LOGIN_WITH_WX = 70;
	public static final int CMD_GET_FRIENDS = 90;
	public static final int CMD_SEND_USER_INFO = 110;
	public static final int CMD_BBS = 120;
	public static final int CMD_TRACE_WITH_SDK = 130;
	public static final int CMD_INIT_SDK = 140;
	public static final int CMD_LOGIN_USERCENTER = 210;
	public static final int CMD_LOGOUT_FEIXIN = 170;


	public static final int Msg_Purchase = 10;
	public static final int Msg_Internal = 1000;								// 内部消息
	public static final int Msg_UserInfo_From_Game = 1;
	public final static int Msg_VsersionUpdate = 40;							// 版本检查结果
	public final static int Msg_ChannelId = 300;
	public final static int Msg_User_Login_Suc = 220;
	public final static int Msg_User_Logout_Suc = 230;
	public final static int Msg_User_Pay_Suc = 240;
	public final String MYACTION = "android.intent.action.STARTMYAP";
	/**
	 * Cleared by onCreate when free memory is below mem_limit_value; while false, onCreate skips
	 * device setup and onStart and onResume skip the cheat check, alarm cancel and wake lock.
	 * Nothing in this class sets it back to true, and being static it outlives a single activity
	 * instance in the same process.
	 */
	public static boolean idMemberCheck = true;
	/**
	 * The long cast on the first factor makes the whole product long arithmetic: 80 * 1024 * 1024
	 * = 83,886,080 bytes.
	 */
	public final static long mem_limit_value = (long) 80 *1024*1024;			// 最小内存限制
	public static boolean isSd = false;  // 是否有SD卡
	public static Handler m_handler = null;
	/**
	 * IMEI and MAC_ADD are filled only in onCreate's idMemberCheck block and stay empty strings
	 * otherwise.
	 */
	public static String IMEI = "";
	public static String MAC_ADD = "";
	public static int isResume = 0;

	protected Cocos2dxGLSurfaceView mSurfaceView = null;
	/**
	 * Rebuilt in createNotice and onStart with the same action and request code 0, so the
	 * PendingIntents compare equal and am.cancel matches an alarm set by an earlier instance or
	 * process.
	 */
	PendingIntent pi;
	PowerManager powerManager = null; 
	/**
	 * Non-null only between acquireWakeLock and releaseWakeLock.
	 */
	PowerManager.WakeLock wakeLock = null;  

	static 
	{
		// Only logs a timestamp; the native library is actually loaded by loadSofile from
		// onCreate.
		logTime("Static Loading Libraries");
	}

	// 周期性调用后台运行服务的函数。
	private void createNotice()
	{
		 
		// Cancels any earlier alarm for the same PendingIntent, then sets a repeating RTC_WAKEUP
		// alarm that starts at the current minute with seconds zeroed and repeats every 60,000 ms.
		// Called at hh:34:47, the first trigger is hh:34:00, already in the past, so AlarmManager
		// fires it at once and then about every minute.
		AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
        pi = PendingIntent.getBroadcast(DragonBattleActivity.this, 0, new Intent("android.intent.action.ALARM_ACTION"), 0);//跟真正的闹钟一样,都是用PendingIntent
        Calendar c =Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.SECOND, 0);
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 60000, pi);//60*1000毫秒的闹钟
		Log.w("IxraviaService", "Heartbeat create");	

	}
	
	/**
	 * Sets the named component of this package to enabled without killing the app; any Throwable,
	 * including a missing component, is only logged.
	 */
	protected static void enableComponentIfNeeded(final Context context, final String componentClassName) {
		try {
			// Make sure our components are enabled
			final PackageManager pm = context.getPackageManager();
			if (pm != null) {
				final ComponentName component = new ComponentName(context.getPackageName(), componentClassName);
				final int state = pm.getComponentEnabledSetting(component);
				if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED || state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
					pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				}
			}
		} catch (Throwable e) {
			Log.e("xinge=", e.getMessage());
		}
	}
	public int IsPlatformSupportApi()
	{
		return 0;
	}
	/**
	 * Passes the external storage root with a trailing slash to the native side when storage is
	 * mounted, or an empty string when it is not, and records the result in isSd.
	 */
	public void setSdPath()
	{
		isSd = Environment.getExternalStorageState().equals( 
				Environment.MEDIA_MOUNTED);

		if (isSd == true) {
			JniProxy.setSdPath(Environment.getExternalStorageDirectory().getPath() + "/");
		} else {
			JniProxy.setSdPath("");
		}
	}

	
	

	public static void logTime(String string)
	{
		Log.d("ProfileTime", "The Current Time is " + System.currentTimeMillis() + " milliseconds when " + string);
	}

	public void showGLSurfaceView(boolean show)
	{
		// Uses the Cocos2dxGLSurfaceView singleton rather than mSurfaceView; INVISIBLE hides the
		// view but keeps its place in the layout.
		Cocos2dxGLSurfaceView.getInstance().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	
	
	/**
	 * Looks in the app files directory for libgame<versionCode>.so; if present it is copied to
	 * libgameR<versionCode>.so and the source is deleted, so a dropped-in library is moved once
	 * and then reused. With versionCode 57, files/libgame57.so becomes files/libgameR57.so. If the
	 * package lookup fails, versionCode stays 0 and the names use 0.
	 */
	private void loadSofile()
	{
		 	int versionCode = 0;

				
				String filePath = getApplicationContext().getFilesDir().getPath();
				String packageName = getApplicationContext().getPackageName();
				
				Log.e("filePath=",filePath);
				Log.e("strPacgeName=",packageName);
				
				try {
					PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
					versionCode = pInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					System.out.println("NameNotFoundException error");
					e.printStackTrace();
				}
				
				String v = String.valueOf(versionCode);
				
				String gameSo = filePath + "/libgame" +v+".so";
				String gameSoR = filePath + "/libgameR" +v+".so";
				
				File gameSoFile = new File(gameSo);
				if(gameSoFile.exists()){
					//需要加载的文件存在
					try {
						try (InputStream in = new FileInputStream(gameSo);
								FileOutputStream fs = new FileOutputStream (gameSoR)) {
			            byte[] buffer =new byte[1024];  
			            int byteread=0;  
			            while((byteread=in.read(buffer))!=-1){    
			                fs.write(buffer,0,byteread);  
			            }  
						}
			            // The source is deleted only after the copy loop and both streams close
			            // without an exception.
			            gameSoFile.delete();
					} catch (Exception e) {
						System.out.println("copy error");
						e.printStackTrace();
						// A partial copy is removed, so the packaged library loads instead.
						new File(gameSoR).delete();
					}
				}
				
				File gameSoRFile = new File(gameSoR);
				// A zero-length copy is ignored, so the packaged "game" library loads instead.
				if(gameSoRFile.exists() && gameSoRFile.length() > 0){
					System.load(gameSoR);
				}else{
					System.loadLibrary("game");
				}
				
				// Reached only after one of the two library loads has returned.
				JniProxy.setAndroidVersionCode(versionCode);
	}

	/**
	 * True when ActivityManager reports at least 80 MiB of available memory.
	 */
	private boolean checkAvailableMem() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		long availableMemSize = mi.availMem;
		return (availableMemSize >= mem_limit_value);
	}

	/**
	 * 内存不足退出游戏
	 */
	private void quitGameByAvailableMem() {
		String title = getResources().getString(R.string.alert_mem_no_enough_title);
		String message = getResources().getString(R.string.alert_mem_no_enough_msg);
		showForceExitDialog(title, message);
	}

	/**
	 * A dialog that cannot be cancelled, whose only button kills the process.
	 */
	private void showForceExitDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.alert_positive_btn_txt, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Kills the process directly without finishing the activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		// Prevents back or an outside tap from dismissing the dialog, so the button is the only
		// way out.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 通知用户，使用了外挂
	 */
	private void checkCheatApp() {
		if (GameManager.getInstance().hasCheatApp()) {
			String title = getResources().getString(R.string.alert_title);
			String message = getResources().getString(R.string.alert_dialog_use_cheat_app);
			showForceExitDialog(title, message);
		}
	}
	/**
	 * Hands exit to the SDK: onSDKExit(true) finishes and exits the VM, false leaves the game
	 * running, and onNoExiterProvide asks the native game to show its own exit screen.
	 */
	public void tryExit()
	{
		SFOnlineHelper.exit(this, new SFOnlineExitListener(){
	        public void onSDKExit(boolean isExit){
	        	if(isExit) {
	                //SDK确认退出，结束程序
	                finish();
	                System.exit(0);
	            }
	        }
	        public void onNoExiterProvide(){
	        	 //用户没有退出界面，调用游戏自己的退出界面
	        	 JniProxy.gameExit();            
	        }	        
	    });
	}
	/**
	 * With a surface view it saves stamina and timing values, schedules the alarm and tells the
	 * native side to finish; without one it only finishes the activity. Both paths then run
	 * onDestroy, which releases the wake lock, and kill the process.
	 */
	public void quitGame(boolean needReboot)
	{
		if (mSurfaceView != null) 
		{
			Log.e("","mSurfaceView != null");
			SharedPreferences sharedPreferences = getSharedPreferences("stamina_recover_time", Context.MODE_PRIVATE);
			long exitTime = System.currentTimeMillis()/1000;
			long localTimeDelay = 0;
			
			if(JniProxy.getServerTime()!=0)
				localTimeDelay = JniProxy.getServerTime();
			else
				localTimeDelay = System.currentTimeMillis()/1000;
			// Offset of server time from local time in seconds; with server time 1000100 and local
			// 1000000 it is 100, and 0 when the server time is unknown.
			localTimeDelay = localTimeDelay -  exitTime;
			    
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Set only here; IxraviaService clears it when it restarts the game.
			if(needReboot)
				editor.putBoolean("needReboot", true);
			// commit writes synchronously, so the values reach disk before killProcess below ends
			// the process.
			editor.putInt("stamina_recover_time", JniProxy.getStaminaRecover())
				.putString("stamina_recover_notice", getResources().getString(R.string.notice_tip1))
				.putLong("exit_time",exitTime)
				.putLong("local_time_delay", localTimeDelay)						
				.putString("worldboss_time", JniProxy.getWorldBossTime())
				.commit();
			// The alarm is held by AlarmManager and keeps firing after this process is killed.
			createNotice();
			JniProxy.finish();
			
		}
		else{
			finish();
		}
		onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
		
		
	}
	

	public FrameLayout getFrameLayout()
	{
		// mFramelayout comes from Cocos2dxActivity; GameManager adds its web view overlay to this
		// layout.
		return mFramelayout;
	}

	public void openUrlWithWebView(String urlStr){
		// Width and height equal to the screen's, so the page fills the display.
		GameManager.getInstance().openBulletin(urlStr, 1, 1, 1, 1);
	}

	/**
	 * Needs powerManager, which onCreate sets only when idMemberCheck is true; every caller shares
	 * that condition. Reference counting is off, so one release frees the lock however many
	 * acquires ran.
	 */
	private void acquireWakeLock()  
	{  
		if (null == wakeLock)  
		{  
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Lock");  
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();  
		}  
	}  

	private void releaseWakeLock()  
	{  
		if (null != wakeLock && wakeLock.isHeld() )  
		{  
			wakeLock.release();  
			// Cleared so the next acquireWakeLock creates and acquires a fresh lock.
			wakeLock = null;  
		}  
	}  


	public DragonBattleActivity() 
	{

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logTime("Before loadSofile");
		
		// Runs before super.onCreate so the game library is loaded before the engine setup in
		// Cocos2dxActivity.
		loadSofile();
		logTime("After loadSofile");
		super.onCreate(savedInstanceState);
		logTime("After Cocos2dxActivity.onCreate");
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			// Forces landscape when the activity starts in portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		
		// The dialog is shown, but onCreate still returns normally; only the setup below is
		// skipped.
		if (!checkAvailableMem()) {
			quitGameByAvailableMem();
			idMemberCheck = false;
		}
		logTime("After checkAvailableMem");
		
		if (idMemberCheck) {
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = tm.getDeviceId();
			logTime("After getDeviceId");
			
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			MAC_ADD = wifiManager.getConnectionInfo().getMacAddress();
			logTime("After getMacAddress");
			
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);  
			acquireWakeLock();
			logTime("After acquireWakeLock");
			// Must run before any GameManager call that uses mContext, which the bulletin code
			// casts back to this activity.
			GameManager.getInstance().setup(this);
			setSdPath();
			logTime("After setSdPath");
			

			logTime("After registerXinGe");
		}

	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

		// Requests an RGB565 colour buffer with no alpha, a 16-bit depth buffer and no stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 0);

		// A non-null mSurfaceView makes quitGame take the save-and-alarm path.
		mSurfaceView = glSurfaceView;
		return glSurfaceView;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseWakeLock();
		Log.e("DRBATTLE","onDestroy");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean ret = false;
		switch (keyCode) {
		// Back is consumed here and routed through the SDK exit flow instead of closing the
		// activity.
		case KeyEvent.KEYCODE_BACK:
			tryExit();
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	protected void onPause() {
		super.onPause();
		
		// The lock is released on pause and reacquired in onResume, so the screen is kept on only
		// while the game is in the foreground.
		releaseWakeLock();
		Log.e("DRBATTLE","onPause");
	}

	protected void onResume() {
		
		super.onResume();
		
		Log.e("DRBATTLE","onResume");
		if (idMemberCheck) {
			
			if (checkAvailableMem()) {
				checkCheatApp();
			}

			acquireWakeLock(); 
		}		
	}
	
	@Override
	public void onStart() {
		if (idMemberCheck) {
			if (checkAvailableMem()) {
				checkCheatApp();
			}
			
			// Cancels the repeating alarm that quitGame scheduled, once the game is running again.
			AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
	        pi = PendingIntent.getBroadcast(DragonBattleActivity.this, 0, new Intent("android.intent.action.ALARM_ACTION"), 0);//跟真正的闹钟一样,都是用PendingIntent
	        am.cancel(pi);
		}
		
		super.onStart();
		Log.e("DRBATTLE", "onStart");
	}

	@Override
	public void onStop() {
		Log.e("DRBATTLE", "onstop");
		
		super.onStop();
	}

	/**
	 * Calls the enclosing activity's checkCheatApp on each start command; onBind returns null, so
	 * it cannot be bound.
	 */
	public class checkCheatService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);
			checkCheatApp();
		}
	}
}
