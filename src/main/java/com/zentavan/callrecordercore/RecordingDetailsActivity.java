/*
 * Shows one call recording: loadRecording fills its name, date and duration from intent extras, or
 * from the newest inbox recording, and onResume re-reads its comment subject and text from
 * RecordingsManager. The play button drives one AudioPlayer held in a field. togglePlayback
 * creates and prepares it on the first press, then pauses or resumes it. stopPlayback releases it
 * on completion, on a new intent and on destroy. The three contact toggles pass the click to their
 * store, which may call back showConfirmDialog; both paths end in refreshLists, which redraws the
 * checks from the stores.
 */
package com.zentavan.callrecordercore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecorder.RecordingListActivity;
import com.zentavan.player.AudioPlayer;
import com.zentavan.player.PlayerFactory;

import java.io.File;

/**
 * One recording: plays it and opens its comments, its number's history and the contact rules. The
 * contact stores call back the screen in front (the last resumed) through getInstance.
 */
public class RecordingDetailsActivity extends AppCompatActivity {
    /**
     * Set on each resume; onDestroy clears it only while it still points to the destroyed screen,
     * so an older screen going away cannot null out a newer one.
     */
    private static RecordingDetailsActivity instance;
    private int recordingId;
    private String phoneNumber;
    private String path;
    private String contactKey;
    private long contactId;
    /**
     * Null until the first Play and after stopPlayback; an unprepared player is released and
     * nulled at once, so a non-null player has been prepared.
     */
    private AudioPlayer player;
    private Button playButton;
    private CheckedTextView ignoreView;
    private CheckedTextView recordView;
    private CheckedTextView autoSaveView;

    public static RecordingDetailsActivity getInstance() {
        return instance;
    }

