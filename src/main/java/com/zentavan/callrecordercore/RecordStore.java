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
     * map. The name filled into nameSb is not used.
     */
    private boolean hasEntryForNumber( Context context, String number ) {
        StringBuilder nameSb = new StringBuilder( "" );
        long id = ContactsUtils.lookupContactId( context, number, nameSb );
        return ( id == 0 ) ? false : this.entries.containsKey( id );
    }

    public boolean containsId( long id ) {
        return this.entries.containsKey( id );
    }

    /**
     * Passes the in-memory map together with the table to the database call. The map entry dropped
     * is the one stored under this name.
     */
    public void removeRecord( String phoneNumber ) {
        long id = 0;
        for ( ContactInfo info : this.entries.values() ) {
            if ( phoneNumber.equals( info.getName() ) ) {
                id = info.getId();
            }
        }
        this.database.openWritable();
        this.database.removeContact( tableName, this.entries, phoneNumber, id );
        this.database.close();
    }

    public void addRecord( String phoneNumber, long id ) {
        this.database.openWritable();
        this.database.addContact( tableName, this.entries, phoneNumber );
        this.database.close();
    }

    /**
     * Called from the recording details with the contact's name and id.
     */
    public abstract void onContactAction( Context context, String name, long id );
}
