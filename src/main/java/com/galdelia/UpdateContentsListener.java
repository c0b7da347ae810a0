package com.galdelia;

/**
 * Listener of content updates; JBCPManager only stores and returns it.
 */
public interface UpdateContentsListener {
}
