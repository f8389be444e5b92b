/*
 * Edits the receipt settings (header, currency, inverted layout, closing text) and the name,
 * quick-key flag and price of each of the Utilities.numReparti departments, all stored in the
 * private "prefs" SharedPreferences. onCreate loads every department into three buffer arrays. The
 * spinner picks a page of numRepartiPerColonna departments, shown through one reused set of views
 * whose ids end in a letter from 'A'. aggiornaDatiReparto copies the current page from the buffers
 * into those views, and the switch and text listeners copy edits back. Nothing is written until
 * salvaImpostazioni runs; evaluateBackAction compares buffers and fields with the stored values
 * before leaving. The menu also offers counter reset, a totals-print request and a password
 * change.
 */
package it.pelsaria.registratorecassafree;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

public class Impostazioni extends AppCompatActivity {

    /**
     * Set to this in onCreate and used as the Context for preferences, dialogs and toasts,
     * including inside the anonymous listeners.
     */
    Activity activity = null;
    SharedPreferences prefs;
    /**
     * One editor taken in onCreate and shared by saving, reset, totals request and password
     * change; each of those paths ends with its own commit.
     */
    SharedPreferences.Editor editor;

    /**
     * Spinner position of the page on screen; each index into the buffers is computed from it at
     * event time, so it must be updated before the page is redrawn.
     */
    int elementoSpinnerAttivo = 0;

    EditText intestazioneEditText;
    Switch layoutInvertitoSwitch;
    EditText valutaEditText;
    EditText testoFineScontrinoEditText;

    /**
     * Base letter of the view id suffixes: view i of a page has suffix 'A'+i, so with 6
     * departments per page the views run from A to F.
     */
    final char inizialePrimoReparto = 'A';

    /**
     * Buffers hold the edits for every department, not just the visible page; index k is
     * department k+1 and the key suffix "%02d" of k+1.
     */
    String tmpNomiReparti[] = new String[Utilities.numReparti];
    Boolean tmpTastiRapidi[] = new Boolean[Utilities.numReparti];
    Float tmpPrezzi[] = new Float[Utilities.numReparti];

