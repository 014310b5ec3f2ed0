package com.quavedor.ljsoft.smarttracker;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * One pin layer of SmartGoogleMaps: the items it is given, drawn with the pin drawable of their
 * kind. spot tells whether the pin marks a reported spot.
 */
public class SmartItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private final ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	boolean spot;

	public SmartItemizedOverlay(boolean spot, Drawable defaultMarker, Context context) {
		super(defaultMarker);
		this.spot = spot;
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}
}
