package com.caldario.epaper.modules.epaper.cache;

import com.caldario.epaper.modules.epaper.bean.Module;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of the module lists of opened chapters, kept for the signed-in user. Logout
 * releases it, so the next user starts from nothing.
 */
public class EpaperModuleCache {

    private static EpaperModuleCache instance;

    private final Map<String, List<Module>> modules = new ConcurrentHashMap<String, List<Module>>();

    private EpaperModuleCache() {
    }

    public static synchronized EpaperModuleCache getInstance() {
        if (instance == null) {
            instance = new EpaperModuleCache();
        }
        return instance;
    }

    /**
     * Drops every cached list and the instance itself.
     */
    public void release() {
        modules.clear();
        synchronized (EpaperModuleCache.class) {
            instance = null;
        }
    }
}
