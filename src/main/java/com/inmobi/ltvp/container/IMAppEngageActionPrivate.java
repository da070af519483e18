/*
 * Holds the strings describing one action: a markup block, five urls, the action type, a network
 * id and a banner size, each kept behind plain accessors. The web view in this package reads the
 * action type for its responses and the Gs or Gf url for its goal pings. The only derived value is
 * getBannerAdUnit, which turns the stored width and height into an integer code.
 */
package com.inmobi.ltvp.container;

/**
 * The actual data structure that is referred only within the SDK
 *
 */
public class IMAppEngageActionPrivate {
	private String cdataBlock;
	private String gsUrl;
	private String gfUrl;
	private String iUrl;
	private String cUrl;
	private String actionType;
	private String networkId;
	/**
	 * Width and height have setters but no getters; only getBannerAdUnit reads them.
	 */
	private String bannerWidth;
	private String bannerHeight;

	public String getCdataBlock() {
		return cdataBlock;
	}

	public void setCdataBlock(String cdataBlock) {
		this.cdataBlock = cdataBlock;
	}

	public String getGsUrl() {
		return gsUrl;
	}

	public void setGsUrl(String gsUrl) {
		this.gsUrl = gsUrl;
	}

	public String getGfUrl() {
		return gfUrl;
	}

	public void setGfUrl(String gfUrl) {
		this.gfUrl = gfUrl;
	}

	public String getIUrl() {
		return iUrl;
	}

	public void setIUrl(String iUrl) {
		this.iUrl = iUrl;
	}

	public String getCUrl() {
		return cUrl;
	}

	public void setCUrl(String cUrl) {
		this.cUrl = cUrl;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public void setBannerWidth(String bannerWidth) {
		this.bannerWidth = bannerWidth;
	}

	public void setBannerHeight(String bannerHeight) {
		this.bannerHeight = bannerHeight;
	}

	/**
	 * Maps the banner size to its ad unit, 15 for unknown sizes
	 * @return
	 */
	public int getBannerAdUnit() {
		// Starting at 15 makes a null width or height give the same result as an unmatched size.
		int adUnit = 15;
		if (bannerWidth != null && bannerHeight != null) {
			// Matching is exact string equality on both values: "320" with "48" gives 9, but
			// "320.0" or " 320" gives 15, as does a matching width with any other height.
			if (bannerWidth.equals("320") && bannerHeight.equals("48")) {
				adUnit = 9;
			} else if (bannerWidth.equals("300") && bannerHeight.equals("250")) {
				adUnit = 10;
			} else if (bannerWidth.equals("728") && bannerHeight.equals("90")) {
				adUnit = 11;
			} else if (bannerWidth.equals("468") && bannerHeight.equals("60")) {
				adUnit = 12;
			} else if (bannerWidth.equals("120") && bannerHeight.equals("600")) {
				adUnit = 13;
			} else {
				adUnit = 15;
			}
		}
		return adUnit;
	}

}
