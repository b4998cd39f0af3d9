/*
 * Two string constants that other code can use as shared lookup keys.
 */
package com.drarodor.chapp;

public class CodelabPreferences {

    public static final String FRIENDLY_MSG_LENGTH = "friendly_msg_length";

    public static final String INSTANCE_ID_TOKEN_RETRIEVED = "iid_token_retrieved";
}
