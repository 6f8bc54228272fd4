/*
 * Holds the fields of an issue-creation request body, which Gson serializes under the names in the
 * SerializedName annotations. The constructor wraps the project key and the issue type id in
 * one-entry maps, so they serialize as nested objects, while summary and description stay plain
 * strings.
 */
package com.gartabex.data.jira;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

class Fields {
    @SerializedName("project")
    Map project;

    @SerializedName("summary")
    String summary;

    @SerializedName("description")
    String description;

    @SerializedName("issuetype")
    Map issuetype;

    Fields(String serviceDeskId, String summary, String description, int ticketType) {

        // set project key
        Map project = new HashMap();
        // The project is given by key, so serviceDeskId "ABC" serializes as
        // "project":{"key":"ABC"}.
        project.put("key", serviceDeskId);
        this.project = project;

        // set summary and description
        this.summary = summary;
        this.description = description;

        // set type
        Map issuetype = new HashMap();
        // The type id is stored as a string, so ticketType 10 serializes as
        // "issuetype":{"id":"10"} rather than as a number.
        issuetype.put("id", String.valueOf(ticketType));
        this.issuetype = issuetype;
    }

    public String getDescription() {
        return description;
    }

    public Map getIssuetype() {
        return issuetype;
    }

    public Map getProject() {
        return project;
    }

    public String getSummary() {
        return summary;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Each setter replaces the whole map, so a map without an "id" entry serializes with no type
     * id.
     */
    public void setIssuetype(Map issuetype) {
        this.issuetype = issuetype;
    }

    public void setProject(Map project) {
        this.project = project;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String toString() {
        return "Fields{" +
                "project=" + project +
                ", summary='" + summary + '\'' +
                ", description='" + description + '\'' +
                ", issuetype=" + issuetype +
                '}';
    }
}
