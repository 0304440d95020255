/*
 * Lets callers ask the audio cache for a uri's status and download progress.
 */
package com.ixlerel.dev5495.app665077;

public interface CacheController {

    CacheItem.CacheItemStatus getStatus(String uri);

    int getProgress(String uri);
}
