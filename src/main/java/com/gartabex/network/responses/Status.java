/*
 * One status entry of LifeLineStatusResponse, parsed by Gson into package-visible fields read
 * through getters. Besides its ids, dates, status and note strings, it can embed an ErrorPayload,
 * which is null when the JSON has no "errorPayload" key.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class Status {
    /**
     * The two dates and submissionId are longs, so an absent key reads as 0, not null.
     */
    @SerializedName("createdDate")
    long createdDate;

    @SerializedName("updatedDate")
    long updatedDate;

    @SerializedName("submissionId")
    long submissionId;

    @SerializedName("formId")
    String formId;

    @SerializedName("status")
    String status;

    @SerializedName("note")
    String note;

    @SerializedName("errorPayload")
    ErrorPayload errorPayload;

    public long getCreatedDate() {
        return createdDate;
    }

    public ErrorPayload getErrorPayload() {
        return errorPayload;
    }

    public String getFormId() {
        return formId;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        return status;
    }

    public long getSubmissionId() {
        return submissionId;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    @Override
    public String toString() {
        // Includes errorPayload through its own toString, and prints null when it is absent.
        return "Status{" +
                "createdDate=" + createdDate +
                ", updatedDate=" + updatedDate +
                ", submissionId=" + submissionId +
                ", formId='" + formId + '\'' +
                ", status='" + status + '\'' +
                ", note='" + note + '\'' +
                ", errorPayload=" + errorPayload +
                '}';
    }
}
