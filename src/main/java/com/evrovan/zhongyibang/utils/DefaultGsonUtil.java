/*
 * Reads typed values from a Gson JsonObject by key and falls back to the caller's default when the
 * lookup or conversion throws. Each method overwrites its default parameter inside a try block, so
 * a null object, a missing key (get returns null, then the call throws) or a value of the wrong
 * type all return the default unchanged.
 */
package com.evrovan.zhongyibang.utils;

import com.google.gson.JsonObject;

public class DefaultGsonUtil {
    /**
     * 根据key从JsonObject对象获取String,获取异常返回默认值
     * 
     * @param defaultV 默认值
     */
    public static String getAsString(JsonObject obj, String key, String defaultV) {
        try {
            defaultV = obj.get(key).getAsString();
        } catch (Throwable e) {
        }
        return defaultV;
    }

    /**
     * 根据key从JsonObject对象获取int,获取异常返回默认值
     * 
     * @param defaultV 默认值
     */
    public static int getAsInt(JsonObject obj, String key, int defaultV) {
        try {
            // Catching Throwable also covers values that cannot be converted; for example
            // {"n":"x"} with default 0 returns 0 because getAsInt throws.
            defaultV = obj.get(key).getAsInt();
        } catch (Throwable e) {
        }
        return defaultV;
    }

    /**
     * 根据key从JsonObject对象获取JSONObject,获取异常返回默认值
     * 
     * @param defaultV 默认值
     */
    public static JsonObject getAsJsonObject(JsonObject obj, String key, JsonObject defaultV) {
        try {
            defaultV = obj.get(key).getAsJsonObject();
        } catch (Throwable e) {
        }
        return defaultV;
    }
}
