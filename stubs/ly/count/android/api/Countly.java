// Stand-in for the analytics service's client (sends nothing; keeps the session state and events locally).
package ly.count.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Countly {

    private static final Countly INSTANCE = new Countly();

    private Context context;
    private String server;
    private String appKey;
    private boolean started;
    private boolean flag;
    private boolean disableUpdateSessionRequests;
    private final List<Map<String, String>> events = new ArrayList<Map<String, String>>();

    public static Countly a() {
        return INSTANCE;
    }

    public static Countly sharedInstance() {
        return INSTANCE;
    }

    public synchronized void a(Context context, String server, String appKey) {
        if (server == null || appKey == null) {
            throw new IllegalArgumentException("server and app key are needed");
        }
        this.context = context;
        this.server = server;
        this.appKey = appKey;
    }

    public synchronized void c() {
        if (server == null) {
            throw new IllegalStateException("not initialised");
        }
        started = true;
    }

    public synchronized void a(String key, Map<String, String> segmentation, int count) {
        if (!started) {
            throw new IllegalStateException("session not started");
        }
        Map<String, String> event = new HashMap<String, String>(segmentation == null ? new HashMap<String, String>() : segmentation);
        event.put("key", key);
        event.put("count", String.valueOf(count));
        events.add(event);
    }

    public synchronized void e() {
        started = false;
    }

    public synchronized void b() {
        events.clear();
    }

    public synchronized void b(boolean value) {
        flag = value;
    }

    public synchronized void a(boolean disable) {
        disableUpdateSessionRequests = disable;
    }

    public void setDisableUpdateSessionRequests(boolean disable) {
        a(disable);
    }
}
