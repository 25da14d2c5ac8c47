// Stand-in for Google Analytics v3 StandardExceptionParser: a short exception description for exception hits.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

/**
 * Describes an exception as "ExceptionClass (@Class:method:line) {threadName}", from the
 * throwable's first stack element. The package list is accepted but not used.
 */
public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StringBuilder description = new StringBuilder();
        description.append(t == null ? "Unknown" : t.getClass().getSimpleName());
        StackTraceElement[] stack = t == null ? null : t.getStackTrace();
        if (stack != null && stack.length > 0) {
            StackTraceElement element = stack[0];
            String className = element.getClassName();
            description.append(" (@")
                    .append(className.substring(className.lastIndexOf('.') + 1))
                    .append(':').append(element.getMethodName())
                    .append(':').append(element.getLineNumber())
                    .append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }
}
