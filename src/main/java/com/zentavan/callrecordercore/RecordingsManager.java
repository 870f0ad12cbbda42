/*
 * Stores call-recording rows in a SQLite database and keeps tables of contact keys, deleting audio
 * files and refreshing a home-screen widget when rows change. init builds the helper with the
 * app's versionCode as the schema version, and setMode then decides whether the shared `database`
 * handle is closed, writable or readable. Every query and update uses that one handle, so a caller
 * must open it before calling them. Read methods turn a fixed 14-column select list (15 with
 * duration) into Recording objects. Most writes that change inbox or saved totals end in
 * updateWidget, which runs two count queries of its own. buildContactMap resolves each stored
 * contact key and may rewrite it in place through renameContactKey.
 */
package com.zentavan.callrecordercore;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.zxx.tonghualuying.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Database manager, handles db queries and db upgrade
 */
public class RecordingsManager {
    /**
     * The one handle all methods share. It is null until setMode opens it, and after close() it
     * stays non-null but closed.
     */
    private SQLiteDatabase database;
    /**
     * Built once in init. The version passed to it is the app versionCode, so each app update
     * makes the helper see a higher version.
     */
    private RecordingDatabaseHelper dbHelper;
    private Context context;
    /**
     * Set in init. It supplies the localized unknown label for emptyIfUnknown and the inbox and
     * saved labels for updateWidget.
     */
    private Resources resources = null;

    // Guards building the contact map
    private ReentrantLock dbLock = new ReentrantLock();

    /**
     * Instantiate database helper and close the database.
     * @param context
     */
    public RecordingsManager(Context context) {
        // Mode 0 closes rather than opens, so an instance from this constructor has no usable
        // database until openWritable or openReadable is called.
        init(context, 0);
    }

    /**
     * mode takes the values setMode understands: 0 closes, 1 opens writable, 2 opens readable. Any
     * other value leaves the handle untouched, which at construction means null.
     */
    public RecordingsManager(Context context, int mode) {
        init(context, mode);
    }

    private void init(Context context, int mode) {
        this.context = context;

        // Select the edition if not yet done
        if (AppSettings.widgetClass == null) {
            // selectEdition fills the AppSettings statics. updateWidget later reads widgetClass,
            // layoutRes and mainActivityClass from them, so this must run before any widget
            // refresh.
            AppSettings.selectEdition(context);
        }

        // set object variables
        resources = context.getResources();

        // create database
        // the database version the App version so it will always upgrade
        // database when new version of the App is installed
        int appVersion = 0;
        // If the package lookup fails, the error is logged and appVersion stays 0, which is then
        // passed to the helper as the version.
        try {
            appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("RecordingsManager", "Failed to init database", e);
        }
        // Only the helper is created here. No file is opened until setMode asks for a readable or
        // writable database.
        dbHelper = new RecordingDatabaseHelper(context, "recordings.db", null, appVersion);
        this.setMode(mode);
    }

    public boolean isOpen() {
        // A handle that was opened and later closed is still non-null, so the null check alone
        // would not show whether it is open.
        return  database != null && database.isOpen();
    }

    /**
     * Opens Readable or writable database
     */
    public void setMode(int mode) {
        switch (mode) {
            case 0://close
                this.close();
                break;
            // An open read-only handle is closed and reopened writable. An open writable handle is
            // kept, and when nothing is open a writable one is requested.
            case 1://writablte
                if (this.isOpen()) {
                    if (isReadOnly()) {
                        this.close();
                        database = dbHelper.getWritableDatabase();
                    }
                }
                else {
                    database = dbHelper.getWritableDatabase();
                }
                break;
            // Any open handle is kept here, writable or not, so readable mode never downgrades a
            // writable connection.
            case 2://readable
                if (!isOpen()) {
                    database = dbHelper.getReadableDatabase();
                }
                break;
            default:
                break;
        }
    }

    public void openWritable() {
        setMode(1);
    }

    public void openReadable() {
        setMode(2);
    }

    public void close() {
        // The reference is kept after closing. isOpen then reports false, and the next setMode
        // reopens through the helper.
        if (isOpen()) {
            database.close();
        }
    }

    public boolean isReadOnly() {
        // Returns false when nothing is open. setMode(1) then takes its not-open branch and opens
        // a writable handle.
        if (isOpen()) {
            return database.isReadOnly();
        }
        return false;
    }

