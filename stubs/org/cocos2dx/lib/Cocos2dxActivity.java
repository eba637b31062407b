// Stand-in for the cocos2d-x engine's Cocos2dxActivity, which no package registry serves.
// The engine (its GL view and the game's C++ side) is not rebuilt: this is a plain Activity,
// enough for AppActivity to start and run its Java jobs.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
