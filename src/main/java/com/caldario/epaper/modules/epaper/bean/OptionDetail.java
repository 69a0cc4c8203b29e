package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Text (body, may hold HTML) and attachments of a stem or an option.
 */
public class OptionDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private String body;
    private List<Attachments> attachments;

    public String getBody() {
        return body;
    }

    public List<Attachments> getAttachments() {
        return attachments;
    }
}
