/*
 * Pairs an Unzip task with a download id and keeps a static, app-wide list of these pairs, so
 * other code can ask whether an id is being extracted and fetch its task. Lookups are linear
 * searches by id.
 */
package com.garvetra.games;

import java.util.ArrayList;
import java.util.List;

public class UnzippingGame {
    static List<UnzippingGame> zips = new ArrayList<>();

    private Unzip unzip;
    private long id;

    public UnzippingGame(Unzip unzip, long id){
        this.unzip = unzip;
        this.id = id;
    }

    /**
     * Scans the whole list even after a match, so a duplicate id still gives true.
     */
    public static boolean hasZipUnzipping(long someId){
        boolean haveSomething = false;

        for (UnzippingGame unzipping: zips) {
            if(unzipping.getId() == someId){
                haveSomething = true;
            }
        }

        return haveSomething;
    }

    /**
     * Returns the task of the first match in list order, or null when the id is absent.
     */
    public static Unzip getUnzip(long someId){
        for (UnzippingGame unzipping: zips) {
            if(unzipping.getId() == someId){
                return unzipping.getUnzip();
            }
        }

        return null;
    }

    public Unzip getUnzip(){
        return this.unzip;
    }

    public void setUnzip(Unzip unzip) {
        this.unzip = unzip;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
