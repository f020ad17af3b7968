/*
 * Declares an empty abstract base class with only a public no-argument constructor.
 */
package com.lanmelio.mizudroid.opuspack;

public abstract class OpusBase {

    public OpusBase() {
    }

}
