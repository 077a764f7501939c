// Stand-in for the game engine's activity (cocos2d-x style); the engine itself is not rebuilt.
// It loads the game's native library (the stand-in in stubs/native) and runs GL work on a thread of its own.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
	private Handler glHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.loadLibrary("game");
		Log.d("cocos2d-x", "native library game loaded");
		HandlerThread glThread = new HandlerThread("GLThread");
		glThread.start();
		glHandler = new Handler(glThread.getLooper());
	}

	public void runOnGLThread(Runnable runnable) {
		glHandler.post(runnable);
	}
}
