package com.garnovan.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnovan.core.app.AIApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved by preferences
 *
 */
public class SPUtils {
    // Set the file name
    private static final String CONFIG = "config";

    /**
     * @param name 文件名
     * @return SharedPreferences
     */
    private static SharedPreferences getSharedPreference(String name) {
        // Every call fetches the private preferences file by name from the application instance.
        return AIApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * @param key   键
     * @param value 值
     */
    public static void putString(String key, String value) {
        // apply updates the value in memory at once and writes it to disk in the background.
        getSharedPreference(CONFIG).edit().putString(key, value).apply();
    }

    /**
     * @param key          键
     * @param defaultValue 默认值
     * @return 获取值
     */
    public static String getString(String key, String defaultValue) {
        return getSharedPreference(CONFIG).getString(key, defaultValue);
    }
    public static void putBoolean(String key, Boolean value) {
        getSharedPreference(CONFIG).edit().putBoolean(key, value).apply();
    }

    /**
     * @param key          键
     * @param defaultValue 默认值
     * @return 获取值
     */
    public static boolean getBoolean(String key, Boolean defaultValue) {
        return getSharedPreference(CONFIG).getBoolean(key, defaultValue);
    }

    /**
     * @param key   键
     * @param value 值
     */
    public static void putInt(String key, int value) {
        getSharedPreference(CONFIG).edit().putInt(key, value).apply();
    }

    /**
     * @param key          键
     * @param defaultValue 默认值
     * @return 获取值
     */
    public static int getInt(String key, int defaultValue) {
        return getSharedPreference(CONFIG).getInt(key, defaultValue);
    }

    /**
     * @param name  文件名
     * @param key   键
     * @param value 值
     */
    public static void putFloat(String name, String key, float value) {
        // This writes to the file given by name, while getFloat reads only from CONFIG.
        getSharedPreference(name).edit().putFloat(key, value).apply();
    }

    /**
     * @param key          键
     * @param defaultValue 默认值
     * @return 获取值
     */
    public static float getFloat(String key, Float defaultValue) {
        return getSharedPreference(CONFIG).getFloat(key, defaultValue);
    }

    /**
     * @param key   键
     * @param value 值
     */
    public static void putLong(String key, long value) {
        getSharedPreference(CONFIG).edit().putLong(key, value).apply();
    }

    /**
     * @param key          键
     * @param defaultValue 默认值
     * @return 获取值
     */
    public static long getLong(String key, long defaultValue) {
        return getSharedPreference(CONFIG).getLong(key, defaultValue);
    }

    /**
     * 获取指定key的list<String>数据，序列化方式见putStrListValue
     *
     * @param key 键
     * @return 获取保存的数据
     */
    public static List<String> getStrListValue(String key) {
        // A list stored under key "k" with two items uses "ksize" = 2, "k0" and "k1". A missing
        // size gives an empty list, and a missing item is read as null.
        List<String> strList = new ArrayList<>();
        int size = getInt(key + "size", 0);
        for (int i = 0; i < size; i++) { //遍历读取
            String itemKey = key + i;
            strList.add(getString(itemKey, null));
        }
        return strList;
    }

    /**
     * 存放list<String>数据，（仿Sp的getStringSet，putStringSet），
     * 分别两步（其实是分别字符串存多份）来实现数组的存取
     * 1.存取数组的大小：将数组大小作为int型存取，key为传入的key+"size"
     * 2.存取数组的对象: 根据数组大小for循环，分别将对象作string型存取，key为传入的key+i
     *
     * @param key     键
     * @param strList 被保存的数据
     */
    public static void putStrListValue(String key, List<String> strList) {
        // A null list leaves the stored data untouched, while an empty list stores a size of 0.
        if (null == strList) {
            return;
        }
        //保存之前先清理已经存在的数据，保证数据的唯一性
        removeStrList(key);
        // Old entries are removed first so that leftovers from a longer list do not stay behind.
        // For example, if three items are replaced by one, "k1" and "k2" are deleted.
        int size = strList.size();
        putInt(key + "size", size); //存储数组大小
        for (int i = 0; i < size; i++) { //遍历存储
            putString(key + i, strList.get(i));
        }
    }

    /**
     * 清理保存的数据
     *
     * @param key 键
     */
    public static void removeStrList(String key) {
        int size = getInt(key + "size", 0); //读取数组大小
        // A size of 0, or no stored size, means there is nothing to remove.
        if (0 == size) {
            return;
        }
        remove(key + "size"); //移除保存的大小
        for (int i = 0; i < size; i++) { //遍历移除
            remove(key + i);
        }
    }

    /**
     * 移除某个key值已经对应的值
     *
     * @param key 键
     */
    public static void remove(String key) {
        getSharedPreference(CONFIG).edit().remove(key).apply();
    }

    /**
     * 清除所有数据
     */
    public static void removeAll() {
        // Clears only the CONFIG file, not files written through putFloat under another name.
        getSharedPreference(CONFIG).edit().clear().apply();
    }

}
