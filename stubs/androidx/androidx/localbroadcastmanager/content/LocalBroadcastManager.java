// Stand-in for androidx.localbroadcastmanager, which Maven Central does not serve: delivers a sent
// intent, on the main thread, to the receivers registered in this process whose filter matches it.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Registering the same receiver again replaces its earlier filter here, while the library
        // keeps every filter given for that receiver.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * This returns nothing, where the library's sendBroadcast returns whether any receiver
     * matched.
     */
    public void sendBroadcast(Intent intent) {
        mainHandler.post(() -> {
            List<BroadcastReceiver> matching = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                    if (entry.getValue().match(context.getContentResolver(), intent, false, TAG) >= 0) {
                        matching.add(entry.getKey());
                    }
                }
            }
            for (BroadcastReceiver receiver : matching) receiver.onReceive(context, intent);
        });
    }
}
