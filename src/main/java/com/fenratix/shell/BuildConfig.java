package com.fenratix.shell;

/**
 * Compile-time facts generated from Gradle.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenratix.overtimepay.test";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "payroll";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
    // This flavor only navigates to /employee-payroll.
    public static final boolean PAYROLL_ONLY = true;
}
