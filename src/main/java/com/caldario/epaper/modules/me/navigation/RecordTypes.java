/*
 * String constants naming the kinds of record data: checkin, work, record and top.
 */
package com.caldario.epaper.modules.me.navigation;

/**
 * 记录数据类型
 */
public class RecordTypes {
    public static String TYPE_CHECKIN = "checkin";
    public static String TYPE_WORK = "work";
    public static String TYPE_RECORD = "record";
    public static String TYPE_TOP = "top";
}
