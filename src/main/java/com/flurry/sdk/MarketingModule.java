/*
 * Links marketing options to a module object for ModuleRegistry. register builds an instance,
 * attaches the module and adds it to the registry. Later, init starts messaging only if that same
 * module is among the agent's add-on modules.
 */
package com.flurry.sdk;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;

import java.util.Locale;

public class MarketingModule implements MarketingComponent {
    private static final String TAG = MarketingModule.class.getCanonicalName();
    private FlurryMarketingOptions options;
    private FlurryMarketingModule module;

    private MarketingModule(FlurryMarketingOptions options) {
        this.options = options;
    }

    public static void register(FlurryMarketingModule module, FlurryMarketingOptions options) {
        MarketingModule marketingModule = new MarketingModule(options);
        marketingModule.module = module;
        ModuleRegistry.addModule(marketingModule);
    }

    @Override
    public void init(Context context) throws MarketingException {
        // Membership is tested with the collection's contains. The module given to register must
        // therefore match one passed to the agent builder; if not, init throws MarketingException
        // pointing to withModule.
        if (FlurryAgent.getAddOnModules().contains(module)) {
            MarketingMessaging.initialize(context, options);
            return;
        }
        throw new MarketingException(String.format(Locale.getDefault(), "In order to use %s, please register the module in the FlurryAgent.Builder by calling withModule(FlurryModule)", "FlurryMarketing"));
    }
}
