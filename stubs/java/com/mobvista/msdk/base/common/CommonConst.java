package com.mobvista.msdk.base.common;

/** Stand-in for the MobVista SDK's common constants: the "is_clever" default of keyword requests. */
public class CommonConst {
    public static final String IS_CLEVER_DEFUALT = "1";
}
