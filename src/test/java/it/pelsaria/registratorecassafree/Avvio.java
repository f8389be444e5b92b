/*
 * Launches whichever activity the manifest marks as launcher, resolving it through the package
 * manager as Android would. It then prints the Home screen's display, the selected department page
 * and the text of the six department keys. It asserts nothing, so it fails only if a lookup or a
 * cast does.
 */
package it.pelsaria.registratorecassafree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of the README (not a test): launches the launcher activity as Android would
 * and prints what the Home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Avvio {

    @Test
    public void avvia() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher match; with none, get(0) throws and the run stops.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        // Builds the resolved class with the same intent through the full setup lifecycle, as a
        // launch from the launcher would.
        Activity home = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

        System.out.println("== " + launcher.activityInfo.name);
        System.out.println("Display: " + ((TextView) home.findViewById(R.id.display)).getText());
        System.out.println("Pagina:  " + ((Spinner) home.findViewById(R.id.spinnerReparti)).getSelectedItem());
        for (char c = 'A'; c <= 'F'; c++) {
            // Keys repA to repF are found by name, and labels on several lines are joined with " |
            // " so each key prints on one line.
            int id = home.getResources().getIdentifier("rep" + c, "id", home.getPackageName());
            System.out.println("rep" + c + ":    " + ((Button) home.findViewById(id)).getText().toString().replace("\n", " | "));
        }
    }
}
