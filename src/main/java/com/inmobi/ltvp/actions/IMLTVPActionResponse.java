/*
 * Mutable holder that pairs an action type, fixed when the object is built, with a JSON payload
 * and a boolean flag that callers set and read afterwards.
 */
package com.inmobi.ltvp.actions;

import org.json.JSONObject;

public class IMLTVPActionResponse {
    /**
     * Stays null until setJson is called.
     */
    private JSONObject           json;
    private String               actionType;
    /**
     * Defaults to false until set.
     */
    private boolean              acceptorReject;

    public IMLTVPActionResponse(String actionType) {
        this.actionType = actionType;
    }

    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public boolean getAcceptorReject() {
        return acceptorReject;
    }

    public void setAcceptorReject(boolean acceptorReject) {
        this.acceptorReject = acceptorReject;
    }

    public String getActionType() {
        return actionType;
    }

}
