/*
 * Loads the recording's comment subject and comment into two fields, then waits for save or
 * cancel. The load opens a RecordingsManager for reading and closes it at once; save hands a new,
 * separate manager to AppSettings.recordAndSyncWithText. Both buttons end in endEditing, which may
 * reopen the details and always finishes the activity.
 */
package com.zentavan.callrecordercore;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.zxx.tonghualuying.R;

/**
 * Edits the comment subject and comment of recording "id". With "back-to-details" the recording's
 * details open when the editing ends.
 */
public class CommentsActivity extends AppCompatActivity {
    private int recordingId;
    private EditText subjectEdit;
    private EditText commentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ServiceUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.edit_comment);
        recordingId = getIntent().getIntExtra("id", 0);
        subjectEdit = findViewById(R.id.commentSubject);
        commentEdit = findViewById(R.id.commentText);

        // Read once at start and closed before the buttons are wired, so no manager stays open
        // while the screen is shown.
        RecordingsManager manager = new RecordingsManager(this);
        manager.openReadable();
        subjectEdit.setText(manager.getCommentSubject(recordingId));
        commentEdit.setText(manager.getComment(recordingId));
        manager.close();

        findViewById(R.id.commentSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores both texts and queues the recording for the cloud when it is linked.
                AppSettings.recordAndSyncWithText(CommentsActivity.this,
                        new RecordingsManager(CommentsActivity.this), recordingId,
                        subjectEdit.getText().toString(), commentEdit.getText().toString());
                endEditing();
            }
        });
        findViewById(R.id.commentCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endEditing();
            }
        });
    }

    /**
     * Reads the recording again from the repository, because the details intent is built from a
     * Recording object rather than the id alone.
     */
    private void endEditing() {
        if (getIntent().getBooleanExtra("back-to-details", false)) {
            RecordingsManager manager = new RecordingsManager(this);
            manager.openReadable();
            Recording recording = manager.getRecording(recordingId);
            manager.close();
            // The recording may have been deleted meanwhile.
            if (recording != null) {
                ServiceUtil.startActivitySafely(this,
                        RecordingDetailsActivity.createIntent(this, recording), "CommentsActivity");
            }
        }
        // Runs on both paths, after any details start, so this screen leaves the back stack either
        // way.
        finish();
    }
}
