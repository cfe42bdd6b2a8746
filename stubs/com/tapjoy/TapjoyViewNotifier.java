// Stand-in for the Tapjoy SDK (no ad service is reached): the notifier that TapjoyConnect answers.
package com.tapjoy;

public interface TapjoyViewNotifier {
	void viewWillOpen(int viewType);

	void viewWillClose(int viewType);

	void viewDidOpen(int viewType);

	void viewDidClose(int viewType);
}
