/*
 * Public-field holder whose nested Params carries the comment, resource name and type, version
 * ids, module, cId and package url. Both classes are Serializable, so the whole object can travel
 * as one value.
 */
package com.caldario.epaper.modules.me.bean;

import java.io.Serializable;

/**
 * H5 学习记录页 JumpToOldRead 事件的 JSON：params 是打开原来跟读作答所需的字段。
 */
public class OldReadRecordBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public Params params;

    public static class Params implements Serializable {
        private static final long serialVersionUID = 1L;

        public String comment;
        public String resourceName;
        public String resourceType;
        public String versionId;
        public String parentVersionId;
        public int moduleId;
        public String cId;
        public String doWorkPackageUrl;
    }
}
