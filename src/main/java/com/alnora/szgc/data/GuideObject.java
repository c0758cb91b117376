package com.alnora.szgc.data;

import java.io.Serializable;

/**
 * A guide of a tour object, as listed by ITourData.getGuideList.
 */
public class GuideObject implements Serializable {
}
