/*
 * Runs a single-screen cash register: a numeric keypad builds an amount, department buttons add it
 * to the current receipt, and the Totale button closes the receipt and adds it to running
 * per-department totals. All receipt state lives in SharedPreferences rather than in fields, so it
 * survives restarts and the activity reload done in onResume. Output always goes through stampa,
 * which either sends ESC/POS bytes to a Bluetooth printer through BluetoothService or appends to a
 * text "virtual receipt" shown in a dialog. Each printed line is also appended to a copy kept for
 * reprinting. The Handler passed to BluetoothService reports connection changes, which flip
 * stampanteConnessa and so choose where later output goes.
 */
package it.pelsaria.registratorecassafree;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hoin.btsdk.BluetoothService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Home extends AppCompatActivity {

    /**
     * Shared store for every receipt value and flag, under string keys such as totaleCorrente,
     * rep01, battuteScontrinoAttuale_rep01, generale_rep01, copiaScontrinoCorrente and
     * scontrinoVirtuale, with most changes committed right away.
     */
    SharedPreferences prefs;
    /**
     * One editor is reused everywhere, so any commit, including one inside a helper such as
     * stampa, also writes puts that a caller queued earlier but had not yet committed.
     */
    SharedPreferences.Editor editor;

    ImageButton stampante;
    Button totale;

    ImageButton feed;
    TextView display;
    Spinner spinnerReparti;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    BluetoothService mService = null;
    BluetoothDevice con_dev = null;
    Activity activity = null;

    /**
     * Total of the receipt that was just closed, kept only so Contante can compute change; zero
     * means Contante has nothing to work with.
     */
    Float totaleUltimoScontrino = 0.0f;

    /**
     * Decides the output path in stampa and the amount text in stampaRigaVoceImporto; it changes
     * only through impostaIconaStampante.
     */
    boolean stampanteConnessa = false;

    /**
     * Index of the department page chosen in the spinner; it offsets which department numbers the
     * fixed set of buttons stand for.
     */
    int elementoSpinnerAttivo = 0;

    /**
     * Letter of the first department button id; button ids are built as "rep" plus this letter
     * plus the column index.
     */
    final char inizialePrimoReparto = 'A';

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;

        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        this.editor = this.prefs.edit();

        // Reads the first-run flag and clears it at once, so the default receipt footer is written
        // only on the very first launch.
        boolean primaInizializzazione = this.prefs.getBoolean("primaInizializzazione", true);
        this.editor.putBoolean("primaInizializzazione", false);

        if(primaInizializzazione){
            this.editor.putString("testoFineScontrino", getResources().getString(R.string.non_fiscale));
        }
        // Commits the first-run flag and footer before the layout is read.
        editor.commit();

        boolean layoutInvertitoVal=this.prefs.getBoolean("layoutInvertito", false);

        // The layout flag is only read here, so onResume restarts the activity when settings ask
        // for a reload.
        setContentView(layoutInvertitoVal?R.layout.activity_home_sx:R.layout.activity_home);

        // lo schermo NON si spegne mai
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The service reports connection changes to mHandler; if Bluetooth is missing the app
        // still runs and falls back to the virtual receipt.
        mService = new BluetoothService(activity, mHandler);
        if(!mService.isAvailable())
            Toast.makeText(activity,getResources().getText(R.string.bluetooth_not_available).toString(),Toast.LENGTH_LONG).show();


        this.display=findViewById(R.id.display);

        // Restores the amount being typed, so a restart keeps the keypad entry.
        String totaleCorrente=this.prefs.getString("totaleCorrente", "0");
        display.setText(totaleCorrente);

        ImageButton impostazioni=findViewById(R.id.impostazioni);
        this.stampante=findViewById(R.id.stampante);
        this.feed= findViewById(R.id.feed);
        ImageButton info=findViewById(R.id.info);

        Button totale_display=findViewById(R.id.totale_mostra);
        Button ripeti_stampa=findViewById(R.id.ripeti_stampa);
        Button contante=findViewById(R.id.contante);
        this.totale=findViewById(R.id.totale);

        spinnerReparti=findViewById(R.id.spinnerReparti);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.array_selezione_reparti, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReparti.setAdapter(adapter);

        spinnerReparti.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Switching page relabels the same buttons with the names and prices of the
                // departments on that page.
                elementoSpinnerAttivo = position;
                aggiornaTestiPulsantiReparto();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                aggiornaTestiPulsantiReparto();
            }

        });

        // All these buttons share one listener class, which dispatches on the view id.
        impostazioni.setOnClickListener(new ClickEventSettings());
        this.stampante.setOnClickListener(new ClickEventSettings());
        this.feed.setOnClickListener(new ClickEventSettings());
        info.setOnClickListener(new ClickEventSettings());
        totale_display.setOnClickListener(new ClickEventSettings());
        contante.setOnClickListener(new ClickEventSettings());
        ripeti_stampa.setOnClickListener(new ClickEventSettings());
        this.totale.setOnClickListener(new ClickEventSettings());

        Button b_0=findViewById(R.id.b_0);
        Button b_1=findViewById(R.id.b_1);
        Button b_2=findViewById(R.id.b_2);
        Button b_3=findViewById(R.id.b_3);
        Button b_4=findViewById(R.id.b_4);
        Button b_5=findViewById(R.id.b_5);
        Button b_6=findViewById(R.id.b_6);
        Button b_7=findViewById(R.id.b_7);
        Button b_8=findViewById(R.id.b_8);
        Button b_9=findViewById(R.id.b_9);
        Button b_dot=findViewById(R.id.b_dot);
        Button b_c=findViewById(R.id.b_c);

        b_0.setOnClickListener(new ClickEventTastierino());
        b_1.setOnClickListener(new ClickEventTastierino());
        b_2.setOnClickListener(new ClickEventTastierino());
        b_3.setOnClickListener(new ClickEventTastierino());
        b_4.setOnClickListener(new ClickEventTastierino());
        b_5.setOnClickListener(new ClickEventTastierino());
        b_6.setOnClickListener(new ClickEventTastierino());
        b_7.setOnClickListener(new ClickEventTastierino());
        b_8.setOnClickListener(new ClickEventTastierino());
        b_9.setOnClickListener(new ClickEventTastierino());
        b_dot.setOnClickListener(new ClickEventTastierino());
        // C deletes one character on a short press; a long press below cancels the whole receipt.
        b_c.setOnClickListener(new ClickEventCancel());

        b_c.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //cancello tastiera in ogni caso
                editor.putString("totaleCorrente", "0");
                editor.putBoolean("fineScontrino", true);
                // The next receipt prints its own header and restarts the reprint copy.
                editor.putBoolean("stampataIntestazione", false);
                editor.commit();
                display.setText("0");
                // Clearing the last total makes Contante refuse to compute change after a cancel.
                totaleUltimoScontrino = 0.0f;

                //se il totale era zero anche prima, sono a fine scontrino e non devo eliminare l'intero scontrino virtuale
                if(!calcolaTotaleScontrino().equals("0.00")){
                    // The total was checked before zeroing the departments; with nothing pending,
                    // only the keypad is reset and nothing is printed.
                    azzeraReparti();
                    Toast.makeText(activity,getResources().getText(R.string.scontrino_annullato).toString(),Toast.LENGTH_SHORT).show();
                    // The cancel notice goes through stampa like any other line, so it reaches the
                    // printer or the virtual receipt and is also appended to the reprint copy.
                    stampa("", false);
                    stampaRigaCentrata(getResources().getString(R.string.stampa_scontrino_annullato), false);
                    stampa(Utilities.feedTerminazioneScontrino, false);

                    mostraScontrinoVirtuale();
                }
                return true;
            }
        });


        Display myDisplay = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        myDisplay.getMetrics(outMetrics);
        float density  = this.getResources().getDisplayMetrics().density;
        // Screen height in dp, used to scale department button text with the screen.
        float dpHeight = outMetrics.heightPixels / density;


        // This loop and aggiornaTestiPulsantiReparto must address the same button ids.
        for(short i=0;i<Utilities.numRepartiPerColonna;i++) {
            char currentChar=(char) (i+this.inizialePrimoReparto);
            String nomeIdReparto="rep"+currentChar;
            int id=this.getResources().getIdentifier(nomeIdReparto, "id", activity.getPackageName());
            Button repButton=findViewById(id);
            repButton.setOnClickListener(new ClickEventReparto());

            // A 640 dp tall screen gives 640/31, about 20.6 sp of text.
            float repTextDim = dpHeight/31;
            repButton.setTextSize(repTextDim);

        }
    }

    /**
     * Sets each department button label for the current page: the saved department name, or the
     * "rep" string plus the two-digit number, and for quick keys a second line with the currency
     * and fixed price.
     */
    private void aggiornaTestiPulsantiReparto(){

        for(short i=0;i<Utilities.numRepartiPerColonna;i++) {
            char currentChar=(char) (i+this.inizialePrimoReparto);
            String nomeIdRepartoChar= "rep"+currentChar;
            int id=this.getResources().getIdentifier(nomeIdRepartoChar, "id", activity.getPackageName());
            Button repButton=findViewById(id);

            // Department number = page × buttons per page + column + 1; with six buttons per page,
            // page 1 column 2 is department 9, so its keys end in "09".
            int numeroEffettivoReparto=this.elementoSpinnerAttivo*Utilities.numRepartiPerColonna+i+1;
            String numLedingZeros = String.format("%02d", numeroEffettivoReparto);
            String nomeReparto="nomeRep"+numLedingZeros;

            String repName;
            // An empty saved name means none was set, so a generic label with the number is used.
            if(this.prefs.getString(nomeReparto, "").equals(""))
                repName=getResources().getText(R.string.rep).toString()+" "+numLedingZeros;
            else
                repName=this.prefs.getString(nomeReparto, "");

            boolean tastoRapido=this.prefs.getBoolean("tastoRapido"+numLedingZeros, false);

            if(tastoRapido){
                String valuta=this.prefs.getString("valuta", "");
                // Quick keys carry a stored price; String.format follows the default locale, so a
                // comma decimal separator is turned into a dot.
                Float prezzo=this.prefs.getFloat("prezzo"+numLedingZeros, 0.0f);
                repName+="\n";
                repName+=valuta.equals("")?"":valuta+" ";
                repName+=String.format("%.2f", prezzo).replace(",", ".");
            }


            repButton.setText(repName);
        }

        // Keeps the spinner on the stored page, since this is also called from onResume and after
        // selection changes.
        this.spinnerReparti.setSelection(this.elementoSpinnerAttivo);

    }

    /**
     * Prints the running statistics: for each department with a non-zero overall total, its hit
     * count and amount, then a grand total and the footer.
     */
    private void stampaTotali(){
        // The request flag is cleared first, so one request prints one report even if printing
        // fails partway.
        this.editor.putBoolean("stampaTotali", false);
        this.editor.commit();

        // Refused while a receipt is open, since the running totals only include closed receipts.
        if(!calcolaTotaleScontrino().equals("0.00")){
            Toast.makeText(activity,getResources().getText(R.string.errore_scontrino_in_corso).toString(),Toast.LENGTH_LONG).show();
        } else {
            stampaIntestazione();
            // The report reuses the header printer but resets the flag afterwards, so the next
            // sale prints its own header.
            this.editor.putBoolean("stampataIntestazione", false);
            this.editor.commit();

            stampaRigaSeparazione("-");
            stampaRigaCentrata(getResources().getText(R.string.totali_statistiche).toString(), true);
            stampaRigaSeparazione("-");

            float totaleGenerale=0;

            String nomeReparto, nomeIdReparto, numLedingZeros, nomeCampoBattuteScontrinoAttuale;
            for(short i=1;i<=Utilities.numReparti;i++) {
                numLedingZeros = String.format("%02d", i);
                nomeIdReparto="rep"+numLedingZeros;

                // Departments whose overall total is exactly zero are skipped.
                float totaleReparto=this.prefs.getFloat("generale_"+nomeIdReparto, 0);
                if(totaleReparto!=0){
                    totaleGenerale+=totaleReparto;
                    nomeCampoBattuteScontrinoAttuale="battuteGenerale_"+nomeIdReparto;
                    int numeroBattute=this.prefs.getInt(nomeCampoBattuteScontrinoAttuale, 0);

                    //ottenuto l'id del reparto, ottengo il nome utente del reparto
                    nomeReparto="nomeRep"+numLedingZeros;
                    String s=this.prefs.getString(nomeReparto, "").equals("")?getResources().getText(R.string.rep).toString()+" "+numLedingZeros:this.prefs.getString(nomeReparto, "");

                    stampa(String.valueOf(numeroBattute)+" x", false);
                    stampaRigaVoceImporto(s, totaleReparto, false);
                    stampa("", false);

                }
            }

            stampaRigaSeparazione("-");
            // The currency, if set, follows the "Totale" label after a space.
            String s = this.prefs.getString("valuta", "").equals("")?"":" "+this.prefs.getString("valuta", "");
            stampaRigaVoceImporto(getResources().getText(R.string.totale).toString()+s, totaleGenerale, true);

            stampa("\n", false);
            // The same footer text as sales receipts closes the report.
            stampaMultiRigaCentrata(this.prefs.getString("testoFineScontrino", ""));

            stampa(Utilities.feedTerminazioneScontrino, false);
            mostraScontrinoVirtuale();
        }
    }

    /**
     * Shows the accumulated virtual receipt in a dialog, or a fixed message when a printer is
     * connected, and then empties the virtual receipt.
     */
    private void mostraScontrinoVirtuale(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.scontrino_stampato);

        // When printing to the printer, stampa does not fill scontrinoVirtuale, so a notice is
        // shown instead.
        builder.setMessage(stampanteConnessa?getResources().getText(R.string.msg_alert_versione_free).toString():this.prefs.getString("scontrinoVirtuale", ""));

        builder.setNegativeButton(R.string.alert_chiudi,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        TextView messageView = alert.findViewById(android.R.id.message);
        // Monospace keeps the padded columns built by the line helpers aligned on screen.
        messageView.setTypeface(Typeface.MONOSPACE);

        // The message was already read into the dialog, so clearing now starts the next receipt
        // empty.
        this.editor.putString("scontrinoVirtuale", "");
        this.editor.commit();
    }

    /**
     * Starts a new receipt: empties both the virtual receipt and the reprint copy, prints each
     * non-empty header line centered in large text, and marks the header as printed.
     */
    private void stampaIntestazione(){
        this.editor.putString("scontrinoVirtuale", "");
        this.editor.putString("copiaScontrinoCorrente", "");
        this.editor.commit();

        String intestazioneVal=this.prefs.getString("intestazione", "");
        if(!intestazioneVal.equals("")){
            // Blank lines in the saved header are dropped, so "Shop\n\nStreet" prints two lines.
            String[] righeIntestazione=intestazioneVal.split("\n");
            if(righeIntestazione.length>0)
                for(String txt:righeIntestazione)
                    if(!txt.equals("") && !txt.equals("\n"))
                        stampaRigaCentrata(txt, true);
        }

        // Department hits check this flag and call stampaIntestazione only once per receipt.
        this.editor.putBoolean("stampataIntestazione", true);
        this.editor.commit();

        stampa("\n", false);
    }

    /**
     * Prints multi-line text centered in normal size, skips empty lines, and always ends with a
     * blank line, even for empty text.
     */
    private void stampaMultiRigaCentrata(String txt){
        if(!txt.equals("")){
            String[] righe=txt.split("\n");
            if(righe.length>0){
                for(String s:righe)
                    if(!s.equals("") && !s.equals("\n"))
                        stampaRigaCentrata(s, false);
            }
        }

        stampa("\n", false);
    }

    /**
     * Zeros only the per-receipt department amounts and hit counts; the generale_ and
     * battuteGenerale_ totals are left as they are.
     */
    private void azzeraReparti(){
        String nomeIdReparto, numLedingZeros, nomeCampoBattuteScontrinoAttuale;

        for(short i=1;i<=Utilities.numReparti;i++) {
            numLedingZeros = String.format("%02d", i);
            nomeIdReparto="rep"+numLedingZeros;
            this.editor.putFloat(nomeIdReparto, 0);

            nomeCampoBattuteScontrinoAttuale="battuteScontrinoAttuale_"+nomeIdReparto;
            this.editor.putInt(nomeCampoBattuteScontrinoAttuale, 0);
        }

        this.editor.commit();
    }

    /**
     * Left-pads text to center it in the column width for its size: a 10-character text on a
     * 32-column line gets (32-10)/2 = 11 spaces. Text longer than the width gets a negative count,
     * so no padding.
     */
    private void stampaRigaCentrata(String txt, boolean testoGrande){
        int txtLength=(txt.length());
        short spaziIniziali=(short)(((testoGrande?Utilities.maxColTestoGrande:Utilities.maxColTestoNormale)-txtLength)/2);

        String riga="";
        short i;
        for(i=0;i<spaziIniziali;i++)
            riga+=" ";
        riga+=txt;
        stampa(riga, testoGrande);
    }

    /**
     * Repeats the separator once per normal-size column, so a multi-character separator makes a
     * longer line.
     */
    private void stampaRigaSeparazione(String separator){
        String riga="";
        for(short i=0;i<Utilities.maxColTestoNormale;i++)
            riga+=separator;
        stampa(riga, false);
    }

    /**
     * Builds a line with the label on the left and the amount right-aligned by padding spaces to
     * the column width for the text size.
     */
    private void stampaRigaVoceImporto(String voce, float importo, boolean testoGrande){
        String riga=voce;
        String importoStringa;

        // With a printer connected the amount is always replaced by a fixed placeholder of the
        // same shape.
        if(this.stampanteConnessa)
            importoStringa="XXX.XX";
        else
            importoStringa=String.format("%.2f", importo).replace(",", ".");


        // With 32 columns, "Bread" (5) and "12.50" (5) get 22 spaces; if label plus amount exceed
        // the width the count is negative and the line runs over.
        int numSpazi=(testoGrande?Utilities.maxColTestoGrande:Utilities.maxColTestoNormale) - voce.length() - importoStringa.length();

        for(short i=0;i<numSpazi;i++)
            riga+=" ";

        riga+=importoStringa;

        stampa(riga, testoGrande);
    }

    /**
     * Reprints the last closed receipt from the saved copy, decoding each line's size marker, and
     * then shows the virtual receipt.
     */
    private void ristampaUltimoScontrino(){
        String copiaScontrinoCorrente=this.prefs.getString("copiaScontrinoCorrente", "");

        boolean fineScontrino =this.prefs.getBoolean("fineScontrino", false);
        // Allowed only after a receipt was closed and while a copy exists; a new keypad or
        // department entry sets fineScontrino false and blocks reprinting.
        if(copiaScontrinoCorrente.equals("") || !fineScontrino)
            Toast.makeText(activity,getResources().getText(R.string.nessuno_scontrino_da_ristampare).toString(),Toast.LENGTH_LONG).show();
        else{
            // The copy starts with a newline, so the first element is empty and comes out as a
            // blank line.
            String righe[]=copiaScontrinoCorrente.split("\n");
            for(String riga:righe){
                // A line shorter than two characters holds only a size marker or nothing, so it is
                // printed as an empty normal line; lines that were a bare "\n" end up this way.
                if(riga.length()>=2){
                    // l'ultimo carattere indica la dimensione del testo (G = grande)
                    String lastChar=riga.substring(riga.length() - 1);
                    // Passing false stops the reprint from being appended again to the copy it is
                    // reading.
                    stampa(riga.substring(0, riga.length()-1), (lastChar.equals("G")),false);
                }
                else
                    stampa("", false, false);
            }
            stampa(Utilities.feedTerminazioneScontrino, false, false);
            mostraScontrinoVirtuale();
        }
    }

    /**
     * Default printing path: every line is also recorded in the reprint copy.
     */
    private void stampa(String txt, boolean testoGrande){
        stampa(txt, testoGrande, true);
    }

    /**
     * Writes one line either to the Bluetooth printer or, when not connected, to the virtual
     * receipt, and optionally appends it to the reprint copy.
     */
    private void stampa(String txt, boolean testoGrande, boolean accodaCopiaScontrinoCorrente){
        if(accodaCopiaScontrinoCorrente){
            String copiaScontrinoCorrente = this.prefs.getString("copiaScontrinoCorrente", "");
            // Each line is stored as newline + text + size marker: stampa("Bread", false) appends
            // "\nBreadP", which ristampaUltimoScontrino turns back into "Bread" in normal size.
            this.editor.putString("copiaScontrinoCorrente", copiaScontrinoCorrente+"\n"+txt+(testoGrande?"G":"P"));
            this.editor.commit();
        }

        // Without a printer, text is only collected; the dialog shows it when the receipt closes.
        if(!this.stampanteConnessa){
            String scontrinoVirtuale = this.prefs.getString("scontrinoVirtuale", "");
            this.editor.putString("scontrinoVirtuale", scontrinoVirtuale+"\n"+txt);
            this.editor.commit();
        } else{
            // ESC ! n : seleziona la modalità di stampa
            byte[] cmd = new byte[3];
            // cmd[2] starts at zero, so normal text sends 0 and large text sends 0x10; the mode
            // command goes out before each line.
            cmd[0] = 0x1b;
            cmd[1] = 0x21;

            if(testoGrande){
                cmd[2] |= 0x10;
                mService.write(cmd);
                // Text is encoded as GBK by the printer SDK call.
                mService.sendMessage(txt, "GBK");
            } else {
                cmd[2] &= 0xEF;
                mService.write(cmd);
                mService.sendMessage(txt, "GBK");
            }
        }
    }

    /**
     * Plays a short sine beep as key feedback: builds 16-bit mono PCM at 8000 Hz, fades the first
     * and last twentieth of samples in and out, and streams it through AudioTrack.
     */
    public void playTone(double freqOfTone, double duration){
        int sampleRate=8000;
        double dnumSamples=duration*sampleRate;
        dnumSamples = Math.ceil(dnumSamples);
        // Sample count rounds up: 0.1 s at 8000 Hz gives 800 samples, 1600 bytes, and a ramp of 40
        // samples at each end.
        int numSamples=(int)dnumSamples;
        double sample[] = new double[numSamples];
        byte generatedSnd[] = new byte[2 * numSamples];
        int idx=0;
        int i=0;

        for (i = 0; i < numSamples; ++i) {      // Fill the sample array
            sample[i] = Math.sin(freqOfTone * 2 * Math.PI * i / (sampleRate));
        }

// convert to 16 bit pcm sound array
// assumes the sample buffer is normalised.
        int ramp = numSamples / 20 ; // Amplitude ramp as a percent of sample count

        // Below 20 samples the ramp is zero, the fade loops do not run and every sample is written
        // at full amplitude.
        idx=0;
        // Fade-in scales sample i by i/ramp; each 16-bit value is stored low byte first.
        for (i = 0; i< ramp; ++i) { // Ramp amplitude up (to avoid clicks)
            double dVal = sample[i];
            // Ramp up to maximum
            short val = (short) ((dVal * 32767 * i/ramp));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }


        // Continues from the index where the fade-in stopped and writes the middle samples at full
        // amplitude.
        for (i = i; i< numSamples - ramp; ++i) { // Max amplitude for most of the samples
            double dVal = sample[i];
            // scale to maximum amplitude
            short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        // Fade-out scales by (numSamples-i)/ramp, reaching 1/ramp on the last sample.
        for (i = i; i< numSamples; ++i) { // Ramp amplitude down
            double dVal = sample[i];
            // Ramp down to zero
            short val = (short) ((dVal * 32767 * (numSamples-i)/ramp ));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }


        AudioTrack audioTrack = null;

        try {
            int buffSize=0;

            // Uses the minimum buffer size for the stream format; any failure here or in playback
            // is swallowed and gives no beep.
            buffSize = AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT, buffSize,AudioTrack.MODE_STREAM);


            audioTrack.play();
            audioTrack.write(generatedSnd, 0, generatedSnd.length);
        } catch (Exception e) {

        }

        // Released even when playback threw, as long as the track was created.
        if(audioTrack != null) audioTrack.release();  // free buffer

    }

    /**
     * Sums the per-receipt amounts of every department and returns them as a dot-decimal string
     * with two decimals.
     */
    private String calcolaTotaleScontrino(){
        float repValTotale=0, repVal;
        String nomeIdReparto, numLedingZeros;

        for(short i=1;i<=Utilities.numReparti;i++) {
            numLedingZeros = String.format("%02d", i);
            nomeIdReparto="rep"+numLedingZeros;
            repVal=this.prefs.getFloat(nomeIdReparto, 0);
            repValTotale+=repVal;
        }

        // Sums of 0.0001 or less, including negatives, report "0.00", which callers compare
        // against to mean no open receipt.
        return (repValTotale<=0.0001F) ? "0.00" : String.format("%.2f", repValTotale).replace(",",".");
    }

    private boolean connessionePersaConAvviso(){
        return false;
    }


    /**
     * Each time the screen returns: asks to turn Bluetooth on, refreshes the printer icon and
     * labels, prints a pending statistics report and reloads the activity if settings asked for
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();

        //GESTISCO Bluetooth
        if (!mService.isBTopen()) {
            // The system enable dialog answers in onActivityResult with REQUEST_ENABLE_BT.
            Intent enableIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
        //fine lifecycle Bluetooth

        this.impostaIconaStampante(this.stampanteConnessa);

        // Refreshes labels in case names or prices were changed in settings.
        aggiornaTestiPulsantiReparto();

        // A pending report request is handled here, when the screen comes back.
        if(this.prefs.getBoolean("stampaTotali", false)){
            if(!connessionePersaConAvviso())
                stampaTotali();
            else{
                this.editor.putBoolean("stampaTotali", false);
                this.editor.commit();
            }
        }

        //se le impostazioni sono state modificate, ricarico l'activity stessa con le nuove impostazioni
        if(this.prefs.getBoolean("reloadLayout", false)){
            // Cleared before restarting, otherwise the new instance would reload again and loop.
            this.editor.putBoolean("reloadLayout", false);
            this.editor.commit();
            // Finishing and starting the same intent reruns onCreate, which reads the layout
            // preference again.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the Bluetooth service so the connection closes with the activity.
        super.onDestroy();
        // Stop the Bluetooth service
        if (mService != null) mService.stop();
        mService = null;
    }

    /**
     * Stores the connection flag that routes output in stampa and shows it as a normal or red
     * border on the printer button.
     */
    private void impostaIconaStampante(boolean tmpStampanteConnessa){
        this.stampanteConnessa=tmpStampanteConnessa;
        this.stampante.setBackgroundResource(tmpStampanteConnessa?R.drawable.homeicon_border:R.drawable.homeicon_border_red);
    }


    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Runs on the main thread, so it can show toasts and change the printer icon directly.
            switch (msg.what) {
                case 1: // cambio di stato della connessione
                    switch (msg.arg1) {
                        // Only this state marks the printer connected; other listed states show it
                        // as disconnected.
                        case 3: // connesso
                            Toast.makeText(activity, getResources().getText(R.string.bluetooth_connected).toString(), Toast.LENGTH_SHORT).show();
                            impostaIconaStampante(true);
                            break;

                        case 2:
                            impostaIconaStampante(false);
                            break;

                        case 1:
                        case 0:
                            impostaIconaStampante(false);
                            break;
                    }
                    break;
                // Lost and failed connections both switch output back to the virtual receipt.
                case 5: // connessione persa
                    Toast.makeText(activity, getResources().getText(R.string.bluetooth_lost_connection).toString(), Toast.LENGTH_SHORT).show();
                    impostaIconaStampante(false);
                    break;
                case 6: // connessione non riuscita
                    Toast.makeText(activity, getResources().getText(R.string.bluetooth_connection_failed).toString(), Toast.LENGTH_SHORT).show();
                    impostaIconaStampante(false);
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the two request codes are handled; others are ignored.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen device address comes back as an extra; the connection result
                    // arrives later through mHandler.
                    String address = data.getExtras().getString(
                            DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    con_dev = mService.getDevByMac(address);

                    mService.connect(con_dev);
                }
                break;
            // A refused enable request is ignored; printing still works through the virtual
            // receipt.
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(activity, getResources().getText(R.string.bluetooth_opened).toString(),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    /**
     * Handles the function buttons; fineScontrino and the currency suffix are read once per click
     * for the cases below.
     */
    class ClickEventSettings implements View.OnClickListener {
        public void onClick(View v) {
            boolean fineScontrino=prefs.getBoolean("fineScontrino", false);

            String txtValuta=prefs.getString("valuta", "").equals("")?"":" "+prefs.getString("valuta", "");

            switch (v.getId()) {
                case R.id.impostazioni:
                    // An empty saved password opens settings at once; otherwise the dialog input
                    // must equal it exactly.
                    final String password=prefs.getString("password", "");
                    if(password.equals("")){
                        Intent impostazioniIntent = new Intent(activity, Impostazioni.class);
                        startActivity(impostazioniIntent);
                    } else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setTitle(R.string.alert_digita_password_titolo);

                        final EditText input = new EditText(activity);
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        builder.setView(input);

                        builder.setPositiveButton(R.string.alert_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String value = input.getText().toString();
                                        if(value.equals(password)){
                                            Intent impostazioniIntent = new Intent(activity, Impostazioni.class);
                                            startActivity(impostazioniIntent);
                                        }else
                                            Toast.makeText(activity,getResources().getText(R.string.password_errata).toString(),Toast.LENGTH_LONG).show();
                                    }
                                });

                        builder.setNegativeButton(R.string.alert_chiudi,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                    break;
                case R.id.stampante:
                    // Device selection opens only while disconnected, so an active printer is
                    // never replaced from here.
                    if (!stampanteConnessa) {
                        // Launch the DeviceListActivity to see devices and do scan
                        Intent serverIntent = new Intent(activity, DeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                    } else{
                        Toast.makeText(activity, getResources().getText(R.string.stampante_gia_connessa).toString(),Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.feed:
                    // Feed prints a blank line through stampa, so it is also added to the reprint
                    // copy and, with no printer, to the virtual receipt.
                    if(!connessionePersaConAvviso()){
                        playTone(1000.0,0.1);
                        stampa("\n", false);
                    }
                    break;
                case R.id.info:
                    Intent intent = new Intent(activity, Info.class);
                    startActivity(intent);
                    break;
                case R.id.totale_mostra:
                    // Shows the open receipt total only while a receipt is open and the last key
                    // was a department hit; staDigitando defaults to true, so this is refused
                    // before any entry.
                    if(fineScontrino)
                        Toast.makeText(activity,getResources().getText(R.string.errore_fine_scontrino).toString(),Toast.LENGTH_LONG).show();
                    else if(prefs.getBoolean("staDigitando", true))
                        Toast.makeText(activity,getResources().getText(R.string.errore_no_reparto).toString(),Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(activity,getResources().getText(R.string.totale).toString()+txtValuta+" "+calcolaTotaleScontrino(),Toast.LENGTH_LONG).show();
                    break;
                case R.id.ripeti_stampa:
                    ristampaUltimoScontrino();
                    break;
                case R.id.contante:
                    // Change can be given only while the last total is kept, that is straight
                    // after Totale.
                    if(totaleUltimoScontrino==0){
                        Toast.makeText(activity,getResources().getText(R.string.errore_contante_fine_scontrino).toString(),Toast.LENGTH_LONG).show();
                    } else{
                        // Change = typed amount minus last total: paying 20 against 12.50 shows
                        // 7.50; a smaller payment gives a negative value.
                        Float importoPagato = Float.parseFloat(display.getText().toString());
                        String resto=String.format("%.2f", importoPagato-totaleUltimoScontrino).replace(",", ".");

                        Toast.makeText(activity,String.format(getResources().getString(R.string.resto), txtValuta, resto),Toast.LENGTH_LONG).show();
                        // Marks the receipt closed and makes the next digit start a fresh amount.
                        editor.putBoolean("fineScontrino", true);
                        editor.putBoolean("azzeraTotaleCorrenteProssimaDigitazione", true);
                        editor.commit();
                    }
                    break;
                // Closes the current receipt: prints the total, receipt number, date and footer,
                // shows the virtual receipt, then adds per-receipt amounts and hit counts into the
                // overall totals and clears the receipt.
                case R.id.totale:
                    playTone(1000.0,0.1);
                    String totaleScontrino=calcolaTotaleScontrino();

                    // Refused after a receipt is closed, with an empty receipt, or while an amount
                    // is typed but not yet assigned to a department.
                    if(fineScontrino || totaleScontrino.equals("0.00"))
                        Toast.makeText(activity,getResources().getText(R.string.errore_fine_scontrino).toString(),Toast.LENGTH_LONG).show();
                    else if(prefs.getBoolean("staDigitando", true))
                        Toast.makeText(activity,getResources().getText(R.string.errore_no_reparto).toString(),Toast.LENGTH_LONG).show();
                    else if(!connessionePersaConAvviso()) {
                        // Kept so that Contante can compute change from the last total. Any
                        // department hit resets it to 0, so change only works straight after a total.
                        totaleUltimoScontrino=Float.parseFloat(totaleScontrino);
                        stampaRigaSeparazione("-");
                        stampaRigaVoceImporto(getResources().getText(R.string.totale).toString()+txtValuta, Float.parseFloat(totaleScontrino), true);


                        // The receipt counter is raised here but stored only in the commit after
                        // the totals loop.
                        int numeroScontrini = prefs.getInt("numeroScontrini", 0);
                        numeroScontrini++;

                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat(getResources().getText(R.string.formato_data).toString());
                        String dataFormattata = df.format(c.getTime());


                        // The date pattern comes from resources, so the printed date follows the
                        // app's string.
                        String datiScontrino=String.format(getResources().getString(R.string.scontrino_data_num), numeroScontrini, dataFormattata);
                        stampa("\n", false);
                        stampaRigaCentrata(datiScontrino, false);
                        stampa("\n", false);



                        stampaMultiRigaCentrata(prefs.getString("testoFineScontrino", ""));

                        stampa(Utilities.feedTerminazioneScontrino, false);


                        // Shown before the totals are rolled over; the dialog already holds its
                        // text.
                        mostraScontrinoVirtuale();

                        // For each department, per-receipt hits and amounts are added to the
                        // overall counters read by stampaTotali.
                        String nomeIdReparto, numLedingZeros, nomeCampoBattuteScontrinoAttuale, nomeCampoBattuteGenerale;
                        //aggiornamento importi generali
                        for(short i=1;i<=Utilities.numReparti;i++) {
                            numLedingZeros = String.format("%02d", i);
                            nomeIdReparto="rep"+numLedingZeros;

                            //aggiornamento contatore battute scontrino
                            nomeCampoBattuteScontrinoAttuale="battuteScontrinoAttuale_"+nomeIdReparto;
                            nomeCampoBattuteGenerale="battuteGenerale_"+nomeIdReparto;
                            int battuteScontrinoAttuale=prefs.getInt(nomeCampoBattuteScontrinoAttuale, 0);
                            int battute=prefs.getInt(nomeCampoBattuteGenerale, 0);
                            editor.putInt(nomeCampoBattuteGenerale, battute+battuteScontrinoAttuale);

                            //aggiornamento importi generali
                            float totalePrecedenteGeneraleReparto=prefs.getFloat("generale_"+nomeIdReparto, 0);
                            float totaleRepartoScontrinoAttuale=prefs.getFloat(nomeIdReparto, 0);
                            editor.putFloat("generale_"+nomeIdReparto, totalePrecedenteGeneraleReparto+totaleRepartoScontrinoAttuale);
                        }
                        // Clearing stampataIntestazione makes the next department hit print a new
                        // header.
                        editor.putString("totaleCorrente", "0");
                        editor.putBoolean("fineScontrino", true);
                        editor.putInt("numeroScontrini", numeroScontrini);
                        editor.putBoolean("stampataIntestazione", false);
                        editor.commit();
                        //fine aggiornamento importi generali

                        azzeraReparti();
                        // The display shows the closed total while totaleCorrente is already "0",
                        // so the next digit starts a new amount.
                        display.setText(totaleScontrino);
                    }
                    break;
            }
        }
    }

    /**
     * Deletes the last typed character; deleting the only character leaves "0" and clears
     * staDigitando.
     */
    class ClickEventCancel implements View.OnClickListener {
        public void onClick(View v) {
            playTone(1000.0,0.1);

            String totaleCorrente=prefs.getString("totaleCorrente", "0");

            String nuovoTotaleCorrente;
            // Any single-character amount, including "0", becomes "0"; "12" becomes "1" and "1."
            // becomes "1".
            if (totaleCorrente.length()==1){
                nuovoTotaleCorrente="0";
                editor.putBoolean("staDigitando", false);
            } else{
                if(totaleCorrente.equals("0"))
                    return;
                nuovoTotaleCorrente=totaleCorrente.substring(0, totaleCorrente.length() - 1);
            }

            editor.putString("totaleCorrente", nuovoTotaleCorrente);
            // Editing reopens the receipt, so reprinting is refused until the next close.
            editor.putBoolean("fineScontrino", false);
            editor.commit();

            display.setText(nuovoTotaleCorrente);
        }
    }


    /**
     * Appends a digit or a decimal point to the typed amount, keeping at most seven integer digits
     * and two decimals.
     */
    class ClickEventTastierino implements View.OnClickListener {
        public void onClick(View v) {
            playTone(1000.0,0.1);

            // The key's value is taken from its resource name: "b_7" gives "7" and "b_dot" means a
            // point.
            String nomePulsante=getResources().getResourceEntryName(v.getId());

            // Set after a department hit or Contante, so the first digit replaces the shown amount
            // instead of extending it.
            boolean azzeraTotaleCorrente=prefs.getBoolean("azzeraTotaleCorrenteProssimaDigitazione", false);
            if(azzeraTotaleCorrente){
                editor.putBoolean("azzeraTotaleCorrenteProssimaDigitazione", false);
                editor.putString("totaleCorrente", "0");
                editor.commit();
            }

            String totaleCorrente=prefs.getString("totaleCorrente", "0");
            // Limit -1 keeps a trailing empty part, so "12." splits into two parts and a second
            // point is refused. Checks below: "0" plus 0 is ignored, "12.34" takes no more keys,
            // "1234567" takes a point but no digit.
            String[] parts = totaleCorrente.split("\\.", -1);

            // ignoro zeri iniziali, più di due decimali, un secondo punto e più di 7 cifre intere
            if(
                    (nomePulsante.equals("b_0") && totaleCorrente.equals("0")) ||
                            (parts.length==2 && parts[1].length()>1) ||
                            (nomePulsante.equals("b_dot") && parts.length==2) ||
                            (!nomePulsante.equals("b_dot") && parts.length==1 && parts[0].length()>=7)
            )
                return;

            String nuovoTotaleCorrente;

            // A point is appended as is, so "0" becomes "0."; a digit replaces a bare "0", so "0"
            // then 5 gives "5", not "05".
            if(nomePulsante.equals("b_dot"))
                nuovoTotaleCorrente=totaleCorrente+".";
            else{


                if(totaleCorrente.equals("0"))
                    nuovoTotaleCorrente=nomePulsante.replace("b_", "");
                else
                    nuovoTotaleCorrente=totaleCorrente+nomePulsante.replace("b_", "");
            }

            editor.putString("totaleCorrente", nuovoTotaleCorrente);
            editor.putBoolean("fineScontrino", false);
            // staDigitando true means an amount awaits a department, which blocks Totale and the
            // total display.
            editor.putBoolean("staDigitando", true);
            editor.commit();

            display.setText(nuovoTotaleCorrente);
        }
    }

    /**
     * Adds the typed amount, or a quick key's fixed price, to a department on the current receipt,
     * prints its line and readies the keypad for the next amount.
     */
    class ClickEventReparto implements View.OnClickListener {
        public void onClick(View v) {
            playTone(1000.0,0.1);

            // The button's resource name, such as "repC", gives its column letter.
            String nomeRepartoLeggibile=getResources().getResourceEntryName(v.getId());

            char nomeCarattereReparto=nomeRepartoLeggibile.replace("rep", "").charAt(0);

            // Buttons are named repA to repF, so subtracting inizialePrimoReparto ('A') gives the
            // column 0 to 5. It must match the letters used when the buttons are looked up in
            // onCreate and in aggiornaTestiPulsantiReparto.
            short i=(short)(nomeCarattereReparto - inizialePrimoReparto);

            // Same mapping as aggiornaTestiPulsantiReparto, so the key matches the label on the
            // button.
            int numeroEffettivoReparto=elementoSpinnerAttivo*Utilities.numRepartiPerColonna+i+1;
            String numLedingZeros = String.format("%02d", numeroEffettivoReparto);
            String nomeIdReparto="rep"+numLedingZeros;

            //controllo se è un tasto rapido e se è così, resetto il fine scontrino
            boolean tastoRapido=prefs.getBoolean("tastoRapido"+numLedingZeros, false);
            // A quick key reopens a closed receipt, so it can start a new sale straight after
            // Totale.
            if(tastoRapido){
                editor.putBoolean("fineScontrino", false);
                editor.commit();
            }


            // Ordinary departments are refused after a receipt is closed until a keypad key
            // reopens it.
            boolean fineScontrino=prefs.getBoolean("fineScontrino", false);
            if(fineScontrino){
                Toast.makeText(activity,getResources().getText(R.string.errore_fine_scontrino).toString(),Toast.LENGTH_LONG).show();
            } else{
                String nomeCampoBattuteScontrinoAttuale="battuteScontrinoAttuale_"+nomeIdReparto;
                int battuteScontrinoAttuale=prefs.getInt(nomeCampoBattuteScontrinoAttuale, 0);
                String totaleCorrente;
                // A quick key replaces the typed amount with its price and shows it.
                if(tastoRapido){
                    totaleCorrente=String.format("%.2f", prefs.getFloat("prezzo"+numLedingZeros, 0)).replace(",", ".");
                    editor.putString("totaleCorrente", totaleCorrente);
                    editor.commit();
                    display.setText(totaleCorrente);
                }
                else
                    totaleCorrente=prefs.getString("totaleCorrente", "0");

                // Zero forms of the typed amount are ignored for ordinary keys; a quick key with
                // price 0 still adds a hit.
                if((!tastoRapido && (totaleCorrente.equals("0") || totaleCorrente.equals("0.0") || totaleCorrente.equals("0.") || totaleCorrente.equals("0.00"))) || connessionePersaConAvviso())
                    return;

                // Counted per receipt; Totale later rolls this into the overall hit count.
                editor.putInt(nomeCampoBattuteScontrinoAttuale, battuteScontrinoAttuale+1);

                float totalePrecedenteReparto=prefs.getFloat(nomeIdReparto, 0);
                // The amount is parsed from the typed string, which the keypad keeps in
                // dot-decimal form.
                editor.putFloat(nomeIdReparto, (totalePrecedenteReparto+Float.parseFloat(totaleCorrente)));

                //ottenuto l'id del reparto, ottengo il nome utente del reparto
                String nomeReparto=nomeIdReparto.replace("rep", "nomeRep");

                String s=prefs.getString(nomeReparto, "").equals("")?getResources().getText(R.string.rep).toString()+" "+numLedingZeros:prefs.getString(nomeReparto, "");

                // The first hit of a receipt prints the header, which also clears the previous
                // virtual receipt and reprint copy.
                boolean stampataIntestazione=prefs.getBoolean("stampataIntestazione", false);
                if(!stampataIntestazione){
                    stampaIntestazione();
                }

                stampaRigaVoceImporto(s, Float.parseFloat(totaleCorrente), false);



                // The next digit starts a new amount while the current one stays on the display.
                editor.putBoolean("azzeraTotaleCorrenteProssimaDigitazione", true);

                // Clearing this lets Totale and the total display accept the receipt.
                editor.putBoolean("staDigitando", false);

                editor.commit();

                // Any hit drops the kept last total, so Contante works only right after Totale.
                totaleUltimoScontrino=0.0f;
            }

        }
    }
}
