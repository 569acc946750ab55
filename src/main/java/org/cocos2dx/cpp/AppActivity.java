/*
 * Starts the game's activity and builds the ConnectIAP that the game's native side reaches through
 * a static field, writing default state when no Data.bin is in the app's files. Activity results
 * go to ConnectIAP's billing helper first, and only those it doesn't claim reach the base
 * activity.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	// where the game's native side reaches it
	public static ConnectIAP connectIAP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before ConnectIAP is built, so the answer depends only on what earlier launches
		// left.
		boolean firstLaunch = !new File(getFilesDir(), "Data.bin").exists();
		connectIAP = new ConnectIAP(this);
		if (firstLaunch) {
			try {
				// A failure is only printed, and the launch goes on without defaults.
				connectIAP.setDefaults();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CryptoInitializationException e) {
				e.printStackTrace();
			} catch (KeyChainException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Needs onCreate to have set connectIAP first.
		if (!connectIAP.mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	// the game's C++: its gogoasa, -1 when it has none
	public static native int ConnectGetGogoasa();

	// the game's C++: tells it of a purchase (3 = all levels unlocked)
	public static native void ConnectNDKBridgeCpp(int code);
}
