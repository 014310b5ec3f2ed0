// Stand-in for Google Maps v1 (com.google.android.maps), a device library served by no registry:
// a layer on a MapView; this one draws nothing.
package com.google.android.maps;

public abstract class Overlay {
}
