/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: the writable path is the app's files folder,
 * set by Cocos2dxActivity.onCreate.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	static String sWritablePath = "";

	public static String getCocos2dxWritablePath() {
		return sWritablePath;
	}
}
