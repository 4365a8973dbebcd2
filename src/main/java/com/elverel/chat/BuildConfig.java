package com.elverel.chat;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.elverel.chat";
    public static final String VERSION_NAME = "1.9";
    public static final int VERSION_CODE = 10;
    public static final String SERVER_URL = "https://app.server.example";

    /** 兜底备用域名，逗号分隔。 */
    public static final String BACKUP_URLS = "https://app.server.example";
}
