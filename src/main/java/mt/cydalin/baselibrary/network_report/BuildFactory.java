/*
 * Caches one Retrofit service per interface and base URL inside a singleton. create() keys the
 * cache by canonical class name plus base URL, lowercased, so URLs differing only in letter case
 * share a service; a miss builds through RetrofitManager and stores the result.
 */
package mt.cydalin.baselibrary.network_report;

import java.util.HashMap;

public class BuildFactory {
    private HashMap<String, Object> retrofits = new HashMap<>();

    private static class StaticSingletonHolder {
        private static final BuildFactory INSTANCE = new BuildFactory();
    }

    public static BuildFactory getInstance() {
        return BuildFactory.StaticSingletonHolder.INSTANCE;
    }

    public <T> T create(Class<T> serviceClass, String baseUrl) {
        String cacheKey = serviceClass.getCanonicalName() + "_" + baseUrl;
        T service;
        if (!retrofits.containsKey(cacheKey.toLowerCase())) {
            service = RetrofitManager.getInstance().getBuilder(baseUrl).build().create(serviceClass);
            retrofits.put(cacheKey.toLowerCase(), service);
        } else {
            service = (T) retrofits.get(cacheKey.toLowerCase());
        }
        return service;
    }
}
