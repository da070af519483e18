/*
 * Callbacks the banner delivers on the UI thread, one per event; each gets the banner that raised
 * it.
 */
package com.inmobi.ltvp.actions;

public interface IMLTVPBannerListener {
	void onActionFailed(IMLTVPBanner banner,
			IMLTVPAction.IMErrorCode errorCode);
	void onActionLoaded(IMLTVPBanner banner);
	void onShowActionScreen(IMLTVPBanner banner);
	void onDismissActionScreen(IMLTVPBanner banner);
	void onLeaveApplication(IMLTVPBanner banner);
}
