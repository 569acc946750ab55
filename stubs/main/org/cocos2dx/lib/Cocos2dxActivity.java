/* Stand-in for the cocos2d-x engine's activity, which no registry serves: a plain Activity,
 * with no native library, GL view or scene behind it. */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
