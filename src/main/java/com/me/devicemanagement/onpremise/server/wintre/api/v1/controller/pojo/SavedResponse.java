/*
 * Reply to save and toggle requests. The configuration id and the save time limit in seconds are
 * fixed once by the constructor.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

public class SavedResponse {
    public final long configurationId;

    public final int maxTimeToSaveInSeconds;

    public SavedResponse(long configurationId, int maxTimeToSaveInSeconds) {
        this.configurationId = configurationId;

        this.maxTimeToSaveInSeconds = maxTimeToSaveInSeconds;
    }

}
