package com.zentavan.callrecordercore;

import android.content.Context;

import java.util.HashMap;

/**
 * Map of contact ids for one table. Subclasses must set database and tableName before any load or
 * edit.
 */
public abstract class RecordStore {
    protected HashMap<Long, ContactInfo> entries = new HashMap<Long, ContactInfo>();
    private String tableName = "";
    protected RecordingsManager database;

    protected RecordStore() {
    }

    protected HashMap<Long, ContactInfo> getEntries() {
        return this.entries;
    }

    protected void setEntries( HashMap<Long, ContactInfo> entries ) {
    	this.entries = entries;
    }

    protected void setTableName( String tableName ) {
        this.tableName = tableName;
    }

    protected void reloadEntries( Context context ) {
        this.database.openWritable();
        setEntries( this.database.loadContacts( tableName ) );
        this.database.close();
    }

    public boolean isNumberCached( Context context, String number ) {
        return this.hasEntryForNumber( context, number );
    }

    /**
     * A lookup result of 0 means no contact, which counts as "not cached" without touching the
     * map. The key filled into keySb is not used.
     */
    private boolean hasEntryForNumber( Context context, String number ) {
        StringBuilder keySb = new StringBuilder( "" );
        long id = ContactsUtils.lookupContactId( context, number, keySb );
        return ( id == 0 ) ? false : this.entries.containsKey( id );
    }

    public boolean containsId( long id ) {
        return this.entries.containsKey( id );
    }

    /**
     * Passes the in-memory map together with the table to the database call. The map entry dropped
     * is the one stored under this key.
     */
    public void removeRecord( String contactKey ) {
        long id = 0;
        for ( ContactInfo info : this.entries.values() ) {
            if ( contactKey.equals( info.getName() ) ) {
                id = info.getId();
            }
        }
        this.database.openWritable();
        this.database.removeContact( tableName, this.entries, contactKey, id );
        this.database.close();
    }

    public void addRecord( String contactKey, long id ) {
        this.database.openWritable();
        this.database.addContact( tableName, this.entries, contactKey );
        this.database.close();
    }

    /**
     * Called from the recording details with the contact's lookup key and id.
     */
    public abstract void onContactAction( Context context, String contactKey, long id );
}
