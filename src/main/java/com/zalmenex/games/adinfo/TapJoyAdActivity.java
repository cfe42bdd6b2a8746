/*
 * Connects to the Tapjoy SDK and drives it through the MyAdInterface lifecycle and ad calls.
 * onCreate reads the app id and key from the config map and sends the connect request; on success,
 * notifiers are installed for earned points and for view open and close events. Closing any Tapjoy
 * view, or a successful offer wall response, runs checkPlayerTapJoyPoints. That method reads the
 * balance, spends all of it, and grants the spent amount as gold through ZalmeNexActivity. showAd
 * chooses the offer wall, a banner display ad or a fullscreen ad by type, and pause and resume
 * switch banner auto-refresh.
 */
package com.zalmenex.games.adinfo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalmenex.games.ZalmeNexActivity;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyDisplayAdNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;
import java.util.Map;

public class TapJoyAdActivity implements MyAdInterface
{

	/**
	 * These are static, so each onCreate call overwrites the credentials for every instance of
	 * this class.
	 */
	private static String tapJoyAppid = "";
	private static String tapjoyAppSecretKey = "";
	/**
	 * Holds the balance read just before spending, so the spend callback can work out how many
	 * points were actually taken.
	 */
	int totalPoint = 0;
	/**
	 * This is where we engage the TapjoyConnect call
	 */
	@Override
	public void onCreate(Bundle savedInstanceState, Activity instance, LinearLayout adLinearLayout, Map<String, Object> map) 
	{
		// A missing key yields null, and a non-String value throws ClassCastException.
		tapJoyAppid = (String)map.get("appId");
		tapjoyAppSecretKey = (String)map.get("appKey");
		// An empty table, so the connect request carries no extra options.
		Hashtable<String, String> flags = new Hashtable<String, String>();
		TapjoyConnect.requestTapjoyConnect(instance.getApplicationContext(), tapJoyAppid, tapjoyAppSecretKey, flags, 
				new TapjoyConnectNotifier(){
				@Override
				public void connectSuccess() {
					TapJoyAdActivity.this.onConnectSuccess();
				}
				@Override
				public void connectFail() {
					onConnectFail();
				}});
	}
	
	public void actionComplement(String action)
	{
		System.out.println("Tapjoy action complements " + action);
        // Tells Tapjoy that the named action has been completed.
        TapjoyConnect.getTapjoyConnectInstance().actionComplete(action);
	}
	
    /**
     * Called when the Tapjoy connect call succeeds; registers the
     * earned-points and view notifiers.
     */
    public void onConnectSuccess() {
        //need to call setEarnedPointsNotifier
    	TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(new TapjoyEarnedPointsNotifier() {
			
			@Override
			public void earnedTapPoints(int amount) {
                TapjoyLog.i("MyAdInterface info", "You've just earned " + amount + " Tap Points!");
			}
		});

        //need to call setTapjoyViewNotifier
        TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(new TapjoyViewNotifier(){

            @Override
            public void viewWillOpen(int viewType) {
                TapjoyLog.i("MyAdInterface info", "viewWillOpen: " + getViewName(viewType));
            }

            @Override
            public void viewWillClose(int viewType) {
                TapjoyLog.i("MyAdInterface info", "viewWillClose: " + getViewName(viewType));
            }

            @Override
            public void viewDidOpen(int viewType) {
                TapjoyLog.i("MyAdInterface info", "viewDidOpen: " + getViewName(viewType));
            }

            @Override
            public void viewDidClose(int viewType) {
                TapjoyLog.i("MyAdInterface info", "viewDidClose: " + getViewName(viewType));
               // Rechecking the balance on every close grants points earned while the view was
               // open.
               checkPlayerTapJoyPoints();
            }
            
        });
    }

