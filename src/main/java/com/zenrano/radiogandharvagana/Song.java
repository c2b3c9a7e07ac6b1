package com.zenrano.radiogandharvagana;

import android.text.TextUtils;

public class Song {
    public String titre;
    public String artiste;
    public String pochette;
    public String lien_achat;

    public Song() {
    }

    public Song(String titre, String artiste, String pochette) {
        this.titre = titre;
        this.artiste = artiste;
        this.pochette = pochette;
    }

    // Two songs are the same track when title and artist match; cover and purchase link follow it.
    @Override
    public boolean equals(Object o) {
        return o instanceof Song && TextUtils.equals(titre, ((Song) o).titre)
                && TextUtils.equals(artiste, ((Song) o).artiste);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal songs hash alike. A null field counts
        // as "null".
        return (titre + "|" + artiste).hashCode();
    }

    @Override
    public String toString() {
        // For example, "Raag Yaman - Gandharva Ensemble".
        return titre + " - " + artiste;
    }
}
