/* Stand-in for the game's native library (its C++ is not in this repository): a Robolectric
 * shadow of AppActivity's two native methods. No game runs, so it has no gogoasa to give. */
package org.cocos2dx.cpp;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
	@Implementation
	protected static int ConnectGetGogoasa() {
		return -1;
	}

	@Implementation
	protected static void ConnectNDKBridgeCpp(int code) {
		Log.d("game", "ConnectNDKBridgeCpp(" + code + ")");
	}
}
