/*
 * Returns a random UUID as 32 hex characters with the hyphens removed.
 */
package com.evrovan.zhongyibang.utils;

import java.util.UUID;

public class UUIDUtil {
    /**
     * @description 生成uuid
     */
    public static String getUUID() {
        String uuid = UUID.randomUUID().toString();
        StringBuffer sb = new StringBuffer();
        // The standard 36-character form has hyphens at indices 8, 13, 18 and 23. These loops copy
        // 0–7, 9–12, 14–17, 19–22 and 24–35, skipping each hyphen.
        for (int i = 0; i < 8; i++) {
            sb.append(uuid.charAt(i));
        }
        for (int i = 9; i < 13; i++) {
            sb.append(uuid.charAt(i));
        }
        for (int i = 14; i < 18; i++) {
            sb.append(uuid.charAt(i));
        }
        for (int i = 19; i < 23; i++) {
            sb.append(uuid.charAt(i));
        }
        for (int i = 24, len = uuid.length(); i < len; i++) {
            sb.append(uuid.charAt(i));
        }

        return sb.toString();
    }

    /**
     * Prints 100 sample ids to check their format by eye.
     */
    public static void main(String args[]) {
        for (int i = 0; i < 100; i++) {
            System.out.println(getUUID());
        }
    }
}
