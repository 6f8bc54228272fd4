/*
 * Drives one ad instance through mediation. loadAd requests a list of mediation commands from the
 * server on a background loader, then builds and loads a client adapter for the first command. The
 * loader answers through onLoadCompleted, onLoadError or onLoadCanceled, which lead to
 * loadMediationSuccess or loadMediationFailure. Subclasses build adapters in buildMediationAdapter
 * and report outcomes through the abstract notify methods. The adapter listener shares adState,
 * the adapter pair (current adapter and the newAdapter being loaded) and the command cursor with
 * this class; it advances the cursor and swaps the adapters. The methods are meant for the UI
 * thread, and loadAd enforces this.
 */
package com.belbelix.sdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.CallbackService;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.insights.Insights;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.MediationCall;
import com.belbelix.sdk.network.MediationLoader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.MediationResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Acts as the loader callback for the mediation request and as the timeout listener for its
 * TimeoutTask; Adapter is the concrete adapter type built for each command.
 */
public abstract class BaseAd<Adapter extends MediationAdapter> implements TimeoutTask.TimeoutListener, Loader.Callback {

    /**
     * Main-thread handler shared by every instance: it drives each timeout task, and listeners use
     * it to post ad notifications.
     */
    @NonNull
    protected static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    @NonNull
    public final String id;                     // ad instance ID

    @NonNull
    protected final Context context;
    @NonNull
    protected final String adUnitId;
    @NonNull
    protected final AdType adType;              // banner type
    @NonNull
    protected final Set<String> availableAdapters;
    @NonNull
    protected final AdUnitStorage adUnitStorage;
    @NonNull
    protected final BannerSize bannerSize;      // custom size for banner

    @NonNull
    final TimeoutTask timeoutController;

    /**
     * Stays null if the callback service check in the constructor fails; loadAd then returns at
     * once and isReady returns false.
     */
    @Nullable
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public AdState adState;
    /**
     * Holds the adapter that is still loading; when it reports loaded, the listener invalidates
     * the old adapter and moves this one into adapter.
     */
    @Nullable
    @VisibleForTesting
    protected Adapter newAdapter;               // new client adapter which is getting loaded
    @Nullable
    public Adapter adapter;                     // current client adapter

    /**
     * The command currently being tried. It is null before the first response and after a click,
     * and while it is null every listener callback is ignored as unknown.
     */
    @Nullable
    MediationCommandCursor mediationCommandCursor;

    @NonNull
    private final Loader.Loadable loadable;

    /**
     * Uptime in milliseconds when the adapter reported loaded; loadMediation resets it to null,
     * and a null value makes loadAd reload even from LOADED.
     */
    @Nullable
    @VisibleForTesting
    Long timeOfLoadMillis;

    /**
     * Created lazily by getLoader and released by clear or destroy, so the next load gets a fresh
     * loader.
     */
    @Nullable
    private Loader loader;

    protected BaseAd(@NonNull Context context,
                     @NonNull String adUnitId,
                     @NonNull AdType adType,
                     @NonNull BannerSize bannerSize,
                     @NonNull Set<String> availableAdapters,
                     @NonNull AdUnitStorage adUnitStorage) {

        this.id = UUID.randomUUID().toString();
        this.context = context;
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.bannerSize = bannerSize;
        this.availableAdapters = Collections.unmodifiableSet(availableAdapters);
        this.adUnitStorage = adUnitStorage;
        // Built once and passed to every loadMediation call on this instance.
        this.loadable = new MediationLoader(context, new MediationCall(adUnitId,
                availableAdapters,
                adType,
                bannerSize,
                adUnitStorage,
                new HttpClient()));

        this.timeoutController = new TimeoutTask(UI_HANDLER, this);

        Insights.refresh(context);
        // If this check throws, the constructor returns early and leaves adState null, so this
        // instance never loads.
        try {
            CallbackService.checkIfServiceAvailable(context);
        } catch (InvalidConfigurationException e) {
            Logger.error(e.getMessage());
            return;
        }

        adState = AdState.INITIAL;
        Logger.info("Created " + this.adType + " banner: \n"
                + "with id: " + id + "\n"
                + "with adUnit id: " + adUnitId + "\n"
                + "with size: " + bannerSize);
    }

