/*
 * Wraps the board's sysfs control pins, each built from a directory and short name, with one
 * SharedCounter per pin in slot Data2, named pin_ plus the short name. setEnabled writes most pins
 * straight through, so the last value written stands, while XT_VBAT_OUT_EN is reference-counted:
 * under the counter's lock this instance contributes at most one count, and the rail is driven low
 * only when getRemainingCount returns 0.
 */
package com.ralvivan.iot.support.function.control;

import com.ralvivan.iot.common.base.ipc.counter.SharedCounter;
import com.ralvivan.iot.support.control.PinControl;
import com.ralvivan.iot.support.shell.Checks;
import com.ralvivan.iot.support.shell.InterruptGuard;
import com.ralvivan.iot.support.shell.LogUtil;

enum XtPin implements PinControl.Pin, PinControl.Pin.Switch {

    XT_DC_IN_EN("/sys/devices/soc.0/xt_dev.68/", "xt_dc_in_en"),
    XT_GPIO_112("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_112"),
    XT_GPIO_114("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_114"),
    XT_GPIO_118("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_118"),
    XT_GPIO_119("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_119"),
    XT_GPIO_49("/sys/devices/soc.0/xt_dev.68/", "xt_gpio_49"),
    XT_LF_EN("/sys/devices/soc.0/xt_dev.68/", "xt_lf_en"),
    XT_UART1_START("/sys/devices/soc.0/xt_dev.68/", "xt_uart1_start"),
    XT_VBAT_OUT_EN("/sys/devices/soc.0/xt_dev.68/", "xt_vbat_out_en"),
    XT_VCC_3V3_EN("/sys/devices/soc.0/xt_dev.68/", "xt_vcc_3v3_en"),
    XT_SCAN_EN("/sys/devices/soc.0/xt_dev.68/", "xt_scan_en"),
    xt_uart_a("/sys/devices/soc.0/xt_dev.68/", "xt_uart_a"),
    xt_uart_b("/sys/devices/soc.0/xt_dev.68/", "xt_uart_b")
    ;

    private static final String LOG_TAG="Pin8916/Pin8939";

    private static final String BASE_PATH="/sys/devices/soc.0/xt_dev.68/";
    private final com.ralvivan.iot.support.control.PinControl.Pin.Config sysfsPin;
    private final SharedCounter counter;

    XtPin(String path, String shortName) {
        sysfsPin=com.ralvivan.iot.support.control.PinControl.Pin.Config.create(path,shortName);
        counter =SharedCounter.create(SharedCounter.Slot.Data2,"pin_"+shortName);
    }

    @Override
    public synchronized String getPath() {
        return sysfsPin.getPath();
    }

    @Override
    public synchronized void setEnabled(boolean enable) {

        //电压类计引用

        if(this!=XT_VBAT_OUT_EN){

            if(LogUtil.isEnabled())
                LogUtil.info(LOG_TAG,""+getPath()+" enabled:"+enable);
            sysfsPin.setEnabled(enable);
            return;
        }

        // times stays -1 if lock throws, which keeps the finally block from unlocking a lock never
        // taken.
        int times=-1;
        int localCount= counter.getLocalCount();

        // This instance may own at most one reference; any other local count fails the check
        // before the lock is taken.
        Checks.checkState(!(localCount !=0 && localCount !=1),"localCount!=0&&localCount!=1 current value:"+localCount);



        try{
            times=InterruptGuard.call(new InterruptGuard.Task<Integer>() {
                @Override
                public Integer call() throws InterruptedException {
                    return counter.lock();
                }
            }).intValue();

            if(enable){
                // Incremented only on the first enable here, so enabling twice (local count 0 then
                // 1) adds one reference, yet the pin is written on every call.
                if(localCount ==0){
                    InterruptGuard.run(new InterruptGuard.Action() {
                        @Override
                        public void run() throws InterruptedException {
                             counter.increment();
                        }
                    });
                }
                sysfsPin.setEnabled(enable);

            }else{
                // The remaining count is read before this instance's own decrement, and the pin
                // goes low only if it is 0.
                if(InterruptGuard.call(new InterruptGuard.Task<Integer>() {
                    @Override
                    public Integer call() throws InterruptedException {
                        return counter.getRemainingCount();
                    }
                }).intValue()==0){
                    sysfsPin.setEnabled(enable);
                }
                // A disable without a previous enable here (local count 0) leaves the counter
                // untouched.
                if(localCount >0){
                    InterruptGuard.run(new InterruptGuard.Action() {
                        @Override
                        public void run() throws InterruptedException {
                            counter.decrement();
                        }
                    });
                }
            }
        }
        finally {
            if(times>0){
                counter.unlock();
            }
        }
    }
}
