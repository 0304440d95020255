/*
 * Callback told when the cached item at a uri changes to a new status.
 */
package com.ixlerel.dev5495.app665077;

public interface CacheStatusListener {

    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
