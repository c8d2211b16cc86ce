package com.miritor.animemangacoloringpages;

/**
 * Process-wide mutable settings in static fields. They reset whenever the process restarts.
 */
public class AppConfig {
    public static String databaseVersion = "versionhd";
    public static String userImagePath = "";
    public static String coloringTemplatePath = "";
    public static String outlinePath = "";
    /**
     * ImageSaver uses this as the folder name under Pictures.
     */
    public static String packageSuffix = ".tpsanimemangacoloringpages";
    public static String templateSuffix = ".coloringbookTemplate";
    public static String outlineSuffix = ".coloringbookOutline";
    public static String lastImageName = "";
    public static String lastImageCategory = "";
    public static boolean adsEnabled = false;
}
