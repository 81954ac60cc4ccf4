/*
 * Tests the static FtpConfigManage registry. Adding keeps the same object under its srvName, a
 * second add with that name replaces it, unknown names give null, removing one entry leaves the
 * others, and a null config or an empty name is refused.
 */
package com.talletia.common.config;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FtpConfigManageTest {

    private static FtpConfig config(String srvName) {
        FtpConfig config = new FtpConfig();
        config.setSrvName(srvName);
        return config;
    }

    @Test
    void addReplaceLookUpRemoveAndListAll() {
        FtpConfig first = config("manage-a");
        FtpConfig replacement = config("manage-a");
        FtpConfig other = config("manage-b");
        FtpConfigManage.addMap(first);
        FtpConfigManage.addMap(other);
        assertSame(first, FtpConfigManage.getFtpProperties("manage-a"));
        FtpConfigManage.addMap(replacement);
        assertSame(replacement, FtpConfigManage.getFtpProperties("manage-a"));
        assertSame(other, FtpConfigManage.getAllProperties().get("manage-b"));
        assertNull(FtpConfigManage.getFtpProperties("manage-unknown"));
        FtpConfigManage.removeFtpProperties("manage-a");
        assertNull(FtpConfigManage.getFtpProperties("manage-a"));
        assertSame(other, FtpConfigManage.getFtpProperties("manage-b"));
    }

    @Test
    void refusesNullConfigAndEmptyName() {
        assertThrows(NullPointerException.class, () -> FtpConfigManage.addMap(null));
        // Only the name is set here, so the empty name alone causes the refusal.
        assertThrows(IllegalArgumentException.class, () -> FtpConfigManage.addMap(config("")));
    }
}
