package com.vallevel.service.userdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import com.minonia.syncdrive.android.nab.vox.NabCoreDatabaseProvider;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.RequestManager;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeployment;
import com.vallevel.service.userdirectory.request.connector.BRequestGetSummary;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUserRoot;
import com.vallevel.service.userdirectory.request.connector.BRequestUserProvisionning;
import com.vallevel.tools.SharedPreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import userdirectory.UserDirectoryStandIn;

/**
 * User deployment and provisioning requests of the user directory, run as the request manager
 * runs them, against the user-directory stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserDirectoryRequestsTest {

    private static final String PREFS = "userdirectorymanagerprefsfile";

    private UserDirectoryStandIn mServer;
    private Context mContext;
    private RequestManager.RequestManagerShareObject mManager;

    @Before
    public void setUp() throws Exception {
        mServer = new UserDirectoryStandIn(0);
        mServer.setSyncMlUrl("http://127.0.0.1:1/sync");
        mServer.start();
        mContext = ApplicationProvider.getApplicationContext();
        RequestManager requestManager = new RequestManager();
        mManager = requestManager.new RequestManagerShareObject(RequestManager.REQUEST_SHARE_OBJECT, requestManager);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private BAbstractRequestConnector prepare(BAbstractRequestConnector connector, String[] strings, Bundle bundle) {
        connector.setContext(mContext);
        connector.setRequestManager(mManager);
        connector.setOperationId(1);
        connector.setParameters(strings, new int[3], new long[2], bundle);
        connector.setStatusCode(RequestManager.STATUS_PENDING);
        return connector;
    }

    private void deployAndProvision(String login, String password) {
        prepare(new BRequestGetDeployment(), new String[] {mServer.getBaseUrl(), null, null, null, null}, null).run();
        Bundle user = new Bundle();
        user.putString(BRequestUserProvisionning.PARAMETER_LOGIN, login);
        user.putString(BRequestUserProvisionning.PARAMETER_PASSWORD, password);
        user.putString(BRequestUserProvisionning.PARAMETER_EMAIL, login + "@example.org");
        BAbstractRequestConnector provisioning = prepare(new BRequestUserProvisionning(), new String[5], user);
        provisioning.run();
        assertEquals(RequestManager.RESULT_OK, provisioning.getStatusCode());
    }

    @Test
    public void deploymentThenProvisioningCreatesTheUserAndItsRootIsReadWithItsCredentials() {
        deployAndProvision("alice", "secret");

        SharedPreferencesManager prefs = new SharedPreferencesManager(mContext, PREFS);
        assertEquals(mServer.getBaseUrl() + "users", prefs.getString("prefurlcreateuser", null));
        assertEquals("http://127.0.0.1:1/sync", prefs.getString("prefurlsync", null));
        assertTrue(mServer.hasUser("alice"));

        BAbstractRequestConnector root = prepare(new BRequestGetUserRoot(),
                new String[] {mServer.getBaseUrl(), "alice", "secret", null, null}, null);
        root.run();
        assertEquals(RequestManager.RESULT_OK, root.getStatusCode());
        assertEquals(mServer.getBaseUrl() + "users/alice", prefs.getString("prefurluser", null));
    }

    @Test
    public void refusedCredentialsAndAnExistingLoginFail() {
        deployAndProvision("bob", "right");

        BAbstractRequestConnector again = prepare(new BRequestUserProvisionning(), new String[5], credentials("bob", "other"));
        again.run();
        assertEquals(RequestManager.RESULT_FAILED, again.getStatusCode());

        BAbstractRequestConnector root = prepare(new BRequestGetUserRoot(),
                new String[] {mServer.getBaseUrl(), "bob", "wrong", null, null}, null);
        root.run();
        assertEquals(RequestManager.RESULT_FAILED, root.getStatusCode());
        assertFalse(new SharedPreferencesManager(mContext, PREFS).getString("prefurluser", "").contains("bob"));
    }

    @Test
    public void failedRequestAndNoNetworkEndInFailure() {
        mServer.forceStatus(503);
        BAbstractRequestConnector deployment = prepare(new BRequestGetDeployment(),
                new String[] {mServer.getBaseUrl(), null, null, null, null}, null);
        deployment.run();
        assertEquals(RequestManager.RESULT_FAILED, deployment.getStatusCode());
        mServer.forceStatus(0);

        // The request manager marks a request it cannot launch (no network) as failed before
        // running it: nothing is sent.
        int sent = mServer.getRequestCount();
        BAbstractRequestConnector offline = prepare(new BRequestGetDeployment(),
                new String[] {mServer.getBaseUrl(), null, null, null, null}, null);
        offline.setStatusCode(RequestManager.STATUS_FAILED);
        offline.setErrorType(RequestManager.ERROR_NETWORK_UNAVAILABLE);
        offline.run();
        assertEquals(RequestManager.RESULT_FAILED, offline.getStatusCode());
        assertEquals(sent, mServer.getRequestCount());
    }

    @Test
    public void theSummaryStoresTheNoAccountContactCountTheServerGave() {
        BAbstractDatabaseComponent.initProviderAuthorities(mContext);
        Robolectric.setupContentProvider(NabCoreDatabaseProvider.class, BAbstractDatabaseComponent.getProviderAuthorities());
        deployAndProvision("carol", "pw");
        BAbstractRequestConnector summary = prepare(new BRequestGetSummary(),
                new String[] {mServer.getBaseUrl() + "users/carol/summary", null, null, null, null}, null);
        summary.setCredentials("carol", "pw");
        summary.run();
        assertEquals(RequestManager.RESULT_OK, summary.getStatusCode());

        // the summary names no contact without account: its row counts none
        Cursor row = mContext.getContentResolver().query(UserDirectoryTables.Storage.CONTENT_URI,
                new String[] {"number"}, "type=?", new String[] {"8192"}, null);
        assertTrue(row.moveToFirst());
        assertEquals(0, row.getInt(0));
        row.close();
    }

    private static Bundle credentials(String login, String password) {
        Bundle bundle = new Bundle();
        bundle.putString(BRequestUserProvisionning.PARAMETER_LOGIN, login);
        bundle.putString(BRequestUserProvisionning.PARAMETER_PASSWORD, password);
        return bundle;
    }
}
