package com.caldario.epaper.modules.scan.event;

/**
 * 事件总线消息：关闭扫描界面。
 */
public class FinishEvent {
}
