/*
 * Serializable bean carrying a single video_unique string, read through its one getter.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * 书本介绍视频.
 */
public class Video implements Serializable {
    private static final long serialVersionUID = 1L;

    private String video_unique;

    public String getVideo_unique() {
        return video_unique;
    }
}
