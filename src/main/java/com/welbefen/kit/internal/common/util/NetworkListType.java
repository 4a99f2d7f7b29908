package com.welbefen.kit.internal.common.util;

/**
 * The network lists shown as tabs, in tab order: our networks, the networks joined, the related
 * networks.
 */
public enum NetworkListType {
    NETWORK_OURS, NETWORK_MY_JOINED, NETWORK_RELATED
}
