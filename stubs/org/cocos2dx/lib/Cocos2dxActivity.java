// Stand-in for the cocos2d-x engine's activity: no engine and no renderer. It shows the GL view
// that onCreateView makes, and runs GL thread events at once, as there is no GL thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable event) {
		event.run();
	}
}
