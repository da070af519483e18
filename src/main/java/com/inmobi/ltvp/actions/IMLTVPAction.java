package com.inmobi.ltvp.actions;

/* Class describing the types of interactions that are provided to the app developer,
 * together with action states, error codes and ping types.
 */
public abstract class IMLTVPAction {

    public static final String VG = "vg";
    public static final String ANNOUNCEMENT = "announcement";
    public static final String REWARD = "reward";

    /**
     * The banner only moves between INIT and LOADING; LOADING makes further loadAction calls fail
     * until the ad request finishes.
     */
    public enum IMActionState {
        INIT,
        READY,
        LOADING,
        ACTIVE,
        AWAITING_ACTION
    };

    public enum IMErrorCode {
        INVALID_REQUEST,
        ACTION_DOWNLOAD_IN_PROGRESS,
        ACTION_CLICK_IN_PROGRESS,
        NETWORK_ERROR,
        INTERNAL_ERROR,
        NO_FILL
    };
    public enum IMLTVPPingType {
        IMPRESSION,
        CLICK,
        GOAL_SUCCESS,
        GOAL_FAILURE
    }
}
