/*
 * Bean holding a printer name and the names of its medias.
 */
package com.sollanor.print;

import java.util.ArrayList;
import java.util.List;

public class Printer {

    private String name;
    private List<String> medias = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMedias() {
        return medias;
    }

    public void setMedias(List<String> medias) {
        this.medias = medias;
    }

    /**
     * @return les medias (bacs) de l'imprimante séparés par des ";"
     */
    public static String getMediasString(Printer printer) {
        // Joins the medias in list order with ";": medias A and B give "A;B", and an empty list
        // gives an empty string.
        return String.join(";", printer.getMedias());
    }
}
