package com.ralvivan.iot.support.product.haixin;

import com.ralvivan.iot.support.control.St907Control;

/**
 * The control of the S917Os81Qingdao_HaixinDevice terminal, whose peripherals the SDK does not drive: no drivers, no
 * conflicts (see {@link St907Control}).
 */
public class HaixinDeviceControl extends St907Control {
}
