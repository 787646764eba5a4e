/*
 * Abstract ContentProvider base holding a per-thread Boolean transaction flag and declaring
 * nothing else.
 */
package com.mivorio.dev459376.app855359;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
