/*
 * Keeps a thread-safe registry from operation name to Operation and runs each entry with the
 * application context that init stores. startOperation looks up the name and runs it
 * synchronously. Only when the run returns without throwing does it record the current wall-clock
 * time under key + "_lastupdate". init must come before startOperation, and PrefsStore must be
 * initialised before a run completes.
 */
package com.appnext.base.operations;

import android.content.Context;
import android.os.Bundle;

import com.appnext.base.data.model.ActionConfig;
import com.appnext.base.utils.Logger;
import com.appnext.base.utils.PrefsStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs operations by name and records when each action key last ran (key + "_lastupdate", which
 * OperationService throttles interval actions by).
 */
public class OperationManager {
    private static final String TAG = "OperationManager";
    private static final OperationManager instance = new OperationManager();
    private final Map<String, Operation> operations = new ConcurrentHashMap<>();
    private Context context;

    public static OperationManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The singleton keeps the application context rather than the caller's, so it holds no
        // activity.
        this.context = context.getApplicationContext();
    }

    public void register(String name, Operation operation) {
        operations.put(name, operation);
    }

    public void startOperation(String name, ActionConfig config, Bundle params) throws Exception {
        Operation operation = operations.get(name);
        // An unknown name is only logged: nothing runs, and the last-run time stays as it was.
        if (operation == null) {
            Logger.logDebug(TAG, "no operation named " + name);
            return;
        }
        operation.run(context, config, params);
        // If run throws, this write is skipped and the exception passes to the caller.
        PrefsStore.getInstance().putLong(config.getKey() + "_lastupdate", System.currentTimeMillis());
    }
}
