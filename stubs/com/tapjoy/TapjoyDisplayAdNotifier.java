// Stand-in for the Tapjoy SDK (no ad service is reached): the notifier that TapjoyConnect answers.
package com.tapjoy;

import android.view.View;

public interface TapjoyDisplayAdNotifier {
	void getDisplayAdResponse(View adView);

	void getDisplayAdResponseFailed(String error);
}
