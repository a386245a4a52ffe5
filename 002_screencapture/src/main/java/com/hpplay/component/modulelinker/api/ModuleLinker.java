package com.hpplay.component.modulelinker.api;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry through which modules call each other's methods by id, without naming each other's classes.
 */
public class ModuleLinker {
    private static final ModuleLinker INSTANCE = new ModuleLinker();
    private final Map<String, Method> methods = new ConcurrentHashMap<>();
    private volatile Context context;

    public interface Method {
        Object call(Object... args);
    }

    public static ModuleLinker getInstance() {
        return INSTANCE;
    }

    /**
     * A module offers a method under an id; the context is handed to the callers' getContext().
     */
    public void register(Context context, String methodId, Method method) {
        this.context = context;
        methods.put(methodId, method);
    }

    public Context getContext() {
        return context;
    }

    /**
     * What the method registered under methodId returns, or null when nothing is registered under it.
     */
    public Object callMethod(String methodId, Object... args) {
        Method method = methods.get(methodId);
        return method == null ? null : method.call(args);
    }
}
