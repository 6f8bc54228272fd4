/*
 * Receives one adapter's callbacks for a single mediation command and applies them to the owning
 * ad. It swaps in the loaded adapter, records the impression and the click once each, falls back
 * to the next command when loading fails, and posts report requests to the server. Each public
 * callback first checks that its command is still the ad's current cursor command, so callbacks
 * from a superseded adapter, or arriving after a click, are dropped. The overloads that take a
 * command hold the logic, and ad notifications are posted to the main-thread handler rather than
 * called inline.
 */
package com.belbelix.sdk.base;

import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.mediation.Latent;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.network.CallbackReportRequest;
import com.belbelix.sdk.network.ClickApiRequest;
import com.belbelix.sdk.network.ExternalReportApiRequest;
import com.belbelix.sdk.network.ImpressionApiRequest;

import java.util.Collections;
import java.util.List;

public class BaseMediationAdapterListener<Adapter extends MediationAdapter, T extends BaseAd<Adapter>> implements MediationListener {

    /**
     * The command whose adapter this listener serves; it is compared with the ad's cursor command
     * to accept or drop callbacks.
     */
    @NonNull
    public final MediationCommand mediationCommand;
    @NonNull
    private final T ad;
    /**
     * Times the client load from onStartLoad until the load succeeds or fails; the result goes
     * into the external report.
     */
    @NonNull
    private final Latency.Builder latency = new Latency.Builder();
    /**
     * Guard against handling an impression or a click twice; both are reset when the adapter
     * reports loaded.
     */
    private boolean impressionRecorded;
    private boolean clickRecorded;

    protected BaseMediationAdapterListener(@NonNull T ad, @NonNull MediationCommand command) {
        this.ad = ad;
        this.mediationCommand = command;
    }

    /**
     * Reads latency from the ad's current adapter, not from this listener's builder, and returns
     * null when that adapter isn't Latent; only the impression report uses it.
     */
    @Nullable
    private Latency getLatency() {
        Latency mediationLatency = null;
        if (ad.adapter instanceof Latent) {
            mediationLatency = ((Latent) ad.adapter).getLatency();
        }
        return mediationLatency;
    }

