package com.dorvavia.cm.server;

/**
 * Marker interface of the content server's beans.
 */
public interface ServerNames {
}
