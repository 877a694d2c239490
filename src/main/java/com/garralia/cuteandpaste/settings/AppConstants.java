package com.garralia.cuteandpaste.settings;

import android.Manifest;

/**
 * Names, folders and the paths the screens hand to each other. The packs are extracted from
 * assets/&lt;pack&gt;.zip into AppUtils.getStoragePath().
 */
public class AppConstants {
    public static final String PREFS_NAME = "cutpaste_prefs";
    public static final String REWARD_PREFS = "reward_prefs";
    public static final String UNLOCKED_PREFS = "unlocked_prefs";
    /** Items below this position (or id) are free; the others need a rewarded video each day. */
    public static final int FREE_ITEMS = 3;

    public static final String MODE_HEADER = "header";
    public static final String MODE_BOTTOM = "bottom";
    public static final String MENU_HEADER = "header";
    public static final String MENU_BOTTOM = "bottom";
    public static final String ONLINE = "online";

    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Form field that carries the app name to the ad-settings server. */
    public static final String APP_NAME_KEY = "app_name";
    public static int recycleAdCount = 3;

    public static final String APP_FOLDER = "CutPaste";
    public static final String FIRST_PACK = "bg";
    public static final String FIRST_PACK_FILE_A = "backgrounds";
    public static final String FIRST_PACK_FILE_B = "thumbs";
    public static final String SECOND_PACK = "stickers";
    public static final String THIRD_PACK = "textures";
    public static final String FOURTH_PACK = "masks";
    public static final String BACKGROUND_FOLDER = FIRST_PACK + "/" + FIRST_PACK_FILE_A;
    public static final String THUMB_FOLDER = FIRST_PACK + "/" + FIRST_PACK_FILE_B;
    public static final String STICKER_FOLDER = SECOND_PACK;
    public static final String textureSuffix = THIRD_PACK;

    public static final String outputFileName = "output";
    public static final String saveFileName = "texture";
    public static final String EDITED_IMAGE_NAME = "edited";
    public static final String ERASE_SOURCE_NAME = "erase_source";
    public static final String TEMP_IMAGE_NAME = "temp";

    /** The image the final editor opens. */
    public static String IMAGE_PATH = "";
    /** The image the magic-brush and texture tools open. */
    public static String imagePath;
    /** The image the eraser and the art tool open. */
    public static String sourceImagePath;
    /** The image the cut screen reads back from the eraser. */
    public static String ERASED_IMAGE_PATH;
}
