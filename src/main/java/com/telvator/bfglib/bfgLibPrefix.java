package com.telvator.bfglib;

/**
 * The SDK's version.
 */
public class bfgLibPrefix {

    /** Version 5.10.0 as 0xMMmmpppp. */
    public static final int BFGLIB_VERSION_CURRENT = 0x050A0000;
}
