/*
 * Keeps one static registry of FtpConfig objects keyed by their srvName, shared by the whole class
 * loader, so callers register, look up, remove or list configurations without creating an
 * instance. Every method works on the same HashMap, and each prints to standard output while
 * mPrintConsoleLog is true.
 */
package com.talletia.common.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 管理多个ftp服务器的配置信息，按实例名称增删查
 */
public class FtpConfigManage implements Serializable {
    private static final long serialVersionUID = -5911399673168726359L;

    /**
     * Keyed by srvName; adding a config whose name is already present replaces the earlier one,
     * because put overwrites.
     */
    private static Map<String, FtpConfig> mConfigs = new HashMap<>();
    /**
     * 默认打印日志信息
     */
    public static boolean mPrintConsoleLog = true;

    /**
     * 加入新的配置对象
     *
     * @param info 配置对象
     */
    public static void addMap(FtpConfig info) {
        if (info == null) {
            throw new NullPointerException("FtpProperties can't be null");
        }
        // Rejects both null and empty names, so the empty string never becomes a key through
        // addMap.
        if (info.getSrvName() == null || info.getSrvName().isEmpty()) {
            throw new IllegalArgumentException("srvName can't be null");
        }
        mConfigs.put(info.getSrvName(), info);
        if (mPrintConsoleLog) {
            System.out.println("添加了一个ftp实例的参数");
            System.out.println(info.toString());
        }
    }

    /**
     * 通过名称，获取实例对象
     *
     * @param srvName ftp服务器实例名称
     * @return ftp服务器实例对象
     */
    public static FtpConfig getFtpProperties(String srvName) {
        if (mPrintConsoleLog) {
            System.out.println(String.format("根据%s获取FTP配置实例", srvName));
        }
        // Returns null when no config is registered under srvName.
        return mConfigs.get(srvName);
    }

    /**
     * 通过名称，移除实例对象
     *
     * @param srvName ftp服务器实例名称
     */
    public static void removeFtpProperties(String srvName) {
        if (mPrintConsoleLog) {
            System.out.println(String.format("根据%s移除FTP配置实例", srvName));
        }
        // Removing a name that is not registered leaves the map unchanged.
        mConfigs.remove(srvName);
    }

    /**
     * 获取所有的ftp实例对象
     *
     * @return 以实例名称为键的所有ftp配置
     */
    public static Map<String, FtpConfig> getAllProperties() {
        if (mPrintConsoleLog) {
            Iterator<Map.Entry<String, FtpConfig>> iterator = mConfigs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, FtpConfig> entry = iterator.next();
                FtpConfig config = entry.getValue();
                if (config != null) {
                    System.out.println(config.toString());
                }
            }
        }
        // Returns the live map itself, so changes made through it affect every later lookup.
        return mConfigs;
    }

}
