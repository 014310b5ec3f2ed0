/*
 * Splits one position sentence laid out in NMEA RMC field order into raw text fields and converts
 * them on demand. Coordinates become signed decimal degrees and speed goes from knots to whole
 * km/h. getTime combines the day, month, year, hour, minute, second and millisecond helpers into
 * UTC epoch milliseconds. Each helper and converter cuts or parses its own field and yields 0 for
 * that value when this fails.
 */
package com.quavedor.ljsoft.smarttracker;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class NmeaParser {

  String    tag;
  String    zuluTime;
  String    accuracy;
  String    longitude;
  String    longitudeType;
  String    latitude;
  String    latitudeType;
  String    speedOverRound;
  String    trackAngleInDegreeTrue;
  String    date;
  String    megneticVariation;
  String    altitude;
  String    checkSum;

  
  public void copy(NmeaParser parser) {
    this.tag = parser.tag;
    this.zuluTime = parser.zuluTime;
    this.accuracy = parser.accuracy;
    this.longitude = parser.longitude;
    this.longitudeType = parser.longitudeType;
    this.latitude = parser.latitude;
    this.latitudeType = parser.latitudeType;
    this.speedOverRound = parser.speedOverRound;
    this.trackAngleInDegreeTrue = parser.trackAngleInDegreeTrue;
    this.date = parser.date;
    this.megneticVariation = parser.megneticVariation;
    this.altitude = parser.altitude;
    this.checkSum = parser.checkSum;
  }
  
  /**
   * Milliseconds since the epoch. Returns 0 only when date is null; a missing time part makes
   * hour, minute and second 0.
   */
  public long getTime(){
    long millis = 0;
    if(date == null) {
      return millis;
    }
    // The sentence's date and time are UTC. Calendar months are zero-based
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.set(getYear(),getMonth()-1,getDay(),getHour(),getMinute(),getSecond());
    calendar.set(Calendar.MILLISECOND, getMiliSecond());
    millis = calendar.getTimeInMillis();
    return millis;
  }
  
  /**
   * Maps the status field to 1 for "A" and 0 for anything else; a null status throws inside the
   * try and also gives 0.
   */
  public float getAccuracy() {
    float accu = 0;
    
    try {
      accu = accuracy.equals("A") ? 1f : 0f;  
    } catch (Exception e) { 
      e.printStackTrace();
    }
    
    return accu;
  }
  
  /**
   * Returns 0 on every call; the altitude field is not read, and parse never fills it.
   */
  public double getAltitude() {
    double altitude = 0;
    
    return altitude;
  }
  
  /**
   * date is expected as ddmmyy. getYear takes characters 4-5 and prefixes "20", so "15" gives
   * 2015; getMonth takes 2-3 and getDay 0-1. A string shorter than six characters goes to the
   * index error path and returns 0.
   */
  public int getYear(){
    int year = 0;
    
    try {
      String yearText = "20" + date.substring(4,6);
      year = Integer.parseInt(yearText);
    } catch (NumberFormatException e) {
      Log.e("NmeaParser",date);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("NmeaParser",date);
    }catch (Exception e) {
      e.printStackTrace();
    }
   
    return year;
  }
  
  public int getMonth(){
    int month = 0;
    
    try {
      month = Integer.parseInt(date.substring(2, 4));
    } catch (NumberFormatException e) {
      Log.e("NmeaParser",date);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("NmeaParser",date);
    }catch (Exception e) {
      e.printStackTrace();
    }
   
    return month;
  }
  
  public int getDay(){
    int day = 0;
    
    try {
      day = Integer.parseInt(date.substring(0,2));
    } catch (NumberFormatException e) {
      Log.e("NmeaParser",date);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("NmeaParser",date);
    } catch (Exception e) {
      e.printStackTrace();
    }
   
    return day;
  }
  
  /**
   * zuluTime is expected as hhmmss or hhmmss.sss; hour, minute and second come from characters
   * 0-1, 2-3 and 4-5.
   */
  public int getHour(){
    int hour = 0;
  
    try {
      hour = Integer.parseInt(zuluTime.substring(0,2));
    } catch (NumberFormatException e) {
      Log.e("NmeaParser",zuluTime);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("NmeaParser",zuluTime);
    }catch (Exception e) {
      e.printStackTrace();
    }
    
    return hour;
  }
  
  public int getMinute(){
    int minute = 0;
    try {
      minute = Integer.parseInt(zuluTime.substring(2,4));
    } catch (NumberFormatException e) {
      Log.e("NmeaParser",zuluTime);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("NmeaParser",zuluTime);
    } catch (Exception e) {
      e.printStackTrace();
    }
   
    return minute;
  }
  
  public int getSecond(){
    int second = 0;
    try {
      second = Integer.parseInt(zuluTime.substring(4, 6));
    } catch (NumberFormatException e) {
      Log.e("NmeaParser",zuluTime);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("NmeaParser",zuluTime);
    }catch (Exception e) {
      e.printStackTrace();
    }

    return second;
  }
 
  /**
   * Reads exactly the three digits after the dot at index 6: "123519.250" gives 250, but "123519"
   * or "123519.25" is too short, so the substring fails and 0 is used.
   */
  public int getMiliSecond(){
    int milli = 0;
    
    try {
      milli = Integer.parseInt(zuluTime.substring(7,10));
    } catch (NumberFormatException e) {
      Log.e("NmeaParser",zuluTime);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("NmeaParser",zuluTime);
    } catch (Exception e) {
     e.printStackTrace();
    }
    
    return milli;
  }
  
  /**
   * The track angle is truncated, not rounded: "84.9" gives 84.
   */
  public int getBearing(){
  
    int bearing = 0;
    try {
      bearing = (int)Float.parseFloat(trackAngleInDegreeTrue);
    } catch(NumberFormatException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return bearing;
  }
  
  /**
   * The result is km/h truncated to int: 10 knots -> 18520 m -> 18.52 -> 18.
   */
  public int getSpeed(){
    // knots to km/h
    // 1 knot = 1852 meter/hour
    // 1 km = 1000 meter
    
    int kmPerHour = 0;
    try {
     
      float knots = Float.parseFloat(speedOverRound);
      float meters = 1852 * knots;
      float kmeters = meters / 1000;
      kmPerHour = (int)kmeters;
    } catch(NumberFormatException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return kmPerHour;
  }
  
  public double getLongitude() {
    double deg = 0;
    
    try {
      
      // The field is dddmm.mmmm: dividing by 100 and truncating gives whole degrees, and the
      // remainder is minutes divided by 60. "12658.2" gives 126 + 58.2/60 = 126.97.
      int left = (int)(Double.parseDouble(longitude)/100);
      double mid = (Double.parseDouble(longitude) - (left * 100))/60;
      deg = left + mid;
      // Only "W" negates. If the number parses but longitudeType is null, equals throws after deg
      // is set, so the unsigned value is returned.
      if(longitudeType.equals("W")) {
        deg = -1 * deg;
      }
      
    } catch(NumberFormatException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return deg;
  }
  
  public double getLatitude() {
    double deg = 0;
    
    try {
      
      // Uses the same ddmm.mmmm split as longitude: "3733.6" gives 37 + 33.6/60 = 37.56, negated
      // only for "S".
      int left = (int)(Double.parseDouble(latitude)/100);
      double mid = (Double.parseDouble(latitude) - (left * 100))/60;
      deg = left + mid;
      if(latitudeType.equals("S")) {
        deg = -1 * deg;
      }
      
    } catch(NumberFormatException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return deg;
  }
  
  /**
   * Parts 0-11 map to tag, time, status, latitude and its hemisphere, longitude and its
   * hemisphere, speed in knots, track angle, date, magnetic variation and the last part, which is
   * stored as checkSum.
   */
  public void parse(String input) {
    String[] parsed = input.split(",");
    // At least twelve parts are needed. A shorter line, including one whose trailing empty fields
    // split removes, leaves all fields unchanged, and parts past index 11 are ignored.
    if(parsed.length <= 11) {
      return;
    }
    tag = parsed[0];
    zuluTime = parsed[1];
    accuracy = parsed[2];
    latitude = parsed[3];
    latitudeType = parsed[4];
    longitude = parsed[5];
    longitudeType = parsed[6];
    speedOverRound = parsed[7];
    trackAngleInDegreeTrue = parsed[8];
    date = parsed[9];
    megneticVariation = parsed[10];
    checkSum = parsed[11];
  }

}
