// Stand-in for the Tapjoy SDK (no ad service is reached): the notifier that TapjoyConnect answers.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
