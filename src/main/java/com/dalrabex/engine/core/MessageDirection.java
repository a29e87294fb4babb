/*
 * Direction of a message: inbound, outbound, or not known.
 */
package com.dalrabex.engine.core;

public enum MessageDirection {
    Inbound,
    Outbound,
    Unknown
}