    /**
     * The extras RecordingService.showRecordingDetails also sends (those read here).
     */
    public static Intent createIntent(Context context, Recording recording) {
        // These keys must match the ones loadRecording reads; loadRecording also reuses this
        // method to turn the latest inbox recording into the same extras.
        Intent intent = new Intent(context, RecordingDetailsActivity.class);
        intent.putExtra("name", recording.getDisplayName());
        intent.putExtra("phoneNumber", recording.getPhoneNumber());
        intent.putExtra("time", recording.getDate().getTime());
        intent.putExtra("path", recording.getFilePath());
        intent.putExtra("id", recording.getId());
        intent.putExtra("contactkey", recording.getContactKey());
        intent.putExtra("contactid", recording.getContactId());
        intent.putExtra("duration", recording.getDuration());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it.
        ServiceUtil.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_details);
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.recording);
        playButton = findViewById(R.id.detailPlay);
        ignoreView = findViewById(R.id.detailIgnore);
        recordView = findViewById(R.id.detailRecord);
        autoSaveView = findViewById(R.id.detailAutoSave);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        // The stores ask through showConfirmDialog, or change at once and call refreshLists.
        ignoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IgnoredContacts.getInstance(RecordingDetailsActivity.this)
                        .onContactAction(RecordingDetailsActivity.this, contactKey, contactId);
            }
        });
        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecordedContacts.getInstance(RecordingDetailsActivity.this)
                        .onContactAction(RecordingDetailsActivity.this, contactKey, contactId);
            }
        });
        autoSaveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoSaveContacts.getInstance(RecordingDetailsActivity.this)
                        .onContactAction(RecordingDetailsActivity.this, contactKey, contactId);
            }
        });
        findViewById(R.id.detailComments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecordingDetailsActivity.this, CommentsActivity.class);
                // The recording id tells the comments screen which record to load and edit.
                intent.putExtra("id", recordingId);
                // Back from the comments comes here, which shows them again in onResume.
                intent.putExtra("back-to-details", false);
                ServiceUtil.startActivitySafely(RecordingDetailsActivity.this, intent, "RecordingDetails");
            }
        });
        findViewById(R.id.detailHistory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });
        // Runs after every view is looked up, because it writes straight into the name, date and
        // duration views.
        loadRecording(getIntent());
    }

    /**
     * The new-call notification starts this screen with FLAG_ACTIVITY_SINGLE_TOP.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so showHistory reads this intent's called_from extra and not
        // the old one.
        setIntent(intent);
        // The player still holds the previous file's path; without stopping it, the next Play
        // would resume the old recording.
        stopPlayback();
        loadRecording(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here rather than in onCreate, so the store callbacks reach whichever screen is now
        // in front.
        instance = this;
        // Re-read on every resume, so edits made in CommentsActivity appear on return.
        RecordingsManager manager = new RecordingsManager(this);
        manager.openReadable();
        ((TextView) findViewById(R.id.detailSubject)).setText(manager.getCommentSubject(recordingId));
        ((TextView) findViewById(R.id.detailComment)).setText(manager.getComment(recordingId));
        manager.close();
        refreshLists();
    }

    @Override
    protected void onDestroy() {
        stopPlayback();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * "load-last" (the new-call notification) shows the newest inbox recording; otherwise the
     * extras carry the recording. Without a contact key the number is looked up in the contacts.
     */
    private void loadRecording(Intent intent) {
        // If there is no inbox recording, the notification's own extras are used unchanged.
        if (intent.getBooleanExtra("load-last", false)) {
            RecordingsManager manager = new RecordingsManager(this);
            manager.openReadable();
            Recording latest = manager.getLatestInboxRecording();
            manager.close();
            if (latest != null) {
                intent = createIntent(this, latest);
            }
        }
        // Missing extras fall back to id 0, contact id 0 and null strings.
        recordingId = intent.getIntExtra("id", 0);
        phoneNumber = intent.getStringExtra("phoneNumber");
        path = intent.getStringExtra("path");
        contactKey = intent.getStringExtra("contactkey");
        contactId = intent.getLongExtra("contactid", 0);
        String name = intent.getStringExtra("name");
        // Example: the extras carry a number but no key; if the lookup returns a non-empty name,
        // the name, key and id are all replaced. An empty result leaves the key empty, so
        // refreshLists disables the three toggles.
        if (TextUtils.isEmpty(contactKey)) {
            StringBuilder key = new StringBuilder();
            StringBuilder idText = new StringBuilder();
            // The key and id builders act as out-parameters, read only when a name was found.
            String contactName = ContactsUtils.queryContactName(this, phoneNumber, key, idText);
            if (contactName.length() > 0) {
                name = contactName;
                contactKey = key.toString();
                contactId = Long.parseLong(idText.toString());
            }
        }
        // Name order: the extra, then the contact name, then the number, then the unknown string.
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(phoneNumber) ? getString(R.string.unknown) : phoneNumber;
        }
        ((TextView) findViewById(R.id.detailName)).setText(name);
        ((TextView) findViewById(R.id.detailDate)).setText(DateUtils.formatDateTime(this,
                intent.getLongExtra("time", 0), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
        ((TextView) findViewById(R.id.detailDuration)).setText(
                ServiceUtil.formatDuration(intent.getIntExtra("duration", -1)));
    }

    /**
     * Opened from a history list (called_from history_from_edit), History goes back to that list.
     */
    private void showHistory() {
        // Finishing returns to the history list that opened this screen instead of stacking
        // another list on top of it.
        if ("history_from_edit".equals(getIntent().getStringExtra("called_from"))) {
            finish();
            return;
        }
        Intent intent = new Intent(this, RecordingListActivity.class);
        // The list is opened with this recording's number, so it shows that number's history.
        intent.putExtra("phone-number", phoneNumber);
        ServiceUtil.startActivitySafely(this, intent, "RecordingDetails");
    }

    /**
     * Play starts (or resumes) the file; Pause pauses it. At its end the player is released. With
     * the external player on, Play hands the file to another app instead.
     */
    private void togglePlayback() {
        // The file is handed out through the app's FileProvider with a read grant, so the other
        // app can open it; the internal player is left as it is.
        if (ServiceUtil.getBoolPref(this, "external_player", false)) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                    new File(ServiceUtil.toSdcardPath(path))), "audio/*");
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ServiceUtil.startActivitySafely(this, viewIntent, "RecordingDetails");
            return;
        }
        // Pausing keeps the player, so the next press resumes from the same point instead of
        // restarting.
        if (player != null && player.isPlaying()) {
            player.pause();
            playButton.setText(R.string.details_play);
            return;
        }
        if (player == null) {
            player = new PlayerFactory(this).createPlayer();
            boolean prepared = false;
            // An exception from setDataSource or prepare leaves prepared false, so the half-built
            // player is released and the user sees the cannot-play toast.
            try {
                player.setDataSource(ServiceUtil.toSdcardPath(path));
                prepared = player.prepare();
            } catch (Exception e) {
                Logger.logError("RecordingDetails", "Can't play " + path, e);
            }
            if (!prepared) {
                player.release();
                player = null;
                Toast.makeText(this, R.string.details_cannot_play, Toast.LENGTH_LONG).show();
                return;
            }
            // Registered once, when the player is created; at the end of the file the player is
            // released and the button goes back to Play.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // CustomPlayer calls this on its decoding thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayback();
                        }
                    });
                }
            });
        }
        // Reached with either a freshly prepared player or a paused one.
        player.start();
        playButton.setText(R.string.details_pause);
    }

    private void stopPlayback() {
        if (player != null) {
            // stop runs before release, and the field is nulled so later presses build a new
            // player.
            player.stop();
            player.release();
            player = null;
        }
        // Reset even when there was no player, so a new intent or the end of playback always
        // leaves the button reading Play.
        playButton.setText(R.string.details_play);
    }

    /**
     * Asks before a contact rule changes; Yes applies it. "Don't record" moves the contact into
     * the ignore list and out of the record list.
     */
    public void showConfirmDialog(final int messageRes, final String key, final long id) {
        new AlertDialog.Builder(this)
                .setMessage(messageRes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The message resource chooses the change; any other message changes
                        // nothing but still refreshes the toggles.
                        if (messageRes == R.string.are_you_sure_dont_record_contact) {
                            // Adding to the ignore list and removing from the record list together
                            // keeps the contact out of both rules at once.
                            IgnoredContacts.getInstance(RecordingDetailsActivity.this).addRecord(key, id);
                            RecordedContacts.getInstance(RecordingDetailsActivity.this).removeRecord(key);
                        } else if (messageRes == R.string.are_you_sure_dont_save_contact) {
                            AutoSaveContacts.getInstance(RecordingDetailsActivity.this).removeRecord(key);
                        } else if (messageRes == R.string.are_you_sure_save_contact) {
                            AutoSaveContacts.getInstance(RecordingDetailsActivity.this).addRecord(key, id);
                        }
                        // Redraws the toggles from the stores after the change, so the checks
                        // match what was stored.
                        refreshLists();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Shows whether the contact is in each table; a number without a contact has no rules.
     */
    public void refreshLists() {
        // Without a contact key the toggles are disabled, because the rules are kept per contact.
        boolean hasContact = !TextUtils.isEmpty(contactKey);
        ignoreView.setEnabled(hasContact);
        recordView.setEnabled(hasContact);
        autoSaveView.setEnabled(hasContact);
        // Checked by contact id; with no contact, the id stays 0 from loadRecording.
        ignoreView.setChecked(IgnoredContacts.getInstance(this).containsId(contactId));
        recordView.setChecked(RecordedContacts.getInstance(this).containsId(contactId));
        autoSaveView.setChecked(AutoSaveContacts.getInstance(this).containsId(contactId));
    }
}
