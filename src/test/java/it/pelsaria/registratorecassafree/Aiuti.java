/*
 * Base class for the Robolectric tests. Every subclass runs with Bluetooth switched on and gets
 * static helpers that act like a user. Views are found by their id name through getIdentifier, and
 * clicks are followed by draining the main looper so that posted work has run before the
 * assertions. Toasts and dialogs are read back through Robolectric's shadows, and the shared
 * preferences file "prefs" is the state the tests inspect.
 */
package it.pelsaria.registratorecassafree;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a user's clicks and what the screens show. */
@RunWith(RobolectricTestRunner.class)
public abstract class Aiuti {

    /**
     * Runs before every test of a subclass; a test that needs Bluetooth off switches it off after
     * this.
     */
    @Before
    public void bluetoothAcceso() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    static String stringa(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Home avviaHome() {
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    static View vista(Activity a, String nome) {
        // Resolves an id from its resource name so that tests can write "b_5" or "repA"; an
        // unknown name gives id 0.
        return a.findViewById(a.getResources().getIdentifier(nome, "id", a.getPackageName()));
    }

    static String testo(Activity a, String nome) {
        return ((TextView) vista(a, nome)).getText().toString();
    }

    /** Where a view starts on the screen, left to right. */
    static int x(Activity a, String nome) {
        // getLocationInWindow fills x and y; only x is returned, which lets tests compare the
        // order of the keypad and the department keys.
        int[] posizione = new int[2];
        vista(a, nome).getLocationInWindow(posizione);
        return posizione[0];
    }

    static void premi(Activity a, String... nomi) {
        for (String nome : nomi) vista(a, nome).performClick();
        // A single idle after all the clicks runs whatever they posted to the main thread.
        idle();
    }

    /** Types an amount on the keypad, "12.5" as b_1 b_2 b_dot b_5. */
    static void digita(Activity a, String importo) {
        // Each character is its own premi call, so the looper is drained after every key.
        for (char c : importo.toCharArray()) premi(a, c == '.' ? "b_dot" : "b_" + c);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialogo() {
        // Only the latest dialog is reachable, so a test must read it before another one opens.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String messaggio() {
        return ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString();
    }

    static void clicDialogo(int bottone) {
        dialogo().getButton(bottone).performClick();
        idle();
    }

    /** The EditText that a dialog holds as its own view. */
    static EditText campo(Dialog d) {
        return cercaCampo(d.getWindow().getDecorView());
    }

    private static EditText cercaCampo(View v) {
        // Depth-first search of the view tree: the first EditText found is returned, and null
        // comes back when there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = cercaCampo(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** A 32-column receipt line: label, spaces, amount. */
    static String riga(String voce, String importo) {
        StringBuilder s = new StringBuilder(voce);
        while (s.length() + importo.length() < 32) s.append(' ');
        return s + importo;
    }
}