    @CallSuper
    private void onBannerClose(@NonNull MediationCommand command) {
        Logger.info(String.format("Ad from [%s] network is closed", command.getAdNetworkId()));
        Logger.debug("With token: " + command.getMediationToken());

        // Closing returns the ad to INITIAL, from which loadAd may request again, subject to the
        // request timeout.
        ad.setAdState(AdState.INITIAL);

        BaseAd.UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                ad.notifyOnAdClosed();
            }
        });
    }

    public boolean isUnknownMediationCommand(@NonNull MediationCommand command) {
        // Equality with the cursor's command decides. A null cursor makes every command unknown.
        return !(ad.mediationCommandCursor != null && command.equals(ad.mediationCommandCursor.getCommand()));
    }

    @Override
    public final void onBannerClicked() {
        if (isUnknownMediationCommand(mediationCommand)) {
            return;
        }

        // Both URL lists are empty, so no beacon requests follow.
        onBannerClicked(mediationCommand, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    /**
     * Container-independent implementation of {@link MediationListener#onBannerClicked(List, List)}
     */
    @CallSuper
    /* package */ void onBannerClicked(@NonNull MediationCommand command, @NonNull List<String> beaconUrls, @NonNull List<String> extClickUrls) {
        // Notify for click only once
        if (!clickRecorded) {
            clickRecorded = true;

            // Record the impression first if it hasn't been recorded yet
            if (!impressionRecorded) {
                // The third list becomes the impression beacons; the two-list click callback fills
                // it with its impression URLs.
                onBannerShow(command, extClickUrls);
            }

            Logger.info(String.format("Ad from [%s] network is clicked", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());

            // A click starts the storage's request timeout, and loadAd waits for it to elapse
            // before requesting again from CLICK.
            ad.adUnitStorage.startRequestTimeoutByClick();

            ad.setAdState(AdState.CLICK);
            // Clearing the cursor makes every later callback, including close, count as unknown
            // until a new response sets a cursor.
            ad.mediationCommandCursor = null;

            BaseAd.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    ad.notifyOnAdClicked();
                }
            });

            new ClickApiRequest()
                    .withAdUnitId(ad.adUnitId)
                    .withAvailableAdapters(ad.availableAdapters)
                    .withBannerType(ad.adType)
                    .withAdNetworkId(command.getAdNetworkId())
                    .withMediationToken(command.getMediationToken())
                    .post(ad.context.getApplicationContext());

            /* Passing 'beacons' from client ad click to server ad click callbacks*/
            for (String url : beaconUrls) {
                new CallbackReportRequest()
                        .withUrl(url)
                        .post(ad.context.getApplicationContext());
            }
        }
    }

    @Override
    public final void onBannerClicked(@NonNull List<String> clickUrls, @NonNull List<String> impressionUrls) {
        if (isUnknownMediationCommand(mediationCommand)) {
            return;
        }
        onBannerClicked(mediationCommand, clickUrls, impressionUrls);
    }

    @Override
    public final void onBannerClose() {
        if (isUnknownMediationCommand(mediationCommand)) {
            return;
        }
        onBannerClose(mediationCommand);
    }

    @Override
    public final void onBannerLoaded() {
        if (isUnknownMediationCommand(mediationCommand)) {
            return;
        }
        onBannerLoaded(mediationCommand);
    }

    /**
     * Container-independent implementation of {@link MediationListener#onBannerLoaded()}
     */
    @CallSuper
    protected void onBannerLoaded(@NonNull MediationCommand command) {

        Logger.info(String.format("Ad from [%s] network is loaded", command.getAdNetworkId()));
        Logger.debug("With token: " + command.getMediationToken());

        // Stops the timer started in onStartLoad; the report below includes the measured latency.
        latency.stopClientMeasure();

        // The previous adapter is invalidated before the newly loaded one replaces it, and the
        // pending adapter timeout is cancelled.
        if (ad.adapter != null) {
            ad.adapter.invalidateAd();
            ad.adapter = null;
        }
        ad.adapter = ad.newAdapter;
        ad.newAdapter = null;
        ad.timeoutController.cancel();

        // Resets the guards so that the new ad's first show and first click are each recorded.
        impressionRecorded = false;
        clickRecorded = false;

        ad.setAdState(AdState.LOADED);
        // loadAd's LOADED branch checks this time against the TTL.
        ad.timeOfLoadMillis = SystemClock.uptimeMillis();

        BaseAd.UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                ad.notifyOnAdLoaded();
            }
        });

        // Only client-ad commands send the external report; other command types only update the
        // state and notify.
        if (command.getType() == CommandType.GET_CLIENT_AD) {
            new ExternalReportApiRequest()
                    .withAdUnitId(ad.adUnitId)
                    .withAvailableAdapters(ad.availableAdapters)
                    .withBannerType(ad.adType)
                    .withAdNetworkId(command.getAdNetworkId())
                    .withMediationToken(command.getMediationToken())
                    .withLatency(latency.build())
                    .setAdapterStatus(AdapterStatus.OK)
                    .post(ad.context.getApplicationContext());
        }
    }

    @Override
    public final void onBannerShow() {
        // Goes through the list overload, so the unknown-command check still applies.
        onBannerShow(Collections.<String>emptyList());
    }

    /**
     * Container-independent implementation of {@link MediationListener#onBannerShow()}
     */
    @CallSuper
    protected void onBannerShow(@NonNull MediationCommand command, @NonNull List<String> extImpressionUrls) {
        // Will be recorded once
        if (!impressionRecorded) {
            impressionRecorded = true;

            Logger.info(String.format("Ad from [%s] network is shown", command.getAdNetworkId()));
            Logger.debug("With token: " + command.getMediationToken());

            // Starts the storage's request timeout from the impression; loadAd from IMPRESSION
            // waits for it.
            ad.adUnitStorage.startRequestTimeoutByImpression();
            ad.setAdState(AdState.IMPRESSION);

            BaseAd.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    ad.notifyOnAdOpened();
                }
            });

            new ImpressionApiRequest()
                    .withAdUnitId(ad.adUnitId)
                    .withAvailableAdapters(ad.availableAdapters)
                    .withBannerType(ad.adType)
                    .withAdNetworkId(command.getAdNetworkId())
                    .withMediationToken(command.getMediationToken())
                    .withLatency(getLatency())
                    .post(ad.context.getApplicationContext());

            /* Passing 'external beacons' from client ad impression to server ad impression callbacks*/
            for (String url : extImpressionUrls) {
                new CallbackReportRequest()
                        .withUrl(url)
                        .post(ad.context.getApplicationContext());
            }
        }
    }

    @Override
    public final void onBannerShow(@NonNull List<String> extImpressionUrls) {
        if (isUnknownMediationCommand(mediationCommand)) {
            return;
        }
        onBannerShow(mediationCommand, extImpressionUrls);
    }

    /**
     * Container-independent implementation of
     * {@link MediationListener#onFailedToLoad(AdapterStatus)}
     */
    @CallSuper
    protected void onFailedToLoad(@NonNull MediationCommand command,
                                  @NonNull AdapterStatus status) {
        Logger.info(String.format("Ad from [%s] network is failed to load", command.getAdNetworkId()));
        Logger.debug("With status: " + status + ", with token: " + command.getMediationToken());

        // A failure also ends the latency measurement and cancels the adapter timeout.
        latency.stopClientMeasure();
        ad.timeoutController.cancel();

        // Only LOADING goes back to INITIAL, so the ad stays INITIAL while any fallback adapter
        // loads.
        if (ad.adState == AdState.LOADING) {
            ad.setAdState(AdState.INITIAL);
        }

        if (command.getType() == CommandType.GET_CLIENT_AD) {
            new ExternalReportApiRequest()
                    .withAdUnitId(ad.adUnitId)
                    .withAvailableAdapters(ad.availableAdapters)
                    .withBannerType(ad.adType)
                    .withAdNetworkId(command.getAdNetworkId())
                    .withMediationToken(command.getMediationToken())
                    .withLatency(latency.build())
                    .setAdapterStatus(status)
                    .post(ad.context.getApplicationContext());
        }

        // The failed adapter is invalidated but stays in newAdapter until a fallback replaces it.
        if (ad.newAdapter != null) {
            ad.newAdapter.invalidateAd();
        }

        // Fallback: if commands remain, the next command's adapter is built and loaded in a posted
        // task. For example, a failure at index 0 of 3 commands tries index 1, while a failure at
        // index 2 ends the chain with a failure notification.
        if (ad.mediationCommandCursor != null && ad.mediationCommandCursor.hasNext()) {
            BaseAd.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ad.mediationCommandCursor = ad.mediationCommandCursor.next();
                        ad.newAdapter = ad.buildMediationAdapter(ad.mediationCommandCursor.getCommand());
                        ad.newAdapter.loadAd();
                    } catch (InvalidConfigurationException ex) {
                        Logger.error("Exception in mediation response", ex);
                        // A build error at this point notifies ERROR directly and leaves adState
                        // unchanged.
                        ad.notifyOnAdFailed(ResponseStatus.ERROR);
                    }
                }
            });
        } else {
            final ResponseStatus responseStatus;
            // Maps each adapter status to the response status of the same name; any other status
            // is notified as null.
            switch (status) {
                case OK:
                    responseStatus = ResponseStatus.OK;
                    break;

                case EMPTY:
                    responseStatus = ResponseStatus.EMPTY;
                    break;

                case ERROR:
                    responseStatus = ResponseStatus.ERROR;
                    break;

                default:
                    responseStatus = null;
                    break;
            }
            BaseAd.UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    ad.notifyOnAdFailed(responseStatus);
                }
            });
        }
    }

    @Override
    public final void onFailedToLoad(@NonNull AdapterStatus status) {
        if (isUnknownMediationCommand(mediationCommand)) {
            return;
        }
        onFailedToLoad(mediationCommand, status);
    }

    @Override
    public final void onStartLoad() {
        if (isUnknownMediationCommand(mediationCommand)) {
            return;
        }
        onStartLoad(mediationCommand);
    }

    /**
     * Container-independent implementation of {@link MediationListener#onStartLoad()}
     */
    @CallSuper
    public void onStartLoad(@NonNull MediationCommand command) {
        Logger.info(String.format("Ad from [%s] network is start load", command.getAdNetworkId()));
        Logger.debug("With token: " + command.getMediationToken());

        latency.startClientMeasure();

        // Arms the ad's timeout with this command's adapter time limit; BaseAd.onTimeout then
        // interrupts newAdapter.
        ad.timeoutController.schedule(command.getAdapterTimeoutMillis());
    }

}
