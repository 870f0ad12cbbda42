package com.zentavan.callrecordercore;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One row of the recordings table, plus the contact data that the lists fill in. The cloud
 * location codes are those RecordingsManager uses: 0 only on the device, 3 queued for upload, 2
 * and 8 in the cloud with the local file kept, 1 in the cloud only (deleteLocalFile turns 2 and 8
 * into 1), 4 and 5 as 1 and 2 with comments waiting to sync, 6 and 7 left out of the lists.
 */
public class Recording {
    /**
     * Contact photos by contact and size, shared by every record until clearCache.
     */
    private static HashMap<String, Bitmap> photoCache = new HashMap<String, Bitmap>();

    private Context context;
    private int id;
    private String name;
    private String filePath;
    private String phoneNumber;
    private long date;
    private int status;
    private int callType;
    private int duration;
    private String durationText = "";
    private String commentSubject;
    private String comment;
    private int cloudLocation;
    private String cloudPath;
    private String cloudMetaPath;
    private String contactName = "";
    private String displayName = "";
    private String contactKey = "";
    private long contactId = 0;
    private boolean contactLoaded = false;

    /**
     * Arguments in the select order of RecordingsManager.readRecordings. status is 0 for the inbox
     * and 1 for saved; duration is in seconds, -1 when unknown.
     */
    public Recording(Context context, int id, String name, String filePath, String phoneNumber,
            long date, int status, int callType, int duration, String commentSubject,
            String comment, int cloudLocation, String cloudPath, String cloudMetaPath) {
        this.context = context;
        this.id = id;
        this.name = name;
        this.filePath = filePath;
        this.phoneNumber = phoneNumber;
        this.date = date;
        this.status = status;
        this.callType = callType;
        this.duration = duration;
        this.commentSubject = commentSubject;
        this.comment = comment;
        this.cloudLocation = cloudLocation;
        this.cloudPath = cloudPath;
        this.cloudMetaPath = cloudMetaPath;
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Date getDate() {
        return new Date(date);
    }

    public int getStatus() {
        return status;
    }

    public boolean isSaved() {
        return status == 1;
    }

    /**
     * 0 is an outgoing call, anything else incoming.
     */
    public int getCallType() {
        return callType;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Stores the text of the older Duration column, shown while the duration in seconds is unknown.
     */
    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public String getDurationText() {
        return duration < 0 ? durationText : ServiceUtil.formatDuration(duration);
    }

    public String getCommentSubject() {
        return commentSubject;
    }

    public String getComment() {
        return comment;
    }

    public int getCloudLocation() {
        return cloudLocation;
    }

    /**
     * Sets the cloud location code, which getCloudLocation returns and RecordingsManager then
     * writes back.
     */
    public void setCloudLocation(int cloudLocation) {
        this.cloudLocation = cloudLocation;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public String getCloudMetaPath() {
        return cloudMetaPath;
    }

    /**
     * In the cloud, with or without the local file.
     */
    public boolean isFlagged() {
        switch (cloudLocation) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * In the cloud with the local file kept as well.
     */
    public boolean isCloudPinned() {
        return cloudLocation == 2 || cloudLocation == 5 || cloudLocation == 8;
    }

    public boolean isCloudQueued() {
        return cloudLocation == 3;
    }

    /**
     * Only saved recordings go to the cloud.
     */
    public boolean isCloudEligible() {
        return isSaved();
    }

    /**
     * The name stored in the ContactName column.
     */
    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * The name found in the device contacts, "" until one is found.
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Takes the contact's lookup key (ContactsUtils.lookupContactKey) and reads its id and
     * display name from the contacts; an empty key leaves the record without a contact.
     */
    public void setLookupName(String lookupKey) {
        if (lookupKey.length() > 0) {
            StringBuilder name = new StringBuilder();
            contactKey = lookupKey;
            contactId = ContactsUtils.getContactId(context, lookupKey, name);
            displayName = name.toString();
        }
    }

    /**
     * The contact's name, else the number; null when neither is known.
     */
    public String getCallerName() {
        if (displayName.length() > 0) {
            return displayName;
        }
        return phoneNumber.length() > 0 ? phoneNumber : null;
    }

    public String getContactKey() {
        return contactKey;
    }

    public void setLookupKey(String contactKey) {
        this.contactKey = contactKey;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public boolean hasContactInfo() {
        return contactLoaded;
    }

    public void markContactLoaded() {
        contactLoaded = true;
    }

    /**
     * Looks the number up in the device contacts. A number with no contact is left unloaded.
     */
    public void refreshContact(Context context) {
        StringBuilder key = new StringBuilder();
        StringBuilder idText = new StringBuilder();
        String contact = ContactsUtils.queryContactName(context, phoneNumber, key, idText);
        if (contact.length() > 0) {
            displayName = contact;
            contactKey = key.toString();
            contactId = Long.parseLong(idText.toString());
            contactLoaded = true;
        }
    }

    /**
     * The contact's URI for loadContactBitmap, or "" when no contact is known.
     */
    public String getPhotoUri() {
        return contactId > 0 ?
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId).toString() : "";
    }

    /**
     * The time in the user's 12 or 24 hour format, after the short date when withDate is set (the
     * lists' date headers give the day).
     */
    public String getDateLabel(Context context, boolean withDate) {
        Date when = getDate();
        String time = android.text.format.DateFormat.getTimeFormat(context).format(when);
        if (!withDate) {
            return time;
        }
        return android.text.format.DateFormat.getDateFormat(context).format(when) + " " + time;
    }

    /**
     * The full date and time, through the attached context.
     */
    public String getDateText() {
        return getDateLabel(context, true);
    }

    /**
     * The number itself first, then the other numbers of the contact it belongs to.
     */
    public static ArrayList<String> getPhoneNumbers(Context context, String phoneNumber) {
        ArrayList<String> numbers = new ArrayList<String>();
        numbers.add(phoneNumber);
        StringBuilder lookupKey = new StringBuilder();
        ContactsUtils.queryContactName(context, phoneNumber, lookupKey, null);
        if (lookupKey.length() > 0) {
            for (String number : ContactsUtils.getPhoneNumbers(context, lookupKey.toString(), false)) {
                number = PhoneNumberUtils.stripSeparators(number);
                if (!numbers.contains(number)) {
                    numbers.add(number);
                }
            }
        }
        return numbers;
    }

    /**
     * contact is a contact URI (getPhotoUri) or a phone number. A size above 0 scales the photo to
     * size by size pixels. Returns null when there is no photo; results are cached.
     */
    public static Bitmap loadContactBitmap(String contact, Context context, int size,
            boolean preferHighres) {
        String cacheKey = contact + "/" + size + "/" + preferHighres;
        synchronized (photoCache) {
            if (photoCache.containsKey(cacheKey)) {
                return photoCache.get(cacheKey);
            }
        }
        Uri contactUri = null;
        if (contact.startsWith("content:")) {
            contactUri = Uri.parse(contact);
        } else {
            StringBuilder idText = new StringBuilder();
            ContactsUtils.queryContactName(context, contact, null, idText);
            if (idText.length() > 0) {
                contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        Long.parseLong(idText.toString()));
            }
        }
        Bitmap photo = null;
        if (contactUri != null) {
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri, preferHighres);
            if (in != null) {
                photo = BitmapFactory.decodeStream(in);
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.logError("Recording", "Failed to close photo stream", e);
                }
                if (photo != null && size > 0) {
                    photo = Bitmap.createScaledBitmap(photo, size, size, true);
                }
            }
        }
        synchronized (photoCache) {
            photoCache.put(cacheKey, photo);
        }
        return photo;
    }

    public static void clearCache() {
        synchronized (photoCache) {
            photoCache.clear();
        }
    }
}
