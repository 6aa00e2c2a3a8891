package com.ralvivan.iot.support.xmodem;

import com.ralvivan.iot.support.reader.DeviceCommander;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class XmodemSender {


    private CommanderAdapter sender;


    public XmodemSender(DeviceCommander commander) {
        this.sender = new CommanderAdapter(commander);
    }


    public void sendFile(File file) throws IOException {

        try (DataInputStream dataStream = new DataInputStream(new FileInputStream(file))) {
        // One 10-second timer, started once, covers all the waits for this file.
        ElapsedTimer timer = new ElapsedTimer(10000).start();

        // wait for ready signal and use corresponding checksum
        boolean useCRC16 = sender.awaitReceiverReady(timer);
        Checksum crc;
        if (useCRC16) {
            crc = new Crc16Checksum();
        } else {
            crc = new SumChecksum();
        }

        // Block 0 holds name, NUL, size in decimal, then modification time in seconds as octal.
        String fileNameString = file.getName().toString() + '\0' + file.length() + ' ' + Long.toOctalString(file.lastModified() / 1000);
        // Padded with zeros, or cut, to a 128-byte block.
        byte[] fileNameBytes = Arrays.copyOf(fileNameString.getBytes(), 128);
        // send fileinfo block (block number 0)
        sender.sendBlock(0, Arrays.copyOf(fileNameBytes, 128), 128, crc);

        // wait for ACK for info block
        sender.awaitReceiverReady(timer);

        // send data blocks for file content.
        byte[] block = new byte[128];
        // Data blocks are numbered from 1 because block 0 carried the file info.
        sender.sendDataBlocks(dataStream, 1, crc, block);

        // send EOT
        sender.sendEot();

        // wait for ACK on data transmission.
        sender.finishSession();
        }
    }

    /**
     * Each file runs its own session; an all-zero block 0 then closes the batch.
     */
    public void sendFiles(File... files) throws IOException {

        for (final File file : files) {
            sendFile(file);
        }
        sendEndOfTransmission();
    }


    private void sendEndOfTransmission() throws IOException {
        // send zero length file-name to signal end of transmission

        ElapsedTimer timer = new ElapsedTimer(10000).start();

        // wait for ready signal and use corresponding checksum
        boolean useCRC16 = sender.awaitReceiverReady(timer);
        Checksum crc;
        if (useCRC16) {
            crc = new Crc16Checksum();
        } else {
            crc = new SumChecksum();
        }
        // An all-zero block 0 is an empty file name, which ends the batch.
        byte[] bytes = new byte[128];
        sender.sendBlock(0, bytes, bytes.length, crc);
    }


}
