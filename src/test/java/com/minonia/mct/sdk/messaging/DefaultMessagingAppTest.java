package com.minonia.mct.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.Telephony;

import org.robolectric.RuntimeEnvironment;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.TestProvider;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.activities.ComposeSmsActivity;
import com.minonia.mct.sdk.messaging.receivers.PushReceiver;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;
import com.minonia.mct.sdk.messaging.services.NoConfirmationSendService;
import com.minonia.mct.sdk.messaging.services.TransactionService;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.util.LogImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/**
 * Switching this app to default messaging app for a restore and back, and the WAP push an MMS
 * notification arrives by while it is the default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DefaultMessagingAppTest {

    private static final String OTHER_SMS_APP = "com.example.othersms";

    private Application app;
    private PackageManager pm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        PackageInfo other = new PackageInfo();
        other.packageName = OTHER_SMS_APP;
        shadowOf(pm).installPackage(other);
    }

    private int state(Class<?> component) {
        return pm.getComponentEnabledSetting(new ComponentName(app, component));
    }

    @Test
    public void switchesToDefaultMessagingAppAndStaysWhileItCannotHandBack() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
        DefaultMessagingAppUtils utils = new DefaultMessagingAppUtils(app, new LogImpl(), pm);

        assertTrue(utils.needToBeDefault(true));
        assertTrue(utils.enableMessagingComponents());
        for (Class<?> c : new Class<?>[]{SmsReceiver.class, PushReceiver.class, ComposeSmsActivity.class,
                NoConfirmationSendService.class}) {
            assertEquals(c.getSimpleName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(c));
        }
        assertEquals(OTHER_SMS_APP, MessagingUtils.getPreviousDefaultSmsAppName(app));

        // the user accepted the change; after the restore no request can hand the role back on
        // this Android version, so the app stays default with its components and the saved app
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        utils.disableMessagingComponents();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(SmsReceiver.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(NoConfirmationSendService.class));
        assertEquals(OTHER_SMS_APP, MessagingUtils.getPreviousDefaultSmsAppName(app));
    }

    @Test
    public void mctAsksOnceToBeDefaultSmsAppAndReturns() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
        Mct mct = configuredMct();
        mct.setDefaultSmsApp();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mctAsksToBeDefaultSmsAppWhenThereIsNoDefault() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        Mct mct = configuredMct();
        mct.setDefaultSmsApp();
        mct.resetDefaultSmsApp();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(app).getNextStartedActivity().getAction());
    }

    private Mct configuredMct() {
        Mct mct = Mct.getInstance();
        mct.configure(app, new LogImpl(), Collections.singletonMap(MobileContentTransfer.REMOTE_STORAGE_MANAGER_TAG_P2P,
                new PeerToPeerRemoteStorageManager(new LogImpl())), null, "", null, false, false, false, false, false, null);
        return mct;
    }

    @Test
    public void componentsStayWhenNotDefaultOrNoOtherAppKnown() {
        DefaultMessagingAppUtils utils = new DefaultMessagingAppUtils(app, new LogImpl(), pm);
        // not asked to be default: nothing is enabled
        assertFalse(utils.enableMessagingComponents());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(SmsReceiver.class));

        // this app is default, the saved app is gone and no other SMS app exists: it stays default
        utils.needToBeDefault(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        assertFalse(utils.enableMessagingComponents());
        MessagingUtils.savePreviousDefaultSmsAppName(app, "com.example.uninstalled");
        utils.disableMessagingComponents();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(SmsReceiver.class));
    }

    @Test
    public void mmsNotificationIsStoredAndHandedToTransactionService() {
        TestProvider mms = TestProvider.register(app, "mms", new TestProvider("pdu", new String[]{
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, msg_box INTEGER, m_type INTEGER, tr_id TEXT, v INTEGER,"
                        + " ct_l TEXT, m_size INTEGER, exp INTEGER, m_cls TEXT, sub TEXT, date INTEGER, read INTEGER,"
                        + " seen INTEGER)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)"},
                "inbox", "pdu"));
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C); pdu.write(0x82);                          // M-Notification.ind
        pdu.write(0x98); text(pdu, "T1");                          // transaction id
        pdu.write(0x8D); pdu.write(0x92);                          // version 1.2
        pdu.write(0x89); pdu.write(11); pdu.write(0x80); text(pdu, "+15550100");  // from
        pdu.write(0x8A); pdu.write(0x80);                          // personal
        pdu.write(0x8E); pdu.write(2); pdu.write(0x30); pdu.write(0x39);   // 12345 bytes
        pdu.write(0x88); pdu.write(4); pdu.write(0x81); pdu.write(2); pdu.write(0x0E); pdu.write(0x10); // 3600 s
        pdu.write(0x83); text(pdu, "http://mmsc.example/abc");     // content location
        Intent intent = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        intent.putExtra("data", pdu.toByteArray());

        new PushReceiver().onReceive(app, intent);

        Cursor c = mms.db.rawQuery("SELECT m_type, tr_id, ct_l, m_size, exp, m_cls, msg_box FROM pdu", null);
        assertTrue(c.moveToFirst());
        assertEquals(130, c.getInt(0));
        assertEquals("T1", c.getString(1));
        assertEquals("http://mmsc.example/abc", c.getString(2));
        assertEquals(12345, c.getInt(3));
        assertTrue(c.getLong(4) > System.currentTimeMillis() / 1000);
        assertEquals("personal", c.getString(5));
        assertEquals(1, c.getInt(6));
        c.close();
        c = mms.db.rawQuery("SELECT address, type FROM addr", null);
        assertTrue(c.moveToFirst());
        assertEquals("+15550100", c.getString(0));
        assertEquals(137, c.getInt(1));
        c.close();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(TransactionService.class.getName(), service.getComponent().getClassName());
        assertEquals(0, service.getIntExtra("type", -1));

        // a delivery report (m_type 0x86) is not stored
        Intent report = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        report.putExtra("data", new byte[]{(byte) 0x8C, (byte) 0x86, (byte) 0x98, 'T', '2', 0});
        new PushReceiver().onReceive(app, report);
        assertEquals(1, DatabaseUtils.queryNumEntries(mms.db, "pdu"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void text(ByteArrayOutputStream out, String s) {
        for (char ch : s.toCharArray()) {
            out.write(ch);
        }
        out.write(0);
    }
}
