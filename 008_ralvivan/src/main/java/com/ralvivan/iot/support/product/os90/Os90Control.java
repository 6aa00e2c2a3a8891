package com.ralvivan.iot.support.product.os90;

import com.ralvivan.iot.support.control.St907Control;

/**
 * The control of the S917Os90 terminal, whose peripherals the SDK does not drive: no drivers, no
 * conflicts (see {@link St907Control}).
 */
public class Os90Control extends St907Control {
}
