package com.welbefen.kit.api.callback;

/**
 * A location source the host hands to the kit (MXKit.setLocationProvider). Nothing in the kit
 * asks it for a location yet, so it declares no method.
 */
public interface MXLocationProvider {
}
