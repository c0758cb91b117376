package com.alnora.szgc.data;

/**
 * A city with its scenes and spots; it finds them as a scene does.
 */
public class CityObject extends SceneObject {
}
