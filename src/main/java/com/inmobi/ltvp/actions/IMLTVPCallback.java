/*
 * Two outcomes of one action, accept or reject, each delivered with its IMLTVPActionResponse.
 */
package com.inmobi.ltvp.actions;

/**
 * Handed to addIMLTVPCallback for one action type; gets the page's answer on the UI thread.
 */
public interface IMLTVPCallback {

	public void onAcceptAction(IMLTVPActionResponse response);

	public void onRejectAction(IMLTVPActionResponse response);
}
