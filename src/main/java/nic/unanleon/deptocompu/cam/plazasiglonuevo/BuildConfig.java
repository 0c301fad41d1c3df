package nic.unanleon.deptocompu.cam.plazasiglonuevo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
