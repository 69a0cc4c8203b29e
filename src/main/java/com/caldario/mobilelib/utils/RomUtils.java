/*
 * Classifies the device build into one of four int codes: FLYME 0, MIUI 1, EMUI 2 and UNDEFINED 3.
 * getRomType checks system property keys through SystemProperties. Only when reading those
 * properties throws does it fall back to getManufacturerRomType, which matches substrings of the
 * lowercased Build.MANUFACTURER.
 */
package com.caldario.mobilelib.utils;

import android.os.Build;
import android.text.TextUtils;

public class RomUtils {
    private static final int UNDEFINED = 3;
    private static final int FLYME = 0;

    private static final int MIUI = 1;

    private static final int EMUI = 2;

    /**
     * Lowercased once at class load, so the substring checks below ignore case.
     */
    private static final String manufacturer = Build.MANUFACTURER.toLowerCase();

    /**
     * 通过build.prop获取系统的类型
     */
    public static int getRomType() {
        // The key groups are checked in order (EMUI, MIUI, FLYME, then the display id), so a
        // device with keys from two groups gets the first match. The display id must contain
        // "Flyme" with that exact case, and when nothing matches the result stays UNDEFINED, with
        // no manufacturer fallback.
        int deviceSystemType = UNDEFINED;
        try {

            final SystemProperties systemProperties = SystemProperties.getInstance();
            if (systemProperties.containsKey(KEY_EMUI_VERSION_CODE)
                    || systemProperties.containsKey(KEY_EMUI_API_LEVEL)) {
                deviceSystemType = EMUI;
            } else if (systemProperties.containsKey(KEY_MIUI_VERSION_CODE)
                    || systemProperties.containsKey(KEY_MIUI_VERSION_NAME)
                    || systemProperties.containsKey(KEY_MIUI_INTERNAL_STORAGE)) {
                deviceSystemType = MIUI;
            } else if (systemProperties.containsKey(KEY_FLYME_ICON_FLAG)
                    || systemProperties.containsKey(KEY_FLYME_SETUP_FEATURE)
                    || systemProperties.containsKey(KEY_FLYME_PUBLISH_FEATURE)) {
                deviceSystemType = FLYME;
            } else if (systemProperties.containsKey(KEY_DISPLAY)) {
                final String display = systemProperties
                        .getProperty(KEY_DISPLAY);
                if (!TextUtils.isEmpty(display) && display.contains("Flyme")){
                    deviceSystemType = FLYME;
                }
            }
        } catch (Exception e) {
            // Reached only when reading the properties throws, not when no key matches.
            deviceSystemType = getManufacturerRomType();
        }
        return deviceSystemType;
    }

    /**
     * EMUI version
     */
    private static final String KEY_EMUI_VERSION_CODE      = "ro.build.version.emui";
    private static final String KEY_EMUI_API_LEVEL         = "ro.build.hw_emui_api_level";

    /**
     * MIUI version
     */
    private static final String KEY_MIUI_VERSION_CODE      = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_INTERNAL_STORAGE  = "ro.miui.internal.storage";
    private static final String KEY_MIUI_VERSION_NAME      = "ro.miui.ui.version.name";

    /**
     * Flyme version
     */
    private static final String KEY_FLYME_ICON_FLAG        = "persist.sys.use.flyme.icon";
    private static final String KEY_FLYME_SETUP_FEATURE    = "ro.meizu.setupwizard.flyme";
    private static final String KEY_FLYME_PUBLISH_FEATURE  = "ro.flyme.published";
    private static final String KEY_DISPLAY                = "ro.build.display.id";

    /**
     * 通过品牌获取系统的类型
     */
    public static int getManufacturerRomType() {
        int deviceSystemType = UNDEFINED;

        // An empty manufacturer gives UNDEFINED. A non-empty one is matched in the order listed,
        // and any name matching none of the substrings gets MIUI from the last branch.
        if (!TextUtils.isEmpty(manufacturer)) {
            if (manufacturer.contains("huawei")) {
                deviceSystemType = EMUI;
            } else if (manufacturer.contains("xiaomi")) {
                deviceSystemType = MIUI;
            } else if (manufacturer.contains("oppo")) {
                deviceSystemType = MIUI;
            } else if (manufacturer.contains("vivo")) {
                deviceSystemType = UNDEFINED;
            } else if (manufacturer.contains("samsung")) {
                deviceSystemType = UNDEFINED;
            } else if(manufacturer.contains("meizu")){
                deviceSystemType = FLYME;
            }else if( manufacturer.contains("smartisan")){
                deviceSystemType = UNDEFINED;
            }
            else {
                deviceSystemType = MIUI;//其他类型
            }

        }
        return deviceSystemType;
    }
}
