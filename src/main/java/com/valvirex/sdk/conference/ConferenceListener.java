package com.valvirex.sdk.conference;

/**
 * Asked to show the conference screen of a call (bus message 3083).
 */
public interface ConferenceListener {
    void showConference(int callIndex);
}
