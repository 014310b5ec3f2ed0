/*
 * Shows tracked locations as pins on a Google map. Points arrive three ways: a stored track read
 * by a background thread when the launching intent has "indexId", a single point carried in the
 * launching intent's extras, and live points sent by broadcast. Each path packs the point into a
 * Bundle and sends it to progressHandler, which was created with the activity and so runs its
 * messages on the UI thread. The handler picks a drawable from the pin type and calls
 * setPointWithLocation, which adds a one-item overlay and centres the map on the point. The
 * broadcast receiver is registered in onCreate and must be unregistered in onDestroy.
 */
package com.quavedor.ljsoft.smarttracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class SmartGoogleMaps extends MapActivity
{
	/**
	 * Degrees are multiplied by this to get the integer microdegrees GeoPoint takes, e.g. 37.5665
	 * becomes 37566500; the int cast drops any further digits.
	 */
	public static final int GOOGLE_ACCURACY = 1000000;
	/**
	 * Used both as menu item ids and as the switch cases in onOptionsItemSelected.
	 */
	private static final int MODE_MAP = 0;
	private static final int MODE_SATELLITE = 1;

	/**
	 * The handler compares the pin type against these four values; a point with any other type is
	 * not drawn.
	 */
	public static final String PIN_TYPE_START = "start";
	public static final String PIN_TYPE_END = "end";
	public static final String PIN_TYPE_SPOT = "spot";
	public static final String PIN_TYPE_TRACE = "trace";

	/** Declared in the manifest with signature protection; the app holds it to send live points. */
	public static final String PERMISSION_UPDATE_MAP = "com.quavedor.ljsoft.smarttracker.permission.UPDATE_MAP";

	private MapView mapView;
	private List<Overlay> mapOverlays;
	/**
	 * Constructing SmartTrackerDb opens the database and starts its own writer thread; the same
	 * object is read by OverlayThread off the UI thread.
	 */
	SmartTrackerDb smartTrackerDb;

	private Drawable pinStartDrawable;
	private Drawable pinEndDrawable;
	private Drawable pinSpotDrawable;
	private Drawable pinTraceDrawable;

	BroadcastReceiver broadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		smartTrackerDb = new SmartTrackerDb(getApplicationContext());
		Intent intent;
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		// Starting zoom only; setPointWithLocation reads the current zoom and sets it again after
		// each move, so a zoom the user picked is kept.
		mapView.getController().setZoom(15);
		pinStartDrawable = getResources().getDrawable(R.drawable.pin_start);
		pinEndDrawable = getResources().getDrawable(R.drawable.pin_end);
		pinSpotDrawable = getResources().getDrawable(R.drawable.pin_spot);
		pinTraceDrawable = getResources().getDrawable(R.drawable.pin_trace);

		intent = getIntent();
		String indexId = intent.getStringExtra("indexId");
		// The stored track is loaded only when an index id was passed; the thread reads the same
		// extra again itself.
		if (indexId != null)
			OverlayThread().start();
		// A single point from SmartTracker.showMap(LocationInfo) is drawn like a live one.
		if (intent.hasExtra("longitude"))
			setPointWithIntent(intent);

		broadcastReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				setPointWithIntent(intent);
			}
		};
		// Live points arrive through this action, only from senders that hold the app's own
		// signature permission. The receiver registered here is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter("android.intent.action.updatemap");
		// Passing the permission as the third argument makes the system deliver only broadcasts
		// whose sender holds it.
		registerReceiver(broadcastReceiver, filter, PERMISSION_UPDATE_MAP, null);
	}
	
	protected void onDestroy()
    {
    	// Unregistered before super.onDestroy so the receiver does not outlive the activity that
    	// registered it.
    	unregisterReceiver(broadcastReceiver);
    	super.onDestroy();
    }

	@Override
	protected boolean isRouteDisplayed()
	{
		// MapActivity requires this; no route is shown, so it returns false.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MODE_MAP, 0, R.string.menu_map_mode);
		menu.add(0, MODE_SATELLITE, 0, R.string.menu_satellite_mode);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays true for the two map modes handled here; any other item is passed to super and its
		// result returned.
		boolean ret = true;

		switch (item.getItemId())
		{
		case MODE_MAP:
			mapView.setSatellite(false);
			break;
		case MODE_SATELLITE:
			mapView.setSatellite(true);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
	
	/**
	 * Copies the extras into a LocationInfo and then into a Bundle for progressHandler, so a point
	 * from onCreate or the receiver takes the same path as stored rows. A missing trackingIndex
	 * becomes 0 and missing string extras become null.
	 */
	public void setPointWithIntent(Intent intent)
	{
		SmartTrackerDb.LocationInfo locationInfo = smartTrackerDb.new LocationInfo();		
		locationInfo.trackingIndex = intent.getIntExtra("trackingIndex", 0);
		locationInfo.longitude = intent.getStringExtra("longitude");
		locationInfo.latitude = intent.getStringExtra("latitude");
		locationInfo.altitude = intent.getStringExtra("altitude");
		locationInfo.accuracy = intent.getStringExtra("accuracy");
		locationInfo.bearing = intent.getStringExtra("bearing");
		locationInfo.speed = intent.getStringExtra("speed");
		locationInfo.time = intent.getStringExtra("time");
		locationInfo.spot = intent.getStringExtra("spot");
		locationInfo.pinType = intent.getStringExtra("pinType");

		// The message comes from the handler, so sendMessage delivers it to that handler's
		// handleMessage.
		final Message msg = progressHandler.obtainMessage(); 
		final Bundle data = new Bundle();
		data.putInt("trackingIndex", locationInfo.trackingIndex);
		data.putString("longitude", locationInfo.longitude);
		data.putString("latitude",  locationInfo.latitude);
		data.putString("altitude", locationInfo.altitude);
		data.putString("accuracy", locationInfo.accuracy);
		data.putString("bearing", locationInfo.bearing);
		data.putString("speed", locationInfo.speed);
		data.putString("time", locationInfo.time);
		data.putString("spot", locationInfo.spot);
		data.putString("pinType", locationInfo.pinType);
		
		msg.setData(data);
		progressHandler.sendMessage(msg);
	}
	

    // 핸들러를 통한 UI변경
    final Handler progressHandler = new Handler(){
        // Rebuilds the LocationInfo from the Bundle keys written by setPointWithIntent and
        // OverlayThread; both senders must use the same key names.
        public void handleMessage(Message msg){
        	Bundle data = msg.getData();
        	SmartTrackerDb.LocationInfo locationInfo = smartTrackerDb.new LocationInfo();		
    		locationInfo.trackingIndex = data.getInt("trackingIndex"); 
    		locationInfo.longitude = data.getString("longitude");
    		locationInfo.latitude = data.getString("latitude");
    		locationInfo.altitude = data.getString("altitude");
    		locationInfo.accuracy = data.getString("accuracy");
    		locationInfo.bearing = data.getString("bearing");
    		locationInfo.speed = data.getString("speed");
    		locationInfo.time =  data.getString("time");
    		locationInfo.spot = data.getString("spot");
    		locationInfo.pinType = data.getString("pinType");
    		
    		// Start, end, spot and trace each get their own drawable; a pin type matching none of
    		// them falls through and nothing is added to the map.
    		if(locationInfo.pinType.equals(PIN_TYPE_START))
    			setPointWithLocation(locationInfo, pinStartDrawable);
    		else if(locationInfo.pinType.equals(PIN_TYPE_END))
    			setPointWithLocation(locationInfo, pinEndDrawable);
    		else if(locationInfo.pinType.equals(PIN_TYPE_SPOT))
    			setPointWithLocation(locationInfo, pinSpotDrawable);
    		else if(locationInfo.pinType.equals(PIN_TYPE_TRACE))
    			setPointWithLocation(locationInfo, pinTraceDrawable);
    }
    };


	
	/**
	 * Adds one point as its own overlay holding a single item, so the overlay list grows by one
	 * for each point drawn. Latitude and longitude must parse as doubles, or parseDouble throws
	 * NumberFormatException.
	 */
	public void setPointWithLocation(SmartTrackerDb.LocationInfo locationInfo, Drawable drawable)
	{
		boolean spot = false;
		if(locationInfo.spot.equals(SmartTracker.SPOT_YES))
			spot = true;
		
		// Read before animateTo so the same level can be set again afterwards.
		int zoomLevel = mapView.getZoomLevel();
		mapOverlays = mapView.getOverlays();

		// For example, a latitude string "37.5665" becomes 37566500 and a longitude "126.978"
		// becomes 126978000.
		int latitude = (int) (Double.parseDouble(locationInfo.latitude) * GOOGLE_ACCURACY);
		int longitude = (int) (Double.parseDouble(locationInfo.longitude) * GOOGLE_ACCURACY);
		GeoPoint point = new GeoPoint(latitude, longitude);

		String postInfo = getString(R.string.post_info);
		// With trackingIndex 5 the title is the post_info string followed by "[5]".
		String title = postInfo + "[" + locationInfo.trackingIndex + "]";
		String longitude_str = getString(R.string.longitude);
		String latitude_str = getString(R.string.latitude);
		String snippet =  longitude_str + ":" + locationInfo.longitude  + "\n" + latitude_str + ":" + locationInfo.latitude;
		OverlayItem overlayitem = new OverlayItem(point, title, snippet);
		
		// The spot flag, the chosen drawable and this activity are handed to the overlay along
		// with its single item.
		SmartItemizedOverlay itemizedoverlay = new SmartItemizedOverlay(spot, drawable, this);
		itemizedoverlay.addOverlay(overlayitem);
		mapOverlays.add(itemizedoverlay);

		MapController mapController = mapView.getController();
		mapController.animateTo(point);
		mapController.setZoom(zoomLevel);
	}
	
	
	
	/**
	 * Returns an unstarted thread; onCreate starts it. It reads the location rows for the intent's
	 * indexId in cursor order and sends a message for each row it chooses to draw, using the row
	 * position as trackingIndex.
	 */
	public Thread OverlayThread()
	{
		return new Thread()
		{
			public void run()
			{
				Intent intent = getIntent();
				String indexId = intent.getStringExtra("indexId");
				int rowsSinceDrawn = 999;

				Cursor cursor = smartTrackerDb.queryLocationData(indexId);

				// A null cursor or one with no rows sends nothing; a non-null cursor is closed
				// either way.
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						int count = cursor.getCount();

						for (int i = 0; i < count; i++)
						{
							final Message msg = progressHandler.obtainMessage(); 
							final Bundle data = new Bundle();
							data.putInt("trackingIndex", i);
							data.putString("longitude", cursor.getString(SmartTrackerDb.IDX_LOCATION_LONGITUDE));
							data.putString("latitude", cursor.getString(SmartTrackerDb.IDX_LOCATION_LATITUDE));
							data.putString("altitude", cursor.getString(SmartTrackerDb.IDX_LOCATION_ALTITUDE));
							data.putString("accuracy", cursor.getString(SmartTrackerDb.IDX_LOCATION_ACCURARY));
							data.putString("bearing", cursor.getString(SmartTrackerDb.IDX_LOCATION_BEARING));
							data.putString("speed", cursor.getString(SmartTrackerDb.IDX_LOCATION_SPEED));
							data.putString("time", cursor.getString(SmartTrackerDb.IDX_LOCATION_TIME));
							data.putString("spot", cursor.getString(SmartTrackerDb.IDX_LOCATION_SPOT));

							// The first row is always the start pin, so a one-row track shows only
							// a start pin; the last row of a longer track is the end pin, and rows
							// between are spot or trace by their spot column.
							if (i == 0)
								data.putString("pinType", PIN_TYPE_START);
							else if (i == (count-1))
								data.putString("pinType", PIN_TYPE_END);
							else if (cursor.getString(SmartTrackerDb.IDX_LOCATION_SPOT).equals(SmartTracker.SPOT_YES))
								data.putString("pinType", PIN_TYPE_SPOT);
							else
								data.putString("pinType", PIN_TYPE_TRACE);
							
							// Not every row is drawn. rowsSinceDrawn starts at 999, so row 0 is
							// drawn. After that a row is drawn when rowsSinceDrawn reaches 3, or
							// when the row is a spot or the last row. With no spots in 10 rows,
							// rows 0, 3, 6 and 9 are drawn.
							if (rowsSinceDrawn > 2 || cursor.getString(SmartTrackerDb.IDX_LOCATION_SPOT).equals(SmartTracker.SPOT_YES) || i == (count-1) )
							{
								msg.setData(data);
								progressHandler.sendMessage(msg);
								rowsSinceDrawn = 0;
							}

							rowsSinceDrawn++;
							// Advances in step with i; the loop runs count times, so it never
							// reads past the last row.
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
			}
		};
	}
}
