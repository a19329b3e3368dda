package com.minonia.syncdrive.android.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.ENabActivityPeriod;
import com.vallevel.api.remoteaccess.RemoteAccessFactory;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.service.DeviceService;
import com.vallevel.service.remoteaccess.RemoteAccessContactActivity;
import com.vallevel.service.remoteaccess.RemoteAccessManager;
import com.vallevel.tools.DateTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import userdirectory.UserDirectoryStandIn;

/**
 * Remote access and push registration through NabManager, with the device service hosted as
 * Android hosts it and the user-directory stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NabRemoteAccessTest {

    private Application mApp;
    private UserDirectoryStandIn mDirectory;
    private DeviceService mService;
    private NabManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = ApplicationProvider.getApplicationContext();
        mDirectory = new UserDirectoryStandIn(0);
        mDirectory.setSyncMlUrl("http://127.0.0.1:1/sync");
        mDirectory.issueToken("token-1", "user", "secret");
        mDirectory.start();
        mService = DeviceServiceHost.start(mApp);
        mManager = DeviceServiceHost.signedIn(mApp, "token-1");
    }

    @After
    public void tearDown() {
        mService.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        mDirectory.stop();
    }

    /** Delivers the service's commands and main-thread messages until done, for up to a minute. */
    private boolean pump(BooleanSupplier done) throws InterruptedException {
        return DeviceServiceHost.pump(mApp, mService, 60000, done);
    }

    private void login() throws InterruptedException {
        Thread login = new Thread(() -> mManager.doAuth(mDirectory.getBaseUrl()));
        login.start();
        assertTrue(pump(() -> !login.isAlive()));
        assertTrue(mManager.isAuthOk());
    }

    private String pushToken() {
        for (Map<String, String> agent : mDirectory.deviceAgents("user")) {
            if (agent.get("addressToken") != null) {
                return agent.get("addressToken");
            }
        }
        return null;
    }

    @Test
    public void aGcmRegistrationReachesTheDeviceAgentThroughRemoteAccess() throws Exception {
        login();
        String token = GoogleCloudMessaging.getInstance(mApp).register("sender-1");

        new Thread(() -> mManager.onNewGcmRegistrationId(token)).start();

        assertTrue(pump(() -> pushToken() != null));
        assertEquals(token, pushToken());
    }

    @Test
    public void refreshActivityCountsTheContactsChangedOnTheServerPerPeriod() throws Exception {
        long now = System.currentTimeMillis();
        long day = 24L * 3600 * 1000;
        mDirectory.addContact("user", DateTools.dateToISO(now - day / 12), "http://127.0.0.1/icons/pierre.png");
        mDirectory.addContact("user", DateTools.dateToISO(now - 5 * day / 24), null);
        mDirectory.addContact("user", DateTools.dateToISO(now - 4 * day), "http://127.0.0.1/icons/irene.png");
        mDirectory.addContact("user", DateTools.dateToISO(now - 20 * day), null);
        mDirectory.addContact("user", DateTools.dateToISO(now - 90 * day), null);
        login();
        // Login starts a refresh of its own. Waiting for its end keeps the two from sharing the
        // service's result list, which Robolectric's in-process broadcasts do not copy.
        final AtomicBoolean loginRefreshEnded = new AtomicBoolean();
        RemoteAccessFactory.getInstance().registerObserver((state, data) -> {
            if (state == RemoteAccessState.REFRESH_CONTACT_ACTIVITY_END) {
                loginRefreshEnded.set(true);
            }
        });
        assertTrue(pump(loginRefreshEnded::get));
        final AtomicReference<Object> result = new AtomicReference<Object>();
        final NabResultHandler handler = new NabResultHandler() {
            @Override
            public void onNabCallSuccess(NabActions action, Map<String, Object> data) {
                result.set(action);
            }

            @Override
            public void onNabCallFail(NabException e) {
                result.set(e);
            }
        };

        new Thread(() -> mManager.getRemoteAccess().refreshActivity(handler)).start();

        assertTrue(pump(() -> result.get() != null));
        assertEquals(NabActions.REFRESH_ACTIVITY, result.get());
        NabRemoteAccess remoteAccess = mManager.getRemoteAccess();
        assertEquals(2, remoteAccess.getActivity(ENabActivityPeriod.DAY).getCount());
        assertEquals(3, remoteAccess.getActivity(ENabActivityPeriod.WEEK).getCount());
        assertEquals(4, remoteAccess.getActivity(ENabActivityPeriod.MONTH).getCount());
        // the thumbnails are those of the icon query: each period shows its contacts' icons once
        assertEquals(Arrays.asList("http://127.0.0.1/icons/pierre.png"), remoteAccess.getActivity(ENabActivityPeriod.DAY).getThumbnails());
        assertEquals(Arrays.asList("http://127.0.0.1/icons/pierre.png", "http://127.0.0.1/icons/irene.png"),
                remoteAccess.getActivity(ENabActivityPeriod.WEEK).getThumbnails());
    }

    @Test
    public void theRefreshThatLoginStartsKeepsTheActivity() throws Exception {
        long now = System.currentTimeMillis();
        mDirectory.addContact("user", DateTools.dateToISO(now - 4 * 24L * 3600 * 1000), null);
        login();
        // the login's own refresh has no result handler; its activity is kept all the same
        NabRemoteAccess remoteAccess = mManager.getRemoteAccess();
        assertTrue(pump(() -> remoteAccess.getActivity(ENabActivityPeriod.WEEK) != null
                && remoteAccess.getActivity(ENabActivityPeriod.WEEK).getCount() == 1));
    }

    @Test
    public void anIconCountsInThePeriodsThatStartedBeforeItAcrossTheYearsEnd() throws Exception {
        RemoteAccessManager manager = new RemoteAccessManager();
        RemoteAccessContactActivity week = new RemoteAccessContactActivity(null, null);
        week._date = new GregorianCalendar(2026, 11, 27).getTimeInMillis();
        RemoteAccessContactActivity day = new RemoteAccessContactActivity(null, null);
        day._date = new GregorianCalendar(2027, 0, 2).getTimeInMillis();
        Field periods = RemoteAccessManager.class.getDeclaredField("_contactActivities");
        periods.setAccessible(true);
        ((List<RemoteAccessContactActivity>) periods.get(manager)).addAll(Arrays.asList(week, day));
        Method setIcon = RemoteAccessManager.class.getDeclaredMethod("setContactActivityIconUri", String.class, String.class);
        setIcon.setAccessible(true);

        setIcon.invoke(manager, DateTools.dateToISO(new GregorianCalendar(2027, 0, 3).getTimeInMillis()), "january");
        setIcon.invoke(manager, DateTools.dateToISO(new GregorianCalendar(2026, 11, 30).getTimeInMillis()), "december");

        assertEquals(Arrays.asList("january", "december"), week._thumbnailUrls);
        assertEquals(Arrays.asList("january"), day._thumbnailUrls);
    }
}
