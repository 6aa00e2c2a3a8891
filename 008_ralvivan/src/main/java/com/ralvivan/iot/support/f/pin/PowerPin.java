/*
 * Power pins over ControlPin. ldo_fb_en alone carries a SharedCounter stored under Data2, and the
 * other pins are switched directly. acquire and release hold the constant's monitor plus the
 * counter's shared lock for the whole count-and-switch step, and setValue writes any pin with no
 * state check at all.
 */
package com.ralvivan.iot.support.f.pin;

import com.ralvivan.iot.support.shell.Checks;

/**
 * All operations mean power on/off a board component
 */
enum PowerPin {
  /**
   * Pins without a counter are switched directly through turnOn and turnOff; pins with one only
   * through the use-count methods.
   */
  scan_in_en(ControlPin.scan_in_en, false),
  scan_trig(ControlPin.scan_trig, false),

  ldo_fb_en(ControlPin.ldo_fb_en, true),

  switch_05a_en3(ControlPin.switch_05a_en3, false),

  usb_dcdc_15a_en(ControlPin.usb_dcdc_15a_en, false),
  ;

  private static final String TAG ="PinOuter";


  private ControlPin pin;
  private final com.ralvivan.iot.core.sync.shared.counter.SharedCounter counter;

  PowerPin(ControlPin gpio, boolean withCounter) {
    pin = gpio;
    if (withCounter) {
      // The counter is named "pin_" plus the control pin's short path.
      counter = com.ralvivan.iot.core.sync.shared.counter.SharedCounter.create(com.ralvivan.iot.core.sync.shared.counter.SharedCounter.Storage.Data2, "pin_"+gpio.getShortPath());
    } else {
      counter = null;
    }
  }

  public String getPath() {
    return pin.getValue();
  }

  // counts one more user under the shared lock; the first user powers the pin on
  public synchronized void acquire() {
    Checks.checkState(counter != null, "pin " + pin.getShortPath() + " connot operate with counter ,because it has no counter");
    int lockTimes=0;
    try {
      // The finally block unlocks only when lock() reported at least one acquisition, so a failed
      // lock is not released.
      lockTimes+= counter.shared().lock();
      counter.shared().increase();
      int localCount=counter.shared().getLocalCount(),globleCount=counter.shared().getGlobalCount();
      // A global count of 1 right after the increment marks the first user, e.g. 0→1 powers the
      // pin on while 1→2 only logs.
      if (globleCount==1){
        pin.powerOn();
        android.util.Log.v(TAG,""+pin.getShortPath()+" increaseUseCount_PowerOnIfNeed: localCount:"+localCount+" globleCount:"+globleCount+" powerOn");
      }else{
        android.util.Log.v(TAG,""+pin.getShortPath()+" increaseUseCount_PowerOnIfNeed: localCount:"+localCount+" globleCount:"+globleCount+" do nothing");
      }
    }finally {
      if ( lockTimes>0 )
        counter.shared().unlock();
    }

  }

  // counts one user less under the shared lock; the last user powers the pin off
  public synchronized void release() {
    Checks.checkState(counter != null, "pin " + this + " connot operate with counter ,because it has no counter");
    int lockTimes=0;
    try {
      lockTimes+=counter.shared().lock();
      // The local count is read before the decrease, so a release with no matching acquire fails
      // here instead of lowering the shared count.
      int localCount=counter.getLocalCount();
      Checks.checkState(localCount>0,pin.getShortPath() +" localCount should >0 ,but "+localCount);
      counter.shared().decrease();
      int localCount1=counter.shared().getLocalCount(),globleValue=counter.shared().getGlobalCount();
      // Power goes off only on reaching zero: 2→1 logs and keeps the pin on, while 1→0 switches it
      // off.
      if(globleValue==0){
        pin.powerOff();
        android.util.Log.v(TAG,""+pin.getShortPath()+" decreaseUseCount_PowerOffIfNeed: localCount:"+localCount1+" globleValue:"+globleValue+" powerOff");

      }else{
        android.util.Log.v(TAG,""+pin.getShortPath()+" decreaseUseCount_PowerOffIfNeed: localCount:"+localCount1+" globleValue:"+globleValue+" do nothing");
      }
    }finally {
      if(lockTimes>0)
        counter.shared().unlock();
    }
  }

public void turnOn() {
  // Throws for the counted pin ldo_fb_en, so only the four counterless pins can be switched here.
  Checks.checkState(counter == null, "pin " + this + " connot operate directly");
  pin.powerOn();
}

  public void turnOff() {
    Checks.checkState(counter == null, "pin " + this + " connot operate directly");
    pin.powerOff();
  }

  public void setValue(String content) {

    // Skips both the counter and the direct-only check, so it can also write to ldo_fb_en.
    pin.setValue(content);
  }


}
