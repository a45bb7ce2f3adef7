// Stand-in for SDL's Java activity: no registry serves it, and no native code loads here.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
	public static SDLActivity mSingleton;
	public static boolean mBrokenLibraries; // no native library to fail

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This only records the singleton, whereas SDL's own onCreate also loads the native
		// libraries and builds its surface and layout.
		super.onCreate(savedInstanceState);
		mSingleton = this;
	}

	// Where SDL hands keys to native code, log them.
	public static void onNativeKeyDown(int keycode) {
		Log.i("SDL", "key down " + keycode);
	}

	public static void onNativeKeyUp(int keycode) {
		Log.i("SDL", "key up " + keycode);
	}
}
