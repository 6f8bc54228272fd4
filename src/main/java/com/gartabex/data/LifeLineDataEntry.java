package com.gartabex.data;

/**
 * One filled-in step of the LifeLine form: its position and its serialized data.
 */
public class LifeLineDataEntry {

    private final int index;

    private final String serializedData;

    public LifeLineDataEntry(int index, String serializedData) {
        this.index = index;
        this.serializedData = serializedData;
    }

    public int getIndex() {
        return index;
    }

    public String getSerializedData() {
        return serializedData;
    }
}
