// Stand-in for the Tapjoy SDK (no ad service is reached): the notifier that TapjoyConnect answers.
package com.tapjoy;

public interface TapjoyConnectNotifier {
	void connectSuccess();

	void connectFail();
}
