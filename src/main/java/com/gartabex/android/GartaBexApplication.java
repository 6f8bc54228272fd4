package com.gartabex.android;

/**
 * MvnoWrapperImpl casts the application context to this class.
 */
public class GartaBexApplication extends BaseGartabexApplication{

    /**
     * Called when a VoIP call starts.
     */
    public void notifyVoipCallStarted(){}

    /**
     * Called when a VoIP call ends.
     */
    public void notifyVoipCallEnded(){}

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
