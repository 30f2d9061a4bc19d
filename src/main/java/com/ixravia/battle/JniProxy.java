package com.ixravia.battle;

/**
 * Bridge to the game's native library "game", loaded by DragonBattleActivity.loadSofile.
 */
public class JniProxy {
	public static native void setSdPath(String path);

	public static native void setAndroidVersionCode(int versionCode);

	public static native void gameExit();

	/** Server time in seconds, or 0 when the game has none. */
	public static native long getServerTime();

	public static native int getStaminaRecover();

	public static native String getWorldBossTime();

	public static native void finish();

	public static native void sdkInit();
}
