package com.galdelia;

/**
 * Listener that permits content updates; JBCPManager only stores and returns it.
 */
public interface ShouldUpdateContentsListener {
}
