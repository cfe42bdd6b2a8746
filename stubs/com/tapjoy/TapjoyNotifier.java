// Stand-in for the Tapjoy SDK (no ad service is reached): the notifier that TapjoyConnect answers.
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
