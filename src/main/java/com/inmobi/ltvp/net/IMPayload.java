/*
 * Holds one upload batch: the database table ids of the events it covers, and the complete payload
 * string that NetworkManager posts before deleting those ids.
 */
package com.inmobi.ltvp.net;

import java.util.ArrayList;

public class IMPayload {

	private String onlyEvent;
	private ArrayList<Long> tableIdList; // table ids of the events in this
											// payload
	private String completePayload;

	public IMPayload(String onlyEvent, ArrayList<Long> tableIdList) {
		this.onlyEvent = onlyEvent;
		this.tableIdList = tableIdList;
	}

	public String getOnlyEvent() {
		return onlyEvent;
	}

	public ArrayList<Long> getTableIdList() {
		return tableIdList;
	}

	public String getCompletePayload() {
		return completePayload;
	}

	public void setCompletePayload(String completePayload) {
		this.completePayload = completePayload;
	}

}
