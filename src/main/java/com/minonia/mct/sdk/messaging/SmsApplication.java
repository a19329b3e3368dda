package com.minonia.mct.sdk.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the installed apps that can be the default SMS app: those with an SMS_DELIVER receiver
 * guarded by BROADCAST_SMS, a WAP_PUSH_DELIVER receiver guarded by BROADCAST_WAP_PUSH, a
 * RESPOND_VIA_MESSAGE service and a SENDTO activity for smsto: addresses.
 */
public class SmsApplication {

    public static class SmsApplicationData {
        public final String mPackageName;
        public String mSmsReceiverClass;
        public String mMmsReceiverClass;
        public String mRespondViaMessageClass;
        public String mSendToClass;

        SmsApplicationData(String packageName) {
            mPackageName = packageName;
        }

        /** True when the app has all four components a default SMS app needs. */
        public boolean isComplete() {
            return mSmsReceiverClass != null && mMmsReceiverClass != null
                    && mRespondViaMessageClass != null && mSendToClass != null;
        }
    }

    /**
     * The complete SMS apps, in the order the package manager lists their SMS receivers.
     */
    public static Collection<SmsApplicationData> getApplicationCollection(Context context) {
        PackageManager pm = context.getPackageManager();
        Map<String, SmsApplicationData> apps = new LinkedHashMap<String, SmsApplicationData>();

        for (ResolveInfo ri : query(pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0))) {
            ActivityInfo info = ri.activityInfo;
            if (info != null && android.Manifest.permission.BROADCAST_SMS.equals(info.permission)) {
                SmsApplicationData data = new SmsApplicationData(info.packageName);
                data.mSmsReceiverClass = info.name;
                apps.put(info.packageName, data);
            }
        }
        Intent wapPush = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION);
        wapPush.setDataAndType(null, "application/vnd.wap.mms-message");
        for (ResolveInfo ri : query(pm.queryBroadcastReceivers(wapPush, 0))) {
            ActivityInfo info = ri.activityInfo;
            SmsApplicationData data = info == null ? null : apps.get(info.packageName);
            if (data != null && android.Manifest.permission.BROADCAST_WAP_PUSH.equals(info.permission)) {
                data.mMmsReceiverClass = info.name;
            }
        }
        Intent respond = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.fromParts("smsto", "", null));
        for (ResolveInfo ri : query(pm.queryIntentServices(respond, 0))) {
            ServiceInfo info = ri.serviceInfo;
            SmsApplicationData data = info == null ? null : apps.get(info.packageName);
            if (data != null && android.Manifest.permission.SEND_RESPOND_VIA_MESSAGE.equals(info.permission)) {
                data.mRespondViaMessageClass = info.name;
            }
        }
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", "", null));
        for (ResolveInfo ri : query(pm.queryIntentActivities(sendTo, 0))) {
            ActivityInfo info = ri.activityInfo;
            SmsApplicationData data = info == null ? null : apps.get(info.packageName);
            if (data != null) {
                data.mSendToClass = info.name;
            }
        }

        Map<String, SmsApplicationData> complete = new LinkedHashMap<String, SmsApplicationData>();
        for (SmsApplicationData data : apps.values()) {
            if (data.isComplete()) {
                complete.put(data.mPackageName, data);
            }
        }
        return complete.values();
    }

    private static List<ResolveInfo> query(List<ResolveInfo> list) {
        return list != null ? list : java.util.Collections.<ResolveInfo>emptyList();
    }
}
