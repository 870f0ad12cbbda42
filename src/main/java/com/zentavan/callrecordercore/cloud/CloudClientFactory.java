package com.zentavan.callrecordercore.cloud;

import android.content.Context;

import com.zentavan.cloudstub.SignInActivity;

/**
 * Hands out the cloud client of the linked account.
 */
public class CloudClientFactory {
    private final Context context;

    public CloudClientFactory(Context context) {
        this.context = context;
    }

    /**
     * Null while no account is linked.
     */
    public CloudClient getClient() {
        return SignInActivity.getAccessToken(context) != null ? new CloudClient(context) : null;
    }
}
