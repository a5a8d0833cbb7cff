package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

/**
 * A form module of the host app (assets/modules.json), handed to the form-set activity.
 */
public class Module implements Serializable {

    private String module;

    public String getModule() {
        return module;
    }
}