    /**
     * Closes the handle when the object is collected. Any Throwable from close or super.finalize
     * is rethrown unchecked through sneakyThrow.
     */
    @Override
    public void finalize() {
        try {
            this.close();
            super.finalize();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write `throw sneakyThrow(e)` so flow analysis
        // treats it as an exit.
        throw (T) thrown;
    }

    // ***************************************************************Data modification methods ***************************

    /**
     * Add a recording to db
     * @param name
     * @param filePath
     * @param phoneNumber
     * @param date
     * @param callType
     * @param contactName
     */
    public void addRecording(String name, String filePath, String phoneNumber, long date,
            int callType, String contactName) {
        // sqlEscapeString wraps each value in single quotes and doubles inner quotes, which is why
        // the format placeholders carry no quotes. For example, O'Neil becomes 'O''Neil'.
        name = DatabaseUtils.sqlEscapeString(name);
        filePath = DatabaseUtils.sqlEscapeString(filePath);
        phoneNumber = DatabaseUtils.sqlEscapeString(phoneNumber);
        contactName = DatabaseUtils.sqlEscapeString(contactName);
        // Every new row starts with Status 0. markSaved later changes it to 1, and findRecordingId
        // only matches rows still at 0.
        database.execSQL(String.format("INSERT INTO recordings(Name, FilePath, PhoneNumber, Date, Status,CallType,ContactName)"
                +" VALUES(%s, %s, %s, %s, %s,%s,%s)", name, filePath, phoneNumber, date, 0,
                callType, contactName));
    }

    /**
     * Find a recording and return id
     * @param name
     * @param filePath
     * @param phoneNumber
     * @param date
     * @return
     */
    public int findRecordingId(String name, String filePath, String phoneNumber, long date) {
        // All four values must equal what was inserted, including the exact millisecond date. Only
        // status-0 rows match, so a recording already marked saved is not found.
        Cursor dbCursor = database.rawQuery(String.format(Locale.US, "select Id from recordings"
                        + " where status=0 and Name = %s and FilePath = %s and PhoneNumber = %s and Date = '%s'",
                DatabaseUtils.sqlEscapeString(name),
                DatabaseUtils.sqlEscapeString(filePath),
                DatabaseUtils.sqlEscapeString(phoneNumber), date), null);
        // On an empty result, moveToFirst just returns false. The getCount check then keeps getInt
        // from reading a missing row.
        dbCursor.moveToFirst();
        // 0 is the result both when no row matches and when the read throws, because the catch is
        // empty.
        int rowId = 0;
        try {
            if (dbCursor.getCount() > 0) {
                rowId = dbCursor.getInt(0);
            }
        }
        catch (Exception e) {
        }
        dbCursor.close();

        return rowId;
    }

    public int getMaxRecordingId () {

        // MAX over an empty table still returns one row holding NULL. The try block and the 0
        // default cover that case.
        Cursor dbCursor = database.rawQuery("select Max(id) from recordings;", null);
        dbCursor.moveToFirst();
        int rowId = 0;
        try {
            if (dbCursor.getCount() > 0) {
                rowId = dbCursor.getInt(0);
            }
        }
        catch (Exception e) {
        }
        dbCursor.close();

        return rowId;

    }

    public void updateFilePath (String oldPath, String newPath) {
        oldPath = DatabaseUtils.sqlEscapeString(oldPath);
        newPath = DatabaseUtils.sqlEscapeString(newPath);
        // Every row with exactly the old path is rewritten, not a single id.
        database.execSQL(String.format(Locale.US, "UPDATE recordings SET FilePath=%s"
                        + " WHERE FilePath=%s;",
                newPath, oldPath));
    }

    /**
     * Store call recording into db
     * @param name
     * @param filePath
     * @param phoneNumber
     * @param callType
     * @param contactName
     * @return rowId
     */
    public int addRecording(String name, String filePath, String phoneNumber, int callType,
            String contactName) {
        // add to db
        long date = (new Date()).getTime();
        // The timestamp is taken once and used for both the insert and the lookup, so the id
        // search matches the row just written.
        this.addRecording(name, filePath, phoneNumber, date, callType, contactName);
        return findRecordingId(name, filePath, phoneNumber, date);
    }

    // ***************************************************************Select methods **********************************
    /**
     * Delete files beyond a certain limit
     * @param recordings
     * @param maxFiles
     */
    private void trimRecordings(ArrayList<Recording> recordings, int maxFiles) {
        // Removes from the end of the list. After readRecordings reverses the ascending query, the
        // end holds the oldest rows. For example, 103 rows with a limit of 100 deletes the three
        // oldest files and rows. A limit of 0 removes everything.
        while (recordings.size() > maxFiles) {
            Recording r = recordings.get(recordings.size() - 1);
            deleteRecording(r);
            recordings.remove(r);
        }
    }

    /**
     * Read recordings from a db query
     * @param c
     * @return
     */
    private ArrayList<Recording> readRecordings(Cursor c) {
        // Column indexes must follow the select order: 0 Id, 1 Name, 2 FilePath, 3 PhoneNumber, 4
        // Date, 5 Status, 6 CallType, 7 RecordingDuration, 8 CommentSubject, 9 Comment, 10
        // CloudLocation, 11 CloudPath, 12 CloudMetaPath, 13 ContactName.
        ArrayList<Recording> recordings = new ArrayList<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String phoneNumber = c.getString(3);
            phoneNumber = emptyIfUnknown(phoneNumber);
            Recording rec = new Recording(this.context, c.getInt(0), c.getString(1), c.getString(2),
                    phoneNumber, c.getLong(4), c.getInt(5), c.getInt(6), c.getInt(7),
                    c.getString(8), c.getString(9), c.getInt(10), c.getString(11),
                    c.getString(12));
            rec.setContactName(c.getString(13));
            // Each row is inserted at index 0, so a query ordered by Date asc comes out newest
            // first.
            recordings.add(0, rec);
            c.moveToNext();
        }
        return recordings;
    }

