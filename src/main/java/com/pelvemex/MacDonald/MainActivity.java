package com.pelvemex.MacDonald;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sections of R.array.activity_000_classes by their manifest labels and
 * opens the chosen one.
 */
public class MainActivity extends AndromoActivity {

    private ComponentName[] sections;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] classNames = getParentClassNamesArray();
        sections = new ComponentName[classNames.length];
        CharSequence[] titles = new CharSequence[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            sections[i] = new ComponentName(this, getPackageName() + "." + classNames[i]);
            try {
                titles[i] = packageManager.getActivityInfo(sections[i], 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // A name the manifest does not declare is shown as it is written.
                titles[i] = classNames[i];
            }
        }

        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent().setComponent(sections[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main_activity);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The launcher is the top of the app.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
