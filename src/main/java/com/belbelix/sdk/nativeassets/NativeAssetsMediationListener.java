package com.belbelix.sdk.nativeassets;

import com.belbelix.sdk.mediation.MediationListener;

/**
 * {@link MediationListener} for native assets adapters.
 */
interface NativeAssetsMediationListener extends MediationListener {
    // marker interface
}
