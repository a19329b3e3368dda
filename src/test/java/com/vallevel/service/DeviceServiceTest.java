package com.vallevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.minonia.syncdrive.android.nab.vox.R;
import com.vallevel.service.pushnotification.PushNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The device service builds its components from the nab_servicefactory config and routes the
 * commands of each component to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceServiceTest {

    private final List<Integer> mResults = new ArrayList<Integer>();

    private final ResultReceiver mReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            mResults.add(resultCode);
        }
    };

    private Intent root(String command) {
        Intent intent = new Intent()
                .putExtra(DeviceServiceApi.PARAM_SERVICE_FACTORY_RES_ID, R.xml.nab_servicefactory)
                .putExtra(DeviceServiceApi.PARAM_ACCOUNT_RES_ID, R.xml.nab_account)
                .putExtra(DeviceServiceApi.PARAM_SERVICE_NAME, DeviceServiceApi.ROOT_SERVICE_NAME)
                .putExtra(DeviceServiceApi.PARAM_RESULT_RECEIVER, mReceiver);
        if (command != null) {
            intent.putExtra(DeviceServiceApi.COMMAND, command);
        }
        return intent;
    }

    @Test
    public void buildsTheConfiguredComponentsAndRoutesTheirCommands() throws Exception {
        ServiceController<DeviceService> controller = Robolectric.buildService(DeviceService.class, root(null));
        DeviceService service = controller.create().startCommand(0, 1).get();
        // the first command builds the components: "starting" answer
        assertEquals(Integer.valueOf(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_STARTED), mResults.get(0));
        assertNotNull(IDeviceService.Stub.asInterface((IBinder) service.onBind(root(null))).getListApiLauncherClass());

        // a command for a component of the config reaches it: the push component reports the
        // GCM initialisation to the API
        service.onStartCommand(new Intent().putExtra(DeviceServiceApi.PARAM_SERVICE_NAME, "PushNotificationManager")
                .putExtra(DeviceServiceApi.COMMAND, PushNotificationManager.COMMAND_INIT_GCM), 0, 2);
        String apiEvent = service.getPackageName() + ".send_api_event";
        boolean reported = false;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            reported |= apiEvent.equals(broadcast.getAction());
        }
        assertTrue(reported);

        mResults.clear();
        service.onStartCommand(root(DeviceServiceApi.COMMAND_START_SERVICE)
                .putExtra(DeviceServiceApi.EXTRA_SERVICE_NAME, "NoSuchManager"), 0, 3);
        assertFalse(mResults.contains(DeviceServiceApi.RECEIVER_RESULT_CODE_MANAGER_STARTED));
        assertTrue(mResults.contains(DeviceServiceApi.RECEIVER_RESULT_CODE_SERVICE_ALREADY_STARTED));
    }

    @Test
    public void bindsWithoutAServiceName() {
        DeviceService service = Robolectric.buildService(DeviceService.class, root(null)).create().startCommand(0, 1).get();
        // a bind intent with no service name is not the root service: no component gives it a binder
        assertNull(service.onBind(new Intent()));
    }
}
