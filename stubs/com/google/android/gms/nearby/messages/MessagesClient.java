// Stand-in for Google Play services Nearby Messages (a service): keeps the published message and the subscribers; with no nearby devices nothing is ever found.
package com.google.android.gms.nearby.messages;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class MessagesClient {

    private final List<Message> published = new ArrayList<Message>();
    private final List<MessageListener> subscribers = new ArrayList<MessageListener>();

    public synchronized Task<Void> publish(Message message, PublishOptions options) {
        published.add(message);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unpublish(Message message) {
        published.remove(message);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> subscribe(MessageListener listener, SubscribeOptions options) {
        if (!subscribers.contains(listener)) {
            subscribers.add(listener);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribe(MessageListener listener) {
        subscribers.remove(listener);
        return Tasks.forResult(null);
    }
}
