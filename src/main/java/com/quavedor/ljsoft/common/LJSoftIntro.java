package com.quavedor.ljsoft.common;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quavedor.ljsoft.smarttracker.R;

/**
 * Intro screen that plays a sound, fades in the logo and closes itself after about timer seconds.
 */
public class LJSoftIntro extends Activity {
  
  private final static int timer = 5;
  
  private boolean runable;
  private Thread timerThread;

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ljsoft_intro);
    // Only on a fresh start; a recreated activity (for example after rotation) does not restart
    // the sound or fade-in, but runs its own timer, since the old one finishes only the old
    // instance.
    if(null==savedInstanceState) {
      onlyOneInstanceRun();
    } else {
      runable = true;
      timerThread = new Thread(timeThread);
      timerThread.start();
    }
  }
  
  // closes the intro after the timer has run out
  private final Runnable timeThread = new Runnable() {
    public void run() {
      if(runable){       
        // One second per pass, so the intro closes after about 5 seconds.
        for(int i = 0;i<timer;i++){
          try{
            Thread.sleep(1000);
            if(!runable){
              i = 0;
            }
          }catch (Exception e) {
            e.printStackTrace();
          }
        }
        finish();
      }
    }
  };
  
  public void onlyOneInstanceRun(){
    runable = true;
    timerThread = new Thread(timeThread);
    timerThread.start();
    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(),R.raw.spaceseed);
    // The player is released once the sound has played through.
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        mp.release();
      }
    });
    mediaPlayer.start();
    ImageView logo = (ImageView) findViewById(R.id.ivIntroLogo);
  
    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_fadein);
    logo.startAnimation(animation);
  }
  
  public class VincentPhoneStateListener extends PhoneStateListener{
  
    public void onCallStateChanged(int state, String incomingNumber){
      super.onCallStateChanged(state, incomingNumber);
    }
  }
  
  /**
   * Returns false without calling super, so default key handling such as Back does not run during
   * the intro.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }
}
