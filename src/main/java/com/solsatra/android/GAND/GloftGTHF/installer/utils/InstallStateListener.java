package com.solsatra.android.GAND.GloftGTHF.installer.utils;

/**
 * What the installer implements; no member of it is called.
 */
public interface InstallStateListener
{
}
