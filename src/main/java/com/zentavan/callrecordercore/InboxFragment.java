/*
 * Shows the inbox list layout. On start it tells the host it is starting before the fragment's own
 * start runs. The host must be a BasePreferenceFragment, or the cast throws.
 */
package com.zentavan.callrecordercore;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zxx.tonghualuying.R;

public class InboxFragment extends ListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate( R.layout.inbox, container, false );
    }

    @Override
    public void onStart() {
        ((BasePreferenceFragment)getActivity()).onListStart();
        super.onStart();
    }
}