    Spinner spinnerReparti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impostazioni);

        activity = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        short i;

        // prendo riferimento alle preferenze
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // intestazione
        String intestazioneVal = prefs.getString("intestazione", "");
        intestazioneEditText = findViewById(R.id.intestazione);
        intestazioneEditText.setText(intestazioneVal);
        intestazioneEditText.setHint(String.format(getResources().getString(R.string.max_intestazione_row_chars), Utilities.maxColTestoGrande));


        // layout invertito
        layoutInvertitoSwitch = findViewById(R.id.layoutInvertito);
        boolean layoutInvertitoVal = prefs.getBoolean("layoutInvertito", false);
        layoutInvertitoSwitch.setChecked(layoutInvertitoVal);

        // valuta
        String valutaVal = prefs.getString("valuta", "");
        valutaEditText = findViewById(R.id.valuta);
        valutaEditText.setText(valutaVal);
        valutaEditText.setHint(String.format(getResources().getString(R.string.max_chars), 3));

        // testo di fine scontrino
        String testoFineScontrinoVal = prefs.getString("testoFineScontrino", "");
        testoFineScontrinoEditText = findViewById(R.id.testoFineScontrino);
        testoFineScontrinoEditText.setText(testoFineScontrinoVal);
        testoFineScontrinoEditText.setHint(String.format(getResources().getString(R.string.max_intestazione_row_chars), Utilities.maxColTestoNormale));

        // imposto lo spinner dei reparti
        spinnerReparti = findViewById(R.id.spinnerReparti);
        // Each spinner entry stands for one page of departments, in the order of the resource
        // array.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_selezione_reparti, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReparti.setAdapter(adapter);
        spinnerReparti.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // The position is stored before the refresh so that aggiornaDatiReparto
                        // and the listeners read the page that was just chosen.
                        elementoSpinnerAttivo = position;
                        aggiornaDatiReparto();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // With no selection the last position is kept and the page is simply
                        // redrawn.
                        aggiornaDatiReparto();
                    }
                }
        );

        // inserisco i controlli dei reparti
        for( i = 0; i < Utilities.numRepartiPerColonna; i++ ) {

            // sommo all'iniziale il valore di "i" così da avere "nomeRepA", "nomeRepB" ecc.
            char loopChar = (char)(inizialePrimoReparto+i);

            // - EditText nomeRep
            String nomeIdEditTextNomeRep = "nomeRep" + loopChar;
            // Ids are looked up by resource name, so the layout must contain views named like
            // nomeRepA, tastoRapidoA and prezzoA for every letter used.
            int idEditTextNomeRep = getResources().getIdentifier(nomeIdEditTextNomeRep, "id", activity.getPackageName());
            EditText nomeRepEditText = findViewById(idEditTextNomeRep);

            nomeRepEditText.setHint(String.format(getResources().getString(R.string.max_rep_chars), Utilities.maxCharReparti));
            // The length filter enforces the limit that the hint only announces.
            nomeRepEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(Utilities.maxCharReparti) });
            nomeRepEditText.addTextChangedListener(new RepEditTextWatcher(nomeRepEditText));

            // - Switch tastoRapido
            String nomeIdSwitchTastoRapido = "tastoRapido" + loopChar;
            int idSwitchTastoRapido = getResources().getIdentifier(nomeIdSwitchTastoRapido, "id", activity.getPackageName());
            Switch tastoRapidoSwitch = findViewById(idSwitchTastoRapido);

            // intercetto i clic sugli switch cosi da poter aggiornare i campi per il prezzo
            tastoRapidoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The department is recovered from the switch's id name: "tastoRapidoC" gives
                    // 'C', i = 2, and on spinner page 2 the index is 2*6+2 = 14, department 15.
                    String nomeSwitch = getResources().getResourceEntryName(buttonView.getId());

                    char nomeCarattereReparto = nomeSwitch.replace("tastoRapido", "").charAt(0);
                    short i = (short)(nomeCarattereReparto-inizialePrimoReparto);
                    int indiceArray = (elementoSpinnerAttivo*Utilities.numRepartiPerColonna)+i;

                    // setChecked calls made by aggiornaDatiReparto also reach this listener when
                    // the state changes, but they only write back the value already in the buffer.
                    tmpTastiRapidi[indiceArray] = isChecked;

                    // nascondo/mostro il campo per l'immissione del prezzo se il tasto rapido
                    // è attivo
                    aggiornaDatiReparto();
                }
            });

            String nomeIdEditTextPrezzo = "prezzo" + loopChar;
            int idEditTextPrezzo = getResources().getIdentifier(nomeIdEditTextPrezzo, "id", activity.getPackageName());
            EditText prezzoEditText = findViewById(idEditTextPrezzo);
            prezzoEditText.setHint("0.00");
            // Price edits go through the same watcher class, which recognises them by the id name.
            prezzoEditText.addTextChangedListener(new RepEditTextWatcher(prezzoEditText));
        }

        // Reads all departments, not only the first page; i = 7 reads keys "nomeRep07",
        // "tastoRapido07" and "prezzo07" into index 6, and missing keys give "", false and 0.
        for (i = 1; i <= Utilities.numReparti; i++) {

            String numLedingZeros = String.format("%02d", i);
            String nomeReparto = "nomeRep"+numLedingZeros;
            String repVal = prefs.getString(nomeReparto, "");
            tmpNomiReparti[i-1] = repVal;

            String nomeTastoRapido = "tastoRapido"+numLedingZeros;
            boolean tastoRapidoVal = prefs.getBoolean(nomeTastoRapido, false);
            tmpTastiRapidi[i-1] = tastoRapidoVal;

            String nomePrezzo = "prezzo"+numLedingZeros;
            float prezzoVal = prefs.getFloat(nomePrezzo, 0);
            tmpPrezzi[i-1] = prezzoVal;
        }

        // Built here and connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Shows the current page from the buffers. Its setText calls fire the text watchers, which
     * store the same text back at the same index, so the buffers are not changed by redrawing.
     */
    private void aggiornaDatiReparto() {

        for (short i = 0; i < Utilities.numRepartiPerColonna; i++) {

            char loopChar = (char)(inizialePrimoReparto+i);

            // Page 2, view A (i = 0) is department 2*6+0+1 = 13, so the title reads the rep label
            // followed by "13:".
            int numeroEffettivoReparto = (elementoSpinnerAttivo*Utilities.numRepartiPerColonna)+i+1;
            String numLedingZeros = String.format("%02d", numeroEffettivoReparto);

            String nomeIdTextViewTitoloRep = "titoloRep" + loopChar;
            String nomeIdEditTextNomeRep = "nomeRep" + loopChar;

            // elabora le seguenti viste:
            // - TextView titoloRep (ex "Reparto 1")
            // - EditText nomeRep
            int idTextViewTitoloRep = getResources().getIdentifier(nomeIdTextViewTitoloRep, "id", activity.getPackageName());
            int idEditTextNomeRep = getResources().getIdentifier(nomeIdEditTextNomeRep, "id", activity.getPackageName());
            TextView titoloRepTextView = findViewById(idTextViewTitoloRep);
            EditText nomeRepEditText = findViewById(idEditTextNomeRep);
            String repName = tmpNomiReparti[numeroEffettivoReparto-1];
            nomeRepEditText.setText(repName);
            titoloRepTextView.setText(getResources().getString(R.string.rep)+" "+numLedingZeros+":");

            // - Switch tastoRapido
            String nomeIdSwitchTastoRapido = "tastoRapido" + loopChar;
            int idSwitchTastoRapido = getResources().getIdentifier(nomeIdSwitchTastoRapido, "id", activity.getPackageName());
            Switch tastoRapido = findViewById(idSwitchTastoRapido);
            // The switch takes the buffer value first, so the price field visibility below matches
            // it.
            tastoRapido.setChecked(tmpTastiRapidi[numeroEffettivoReparto-1]);

            // Gestione del Layout condizionale in base al tastoRapido
            String nomeIdcontainerPrezzo = "containerPrezzo" + loopChar;
            int idcontainerPrezzo = getResources().getIdentifier(nomeIdcontainerPrezzo, "id", activity.getPackageName());
            LinearLayout containerPrezzo = findViewById(idcontainerPrezzo);
            // The price field is shown only for departments with a quick key; its price stays in
            // the buffer while hidden.
            containerPrezzo.setVisibility(tmpTastiRapidi[numeroEffettivoReparto-1] ? View.VISIBLE : View.GONE);

            // - EditText prezzo
            String nomeIdEditTextPrezzo = "prezzo" + loopChar;
            int idEditTextPrezzo = getResources().getIdentifier(nomeIdEditTextPrezzo, "id", activity.getPackageName());
            EditText prezzo = findViewById(idEditTextPrezzo);
            // pulisco il prezzo iniziale nel caso questo sia 0.00
            prezzo.setText(tmpPrezzi[numeroEffettivoReparto-1] == 0 ? "" : String.format("%.2f", tmpPrezzi[numeroEffettivoReparto-1]).replace(",", "."));
        }

    }

    /**
     * Writes every field and all buffered departments in one commit, so the stored state matches
     * the screen at the moment of saving.
     */
    private void salvaImpostazioni() {

        // salvo le impostazioni nelle preferenze
        editor.putString("intestazione", intestazioneEditText.getText().toString().trim());

        String valuta;
        // Only an exact "€" (after trimming) is stored as "EUR"; any other text is stored as
        // typed, including an empty string.
        if( valutaEditText.getText().toString().trim().equals("€") ) {
            valuta = "EUR";
        }
        else {
            valuta = valutaEditText.getText().toString().trim();
        }
        editor.putString("valuta", valuta);

        editor.putBoolean("layoutInvertito", layoutInvertitoSwitch.isChecked());
        editor.putString("testoFineScontrino", testoFineScontrinoEditText.getText().toString().trim());

        // richiedo anche il ricaricamento del layout cosi da assicurarmi che tutte le modifiche siano effettive
        editor.putBoolean("reloadLayout", true);


        // Departments on pages never opened are saved too, with the values read in onCreate.
        for (short i = 1; i <= Utilities.numReparti; i++) {

            String numLedingZeros = String.format("%02d", i);
            String nomeReparto = "nomeRep"+numLedingZeros;
            editor.putString(nomeReparto, tmpNomiReparti[i-1]);

            String nomeTastoRapido = "tastoRapido"+numLedingZeros;
            editor.putBoolean(nomeTastoRapido, tmpTastiRapidi[i-1]);

            String nomePrezzo = "prezzo"+numLedingZeros;
            editor.putFloat(nomePrezzo, tmpPrezzi[i-1]);
        }
        // commit writes synchronously, so the values are stored before the toast and before any
        // finish that follows.
        editor.commit();

        Toast.makeText(activity, getResources().getText(R.string.preferenze_salvate).toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Zeroes each department's totals and counters under the "rep"-based keys plus the receipt
     * count and header-printed flag; names, quick keys and prices are left unchanged.
     */
    private void azzera() {

        for (short i = 1; i <= Utilities.numReparti; i++) {

            String numLedingZeros = String.format("%02d", i);
            
            String nomeIdReparto = "rep"+numLedingZeros;
            editor.putFloat(nomeIdReparto, 0);
            editor.putInt("battuteScontrinoAttuale_"+nomeIdReparto, 0);
            editor.putInt("battuteGenerale_"+nomeIdReparto, 0);
            editor.putFloat("generale_"+nomeIdReparto, 0);
        }

        editor.putInt("numeroScontrini", 0);
        editor.putBoolean("stampataIntestazione", false);
        editor.commit();

        Toast.makeText(activity, getResources().getText(R.string.azzeramento_effettuato).toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        getMenuInflater().inflate(R.menu.impostazioni_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.salva_impostazioni:
                // salvo le impostazioni ed esco
                salvaImpostazioni();
                // Saves without the change check and closes.
                finish();
                break;

            case R.id.azzeramento:
                // The reset runs only after confirmation; the negative button does nothing and
                // just lets the dialog close.
                AlertDialog.Builder alertAzzeramento = new AlertDialog.Builder(activity);
                alertAzzeramento.setTitle(R.string.alert_richiesta_conferma_titolo);
                alertAzzeramento.setMessage(R.string.alert_richiesta_conferma_corpo);

                alertAzzeramento.setPositiveButton(R.string.alert_azzera, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        azzera();
                    }
                });

                alertAzzeramento.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                AlertDialog alert = alertAzzeramento.create();
                alert.show();
                break;

            case R.id.stampa_totali:
                // The totals request is committed first; with unsaved changes the dialog decides
                // how to leave, otherwise the activity closes at once.
                editor.putBoolean("stampaTotali", true);
                editor.commit();
                if( !evaluateBackAction() ) {
                    finish();
                }
                break;

            case R.id.cambia_password:

                // leggo la password corrente
                String password = prefs.getString("password", "");

                // alert con richiesta della password
                AlertDialog.Builder alertCambioPassword = new AlertDialog.Builder(activity);
                alertCambioPassword.setTitle(R.string.alert_richiesta_password_titolo);
                alertCambioPassword.setMessage(R.string.alert_richiesta_password_corpo);
                final EditText input = new EditText(this);
                // The dialog opens showing the stored password so it can be edited.
                input.setText(password);
                alertCambioPassword.setView(input);
                alertCambioPassword.setPositiveButton(R.string.alert_salva_password, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String newPassword = input.getText().toString();

                                // Accepted values are the empty string, which stores an empty
                                // password, or 3 to 10 ASCII letters and digits; anything else
                                // stores nothing and shows the error toast.
                                if( newPassword.equals("") || newPassword.matches("[A-Za-z0-9]{3,10}") ) {
                                    editor.putString("password", newPassword);
                                    editor.commit();

                                    Toast.makeText(activity, getResources().getText(R.string.password_salvata).toString(),
                                            Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(activity, getResources().getText(R.string.errore_formato_password).toString(),
                                            Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                alertCambioPassword.setNegativeButton(R.string.alert_chiudi, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                AlertDialog alertDialogCambioPassword = alertCambioPassword.create();
                alertDialogCambioPassword.show();
                break;

            // With unsaved changes the event is consumed and the dialog handles leaving; otherwise
            // the item goes to the superclass.
            case android.R.id.home:
                // gestisco il tasto di back
                if( evaluateBackAction() ) {
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when something differs from what is stored and then shows a dialog whose
     * buttons finish the activity, so callers must not finish themselves in that case. Text fields
     * are compared after trimming, as they are saved; typing "€" differs from a stored "EUR" and
     * so counts as a change.
     */
    private boolean evaluateBackAction() {

        // controllo se ci sono state variazioni e avviso l'utente
        boolean variazioni = false;

        String intestazioneValSalvato = prefs.getString("intestazione", "");
        String valutaValSalvato = prefs.getString("valuta", "");
        boolean layoutInvertitoValSalvato = prefs.getBoolean("layoutInvertito", false);
        String testoFineScontrinoValSalvato = prefs.getString("testoFineScontrino", "");

        String intestazioneVal = intestazioneEditText.getText().toString().trim();
        String valutaVal = valutaEditText.getText().toString().trim();
        boolean layoutInvertitoVal = layoutInvertitoSwitch.isChecked();
        String testoFineScontrinoVal = testoFineScontrinoEditText.getText().toString().trim();

        if( !intestazioneVal.equals(intestazioneValSalvato) ) {
            variazioni = true;
        }
        if( !valutaVal.equals(valutaValSalvato) ) {
            variazioni = true;
        }
        if( layoutInvertitoVal != layoutInvertitoValSalvato ) {
            variazioni = true;
        }
        if( !testoFineScontrinoVal.equals(testoFineScontrinoValSalvato) ) {
            variazioni = true;
        }

        // Departments are checked only when the general settings match, and the loop stops at the
        // first department that differs.
        if( !variazioni) {
            for (short i = 1; i <= Utilities.numReparti; i++) {

                String numLedingZeros = String.format("%02d", i);

                // cerco variazioni nei nomi
                String nomeReparto = "nomeRep" + numLedingZeros;
                String repartoValSalvato = prefs.getString(nomeReparto, "");
                String repartoVal = tmpNomiReparti[i - 1];
                if (!repartoVal.equals(repartoValSalvato)) {
                    variazioni = true;
                }

                // cerco variazioni nei tastiRapidi
                String nomeTastoRapido = "tastoRapido" + numLedingZeros;
                Boolean tastoRapidoValSalvato = prefs.getBoolean(nomeTastoRapido, false);
                Boolean tastoRapidoVal = tmpTastiRapidi[i - 1];
                // Both sides come from autoboxing a boolean, which always gives the shared
                // Boolean.TRUE or Boolean.FALSE, so != compares the values here.
                if (tastoRapidoVal != tastoRapidoValSalvato) {
                    variazioni = true;
                }

                // cerco variazioni nei prezzi
                String nomePrezzo = "prezzo" + numLedingZeros;
                Float prezzoValSalvato = prefs.getFloat(nomePrezzo, 0);
                Float prezzoVal = tmpPrezzi[i - 1];
                // Prices count as changed when they differ by at least 1e-7; the boxed Floats are
                // unboxed for the subtraction.
                if (Math.abs(prezzoVal - prezzoValSalvato) >= 0.0000001f) {
                    variazioni = true;
                }

                if (variazioni) break;
            }
        }

        if( variazioni ){

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.preferenze_alert_non_salvate_titolo);
            alert.setMessage(R.string.preferenze_alert_non_salvate_corpo);

            // Saves and leaves.
            alert.setPositiveButton(R.string.preferenze_alert_salva, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    salvaImpostazioni();
                    finish();
                }
            });

            // Leaves without saving; the buffered edits are dropped with the activity.
            alert.setNegativeButton(R.string.preferenze_alert_esci, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });

            alert.create().show();
        }

        return variazioni;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key gets the same unsaved-changes check as the toolbar arrow.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( evaluateBackAction() ) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * One watcher per EditText; it tells price fields from name fields by the first four letters
     * of the view's id name and keeps the buffers in step with each keystroke.
     */
    private class RepEditTextWatcher implements TextWatcher {

        private EditText mEditText;

        public RepEditTextWatcher(EditText editText) {
            mEditText = editText;
        }
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence cs, int start, int before, int count) {

            String nomeEditText = getResources().getResourceEntryName(mEditText.getId());
            // "prezzoX" gives "prez" and "nomeRepX" gives "nome"; any other prefix is ignored.
            String inizioNomeEditText = nomeEditText.substring(0, 4);

            if( inizioNomeEditText.equals("prez") ) {
                char nomeCarattereReparto = nomeEditText.replace("prezzo", "").charAt(0);
                short i = (short) (nomeCarattereReparto - inizialePrimoReparto);
                // The index uses the page on screen when the text changes, as in the switch
                // listener.
                int indiceArray = (elementoSpinnerAttivo * Utilities.numRepartiPerColonna) + i;

                // A comma typed as decimal separator is treated as a dot.
                String csRielaborato = cs.toString().replace(",", ".");

                int posizionePunto = csRielaborato.indexOf(".");
                if( posizionePunto >= 0 ) {
                    // se ci sono più punti svuoto il campo
                    if( csRielaborato.indexOf(".", posizionePunto+1) >= 0 ) {
                        // "1.2.3" empties the field; the setText call fires this watcher again
                        // with the empty text.
                        csRielaborato = "";
                        mEditText.setText(csRielaborato);
                    }
                    // se ci sono più di 2 decimali ne tengo solo 2
                    if( csRielaborato.length()-posizionePunto > 3 ) {
                        csRielaborato = csRielaborato.substring(0, posizionePunto+3);
                        mEditText.setText(csRielaborato);
                        mEditText.setSelection(csRielaborato.length());
                    }
                }

                float prezzoLetto;
                try {
                    // An empty field counts as price 0.
                    prezzoLetto = csRielaborato.equals("") ? 0 : Float.valueOf(csRielaborato);
                } catch (NumberFormatException e) {
                    // testo non ancora numerico (es. solo ".")
                    prezzoLetto = 0;
                }
                tmpPrezzi[indiceArray] = prezzoLetto;
            }
            else if( inizioNomeEditText.equals("nome") ) {
                char nomeCarattereReparto = nomeEditText.replace("nomeRep", "").charAt(0);
                short i = (short) (nomeCarattereReparto - inizialePrimoReparto);
                int indiceArray = (elementoSpinnerAttivo * Utilities.numRepartiPerColonna) + i;

                // Names are buffered as typed, with no trimming, and saved that way.
                tmpNomiReparti[indiceArray] = cs.toString();
            }
        }
    }

    // client per l'App Indexing API
    private GoogleApiClient client;

    /**
     * Describes this screen as a completed view action; onStart and onStop each build one.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Impostazioni Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the view is reported as started.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The view is reported as ended before the client is disconnected.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
