package com.ralvivan.iot.support.product.qingdao;

import com.ralvivan.iot.support.control.St907Control;

/**
 * The control of the S917Os81Qingdao terminal, whose peripherals the SDK does not drive: no drivers, no
 * conflicts (see {@link St907Control}).
 */
public class Os81QingdaoControl extends St907Control {
}
