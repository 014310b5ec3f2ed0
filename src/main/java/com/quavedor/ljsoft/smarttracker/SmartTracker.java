/*
 * Records GPS sessions and lets the user browse and export them. The screen registers a location
 * listener, a GPS status listener and an NMEA listener with the LocationManager. Each fix is shown
 * on screen through a Handler, and while a session is active each fix and each accepted RMC
 * sentence is stored through SmartTrackerDb. Sessions are started from a name dialog, stopped from
 * a confirm dialog that flushes stored data and writes an end date, and may be resumed from the
 * last stopped one. The listener callbacks and the buttons share the flags bSavingDb, spot and
 * bRealTrace, plus the tracking, preTracking and trackingIndex fields.
 */
package com.quavedor.ljsoft.smarttracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavedor.ljsoft.common.LJSoftIntro;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SmartTracker extends Activity {
	/**
	 * Menu item ids: onCreateOptionsMenu adds items with these ids and onOptionsItemSelected
	 * routes on them, so both places must use the same constants.
	 */
	static final private int MENU_SETTING = Menu.FIRST; 
	static final private int MENU_QUIT = Menu.FIRST+1;
	

	LocationManager locationManager;
	/**
	 * Last location handed to the listener; saveLocation refuses to store anything while it is
	 * null.
	 */
	Location currLocation;
	private final LocationListener locationListener = new LjSoftLocationListener();

	TextView tvLocationInformation;
	TextView tvGpsStatus;
	TextView tvTrackingStatus;
	ImageView ivGps;
	TextView tvCopyright;
	/**
	 * Values of the last non-null fix; if a callback brings a null location, the previous values
	 * are shown and recorded again.
	 */
	double longitude;
	double latitude;
	double altitude;
	float accuracy;
	float bearing;
	float speed;
	long time;
	Button btnStartTracking;
	Button btnViewMapMode;
	Button btnReportSpot;
	TextView tvTrackingIndex;

	/**
	 * Last sentence passed to saveNmea, so a sentence identical to the one just before it is not
	 * stored twice.
	 */
	String preNmeaRaw;
	String gpsStatus;
	ListView lvTrackingList;
	/**
	 * The adapter and the activity share one list: the TrackingAdapter constructor points getItems
	 * at the same list, so the refill in setListData is what getView reads.
	 */
	public TrackingAdapter trackingAdapter;
	private ArrayList<SmartTrackerDb.Tracking> trackingItems = new ArrayList<SmartTrackerDb.Tracking>();
	public ArrayList<SmartTrackerDb.Tracking> getItems;
	/**
	 * Arms the two-step exit in onKeyDown; every button and list action clears it, so only two
	 * back presses in a row lead to the exit prompt.
	 */
	boolean exitApp = false; // 첫 실행으로 app종료 플래그 초기화.

	SmartTrackerDb smartTrackerDb;
	/**
	 * The running session. preTracking holds a copy of the last stopped one, and an empty
	 * trackingId there means no session can be resumed.
	 */
	SmartTrackerDb.Tracking tracking;
	SmartTrackerDb.Tracking preTracking;
	public final static String NMEA_TAG_GPRMC = "$GPRMC";
	public final static String SPOT_YES = "Y";
	public final static String SPOT_NO = "N";

	/**
	 * Capture switches and location request limits; onCreate sets them before calling initialize.
	 */
	boolean settingSavingNmeaYn;
	boolean settingSavingLocationYn;
	int settingDistance;
	int settingMinTime;

	/**
	 * All view updates go through this handler, which picks the view by the "type" key matched
	 * against string resources. Location messages also enable the spot button once the index is
	 * above 0. The index sent is the value before the current fix is saved, so the first stored
	 * fix carries 0 and the button turns on with the second fix.
	 */
	final Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data.getString("type").equals(getString(R.string.location_info))) {
				tvLocationInformation.setText(data.getString("data"));
				tvTrackingIndex.setText("" + data.getInt("trackingIndex"));
				if (data.getInt("trackingIndex")>0) {
					btnReportSpot.setEnabled(true);
				} else {
					btnReportSpot.setEnabled(false);
				}
			} else if (data.getString("type").equals(getString(R.string.status))) {
				tvGpsStatus.setText(data.getString("data"));
			} else if (data.getString("type").equals(getString(R.string.tracking))) {
				tvTrackingStatus.setText(data.getString("data"));
			}
		}
	};

	/**
	 * True while a session is recording. It gates NMEA and location storage and decides whether
	 * the start button stops a session or starts one.
	 */
	boolean bSavingDb = false;

	/**
	 * Sequence number stamped on each stored location. It is incremented only in saveLocation and
	 * reset to 0 when a session stops or a new name is requested.
	 */
	int trackingIndex = 0;

	/**
	 * Stores raw sentences only while recording, tagging each one with the session id current at
	 * the moment it arrives.
	 */
	GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
		public void onNmeaReceived(long timestamp, String nmea) {
			if (bSavingDb) {
				if (!nmea.equals(preNmeaRaw)) {
					SmartTrackerDb.NmeaRaw nmeaRaw = smartTrackerDb.new NmeaRaw();
					nmeaRaw.trackingId = tracking.trackingId;
					nmeaRaw.nmeaRaw = nmea;
					saveNmea(nmeaRaw);
					preNmeaRaw = nmea;
				}
			}
		}
	};

	/**
	 * Turns each GPS event into a status text and an on/off icon: started, first fix and satellite
	 * status show the on icon, and stopped or any other event shows the off icon.
	 */
	GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
				gpsStatus = getString(R.string.GPS_EVENT_FIRST_FIX);
				ivGps.setImageDrawable(getResources().getDrawable(
						R.drawable.gps_on));
			} else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				gpsStatus = getString(R.string.GPS_EVENT_SATELLITE_STATUS);
				ivGps.setImageDrawable(getResources().getDrawable(
						R.drawable.gps_on));
			} else if (event == GpsStatus.GPS_EVENT_STARTED) {
				gpsStatus = getString(R.string.GPS_EVENT_STARTED);
				ivGps.setImageDrawable(getResources().getDrawable(
						R.drawable.gps_on));
			} else if (event == GpsStatus.GPS_EVENT_STOPPED) {
				gpsStatus = getString(R.string.GPS_EVENT_STOPPED);
				ivGps.setImageDrawable(getResources().getDrawable(
						R.drawable.gps_off));
			} else {
				gpsStatus = getString(R.string.GPS_EVENT_NONE);
				ivGps.setImageDrawable(getResources().getDrawable(
						R.drawable.gps_off));
			}
			StringBuilder gpsStatusString = new StringBuilder();
			// The "status:" prefix is left off for the none text, so that message stands alone.
			if (!gpsStatus.equals(getString(R.string.GPS_EVENT_NONE))) {
				gpsStatusString.append(getString(R.string.status)).append(": ")
						.append(gpsStatus);
			} else {
				gpsStatusString.append(gpsStatus);
			}
			Message msg = progressHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("type", getString(R.string.status));
			data.putString("data", gpsStatusString.toString());
			msg.setData(data);
			progressHandler.sendMessage(msg);
		}
	};

	/**
	 * Opens the map screen with every field of one location passed as an extra, together with its
	 * session id.
	 */
	public void showMap(SmartTrackerDb.LocationInfo locationInfo) {
		Intent intent = new Intent(SmartTracker.this, SmartGoogleMaps.class);
		intent.putExtra("indexId", locationInfo.trackingId);
		intent.putExtra("longitude", locationInfo.longitude);
		intent.putExtra("latitude", locationInfo.latitude);
		intent.putExtra("altitude", locationInfo.altitude);
		intent.putExtra("accuracy", locationInfo.accuracy);
		intent.putExtra("bearing", locationInfo.bearing);
		intent.putExtra("speed", locationInfo.speed);
		intent.putExtra("time", locationInfo.time);
		intent.putExtra("spot", locationInfo.spot);
		intent.putExtra("pinType", locationInfo.pinType);
		startActivity(intent);
	}

	/**
	 * Opens the map screen with only a session id; the list menu uses this to draw a stored
	 * session.
	 */
	public void showMap(String indexId) {
		Intent intent = new Intent(SmartTracker.this, SmartGoogleMaps.class);
		intent.putExtra("indexId", indexId);
		startActivity(intent);
	}

	/**
	 * Broadcasts one fix under a custom action so that a registered receiver can move its marker.
	 * Request code 0 with FLAG_ONE_SHOT allows the pending intent to be sent once.
	 */
	public void updateMap(SmartTrackerDb.LocationInfo locationInfo) {
		// send an intent
		Intent intent = new Intent("android.intent.action.updatemap");
		intent.putExtra("longitude", locationInfo.longitude);
		intent.putExtra("latitude", locationInfo.latitude);
		intent.putExtra("altitude", locationInfo.altitude);
		intent.putExtra("accuracy", locationInfo.accuracy);
		intent.putExtra("bearing", locationInfo.bearing);
		intent.putExtra("speed", locationInfo.speed);
		intent.putExtra("time", locationInfo.time);
		intent.putExtra("spot", locationInfo.spot);
		intent.putExtra("pinType", locationInfo.pinType);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intent, PendingIntent.FLAG_ONE_SHOT);

		try {
			// one shot intent
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stamps the current index on the record and hands it to stackLocationData. The stop handler
	 * calls flushLocationData before it writes the end date.
	 */
	public void saveLocation(SmartTrackerDb.LocationInfo locationInfo) {
		if (currLocation != null && settingSavingLocationYn) {
			locationInfo.trackingIndex = trackingIndex;
			smartTrackerDb.stackLocationData(locationInfo);
			trackingIndex++;
		}
	}

	/**
	 * Keeps only sentences that contain the RMC tag anywhere in the text, and stores them only if
	 * NmeaParser reports an accuracy above zero.
	 */
	public void saveNmea(SmartTrackerDb.NmeaRaw nmeaRaw) {
		if (settingSavingNmeaYn) {
			if (nmeaRaw.nmeaRaw.indexOf(NMEA_TAG_GPRMC, 0) != -1) {
				NmeaParser nmeaParser = new NmeaParser();
				nmeaParser.parse(nmeaRaw.nmeaRaw);
				// only sentences with a positive accuracy are stored
				if (nmeaParser.getAccuracy() > 0) {
					smartTrackerDb.stackNmeaData(nmeaRaw);
				}
			}
		}
	}

	/**
	 * Clears the list before reloading, so entries are not duplicated, then tells the adapter to
	 * redraw.
	 */
	public void setListData() {
		trackingItems.clear();
		smartTrackerDb.getTrackingAll(trackingItems);
		trackingAdapter.notifyDataSetChanged();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The database and the adapter must exist before setListData runs further down, because
		// that call uses both.
		smartTrackerDb = new SmartTrackerDb(this.getApplicationContext());
		tracking = smartTrackerDb.new Tracking();
		preTracking = smartTrackerDb.new Tracking();

		tvLocationInformation = (TextView) findViewById(R.id.tvLocationInformation);
		tvTrackingIndex = (TextView) findViewById(R.id.tvTrackingIndex);
		
		tvGpsStatus = (TextView) findViewById(R.id.tvGpsStatus);
		tvTrackingStatus = (TextView) findViewById(R.id.tvTrackingStatus);
		btnStartTracking = (Button) findViewById(R.id.btnStartTracking);
		btnViewMapMode = (Button) findViewById(R.id.btnViewMapMode);
		gpsStatus = getString(R.string.not_ready_gps);

		// index list view
		lvTrackingList = (ListView) findViewById(R.id.lvTrackingList);
		trackingAdapter = new TrackingAdapter(this, R.layout.index_item,
				trackingItems);
		lvTrackingList.setAdapter(trackingAdapter);
		lvTrackingList.isScrollingCacheEnabled();

		ivGps = (ImageView) findViewById(R.id.ivGps);
		tvCopyright = (TextView) findViewById(R.id.tvCopyright);
		tvCopyright.setSelected(true);
		btnReportSpot = (Button) findViewById(R.id.btnReportSpot);
		// Disabled until the handler receives a positive tracking index.
		btnReportSpot.setEnabled(false);
		setListData();

		// button copyright
		tvCopyright.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitApp = false;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://m.tracker-vendor.example"));
				startActivity(intent);
			}
		});

		// button spot
		btnReportSpot.setOnClickListener(new View.OnClickListener() {
			// Only marks the next fix. The listener tags that fix as a spot and clears the flag,
			// and taps made while not recording do nothing.
			public void onClick(View v) {
				exitApp = false;
				if (bSavingDb) {
					spot = true;
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.toast_notice_save_spot), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});

		// long click item event index list
		lvTrackingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			// Returns false, reporting the long click as not consumed.
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				SmartTrackerDb.Tracking tracking = trackingAdapter.getItem(position);
				exitApp = false;
				showIndexInfoDialog(tracking);
				return false;
			}

			// The switch cases follow the order of the tracking_list_menu array, so reordering
			// that array changes which action each entry runs.
			public void showIndexInfoDialog(SmartTrackerDb.Tracking tracking) {
				final String trackingId = tracking.trackingId;
				final String trackingName = tracking.trackingName;
				new AlertDialog.Builder(SmartTracker.this)
						.setTitle(R.string.alert_dialog_title_notice)
						.setItems(R.array.tracking_list_menu,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										// EMAIL
										case 0:
											// The attachment path is built from the name
											// writeTracking returns, so the files are written
											// before the mail is prepared.
											String filename = writeTracking(
													trackingId, trackingName);
											sendTracking(trackingName, filename);
											break;

										// DRAW MAP
										case 1:
											// Stops live broadcasts of new fixes while a stored
											// session is drawn.
											bRealTrace = false;
											showMap(trackingId);
											break;

										// SD Card
										case 2:
											writeTracking(trackingId,
													trackingName);
											break;

										// DELETE
										case 3:
											// Reloads the list after the delete, so the row
											// disappears.
											smartTrackerDb
													.deleteTracking(trackingId);
											setListData();
											break;

										// DELETE ALL
										case 4:
											smartTrackerDb.deleteAllTracking();
											setListData();
											break;
										}
									}
								}).setNegativeButton(android.R.string.cancel,
								null).show();
			}
		});

		btnStartTracking.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exitApp = false;
				if (bSavingDb) { // current TRACKING STATUS
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							SmartTracker.this);
					StringBuilder alertMessage = new StringBuilder();
					alertMessage.append("[").append(tracking.trackingName)
							.append("] ");
					alertMessage.append(getString(R.string.alert_dialog_notice_stop_tracking));
					dialog.setMessage(alertMessage);
					dialog.setTitle(getString(R.string.alert_dialog_title_notice));
					dialog.setPositiveButton(getString(R.string.alert_dialog_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Order matters here. The flag is cleared first so the
									// listeners stop stacking rows before both flushes run. Then
									// the end date is written, and the session is copied into
									// preTracking before tracking.init, because that copy is what
									// a later resume uses.
									bSavingDb = false;
									btnStartTracking.setText(getString(R.string.start_tracking));
									smartTrackerDb.flushNmeaData();
									smartTrackerDb.flushLocationData();
									Calendar dateTime = Calendar.getInstance();
									SimpleDateFormat formatter = new SimpleDateFormat(
											"yyyy.MM.dd HH:mm:ss");
									String endDate = formatter.format(dateTime.getTime());
									// db update
									smartTrackerDb.updateTracking(
											tracking.trackingId, endDate);
									preTracking.copy(tracking);
									tracking.init();
									setTrackingName();
									setListData();

									
									// Numbering restarts for the next session, and the spot button
									// is disabled again until a new positive index arrives.
									trackingIndex = 0;
									btnReportSpot.setEnabled(false);
								}
							});
					dialog.setNegativeButton(getString(R.string.alert_dialog_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();

				} else { // ready TRACKING STATUS
					// A non-empty preTracking id means a session was stopped while this screen
					// existed. "Yes" resumes it under the same id, and "No" falls through to the
					// name dialog for a new session.
					if (!preTracking.trackingId.equals("")) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								SmartTracker.this);
						StringBuilder alertMessage = new StringBuilder();
						alertMessage.append("[").append(preTracking.trackingName)
								.append("] ");
						alertMessage.append(getString(R.string.alert_dialog_notice_continue_tracking));
						dialog.setMessage(alertMessage);
						dialog.setTitle(getString(R.string.alert_dialog_title_notice));
						dialog.setPositiveButton(getString(R.string.alert_dialog_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										
										// Resuming sets the flag and copies preTracking back into
										// tracking, so new rows are stored under the old session
										// id.
										bSavingDb = true;
										btnStartTracking.setText(getString(R.string.stop_tracking));
										tracking.copy(preTracking);
										setTrackingName();
									}
								});
						dialog.setNegativeButton(getString(R.string.alert_dialog_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										showPopupRequireTrackingId();
									}
								});
						dialog.show();
					} else {
						trackingIndex = 0;
						showPopupRequireTrackingId();
					}
				}
			}
		});

		btnViewMapMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch Activity
				
				exitApp = false;
				// From now on each fix is also broadcast through updateMap, until the list's
				// draw-map action clears the flag.
				bRealTrace = true;
				Intent intent = new Intent(SmartTracker.this, SmartGoogleMaps.class);
				startActivity(intent);
			}
		});

		// initialize settings
		settingSavingNmeaYn = true;
		settingSavingLocationYn = true;

		// Both limits come from the Settings screen; 0, when none is stored, requests every update.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		settingDistance = Integer.parseInt(pref.getString(getString(R.string.settings_item_diatance_key), "0"));
		settingMinTime = Integer.parseInt(pref.getString(getString(R.string.settings_item_mintime_key), "0"));
				
		// The minimum time is in milliseconds and the distance in metres, as read above. The intro
		// screen is then started on top of this one.
		initialize(settingMinTime, settingDistance, Criteria.POWER_HIGH);
		
		Intent intent = new Intent(SmartTracker.this, LJSoftIntro.class);
		startActivity(intent);
		
	}

	/**
	 * Posts either "tracking: name" or the not-tracking text through the handler. An empty name
	 * therefore shows the not-tracking text even while recording.
	 */
	private void setTrackingName() {
		// Tracking Status
		StringBuilder trackingStatusString = new StringBuilder();
		if (!tracking.trackingName.equals("")) {
			trackingStatusString.append(this.getString(R.string.tracking))
					.append(": ").append(tracking.trackingName);
		} else {
			trackingStatusString
					.append(this.getString(R.string.not_tracking));
		}
		Bundle data = new Bundle();
		Message msg = progressHandler.obtainMessage();
		data.putString("type", getString(R.string.tracking));
		data.putString("data", trackingStatusString.toString());
		msg.setData(data);
		progressHandler.sendMessage(msg);
	}

	/**
	 * Asks for a session name. OK starts a new session and inserts it, and Cancel leaves
	 * everything unchanged.
	 */
	public void showPopupRequireTrackingId() {
		LayoutInflater factory = (LayoutInflater) SmartTracker.this
				.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(
				R.layout.alert_dialog_text_entry, null);
		
		TextView inputMsg = ((TextView) textEntryView
				.findViewById(R.id.input_msg));
		inputMsg.setText(getString(R.string.alert_dialog_text_entry_input_index));
		final EditText inputText = ((EditText) textEntryView
				.findViewById(R.id.input_text));
		Dialog dialog = new AlertDialog.Builder(SmartTracker.this).setIcon(
				R.drawable.alert_dialog_icon).setTitle(
				R.string.alert_dialog_text_entry_title_index).setView(
				textEntryView).setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The flag is set before the insert, so listeners may store rows under the
						// new id while the session row is being written.
						bSavingDb = true;
						btnStartTracking.setText(getString(R.string.stop_tracking));
						Calendar dateTime = Calendar.getInstance();
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yy.MM.dd-HH:mm:ss.SSS");
						// The id is the current time down to milliseconds, so two sessions started
						// within the same millisecond would share an id. The name may be empty.
						tracking.trackingId = formatter.format(dateTime.getTime());
						tracking.trackingName = inputText.getText().toString();

						// The start date comes from the same Calendar instance as the id, so both
						// describe the same instant.
						formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss"); // 대소문자
																					// 구분.
						tracking.startDate = formatter.format(dateTime.getTime());
						// The capture settings are recorded on the session as "Y" or "N".
						if (settingSavingNmeaYn) {
							tracking.nmeaYn = "Y";
						} else {
							tracking.nmeaYn = "N";
						}
						if (settingSavingLocationYn) {
							tracking.locationYn = "Y";
						} else {
							tracking.locationYn = "N";
						}
						// An empty end date marks a running session; the adapter shows such rows
						// with the name alone.
						tracking.endDate = "";
						
						smartTrackerDb.insertTracking(tracking);
						setListData();
						setTrackingName();
					}
				}).setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.show();
	}

	/**
	 * Opens a chooser for ACTION_SEND with the session name in the subject and the exported .loc
	 * file attached. The .nmea file is not attached, and the body carries only the base file name.
	 */
	public void sendTracking(String trackingName, String filename) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "tracker.user@example.com" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"[Smart Tracker] " + trackingName);
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"
				+"/sdcard/gpslogger/" + filename + ".loc"));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, filename);
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Exports one session as two files in the log folder and returns their shared base name
	 * without extension, or null if an I/O error occurs. Each reserved character and each space is
	 * replaced with a dot; for example id "a:b" and name "x y" give "a.b_x.y". If the .nmea file
	 * cannot be written, the .loc file is not attached.
	 */
	public String writeTracking(String trackingId, String trackingName) {
	try{
		String filename = trackingId + "_" + trackingName;
		filename = filename.replace(",", ".");
		filename = filename.replace("*", ".");
		filename = filename.replace("?", ".");
		filename = filename.replace("|", ".");
		filename = filename.replace(":", ".");
		filename = filename.replace("/", ".");
		filename = filename.replace("\\", ".");
		filename = filename.replace("<", ".");
		filename = filename.replace(">", ".");
		filename = filename.replace("\"", ".");
		filename = filename.replace(" ", ".");
		// Nmea Data to SD Card
		final String SDCARD_LOG_DIR = "/sdcard/gpslogger";
		File dir = new File(SDCARD_LOG_DIR);
		// The result of mkdirs is ignored. If the folder still does not exist, the
		// FileOutputStream below throws FileNotFoundException.
		dir.mkdirs();
		FileOutputStream fileOutputStream = new FileOutputStream(SDCARD_LOG_DIR
				+ "/" + filename + ".nmea");
		Cursor cursor = smartTrackerDb.queryNmeaData(trackingId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The loop runs getCount times and advances the cursor at the end of each pass, so
				// it visits each row once.
				for (int i = 0; i < cursor.getCount(); i++) {
					// The raw sentence is written as stored with no separator added, so line breaks
					// come only from the stored text.
					fileOutputStream.write(cursor.getString(SmartTrackerDb.IDX_NMEA_RAW).getBytes());
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		fileOutputStream.close();
		
					// Location data to SD Card, one comma separated line per row
					FileOutputStream locFileOutputStream = new FileOutputStream(SDCARD_LOG_DIR + "/" + filename + ".loc");
					// The same cursor variable is reused for the location query once the NMEA
					// cursor has been closed.
					cursor = smartTrackerDb.queryLocationData(trackingId);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							for (int i = 0; i < cursor.getCount(); i++) {
								StringBuilder locationData = new StringBuilder();
								// The longitude to time columns are joined with commas, one line per row.
								locationData.append(cursor.getString(SmartTrackerDb.IDX_LOCATION_LONGITUDE)).append(",")
											.append(cursor.getString(SmartTrackerDb.IDX_LOCATION_LATITUDE)).append(",")
											.append(cursor.getString(SmartTrackerDb.IDX_LOCATION_ALTITUDE)).append(",")
											.append(cursor.getString(SmartTrackerDb.IDX_LOCATION_ACCURARY)).append(",")
											.append(cursor.getString(SmartTrackerDb.IDX_LOCATION_BEARING)).append(",")
											.append(cursor.getString(SmartTrackerDb.IDX_LOCATION_SPEED)).append(",")
											.append(cursor.getString(SmartTrackerDb.IDX_LOCATION_TIME)).append("\n");
								locFileOutputStream.write(locationData.toString().getBytes());
								cursor.moveToNext();
							}
						}
						cursor.close();
					}
					locFileOutputStream.close();
					return filename;
	} catch (FileNotFoundException e1) {
		e1.printStackTrace();
	} catch (IOException e1) {
		e1.printStackTrace();
	}
		// Reached only after a caught exception; the email action passes this null on as the file
		// name.
		return null;
	}
	
	/**
	 * One-shot marker set by the spot button and consumed by the next location callback.
	 */
	boolean spot = false;
	
	/**
	 * Asks for the enabled provider that best fits a fine-accuracy criterion requiring altitude,
	 * bearing and speed. If no enabled provider matches, none of the three listeners is
	 * registered, so neither status nor fixes ever arrive.
	 */
	public void initialize(long min_time, float min_distance, int power) {
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// min_time // in mille-seconds. (10000 means 10seconds. 3000 means 3
		// seconds.)
		// min_dist // in meters. // 0으로 하면 모든값을 전부다 받게 된다. 아니면 10m이상과 같은 의미.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setSpeedRequired(true);
		criteria.setPowerRequirement(power);
		criteria.setCostAllowed(true);

		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (bestProvider != null) {
			locationManager.addGpsStatusListener(gpsListener);

			locationManager.addNmeaListener(nmeaListener);

			locationManager.requestLocationUpdates(bestProvider, min_time,
					min_distance, locationListener);
		}
	}

	/**
	 * Removes the listeners that initialize registered, so a destroyed or recreated screen stops
	 * receiving and storing fixes.
	 */
	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(locationListener);
		locationManager.removeGpsStatusListener(gpsListener);
		locationManager.removeNmeaListener(nmeaListener);
		super.onDestroy();
	}

	/**
	 * The back key shows a notice the first time; confirming it arms exitApp, and the next back
	 * press offers to end the process. super.onKeyDown is not called, and false is returned for
	 * every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (exitApp) {
				Dialog dialog = new AlertDialog.Builder(SmartTracker.this)
						.setIcon(R.drawable.alert_dialog_icon).setTitle(
								R.string.alert_dialog_title_notice).setMessage(
								R.string.alert_dialog_notice_exit_app)
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Killing the process ends it at once, so onDestroy and
										// its listener removal are not reached.
										android.os.Process
												.killProcess(android.os.Process
														.myPid());
									}
								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										exitApp = false; // 종료처리 해지
									}
								}).create();
				dialog.show();

			} else {
				Dialog dialog = new AlertDialog.Builder(SmartTracker.this)
						.setIcon(R.drawable.alert_dialog_icon).setTitle(
								R.string.alert_dialog_title_notice).setMessage(
								R.string.alert_dialog_notice_one_more_click)
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										exitApp = true; // 종료처리
									}
								}).create();
				dialog.show();

			}
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The settings and quit items are added to the menu.
		menu.add(0, MENU_SETTING, 0, R.string.menu_setting);
		menu.add(0, MENU_QUIT, 0, R.string.menu_quit);
		return(super.onCreateOptionsMenu(menu));
	}

	// Reacting to Menu selections
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result= true;
		
		switch (item.getItemId()) {
		case MENU_SETTING:
			Intent intentSetting = new Intent(this, Settings.class);
			startActivity(intentSetting);
			break;
		case MENU_QUIT:
			    // Ends the process the same way as the exit dialog, without going through
			    // onDestroy.
			    android.os.Process.killProcess(android.os.Process.myPid());
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Handles every fix: it caches the values, posts the display text, builds a record with string
	 * fields, tags a pending spot, broadcasts when live tracing is on and saves when recording is
	 * on.
	 */
	private class LjSoftLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
			currLocation = location;
			if (currLocation != null) {
				longitude = currLocation.getLongitude();
				latitude = currLocation.getLatitude();
				altitude = currLocation.getAltitude();
				accuracy = currLocation.getAccuracy();
				bearing = currLocation.getBearing();
				speed = currLocation.getSpeed();
				time = currLocation.getTime();
			}
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy.MM.dd HH:mm:ss"); // 대소문자 구분.
			// SimpleDateFormat accepts a Number here and reads it as epoch milliseconds.
			String strTime = formatter.format(Long.valueOf(time));
			
			//Update LocationInformation TextView.
			StringBuilder locationInformationString = new StringBuilder();
			// Speed arrives in metres per second and is shown times 3.6 in km/h; for example 5 m/s
			// appears as 18.0km/h.
			locationInformationString
			.append(" - ")
			.append(getString(R.string.trackingindex))
			.append(":")
			.append(trackingIndex)
			.append("\n")
					.append(" - ")
					.append(getString(R.string.longitude))
					.append(":")
					.append(longitude)
					.append("˚")
					.append("\n")
					.append(" - ")
					.append(getString(R.string.latitude))
					.append(":")
					.append(latitude)
					.append("˚")
					.append("\n")
					.append(" - ")
					.append(getString(R.string.altitude))
					.append(":")
					.append(altitude)
					.append("m")
					.append("\n")
					.append(" - ")
					.append(getString(R.string.accuracy))
					.append(":")
					.append(accuracy)
					.append("m")
					.append("\n")
					.append(" - ")
					.append(getString(R.string.bearing))
					.append(":")
					.append(bearing)
					.append("˚")
					.append("\n")
					.append(" - ")
					.append(getString(R.string.speed))
					.append(":")
					.append((speed * 3.6))
					.append("km/h")
					.append("\n")
					.append(" - ")
					.append(getString(R.string.time))
					.append(":")
					.append(strTime);

			Message msg = progressHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("type", getString(R.string.location_info));
			data.putString("data", locationInformationString.toString());
			// The index sent is the one the current fix will get, since saveLocation increments it
			// only afterwards.
			data.putInt("trackingIndex", trackingIndex);
			msg.setData(data);
			progressHandler.sendMessage(msg);

			SmartTrackerDb.LocationInfo locationInfo = smartTrackerDb.new LocationInfo();
			// The record always takes the current session id, which is also what a live map
			// broadcast carries.
			locationInfo.trackingId = tracking.trackingId;
			locationInfo.longitude = String.valueOf(longitude);
			locationInfo.latitude = String.valueOf(latitude);
			locationInfo.altitude = String.valueOf(altitude);
			locationInfo.accuracy = String.valueOf(accuracy);
			locationInfo.bearing = String.valueOf(bearing);
			locationInfo.speed = String.valueOf(speed);
			locationInfo.time = String.valueOf(time);
			// The spot flag is cleared as soon as it is used, so exactly one fix per tap is pinned
			// as a spot.
			if (spot) {
				locationInfo.spot = SPOT_YES;
				locationInfo.pinType = SmartGoogleMaps.PIN_TYPE_SPOT;
				spot = false;
			} else {
				locationInfo.spot = SPOT_NO;
				locationInfo.pinType = SmartGoogleMaps.PIN_TYPE_TRACE;
			}

				// Live map updates and storage are independent: a fix can be broadcast, stored,
				// both or neither.
				if (bRealTrace) {
					updateMap(locationInfo);
				}
				// Save DB
				if (bSavingDb) {
					saveLocation(locationInfo);
				}

		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	boolean bRealTrace = false;

	/**
	 * Draws one row per stored session. The item id is simply the position, and convertView is
	 * reused when one is given.
	 */
	private class TrackingAdapter extends
			ArrayAdapter<SmartTrackerDb.Tracking> {

		public TrackingAdapter(Context context, int textViewResourceId,
				ArrayList<SmartTrackerDb.Tracking> items) {
			super(context, textViewResourceId, items);
			// Sets the outer field, so getView and setListData work on the same list object.
			getItems = items;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.index_item, null);
			}
			SmartTrackerDb.Tracking tmpTracking = getItems.get(position);
			// The marker is matched by id, so only the running session shows it.
			if (tracking != null) {
				ImageView ivLocation = (ImageView) v.findViewById(R.id.ivLocation);
				if (tmpTracking.trackingId.equals(tracking.trackingId)) { // 현재
																				// 선택한
																				// Index

					ivLocation.setVisibility(View.VISIBLE);

				} else {
					ivLocation.setVisibility(View.GONE);
				}

				TextView tvIndexName = (TextView) v.findViewById(R.id.tvIndexName);
				TextView tvIndexInfo = (TextView) v.findViewById(R.id.tvIndexInfo);
				tvIndexName.setText(tmpTracking.trackingId);
				// A running session shows its name alone, and a finished one shows "name
				// [endDate]".
				if (tmpTracking.endDate.equals("")) { // 진행중인 Index
					tvIndexInfo.setText(tmpTracking.trackingName);
				} else {
					StringBuilder indexEndInfo = new StringBuilder();
					indexEndInfo.append(tmpTracking.trackingName).append(" [")
							.append(tmpTracking.endDate).append("]");
					tvIndexInfo.setText(indexEndInfo.toString());
				}
				
			}
			return v;
		}
	}
	
}
