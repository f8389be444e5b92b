/*
 * Shows the info screen: a toolbar with an up arrow and a single text made of the app name, the
 * installed version name, a blank line and the descriptive string.
 */
package it.pelsaria.registratorecassafree;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

/**
 * Info screen: the app's name, its version and what it does.
 */
public class Info extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String versione = "";
        try {
            // If the package lookup fails, the version stays empty and the text shows the name
            // followed by a space.
            versione = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView testoInfo = findViewById(R.id.testo_info);
        testoInfo.setText(getResources().getString(R.string.app_name) + " " + versione + "\n\n" + getResources().getString(R.string.info_testo));
    }
}