    @CallSuper
    @UiThread
    protected void clear() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
    }

    @CallSuper
    @UiThread
    protected void destroy() {
        if (adapter != null) {
            adapter.onActivityDestroyed();
        }
        if (newAdapter != null) {
            newAdapter.onActivityDestroyed();
        }

        if (loader != null) {
            loader.release();
            loader = null;
        }
        // Cancels any pending adapter timeout along with the adapters and loader.
        timeoutController.cancel();

        Logger.info("Destroy ad ID: " + adUnitId);
    }

    @NonNull
    public String getAdUnitId() {
        return adUnitId;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    protected Loader getLoader() {
        if (loader == null) {
            loader = new Loader("AdSdk_Loader_Ad");
        }
        return loader;
    }

    /**
     * Notify that an ad has been loaded
     */
    @UiThread
    protected abstract void notifyOnAdLoaded();

    /**
     * Notify that an ad is opened
     */
    @UiThread
    protected abstract void notifyOnAdOpened();

    /**
     * Notifies that the user has clicked on an ad
     */
    @UiThread
    protected abstract void notifyOnAdClicked();

    /**
     * Notify that an ad is closed
     */
    @UiThread
    protected abstract void notifyOnAdClosed();

    /**
     * Notifies that an ad has failed to load
     *
     * @param status appropriate status for error
     */
    @UiThread
    protected abstract void notifyOnAdFailed(@NonNull ResponseStatus status);

    /**
     * Function in charge of building a {@link MediationAdapter}
     *
     * @param command describes what type is required by the MediationAdapter
     * @return a concrete implementation Ad for the given command
     */
    @NonNull
    @UiThread
    protected abstract Adapter buildMediationAdapter(@NonNull MediationCommand command)
            throws InvalidConfigurationException;

    /**
     * Function which checks if the loaded ad is ready to show
     *
     * @return {@code true} if an ad is loaded
     * {@code false} otherwise
     */
    public boolean isReady() {
        return adState != null && adState.isLoaded();
    }

    @UiThread
    @RequiresPermission("android.permission.INTERNET")
    public void loadAd() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("This method must be called from the UI thread");
        }
        if (adState == null) {
            return;
        }

        Logger.info("Loading ad ID: " + adUnitId);
        Logger.info(String.format("Ad state is [%s]", adState));

        // INITIAL, IMPRESSION and CLICK allow a new request only after the storage's request
        // timeout has elapsed; otherwise they report an ERROR failure. LOADED reloads only when no
        // load time is recorded or the TTL has expired; otherwise it repeats the loaded
        // notification. Any other state, such as LOADING, is only logged.
        switch (adState) {
            case INITIAL:
            case IMPRESSION:
            case CLICK:
                if (adUnitStorage.isRequestTimeoutElapsed()) {
                    loadMediation();
                } else {
                    Logger.info(String.format("Too many requests. Next loading after %s seconds",
                            adUnitStorage.getRequestTimeoutRemainingSeconds()));
                    // adState is not LOADING here, so loadMediationFailure keeps the current state
                    // and only notifies.
                    loadMediationFailure(ResponseStatus.ERROR);
                }
                break;
            case LOADED:
                if (timeOfLoadMillis == null ||
                        adUnitStorage.isTtlExpired(timeOfLoadMillis)) {
                    loadMediation();
                } else {
                    Logger.info("Ad has been loaded already");
                    notifyOnAdLoaded();
                }
                break;
            default:
                Logger.info(String.format("Ad state is in [%s] state, can't load", adState));
                break;
        }
    }

    @UiThread
    public void loadMediation() {
        // Cleared so the previous load time no longer counts once a new request is under way.
        timeOfLoadMillis = null;

        setAdState(AdState.LOADING);
        // The outcome arrives through onLoadCompleted, onLoadError or onLoadCanceled below, with
        // this instance as the callback.
        getLoader().startLoading(loadable, this);
    }

    @CallSuper
    @UiThread
    protected void loadMediationFailure(@NonNull ResponseStatus status) {
        // Only a failed request resets the state to INITIAL; a failure reported from another
        // state, such as a throttled loadAd, keeps that state.
        if (adState == AdState.LOADING) {
            setAdState(AdState.INITIAL);
        }
        notifyOnAdFailed(status);
    }

    @CallSuper
    @UiThread
    protected void loadMediationSuccess(@NonNull MediationResponse response) {
        try {
            // Starts at the first command. An empty list or a null first command makes the cursor
            // constructor throw, which ends here as an ERROR failure.
            mediationCommandCursor = new MediationCommandCursor(response.getMediationCommands(), 0);
            newAdapter = buildMediationAdapter(mediationCommandCursor.getCommand());
            // newAdapter is loading but not yet current, and adState stays LOADING until a
            // listener callback changes it.
            newAdapter.loadAd();
        } catch (InvalidConfigurationException ex) {
            Logger.error("Exception in mediation response", ex);
            loadMediationFailure(ResponseStatus.ERROR);
        }
    }

    /**
     * Must be invoked by host application from {@link Activity#onDestroy()} method
     */
    @CallSuper
    @UiThread
    public void onActivityDestroyed() {
        destroy();
    }

    /**
     * Must be invoked by host application from {@link Activity#onPause()} method
     */
    @CallSuper
    @UiThread
    public void onActivityPaused() {
        if (adapter != null) {
            adapter.onActivityPaused();
        }
        if (newAdapter != null) {
            newAdapter.onActivityPaused();
        }
    }

    /**
     *  Must be invoked by host application from {@link Activity#onResume()} method
     */
    @CallSuper
    @UiThread
    public void onActivityResumed() {
        if (adapter != null) {
            adapter.onActivityResumed();
        }
        if (newAdapter != null) {
            newAdapter.onActivityResumed();
        }
    }

    @Override
    @UiThread
    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
        // A canceled request is reported as EMPTY rather than ERROR.
        loadMediationFailure(ResponseStatus.EMPTY);
    }

    @Override
    @UiThread
    public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
        // The cast holds because the only loadable ever started is the MediationLoader built in
        // the constructor.
        MediationResponse response = ((MediationLoader) loadable).getResponse();
        // A null response and any status other than OK both become an EMPTY failure.
        if (response != null && response.getStatus() == ResponseStatus.OK) {
            onLoadMediationSuccess(response);
        } else {
            loadMediationFailure(ResponseStatus.EMPTY);
        }
    }

    @Override
    @UiThread
    public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
        // Server errors are logged by message only; other I/O errors also log their stack trace.
        if (e instanceof ServerException) {
            Logger.error(e.getMessage());
        } else {
            Logger.error(e.getMessage(), e);
        }
        loadMediationFailure(ResponseStatus.ERROR);
    }

    /**
     * A protected step between the loader callback and loadMediationSuccess, which subclasses can
     * override.
     */
    @UiThread
    protected void onLoadMediationSuccess(@NonNull MediationResponse response) {
        loadMediationSuccess(response);
    }

    /**
     * Called when client ad load time out has been reached. It interrupts
     * loading of the new adapter.
     */
    @Override
    public void onTimeout() {
        // Only the adapter still loading is interrupted; the current adapter keeps its ad.
        if (newAdapter != null) {
            newAdapter.interruptLoadAd();
        }
    }

    protected void setAdState(@NonNull AdState state) {
        adState = state;
        Logger.debug("Banner in " + state.name() + " state");
    }

    /**
     * An immutable position in the command list. Each instance holds a validated, non-null
     * command, and next builds a new cursor instead of moving this one.
     */
    static final class MediationCommandCursor {

        @NonNull
        private final List<MediationCommand> commands;
        @NonNull
        private final MediationCommand command;
        private final int index;

        private MediationCommandCursor(@NonNull List<MediationCommand> commands, int index)
                throws InvalidConfigurationException {
            // For example, with 2 commands index 2 throws, so calling next on the last cursor
            // fails; the listener checks hasNext first.
            if (index >= commands.size()) {
                throw new InvalidConfigurationException("Command index ["
                        + index
                        + "] out of bounds, total ["
                        + commands.size() + "]");
            }
            final MediationCommand command = commands.get(index);
            if (command == null) {
                throw new InvalidConfigurationException("Empty command at ["
                        + index
                        + "], total ["
                        + commands.size() + "]");
            }
            this.commands = commands;
            this.command = command;
            this.index = index;
        }

        @NonNull
        MediationCommand getCommand() {
            return command;
        }

        @NonNull
        MediationCommandCursor next() throws InvalidConfigurationException {
            return new MediationCommandCursor(commands, index + 1);
        }

        boolean hasNext() {
            // For example, this is true at index 0 of 2 commands and false at index 1.
            return index + 1 < commands.size();
        }
    }

}
