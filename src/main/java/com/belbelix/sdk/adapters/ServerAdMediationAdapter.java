/*
 * Loads a server-chosen ad in two stages. loadAd runs the injected GetAdLoadable on a lazily
 * created Loader, with this object as its callback. A good result supplies a ShowAdCommand, which
 * is stored on the GetServerAdCommand and passed to the subclass's initBelbelixAdapter to build a
 * nested adapter, and that adapter is then told to load. Each failure on that path (cancel, I/O
 * error, non-OK or empty response, rejected configuration) ends in onFailedToLoad(ERROR) on the
 * listener. invalidateAd sets isDestroyed, releases the loader and invalidates the nested adapter,
 * and the loader callbacks and interruptLoadAd check that flag first.
 */
package com.belbelix.sdk.adapters;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.parsers.GetAdResponse;

import java.io.IOException;

/**
 * Abstract adapter to use loaded servers ads from Mediation
 *
 * @param <Listener> the listener type
 * @param <Adapter>  the nested adapter type
 */
public abstract class ServerAdMediationAdapter<Listener extends MediationListener, Adapter extends MediationAdapter>
        implements MediationAdapter, Loader.Callback {

    @NonNull
    protected final Context context;
    @NonNull
    protected final Listener mediationListener;
    @NonNull
    protected final GetServerAdCommand mediationCommand;
    /**
     * Set by invalidateAd and never cleared in this class; while it is true, the loader callbacks
     * and interruptLoadAd return without notifying the listener.
     */
    protected boolean isDestroyed;

    /**
     * Null until a ShowAdCommand arrives and initBelbelixAdapter succeeds; pause, resume and
     * destroy are dropped while it is null.
     */
    @Nullable
    protected Adapter adapter;

    @NonNull
    private final Loader.Loadable loadable;
    /**
     * Created on first use by getLoader and dropped by invalidateAd, so a later getLoader call
     * builds a fresh one.
     */
    @Nullable
    private Loader loader;

    /**
     * Abstract call to initialize a {@link MediationAdapter} from an {@link ShowAdCommand}
     *
     * @param showAdCommand the command
     * @return the mediation adapter
     * @throws InvalidConfigurationException if incorrect command
     */
    protected abstract Adapter initBelbelixAdapter(@NonNull ShowAdCommand showAdCommand)
            throws InvalidConfigurationException;

    public ServerAdMediationAdapter(@NonNull Context context,
                                    @NonNull GetServerAdCommand mediationCommand,
                                    @NonNull GetAdLoadable loadable,
                                    @NonNull Listener mediationListener) {
        this.context = context;
        this.mediationCommand = mediationCommand;
        this.loadable = loadable;
        this.mediationListener = mediationListener;
    }

    @Override
    @CallSuper
    public void interruptLoadAd() {
        // The guard keeps a second interrupt, or one after invalidation, from reporting another
        // failure.
        if (isDestroyed) {
            return;
        }

        // Invalidation comes first so that loader callbacks arriving afterwards are ignored and
        // the failure below is the only one reported.
        invalidateAd();
        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    @CallSuper
    public void invalidateAd() {
        isDestroyed = true;

        if (loader != null) {
            loader.release();
            loader = null;
        }

        if (adapter != null) {
            adapter.invalidateAd();
        }
    }

    @Override
    @CallSuper
    @UiThread
    public void loadAd() {
        getLoader().startLoading(loadable, this);
    }

    @Override
    @CallSuper
    @UiThread
    public void onActivityDestroyed() {
        // invalidateAd has already invalidated the nested adapter; the destroy is then forwarded
        // as well, and the adapter reference is kept.
        invalidateAd();

        if (adapter != null) {
            adapter.onActivityDestroyed();
        }
    }

    @Override
    @CallSuper
    @UiThread
    public void onActivityPaused() {
        if (adapter != null) {
            adapter.onActivityPaused();
        }
    }

    @Override
    @CallSuper
    @UiThread
    public void onActivityResumed() {
        if (adapter != null) {
            adapter.onActivityResumed();
        }
    }

    @Override
    public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
        if (isDestroyed) {
            return;
        }

        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
        if (isDestroyed) {
            return;
        }

        // The cast matches what loadAd starts, which is the GetAdLoadable given to the
        // constructor.
        final GetAdResponse getAdResponse = ((GetAdLoadable) loadable).getResult();
        // A missing result and any status other than OK are both treated as a failed load.
        if (getAdResponse == null || getAdResponse.getStatus() != ResponseStatus.OK) {
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            return;
        }

        final ShowAdCommand showAdCommand = getAdResponse.getMediationCommand();
        if (showAdCommand == null) {
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            return;
        }

        onShowAdCommandLoaded(showAdCommand);
    }

    @Override
    public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException ex) {
        if (isDestroyed) {
            return;
        }

        // Server errors are logged by message alone; other I/O errors also get their stack trace.
        if (ex instanceof ServerException) {
            Logger.error(ex.getMessage());
        } else {
            Logger.error(ex.getMessage(), ex);
        }

        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
    }

    /**
     * Create the nested adapter and continue loading
     *
     * @param showAdCommand the response command
     */
    protected void onShowAdCommandLoaded(@NonNull ShowAdCommand showAdCommand) {
        // The command is recorded before the nested adapter is built, so it stays set even if
        // building fails.
        mediationCommand.setShowAdCommand(showAdCommand);

        try {
            // On InvalidConfigurationException the assignment never happens, adapter keeps its
            // previous value, and nothing is loaded.
            adapter = initBelbelixAdapter(showAdCommand);
        } catch (InvalidConfigurationException e) {
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
            return;
        }

        adapter.loadAd();
    }

    @NonNull
    protected Loader getLoader() {
        if (loader == null) {
            loader = new Loader("Belbelix_Loader_ServerAdMediation");
        }
        return loader;
    }
}
