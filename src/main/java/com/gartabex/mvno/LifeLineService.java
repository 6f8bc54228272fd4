package com.gartabex.mvno;

import com.gartabex.handler.BaseResponseHandler;

/**
 * LifeLine forms and their status (implemented by LifeLineServiceImpl). The form is kept step by
 * step in the database until it is submitted; answers go to the handler with the HTTP status as
 * what.
 */
public interface LifeLineService {

    /**
     * Keeps one filled-in step of the form.
     */
    boolean saveFormStep(int index, String serializedData);

    /**
     * Sends the steps kept so far as one form.
     */
    void submitForm(BaseResponseHandler handler);

    /**
     * Fetches the statuses of the user's submissions; obj is the latest Status.
     */
    void fetchStatus(BaseResponseHandler handler);
}
