package com.zentavan.callrecordercore;

import android.os.Bundle;

import com.zxx.tonghualuying.R;

/**
 * Lists the recordings of one phone number (extra "phone-number") in a ListCallbacks list of type
 * 2, above the banner container adContainer1.
 */
public class BaseRecordingListActivity extends BaseRecordingActivity {
    private ListCallbacks listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ServiceUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The list handles the home button as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String phoneNumber = getIntent().getStringExtra("phone-number");
        setTitle(phoneNumber);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("phone-number", phoneNumber);
            listFragment = ListCallbacks.newInstance(2, "History", args);
            getSupportFragmentManager().beginTransaction().add(R.id.recordingList, listFragment).commit();
        } else {
            listFragment = (ListCallbacks) getSupportFragmentManager().findFragmentById(R.id.recordingList);
        }
    }

    /**
     * May be called off the UI thread, so the reload is posted to it, as AppRestarter does.
     */
    @Override
    protected void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listFragment.showContent();
            }
        });
    }
}
