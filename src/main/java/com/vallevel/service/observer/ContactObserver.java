package com.vallevel.service.observer;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Map;

/**
 * The Class ContactObserver that listen Contact name Database changes (create,deleted,update).
 * 
 * 
 */
public class ContactObserver extends BAbstractContentObserver {

    /** The Constant TAG. */
    private static final String TAG = "ContactObserver - ";

    @Override
    public void onCreate(Context a_context, Map<String, String> a_parameters) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "onCreate");

        super.onCreate(a_context, a_parameters);

        // Raw contact rows are watched, along with descendant URIs.
        Uri[] uri = { ContactsContract.RawContacts.CONTENT_URI };
        _tabUri = uri;
        // Tags notifications so they reach the CONTACT listener list.
        _type = DataObserversManager.NotificationContentChanged.CONTACT;

    }

}
