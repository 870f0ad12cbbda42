package com.zentavan.callrecordercore;

/**
 * Implemented by an activity that hosts an InboxFragment, which reports its start here.
 */
public interface BasePreferenceFragment {
    void onListStart();
}
