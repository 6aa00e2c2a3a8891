/*
 * Thin singleton front end for the infrared thermometer: every public method forwards to the
 * ThermometerSerialLink singleton and returns its result unchanged. init must succeed first, since
 * the link returns null for readings and records while its port is closed; uninit releases the
 * port and the driver.
 */
package com.ralvivan.function.openapi.unstable;

import com.ralvivan.iot.thermometer.core.ThermometerSerialLink;

import java.util.List;

public class InfraredThermometerModelB {

    private static InfraredThermometerModelB singleton = null;


    public static InfraredThermometerModelB getInstance() {
        if (singleton == null) {
            singleton = new InfraredThermometerModelB();
        }
        return singleton;
    }


    private InfraredThermometerModelB() {
    }


    public boolean init() {
        return ThermometerSerialLink.getInstance().open();
    }


    public void uninit() {
        ThermometerSerialLink.getInstance().close();
    }


    /**
     * Reads the third comma-separated field of incoming frames rather than the first, and goes
     * through the trimmed-average path.
     */
    public Float showOriginalTemperatureValue() {
        return ThermometerSerialLink.getInstance().readRawTemperature();

    }


    public Float showTemperatureValue() {
        return ThermometerSerialLink.getInstance().readTemperature();
    }


    public boolean jiaoZhunTemperatureValue(float value) {
        return ThermometerSerialLink.getInstance().calibrate(value);
    }


    public List<String> getTemperatureRecord() {
        return ThermometerSerialLink.getInstance().getTemperatureRecords();
    }

    public boolean updateFireware(String filePath) {
        return ThermometerSerialLink.getInstance().updateFirmware(filePath);
    }
}
