/*
 * Abstract Fragment base that requires each tab to supply its own steps for restoring state,
 * reloading data, building and wiring its views, and refreshing what it shows.
 */
package com.zentavan.callrecordercore;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class AbstractTabFragment extends Fragment {
	abstract void restoreState( Bundle savedInstanceState );
	abstract void refreshData();
	abstract void setupViews();
	abstract void bindListeners();
	abstract void showContent();
	abstract void updateUi();
}
