package com.ixdelin.mobile.module.common.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdelin.mobile.module.common.models.Module;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The host app's form modules, listed in assets/modules.json.
 */
public class ModuleHelper {

    /**
     * The modules of the data file; an empty list when it cannot be read.
     */
    public static List<Module> getModules(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("modules.json"), "UTF-8")) {
            List<Module> modules = new Gson().fromJson(reader, new TypeToken<List<Module>>() {
            }.getType());
            return modules != null ? modules : new ArrayList<Module>();
        } catch (Exception e) {
            ToastUtils.log("read modules.json failed");
            return new ArrayList<>();
        }
    }
}
