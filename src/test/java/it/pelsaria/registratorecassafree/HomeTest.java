/*
 * Drives the Home screen through Robolectric as a cashier would and checks the results in the
 * shared preferences, toasts and dialogs. It covers startup defaults and layout, the keypad rules
 * for building an amount, department keys and pages, and closing a receipt with its running
 * totals. It also covers cash change, reprint, paper feed, the password before settings and the
 * info screen. No printer is connected in these tests, so receipts are read back from the dialog
 * message.
 */
package it.pelsaria.registratorecassafree;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends Aiuti {

    @Test
    public void avvioSalvaIlPiedeUnaVoltaEMostraLeImpostazioni() {
        // With Bluetooth off, the first start must ask to enable it; the same start stores the
        // non-fiscal footer and shows 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Home home = avviaHome();
        assertEquals(stringa(R.string.non_fiscale), prefs().getString("testoFineScontrino", null));
        assertEquals("0", testo(home, "display"));
        // By default the department keys sit left of the keypad; layoutInvertito swaps them, as
        // checked below.
        assertTrue(x(home, "repA") < x(home, "b_0"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());

        // Preset values stand for a second start: the saved footer must not be overwritten and the
        // saved total must reappear on the display.
        prefs().edit().putString("testoFineScontrino", "Grazie").putString("totaleCorrente", "12.5")
                .putBoolean("layoutInvertito", true).commit();
        home = avviaHome();
        assertEquals("Grazie", prefs().getString("testoFineScontrino", null));
        assertEquals("12.5", testo(home, "display"));
        assertTrue(x(home, "b_0") < x(home, "repA"));
    }

    @Test
    public void senzaBluetoothLoDice() {
        // With Bluetooth reported as unsupported, the start shows the not-available toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        avviaHome();
        assertEquals(stringa(R.string.bluetooth_not_available), toast());
    }

    @Test
    public void tastierinoCostruisceLImporto() {
        Home home = avviaHome();
        digita(home, "0");
        assertEquals("0", testo(home, "display"));
        // A second dot is ignored, so "0..5" gives "0.5"; once there are two decimals further
        // digits are dropped, so "07" adds only the 0.
        digita(home, "0..5");
        assertEquals("0.5", testo(home, "display"));
        digita(home, "07");
        assertEquals("0.50", testo(home, "display"));

        // The long press starts from an empty amount; at most seven integer digits are then kept,
        // so "123456789" shows "1234567", while decimals can still follow.
        home.findViewById(R.id.b_c).performLongClick();
        digita(home, "123456789");
        assertEquals("1234567", testo(home, "display"));
        digita(home, ".9");
        assertEquals("1234567.9", testo(home, "display"));
    }

    @Test
    public void cancellaTogliLUltimaCifra() {
        Home home = avviaHome();
        digita(home, "12");
        // C removes one digit at a time; removing the last one returns to "0" and clears the
        // staDigitando flag.
        premi(home, "b_c");
        assertEquals("1", testo(home, "display"));
        premi(home, "b_c");
        assertEquals("0", testo(home, "display"));
        assertFalse(prefs().getBoolean("staDigitando", true));
    }

    @Test
    public void pressioneLungaAnnullaLoScontrino() {
        prefs().edit().putString("intestazione", "Bar Sport").commit();
        Home home = avviaHome();
        digita(home, "5");
        premi(home, "repA");
        // The long press reports itself handled, empties the open department total, shows the
        // cancelled toast and a dialog that prints the cancellation.
        assertTrue(home.findViewById(R.id.b_c).performLongClick());
        idle();
        assertEquals(0f, prefs().getFloat("rep01", -1), 0);
        assertEquals(stringa(R.string.scontrino_annullato), toast());
        assertTrue(messaggio().contains(stringa(R.string.stampa_scontrino_annullato)));

        // After the cancellation the receipt counts as closed, so a department key pressed without
        // a new amount gets the end-of-receipt error.
        premi(home, "repA");
        assertEquals(stringa(R.string.errore_fine_scontrino), toast());

        digita(home, "3");
        premi(home, "repA", "totale");
        // The next receipt starts again with the header line: a newline, 11 spaces and the name.
        assertTrue(messaggio().startsWith("\n           Bar Sport\n"));
    }

    @Test
    public void repartoRegistraEStampaLIntestazioneUnaVolta() {
        prefs().edit().putString("intestazione", "Bar Sport").commit();
        Home home = avviaHome();
        digita(home, "10");
        premi(home, "repA");
        digita(home, "2.5");
        premi(home, "repB");
        // Each department total is stored as a float under "rep" plus two digits; the virtual
        // receipt holds the header once, blank lines, then one 32-column line per sale.
        assertEquals(10f, prefs().getFloat("rep01", 0), 0);
        assertEquals(2.5f, prefs().getFloat("rep02", 0), 0);
        assertEquals("\n           Bar Sport\n\n\n" + riga("Rep 01", "10.00") + "\n" + riga("Rep 02", "2.50"),
                prefs().getString("scontrinoVirtuale", null));

        // After totale, a department key without a new amount is refused, and the close has
        // already zeroed rep01.
        premi(home, "totale", "repA");
        assertEquals(stringa(R.string.errore_fine_scontrino), toast());
        assertEquals(0f, prefs().getFloat("rep01", -1), 0);
    }

    @Test
    public void tastoRapidoRegistraIlSuoPrezzoDopoUnTotale() {
        // Quick key for department 07 priced 2.50; page p of the spinner puts department 6p+1 on
        // repA, so page 1 shows 07 to 12.
        prefs().edit().putString("valuta", "EUR").putBoolean("tastoRapido07", true).putFloat("prezzo07", 2.5f).commit();
        Home home = avviaHome();
        ((Spinner) home.findViewById(R.id.spinnerReparti)).setSelection(1);
        idle();
        assertEquals("Rep 07\nEUR 2.50", testo(home, "repA"));

        digita(home, "4");
        // After the total, the quick key pressed with no amount books its own price, shows it on
        // the display and opens a new receipt.
        premi(home, "repB", "totale", "repA");
        assertEquals("2.50", testo(home, "display"));
        assertEquals(2.5f, prefs().getFloat("rep07", 0), 0);
        assertFalse(prefs().getBoolean("fineScontrino", true));
    }

    @Test
    public void paginaRinominaISeiTasti() {
        // Page 15 holds departments 91 to 96; a stored nomeRep92 replaces the "Rep 92" label, and
        // the sale is still booked under rep92.
        prefs().edit().putString("nomeRep92", "Caffè").commit();
        Home home = avviaHome();
        ((Spinner) home.findViewById(R.id.spinnerReparti)).setSelection(15);
        idle();
        assertEquals("Rep 91", testo(home, "repA"));
        assertEquals("Caffè", testo(home, "repB"));
        assertEquals("Rep 96", testo(home, "repF"));

        digita(home, "3");
        premi(home, "repB");
        assertEquals(3f, prefs().getFloat("rep92", 0), 0);
    }

    @Test
    public void mostraTotale() {
        prefs().edit().putString("valuta", "EUR").commit();
        Home home = avviaHome();
        // totale_mostra only shows the running total as a toast: with nothing registered it
        // reports no department, and after a close it gives the end-of-receipt error.
        premi(home, "totale_mostra");
        assertEquals(stringa(R.string.errore_no_reparto), toast());
        digita(home, "7.5");
        premi(home, "repA", "totale_mostra");
        assertEquals("TOTALE EUR 7.50", toast());
        premi(home, "totale", "totale_mostra");
        assertEquals(stringa(R.string.errore_fine_scontrino), toast());
    }

    @Test
    public void totaleChiudeLoScontrinoEAggiornaITotaliGenerali() {
        prefs().edit().putString("valuta", "EUR").commit();
        Home home = avviaHome();
        // A department pressed with no amount on a fresh screen adds nothing, since the receipt
        // total below is still 12.50.
        premi(home, "repA");
        digita(home, "10");
        premi(home, "repA");
        digita(home, "2.5");
        premi(home, "repB", "totale");

        // The closing receipt has a 32-column total line, the receipt number, the footer and six
        // trailing newlines in a monospace dialog; the display keeps the total, the counter
        // becomes 1 and the open department total is reset.
        String scontrino = messaggio();
        assertTrue(scontrino.contains(riga("TOTALE EUR", "12.50")));
        assertTrue(scontrino.contains("N. 1 del "));
        assertTrue(scontrino.endsWith(stringa(R.string.non_fiscale) + "\n\n\n\n\n\n"));
        assertEquals(Typeface.MONOSPACE, ((TextView) dialogo().findViewById(android.R.id.message)).getTypeface());
        assertEquals("12.50", testo(home, "display"));
        assertEquals(1, prefs().getInt("numeroScontrini", 0));
        assertEquals(0f, prefs().getFloat("rep01", -1), 0);

        digita(home, "4");
        premi(home, "repA", "totale");
        assertTrue(messaggio().contains("N. 2 del "));
        // General totals accumulate across receipts: rep01 got 10 and then 4, giving 14 over 2
        // entries.
        assertEquals(14f, prefs().getFloat("generale_rep01", 0), 0);
        assertEquals(2, prefs().getInt("battuteGenerale_rep01", 0));
        assertEquals(2.5f, prefs().getFloat("generale_rep02", 0), 0);
    }

    @Test
    public void totaleRifiutato() {
        Home home = avviaHome();
        // totale is refused with no receipt open, and also when an amount was typed but not
        // assigned to a department; in both cases no receipt number is used.
        premi(home, "totale");
        assertEquals(stringa(R.string.errore_fine_scontrino), toast());
        digita(home, "3");
        premi(home, "repA");
        digita(home, "4");
        premi(home, "totale");
        assertEquals(stringa(R.string.errore_no_reparto), toast());
        assertEquals(0, prefs().getInt("numeroScontrini", 0));
    }

    @Test
    public void contanteDaIlResto() {
        prefs().edit().putString("valuta", "EUR").commit();
        Home home = avviaHome();
        // contante needs a closed receipt; the amount typed after the close is the cash given, so
        // 50 − 12.50 leaves 37.50 in change.
        premi(home, "contante");
        assertEquals(stringa(R.string.errore_contante_fine_scontrino), toast());

        digita(home, "12.5");
        premi(home, "repA", "totale");
        digita(home, "50");
        premi(home, "contante");
        assertEquals("Resto EUR: 37.50", toast());
    }

    @Test
    public void ristampaLUltimoScontrino() {
        Home home = avviaHome();
        // There is nothing to reprint before the first close; afterwards the dialog repeats the
        // last receipt with its line, total and number.
        premi(home, "ripeti_stampa");
        assertEquals(stringa(R.string.nessuno_scontrino_da_ristampare), toast());

        digita(home, "8");
        premi(home, "repA", "totale");
        premi(home, "ripeti_stampa");
        assertTrue(messaggio().contains(riga("Rep 01", "8.00")));
        assertTrue(messaggio().contains(riga("TOTALE", "8.00")));
        assertTrue(messaggio().contains("N. 1 del "));
    }

    @Test
    public void feedSuonaEAndaACapo() {
        AtomicInteger byteSuonati = new AtomicInteger();
        // Counts the bytes written to any AudioTrack: feed must play 1600 bytes and add two
        // newlines to the virtual receipt.
        ShadowAudioTrack.addAudioDataListener((traccia, dati, formato) -> byteSuonati.addAndGet(dati.length));
        Home home = avviaHome();
        premi(home, "feed");
        assertEquals(1600, byteSuonati.get());
        assertEquals("\n\n", prefs().getString("scontrinoVirtuale", null));
    }

    @Test
    public void impostazioniChiedonoLaPassword() {
        Home home = avviaHome();
        // With no password stored, settings open directly; once one is stored a dialog asks for
        // it, and only the exact text opens them.
        premi(home, "impostazioni");
        assertEquals(Impostazioni.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putString("password", "abc1").commit();
        premi(home, "impostazioni");
        campo(dialogo()).setText("abc");
        clicDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals(stringa(R.string.password_errata), toast());
        // A wrong password starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());

        premi(home, "impostazioni");
        campo(dialogo()).setText("abc1");
        clicDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Impostazioni.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoApreLaSchermataInfo() {
        Home home = avviaHome();
        premi(home, "info");
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Info is built from the very intent Home started; this build reports version 1.0.
        Info info = Robolectric.buildActivity(Info.class, intent).setup().get();
        assertEquals(stringa(R.string.app_name) + " 1.0\n\n" + stringa(R.string.info_testo), testo(info, "testo_info"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.toolbar).getVisibility());
    }
}
