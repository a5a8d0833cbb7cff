package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

/**
 * A form module of the host app (assets/modules.json), handed to the form-set activity.
 */
public class Module implements Serializable {

    private String module;
    private String name;

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }
}
