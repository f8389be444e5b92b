package it.pelsaria.registratorecassafree;

// ATTENZIONE: le costanti definite qui sono visibili a tutte le classi del package

public class Utilities {

    // indica se si tratta della versione free
    static final boolean versioneFree = true;

    // imposta l'entità della stampa del feed dal termine della stampa dello scontrino
    static final String feedTerminazioneScontrino = "\n\n\n";

    // contiene il numero di reparti gestiti dall'app
    static final short numReparti = 96;

    // reparti per colonna e quindi per elemento dello spinner
    static final short numRepartiPerColonna = 6;

    // numero massimo di colonne per il testo grande
    static final short maxColTestoGrande = 32;

    // numero massimo di colonne per il testo normale
    static final short maxColTestoNormale = 32;

    // indica la lunghezza massima per il reparto
    static final short maxCharReparti = 20;

    /**
     * Only static constants are held here. numReparti 96 over numRepartiPerColonna 6 gives 16
     * spinner pages, covering indices 0 to 95.
     */
    public Utilities() {
    }
}
