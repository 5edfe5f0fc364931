/*
 * Stand-in for the NativeScript runtime, the JavaScript engine host that binds the generated
 * classes to their JavaScript side in the app. It runs no JavaScript: initInstance binds an
 * instance, and callJSMethod logs each forwarded call, under the tag "JS", as the class, the JS
 * method's name and the arguments in order, then returns null.
 */
package com.tns;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Runtime {
    public static final String TAG = "JS";
    private static final Set<Object> bound = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<Object, Boolean>()));

    private Runtime() {}

    public static void initInstance(Object instance) {
        bound.add(instance);
    }

    public static Object callJSMethod(Object instance, String methodName, Class<?> returnType, Object[] args) {
        if (!bound.contains(instance)) {
            throw new IllegalStateException("No JavaScript instance is bound to " + instance.getClass().getName());
        }
        Log.i(TAG, instance.getClass().getSimpleName() + "." + methodName + Arrays.toString(args));
        return null;
    }
}
