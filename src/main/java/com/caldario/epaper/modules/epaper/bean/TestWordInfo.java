package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * An item of a hearing resource JSON and its audio files.
 */
public class TestWordInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<TestWordDetail> attachments;

    public List<TestWordDetail> getAttachments() {
        return attachments;
    }
}
