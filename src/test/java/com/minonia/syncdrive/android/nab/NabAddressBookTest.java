package com.minonia.syncdrive.android.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import androidx.test.core.app.ApplicationProvider;

import com.bridato.syncdrive.android.model.nab.NabResultHandlerEx;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.vox.R;
import com.vallevel.service.DeviceService;
import com.vallevel.sync.ContactVCardTest;
import com.vallevel.sync.FakeContactsProvider;
import com.vallevel.sync.client.android.syncadapter.ABSyncAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import syncml.server.SyncMLServer;
import userdirectory.UserDirectoryStandIn;

/**
 * NabManager's address-book jobs as the app runs them: the device service (hosted here as Android
 * hosts it), with the user-directory and SyncML server stand-ins on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NabAddressBookTest {

    private static final String GRACE = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;CELL:+15550100\r\nEND:VCARD\r\n";

    private final AtomicReference<Object> mResult = new AtomicReference<Object>();
    private final NabResultHandlerEx mHandler = new NabResultHandlerEx() {
        @Override
        public void onNabCallSuccess(NabActions action, Map<String, Object> result) {
            mResult.set(action);
        }

        @Override
        public void onNabCallFail(NabException e) {
            mResult.set(e);
        }

        @Override
        public void onNabCallProgress(long total, long imported, String ids) {
        }
    };

    private Application mApp;
    private SyncMLServer mSyncServer;
    private UserDirectoryStandIn mDirectory;
    private DeviceService mService;
    private NabManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = ApplicationProvider.getApplicationContext();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        // the device: its id and its battery state, as Android keeps them
        mSyncServer = new SyncMLServer(0, "user", "secret");
        // the sign-in service gave the user this token; both servers accept it
        mSyncServer.acceptToken("x-nwb-token", "token-1");
        mSyncServer.start();
        mDirectory = new UserDirectoryStandIn(0);
        mDirectory.setSyncMlUrl(mSyncServer.getUrl());
        mDirectory.issueToken("token-1", "user", "secret");
        mDirectory.setContactCount(() -> mSyncServer.store("./Address").size());
        mDirectory.start();
        mService = DeviceServiceHost.start(mApp);
        mManager = DeviceServiceHost.signedIn(mApp, "token-1");
    }

    @After
    public void tearDown() {
        // the service stops: the API launcher (a process-wide instance) lets it go
        mService.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        mSyncServer.stop();
        mDirectory.stop();
    }

    /** Runs the call off the main thread, delivering the service's commands and main-thread messages. */
    private Object run(Runnable call) throws InterruptedException {
        new Thread(call).start();
        DeviceServiceHost.pump(mApp, mService, 60000, () -> mResult.get() != null);
        return mResult.get();
    }

    private long addContact(String given, String family) {
        ContentResolver resolver = mApp.getContentResolver();
        long rawId = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        mApp.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        return rawId;
    }

    private boolean hasContact(String nameColumn, String name, String account) {
        Cursor cursor = account == null
                ? mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, nameColumn + "=?", new String[] {name}, null)
                : mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                        nameColumn + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?", new String[] {name, account}, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void synchronizeSendsTheLocalContactsAndAppliesTheServersOne() throws Exception {
        addContact("Ada", "Lovelace");
        mSyncServer.putItem("./Address", "text/x-vcard", GRACE);
        final Map<String, Object> options = new HashMap<String, Object>();
        options.put("sync-server-url", mDirectory.getBaseUrl());

        assertEquals(NabActions.SYNCHRONIZE, run(() -> mManager.synchronize(options, mHandler)));

        assertTrue(mManager.isAuthOk());
        Map<String, SyncMLServer.Item> store = mSyncServer.store("./Address");
        assertEquals(2, store.size());
        StringBuilder received = new StringBuilder();
        for (SyncMLServer.Item item : store.values()) {
            received.append(item.text());
        }
        assertTrue(received.toString(), received.toString().contains("Lovelace"));
        assertTrue(hasContact(StructuredName.FAMILY_NAME, "Hopper", null));
    }

    @Test
    public void aSecondSynchronizeExchangesTheChangesAndDeletionsOfBothSides() throws Exception {
        ContentResolver resolver = mApp.getContentResolver();
        long ada = ContactVCardTest.addContact(resolver, "Ada", "Lovelace", "+441234567");
        ContactVCardTest.addContact(resolver, "Alan", "Turing", "+442345678");
        long grace = ContactVCardTest.addContact(resolver, "Grace", "Hopper", "+15550100");
        ContactVCardTest.addContact(resolver, "Katherine", "Johnson", "+15550111");
        final Map<String, Object> options = new HashMap<String, Object>();
        options.put("sync-server-url", mDirectory.getBaseUrl());
        assertEquals(NabActions.SYNCHRONIZE, run(() -> mManager.synchronize(options, mHandler)));
        // the server side changes Alan's number and deletes Katherine; the phone changes Ada's and deletes Grace
        for (SyncMLServer.Item item : new ArrayList<SyncMLServer.Item>(mSyncServer.store("./Address").values())) {
            if (item.text().contains("Turing")) {
                mSyncServer.replaceItem("./Address", item.serverId, item.text().replace("+442345678", "+449876543"));
            } else if (item.text().contains("Johnson")) {
                mSyncServer.deleteItem("./Address", item.serverId);
            }
        }
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "+447654321");
        resolver.update(ContactsContract.Data.CONTENT_URI, number, ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                + ContactsContract.Data.MIMETYPE + "=?", new String[] {Long.toString(ada), Phone.CONTENT_ITEM_TYPE});
        resolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, grace), null, null);
        mResult.set(null);

        assertEquals(NabActions.SYNCHRONIZE, run(() -> mManager.synchronize(options, mHandler)));

        assertEquals("+449876543", ContactVCardTest.phoneOf(resolver, ContactVCardTest.rawContactOf(resolver, "Turing")));
        assertEquals(-1, ContactVCardTest.rawContactOf(resolver, "Johnson"));
        StringBuilder received = new StringBuilder();
        for (SyncMLServer.Item item : mSyncServer.store("./Address").values()) {
            received.append(item.text());
        }
        assertEquals(2, mSyncServer.store("./Address").size());
        assertTrue(received.toString(), received.toString().contains("+447654321") && !received.toString().contains("Hopper"));
    }

    @Test
    public void aSyncServerThatCannotBeReachedEndsTheSyncInFailure() throws Exception {
        addContact("Ada", "Lovelace");
        mSyncServer.stop();
        final Map<String, Object> options = new HashMap<String, Object>();
        options.put("sync-server-url", mDirectory.getBaseUrl());

        // the directory logs in; the sync request then fails to connect
        Object result = run(() -> mManager.synchronize(options, mHandler));

        assertEquals(3, ((NabException) result).getErrorCode());
        assertTrue(mManager.isAuthOk());
    }

    /** The SIM phonebook (Robolectric has none): two entries. */
    public static class FakeSimProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name", "number", "emails"});
            cursor.addRow(new Object[] {1, "Ada Lovelace", "+441234567", null});
            cursor.addRow(new Object[] {2, "Alan Turing", "+442345678", "alan@example.org"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void importSimCopiesTheSimContactsIntoThePhone() throws Exception {
        Robolectric.setupContentProvider(FakeSimProvider.class, "icc");
        // the app's account file: the phone's own account receives the imported contacts
        File accounts = new File(mApp.getFilesDir(), "accounts.xml");
        FileWriter writer = new FileWriter(accounts);
        writer.write("<accounts version=\"1\" Mode=\"rw\"><account name=\"Phone\" type=\"com.example.phone\""
                + " default=\"true\" forcetotarget=\"1\" /></accounts>");
        writer.close();
        assertEquals(NabActions.SET_ACCOUNT_FILE_PATH, run(() -> mManager.setAccountFilePath(accounts.getPath(), mHandler)));
        mResult.set(null);

        assertEquals(NabActions.IMPORT_SIM_CONTACTS, run(() -> mManager.importSim(new HashMap<String, Object>(), mHandler)));

        // into the phone's account, as the app's account file names it
        assertTrue(hasContact(StructuredName.GIVEN_NAME, "Alan Turing", "Phone"));
    }

    @Test
    public void anEmptyPlatformSyncWhileNoSyncRunsEnds() throws Exception {
        ABSyncAdapter adapter = new ABSyncAdapter(mApp, ContactsContract.AUTHORITY) {
            {
                _iresServicefactory = R.xml.nab_servicefactory;
                _iresAccount = R.xml.nab_account;
            }
        };
        Bundle extras = new Bundle();
        extras.putBoolean(ABSyncAdapter.PARAM_EMPTY_SYNC, true);
        Thread sync = new Thread(() -> adapter.onPerformSync(new Account("user", "com.example"), extras,
                ContactsContract.AUTHORITY, null, new SyncResult()));
        sync.setDaemon(true);
        sync.start();

        assertTrue("the empty sync still waits", DeviceServiceHost.pump(mApp, mService, 10000, () -> !sync.isAlive()));
    }

    @Test
    public void aTokenTheDirectoryRefusesEndsTheSyncWithoutSendingAnything() throws Exception {
        final NabManager manager = DeviceServiceHost.signedIn(mApp, "token-of-nobody");
        addContact("Ada", "Lovelace");
        final Map<String, Object> options = new HashMap<String, Object>();
        options.put("sync-server-url", mDirectory.getBaseUrl());

        Object result = run(() -> manager.synchronize(options, mHandler));

        assertEquals(3, ((NabException) result).getErrorCode());
        assertFalse(manager.isAuthOk());
        assertTrue(mSyncServer.store("./Address").isEmpty());
    }
}
