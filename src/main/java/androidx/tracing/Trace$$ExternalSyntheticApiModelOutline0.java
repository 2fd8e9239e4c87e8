/*
 * Static helpers that each build one platform object from their arguments and return it, or set
 * one field on an editor, with three more that take no arguments and do nothing. They share no
 * state and need no call order.
 */
package androidx.tracing;

import android.app.NotificationChannel;
import android.app.job.JobInfo;
import android.net.Uri;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.nio.file.FileSystemException;
import java.util.Map;

/* Outlined calls to newer platform APIs, each wrapping a single construction or field write. */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * Passes the content URI and its flags integer to the constructor unchanged.
     */
    public static JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static void m() {
    }

    public static void m(EditorInfo editorInfo, String[] strArr) {
        // Stores the given array reference itself, not a copy, so later edits to the array show
        // through; null is written as is.
        editorInfo.contentMimeTypes = strArr;
    }

    /**
     * Empty body, like m(); calling it has no effect.
     */
    public static void m$1() {
    }

    public static void m$2() {
    }
}
