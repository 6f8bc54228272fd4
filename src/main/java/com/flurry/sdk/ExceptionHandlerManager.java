/*
 * Makes a forwarding handler the process-wide default for uncaught exceptions. Each uncaught
 * throwable goes first to every handler in a weakly keyed set, then to whatever default handler
 * was in place before. Keys in a WeakHashMap can drop out once nothing else references the handler
 * strongly.
 */
package com.flurry.sdk;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class ExceptionHandlerManager {
    private static ExceptionHandlerManager instance;
    /**
     * Field initializers run before the constructor body, so this captures the earlier default
     * before the constructor replaces it. That keeps the older handler in the chain.
     */
    final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    final Map<Thread.UncaughtExceptionHandler, Void> handlers = new WeakHashMap();

    private ExceptionHandlerManager() {
        Thread.setDefaultUncaughtExceptionHandler(new ForwardingExceptionHandler((byte) 0));
    }

    public static ExceptionHandlerManager getInstance() {
        ExceptionHandlerManager exceptionHandlerManager;
        // The class-level lock means concurrent first calls create one instance, so the forwarding
        // handler is installed once.
        synchronized (ExceptionHandlerManager.class) {
            if (instance == null) {
                instance = new ExceptionHandlerManager();
            }
            exceptionHandlerManager = instance;
        }
        return exceptionHandlerManager;
    }

    final Set<Thread.UncaughtExceptionHandler> getHandlers() {
        Set keySet;
        synchronized (this.handlers) {
            keySet = this.handlers.keySet();
        }
        return keySet;
    }

    /**
     * The byte constructor only delegates to the private no-arg one; its argument is ignored.
     */
    final class ForwardingExceptionHandler implements Thread.UncaughtExceptionHandler {
        private ForwardingExceptionHandler() {
        }

        ForwardingExceptionHandler(byte b) {
            this();
        }

        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            // Forward to every registered handler first, then to the previous default handler
            for (Thread.UncaughtExceptionHandler handler : ExceptionHandlerManager.this.getHandlers()) {
                // Each handler is wrapped on its own, so one that throws stops neither the later
                // handlers nor the earlier default.
                try {
                    handler.uncaughtException(thread, throwable);
                } catch (Throwable ignored) {
                }
            }
            if (ExceptionHandlerManager.this.defaultHandler != null) {
                try {
                    ExceptionHandlerManager.this.defaultHandler.uncaughtException(thread, throwable);
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
