// Stand-in for the host app's form-set screen (not part of this module): shows the module it was given.
package com.ixdelin.mobile.module.formset;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Module;

public class FormSetFullActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Module module = (Module) getIntent().getSerializableExtra("module");
        TextView textView = new TextView(this);
        textView.setText(module == null ? "no module" : module.getModule());
        setContentView(textView);
    }
}
