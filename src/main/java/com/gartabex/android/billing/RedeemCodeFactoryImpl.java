/*
 * Builds the network request that redeems a code. Only type 1 produces a request: it reads the
 * subscriber ID and SIM serial number from the telephony service and packs them with the code into
 * an activation body. That body is sent by POST to a URL built from the serial number. Any other
 * type, or a missing telephony service, gives null.
 */
package com.gartabex.android.billing;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.TextUtil;
import com.gartabex.billing.RedeemCodeFactory;
import com.gartabex.network.requests.ActivateSimCardGartabexRequest;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

public class RedeemCodeFactoryImpl implements RedeemCodeFactory
{
    /**
     * Overwritten at the start of each getRequestFactory call and read only inside it, so nothing
     * carries over between calls.
     */
    private GartaBexAPI gartaBexAPI;
    private Context context;

    public RedeemCodeFactoryImpl( Context context )
    {
        this.context = context;
    }

    @Override
    public GartabexRequest getRequestFactory( int type, String code )
    {
        // Re-read on every call. The context must be the GartaBexApplication instance or this cast
        // throws ClassCastException.
        gartaBexAPI = ( ( GartaBexApplication ) context ).getGartaBexAPI();

        switch ( type )
        {
            // SIM card activation
            case 1:
                TelephonyManager telephonyManager = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );
                // getSystemService can return null. In that case control reaches the break and the
                // method returns null.
                if ( null != telephonyManager )
                {
                    String IMSI = telephonyManager.getSubscriberId();
                    // The cleaned serial is used both in the body and in the URL, so the two
                    // always carry the same value.
                    String simSerialNumber = TextUtil.cleanSimSeriaNumber( telephonyManager.getSimSerialNumber() );
                    Logger.debug( "RedeemCodeFactoryImpl", "IMSI = " + IMSI );
                    Logger.debug( "RedeemCodeFactoryImpl", "Sim Serial Number = " + simSerialNumber );
                    ActivateSimCardGartabexRequest.ActivateSimCardBody data = new ActivateSimCardGartabexRequest.ActivateSimCardBody( code, IMSI, simSerialNumber );
                    GartabexRequest request = new ActivateSimCardGartabexRequest( gartaBexAPI.getNetworkService().getUrlHelper().getRegisterSimCardUrl( simSerialNumber ), "POST", data );
                    return request;
                }

                // Falls through to the final return null when no telephony service is available.
                break;

            default:
                return null;
        }

        return null;
    }
}