    public void checkPlayerTapJoyPoints()
    {
    	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier(){

			// A failed balance query grants nothing and spends nothing.
			@Override
			public void getUpdatePointsFailed(String error) {	
			}

			@Override
			public void getUpdatePoints(String currencyName, int pointTotal) {
                Log.i("MyAdInterface info", "currencyName: " + currencyName);
                Log.i("MyAdInterface info", "pointTotal: " + pointTotal);
                // Only a positive balance is spent, so a zero balance makes no spend request.
                if(pointTotal > 0)
                {
                	totalPoint = pointTotal;
                	// All of the balance is spent at once, so a later check will not grant the
                	// same points again.
                	TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, new TapjoySpendPointsNotifier() {
						@Override
						public void getSpendPointsResponseFailed(String error) {	
						}

						@Override
						public void getSpendPointsResponse(String currencyName, int pointTotal) {
							 // The reward is the balance before spending minus the balance
							 // reported after it. For example, 50 before and 0 after grants 50
							 // gold, and 50 before and 10 after grants 40.
							 int rewardPoint = totalPoint - pointTotal;
							 if(rewardPoint > 0)
			                 {
			                    ZalmeNexActivity.getFreeGoldSucc(rewardPoint);
			                 }
						}});
                }
			}});
    }
    
    /**
     * Called when the Tapjoy connect call fails.
     */
    public void onConnectFail() {
        Log.v("MyAdInterface info", "Tapjoy connect call failed.");
    }

    //Rescales the display ad to the desired width if necessary.
    private static View scaleDisplayAd(View adView, int desired_width) {
        // adView must be a WebView whenever its width differs from desired_width, or the casts
        // below throw ClassCastException.
        int ad_width = adView.getLayoutParams().width;
        int ad_height = adView.getLayoutParams().height;
        if (ad_width != desired_width)
        {
            // Example: ad width 320 and desired width 640 give ratio 2.0, so scaler is 200
            // (percent) and a height of 50 becomes 100, keeping the aspect ratio.
            double ratio = (double) desired_width / ad_width;
            int scaler = (int) (100.0 * ratio);
            ((WebView) adView).getSettings().setSupportZoom(true);
            adView.setPadding(0, 0, 0, 0);
            adView.setVerticalScrollBarEnabled(false);
            adView.setHorizontalScrollBarEnabled(false);
            ((WebView) adView).setInitialScale(scaler);
            ViewGroup.LayoutParams webview_params = new ViewGroup.LayoutParams(desired_width, desired_width * ad_height / ad_width);
            adView.setLayoutParams(webview_params);    
        }
        return adView;
    }
    public String getViewName(final int type) 
    {
		String result = "";
		// Type 2 has no case, so it returns "undefined type: 2".
		switch (type) {
		case 0:
			result += "offer wall ad";
			break;
		case 1:
			result += "fullscreen ad";
			break;
		case 3:
			result += "video ad";
			break;
		case 4:
			result += "daily reward ad";
			break;
		default:
			result = "undefined type: " + type;
			break;
		}
		return result;
	}
    
	@Override
	public void onPlayerLoginSucc(Activity instance, String playerIdString) {
		// Ties Tapjoy's user id to the game's player id after login.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(playerIdString);
	}

	@Override
	public void onStart(Activity instance) {
	}

	@Override
	public void onDestroy(Activity instance) {
	}

	@Override
	public void onStop(Activity instance) {
	}

	@Override
	public void onPause(Activity instance) {
		// Banner refresh stops while paused, and onResume turns it back on.
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
		TapjoyConnect.getTapjoyConnectInstance().appPause();
	}

	@Override
	public void onResume(Activity instance) {
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
		TapjoyConnect.getTapjoyConnectInstance().appResume();
	}

	@Override
	public void showAd(int adType, Activity instance, final LinearLayout adLinearLayout) {
		// adType 0 opens the offer wall, 1 loads a banner into adLinearLayout, and 2 fetches a
		// fullscreen ad; any other value does nothing.
		if(adType == 0)
		{
			TapjoyConnect.getTapjoyConnectInstance().showOffers(new TapjoyOffersNotifier() {
				
				@Override
				public void getOffersResponseFailed(String error) {
			        TapjoyLog.i("MyAdInterface info", "showOffers error: " + error);
				}
				
				@Override
				public void getOffersResponse() {
                    TapjoyLog.i("MyAdInterface info", "showOffers succeeded");
                    // Points may already be waiting, so the balance is checked as soon as the
                    // offer wall responds.
                    checkPlayerTapJoyPoints();
				}
			});
		}
		else if(adType == 1)
		{
			// Enable and retrieve a display ad.
			TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(true);
			TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(instance, new TapjoyDisplayAdNotifier(){

				@Override
				public void getDisplayAdResponseFailed(String error) {
					TapjoyLog.i("MyAdInterface info", "getDisplayAd error: " + error);
				}

				@Override
				public void getDisplayAdResponse(View adView) {
		            TapjoyLog.i("MyAdInterface info", "getDisplayAdResponse");
		            
		            // The banner is scaled to the container's current measured width.
		            int desired_width= adLinearLayout.getMeasuredWidth();
		            
		            View scaled_view = scaleDisplayAd(adView, desired_width);
		            
		            adLinearLayout.removeAllViews();
		            adLinearLayout.addView(scaled_view);
		            // Top padding pushes the banner to the bottom of the container. For example, a
		            // container 150 tall and an ad 100 tall give 50 of padding.
		            adLinearLayout.setPadding(0, adLinearLayout.getMeasuredHeight() - scaled_view.getLayoutParams().height, 0, 0);
				}});
		}
		else if(adType == 2)
		{
			// Retrieve fullscreen ad from TapjoyConnect.
			TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(new TapjoyFullScreenAdNotifier(){

				@Override
				public void getFullScreenAdResponse() {
					// The fullscreen ad is shown only after the fetch succeeds.
					TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
				}

				@Override
				public void getFullScreenAdResponseFailed(int error) {
					TapjoyLog.i("MyAdInterface info", "getFullScreenAdResponseFailed" + error);
				}});
		}
	}

	@Override
	public void hideAd(int adType, Activity instance, final LinearLayout adLinearLayout) {
			// adType is ignored: auto-refresh stops and the container is emptied whichever type
			// was shown.
			TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
			// View removal is posted to the UI thread because views may only be changed there.
			instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {		
		            adLinearLayout.removeAllViews();
				}});
	}
}
