package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;

import java.util.Map;

/**
 * Represents a command whose ad is requested with the given request data.
 *
 * Once a {@link ShowAdCommand} with the same mediation token is set,
 * its ad network id and type are reported instead of this command's own.
 */
public class GetServerAdCommand extends MediationCommand {

    @Nullable
    private ShowAdCommand showAdCommand;

    @NonNull
    private final String requestData;

    public GetServerAdCommand(@Nullable String token,
                              @NonNull String requestData,
                              @NonNull Map<String, String> settings) {

        // The network id starts as "belbelix" and the type as GET_SERVER_AD; both are replaced in
        // reports once a matching ShowAdCommand is attached.
        super(CommandType.GET_SERVER_AD, token, "belbelix", settings);
        this.requestData = requestData;
    }

    @NonNull
    @Override
    public <T extends MediationAdapter> T buildMediationAdapter(
            @NonNull MediationAdapterFactory<T> builder)
            throws InvalidConfigurationException {

        // Passing this with static type GetServerAdCommand makes the compiler choose the most
        // specific build overload for it.
        return builder.build(this);
    }

    @Override
    @NonNull
    public String getAdNetworkId() {
        if (showAdCommand != null) {
            return showAdCommand.adNetworkId;
        }
        return super.getAdNetworkId();
    }

    @NonNull
    public String getRequestData() {
        return requestData;
    }

    @Override
    @NonNull
    public CommandType getType() {
        if(showAdCommand!=null){
            return showAdCommand.type;
        }
        return super.getType();
    }

    public void setShowAdCommand(@Nullable ShowAdCommand showAdCommand) {
        // Attaches only when this command has a non-empty token that exactly equals the show
        // command's token. A null argument or a mismatch keeps any command attached earlier, so it
        // never detaches.
        if (showAdCommand!=null && !TextUtils.isEmpty(mediationToken) && mediationToken.equals(showAdCommand.mediationToken)) {
            this.showAdCommand = showAdCommand;
        }
    }

}
