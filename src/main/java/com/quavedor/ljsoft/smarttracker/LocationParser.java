/*
 * Holds one position fix as seven raw text fields, filled by parse from a comma-separated line or
 * by copy from another instance. Each field is converted to a number only when its getter is
 * called, and nothing is cached, so every call parses the stored text again. Each getter catches
 * its own conversion failure, logs or prints it and returns 0, so an unset, empty or malformed
 * field reads as 0 instead of throwing.
 */
package com.quavedor.ljsoft.smarttracker;

import android.util.Log;

public class LocationParser {

  String longitude;
  String latitude;
  String altitude;
  String accuracy;
  String bearing;
  String speed;
  String time;

  /**
   * Copies the seven string references; a null argument throws NullPointerException.
   */
  public void copy(LocationParser parser) {
    
    this.longitude = parser.longitude;
    this.latitude = parser.latitude;
    this.altitude = parser.altitude;
    this.accuracy = parser.accuracy;
    this.bearing = parser.bearing;
    this.speed = parser.speed;
    this.time = parser.time;
    
    
  }

  
  /**
   * Time is kept as whole milliseconds in text, so "1500" gives 1500, while a decimal such as
   * "1500.5" fails parseLong and gives 0.
   */
  public long getTime() {
    long millis = 0;
    if(time == null) {
      return millis;
    }
    try{
      millis = Long.parseLong(time);
    }catch(NullPointerException e){
      e.printStackTrace();
    }catch(NumberFormatException e){
      Log.e("LocationParser", time);
    } catch(StringIndexOutOfBoundsException e) {
      Log.e("LocationParser", time);
    }catch (Exception e) {
      e.printStackTrace();
    }
    
    return millis;
  }

  
  public float getAccuracy() {
   
    float result = 0;
    // There is no null check here: Float.parseFloat(null) throws NullPointerException, which the
    // last catch turns into 0.
    try {
      result = Float.parseFloat(accuracy);
    } catch (NumberFormatException e) {
      Log.e("LocationParser",accuracy);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("LocationParser",accuracy);
    } catch (Exception e) {
     e.printStackTrace();
     result = 0;
    }
    
    return result;
  }

  
  public double getAltitude() {
    double result = 0;
    try{          
      result = Double.parseDouble(altitude);
    } catch(NullPointerException e){
      e.printStackTrace();
    } catch (NumberFormatException e) {
      Log.e("LocationParser",altitude);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("LocationParser",altitude);
    } catch (Exception e) {
     e.printStackTrace();
    }
    return result;
  }

  public float getBearing() {
   

    float result = 0;
    try {
      result = Float.parseFloat(bearing);
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch(NumberFormatException e) {
      Log.e("LocationParser",bearing);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("LocationParser",bearing);
    } catch (Exception e) {
       e.printStackTrace();
    }
    return result;
  }

  
  public float getSpeed() {
   
    float result = 0;
    try {
      result = Float.parseFloat(speed);
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch(NumberFormatException e) {
      Log.e("LocationParser",speed);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("LocationParser",speed);
    } catch (Exception e) {
       e.printStackTrace();
    }
       
   return result;
  }

  
  public double getLongitude() {
    double result = 0;
    try{          
      result = Double.parseDouble(longitude);
    } catch(NullPointerException e){
      e.printStackTrace();
    } catch (NumberFormatException e) {
      Log.e("LocationParser",longitude);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("LocationParser",longitude);
    } catch (Exception e) {
     e.printStackTrace();
    }
    return result;
  }

  
  public double getLatitude() {
    double result = 0;
    try{          
      result = Double.parseDouble(latitude);
    } catch(NullPointerException e){
      e.printStackTrace();
    } catch (NumberFormatException e) {
      Log.e("LocationParser",latitude);
    } catch (StringIndexOutOfBoundsException e) {
      Log.e("LocationParser",latitude);
    } catch (Exception e) {
     e.printStackTrace();
    }
    return result;
  }

  /**
   * Fields are expected in the order longitude, latitude, altitude, accuracy, bearing, speed,
   * time, for example "10.5,20.25,35.0,12.5,90.0,1.2,1500".
   */
  public void parse(String input) {
    String[] parsed = input.split(",");
    // Any count other than seven leaves every field as it was. String.split drops trailing empty
    // parts, so a line ending in an empty time field yields six parts and is ignored.
    if(parsed.length != 7){
      return;
    }
    longitude = parsed[0];
    latitude = parsed[1];
    altitude = parsed[2];
    accuracy = parsed[3];
    bearing = parsed[4];
    speed = parsed[5];
    time = parsed[6];
  }

}
