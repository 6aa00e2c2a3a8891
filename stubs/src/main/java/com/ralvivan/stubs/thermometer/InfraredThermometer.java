package com.ralvivan.stubs.thermometer;

import com.ralvivan.stubs.device.SerialWire;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in of the terminal's infrared thermometer module (003's thermometer B) on a serial line.
 * While it is not updating it streams a reading every {@link #PERIOD_MS} ms:
 * {@code AA BB <body>,<ambient>,<raw> 0D}, from the temperatures the caller sets. A calibration
 * frame {@code AA BB <value> 0D} makes the body reading equal the value from then on. It keeps its
 * last ten readings. A firmware update ({@code DD} frames: length at 5-6, command at 9, payload,
 * checksum, 2 tail bytes) is begun (0x10), carried in blocks (0x01) and ended (0x20); each frame
 * with a good checksum is answered by a 14-byte frame repeating its command, and the end installs
 * the blocks received since the last begin.
 */
public final class InfraredThermometer implements Closeable {

    /** Time between two readings. */
    public static final long PERIOD_MS = 50;

    private static final int HEAD_1 = 0xAA;
    private static final int HEAD_2 = 0xBB;
    private static final int TAIL = 0x0D;
    private static final int UPDATE_HEAD = 0xDD;

    private final SerialWire wire;
    private final Thread streamer;
    private final Thread listener;
    private volatile boolean running = true;

    private float body = 36.5f;
    private float ambient = 25.0f;
    private float raw = 33.0f;
    /** Added to the body temperature by the calibration. */
    private float offset;
    private boolean streaming = true;
    private final LinkedList<String> readings = new LinkedList<>();
    /** The blocks of the update in progress, or null. */
    private ByteArrayOutputStream update;
    private byte[] firmware = new byte[0];

    private InfraredThermometer(String path) throws IOException {
        wire = SerialWire.connect(path);
        streamer = new Thread(this::stream, "thermometer stream " + path);
        listener = new Thread(this::listen, "thermometer " + path);
        streamer.setDaemon(true);
        listener.setDaemon(true);
        streamer.start();
        listener.start();
    }

    /** Puts a thermometer on the product's tty {@code path}. */
    public static InfraredThermometer connect(String path) throws IOException {
        return new InfraredThermometer(path);
    }

    /** The temperatures the sensor sees from now on. */
    public synchronized void setTemperatures(float body, float ambient, float raw) {
        this.body = body;
        this.ambient = ambient;
        this.raw = raw;
    }

    /** Stops (false) or resumes (true) the stream of readings. */
    public synchronized void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /** The last ten readings sent, newest first. */
    public synchronized List<String> getReadings() {
        return new ArrayList<>(readings);
    }

    /** The firmware installed by the last completed update. */
    public synchronized byte[] getFirmware() {
        return firmware.clone();
    }

    @Override
    public void close() {
        running = false;
        streamer.interrupt();
        wire.close();
    }

    private void stream() {
        try {
            while (running) {
                String reading = null;
                synchronized (this) {
                    if (streaming && update == null) {
                        reading = String.format(Locale.ROOT, "%.1f,%.1f,%.1f", body + offset, ambient, raw);
                        readings.addFirst(reading);
                        if (readings.size() > 10) {
                            readings.removeLast();
                        }
                    }
                }
                if (reading != null) {
                    byte[] text = reading.getBytes();
                    byte[] frame = new byte[text.length + 3];
                    frame[0] = (byte) HEAD_1;
                    frame[1] = (byte) HEAD_2;
                    System.arraycopy(text, 0, frame, 2, text.length);
                    frame[frame.length - 1] = TAIL;
                    send(frame);
                }
                Thread.sleep(PERIOD_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the line closed
        }
    }

    private void listen() {
        InputStream in = wire.getInputStream();
        List<Byte> buffer = new ArrayList<>();
        byte[] chunk = new byte[4096];
        try {
            for (int n; running && (n = in.read(chunk)) > 0; ) {
                for (int i = 0; i < n; i++) {
                    buffer.add(chunk[i]);
                }
                while (take(buffer)) {
                }
            }
        } catch (IOException e) {
            // the line closed
        }
    }

    /** Takes one frame off the start of {@code buffer}; false when it holds no whole frame. */
    private boolean take(List<Byte> buffer) throws IOException {
        if (buffer.isEmpty()) {
            return false;
        }
        int first = buffer.get(0) & 0xFF;
        if (first == HEAD_1) {
            if (buffer.size() < 2) {
                return false;
            }
            if ((buffer.get(1) & 0xFF) == HEAD_2) {
                int end = buffer.indexOf((byte) TAIL);
                if (end < 0) {
                    return false;
                }
                byte[] frame = remove(buffer, end + 1);
                calibrate(new String(frame, 2, frame.length - 3).trim());
                return true;
            }
        } else if (first == UPDATE_HEAD) {
            if (buffer.size() < 7) {
                return false;
            }
            int length = ((buffer.get(5) & 0xFF) << 8) | (buffer.get(6) & 0xFF);
            if (length >= 14 && buffer.size() < length) {
                return false;
            }
            if (length >= 14) {
                update(remove(buffer, length));
                return true;
            }
        }
        buffer.remove(0);
        return true;
    }

    private synchronized void calibrate(String value) {
        try {
            offset = Float.parseFloat(value) - body;
        } catch (NumberFormatException e) {
            // not a temperature: ignored
        }
    }

    private void update(byte[] frame) throws IOException {
        int check = checksum(frame, frame.length - 4);
        if ((frame[frame.length - 4] & 0xFF) != ((check >> 8) & 0xFF) || (frame[frame.length - 3] & 0xFF) != (check & 0xFF)) {
            return;
        }
        int command = frame[9] & 0xFF;
        synchronized (this) {
            if (command == 0x10) {
                update = new ByteArrayOutputStream();
            } else if (command == 0x01 && update != null) {
                update.write(frame, 10, frame.length - 14);
            } else if (command == 0x20 && update != null) {
                firmware = update.toByteArray();
                update = null;
            } else {
                return;
            }
        }
        byte[] reply = {(byte) UPDATE_HEAD, 0, 0, 0, 0, 0, 14, 0, 0, (byte) command, 0, 0, 0x0D, 0x0A};
        check = checksum(reply, 10);
        reply[10] = (byte) (check >> 8);
        reply[11] = (byte) check;
        send(reply);
    }

    /** The update frames' checksum of the first {@code count} bytes: the sum's complement. */
    private static int checksum(byte[] bytes, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += bytes[i] & 0xFF;
        }
        return ((sum % 65535) ^ 0xFFFF) + 1;
    }

    private static byte[] remove(List<Byte> buffer, int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = buffer.remove(0);
        }
        return bytes;
    }

    private void send(byte[] bytes) throws IOException {
        OutputStream out = wire.getOutputStream();
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }
}
