/*
 * Lists VmgResources entries in a ListView with a zoom control. The names come from reflection
 * over the public fields of VmgResources whose names start with "vmg_", and they are handed to a
 * VmgDemoAdapter. The two buttons change the adapter's scale by 10 in either direction and show
 * the new percentage.
 */
package ru.talvovan.app_288000042592;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.adapters.VmgDemoAdapter;

import app.animation.ListStyler;

import app.marks.VmgResources;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {
    private VmgDemoAdapter resourceAdapter;
    private TextView currentValueView;

    /**
     * Uses getFields, so only public fields, inherited ones included, are seen, and in no
     * guaranteed order. Names without the "vmg_" prefix are skipped, and an exception for one
     * field is logged while the loop goes on.
     */
    private ArrayList<String> listVmgResourceNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (Field f : VmgResources.class.getFields()) {
            try {
                String fieldName = f.getName();
                if (fieldName != null && fieldName.startsWith("vmg_")) {
                    names.add(fieldName);
                }
            } catch (Exception e) {
                util.Logger.logException(e);
            }
        }
        return names;
    }

    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle("VMG-ресурсы");
        invalidateActionBar();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vmgDemoBtnInc: {
                // Each press changes the scale by 10. The label then shows scalePercent with no
                // decimals, e.g. 110.0 gives "110%".
                resourceAdapter.adjustScale(10.0f);
                currentValueView.setText(String.format("%.0f%%", resourceAdapter.scalePercent));
                break;
            }
            case R.id.vmgDemoBtnDec: {
                resourceAdapter.adjustScale(-10.0f);
                currentValueView.setText(String.format("%.0f%%", resourceAdapter.scalePercent));
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmg_demo);

        currentValueView = (TextView) findViewById(R.id.vmgDemoCurrValue);
        Button inc = (Button) findViewById(R.id.vmgDemoBtnInc);
        Button dec = (Button) findViewById(R.id.vmgDemoBtnDec);
        inc.setOnClickListener(this);
        dec.setOnClickListener(this);

        final ListView lvMain = (ListView) findViewById(R.id.vmgDemoListView);
        ListStyler.style(lvMain, this, true);
        // The adapter gets the name list once, at creation, so the list is built a single time per
        // activity instance.
        resourceAdapter = new VmgDemoAdapter(this, listVmgResourceNames());
        lvMain.setAdapter(resourceAdapter);
    }
}
