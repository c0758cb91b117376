package com.alnora.szgc.rangeaudio;

import com.alnora.szgc.data.ITourData;

/**
 * An object that may be narrated, with its distance from the position in metres.
 */
public class PointTag {
    public final ITourData td;
    public final int distance;

    public PointTag(ITourData td, int distance) {
        this.td = td;
        this.distance = distance;
    }
}
