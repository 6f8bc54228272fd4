package com.mobvista.msdk;

/** Stand-in for the MobVista SDK's constants: the debug switch the obsadex requests read. */
public class MobVistaConstans {
    public static boolean DEBUG = false;
}
