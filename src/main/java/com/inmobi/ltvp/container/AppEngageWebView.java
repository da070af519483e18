package com.inmobi.ltvp.container;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.inmobi.androidsdk.ai.container.IMWebView;
import com.inmobi.ltvp.actions.IMLTVPActionResponse;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 
 * Extended IMWebView for holding a reference to the {@link IMAppEngageActionPrivate} object
 *
 */
public class AppEngageWebView extends IMWebView {
	private static final long serialVersionUID = 4919244371898725209L;
	private IMAppEngageActionPrivate actionPrivate;
	private Message userCallback;
	/**
	 * The flag flips on the first response that gets sent. Any later accept or reject call on this
	 * view is dropped.
	 */
	private AtomicBoolean responded = new AtomicBoolean(false);

	public AppEngageWebView(Context context, IMWebViewListener listener,
			boolean enableClick, boolean enableOrientation) {
		super(context, listener, enableClick, enableOrientation);
		addJavascriptInterface(this, "appengage");
	}

	/**
	 * Reports the action as accepted to the user callback
	 * @param json
	 */
	@JavascriptInterface
	public void acceptAction(String json) {
		Log.d("InMobiLTVPSDK_1.0.1", json);
		sendResponse(json, true);
	}

	/**
	 * Reports the action as rejected to the user callback
	 * @param json
	 */
	@JavascriptInterface
	public void rejectAction(String json) {
		Log.d("InMobiLTVPSDK_1.0.1", json);
		sendResponse(json, false);
	}

	/**
	 * Accept and reject responses to the user are sent through this portal,
	 * at most once per web view.
	 * @param json
	 * @param isAcceptorReject
	 */
	private void sendResponse(String json, boolean isAcceptorReject) {
		try {
			// The JSON is parsed before the flag is touched. Invalid JSON therefore sends nothing
			// and leaves a later call free to respond.
			JSONObject data = new JSONObject(json);
			if (actionPrivate != null) {
				// Without an action or a callback message, nothing is sent and the flag stays
				// unset. The callback must be supplied before the page answers, or that answer is
				// lost.
				if (userCallback != null && !responded.get()) {
					responded.set(true);
					// format for public use here
					IMLTVPActionResponse response = new IMLTVPActionResponse(
							actionPrivate.getActionType());
					response.setJson(data);
					response.setAcceptorReject(isAcceptorReject);
					userCallback.obj = response;
					userCallback.sendToTarget();
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	public void setActionPrivate(IMAppEngageActionPrivate actionPrivate) {
		this.actionPrivate = actionPrivate;
	}

	/**
	 * Sets the message that carries the response to the user
	 * 
	 * @param actionResponseCB
	 */
	public void requestOnUserCallback(Message actionResponseCB) {
		this.userCallback = actionResponseCB;
	}

	/**
	 * Pings the action's Gs url when the flag is set, otherwise its Gf url
	 * @param isSuccess
	 */
	public void sendGoalPing(boolean isSuccess){
		// With no action attached, the ping is skipped.
		if(actionPrivate != null){
			if(isSuccess){
				sendasyncPing(actionPrivate.getGsUrl());
			}
			else{
				sendasyncPing(actionPrivate.getGfUrl());
			}
		}
	}

}
