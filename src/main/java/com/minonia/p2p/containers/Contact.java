package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A contact as the peers exchange it: its account, group, display name and the phone numbers and
 * e-mail addresses by their labels.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String accountName;
    private final String accountType;
    private final String group;
    private final String displayName;
    private final HashMap<String, String> phone;
    private final HashMap<String, String> email;

    public Contact(String id, String accountName, String accountType, String group, String displayName) {
        this(id, accountName, accountType, group, displayName, new HashMap<String, String>(), new HashMap<String, String>());
    }

    public Contact(String id, String accountName, String accountType, String group, String displayName,
                   HashMap<String, String> phone, HashMap<String, String> email) {
        this.id = id;
        this.accountName = accountName;
        this.accountType = accountType;
        this.group = group;
        this.displayName = displayName;
        this.phone = phone == null ? new HashMap<String, String>() : phone;
        this.email = email == null ? new HashMap<String, String>() : email;
    }

    public String getId() {
        return id;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getGroup() {
        return group;
    }

    public String getDisplayName() {
        return displayName;
    }

    public HashMap<String, String> getPhone() {
        return phone;
    }

    public HashMap<String, String> getEmail() {
        return email;
    }
}
