package com.mobvista.msdk.setting;

/**
 * Stand-in for the MobVista SDK's per-app setting: flags (1 = on) for sending device ids (upmi),
 * the Android id (upaid) and the location (uplc).
 */
public class Setting {
    private int upmi;
    private int upaid;
    private int uplc;

    public int getUpmi() {
        return upmi;
    }

    public int getUpaid() {
        return upaid;
    }

    public int getUplc() {
        return uplc;
    }
}
