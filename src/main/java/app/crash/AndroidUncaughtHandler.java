/*
 * Passes exceptions that reach this coroutine exception handler to the platform's
 * uncaught-exception pre-handler, but only on API levels 26 and 27. The pre-handler getter on
 * Thread is looked up once by reflection and cached in _preHandler, where the object itself means
 * "not yet looked up". handleException calls the cached getter and gives the exception to whatever
 * handler it returns.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import lombok.SneakyThrows;

public final class AndroidUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // holds this until the lookup has run, afterwards the found method or null
    private volatile Object _preHandler = this;

    public AndroidUncaughtHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    private final Method findPreHandler() {
        Method ret = null;
        Object tmp = this._preHandler;
        // Any value other than the object itself is a finished lookup, so a cached null is
        // returned too and a failed lookup is not retried.
        if (tmp != this) {
            return (Method) tmp;
        }
        try {
            Method getUncaughtExceptionPreHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Only a public static getter is accepted, since it is later invoked with a null
            // receiver.
            if (Modifier.isPublic(getUncaughtExceptionPreHandler.getModifiers()) && Modifier.isStatic(getUncaughtExceptionPreHandler.getModifiers())) {
                ret = getUncaughtExceptionPreHandler;
            }
        } catch (Throwable th) {
        }
        this._preHandler = ret;
        return ret;
    }

    @Override
    @SneakyThrows
    public void handleException(CoroutineContext context, Throwable exception) {
        int sdk = Build.VERSION.SDK_INT;
        // the pre-handler is only consulted on API 26 and 27
        if (26 <= sdk && sdk < 28) {
            Method preHandler = findPreHandler();
            Object obj = preHandler != null ? preHandler.invoke(null, new Object[0]) : null;
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = obj instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) obj : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
