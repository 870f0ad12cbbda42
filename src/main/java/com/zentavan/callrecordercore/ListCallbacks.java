/*
 * Shows one list of call recordings in a RecyclerView with live search, date separators, contact
 * names and photos, and a multi-select action mode for delete, share, save and cloud save.
 * onAttach obtains a ContactNameSource from the hosting BaseRecordingActivity, and onResume,
 * showContent and each delete or save load its recordings into the RecordingFilter, which holds
 * the full list, the search-filtered view and the selection. refreshList passes the filtered items
 * to the date-header builder, then on the UI thread notifies the adapter, adjusts nested scrolling
 * and starts, updates or ends the action mode from the selection count. The adapter resolves
 * contact names off the UI thread through two static maps shared by every instance, and queues
 * name updates on a one-thread executor. newInstance must supply the arguments that onCreate and
 * onAttach read, and onAttach must run before rows are bound because it creates the source and the
 * header builder.
 */
package com.zentavan.callrecordercore;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zxx.tonghualuying.R;
import com.zentavan.callrecordercore.cloud.CloudClient;
import com.zentavan.callrecordercore.message.MessageHeaderBase;
import com.zentavan.callrecordercore.preferences.MainPreferencesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 录音联系人界面
 */
public class ListCallbacks extends AbstractTabFragment implements View.OnClickListener {

    /**
     * Built in onCreate from the list name and replaced by updateUi; RecordingLoadTask uses it to
     * push contact names for the filtered recordings and to decide whether to refresh afterwards.
     */
    ContactNameUpdater contactLoader;
    /**
     * Set in onAttach and cleared in onDetach; the delete, save and contact-update threads read it
     * when they run, not when they are created.
     */
    private ContactNameSource recordingSource;
    /**
     * Single owner of list state. Positions passed to isSelectedAt and setSelectedAt are indexes
     * into its filtered items, not adapter positions, which are shifted by one when a header row
     * is shown.
     */
    private RecordingFilter selection = new RecordingFilter();
    /**
     * Holds the recording last toggled by a long press, assigned after the press delay.
     */
    private Recording pressedRecording;

    /**
     * Static, so shared by all instances of this fragment: maps a phone number to the contact
     * resolved for it. It is filled from ThumbnailLoadTask background threads, hence the
     * synchronized wrapper, and emptied only by clearCaches.
     */
    private static Map<String, ContactEntry> contactCache = Collections.synchronizedMap(new HashMap<String, ContactEntry>());
    /**
     * Used as a set of phone numbers whose name update has been queued; the values are always
     * null. An entry stops the same number being queued again until clearCaches runs.
     */
    private static Map<String, Object> pendingContactUpdates = Collections.synchronizedMap(new HashMap<String, Object>());
    //联系人信息,包括联系人ID
    public class ContactEntry {
        /**
         * Resolved contact for one phone number. When no contact matches, lookupKey is empty,
         * contactId is -1 and displayName is the number itself or the unknown string.
         */
        public String lookupKey;
        public long contactId;
        public String displayName;
    }
    /**
     * From the "type" argument. Values 0 and 1 are matched against the host's current page in
     * updateScrollState, and 2 selects the per-number source in onAttach and adds an extra when
     * opening details.
     */
    private int listType;
    private String listName;
    private TextView searchEdit;
    /**
     * Resource ids read from theme attributes in onAttach; each is 0 when the theme does not
     * define the attribute.
     */
    private int deleteIcon;
    private int shareIcon;
    private int saveIcon;
    private int cloudSaveIcon;
    private int selectAllColor;
    /**
     * Adapter item count below which the list stops nested scrolling: 2 in landscape and 5 in
     * portrait. Any other orientation keeps 2, because onCreate sets it before applyOrientation.
     */
    private int visibleThreshold;
    /**
     * Built in onAttach; refreshList gives it the filtered items, and bindSeparator asks it for
     * the header text of each recording id.
     */
    private DateHeaderBuilder separatorFormatter;

    private RecyclerView recyclerView;
    /**
     * Non-null while the contextual bar is shown; updateActionMode starts it on the first
     * selection and finishes it when the selection empties.
     */
    private ActionMode actionMode;
    /**
     * Title view inside the custom action-mode layout. It shows the selected count and is cleared
     * when the mode or the fragment is destroyed.
     */
    private TextView actionModeTitle;
    /**
     * True only for the per-number list (type 2); each row's saved icon is shown only then.
     */
    private boolean fromPhoneNumber = false;
    /**
     * Together with a non-empty subject, gates the call-subject line on each row.
     */
    private boolean showCallSubject = true;

