/*
 * Keeps the running game activity in a static field that onCreate sets, so static code can reach
 * it through Instance(), and holds a static push token.
 */
package com.nhncorp.SKWARA;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity {
	private static GameActivity instance;
	public static String pushToken;

	public static GameActivity Instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
