/*
 * Loads and shows one interstitial "action" for an activity. loadAction asks IMAppEngageNetwork
 * for an action, and requestCallback passes the result to loadAction(newAction), which turns it
 * into an ad interstitial, a custom-data event, or an HTML page in an AppEngageWebView; showAction
 * then displays it. State changes (INIT, LOADING, READY, ACTIVE, AWAITING_ACTION) are driven
 * mostly by messages to mHandler, posted by the web view and the ad listener. Listener events
 * reach the UI thread through performCallbackNotification. isGivenCallback marks that an accepted
 * response was delivered; after close it keeps the state at AWAITING_ACTION until registerPing
 * sends a goal ping and message 405 resets it.
 */
package com.inmobi.ltvp.actions;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;
import com.inmobi.androidsdk.ai.container.IMWebView;
import com.inmobi.commons.internal.IMLog;
import com.inmobi.commons.internal.InternalSDKUtil;
import com.inmobi.ltvp.actions.IMLTVPAction.IMActionState;
import com.inmobi.ltvp.actions.IMLTVPAction.IMErrorCode;
import com.inmobi.ltvp.actions.IMLTVPAction.IMLTVPPingType;
import com.inmobi.ltvp.container.AppEngageWebView;
import com.inmobi.ltvp.container.IMAppEngageActionPrivate;
import com.inmobi.ltvp.net.IMAppEngageNetwork;
import com.inmobi.ltvp.net.IMNetworkCommon;
import com.inmobi.ltvp.util.IMAppUtils;
import com.inmobi.ltvp.util.IMPingQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Set the listener before loadAction: performCallbackNotification drops every event while listener
 * is null, so an early failure would go unseen.
 */
public class IMLTVPInterstitial{
	
	private IMLTVPInterstitialListener listener;
	
	private IMAdInterstitial adInterstitial;
	/**
	 * Holds "tp"="c_imai" from the constructor and is attached to every ad request built in
	 * loadAction(newAction).
	 */
	private Map<String,String> requestParams = new HashMap<String, String>();
	private boolean adTestMode = false; 
	
	protected Activity mActivity;
	protected String mAppId;
	private long placementId;
	protected IMActionState actionState = IMActionState.INIT;
	protected AppEngageWebView mWebView;
	/**
	 * Keyed by action type; passed to the network request and looked up by
	 * response.getActionType() when MSG_ACTION_CALLBACK arrives.
	 */
	private Map<String, IMLTVPCallback> callbacks=new HashMap<String, IMLTVPCallback>();
	/**
	 * Set by dispatchCallback on an accepted response; cleared when an ad or HTML action starts
	 * loading and when message 405 is handled.
	 */
	protected AtomicBoolean isGivenCallback = new AtomicBoolean(false);
	protected IMAppEngageActionPrivate newAction;
	/**
	 * The LISTENER_EVENT codes are switched on in performCallbackNotification; the MSG codes are
	 * Message.what values handled by mHandler.
	 */
	protected final static int LISTENER_EVENT_ACTION_LOADED=100;
	protected final static int LISTENER_EVENT_ACTION_FAILED=101;
	protected final static int LISTENER_EVENT_SHOW_ACTION_SCREEN=102;
	protected final static int LISTENER_EVENT_DISMISS_ACTION_SCREEN=103;
	protected final static int LISTENER_EVENT_CUSTOM_ACTION=105;
	protected final static int LISTENER_EVENT_ACTION_LEAVE=106;
	protected final static int MSG_ACTION_CLOSED=401;
    protected final static int MSG_ACTION_READY=402;
    protected final static int MSG_ACTION_SHOW=403;
    protected final static int MSG_ACTION_CALLBACK=404;
    
    protected String baseUrlString;
	
	public IMLTVPInterstitial(Activity activity, String appId, long placementId) {
		// This runs before the null checks, so a rejected construction still calls
		// incrementBaseUrl. The number becomes a path segment of the base URL that loadAction hands
		// to the web view.
		baseUrlString = "http://www.localhost.com/"+InternalSDKUtil.incrementBaseUrl()+"/";
		if(activity==null)
    	{
    		throw new NullPointerException("activity cannot be null");
    	}
    	if(appId==null)
    	{
    		throw new NullPointerException("appid cannot be null");
    	}
		
		this.mActivity = activity;
		this.mAppId = appId;
		this.placementId = placementId;
		requestParams.put("tp", "c_imai");
		// This is a static field, so every instance shares one user agent and the last one
		// constructed sets it.
		IMAppUtils.WEBVIEW_USERAGENT = InternalSDKUtil.getUserAgent(activity.getApplicationContext());
    }
	
