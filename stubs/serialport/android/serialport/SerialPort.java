/*
 * Stand-in for com.licheedev:android-serialport, whose SerialPort loads a native library built for
 * Android devices: the members LedController calls. Like the driver, it writes to the device file
 * at the given path, and building a port throws where that file cannot be opened. The system
 * property android.serialport.root, if set, is put before every device path, so that a run on a
 * host without the device can give it a file of its own.
 */
package android.serialport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class SerialPort {
    private static String suPath = "/system/bin/su";

    private final FileOutputStream outputStream;

    private SerialPort(File device) throws IOException {
        if (!device.exists() || !device.canWrite()) {
            throw new SecurityException("Cannot open " + device + " (su: " + suPath + ")");
        }
        outputStream = new FileOutputStream(device, true);
    }

    public static void setSuPath(String path) {
        suPath = path;
    }

    public static Builder newBuilder(String devicePath, int baudrate) {
        return new Builder(new File(System.getProperty("android.serialport.root", "") + devicePath), baudrate);
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void tryClose() {
        try {
            outputStream.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static final class Builder {
        private final File device;

        private Builder(File device, int baudrate) {
            this.device = device;
        }

        public SerialPort build() throws IOException {
            return new SerialPort(device);
        }
    }
}
