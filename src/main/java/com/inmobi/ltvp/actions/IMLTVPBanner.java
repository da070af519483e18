package com.inmobi.ltvp.actions;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;

import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.IMAdView;
import com.inmobi.commons.internal.IMLog;
import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.ltvp.actions.IMLTVPAction.IMActionState;
import com.inmobi.ltvp.actions.IMLTVPAction.IMErrorCode;
import com.inmobi.ltvp.container.IMAppEngageActionPrivate;
import com.inmobi.ltvp.net.IMAppEngageNetwork;
import com.inmobi.ltvp.net.IMNetworkCommon.HttpRequestCallback;
import com.inmobi.ltvp.util.IMAppUtils;

import java.util.HashMap;
import java.util.Map;

/*
 * Banner view that requests Engage actions and displays them as ads.
 */
public class IMLTVPBanner extends RelativeLayout {

	/*
	 * Publisher specific instance variables.
	 */
	protected Activity mActivity;
	protected String mAppId;
	private IMAdView adView;
	private IMAdRequest adRequest;

	protected IMLTVPAction.IMActionState actionState = IMActionState.INIT;
	private long placementId;
	private IMLTVPBannerListener listener;
	/**
	 * Refresh interval in seconds; it is turned into milliseconds when scheduling, so 60 gives a
	 * 60000 ms delay.
	 */
	private int refreshInterval = 60;

	protected String baseUrlString;

	protected static final int LISTENER_EVENT_ACTION_LOADED = 100;
	protected static final int LISTENER_EVENT_ACTION_FAILED = 101;
	protected static final int LISTENER_EVENT_ACTION_SHOW = 102;
	protected static final int LISTENER_EVENT_ACTION_DISMISS = 103;
	protected static final int LISTENER_EVENT_ACTION_LEAVE = 104;


	protected IMAppEngageActionPrivate newAction;

	private Map<String, String> requestParams = new HashMap<String, String>();

	public static final int REFRESH_OFF = -1;

	/**
	 * This constructor takes in the activity, (which is the presenting
	 * activity), the appId for the Engage SDK and the placementId.<br>
	 * AppEngage requires an internet connection to request actions.
	 * 
	 * @param activity
	 *            The activity whose context is used to create views.
	 * @param appId
	 *            The app ID used when requesting actions.
	 * @param placementId
	 *            The placementId for the slot in the app where the action will
	 *            be presented.
	 */
	public IMLTVPBanner(Activity activity, String appId, long placementId) {
		super(activity);

		// Generating unique base URL string that needs to be appended by each
		// subcomponent
		baseUrlString = "http://www.localhost.com/" + InternalSDKUtil.incrementBaseUrl() + "/";
		// Checks
		if (activity == null) {
			throw new NullPointerException("activity cannot be null");
		}
		if (appId == null) {
			throw new NullPointerException("appid cannot be null");
		}

		// Initializations
		this.mActivity = activity;
		this.mAppId = appId;
		this.placementId = placementId;
		// These parameters go on every ad request this banner makes.
		requestParams.put("tp", "c_imai");

		// This sets a static shared by all banners, not a per-instance value.
		IMAppUtils.WEBVIEW_USERAGENT = InternalSDKUtil.getUserAgent(mActivity
				.getApplicationContext());
	}

	public void loadAction() {
		IMLog.debug("InMobiLTVPSDK_1.0.1", " ");
		Log.e("InMobiLTVPSDK_1.0.1", ">>>> Start loading Actions <<<<");
		// A second load while one is running does not start another request; the listener gets
		// ACTION_DOWNLOAD_IN_PROGRESS instead.
		if (actionState == IMLTVPAction.IMActionState.LOADING) {
			Log.v("InMobiLTVPSDK_1.0.1", "Action download in progress");
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,
					IMErrorCode.ACTION_DOWNLOAD_IN_PROGRESS, null);
			return;
		}
		actionState = IMActionState.LOADING;
		// Drop any pending refresh so it cannot fire during this load; the next one is scheduled
		// when the load succeeds or fails.
		mHandler.removeMessages(500);