    /**
     * Writes "type" and "name" into the given bundle and attaches it, so the caller's bundle is
     * changed. For type 2 the bundle must already hold "phone-number", which onAttach reads.
     */
    public static ListCallbacks newInstance(int type, String name, Bundle args) {
        ListCallbacks fragment = new ListCallbacks();
        args.putInt("type", type);
        args.putString("name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        listType = args.getInt("type");
        listName = args.getString("name");
        contactLoader = new ContactNameUpdater(listName);
        // Default for orientations that are neither portrait nor landscape; applyOrientation
        // replaces it for those two.
        visibleThreshold = 2;
        applyOrientation(getResources().getConfiguration().orientation);
        setHasOptionsMenu(true);
    }

    /**
     * Pushes the current search text into the filter and rebuilds the list only when setFilterText
     * returns true.
     */
    private void applySearchFilter() {
        if(selection.setFilterText(searchEdit.getText())) {
            refreshList();
        }
    }

    /**
     * Wires up the search action view. Every text change refilters through applySearchFilter.
     * Expanding the item clears and focuses the field and shows the keyboard. Collapsing clears
     * the field, which through the watcher restores the unfiltered list. A search requested by the
     * host during onResume is honoured here by expanding the item once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recording_list_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        View searchView = MenuItemCompat.getActionView(searchItem);
        // When the layout has no action view, searchEdit stays null, and hideKeyboard and
        // setupViews skip it.
        if (searchView != null) {
            searchEdit = searchView.findViewById(R.id.searchEdit);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    applySearchFilter();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    if (searchEdit != null) {
                        // Posted so that focus and the keyboard request happen after the action
                        // view expands. The null check is repeated because setupViews or onDestroy
                        // may clear searchEdit before the runnable runs.
                        searchEdit.post(new Runnable() {
                            @Override
                            public void run() {
                                if (searchEdit != null) {
                                    searchEdit.setText("");
                                    searchEdit.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        });
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Setting empty text fires onTextChanged, so the filter is reset without a
                    // separate call.
                    searchEdit.setText("");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    return true;
                }
            });
        }
        // One-shot flag set in onResume. It is cleared before expanding, so later menu rebuilds do
        // not reopen search.
        if (expandSearchPending) {
            expandSearchPending = false;
            MenuItemCompat.expandActionView(searchItem);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens the preferences screen. Home delegates to the activity's back handling
        // and consumes the event. Select all marks every item and refreshes, which also starts the
        // action mode. Everything else falls through to the superclass.
        switch(item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(getActivity(),
                        MainPreferencesActivity.class);
                ServiceUtil.startActivitySafely(getActivity(), intent, "RecListFragment");
                break;
            case android.R.id.home:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                    return true;
                }
                break;
            case R.id.action_select_all:
                selection.selectAll();
                refreshList();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rec_list, container, false);
        recyclerView = rootView.findViewById(R.id.rec_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starting a drag hides the soft keyboard so it does not cover the list while scrolling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboard();
                }
            }
        });
        // The adapter constructor reads the activity theme, so it must be created only while the
        // fragment is attached.
        adapter = new RecordingAdapter();
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Refreshes contact data for at most the first eight filtered recordings, and only with
     * contacts permission; later rows get their contact through ThumbnailLoadTask as they are
     * bound. With three items it visits three; with twenty it stops at eight.
     */
    private void refreshContactInfo() {
        if (PermissionChecker.hasContactsPermission(getActivity())) {
            for (int i = 0; i < 8 && i < selection.getFilteredCount(); i++) {
                selection.getFilteredItem(i).refreshContact(getActivity());
            }
        }
    }

    /**
     * Request to expand search on the next onCreateOptionsMenu, set from the host in onResume.
     */
    private boolean expandSearchPending = false;
    private RecordingAdapter adapter;

    /**
     * The host must be a BaseRecordingActivity; any other host fails this cast.
     */
    private BaseRecordingActivity getRecordingActivity() {
        return (BaseRecordingActivity) getActivity();
    }

    /**
     * Reloads recordings from the source, refreshes the first rows' contacts and asks the host
     * whether a search was requested for this list type. When one was, the selection is cleared
     * and the options menu is rebuilt so onCreateOptionsMenu can expand search. With contacts
     * permission, a RecordingLoadTask then updates stored names in the background, and refreshList
     * rebinds the rows.
     */
    @Override
    public void onResume() {
        selection.setItems(recordingSource.getRecordings());
        refreshContactInfo();

        expandSearchPending = getRecordingActivity().consumeSearchSavedRequest(listType);
        if (expandSearchPending) {
            selection.clearSelection();
            if (hasOptionsMenu()) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }

        if (PermissionChecker.hasContactsPermission(getActivity())) {
            RecordingLoadTask task = new RecordingLoadTask();
            task.execute();
        }

        refreshList();

        super.onResume();
    }

    /**
     * Picks the recording source. Type 2 builds one scoped to the "phone-number" argument and sets
     * fromPhoneNumber; any other type asks the host for a source of that type. It then caches the
     * action icon and selection color ids from the theme.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        separatorFormatter = new DateHeaderBuilder(activity);
        int type = getArguments().getInt("type");
        if (type == 2) {
            fromPhoneNumber = true;
            String phoneNumber = getArguments().getString("phone-number");
            recordingSource = ((BaseRecordingActivity) activity).createCallbackForNumber(phoneNumber);
        } else {
            recordingSource = ((BaseRecordingActivity) activity).createCallback(type);
        }


        Resources.Theme theme = this.getActivity().getTheme();
        // The attribute order in this array fixes the indexes 0 to 4 read below, so the array and
        // the reads must change together.
        TypedArray typedArray = theme.obtainStyledAttributes(new int[] { R.attr.actionDeleteIcon, R.attr.actionShareIcon, R.attr.actionSaveIcon,
                R.attr.actionCloudSaveIcon, R.attr.searchSelectAllColor });
        deleteIcon = typedArray.getResourceId(0, 0);
        shareIcon = typedArray.getResourceId(1, 0);
        saveIcon = typedArray.getResourceId(2, 0);
        cloudSaveIcon = typedArray.getResourceId(3, 0);
        selectAllColor = typedArray.getResourceId(4, 0);
        // The TypedArray must be recycled after reading; the ids are plain ints and stay valid.
        typedArray.recycle();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the source along with the host. showContent checks it for null, but other paths
        // assume it is set.
        recordingSource = null;
    }

    /**
     * Which extra action the action mode offers: SAVE shows Save, CLOUD shows the cloud save item,
     * and NONE shows neither. The value is computed by updateSelectionMode.
     */
    public enum SelectionMode { NONE, CLOUD, SAVE }
    @Override
    public void onDestroy() {
        // Ends a still-open action mode so it does not outlive the fragment; searchEdit is cleared
        // only in that case.
        actionModeTitle = null;
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            searchEdit = null;
        }
        super.onDestroy();
    }

