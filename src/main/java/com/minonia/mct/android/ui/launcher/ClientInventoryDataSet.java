package com.minonia.mct.android.ui.launcher;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The inventory rows (one MctSelection per category key) that ClientInventoryReceiver builds from
 * the source's inventory broadcasts, shared with the screens that show them. Registered callbacks
 * are told of every change.
 */
public class ClientInventoryDataSet {

    private static ClientInventoryDataSet instance;

    private static final HashMap<String, MctSelection> inventoryDataSet = new HashMap<String, MctSelection>();

    private static final List<ClientInventoryCallback> callbacks = new ArrayList<ClientInventoryCallback>();

    private ClientInventoryDataSet() {
    }

    public static synchronized ClientInventoryDataSet getInstance() {
        if (instance == null) {
            instance = new ClientInventoryDataSet();
        }
        return instance;
    }

    public static HashMap<String, MctSelection> getInventoryDataSet() {
        return inventoryDataSet;
    }

    public static void registerCallback(ClientInventoryCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public static void unregisterCallback(ClientInventoryCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    private static List<ClientInventoryCallback> snapshot() {
        synchronized (callbacks) {
            return new ArrayList<ClientInventoryCallback>(callbacks);
        }
    }

    /** Adds or replaces the given rows, then tells the callbacks. */
    public void updateInventoryDataSet(Map<String, MctSelection> dataSet) {
        synchronized (inventoryDataSet) {
            inventoryDataSet.putAll(dataSet);
        }
        for (ClientInventoryCallback callback : snapshot()) {
            callback.onClientInventoryUpdated();
        }
    }

    /** Adds or replaces one row, then tells the callbacks. */
    public void updateInventoryDataSet(String key, MctSelection selection) {
        synchronized (inventoryDataSet) {
            inventoryDataSet.put(key, selection);
        }
        for (ClientInventoryCallback callback : snapshot()) {
            callback.onClientInventoryUpdated();
        }
    }

    public void reportItemsSizeExceeded(String size) {
        for (ClientInventoryCallback callback : snapshot()) {
            callback.onItemsSizeExceededDuringPartialTransfer(size);
        }
    }

    public void onInventoryScanCompleted() {
        for (ClientInventoryCallback callback : snapshot()) {
            callback.onInventoryScanCompleted();
        }
    }
}