		new IMAppEngageNetwork(mActivity).requestAction(actionCallback, mAppId,
				Long.toString(placementId), null);
	}

	private HttpRequestCallback actionCallback = new HttpRequestCallback() {

		@Override
		public void notifyResult(final int status, final Object data) {
			IMLog.debug("InMobiLTVPSDK_1.0.1", ">>> Got HTTP REQUEST callback. Status: "
							+ status + " ,data=" + data);
			// Status 0 means data holds the action; any other status means data holds an
			// IMErrorCode.
			if (status == 0) {
				// Success
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							newAction = (IMAppEngageActionPrivate) data;
							loadAction(newAction);
						} catch (Exception e) {
							IMLog.debug("InMobiLTVPSDK_1.0.1",
									"Error retrieving action");
							actionState = IMActionState.INIT;
							performCallbackNotification(
									LISTENER_EVENT_ACTION_FAILED,
									IMErrorCode.INTERNAL_ERROR, null);
						}
					}
				});
			} else {
				// failed
				actionState = IMActionState.INIT;
				performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,
						(IMErrorCode) data, null);
			}
		}
	};

	/*
	 * All communications to the Publisher happens through the callback
	 * methods.
	 */
	protected void performCallbackNotification(final int event,
			final IMErrorCode errorCode, final String payload) {
		// A load that ends schedules the next refresh, with a listener or without.
		if (event == LISTENER_EVENT_ACTION_LOADED
				|| event == LISTENER_EVENT_ACTION_FAILED) {
			scheduleRefresh();
		}
		// With no listener nothing is delivered.
		if (listener == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				switch (event) {
				case LISTENER_EVENT_ACTION_LOADED: {
					listener.onActionLoaded(IMLTVPBanner.this);
					break;
				}
				case LISTENER_EVENT_ACTION_FAILED: {
					listener.onActionFailed(IMLTVPBanner.this,
							errorCode);
					break;
				}
				case LISTENER_EVENT_ACTION_LEAVE: {
					listener.onLeaveApplication(IMLTVPBanner.this);
					break;
				}
				case LISTENER_EVENT_ACTION_SHOW:{
					listener.onShowActionScreen(IMLTVPBanner.this);
					break;
				}
				case LISTENER_EVENT_ACTION_DISMISS:{
					listener.onDismissActionScreen(IMLTVPBanner.this);
					break;
				}
				}
			}
		});
	}

	/*
	 * Method used to set the callback Listener. Listener specified by publisher
	 * will be stored.
	 */
	public void setIMLTVPBannerListener(IMLTVPBannerListener listener) {
		this.listener = listener;
	}

	public void setRefreshInterval(int refreshInterval) {
		if (refreshInterval == REFRESH_OFF) {
			this.refreshInterval = REFRESH_OFF;
			mHandler.removeMessages(500);
			return;
		}
		// REFRESH_OFF is accepted as is; any other value under 20 is rejected.
		if (refreshInterval < 20) {
			throw new IllegalArgumentException(
					"Refresh Interval cannot be less than 20 seconds.");
		}
		this.refreshInterval = refreshInterval;
		// Clearing first keeps at most one refresh message pending.
		mHandler.removeMessages(500);
		mHandler.sendEmptyMessageDelayed(500, this.refreshInterval * 1000);
	}

	@Override
	protected void onAttachedToWindow() {
		// Attaching to a window restarts the refresh timer, or clears it when refresh is off.
		setRefreshInterval(refreshInterval);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching stops the refresh timer until the banner is attached again.
		mHandler.removeMessages(500);
		super.onDetachedFromWindow();
	}

	private void scheduleRefresh() {
		if (mHandler.hasMessages(500)) {
			mHandler.removeMessages(500);
		}
		// A detached banner schedules nothing; attaching restarts the timer.
		if (getWindowToken() == null) {
			return;
		}

		// With REFRESH_OFF this still posts a message; the handler checks for REFRESH_OFF and
		// ignores it.
		mHandler.sendEmptyMessageDelayed(500, refreshInterval * 1000);
	}

	/**
	 * Message 500 is the refresh tick; the handler runs on the looper of the thread that
	 * constructs the banner.
	 */
	protected Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 500: // Refresh
				if (refreshInterval == REFRESH_OFF) {
					return true;
				}
				loadAction();
				break;
			}

			return true;
		}
	});

	protected void loadAction(IMAppEngageActionPrivate action) {
		if (action != null && action.getActionType().equals("ad")) {

			// The ad view is created once and reused on later loads.
			if (adView == null) {
				adView = new IMAdView(mActivity, action.getBannerAdUnit(),
						action.getNetworkId());
				adView.setIMAdListener(adListener);
				// The inner ad view's own refresh is turned off so that only this banner's timer
				// triggers reloads.
				adView.setRefreshInterval(REFRESH_OFF);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				addView(adView, params);
				adRequest = new IMAdRequest();
				adRequest.setRequestParams(requestParams);
			}

			// The test-mode flag is read on each load, so changing it affects the next load.
			if (displayAdTestMode && adRequest != null) {
				adRequest.setTestMode(true);
				adView.loadNewAd(adRequest);
			} else if (adRequest != null) {
				adRequest.setTestMode(false);
				adView.loadNewAd(adRequest);
			}
		} else {
			// Only an ad action can be shown in a banner; any other ends the load as failed.
			actionState = IMActionState.INIT;
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,
					IMErrorCode.INTERNAL_ERROR, null);
		}
	}

	private boolean displayAdTestMode = false;

	public void setDisplayAdTestMode(boolean testMode) {
		displayAdTestMode = testMode;
	}

	private IMAdListener adListener = new IMAdListener() {

		@Override
		public void onAdRequestCompleted(IMAdView adView) {
			// Going back to INIT ends LOADING, so the next loadAction is allowed.
			actionState = IMActionState.INIT;
			performCallbackNotification(LISTENER_EVENT_ACTION_LOADED, null, null);
		}

		@Override
		public void onAdRequestFailed(IMAdView adView,
				IMAdRequest.ErrorCode errorCode) {
			actionState = IMActionState.INIT;
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,
					IMErrorCode.INTERNAL_ERROR, null);
		}

		@Override
		public void onDismissAdScreen(IMAdView adView) {
			performCallbackNotification(LISTENER_EVENT_ACTION_DISMISS, null, null);
		}

		@Override
		public void onLeaveApplication(IMAdView adView) {
			performCallbackNotification(LISTENER_EVENT_ACTION_LEAVE, null, null);
		}

		@Override
		public void onShowAdScreen(IMAdView adView) {
			performCallbackNotification(LISTENER_EVENT_ACTION_SHOW, null, null);
		}
	};
}
