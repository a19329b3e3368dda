/*
 * Publishes the local NearbyMessage through the Google Nearby Messages API on a repeating timer
 * and subscribes for peers' messages, keeping the latest accepted remote message.
 * startPublishMessages stores the Activity and starts a Timer that posts sendMessage to the UI
 * thread every 5 seconds. Each send increments the outgoing counter and publishes the serialized
 * message; on success it records the message in the DB and re-subscribes. The listener parses each
 * found payload into a NearbyMessage and replaces the inbound one only under a counter rule.
 * mCurrentActivity is shared by every Nearby call, so startPublishMessages or subscribeForMessages
 * must run first; stopMessaging ends both timer and subscription.
 */
package com.minonia.mct.sdk.nearby;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.PublishCallback;
import com.google.android.gms.nearby.messages.PublishOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NearbyMsgManager {

    private static final String LOG_TAG = "NearbyMsgManager";
    /**
     * Also used as the TTL, so each publication and subscription lasts 13 seconds, while the
     * 5-second timer issues a fresh publish well before that.
     */
    private static final int MSG_TIMEOUT_SEC = 13;
    private static final int MSG_INTERVAL_SEC = 5;
    private static final int TTL_IN_SECONDS = MSG_TIMEOUT_SEC; // Time-to-live.
    private Activity mCurrentActivity;
    /**
     * One Strategy instance is shared by the publish and subscribe options built in
     * buildPubSubOptions.
     */
    private static final Strategy PUB_SUB_STRATEGY = new Strategy.Builder().setDiscoveryMode(3)
            .setTtlSeconds(TTL_IN_SECONDS).build();
    private Timer mTimer;
    private Log mLog;
    private Context mContext;
    private MessageListener mMsgListener;
    /**
     * outMsg is the local state that gets broadcast; inboundMsg is the latest accepted peer
     * message. The setters replace them whole.
     */
    private NearbyMessage outMsg, inboundMsg;
    private PublishOptions mPublishOptions;
    private SubscribeOptions mSubscribeOptions;
    private boolean useEncryption = false;
    private static final boolean MODE_ENCRYPT = true;
    private static final boolean MODE_DECRYPT = false;
    private DB mDB;
    /**
     * Static, so it serializes activity changes and timer replacement across every instance of
     * this class, not just this one.
     */
    private static final Object mLock = new Object();

    /**
     * The options are built before any publish can happen; each message is then filled from the DB
     * under the "local" or "remote" label.
     */
    public NearbyMsgManager(Log log, Context context, DB db) {
        mLog = log;
        mContext = context;
        mDB = db;
        buildPubSubOptions();
        outMsg = new NearbyMessage("local");
        outMsg.updateMsgFromDB(mDB);
        inboundMsg = new NearbyMessage("remote");
        inboundMsg.updateMsgFromDB(mDB);
    }
    /**
     * Hands the same hash to both messages; useEncryption is left false here.
     */
    public void setEncryptionKey(String hash)
    {
        outMsg.setMyEkey(hash);
        inboundMsg.setMyEkey(hash);
        useEncryption = false;
    }
    // Currently a pass-through: the data is returned unchanged in both modes.
    private byte[] cryptoProcess(boolean forEncrypting, byte[] raw)
    {
        byte[] cooked = raw;
        if (!useEncryption){
            mLog.d(LOG_TAG, "encryption is not enabled yet");
        }
        return cooked;
    }

    /**
     * Null until startPublishMessages or subscribeForMessages has stored an Activity.
     */
    private Activity getCurrenActivity() {
        return mCurrentActivity;
    }

    /**
     * Calling this again restarts the schedule rather than adding a second one. With a 0 delay the
     * first send happens at once, then every 5000 ms, since TimeUnit.SECONDS.toMillis(5) is 5000.
     */
    public void startPublishMessages(Activity activity) {
        mLog.d(LOG_TAG, "startPublishMessages(%s)", activity);
        synchronized (mLock){
            mCurrentActivity = activity;

            mLog.i(LOG_TAG, "immediately launch timer task with interval=%d sec", MSG_INTERVAL_SEC);
            // Without cancelling first, an earlier Timer would keep publishing alongside the new
            // one.
            killTimer();
            mTimer = new Timer("NearbyMsgManager_Timer");
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The Activity is read on each tick rather than captured, so a later call that
                    // switches Activity takes effect; a null Activity skips the tick.
                    Activity activity = getCurrenActivity();
                    if (activity != null) {
                        // TimerTask runs on the Timer's own thread; the publish is posted to the
                        // UI thread of the stored Activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage();
                            }
                        });
                    }
                }
            }, 0, TimeUnit.SECONDS.toMillis(MSG_INTERVAL_SEC));
        }
    }
    /**
     * Cancelling drops all scheduled ticks; nulling the field makes repeated calls harmless.
     */
    private void killTimer()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }
    /**
     * Increments the counter on the current outgoing object itself, before publishing. A failed
     * publish therefore still advances it: a counter of 4 is sent as 5, and the next tick sends 6.
     */
    private void sendMessage(){
        try
        {
            NearbyMessage nmsg = getCurrentOutgoingMessage();
            nmsg.setCtMessageCounter(nmsg.getCtMessageCounter() + 1);
            mLog.d(LOG_TAG, "About to sendMessage %s", nmsg.toString());
            // The receiving side in getMsgListener decodes these bytes as a String and parses them
            // as a JSON object.
            byte [] dataBytes = cryptoProcess(MODE_ENCRYPT, nmsg.toString().getBytes());
            final Message message = new Message(dataBytes);
            // The success callback stores this object as current outgoing, which undoes a
            // replacement made through setCurrentOutgoingMessage while the publish was pending.
            final NearbyMessage msg = nmsg; // tie this NearbyMsg to the success listener!
            Nearby.getMessagesClient(getCurrenActivity()).publish(message, mPublishOptions)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            mLog.d(LOG_TAG, "...successfully published: %s",message.toString());
                            setCurrentOutgoingMessage(msg);
                            mDB.putMessageRecord(getCurrentOutgoingMessage());
                            // Every successful publish re-issues the subscription with the same
                            // listener, so subscribing also repeats every 5 seconds.
                            subscribe();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    mLog.d(LOG_TAG, "...unable to publish: ", e);
                }
            });
        }catch(Exception ex)
        {
            mLog.d(LOG_TAG, "sendMessage exception: ", ex);
        }
    }
    /**
     * The timer stops first so no new publish starts. The listener is cleared only after
     * unSubscribe, because unSubscribe needs it non-null; the next subscribe then creates a fresh
     * one.
     */
    public void stopMessaging()
    {
        killTimer();
        unSubscribe();
        mMsgListener = null;
    }

    /**
     * Subscribes without starting the publish timer.
     */
    public void subscribeForMessages(Activity activity)
    {
        mLog.d(LOG_TAG, "subscribeForMessages(%s)",activity);
        synchronized (mLock) {
            mCurrentActivity = activity;
            subscribe();
        }
    }
    /**
     * Created lazily and reused, so subscribe and unSubscribe pass the Nearby client the same
     * listener instance.
     */
    private MessageListener getMsgListener() {
        if (mMsgListener == null) {
            mMsgListener = new MessageListener() {
                @Override
                public void onFound(Message message) {
                    try {
                        byte[] dataBytes = cryptoProcess(MODE_DECRYPT, message.getContent());
                        String jsonString = new String(dataBytes);
                        mLog.d(LOG_TAG, "onFound() message=%s", jsonString);
                        JSONObject jobj = new JSONObject(jsonString);
                        NearbyMessage newMessage = new NearbyMessage(jobj);
                        int currentCounter = getCurrentIncomingMessage().getCtMessageCounter();
                        int newCounter = newMessage.getCtMessageCounter();
                        // Accepted when newer or when its counter is 0. With a current counter of
                        // 7, an incoming 7 is ignored, 8 is accepted, and 0 is accepted too.
                        if (currentCounter < newCounter || newCounter == 0) {
                            setCurrentIncomingMessage(newMessage);
                            mDB.putMessageRecord(getCurrentIncomingMessage());
                            mLog.d(LOG_TAG, "currentIncomingMsg=%s",getCurrentIncomingMessage().toString());
                        } else {
                            mLog.d(LOG_TAG, "currentCounter=%d >= newCounter=%d",currentCounter,newCounter);
                        }
                    } catch (Exception e) {
                        mLog.w(LOG_TAG, "onFound():",e);
                    }
                }

                @Override
                public void onLost(Message message) {
                    mLog.d(LOG_TAG, "onLost() [encrypted] message...");
                }
            };
        }
        return mMsgListener;
    }
    /**
     * Does not take mLock itself; subscribeForMessages holds it, but the publish success callback
     * does not.
     */
    private void subscribe() {
        mLog.d(LOG_TAG,"real subscribe(%s)",getCurrenActivity());
        Nearby.getMessagesClient(getCurrenActivity()).subscribe(getMsgListener(), mSubscribeOptions)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        mLog.d(LOG_TAG, "...successfully subscribed %s!",getCurrenActivity());
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                mLog.d(LOG_TAG, "...unable to subscribe: ", e);
            }
        });
    }
    public void unSubscribe(Activity activity) {
        mLog.d(LOG_TAG, "unsubscribe (dummy) from msgs for activity=%s",activity);
        // Only logs; the real unsubscription happens in stopMessaging().
    }
    /**
     * Does nothing if no Activity was ever stored or the listener was never created.
     */
    private void unSubscribe(){
        synchronized (mLock){
            mLog.d(LOG_TAG, "unsubscribe (real) from msgs for activity=%s",getCurrenActivity());
            if (getCurrenActivity() != null && mMsgListener != null) {
                Nearby.getMessagesClient(getCurrenActivity()).unsubscribe(mMsgListener)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                mLog.d(LOG_TAG, "...unable to unsubscribe: ", e);
                            }
                        }).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        mLog.d(LOG_TAG, "...successfully unsubscribed!");
                    }
                });
            }
        }
    }

    /**
     * The setters synchronize on the instance, not on mLock, and the getters are unsynchronized.
     */
    public synchronized void setCurrentOutgoingMessage(NearbyMessage outgoing)
    {
        outMsg = outgoing;
    }

    public NearbyMessage getCurrentOutgoingMessage()
    {
        return outMsg;
    }
    public synchronized void setCurrentIncomingMessage(NearbyMessage incoming)
    {
        inboundMsg = incoming;
    }
    public NearbyMessage getCurrentIncomingMessage()
    {
        return inboundMsg;
    }
    public boolean getAppStateForeground()
    {
        return getCurrentOutgoingMessage().getCtApplicationState();
    }
    /**
     * Publishes at once on the caller's thread instead of waiting for the next tick. This also
     * increments the counter and needs an Activity already stored.
     */
    public void setAppStateForeground(boolean foreground)
    {
        getCurrentOutgoingMessage().setCtApplicationState(foreground);
        sendMessage();  // send a status update immediately
    }
    /**
     * The expiry callbacks only log; nothing is re-published or re-subscribed from them.
     */
    private void buildPubSubOptions()
    {
        mPublishOptions = new PublishOptions.Builder()
                .setStrategy(PUB_SUB_STRATEGY)
                .setCallback(new PublishCallback() {
                    @Override
                    public void onExpired() {
                        super.onExpired();
                        mLog.d(LOG_TAG, "onExpired() publishing after %d sec", MSG_TIMEOUT_SEC);
                    }
                }).build();

        mSubscribeOptions = new SubscribeOptions.Builder()
                .setStrategy(PUB_SUB_STRATEGY)
                .setCallback(new SubscribeCallback() {
                    @Override
                    public void onExpired() {
                        super.onExpired();
                        mLog.d(LOG_TAG, "onExpired() subscribing after %d sec", MSG_TIMEOUT_SEC);
                    }
                }).build();
    }
}
