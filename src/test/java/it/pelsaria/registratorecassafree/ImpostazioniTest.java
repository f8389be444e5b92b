/*
 * Tests the settings screen, and how Home reacts to it, through Robolectric. Fields are filled by
 * id name, the spinner picks which six departments the A–F fields edit, and saving through the
 * menu writes the shared preferences and finishes the screen. Further tests cover price input
 * filtering and the reset that keeps names and settings. Others cover the totals report that Home
 * prints on its next start, password changes, and leaving with or without unsaved changes.
 */
package it.pelsaria.registratorecassafree;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImpostazioniTest extends Aiuti {

    /**
     * Builds a new settings activity through its whole setup lifecycle; each call gives a separate
     * instance.
     */
    private static Impostazioni avviaImpostazioni() {
        return Robolectric.buildActivity(Impostazioni.class).setup().get();
    }

    private static void pagina(Impostazioni impostazioni, int pagina) {
        ((Spinner) impostazioni.findViewById(R.id.spinnerReparti)).setSelection(pagina);
        // Idling after the selection lets the fields be refilled for the new page before the test
        // reads them.
        idle();
    }

    private static void scrivi(Impostazioni impostazioni, String nome, String testo) {
        ((EditText) vista(impostazioni, nome)).setText(testo);
    }

    @Test
    public void salvaEHomeMostraLeNuoveImpostazioni() {
        // Home is started and paused first, so that resuming it after the save shows how it reacts
        // to changed settings.
        ActivityController<Home> controllerHome = Robolectric.buildActivity(Home.class).setup();
        controllerHome.pause();

        Impostazioni impostazioni = avviaImpostazioni();
        // The trailing space and the symbol check the conversions on save: "Bar Sport " is stored
        // trimmed and "€" as "EUR".
        scrivi(impostazioni, "intestazione", "Bar Sport ");
        scrivi(impostazioni, "valuta", "€");
        scrivi(impostazioni, "testoFineScontrino", "Grazie");
        ((Switch) impostazioni.findViewById(R.id.layoutInvertito)).setChecked(true);
        pagina(impostazioni, 2);
        assertEquals("Rep 14:", testo(impostazioni, "titoloRepB"));
        // Page 2 puts department 14 on key B, and its price field is shown only while the
        // quick-key switch is on.
        assertEquals(View.GONE, vista(impostazioni, "containerPrezzoB").getVisibility());
        scrivi(impostazioni, "nomeRepB", "Pane");
        ((Switch) vista(impostazioni, "tastoRapidoB")).setChecked(true);
        assertEquals(View.VISIBLE, vista(impostazioni, "containerPrezzoB").getVisibility());
        // A comma is accepted as the decimal separator and saved as 1.5.
        scrivi(impostazioni, "prezzoB", "1,5");
        shadowOf(impostazioni).clickMenuItem(R.id.salva_impostazioni);

        assertTrue(impostazioni.isFinishing());
        assertEquals("Bar Sport", prefs().getString("intestazione", null));
        assertEquals("EUR", prefs().getString("valuta", null));
        assertEquals("Grazie", prefs().getString("testoFineScontrino", null));
        assertEquals("Pane", prefs().getString("nomeRep14", null));
        assertTrue(prefs().getBoolean("tastoRapido14", false));
        assertEquals(1.5f, prefs().getFloat("prezzo14", 0), 0);
        // Departments left untouched are saved with an empty name rather than left missing.
        assertEquals("", prefs().getString("nomeRep02", null));

        Home home = controllerHome.resume().get();
        // On resume Home finishes and starts itself again; building Home from that intent shows
        // the new label, currency and inverted layout.
        assertTrue(home.isFinishing());
        Intent ricarica = shadowOf(home).getNextStartedActivity();
        home = Robolectric.buildActivity(Home.class, ricarica).setup().get();
        ((Spinner) home.findViewById(R.id.spinnerReparti)).setSelection(2);
        idle();
        assertEquals("Pane\nEUR 1.50", testo(home, "repB"));
        assertTrue(x(home, "b_0") < x(home, "repA"));
    }

    @Test
    public void prezzoAccettaLaVirgolaEDueDecimali() {
        prefs().edit().putBoolean("tastoRapido01", true).commit();
        Impostazioni impostazioni = avviaImpostazioni();
        // Input is filtered while typing: "12,345" becomes "12.34" with the third decimal dropped,
        // and "1.2.3" leaves the field empty.
        scrivi(impostazioni, "prezzoA", "12,345");
        assertEquals("12.34", testo(impostazioni, "prezzoA"));
        scrivi(impostazioni, "prezzoB", "1.2.3");
        assertEquals("", testo(impostazioni, "prezzoB"));
        shadowOf(impostazioni).clickMenuItem(R.id.salva_impostazioni);
        // An empty price is saved as 0.
        assertEquals(12.34f, prefs().getFloat("prezzo01", 0), 0);
        assertEquals(0f, prefs().getFloat("prezzo02", -1), 0);
    }

    @Test
    public void azzeramentoCancellaSoloTotaliEContatori() {
        // Totals and counters are mixed with a name and the currency to show that the reset clears
        // only the first two.
        prefs().edit().putFloat("generale_rep05", 9f).putInt("battuteGenerale_rep05", 3).putFloat("rep05", 2f)
                .putInt("numeroScontrini", 4).putString("nomeRep05", "Pane").putString("valuta", "EUR").commit();
        Impostazioni impostazioni = avviaImpostazioni();
        shadowOf(impostazioni).clickMenuItem(R.id.azzeramento);
        clicDialogo(DialogInterface.BUTTON_POSITIVE);

        assertEquals(stringa(R.string.azzeramento_effettuato), toast());
        assertEquals(0f, prefs().getFloat("generale_rep05", -1), 0);
        assertEquals(0, prefs().getInt("battuteGenerale_rep05", -1));
        assertEquals(0f, prefs().getFloat("rep05", -1), 0);
        assertEquals(0, prefs().getInt("numeroScontrini", -1));
        assertEquals("Pane", prefs().getString("nomeRep05", null));
        assertEquals("EUR", prefs().getString("valuta", null));
    }

    @Test
    public void stampaTotaliSuHome() {
        prefs().edit().putFloat("generale_rep03", 7.5f).putInt("battuteGenerale_rep03", 3).commit();
        Impostazioni impostazioni = avviaImpostazioni();
        // The menu item only records the request and closes; Home prints the general report on its
        // next start and clears stampaTotali.
        shadowOf(impostazioni).clickMenuItem(R.id.stampa_totali);
        assertTrue(impostazioni.isFinishing());

        avviaHome();
        String rapporto = messaggio();
        // The report gives the count, then a 32-column line with the department total, then the
        // grand total.
        assertTrue(rapporto.contains("\n3 x\n" + riga("Rep 03", "7.50") + "\n"));
        assertTrue(rapporto.contains(riga("TOTALE", "7.50")));
        assertFalse(prefs().getBoolean("stampaTotali", true));
    }

    @Test
    public void stampaTotaliRifiutataConScontrinoAperto() {
        // With rep01 still open the report is refused with an error toast, and the request is
        // cleared anyway.
        prefs().edit().putFloat("rep01", 2f).putBoolean("stampaTotali", true).commit();
        avviaHome();
        assertEquals(stringa(R.string.errore_scontrino_in_corso), toast());
        assertFalse(prefs().getBoolean("stampaTotali", true));
    }

    @Test
    public void cambiaPassword() {
        prefs().edit().putString("password", "vecchia").commit();
        Impostazioni impostazioni = avviaImpostazioni();
        // Rejected inputs are too short, contain a hyphen, or are eleven letters long; each leaves
        // the old password in place, while "ab1" is accepted.
        for (String rifiutata : new String[]{"ab", "a-b1", "abcdefghijk"}) {
            shadowOf(impostazioni).clickMenuItem(R.id.cambia_password);
            campo(dialogo()).setText(rifiutata);
            clicDialogo(DialogInterface.BUTTON_POSITIVE);
            assertEquals(stringa(R.string.errore_formato_password), toast());
            assertEquals("vecchia", prefs().getString("password", null));
        }
        shadowOf(impostazioni).clickMenuItem(R.id.cambia_password);
        campo(dialogo()).setText("ab1");
        clicDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals(stringa(R.string.password_salvata), toast());
        assertEquals("ab1", prefs().getString("password", null));
    }

    @Test
    public void indietroConModificheChiede() {
        Impostazioni impostazioni = avviaImpostazioni();
        scrivi(impostazioni, "intestazione", "Bar");
        // Back with an unsaved change is consumed: a dialog opens and the screen stays; the
        // negative button leaves without saving.
        assertTrue(impostazioni.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(impostazioni.isFinishing());
        clicDialogo(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(impostazioni.isFinishing());
        assertEquals("", prefs().getString("intestazione", ""));

        impostazioni = avviaImpostazioni();
        pagina(impostazioni, 4);
        scrivi(impostazioni, "nomeRepF", "Vino");
        // The up arrow with a change asks the same question; the positive button saves, here
        // nomeRep30 for key F on page 4.
        shadowOf(impostazioni).clickMenuItem(android.R.id.home);
        clicDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(impostazioni.isFinishing());
        assertEquals("Vino", prefs().getString("nomeRep30", null));
    }

    @Test
    public void indietroSenzaModificheChiude() {
        // la freccia in alto passa alla navigazione verso il genitore, Home
        Impostazioni impostazioni = avviaImpostazioni();
        // Without changes the up item is not handled here and falls to parent navigation towards
        // Home, and no dialog opens.
        assertFalse(impostazioni.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Home.class.getName(), NavUtils.getParentActivityName(impostazioni));

        // aperta da Home, come nell'app
        impostazioni = avviaImpostazioni();
        // Not being the task root lets the back press finish the activity, as when it is opened
        // from Home.
        shadowOf(impostazioni).setIsTaskRoot(false);
        impostazioni.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        impostazioni.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(impostazioni.isFinishing());
    }
}
