/*
 * Abstract content provider base that keeps a private per-thread Boolean flag.
 */
package com.ixlerel.dev5495.app665077;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
