/*
 * A call log that also says where its voice mail recording is fetched from.
 */
package com.gartabex.data;

public interface VoiceMailCallLog extends CallLog {

    String getVoicemailUrl();
}