	/**
	 * Rejects a call while LOADING with ACTION_DOWNLOAD_IN_PROGRESS, and while ACTIVE or
	 * AWAITING_ACTION with INVALID_REQUEST; from INIT or READY it starts a new request, whose
	 * result arrives later in requestCallback.
	 */
	public void loadAction() {
		IMLog.debug("InMobiLTVPSDK_1.0.1", " ");
		Log.e("InMobiLTVPSDK_1.0.1", ">>>> Start loading Actions <<<<");
		if(actionState == IMActionState.LOADING) {
			Log.v("InMobiLTVPSDK_1.0.1","Action download in progress");
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,IMErrorCode.ACTION_DOWNLOAD_IN_PROGRESS,null);
			return;
		}
		if(actionState == IMActionState.ACTIVE || actionState == IMActionState.AWAITING_ACTION) {
			Log.v("InMobiLTVPSDK_1.0.1","Action is in either active or awaiting_action state");
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,IMErrorCode.INVALID_REQUEST,null);
			return;
		}
		// The state is set before the request starts, so a second call made during the request
		// hits the LOADING check.
		actionState = IMActionState.LOADING;
		new IMAppEngageNetwork(mActivity).requestAction(requestCallback, mAppId, Long.toString(placementId),callbacks);
	}
	
	/**
	 * Runs on the UI thread. An accept sets isGivenCallback, so later MSG_ACTION_CALLBACK messages
	 * are ignored until the flag is reset; a reject leaves the flag false, so a later response can
	 * still be dispatched.
	 */
	private void dispatchCallback(final IMLTVPCallback callback, final IMLTVPActionResponse response) {
		mActivity.runOnUiThread(new Runnable(){
			public void run(){
				if(response.getAcceptorReject()) {
					isGivenCallback.set(true);
					callback.onAcceptAction(response);
				}
				else {
					callback.onRejectAction(response);
				}
			}		
		});
	}
	
	public void addIMLTVPCallback(String actionType,IMLTVPCallback callback)
    {
        callbacks.put(actionType, callback);    
    }
	
	public void removeIMLTVPCallback(String actionType)
    {
        callbacks.remove(actionType);    
    }
	
	/**
	 * A custom action pings the URL that matches the ping type through IMPingQueue. Any other
	 * action needs a web view and an accepted callback; it then sends a goal ping and posts 405 to
	 * reset. Exceptions are logged and not rethrown.
	 */
	public void registerPing(IMLTVPPingType pingType)
    {
		try
        {
            if (newAction != null && newAction.getActionType().equals("custom")) {
                if(pingType == IMLTVPPingType.CLICK && newAction.getCUrl()!=null)
                    IMPingQueue.getInstance().processPing(newAction.getCUrl());
                else if ((pingType == IMLTVPPingType.IMPRESSION) && newAction.getIUrl()!=null)
                    IMPingQueue.getInstance().processPing(newAction.getIUrl());
                else if ((pingType == IMLTVPPingType.GOAL_SUCCESS) && newAction.getGsUrl()!=null)
                    IMPingQueue.getInstance().processPing(newAction.getGsUrl());
                else if ((pingType == IMLTVPPingType.GOAL_FAILURE) && newAction.getGfUrl()!=null )
                    IMPingQueue.getInstance().processPing(newAction.getGfUrl());
            }
            else if (mWebView != null && isGivenCallback.get()) {
                // Every type other than GOAL_SUCCESS counts as failure here: IMPRESSION, for
                // example, sends sendGoalPing(false).
                final boolean isSuccess = (pingType == IMLTVPPingType.GOAL_SUCCESS);
                mWebView.sendGoalPing(isSuccess);
                // goal reported: reset the callback state
            	mHandler.obtainMessage(405).sendToTarget();

            }
        }
        catch(Exception e)
        {
            IMLog.debug("InMobiLTVPSDK_1.0.1", "Error in registerPing",e);
        }
    }
    
	/**
	 * Status 0 means data is the action; any other status casts data to IMErrorCode. The success
	 * work is posted to the UI thread because it may create a web view, and an exception there
	 * (including a failed cast of data) ends as INTERNAL_ERROR.
	 */
	private IMNetworkCommon.HttpRequestCallback requestCallback = new IMNetworkCommon.HttpRequestCallback()
    {
        @Override
        public void notifyResult(int status, final Object data)
        {
            IMLog.debug("InMobiLTVPSDK_1.0.1",">>> Got HTTP REQUEST callback. Status: "+status+" ,data="+data);
            if (status == 0) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            newAction = (IMAppEngageActionPrivate) data;
                            // The web view is reused across loads. It is set to null on a close
                            // without an accepted callback, on a custom action and on a 405 reset,
                            // so the next load builds a fresh one.
                            if (mWebView == null) {
                            	mWebView = new AppEngageWebView(mActivity, webViewListener, true, false);
                            }
                            loadAction(newAction);
                        } catch (Exception e) {
                            IMLog.debug("InMobiLTVPSDK_1.0.1","Error retrieving action");
                            actionState = IMActionState.INIT;
                            performCallbackNotification(LISTENER_EVENT_ACTION_FAILED, IMErrorCode.INTERNAL_ERROR, null);
                        }
                    }
                });
            }  
            else {
            	actionState = IMActionState.INIT;
                performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,(IMErrorCode) data,null);
            }
        }
    };
    
    /**
     * Handler(Callback) binds to the Looper of the thread running the constructor, so the instance
     * must be created on a thread that has one; the messages from the web view and adListener are
     * handled there.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTION_CLOSED: {
                	// After an accepted response, the state stays AWAITING_ACTION and the web view
                	// is kept so that registerPing can still send the goal ping.
                	if (isGivenCallback.get()) 
            			actionState = IMActionState.AWAITING_ACTION;
            		else {
            			actionState = IMActionState.INIT;
            			mWebView = null;
            		}
            		performCallbackNotification(LISTENER_EVENT_DISMISS_ACTION_SCREEN, null, null);
                	break;
                }
                case MSG_ACTION_READY: {
                	actionState = IMActionState.READY;
                    performCallbackNotification(LISTENER_EVENT_ACTION_LOADED, null, null);
                    break;
                }
                case MSG_ACTION_SHOW: {
                	actionState = IMActionState.ACTIVE;
                	performCallbackNotification(LISTENER_EVENT_SHOW_ACTION_SCREEN, null, null);
                    break;
                }
                case MSG_ACTION_CALLBACK: {
                    // Only the first accepted response per load is dispatched; a response whose
                    // type has no registered callback is dropped.
                    if (!isGivenCallback.get() && callbacks!=null) {
                        IMLTVPActionResponse response = (IMLTVPActionResponse) msg.obj;
                        IMLTVPCallback callback = callbacks.get(response.getActionType());
                        if(callback!=null) {
                            dispatchCallback(callback,response);
                        }
                    }
                    break;
                }
                // Posted by registerPing after a goal ping; moving AWAITING_ACTION back to INIT
                // lets loadAction accept a new request.
                case 405: {
            		isGivenCallback.set(false); 
            		if (actionState == IMActionState.AWAITING_ACTION) {
            			actionState = IMActionState.INIT;
            			mWebView = null;
            		}
                	break;
                }	
            }
            return true;
        }
    });
    
    /**
     * An "ad" action loads an IMAdInterstitial whose results come through adListener; a "custom"
     * action resets to INIT and hands its cdata to the listener without showing anything; any
     * other action with cdata is loaded as HTML, and READY follows when the page finishes. A null
     * action fails with INTERNAL_ERROR.
     */
    protected void loadAction(IMAppEngageActionPrivate newAction) {
    	if (newAction != null && newAction.getActionType().equals("ad")) {
    		isGivenCallback.set(false);
            adInterstitial = new IMAdInterstitial(mActivity, newAction.getNetworkId());
            adInterstitial.setIMAdInterstitialListener(adListener);
            IMAdRequest adRequest = new IMAdRequest();
    		adRequest.setRequestParams(requestParams);
    		// Both branches call loadNewAd; test mode only adds setTestMode(true) to the request.
    		if (adTestMode) {
    			adRequest.setTestMode(true);
    			adInterstitial.loadNewAd(adRequest);
    		}
    		else {
    			adInterstitial.loadNewAd(adRequest);
    		}	
    	}
    	else if(newAction != null && newAction.getActionType().equals("custom")) {
            actionState = IMActionState.INIT;
            mWebView = null;
            performCallbackNotification(LISTENER_EVENT_CUSTOM_ACTION, null, newAction.getCdataBlock());
        }
    	else if(newAction != null && newAction.getCdataBlock() != null) {
    		mWebView.setActionPrivate(newAction);
    		isGivenCallback.set(false);
    		// Both messages are registered before the page load starts, so the web view holds them
    		// when the user responds or the page finishes.
    		mWebView.requestOnUserCallback(mHandler.obtainMessage(MSG_ACTION_CALLBACK));
    		mWebView.requestOnPageFinishedCallback(mHandler.obtainMessage(MSG_ACTION_READY));
    		// baseUrlString serves as both the base URL and the history URL of the loaded page.
    		mWebView.loadDataWithBaseURL(baseUrlString, newAction.getCdataBlock(), "text/html", null, baseUrlString);
    	} 
    	else {
    		// An HTML action without a page has nothing to show; the load ends as failed.
    		actionState = IMActionState.INIT;
    		performCallbackNotification(LISTENER_EVENT_ACTION_FAILED, IMErrorCode.INTERNAL_ERROR, null);
    	}
    }
    
    public void setDisplayAdTestMode(boolean testMode) {
    	this.adTestMode = testMode;
    }
    
    /**
     * An "ad" action calls show without checking the state; an HTML action must be READY.
     * Otherwise the IllegalStateException, like a NullPointerException when nothing was loaded, is
     * caught and logged, so the caller gets no error.
     */
    public void showAction() {
    	try {
    		IMLog.debug("InMobiLTVPSDK_1.0.1", "Showing the interstitial action");
    		if (newAction.getActionType().equals("ad")) {
    			adInterstitial.show();
    		} 
    		else if (actionState == IMActionState.READY) {
                // The close and show messages are registered before the switch to interstitial
                // layout, so the web view holds them when it reports those events.
                mWebView.requestOnInterstitialClosed(mHandler.obtainMessage(MSG_ACTION_CLOSED));
                mWebView.requestOnInterstitialShown(mHandler.obtainMessage(MSG_ACTION_SHOW));
                mWebView.changeContentAreaForInterstitials(true);
            }
    		else {
    			throw new IllegalStateException("Interstitial action is not in the 'READY' state. " + "Current state: "+actionState);
    		}
    	}
    	catch(Exception e) {
    		IMLog.debug("InMobiLTVPSDK_1.0.1", "Error opening the interstital action",e);
    	}
    }
    
    public void setIMLTVPInterstitialListener(
    		IMLTVPInterstitialListener actionListener) {
    	this.listener = actionListener;
    }
    
    public IMActionState getActionState() {
    	return this.actionState;
    }
    
    /**
     * Returns without doing anything when there is no listener; otherwise the event is posted to
     * the UI thread. errorCode is used only for the failed event and customData only for the
     * custom event.
     */
    protected void performCallbackNotification(final int event, final IMErrorCode errorCode, final String customData) {
		if(null==listener) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				switch(event) {
					case LISTENER_EVENT_ACTION_LOADED:
						listener.onActionLoaded(IMLTVPInterstitial.this);
						break;
					case LISTENER_EVENT_ACTION_FAILED:
						listener.onActionFailed(IMLTVPInterstitial.this, errorCode);
						break;
					case LISTENER_EVENT_SHOW_ACTION_SCREEN:
						listener.onShowActionScreen(IMLTVPInterstitial.this);
						break;
					case LISTENER_EVENT_DISMISS_ACTION_SCREEN:
						listener.onDismissActionScreen(IMLTVPInterstitial.this);
						break;
					case LISTENER_EVENT_CUSTOM_ACTION:
    					listener.onCustomActionLoaded(IMLTVPInterstitial.this, customData);
						break;
					case LISTENER_EVENT_ACTION_LEAVE:
    					listener.onLeaveApplication(IMLTVPInterstitial.this);
						break;	
						
					}
			}
		});
    }
    
    /**
     * Turns ad SDK events into mHandler messages so that state changes go through the handler's
     * callback; a failed ad request sets INIT directly and reports INTERNAL_ERROR.
     */
    private IMAdInterstitialListener adListener = new IMAdInterstitialListener() {

		@Override
		public void onShowAdScreen(IMAdInterstitial adInterstitial) {
			mHandler.obtainMessage(MSG_ACTION_SHOW).sendToTarget();
		}

		@Override
		public void onDismissAdScreen(IMAdInterstitial adInterstitial) {
			mHandler.obtainMessage(MSG_ACTION_CLOSED).sendToTarget();
		}

		@Override
		public void onAdRequestFailed(IMAdInterstitial interstitial,IMAdRequest.ErrorCode errorCode) {
			actionState=IMActionState.INIT;
			performCallbackNotification(LISTENER_EVENT_ACTION_FAILED,IMErrorCode.INTERNAL_ERROR,null);
		}

		@Override
		public void onAdRequestLoaded(IMAdInterstitial interstitial) {
			mHandler.obtainMessage(MSG_ACTION_READY).sendToTarget();
		}

		@Override
		public void onLeaveApplication(IMAdInterstitial interstitial) {
			performCallbackNotification(LISTENER_EVENT_ACTION_LEAVE, null, null);
		}
	};
	
    /**
     * Only onLeaveApplication is forwarded, as LISTENER_EVENT_ACTION_LEAVE; the other web view
     * events do nothing.
     */
    private IMWebView.IMWebViewListener webViewListener = new IMWebView.IMWebViewListener() {
        @Override
        public void onShowAdScreen() {}
        @Override
        public void onError() {}
        @Override
        public void onExpand() {}
        @Override
        public void onExpandClose() {}
        @Override
        public void onDismissAdScreen() {}
        @Override
        public void onLeaveApplication() {
        	IMLog.debug("InMobiLTVPSDK_1.0.1","Giving onLeave Callback to publisher");
        	performCallbackNotification(LISTENER_EVENT_ACTION_LEAVE, null, null);			
        }
    };
}
