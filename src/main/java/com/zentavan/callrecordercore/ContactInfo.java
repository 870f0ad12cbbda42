/*
 * Holds a contact's name, numeric id and lookup key. The no-argument constructor fills these with
 * empty strings and id 0.
 */
package com.zentavan.callrecordercore;

public class ContactInfo {
    private String name;
    private long id;
    private String lookupKey;
    private String detail;

    public ContactInfo () {
        name = "";
        id = 0L;
        lookupKey = "";
        detail = "";
    }

    /**
     * detail is not assigned here, so it stays null.
     */
    public ContactInfo(String name, long id, String lookupKey) {
        this.name = name;
        this.id = id;
        this.lookupKey = lookupKey;
    }

    public void setName(String name) { this.name = name; }

    public String getName()  { return this.name; }

    public long getId() { return this.id; }

    public String getLookupKey() { return this.lookupKey; }
}