    private SelectionMode selectionMode;
    /**
     * Action-mode menu ids are 0 delete, 1 share, 2 save, 3 cloud save and 4 select all.
     * onActionItemClicked switches on these ids, while onPrepareActionMode uses their positions.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Confirm handler for the plain delete dialog; showDeleteDialog passes false, so this path
        // deletes local copies only.
        private class DeleteClickListener implements DialogInterface.OnClickListener {

            boolean deleteFromCloud = false;

            public DeleteClickListener(boolean deleteCloud) {
                deleteFromCloud = deleteCloud;
            }

            /**
             * Dismisses the dialog and deletes the selected recordings on a new thread so the UI
             * thread is not blocked. The list is then reloaded on the UI thread, or left alone if
             * the fragment has lost its activity meanwhile.
             */
            private void deleteRecordings(final DialogInterface dialog) {
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.cancel();
                        dialog.dismiss();
                        // The last argument is always true here; the second says whether cloud
                        // copies are deleted as well.
                        recordingSource.deleteRecordings(selection.getSelectedItems(), deleteFromCloud, true);
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    selection.setItems(recordingSource.getRecordings());
                                    refreshContactInfo();
                                    refreshList();
                                }

                            });
                        }
                    }

                });
                thread.start();
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRecordings(dialog);
            }

        }

        //可以保存到Gdrive
        private class SaveClickListener implements DialogInterface.OnClickListener {

            /**
             * Starts as the constructor value and is replaced by the checkbox only when the dialog
             * passed to onClick is a CloudConfirmDialog. Otherwise the cast fails, a debug line is
             * logged and the constructor value is used; showSaveDialog passes true only for the
             * cloud save item.
             */
            private boolean saveToCloud = false;

            public SaveClickListener(boolean saveToCloud) {
                this.saveToCloud = saveToCloud;
            }

            private void saveRecordings(final DialogInterface dialog) {
                // Runs off the UI thread like the delete path, and reloads the list on the UI
                // thread when the fragment is still attached.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.cancel();
                        dialog.dismiss();
                        try {
                            CloudConfirmDialog visibleDialog = (CloudConfirmDialog) dialog;
                            saveToCloud = visibleDialog.isCheckboxChecked();
                        } catch (ClassCastException e) {
                            Logger.logDebug("RecListFragment", "No Cloud here");
                        }
                        recordingSource.saveRecordings(selection.getSelectedItems(), saveToCloud);
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    selection.setItems(recordingSource.getRecordings());
                                    refreshContactInfo();
                                    refreshList();
                                }

                            });
                        }
                    }

                });
                thread.start();
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveRecordings(dialog);
            }

        }

        // Builds the menu once per action mode: a custom title view plus five items added in a
        // fixed order that onPrepareActionMode depends on. Save and cloud save start visible
        // according to selectionMode, which updateActionMode computes before starting the mode.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            LayoutInflater inflater = getLayoutInflater(null);
            View v = inflater.inflate(R.layout.action_mode, null);
            actionModeTitle = v.findViewById(R.id.title);
            mode.setCustomView(v);

            Resources res = getResources();
            // The upload label defaults to the dropbox string and switches to the gdrive string
            // when the provider reports cloud type 1.
            int cloudRid = R.string.rec_detail_dropbox_upload;

            menu.clear();
            // After clear the menu is empty, so the items are always added here.
            if (menu.size() <= 0) {
                MenuItemCompat.setShowAsAction(
                        menu.add(Menu.NONE, 0, 0,
                                res.getString(R.string.delete)).setIcon(
                                deleteIcon), MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (recordingSource.getCloudProvider() != null && recordingSource.getCloudProvider().getCloudType() == 1) {
                    cloudRid = R.string.rec_detail_gdrive_upload;
                }

                MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, 0,
                        res.getString(R.string.save)).setIcon(saveIcon).setVisible(
                        selectionMode == SelectionMode.SAVE), MenuItem.SHOW_AS_ACTION_IF_ROOM);
                MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 3, 0,
                                res.getString(cloudRid)).setIcon(cloudSaveIcon).setVisible(selectionMode == SelectionMode.CLOUD),
                        MenuItem.SHOW_AS_ACTION_IF_ROOM);
                MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, 0,
                        res.getString(R.string.share_recording)).setIcon(shareIcon), MenuItem.SHOW_AS_ACTION_IF_ROOM);
                MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 4, 0,
                        res.getString(R.string.select_all)), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            }
            return true;
        }

        // Runs after each invalidate from updateActionMode, so Save and cloud save visibility
        // follows every selection change.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (menu.size() > 0) {
                // Looks items up by position, not id: index 1 is Save and index 2 is cloud save
                // only because onCreateActionMode adds Delete, Save, cloud save, Share and Select
                // all in that order. Reordering those add calls breaks this.
                menu.getItem(1).setVisible(selectionMode == SelectionMode.SAVE);
                menu.getItem(2).setVisible(selectionMode == SelectionMode.CLOUD);
            }
            return true;
        }

        // Uses the cloud dialog only when cloud is enabled and at least one selected recording is
        // flagged; its message depends on source type 0 or 1, and its checkbox is the local-only
        // option. Otherwise a plain alert confirms a local-only delete, and its cancel button
        // refreshes the action mode.
        public void showDeleteDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String deleteMessage = String
                    .format(getResources()
                            .getString(
                                    R.string.are_you_sure_del_all_selected_recordings));

            // Affects only the plain alert path; the cloud dialog is built separately.
            builder.setCancelable(false);

            if (recordingSource.isCloudEnabled() && selection.hasSelectedFlagged()) {
                switch (recordingSource.getSourceType()) {
                    case 0:
                        deleteMessage = String.format(getResources().getString(
                                R.string.are_you_sure_del_all_selected_recordings_dropbox));
                        break;
                    case 1:
                        deleteMessage = String.format(getResources().getString(
                                R.string.are_you_sure_del_all_selected_recordings_gdrive));
                        break;
                    default:
                        break;
                }

                final CloudConfirmDialog dialog = new CloudConfirmDialog(getActivity());
                dialog.setTitle(R.string.delete);
                dialog.setMessageText(deleteMessage);
                dialog.setCheckboxText(R.string.local_only);
                dialog.setConfirmButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                dialog.dismiss();
                                // A ticked local-only box passes false for cloud deletion. Left
                                // unticked, cloud copies are deleted along with the local files.
                                recordingSource.deleteRecordings(selection.getSelectedItems(), !dialog.isCheckboxChecked(), true);
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            selection.setItems(recordingSource.getRecordings());
                                            refreshContactInfo();
                                            refreshList();
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();
                    }
                });
                // The cancel handler has an empty body, so the action mode and selection stay as
                // they were.
                dialog.setCancelButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else {
                // Recomputed with the same generic message as the initial value.
                deleteMessage = String
                        .format(getResources()
                                .getString(
                                        R.string.are_you_sure_del_all_selected_recordings));

                // A neutral rather than positive button; its listener deletes locally only.
                builder.setNeutralButton(getResources().getString(R.string.yes),
                        new DeleteClickListener(false)
                );
                builder.setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateActionMode();
                            }
                        });
                builder.setMessage(deleteMessage);
                builder.create().show();
            }
        }

        // Waits 100 ms on a Handler bound to the calling thread, then shares every selected file
        // with a text body. The body gets one line per selected recording whose display name is
        // non-empty: newline, name, two spaces, date, three spaces, duration, two spaces, subject.
        // With three recordings selected and one unnamed, three files are shared but the text has
        // two lines.
        public void shareRecordings() {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    StringBuilder builder = new StringBuilder();

                    List<String> allFiles = new ArrayList<String>();
                    for (Recording rec : selection.getSelectedItems()) {
                        allFiles.add(rec.getFilePath());
                        if (!"".equals(rec.getDisplayName())) {
                            builder.append("\n");
                            builder.append(rec.getDisplayName());
                            builder.append("  ");
                            builder.append(rec.getDateText());
                            builder.append("   ");
                            builder.append(rec.getDurationText());
                            builder.append("  ");
                            builder.append(rec.getCommentSubject());
                        }
                    }

                    ServiceUtil.shareRecordings(getActivity(),
                            getResources().getString(R.string.app_name),
                            builder.toString(),
                            allFiles);
                }
            }, 100);
        }

        // item is the action id: 2 for Save, 3 for cloud save. With cloud enabled and item 2, a
        // CloudConfirmDialog offers to also upload, and its confirm thread saves without reloading
        // the list. Cloud save, or any save with cloud disabled, uses a plain alert whose
        // SaveClickListener saves to cloud only for item 3.
        public void showSaveDialog(int item) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String saveMessage = String
                    .format(getResources()
                            .getString(
                                    R.string.are_you_sure_save_all_selected_recordings));

            builder.setCancelable(false);

            if (recordingSource.isCloudEnabled() && item != 3) {
                final CloudConfirmDialog dialog = new CloudConfirmDialog(getActivity(), true);
                dialog.setTitle(R.string.save);
                dialog.setMessageText(saveMessage);

                // Any source type other than 0 keeps the gdrive checkbox label.
                int messageId = R.string.save_to_gdrive_too;
                switch (recordingSource.getSourceType()) {
                    case 0:
                        messageId = R.string.save_to_dropbox_too;
                        break;
                    default:
                        break;
                }
                dialog.setCheckboxText(messageId);
                dialog.setConfirmButton(R.string.save, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                dialog.dismiss();
                                boolean saveCloud = false;
                                try {
                                    saveCloud = dialog.isCheckboxChecked();
                                } catch (ClassCastException e) {
                                    Logger.logDebug("RecListFragment", "No Cloud here");
                                }
                                recordingSource.saveRecordings(selection.getSelectedItems(), saveCloud);
                            }
                        });
                        thread.start();
                    }
                });
                dialog.show();
            } else {
                builder.setNeutralButton(getResources().getString(R.string.yes), new SaveClickListener(item == 3));
                builder.setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateActionMode();
                            }

                        });

                // For item 3 the message is replaced by the cloud-only variant for source type 0
                // or 1; other types keep the generic text.
                if (item == 3) {
                    switch (recordingSource.getSourceType()) {
                        case 0:
                            saveMessage = String.format(getResources().getString(
                                    R.string.are_you_sure_save_all_selected_recordings_only_dropbox));
                            break;
                        case 1:
                            saveMessage = String.format(getResources().getString(
                                    R.string.are_you_sure_save_all_selected_recordings_only_gdrive));
                            break;
                        default:
                            break;
                    }
                }
                builder.setMessage(saveMessage);
                builder.create().show();
            }
        }
        // Dispatches by item id. Share and both saves are limited to five selected recordings when
        // AppSettings.isTrialPromptNeeded returns false. With six selected, a dialog explains the
        // limit and the break leaves the switch without sharing or saving. When it returns true,
        // no limit applies here, and every click is reported handled.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case 0:
                    showDeleteDialog();
                    break;

                case 1:
                    if (!AppSettings.isTrialPromptNeeded(getActivity())) {
                        int lockCount = 5;
                        if (selection.getSelectedCount() > lockCount) {
                            String message = String.format(getResources().getString(R.string.multiselect_share_limit_msg), lockCount) + "\n"
                                    + getResources().getString(R.string.redirect_to_google_play);
                            AppSettings.showConfirmDialog(getActivity(),
                                    message,
                                    "market://details?id=com.zentavan.callrecorderpro");
                            break;
                        }
                    }

                    shareRecordings();
                    break;

                case 2:
                case 3:
                    if (!AppSettings.isTrialPromptNeeded(getActivity())) {
                        int lockCount = 5;
                        if (selection.getSelectedCount() > lockCount) {
                            String message = String.format(getResources().getString(R.string.multiselect_save_limit_msg), lockCount) + "\n"
                                    + getResources().getString(R.string.redirect_to_google_play);
                            AppSettings.showConfirmDialog(getActivity(),
                                    message,
                                    "market://details?id=com.zentavan.callrecorderpro");
                            break;
                        }
                    }
                    showSaveDialog(item.getItemId());
                    break;

                // Same effect as the select-all options item; refreshList then updates the title
                // count.
                case 4:
                    selection.selectAll();
                    refreshList();
                    break;
            }

            return true;
        }

        // Clears the selection and refreshes. refreshList then calls updateActionMode, which, with
        // zero selected, finishes and nulls the stored mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionModeTitle = null;
            selection.clearSelection();
            refreshList();
        }

    };

    /**
     * Resets view state: hides the keyboard, clears the search text and applies the empty filter
     * before dropping the reference, and ends any action mode.
     */
    @Override
    void setupViews()
    {
        hideKeyboard();
        if (searchEdit != null) {
            searchEdit.setText("");
            applySearchFilter();
            searchEdit = null;
        }
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Uses the adapter count, header row included. Below visibleThreshold, nested scrolling is
     * turned off, and the app bar is flung when this list is the host's visible page (type 0 on
     * page 0, type 1 on page 1). Example: in portrait (threshold 5), a type 0 list with 3 rows on
     * page 0 flings and disables; with 5 rows, nested scrolling is re-enabled. Hosts that are not
     * AppRestarter are left alone.
     */
    private void updateScrollState() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof AppRestarter) {
            if (adapter.getItemCount() < visibleThreshold) {
                if ((listType == 0 && ((AppRestarter) activity).getCurrentPage() == 0) ||
                        (listType == 1 && ((AppRestarter) activity).getCurrentPage() == 1)) {
                    ((AppRestarter) activity).flingAppBar();
                }
                recyclerView.setNestedScrollingEnabled(false);
            } else {
                recyclerView.setNestedScrollingEnabled(true);
            }
        }
    }

    /**
     * Only portrait and landscape change the threshold; other values leave the previous one.
     */
    private void applyOrientation(int orientation) {

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            visibleThreshold = 2;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            visibleThreshold = 5;
        }
    }

    /**
     * Re-evaluates nested scrolling with the new orientation's threshold.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
        updateScrollState();
    }

    /**
     * The saved bundle is not read; only the scroll behaviour is recomputed.
     */
    @Override
    void restoreState(Bundle savedInstanceState) {
        updateScrollState();
    }

    /**
     * Only hides the keyboard.
     */
    @Override
    void bindListeners()
    {
        hideKeyboard();
    }

    @Override
    public void refreshData() {
    }

    /**
     * Runs ContactNameUpdater.updateContactNames over the filtered recordings in the background.
     * Then, on the UI thread, it cancels pending updates, refreshes the list only if the updater
     * reports enabled, and marks the update as done.
     */
    private class RecordingLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            FragmentActivity activity = getActivity();
            // Checked again because permission can change between onResume and the background run,
            // and the fragment may be detached by then.
            if (activity != null && PermissionChecker.hasContactsPermission(activity)) {
                contactLoader.updateContactNames(activity, recordingSource, selection.getFilteredItems());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        protected void onLoadFinished(Void result) {
            // Calls AsyncTask's default onPostExecute, which has an empty body.
            super.onPostExecute(result);
            contactLoader.cancelUpdates();
            if (contactLoader.isEnabled()) {
                refreshList();
            }
            contactLoader.markUpdated();
        }

    }

    /**
     * Does nothing until the search field exists; needs an attached activity.
     */
    public void hideKeyboard() {
        if (searchEdit != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * Restarts contact resolution from scratch: a new updater with its check time reset, and the
     * static contact map, the pending map and the Recording cache all emptied, so rows query
     * contacts again when next bound. It does not refresh the list itself.
     */
    @Override
    void updateUi() {
        contactLoader = new ContactNameUpdater(listName);
        contactLoader.resetLastCheckTime(getActivity());
        clearCaches();
        Recording.clearCache();
    }

    /**
     * Reloads from the source only if it is still set, then refreshes contacts and rebinds. Does
     * nothing when detached.
     */
    @Override
    void showContent() {
        if (getActivity() != null) {
            if (recordingSource != null) {
                selection.setItems(recordingSource.getRecordings());
            }
            refreshContactInfo();
            refreshList();
        }
    }

    /**
     * Updates the header builder on the calling thread, then runs the adapter notify, scroll
     * update and action-mode update through runOnUiThread, which runs at once on the UI thread and
     * posts otherwise. When detached, the rows are not rebound.
     */
    private void refreshList() {
        separatorFormatter.setRecordings(selection.getFilteredItems());
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    updateScrollState();
                    updateActionMode();
                }
            });
        }
    }

    /**
     * Result of a background photo load: the bitmap, the photo URI it came from and the display
     * name to show.
     */
    private class ThumbnailResult {
        Bitmap thumbnail;
        String path;
        String title;
    }

    //显示icon
    public class RecordingAdapter extends RecyclerView.Adapter {

        /**
         * Adapter position 0 is the host's header message when getHeaderMessage returns one, and
         * recordings follow shifted by one. Example: a header plus 10 filtered recordings gives 11
         * items, and adapter position 3 shows filtered index 2. The icon ids below come from the
         * theme in the constructor.
         */
        protected int contactActionIcon;
        protected int saveSmallIcon;
        protected int cloudIcon;
        protected int cloudPinnedIcon;
        protected int cloudSyncingIcon;
        /**
         * Core size 0, maximum 1 and an unbounded queue: a single worker runs the contact update
         * tasks one at a time in submission order and exits after 60 seconds idle.
         */
        private ThreadPoolExecutor contactExecutor;

        public RecordingAdapter() {
            Resources.Theme theme = getActivity().getTheme();
            TypedArray typedArray = theme.obtainStyledAttributes(new int[] { R.attr.contactActionIcon, R.attr.saveSmallIcon,
                    R.attr.cloudIcon, R.attr.cloudPinnedIcon, R.attr.cloudSyncingIcon });
            contactActionIcon = typedArray.getResourceId(0, 0);
            saveSmallIcon = typedArray.getResourceId(1, 0);
            cloudIcon = typedArray.getResourceId(2, 0);
            cloudPinnedIcon = typedArray.getResourceId(3, 0);
            cloudSyncingIcon = typedArray.getResourceId(4, 0);
            typedArray.recycle();

            contactExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }

        /**
         * Called on a ThumbnailLoadTask background thread, and acts only for recordings with a
         * phone number and no contact info yet. On a cache miss the contacts provider is queried
         * and the result cached by number; on a hit the cached entry is reused. If the resolved
         * name differs from the name stored with the recording, a persistent update is queued. The
         * recording then receives name, lookup key and id and is marked loaded.
         */
        private void bindContactName(Context context, Recording item) {
            if (item.getPhoneNumber() != null && !item.hasContactInfo()) {
                if(context == null) {
                    return;
                }
                StringBuilder sbLookupKey = new StringBuilder();
                StringBuilder sbContactId = new StringBuilder();
                Resources res = context.getResources();
                if (res != null) {
                    String phoneNumber = item.getPhoneNumber();
                    ContactEntry contact = new ContactEntry();
                    if(!contactCache.containsKey(phoneNumber)) {
                        String name = ContactsUtils.queryContactName(context,
                                item.getPhoneNumber(), sbLookupKey, sbContactId);
                        String phone = item.getPhoneNumber();
                        // No match: the number is shown, or the unknown string when the number is
                        // empty, and the entry gets an empty key and id -1.
                        if (name.length() == 0) {
                            name = phone.length() == 0 ? res
                                    .getString(R.string.unknown) : phone;
                            contact.lookupKey = "";
                            contact.contactId = -1;
                        } else {
                            try {
                                contact.lookupKey = sbLookupKey.toString();
                                // If the id text does not parse, the lookup key is already set and
                                // contactId keeps the long default of 0.
                                contact.contactId = Long.parseLong(sbContactId.toString());
                            } catch (NumberFormatException e) {
                                Log.e("RecordingAdapter", "String to Long or String builder to String NumberFormatException", e);
                            }
                        }
                        contact.displayName = name;
                        // Cached even for unmatched numbers, so a number without a contact is not
                        // queried again until clearCaches.
                        contactCache.put(phone, contact);
                        if(!name.equals(item.getContactName())) {
                            updateContactName(phone, name);
                        }
                    } else {
                        contact = contactCache.get(phoneNumber);
                        if(!contact.displayName.equals(item.getContactName())) {
                            updateContactName(phoneNumber, contact.displayName);
                        }
                    }

                    //在联系人界面显示联系人姓名
                    item.setDisplayName(contact.displayName);
                    item.setLookupKey(contact.lookupKey);
                    item.setContactId(contact.contactId);
                    item.setContactName(contact.displayName);
                    item.markContactLoaded();
                }
            }
        }

        /**
         * Queues at most one update per number. The number is recorded only after the executor
         * accepts the task, so a rejected task leaves it unrecorded and a later bind tries again.
         */
        private void updateContactName(String phoneNumber, String name) {
            if(!pendingContactUpdates.containsKey(phoneNumber)) {
                try {
                    contactExecutor.execute(new ContactUpdateTask(phoneNumber, name));
                    pendingContactUpdates.put(phoneNumber, null);
                } catch (RejectedExecutionException e) {
                    Log.e("RecordingAdapter", "Failed to update contact", e);
                }
            }
        }

        /**
         * Writes the resolved name back through the static ContactNameUpdater helper, using the
         * fragment's source at run time. An SQLiteException is logged and the task ends.
         */
        private class ContactUpdateTask implements Runnable {

            private String phoneNumber;
            private String contactName;

            public ContactUpdateTask(String phoneNumber, String contactName) {
                this.phoneNumber = phoneNumber;
                this.contactName = contactName;
            }

            @Override
            public void run() {
                try {
                    ContactNameUpdater.updateContactName(recordingSource, phoneNumber, contactName);
                } catch(SQLiteException e) {
                    Log.e("RecordingAdapter", "Failed to update contact name", e);
                }
            }
        }

        // Holds a reference to the row view and the recording shown in it.
        private class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            /**
             * Set on every bind. position is the adapter position, which ThumbnailLoadTask
             * compares to detect that the holder was reused for another row.
             */
            public Recording recording;
            public int position;
            public ViewGroup container;
            public RecordingViewHolder(ViewGroup v) {
                super(v);
                container = v;
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);
            }

            public void setRecording(Recording recording) {
                this.recording = recording;
            }

            public void setPosition(int position) {
                this.position = position;
            }

            /**
             * While any item is selected, a tap toggles this recording and restyles the row. With
             * nothing selected it opens the details screen, adding a "called_from" extra for the
             * per-number list.
             */
            @Override
            public void onClick(View view) {
                if (recording != null) {
                    if (selection.getSelectedCount() > 0) {
                        selection.toggleSelected(recording);
                        // setItemSelected reads the filtered position tagged on the row in
                        // onBindViewHolder, writes the same state to the filter again and restyles
                        // the row.
                        setItemSelected(view, selection.isSelected(recording));
                        updateActionMode();
                    } else {
                        Intent myIntent = RecordingDetailsActivity.createIntent(getActivity(), recording);
                        if (myIntent != null) {
                            if (listType == 2) {
                                myIntent.putExtra("called_from", "history_from_edit");
                            }
                            ServiceUtil.startActivitySafely(getActivity(), myIntent, "RecListFragment");
                        }
                    }
                }
            }
            /**
             * Consumes the long press at once but toggles 400 ms later, reading the holder's
             * recording at that time. The full refresh then starts or updates the action mode.
             */
            @Override
            public boolean onLongClick(View view) {
                final RecordingViewHolder holder = this;
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pressedRecording = holder.recording;
                        selection.toggleSelected(pressedRecording);
                        refreshList();
                    }
                }, 400);
                return true;
            }
        }
        /**
         * Holds the header message view created in onCreateViewHolder; onBindViewHolder leaves it
         * unchanged.
         */
        private class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(ViewGroup v) {
                super(v);
            }
        }
        /**
         * Loads contact name and photo for one row off the UI thread. The position captured at
         * bind is compared with the holder's position before the work and again before applying
         * the result, so a holder rebound to another row in between is left unchanged.
         */
        private class ThumbnailLoadTask extends AsyncTask<Void, Void, ThumbnailResult> {
            private int position;
            private RecordingViewHolder holder;

            public ThumbnailLoadTask(int position, RecordingViewHolder holder) {
                this.position = position;
                this.holder = holder;
            }

            /**
             * Returns null when the holder has moved or the recording has no photo URI. In the
             * latter case the contact is still resolved into the recording, but this task changes
             * neither title nor icon.
             */
            protected ThumbnailResult loadThumbnail(Void... params) {
                ThumbnailResult result = null;
                if(position == holder.position) {
                    String image = null;
                    Recording item = holder.recording;

                    bindContactName(getActivity(), item);

                    image = item.getPhotoUri();
                    if(image != null && !image.isEmpty()) {
                        // Loaded on the background thread with the same arguments onBindViewHolder
                        // uses for recordings that already have contact info.
                        Bitmap thumb = Recording.loadContactBitmap(image, getActivity(), 0, false);
                        result = new ThumbnailResult();
                        result.path = image;
                        result.thumbnail = thumb;
                        result.title = item.getDisplayName();
                    }
                }
                return result;
            }
            @Override
            protected ThumbnailResult doInBackground(Void... params) {
                return loadThumbnail(params);
            }

            protected void onThumbnailLoaded(ThumbnailResult result) {
                // Calls AsyncTask's empty default onPostExecute.
                super.onPostExecute(result);
                if(result != null && position == holder.position) {
                    TextView toptext = holder.container.findViewById(R.id.toptext);
                    if (toptext != null) {
                        toptext.setText(result.title);
                    }

                    ImageView icon = holder.container.findViewById(R.id.icon);
                    // A URI that produced no bitmap falls back to the default contact icon.
                    if (result.thumbnail != null) {
                        icon.setImageBitmap(result.thumbnail);
                    } else {
                        icon.setImageResource(contactActionIcon);
                    }
                }
            }

            @Override
            protected void onPostExecute(ThumbnailResult result) {
                onThumbnailLoaded(result);
            }
        }

        /**
         * Asks the host for the message of this list type. The message is shown whenever the
         * filtered list has items, and on an empty list unless it is marked hidden-when-empty. A
         * host that is not an AppRestarter gives null through the caught cast. Called from
         * getItemCount, getItemViewType and onBindViewHolder, so header presence is read again on
         * each call.
         */
        private MessageHeaderBase getHeaderMessage() {
            try
            {
                MessageHeaderBase messageInfo = ((AppRestarter)getActivity()).peekMessage(listType);
                if ((selection.getFilteredCount() > 0)  || messageInfo == null) {
                    return messageInfo;
                }
                if (!messageInfo.isHiddenWhenEmpty())
                {
                    return messageInfo;
                }
            }
            catch (ClassCastException e) { }

            return null;
        }

        /**
         * Only position 0 with a header takes the header's view type; every other row is 0, and
         * onCreateViewHolder treats any non-zero type as the header.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            MessageHeaderBase headerMessage = getHeaderMessage();
            if (headerMessage != null && position == 0) {
                type = headerMessage.getViewType();
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) 
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RecyclerView.ViewHolder vh;
            // The default branch builds the header view through getHeaderMessage, so it relies on
            // a header still existing when the holder is created.
            switch (viewType) {
                default:
                    ViewGroup v = (ViewGroup) getHeaderMessage().createView(null);
                    vh = new FooterViewHolder(v);
                    break;
                case 0:
                    v = (ViewGroup) inflater.inflate(
                            R.layout.adapter_select_checkbox, null);
                    vh = new RecordingViewHolder(v);
                    break;
            }
            return vh;
        }

        /**
         * Applies the filter's selection state at the filtered position to a row that may be
         * recycled.
         */
        protected void onItemSelected(View layout, int position) {
            setItemSelected(layout, selection.isSelectedAt(position));
        }
        /**
         * The text comes from the header builder by recording id. Null means this row starts no
         * new date group, and GONE removes the separator's space.
         */
        public void bindSeparator(TextView separator, Recording item) {
            String dateText = separatorFormatter.getHeader(item.getId());
            if (dateText != null) {
                separator.setVisibility(View.VISIBLE);
                separator.setText(dateText);
            } else {
                separator.setVisibility(View.GONE);
            }
        }
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                return;
            }

            RecordingViewHolder viewHolder = (RecordingViewHolder) holder;
            ViewGroup layout = viewHolder.container;
            // Converts the adapter position to a filtered index; the tag lets setItemSelected find
            // the same index from the view.
            int listPosition = getHeaderMessage() == null ? position : position - 1;

            layout.setTag(R.id.rec_position, listPosition);
            //日期
            TextView separator = layout.findViewById(R.id.separator);
            // Skips a position beyond the filtered list, which can happen when the list shrank
            // before the rebind.
            if (selection.getFilteredCount() > listPosition) {
                Recording item = selection.getFilteredItem(listPosition);
                viewHolder.setRecording(item);
                viewHolder.setPosition(position);


                //显示View
                if (item != null) {
                    if (separator != null) {
                        bindSeparator(separator, item);
                    }
                    //联系人姓名
                    TextView nameText = layout.findViewById(R.id.toptext);
                    //日期
                    TextView dateText = layout.findViewById(R.id.bottomtext);
                    //时长
                    TextView durationText = layout.findViewById(R.id.durationtext);
                    //是否有副标题
                    TextView callSubjectView = layout.findViewById(R.id.callSubjectProVersion);

                    //对应的Button
                    ImageView ivAction = layout.findViewById(R.id.icon);
                    // A tap on the avatar goes to the fragment's onClick, which finds the
                    // recording through this tag.
                    ivAction.setTag(item);
                    ivAction.setOnClickListener(ListCallbacks.this);

                    //是否已经保存
                    ImageView ivCallSaved = layout.findViewById(R.id.call_saved);
                    if (item.isSaved() && fromPhoneNumber) {
                        ivCallSaved.setImageResource(saveSmallIcon);
                        ivCallSaved.setVisibility(View.VISIBLE);
                    } else {
                        ivCallSaved.setVisibility(View.GONE);
                    }
                    //与云的连接
                    ImageView ivCloudSaved = layout.findViewById(R.id.cloudImage);
                    //呼入呼出，0为呼出图标，否则为呼入图标
                    ImageView ivCallDir = layout.findViewById(R.id.call_direction);
                    if (ivCallDir != null) {
                        if (item.getCallType() == 0) {
                            ivCallDir.setImageResource(R.drawable.out_call_small);
                        } else {
                            ivCallDir.setImageResource(R.drawable.in_call_small);
                        }
                    }
                    //显示云图标
                    if (ivCloudSaved != null) {
                        // Flagged recordings show the pinned or plain cloud icon; others show the
                        // syncing icon when their cloud location is 3. INVISIBLE keeps the icon's
                        // space so the row layout does not shift.
                        if (item.isFlagged()) {
                            if (item.isCloudPinned()) {
                                ivCloudSaved.setImageResource(cloudPinnedIcon);
                            } else {
                                ivCloudSaved.setImageResource(cloudIcon);
                            }
                            ivCloudSaved.setVisibility(View.VISIBLE);
                        } else {
                            if (item.getCloudLocation() == 3) {
                                ivCloudSaved.setImageResource(cloudSyncingIcon);
                                ivCloudSaved.setVisibility(View.VISIBLE);
                            } else
                            {
                                ivCloudSaved.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    //显示姓名
                    if (nameText != null) {
                        // With resolved contact info the display name is shown, otherwise the name
                        // stored with the recording.
                        if(item.hasContactInfo()) {
                            nameText.setText(item.getDisplayName());
                        } else {
                            nameText.setText(item.getContactName());
                        }
                    }
                    //显示时间
                    if (dateText != null) {
                        // The date label is shown with one leading space.
                        dateText.setText(" " + item.getDateLabel(getActivity(), false));
                    }
                    //显示通话时间
                    if (durationText != null) {
                        durationText.setText(ServiceUtil.formatDuration(item.getDuration()));
                    }

                    // Restyles background and icons because this view may have been recycled from
                    // a selected row.
                    onItemSelected(layout, listPosition);

                    //显示图标
                    if (ivAction != null) {
                        // Rows with contact info load their photo synchronously here, falling back
                        // to the default icon. Other rows show the default icon and start a
                        // ThumbnailLoadTask to resolve the contact; AsyncTask.execute uses the
                        // default serial executor, so these tasks run one after another. A failure
                        // to start is logged, and the row keeps the default icon.
                        boolean startThumbnailTask = false;
                        if (item.hasContactInfo()) {
                            Bitmap bmp = Recording.loadContactBitmap(item.getPhotoUri(), getActivity(), 0, false);
                            if (bmp != null) {
                                ivAction.setImageBitmap(bmp);
                            } else {
                                ivAction.setImageResource(contactActionIcon);
                            }
                        } else {
                            ivAction.setImageResource(contactActionIcon);
                            startThumbnailTask = true;
                        }
                        if(startThumbnailTask) {
                            ivAction.setImageResource(contactActionIcon);
                            try {
                                ThumbnailLoadTask task = new ThumbnailLoadTask(position, viewHolder);

                                task.execute();
                            } catch (Exception e) {
                                Log.e("RecListFragment", "Can't load image");
                            }
                        }
                    }

                    //显示title
                    String callSubject = item.getCommentSubject();
                    // Hidden when the subject is empty or showCallSubject is false.
                    if (callSubject.length() == 0 || !showCallSubject) {
                        callSubjectView.setVisibility(View.GONE);
                    } else {
                        callSubjectView.setVisibility(View.VISIBLE);
                        callSubjectView.setText(callSubject);
                    }
                }

                // The tick icon also routes to the fragment's onClick through its tag, so either
                // icon toggles selection.
                ImageView selectedIcon = layout.findViewById(R.id.selectedIcon);
                if (selectedIcon != null) {
                    selectedIcon.setTag(item);
                    selectedIcon.setOnClickListener(ListCallbacks.this);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Adds one item for the header message to the filtered count.
            int extra = getHeaderMessage() == null ? 0 : 1;
            return selection == null ? extra : (extra + selection.getFilteredCount());
        }
    }


    /**
     * Flips between two stacked icons. The returned shrink animation runs on the outgoing view: it
     * shows that view at start, then hides it, shows the incoming view and starts the grow
     * animation on it. updateActionMode runs only when grow ends, so the action bar updates after
     * the flip completes.
     */
    private Animation createFlipAnimation(final ImageView background, final ImageView foreground) {
        final Animation grow = AnimationUtils.loadAnimation(getActivity(), R.anim.fromcenter);
        // call updateActionMode when we're finishing
        grow.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                updateActionMode();
            }
        });

        Animation shrink = AnimationUtils.loadAnimation(getActivity(), R.anim.tocenter);
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {
                background.setVisibility(View.VISIBLE);
                foreground.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                background.setVisibility(View.INVISIBLE);
                foreground.setVisibility(View.VISIBLE);
                foreground.startAnimation(grow);
            }
        });

        return shrink;
    }
    /**
     * Handles taps on a row's avatar or tick icon. The row root is found four parents up, so the
     * icons' nesting depth in the row layout must stay the same. After toggling, a selected row
     * gets the highlight color and flips from avatar to tick, and an unselected one goes
     * transparent and flips back; a selection also turns off the multiselect hint preference.
     */
    @Override
    public void onClick(View v) {
        View layout = (View) v.getParent().getParent().getParent().getParent();
        ImageView icon = layout.findViewById(R.id.icon);
        ImageView selectedIcon = layout.findViewById(R.id.selectedIcon);
        ImageView clickedIcon = (ImageView) v;
        Recording item = (Recording) clickedIcon.getTag();
        selection.toggleSelected(item);
        boolean selected = selection.isSelected(item);
        clickedIcon.setSelected(selected);

        if (selected) {
            hideMultiselectMessage();
            icon.setVisibility(View.VISIBLE);
            selectedIcon.setVisibility(View.INVISIBLE);
            layout.setBackgroundColor(ContextCompat.getColor(getActivity(), selectAllColor));
            icon.startAnimation(createFlipAnimation(icon, selectedIcon));
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT);
            selectedIcon.setVisibility(View.VISIBLE);
            icon.setVisibility(View.INVISIBLE);
            selectedIcon.startAnimation(createFlipAnimation(selectedIcon, icon));
        }
    }

    /**
     * Writes the preference only while it is still true, so repeated selections do not rewrite it.
     */
    private void hideMultiselectMessage() {
        Activity activity = getActivity();
        if (activity != null) {
            if (ServiceUtil.getBoolPref(activity, "multiselect-message-show", true)) {
                ServiceUtil.setBoolPref(getActivity(), "multiselect-message-show", false);

            }
        }
    }

    /**
     * Requires the rec_position tag set in onBindViewHolder. Writes the state into the filter at
     * that index, then swaps avatar and tick visibility and sets the highlight or transparent
     * background.
     */
    public void setItemSelected(View layout, boolean selected) {

        int position = (Integer) layout.getTag(R.id.rec_position);
        selection.setSelectedAt(position, selected);

        ImageView icon = layout.findViewById(R.id.icon);
        ImageView selectedIcon = layout
                .findViewById(R.id.selectedIcon);
        icon.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        selectedIcon.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        if (selected) {
            layout.setBackgroundColor(ContextCompat.getColor(getActivity(), selectAllColor));
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * With any selection, it first recomputes selectionMode so the menu callbacks see current
     * state. It then starts the action mode once or invalidates it to rerun onPrepareActionMode,
     * and shows the count in the title. With no selection, it finishes and drops the mode.
     */
    private void updateActionMode() {
        if (selection != null && selection.getSelectedCount() > 0) {
            updateSelectionMode();
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                hideKeyboard();
            } else {
                actionMode.invalidate();
            }

            if (actionModeTitle != null) {
                actionModeTitle.setText(String.valueOf(selection.getSelectedCount()));
            }
        } else if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * An unsaved selected recording forces SAVE and stops the scan. Otherwise the mode is CLOUD
     * when cloud is enabled and some selected recording is saved but neither flagged nor queued,
     * and NONE in every other case. Example: a saved, unflagged recording followed by an unsaved
     * one gives CLOUD after the first and SAVE at the second; two saved, flagged recordings give
     * NONE.
     */
    private void updateSelectionMode() {
        selectionMode = SelectionMode.NONE;
        for (Recording rec : selection.getSelectedItems()) {
            if (recordingSource.isCloudEnabled() && rec.isSaved() && !rec.isFlagged() && !rec.isCloudQueued()) {
                if (selectionMode != SelectionMode.SAVE) {
                    selectionMode = SelectionMode.CLOUD;
                }
            } else if (!rec.isSaved()) {
                selectionMode = SelectionMode.SAVE;
                break;
            }
        }
    }

    /**
     * Static, so it resets contact lookups for all instances of this fragment at once.
     */
    public static void clearCaches() {
        contactCache.clear();
        pendingContactUpdates.clear();
    }

    /**
     * Recording source the fragment reads from and writes through. getSourceType values 0 and 1
     * pick the dropbox and gdrive messages in the dialogs, and a cloud provider type of 1 picks
     * the gdrive upload label.
     */
    public interface ContactNameSource {
        CloudClient getCloudProvider();

        void updateContactName(String phoneNumber, String name);

        void saveRecordings(List<Recording> recordings, boolean saveToCloud);

        /**
         * deleteFromCloud removes cloud copies too; this fragment always passes true for
         * deleteLocal.
         */
        void deleteRecordings(List<Recording> recordings, boolean deleteFromCloud, boolean deleteLocal);

        int getSourceType();

        boolean isCloudEnabled();

        ArrayList<Recording> getRecordings();
    }
}
