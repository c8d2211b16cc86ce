/*
 * Public static fields shared across the app. They hold fixed folder names, where picturesFolder
 * is the Pictures subfolder that ImageSaver writes into on Android Q and later. They also hold
 * path, image-name, ad and navigation values that start empty or false.
 */
package com.miritor.animemangacoloringpages;

public class AppConfig {
    public static String fileTag = "versionhd";
    public static String savedImagePath = "";
    public static String savedBitmapPath = "";
    public static String outlinePath = "";
    public static String picturesFolder = ".tpsanimemangacoloringpages";
    public static String drawingFolder = ".coloringbookTemplate";
    public static String galleryFolder = ".coloringbookOutline";
    public static String lastImageName = "";
    public static String lastImageCategory = "";
    public static boolean adsEnabled = false;
    public static String nextScreen = "";
    public static boolean navigationHandled = false;
    public static String galleryName = "";
}
