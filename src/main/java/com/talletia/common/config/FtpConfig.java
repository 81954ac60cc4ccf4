/*
 * Holds the connection settings of one named server as plain mutable fields with getters and
 * setters, and makes no checks of its own. The tests register one instance per server name with
 * FtpConfigManage and get back the same object, so a setter called after registering still takes
 * effect.
 */
package com.talletia.common.config;

/**
 * 一个ftp服务器实例的配置信息
 */
public class FtpConfig {
    /**
     * ftp服务器实例名称
     */
    private String srvName;
    /**
     * 服务器类型：1 sftp，0 ftp
     */
    private int srvType;
    /**
     * ftp模式：0 主动，1 被动
     */
    private int ftpMode;
    /**
     * 服务器地址
     */
    private String ipAddress;
    /**
     * 服务器端口
     */
    private Integer port;
    /**
     * 用户名
     */
    private String username;
    /**
     * 密码
     */
    private String password;

    public String getSrvName() {
        return srvName;
    }

    public void setSrvName(String srvName) {
        this.srvName = srvName;
    }

    public int getSrvType() {
        return srvType;
    }

    public void setSrvType(int srvType) {
        this.srvType = srvType;
    }

    /**
     * Defaults to 0, which the field comment calls active mode, until it is set; srvType likewise
     * defaults to 0, which it calls plain FTP.
     */
    public int getFtpMode() {
        return ftpMode;
    }

    public void setFtpMode(int ftpMode) {
        this.ftpMode = ftpMode;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Boxed, so it stays null until set, unlike the int codes.
     */
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return "FtpConfig{srvName=" + srvName + ", srvType=" + srvType + ", ftpMode=" + ftpMode
                + ", ipAddress=" + ipAddress + ", port=" + port + ", username=" + username
                + ", password=" + password + "}";
    }
}