    private ArrayList<Recording> readRecordingsWithMeta(Cursor c) {
        ArrayList<Recording> recordings = new ArrayList<>();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String phoneNumber = c.getString(3);
            phoneNumber = emptyIfUnknown(phoneNumber);
            Recording rec = new Recording(this.context, c.getInt(0), c.getString(1), c.getString(2),
                    phoneNumber, c.getLong(4), c.getInt(5), c.getInt(6), c.getInt(7),
                    c.getString(8), c.getString(9), c.getInt(10), c.getString(11),
                    c.getString(12));
            rec.setContactName(c.getString(13));
            // Column 14 is read as duration text, so the cursor must select 15 columns, as
            // getNonCloudRecordings does.
            rec.setDurationText(c.getString(14));
            recordings.add(0, rec);
            c.moveToNext();
        }
        return recordings;
    }

    /**
     * Get all uploaded recordings
     * @return
     */
    public ArrayList<Recording> getCloudRecordings() {
        // Unlike the inbox query, this one takes rows with status 0 or 1 and keeps only
        // CloudLocation 6, 7 or 8.
        Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date, Status,"
                 + " CallType, RecordingDuration, CommentSubject, Comment, CloudLocation, CloudPath,"
                 + " CloudMetaPath, ContactName from recordings"
                + " where (status=0 or status=1) and "
                + " (CloudLocation = 6 or CloudLocation = 7 or CloudLocation = 8)"
                 + " order by Date asc;",
                 null);
        ArrayList<Recording> recList = readRecordings(c);
        c.close();
        return recList;
    }

    String emptyIfUnknown(String phoneNumber) {
        // Both an empty string and the localized unknown label become "", so callers see one form
        // for a missing number. A null number throws NullPointerException at equals.
        return phoneNumber.equals("")
                || phoneNumber.equals(resources.getString(R.string.unknown)) ?
                "" : phoneNumber;
    }

    public ArrayList<Recording> getInboxRecordings() {
        // The inbox is status 0 with CloudLocation outside 6, 7 and 8. getInboxCount uses the same
        // filter, so the two stay in step.
        Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date,"
                + " Status, CallType, RecordingDuration, CommentSubject, Comment,"
                + " CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings"
                + " where status=0 and "
                + " (CloudLocation <> 6 and CloudLocation <> 7 and CloudLocation <> 8)"
                + " order by Date asc;"
                , null);
        ArrayList<Recording> recList = readRecordings(c);
        c.close();
        // The limit is a string preference that defaults to "100". A value that is not a whole
        // number makes Integer.parseInt throw NumberFormatException. The trim deletes files and
        // rows, so reading the inbox can change storage.
        String strMaxFiles = PreferenceManager.getDefaultSharedPreferences(context).
                getString("inbox_max_rec_limit", "100");
        trimRecordings(recList, Integer.parseInt(strMaxFiles));
        return recList;
    }

    /**
     * Gets the latest inbox recording
     * @return
     */
    public Recording getLatestInboxRecording() {
        Recording rec = null;
        // The rows are sorted newest first with limit 1, so at most one recording is built. This
        // filter excludes only CloudLocation 6 and 7.
        Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date,"
                + " Status, CallType, RecordingDuration, CommentSubject, Comment,"
                + " CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings"
                + " where (status=0 || status=1) and "
                + " CloudLocation <> 6 and CloudLocation <> 7"
                + " order by Date desc limit 1;"
                , null);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                String phoneNumber = emptyIfUnknown(c.getString(3));
                // The contact lookup key is resolved from the already normalized number, so an
                // unknown number is looked up as "".
                String lookupKey = ContactsUtils.lookupContactKey(context, phoneNumber);
                rec = new Recording(context, c.getInt(0), c.getString(1), c.getString(2), phoneNumber,
                         c.getLong(4), c.getInt(5), c.getInt(6), c.getInt(7),
                         c.getString(8), c.getString(9), c.getInt(10), c.getString(11),
                         c.getString(12));
                rec.setLookupName(lookupKey);
                rec.setContactName(c.getString(13));
            }
        }
        finally {
            c.close();
        }
        return rec;
    }

    /**
     * Get count of inbox files outside of Cloud
     * @return
     */
    public int getInboxCount() {
        Cursor c = null;
        int inboxFileCount = 0;
        try {
            // A closed handle surfaces here as IllegalStateException. The error is logged, c stays
            // null and the count stays 0.
            c = database.rawQuery("select Id from recordings"
                    + " where status=0 and " + " CloudLocation <> 6 and CloudLocation <> 7"
                    + " and CloudLocation <> 8"
                    , null);
        }
        catch (IllegalStateException e) {
            Log.e("RecordingsManager", "IllegalStateException in get unsaved count", e);
        }
        if (c != null) {
            String strMaxFiles = PreferenceManager.getDefaultSharedPreferences(context).
                    getString("inbox_max_rec_limit", "100");
            int maxFiles = Integer.parseInt(strMaxFiles);
            // The raw count is capped at the same preference limit that getInboxRecordings trims
            // to, so the widget shows what the inbox list would hold. For example, 130 rows with
            // the default limit of 100 gives 100.
            inboxFileCount = Math.min(c.getCount(), maxFiles);
            c.close();
        }

        return inboxFileCount;
    }

    /**
     * Gets a recording by id
     * @param recId
     * @return
     */
    public Recording getRecording(int recId) {
        // recId is an int joined straight into the SQL, so no quoting is needed. When no row has
        // that id, the method returns null.
        Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date,"
                        + " Status, CallType, RecordingDuration, CommentSubject, Comment,"
                        + " CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings"
                        + " where id=" + recId
                , null);
        c.moveToFirst();
        Recording rec = null;
        if (!c.isAfterLast()) {
            String phoneNumber = c.getString(3);
            phoneNumber = emptyIfUnknown(phoneNumber);
            rec = new Recording(context, c.getInt(0), c.getString(1), c.getString(2),
                    phoneNumber, c.getLong(4), c.getInt(5), c.getInt(6), c.getInt(7),
                    c.getString(8), c.getString(9), c.getInt(10), c.getString(11),
                    c.getString(12));
            rec.setContactName(c.getString(13));
        }
        c.close();
        return rec;
    }

    /**
     * Get saved recording count
     * @return
     */
    public int getSavedCount() {
        Cursor c = null;
        int savedRecCount = 0;
        try {
            // Saved rows are status 1 with CloudLocation other than 6 and 7. Unlike the inbox
            // count, this count is not capped.
            c = database.rawQuery("select Id from recordings"
                    + " where status=1 and " + " CloudLocation <> 6 and CloudLocation <> 7",
                    null);
        }
        catch (IllegalStateException e) {
            Log.e("RecordingsManager", "Can't get saved count", e);
        }
        if (c != null) {
            savedRecCount = c.getCount();
            c.close();
        }
        return savedRecCount;
    }

    /**
     * Get all saved recordings.
     * @return
     */
    public ArrayList<Recording> getSavedRecordings() {
        Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date,"
                + " Status, CallType, RecordingDuration, CommentSubject, Comment,"
                + " CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings"
                + " where status=1 and "
                + " CloudLocation <> 6 and CloudLocation <> 7"
                + " order by Date asc", null);
        ArrayList<Recording> recList = readRecordings(c);
        c.close();
        return recList;
    }

    public ArrayList<Recording> getNonCloudRecordings() {
        // There is no status filter here, so inbox and saved rows both come back, minus
        // CloudLocation 6 and 7, each with its duration column.
        Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date,"
                        + " Status, CallType, RecordingDuration, CommentSubject, Comment,"
                        + " CloudLocation, CloudPath, CloudMetaPath, ContactName, duration from recordings"
                        + " where (CloudLocation <> 6 and CloudLocation <> 7)"
                        + " order by Date asc", null);
        ArrayList<Recording> recList = readRecordingsWithMeta(c);
        c.close();
        return recList;
    }

    /**
     * Get a list of call recordings given a list of phone numbers.  Also
     * filter the list based on whether the search is from saved recordings
     * or inbox.
     * @param context
     * @param lookupNumber
     * @param savedOnly
     * @return
     */
    public ArrayList<Recording> getRecordingsByPhoneNumbers(Context context,
             String lookupNumber, boolean savedOnly) {
        // When there are no numbers for the lookup value, the method returns an empty list without
        // querying.
        ArrayList<String> phoneNumbers = Recording.getPhoneNumbers(context, lookupNumber);
        ArrayList<Recording> recList = null;
        if (phoneNumbers == null || phoneNumbers.size() < 1) {
            recList = new ArrayList<Recording>();
        }
        else {
            // This builds an OR chain with dashes stripped from each number. For ["555-1234",
            // "5550000"] it becomes " PhoneNumber = '5551234' OR PhoneNumber = '5550000' OR", and
            // the substring then drops the final "OR".
            String numbers = "";
            for (String phoneNumber : phoneNumbers) {
                numbers += " PhoneNumber = ";
                numbers += DatabaseUtils.sqlEscapeString(phoneNumber.replace("-", ""));
                numbers += " OR";
            }
            numbers = numbers.substring(0, numbers.length() - 2);
            // The saved filter ends in "and" so that it sits directly before the parenthesized OR
            // group. When savedOnly is false it is empty and the group stands alone.
            String savedWhere = savedOnly ? "status=1 and" : "";
            Cursor c = database.rawQuery("select Id, Name, FilePath, PhoneNumber, Date,"
                    + " Status, CallType, RecordingDuration, CommentSubject, Comment,"
                    + " CloudLocation, CloudPath, CloudMetaPath, ContactName from recordings"
                    + " where " + savedWhere + " (" + numbers + ")"
                    + " and "
                    + " CloudLocation <> 6 and CloudLocation <> 7"
                    + " order by Date asc;", null);
            recList = readRecordings(c);
            c.close();
        }
        return recList;
    }

    /**
     * Set a recording as saved.
     * @param recId
     */
    public void markSaved(int recId) {
        database.execSQL(
                String.format(Locale.US, "UPDATE recordings SET status=1 where id=%s", recId));
        // Marking a row saved moves it from the inbox count to the saved count, so the widget is
        // refreshed.
        updateWidget();
    }

    /**
     * Update the recording duration in seconds
     * @param recId
     * @param seconds
     */
    public void updateRecordingDuration(int recId, int seconds) {
        database.execSQL(
                String.format(Locale.US, "UPDATE recordings SET RecordingDuration=%s where id=%s",
                        seconds, recId));
    }

    /**
     * Mark a recording as saved
     * @param rec
     */
    public void saveRecording(Recording rec) {
        markSaved(rec.getId());
    }

    /**
     * Delete a recording's file and its db row.
     * @param rec
     */
    public void deleteRecording(Recording rec) {
        // The row is deleted whatever File.delete returns. cleanParentDir runs first, so a folder
        // left empty by this file is removed too.
        File f = new File(ServiceUtil.toSdcardPath(rec.getFilePath()));
        f.delete();
        cleanParentDir(f);
        database.execSQL(
                String.format(Locale.US, "DELETE FROM recordings WHERE id=%s", rec.getId()));
        updateWidget();
    }

    /**
     * Delete the local file but keep cloud and meta file.
     * @param rec
     */
    public void deleteLocalFile(Recording rec) {
        File f = new File(ServiceUtil.toSdcardPath(rec.getFilePath()));
        f.delete();
        cleanParentDir(f);

        // update cloud location
        switch (rec.getCloudLocation()) {
            case 2:
            case 8: {
                rec.setCloudLocation(1);
                setCloudLocation(rec.getId(), 1);
            }
            break;
            case 5: {
                rec.setCloudLocation(4);
                setCloudLocation(rec.getId(), 4);
            }
            break;
            default:
                break;
        }

        updateWidget();
    }

    public void updateWidget() {
        // Update widget
        int inboxCount = getInboxCount();
        int savedCount = getSavedCount();
        ComponentName widgetComponent = new ComponentName(context, AppSettings.widgetClass);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), AppSettings.layoutRes);
        views.setTextViewText(R.id.widgetInboxText, String.format(Locale.US,
                resources.getString(R.string.inbox) + "\n%s", inboxCount));
        views.setTextViewText(R.id.widgetSavedText, String.format(Locale.US,
                resources.getString(R.string.saved) + "\n%s", savedCount));
        Intent intent = new Intent(context, AppSettings.mainActivityClass);
        intent.setAction("com.callrecorder.widget.inbox");
        // Request codes 0, 1 and 2 and different actions keep the three PendingIntents apart.
        // FLAG_UPDATE_CURRENT replaces the extras of any matching intent that already exists.
        PendingIntent inboxPendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        intent = new Intent(context, AppSettings.mainActivityClass);
        intent.setAction("com.callrecorder.widget.saved");
        PendingIntent savedPendingIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Install a pending intent to the search icon
        intent = new Intent(context, AppSettings.mainActivityClass);
        intent.setAction("com.callrecorder.widget.search.saved");
        intent.putExtra("SearchCalledFrom", "saved");
        intent.putExtra("Option", "search");
        PendingIntent pendingIntentSaveSearch = PendingIntent.getActivity(context, 2, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widgetSearchIcon, pendingIntentSaveSearch);

        views.setOnClickPendingIntent(R.id.widgetInboxText, inboxPendingIntent);
        views.setOnClickPendingIntent(R.id.widgetSavedText, savedPendingIntent);
        // The widget icon opens the same inbox intent as the inbox text.
        views.setOnClickPendingIntent(R.id.widgetIcon, inboxPendingIntent);

        // Pushes the views to every instance of the widget provider component at once.
        widgetManager.updateAppWidget(widgetComponent, views);
    }

    /**
     * Delete the parent dir of a file if it is empty
     * @param file
     */
    private void cleanParentDir(File file) {
        try {
            // A NullPointerException thrown while cleaning the directory is logged and not
            // propagated, so callers still go on to their database step.
            deleteEmptyDir(file);
        }
        catch (NullPointerException e) {
            Logger.logError("RecordingsManager", "Can't delete empty parent dir", e);
        }
    }

    /**
     * Deletes the parent directory of a file if it is empty
     * or holds only a .nomedia file
     * @param file - Call Recording file
     */
    private void deleteEmptyDir(File file) {
        // When .nomedia is the only entry, it is deleted first so that the folder then counts as
        // empty and is removed by the checks below. Each list() call reads the directory again.
        if ( file.getParent() != null ) {
            File parent = new File(file.getParent());
            if(parent != null && parent.isDirectory()) {
                //Also delete if .nomedia is the only file in the folder
                if (parent.list() != null && parent.list().length == 1
                        && parent.list()[0] != null
                        && parent.list()[0].equals(".nomedia")) {
                    File nomediaFile = new File(parent.getPath() + "/.nomedia");
                    nomediaFile.delete();
                }
                if (parent.list() == null) {
                    parent.delete();
                }
                if(parent.list().length < 1) {
                    parent.delete();
                }
            }
        }
    }

    private boolean hasLocalFile(Recording rec) {
        // Only CloudLocation 1, 4 and 7 count as having a local file here, and only those files
        // are deleted in clearSavedRecordings.
        switch (rec.getCloudLocation()) {
            case 1:
            case 4:
            case 7:
                return true;
            default:
                return false;
        }
    }
    /**
     * Clear all saved files
     */
    public void clearSavedRecordings() {
        // The loop deletes files for saved rows that have a local copy. The three statements below
        // then update or remove only status-1 rows.
        for (Recording rec : getSavedRecordings()) {
            if (hasLocalFile(rec)) {
                File f = new File(ServiceUtil.toSdcardPath(rec.getFilePath()));
                f.delete();
                cleanParentDir(f);
            }
        }
        // Assume that all files were also cleared from SDCard
        database.execSQL(String.format(Locale.US,
                "UPDATE recordings SET cloudlocation=%d,CloudPath='',CloudMetaPath=''"
                + " WHERE status=1 AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
                0, 2, 5, 3));

        // Assume that all files were also cleared from SDCard
        database.execSQL(String.format(Locale.US,
                "UPDATE recordings SET cloudlocation=%d,CloudPath='',CloudMetaPath=''" +
                " WHERE status=1 AND cloudlocation=%d",
                        6, 8));

        // remove the remaining saved rows
        database.execSQL(String.format(Locale.US, "DELETE FROM recordings WHERE status=1"
                        + " AND (cloudlocation=%d OR cloudlocation=%d OR cloudlocation=%d)",
                1, 7, 4));

        updateWidget();
    }

    public void upgradeContactFlags()
    {
        // Each table is upgraded once and guarded by its own boolean preference, which is set only
        // after the upgrade returns. If upgradeContactTable throws, the flag stays false and the
        // upgrade runs again on the next call.
        if (!ServiceUtil.getBoolPref(context, "db-upgrade-contacts-to-ignore-flag",
                false)) {
            upgradeContactTable(context, "contacts_to_ignore",
                    database);
            ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-ignore-flag", true);
        }
        if (!ServiceUtil.getBoolPref(context, "db-upgrade-contacts-to-record-flag",
                false)) {
            upgradeContactTable(context, "contacts_to_record",
                    database);
            ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-record-flag", true);
        }
        if (!ServiceUtil.getBoolPref(context, "db-upgrade-contacts-to-auto-save-flag",
                false)) {
            upgradeContactTable(context, "contacts_to_autosave",
                    database);
            ServiceUtil.setBoolPref(context, "db-upgrade-contacts-to-auto-save-flag",
                    true);
        }
    }

    /**
     * One time upgrade of a contact table from contact ids to lookup keys
     * @param context
     */
    public HashMap<Long, ContactInfo> upgradeContactTable(Context context, String table,
            SQLiteDatabase db) {
        // save orig keys
        String key = "";
        // Existing non-empty keys are collected first, so that the insert loop below skips keys
        // already present.
        List<String> dbContactKeys = new ArrayList<String>();
        Cursor c = db.rawQuery(String.format(Locale.US, "select contact_key from %s"
                + " where contact_key <> ''", table), null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            key = c.getString(c.getColumnIndex("contact_key"));
            if (key != "") {
                dbContactKeys.add(key);
            }
            c.moveToNext();
        }
        c.close();

        // update to store lookup key
        Cursor idCursor = db.rawQuery(String.format(Locale.US, "select contact_id from %s"
                + " where contact_id <> 0", table), null);
        idCursor.moveToFirst();
        while (!idCursor.isAfterLast()) {
            long contactId = idCursor.getLong(0);
            if (contactId != 0) {
                try {
                    key = ContactsUtils.getContactLookupKey(context, String.valueOf(contactId));
                    if (!key.isEmpty() && !dbContactKeys.contains(key)) {
                        db.execSQL(
                                String.format("INSERT INTO %S(contact_key) VALUES(%s)",
                                table, DatabaseUtils.sqlEscapeString(key))
                        );
                    }
                }
                catch (Exception e) {
                    Log.e("RecordingsManager", "Failed to upgrade contact" + key, e);
                }
            }
            idCursor.moveToNext();
        }
        // delete any rows where the contact key is missing
        try {
            // Inserted rows carry a key, so this delete removes the older rows that held only an
            // id. The method always returns null.
            db.execSQL(
                    String.format(Locale.US,
                    "DELETE FROM %s WHERE contact_key='' or contact_key IS NULL"
                            , table));
        }
        catch (Exception e) {
            Log.e("RecordingsManager", "Faild to delete rows when contact_key is empty in table " +
                table, e);
        }
        idCursor.close();
        return null;
    }

    /**
     * The context argument is not used; the call just delegates to updateComments.
     */
    void setComment(Context context, int rowId, String commentSubject, String comment) {
        updateComments(rowId, commentSubject, comment);
    }

    /**
     * Update the comment subject and comment of a recording
     * @param recordingId
     * @param commentSubject
     * @param comment
     */
    public void updateComments( int recordingId, String commentSubject, String comment) {
        // Both values are escaped and quoted. If the update fails, the error is logged and not
        // rethrown.
        commentSubject = DatabaseUtils.sqlEscapeString(commentSubject);
        comment = DatabaseUtils.sqlEscapeString(comment);
        try {
            database.execSQL(String.format("UPDATE recordings SET CommentSubject=%s"
                    + ",Comment = %s WHERE ID=%s;", commentSubject, comment, recordingId));
        }
        catch (Exception e) {
            Log.e("RecordingsManager", "Failed to update comments", e);
        }
    }

    public void updateCommentSubject(int recordingId, String subject) {
        subject = DatabaseUtils.sqlEscapeString(subject);
        try {
            database.execSQL(String.format("UPDATE recordings SET CommentSubject=%s"
                    + " WHERE ID=%s;", subject, recordingId));
        }
        catch (Exception e) {
            Log.e("RecordingsManager", "Failed to update comments", e);
        }
    }

    /**
     * Returns "" when no row has the id. If the stored column is NULL, getString can return null
     * instead.
     */
    public String getCommentSubject(int recordingId) {
        Cursor c = database.rawQuery(
                String.format(Locale.US, "SELECT CommentSubject FROM recordings WHERE Id=%s;",
                recordingId), null);
        c.moveToFirst();
        String subject = "";
        if (!c.isAfterLast()) {
            subject = c.getString(0);
        }
        c.close();
        return subject;
    }

    public String getComment(int recordingId) {
        Cursor c = database.rawQuery(
                String.format(Locale.US, "SELECT Comment FROM recordings WHERE Id=%s;",
                        recordingId), null);
        c.moveToFirst();
        String comment = "";
        if (!c.isAfterLast()) {
            comment = c.getString(0);
        }
        c.close();
        return comment;
    }

    /**
     * Load the contacts stored in a table
     */
    public HashMap<Long, ContactInfo> loadContacts(String table) {
        // buildContactMap closes this cursor, so callers must not reuse it.
        Cursor c = database.rawQuery(String.format(Locale.US,
                "select contact_key from %s", table), null);
        return buildContactMap(context, table, c);
    }

    /**
     * Add a record in contact table
     */
    public void addContact(String table, HashMap<Long, ContactInfo> contacts,
            String key) {
        StringBuilder contactId = new StringBuilder();
        // findContact writes the contact id into the StringBuilder, which serves as an output
        // parameter.
        ContactInfo ci = ContactsUtils.findContact(context, key, contactId);
        if (ci != null) {
            // The row is inserted only when the contact is found. The map key is the contact id,
            // as in buildContactMap.
            contacts.put(Long.parseLong(contactId.toString()), ci);
            database.execSQL(String.format(Locale.US, "INSERT INTO %s(contact_key) VALUES(%s)",
                    table, DatabaseUtils.sqlEscapeString(key)));
        }
    }

    public void removeContact(String table, HashMap<Long, ContactInfo> contacts,
            String key, long contactId) {
        // The map entry is removed by contactId and the row by key, so both must refer to the same
        // contact to stay in step.
        contacts.remove(contactId);
        database.execSQL(String.format(Locale.US, "DELETE FROM %s WHERE contact_key=%s", table,
                DatabaseUtils.sqlEscapeString(key)));
    }

    /**
     * Updates the cloud location and cloud paths in the db.
     * @param id
     * @param cloudLocation
     * @param cloudPath
     * @param cloudMetaPath
     */
    public void updateCloudInfo(int id, int cloudLocation, String cloudPath, String cloudMetaPath) {
        try {
            // The paths are escaped here, and any failure is logged rather than rethrown.
            cloudPath = DatabaseUtils.sqlEscapeString(cloudPath);
            cloudMetaPath = DatabaseUtils.sqlEscapeString(cloudMetaPath);
            database.execSQL(String.format("UPDATE recordings SET CloudLocation=%s,"
                    + " CloudPath=%s, CloudMetaPath=%s"
                    + " WHERE ID=%s;", cloudLocation, cloudPath, cloudMetaPath, id));
        }
        catch (Exception e) {
            Log.e("RecordingsManager", "Failed to update cloud", e);
        }
    }

    public void syncCloudInfo(Recording rec) {
        try {
            // Writes the object's current cloud location and paths, so changes made on the
            // Recording reach the row.
            String cloudPath = DatabaseUtils.sqlEscapeString(rec.getCloudPath());
            String cloudMetaPath = DatabaseUtils.sqlEscapeString(rec.getCloudMetaPath());
            database.execSQL(
                    String.format("UPDATE recordings SET CloudLocation=%s,"
                    + " CloudPath=%s, CloudMetaPath=%s"
                    + " WHERE ID=%s;", rec.getCloudLocation(),
                    cloudPath, cloudMetaPath, rec.getId()));
        }
        catch (Exception e) {
            Log.e("RecordingsManager", "Failed to update cloud", e);
        }
    }

    public void setCloudLocation(int id, int loc) {
        try {
            database.execSQL(String.format(Locale.US,
                    "UPDATE recordings SET CloudLocation=%s WHERE ID=%s;", loc, id));
        }
        catch (Exception e) {
            Log.e("RecordingsManager", "Failed to update cloud location", e);
        }
    }

    public int getCloudLocation(int id) {
        // Returns -1 when no row has that id.
        Cursor c = database.rawQuery("select cloudlocation from recordings where id=" + id, null);
        c.moveToFirst();
        int cloudLocation = -1;
        if(!c.isAfterLast()) {
            cloudLocation = c.getInt(0);
        }
        c.close();
        return cloudLocation;
    }

    public void onOpen() {
    }

    public void onClose() {
    }

    public void markForUpload(Recording rec) {
        // Sets location 3 on the object first, then persists it along with the unchanged paths.
        rec.setCloudLocation(3);
        updateCloudInfo(rec.getId(), rec.getCloudLocation(), rec.getCloudPath(),
                rec.getCloudMetaPath());
    }

    public void updateCloudStatus(Recording rec, boolean cloudUpdateFinished,
            boolean directionOut) {
        // For an eligible recording: finished sets 7, otherwise an outgoing direction sets 8. For
        // an ineligible recording, an outgoing direction sets 6. Any other case keeps the current
        // location but still writes it back. For example, eligible, not finished and not outgoing
        // leaves it unchanged.
        if (rec.isCloudEligible()) {
            if (cloudUpdateFinished) {
                rec.setCloudLocation(7);
            }
            else if (directionOut) {
                rec.setCloudLocation(8);
            }
        }
        else if (directionOut){
            rec.setCloudLocation(6);
        }
        updateCloudInfo(rec.getId(), rec.getCloudLocation(), rec.getCloudPath(),
                rec.getCloudMetaPath());
    }

    /**
     * No file rename here, so insert, save and update attributes manually
     * @param newRec
     */
    public void saveNewRecording(Recording newRec) {
        addRecording(newRec.getName(), newRec.getFilePath(), newRec.getPhoneNumber(),
                newRec.getDate().getTime(), newRec.getCallType(), newRec.getContactName());
        // The lookup must come before saveRecording, because findRecordingId only matches status-0
        // rows. Once marked saved, the row could no longer be found.
        int recId = findRecordingId(newRec.getName(), newRec.getFilePath(),
                newRec.getPhoneNumber(), newRec.getDate().getTime());
        newRec.setId(recId);
        saveRecording(newRec);
        updateRecordingDuration(recId, newRec.getDuration());
        // Duration, cloud data and comments are copied from the object one at a time, because the
        // insert only stores the basic fields.
        updateCloudInfo(recId, newRec.getCloudLocation(), newRec.getCloudPath(),
                newRec.getCloudMetaPath());
        updateComments(recId, newRec.getCommentSubject(), newRec.getComment());
    }

    public void updateContactName(String number, String name) {
        try {
            // Updates every row with that exact number, whatever its status or cloud location.
            database.execSQL(String.format("UPDATE recordings SET ContactName=%s"
                    + " WHERE PhoneNumber=%s;", DatabaseUtils.sqlEscapeString(name),
                    DatabaseUtils.sqlEscapeString(number)));
        }
        catch (Exception e) {
            Log.e("RecordingsManager", "Failed to update contact name", e);
        }
    }

    public boolean renameContactKey(Context context, String table, String newKey, String oldKey) {
        boolean changed = false;
        if (!newKey.equals(oldKey)) {
            // Returns true whenever the keys differ, even if no row held the old key.
            changed = true;
            // 1) Refresh key fields
            database.execSQL(String.format(Locale.US, "UPDATE '%s'"
                + " SET contact_key=%s WHERE contact_key=%s",
                table, DatabaseUtils.sqlEscapeString(newKey), DatabaseUtils.sqlEscapeString(oldKey)));
        }
        return changed;
    }

    /**
     * Utility to build map from a cursor of contact keys
     * @param context
     * @param cursor
     * @return map of ContactInfo objects
     */
    public HashMap<Long, ContactInfo> buildContactMap(Context context, String tableName, Cursor cursor) {

        // dbLock serializes map builds on this instance, since a build can rewrite keys through
        // renameContactKey.
        HashMap<Long, ContactInfo> map = new HashMap<Long, ContactInfo>();
        dbLock.lock();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            String key = cursor.getString(0);
            if (key != null) {
                StringBuilder contactId = new StringBuilder();
                ContactInfo ci = ContactsUtils.findContact(context, key, contactId);
                if (ci != null) {

                    // update the key if it has changed
                    String phone = ContactsUtils.getFirstPhoneNumber(context, key);
                    if (phone != null && !phone.isEmpty()) {
                        phone = ContactsUtils.lookupContactKey(context, phone);
                        if (!phone.isEmpty()) {
                            if (renameContactKey(context, tableName, phone, key)) {
                                ci.setName(phone);
                            }
                        }
                    }
                    // The map key is the contact id that findContact writes, parsed as a
                    // long.
                    map.put(Long.parseLong(contactId.toString()), ci);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        dbLock.unlock();
        return map;
    }
}
