/*
 * Names a module by numeric id and display name and carries a cId. cId has only a setter, so once
 * set in code it is never read back through this class.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * 模块信息. moduleId: 5/10/30 听力, 15 听说, 66 互动教程, 123/124 在线作答, 7 时文...
 */
public class ModuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int moduleId;
    private String moduleName;
    private String cId;

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }
}
