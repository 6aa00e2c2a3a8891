/*
 * Maps each reader command to the one-byte code that CommandFrame writes as the first data byte.
 */
package com.ralvivan.iot.support.reader.frame;

import com.ralvivan.iot.support.util.Preconditions;

public enum CommandType {
    Cpu(0x31),
    CpuCommunication(0x3a),
    Iso15693Communication(0x20),
    FindCard(0x30),
    Iso14443bCommunication(0x50),
    HardwareVersion(0x00),
    Init(0x11),
    M1Authentication(0x32),
    Operate(0x35),
    Read(0x33),
    Switch(0x12),
    Write(0x34),
    /**
     * SAM读写模块
     */
    SamCommunication(0x40),
    SamInit(0x10);


    private final byte code;

    /**
     * Rejects codes outside 0..0xFF when the enum loads; codes above 0x7F are stored as negative
     * bytes.
     */
    CommandType(int id) {
        Preconditions.checkArgument(0 <= id && id <= 0xFF);
        this.code = (byte) id;
    }

    public byte getCode() {
        return this.code;
    }
}
