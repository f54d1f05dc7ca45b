// Stand-in for Distant Horizons' DataCorruptedException (not the real class): stored or received
// data could not be read.
package com.seibel.distanthorizons.core.util.objects;

public class DataCorruptedException extends Exception {
    public DataCorruptedException(String message) {
        super(message);
    }
}
