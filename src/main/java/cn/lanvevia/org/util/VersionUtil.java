package cn.lanvevia.org.util;

public class VersionUtil {
    public static final String REGEX_MAIN_VERSION = "(\\d+\\.)*\\d+";

    /**
     * 如果 newVersion > mainVersion 则返回 true  仅适用于 xx.xx.xx.xx...这样的版本格式 主要用于比较版本大小
     *
     * @param mainVersion 主要的版本
     * @param newVersion  新的版本
     * @return 如果 newVersion > mainVersion 则返回 true
     */
    public static boolean hasNewVersion(String mainVersion, String newVersion) {
        boolean f = false;
        // The do-while(false) lets each check break out to the single return.
        do {
            if (mainVersion == null || newVersion == null) break;
            if (!mainVersion.matches(REGEX_MAIN_VERSION) || !newVersion.matches(REGEX_MAIN_VERSION)) break;
            String[] tmp1 = mainVersion.split("\\.");
            String[] tmp2 = newVersion.split("\\.");
            int tmp1Length = tmp1.length;
            int tmp2Length = tmp2.length;
            int len = tmp1Length > tmp2Length ? tmp1Length : tmp2Length;
            for (int i = 0; i < len; i++) {
                // Long parsing avoids int overflow on long parts; parts with more than 18 digits
                // can still throw. A part that one version lacks counts as 0, so 1.4 < 1.4.1 = 1.4.1.0.
                long m = i < tmp1Length ? Long.valueOf(tmp1[i]) : 0;
                long n = i < tmp2Length ? Long.valueOf(tmp2[i]) : 0;
                if (n == m) continue;
                if (n > m) {
                    f = true;
                }
                break;
            }
        } while (false);

        return f;
    }
}
