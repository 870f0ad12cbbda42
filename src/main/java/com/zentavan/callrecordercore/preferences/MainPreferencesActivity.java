package com.zentavan.callrecordercore.preferences;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.ServiceUtil;

/**
 * Settings screen. The extra "rootKey" names the sub-screen to open (none opens the main one); a
 * tapped sub-screen opens its fragment on the back stack.
 */
public class MainPreferencesActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ServiceUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null)
            showScreen(getIntent().getStringExtra("rootKey"), false);
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen) {
        showScreen(screen.getKey(), true);
        return true;
    }

    /**
     * The fragment loads the nested screen of that key from the preference XML.
     */
    private void showScreen(String rootKey, boolean addToBackStack) {
        PreferenceFragmentCompat fragment;
        if ("newcall_settings".equals(rootKey))
            fragment = new NewCallPreferenceFragment();
        else if ("player_settings".equals(rootKey))
            fragment = new PlayerPreferenceFragment();
        else if ("shake_settings".equals(rootKey))
            fragment = new ShakePreferenceFragment();
        else if ("running_settings".equals(rootKey))
            fragment = new RunningPreferenceFragment();
        else // the main, recording and cloud screens
            fragment = new MainPreferenceFragment();

        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.preferences_container, fragment);
        if (addToBackStack)
            transaction.addToBackStack(rootKey);
        transaction.commit();
    }
}
