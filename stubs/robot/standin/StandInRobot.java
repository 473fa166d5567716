/*
 * STAND-IN for a Wonder Workshop robot (a Dash or a Dot), which these machines lack: it plays the robot's part over
 * Robolectric's Bluetooth shadows, speaking the formats that stubs/apicore-jni/apicore-jni.c defines. It advertises
 * (every 0.5 s to the adapter's LE scan callbacks), accepts GATT connections with the ROBOT service (the DFU service
 * in bootloader mode), decodes command packets into its state (pose, head, lights, eye ring, sounds, name,
 * personality, power), notifies sensor packets computed from that state, answers shell commands and takes file
 * transfers and DFU images through FileTransfer's control-point protocol. Everything runs on the robot's own thread,
 * which also delivers the app's GATT callbacks after the call that caused them has returned, as a device does.
 * Host.setUp() must have run. Tests read and set the public fields.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothGatt;

import com.w2.logging.LoggingHelper;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInRobot {
    private static final String TAG = "StandInRobot";
    private static final UUID ROBOT = uuid("af237777"), DFU = uuid("af23df00"), COMMAND = uuid("af230002"),
            SENSOR_1 = uuid("af230003"), SENSOR_2 = uuid("af230006"), FT_CONTROL = uuid("af230008"),
            FT_PACKET = uuid("af230009"), SHELL_CONTROL = uuid("af23000a"), SHELL_PACKET = uuid("af23000b"),
            DFU_CONTROL = uuid("af23df01"), DFU_PACKET = uuid("af23df02");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final List<UUID> NOTIFYING =
            Arrays.asList(SENSOR_1, SENSOR_2, SHELL_PACKET, FT_CONTROL, DFU_CONTROL);
    private static final Set<Integer> DOT_COMMANDS = Set.of(1, 100, 101, 102, 103, 106, 300, 5000);
    private static final long TICK_MS = 100, LATENCY_MS = 5, CONNECT_MS = 50;
    private static final int ADVERTISE_TICKS = 5, REBOOT_TICKS = 5;
    private static final double WHEELBASE_CM = 9.5;
    private static final AtomicInteger MACS = new AtomicInteger();

    public final boolean dash;
    public final String mac;
    public volatile String name, serial;
    /** A crash dump the robot keeps (tests set it): the advertised crash flag; PURGE_CRASHES returns and clears it. */
    public volatile String crashDump;
    public volatile int[] firmware = {1, 2, 0};
    public volatile int resourceVersion = 2, colour = 1, animation, locale = 1, batteryLevel = 3, buttons;
    public volatile boolean charging, failTransfers, bootloader;
    /** Pose in cm and degrees, driving speeds in cm/s and rad/s, head angles in degrees. */
    public volatile double x, y, heading, linear, angular, headPan, headTilt;
    /** Lights by command id: 101-104 {r, g, b}, 105/106 {brightness}, each 0..255. */
    public final Map<Integer, int[]> lights = new ConcurrentHashMap<>();
    public volatile int eyeRingLeds, eyeRingBrightness;
    public volatile String eyeRingAnimation = "";
    /** Sounds played, oldest first (directory + name, as the Speaker command names them). */
    public final List<String> sounds = new CopyOnWriteArrayList<>();
    /** Files received through file transfers, by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final ScheduledExecutorService thread;
    private volatile Link link, pending;
    private volatile boolean poweredOn = true;
    private int ticks, rebootTicks, seq;
    private double leftMm, rightMm;

    /** A robot with a fresh address. */
    public StandInRobot(boolean dash, String name) {
        this(dash, name, freshMac());
    }

    private static String freshMac() {
        int n = MACS.incrementAndGet();
        return String.format("57:57:00:00:%02X:%02X", n >> 8 & 255, n & 255);
    }

    public StandInRobot(boolean dash, String name, String mac) {
        this.dash = dash;
        this.name = name;
        this.mac = mac;
        this.serial = "WW" + mac.replace(":", "");
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StandInRobot " + mac);
            t.setDaemon(true);
            return t;
        });
        thread.scheduleAtFixedRate(() -> guarded(this::tick), 0, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /** The id the engine gives this robot. */
    public int id() {
        return mac.hashCode();
    }

    public boolean isConnected() {
        return link != null;
    }

    /** The sound played last, null if none. */
    public String lastSound() {
        return sounds.isEmpty() ? null : sounds.get(sounds.size() - 1);
    }

    /** Switches the robot on or off (off: the link drops and it stops advertising). */
    public void power(boolean on) {
        post(() -> {
            poweredOn = on;
            if (!on) {
                dropLink();
            }
        }, 0);
    }

    /** Drops the link, stops advertising and ends the robot's thread, once the app has been told. */
    public void close() {
        power(false);
        post(thread::shutdown, CONNECT_MS);
        try {
            thread.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static UUID uuid(String head) {
        return UUID.fromString(head + "-879d-6186-1f49-deca0e85d9c1");
    }

    private void post(Runnable r, long delayMs) {
        try {
            thread.schedule(() -> guarded(r), delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            LoggingHelper.d(TAG, "%s is closed", name);
        }
    }

    private void guarded(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "%s: %s", name, t);
        }
    }

    // ---- the robot's clock: motion, advertising, sensors

    private void tick() {
        double dt = TICK_MS / 1000.0, rad = Math.toRadians(heading);
        // Position and heading follow the commanded speeds exactly from the next tick, with no
        // acceleration or wheel slip, unlike a physical robot, where changing speed takes time and
        // the wheels can slip.
        x += linear * dt * Math.cos(rad);
        y += linear * dt * Math.sin(rad);
        heading = Math.IEEEremainder(heading + Math.toDegrees(angular * dt), 360);
        leftMm += (linear - angular * WHEELBASE_CM / 2) * dt * 10;
        rightMm += (linear + angular * WHEELBASE_CM / 2) * dt * 10;
        if (rebootTicks > 0) {
            rebootTicks--;
            return;
        }
        if (poweredOn && ticks++ % ADVERTISE_TICKS == 0) {
            advertise();
        }
        Link l = pending;
        if (l != null && poweredOn) {
            pending = null;
            l.up();
        }
        l = link;
        if (l != null && l.notify(SENSOR_1, sensor1()) && dash) {
            l.notify(SENSOR_2, sensor2());
        }
    }

    private void advertise() {
        if (!adapter.isEnabled()) {
            return;
        }
        shadowOf(device).setName(name);
        byte[] record = scanRecord();
        List<BluetoothAdapter.LeScanCallback> callbacks;
        try {
            callbacks = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        } catch (RuntimeException e) {   // the app changed its scans meanwhile: next time
            return;
        }
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            // Every sighting reports a fixed signal strength of -50, unlike a real robot, whose
            // strength as the phone measures it varies with distance and obstacles.
            callback.onLeScan(device, -50, record);
        }
    }

    /** Flags, the service UUID, manufacturer data 57 57 + 11 bytes, the name (apicore-jni.c, 1). */
    private byte[] scanRecord() {
        UUID service = bootloader ? DFU : ROBOT;
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        n = Arrays.copyOf(n, Math.min(n.length, 18));
        int[] fw = firmware;
        ByteBuffer b = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7});
        b.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        b.put(new byte[]{14, (byte) 0xff, 0x57, 0x57, (byte) (dash ? 1 : 2), (byte) (bootloader ? 1 : 0)});
        b.put((byte) fw[0]).put((byte) fw[1]).put((byte) fw[2]).putShort((short) resourceVersion);
        b.put((byte) colour).put((byte) animation).put((byte) locale).put((byte) (crashDump != null ? 1 : 0));
        b.put((byte) (n.length + 1)).put((byte) 9).put(n);
        return b.array();
    }

    private byte[] sensor1() {
        ByteBuffer b = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) seq++).put((byte) (buttons & 15 | (charging ? 0x20 : 0) | batteryLevel << 6));
        b.putShort((short) 0).putShort((short) 0).putShort((short) 1000);   // at rest: 1 g down
        b.putShort((short) 0).putShort((short) 0).putShort((short) Math.round(Math.toDegrees(angular) * 10));
        b.put((byte) 0).putShort((short) 0).put((byte) 0);                  // a quiet microphone
        return b.put((byte) Math.round((3.4 + 0.2 * batteryLevel) / 0.02)).array();
    }

    private byte[] sensor2() {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) Math.round(Math.toRadians(headPan) * 1000));
        b.putShort((short) Math.round(Math.toRadians(headTilt) * 1000));
        b.putShort((short) Math.round(x * 10)).putShort((short) Math.round(y * 10));
        b.putShort((short) Math.round(heading * 10));
        for (int i = 0; i < 3; i++) {
            b.put((byte) 255).put((byte) 0);   // nothing in range
        }
        b.putShort((short) Math.round(leftMm)).putShort((short) Math.round(rightMm));
        leftMm = rightMm = 0;
        return b.array();
    }

    // ---- power

    private void reboot(boolean toBootloader) {
        dropLink();
        resetPeripherals();
        bootloader = toBootloader;
        rebootTicks = REBOOT_TICKS;
        ticks = 0;
    }

    private void resetPeripherals() {
        linear = angular = headPan = headTilt = 0;
        lights.clear();
        eyeRingLeds = eyeRingBrightness = 0;
        eyeRingAnimation = "";
    }

    private void dropLink() {
        Link l = link;
        link = null;
        if (l != null) {
            shadowOf(l.gatt).notifyDisconnection(mac);
        }
    }

    // ---- GATT server

    /** Called inside connectGatt: the link comes up at the robot's next tick once it is on (a connect waits for it). */
    private void accept(BluetoothGatt gatt) {
        // a service and a client id, so that refresh() works as on a device
        ReflectionHelpers.setField(gatt, "mService", ReflectionHelpers.createNullProxy(IBluetoothGatt.class));
        ReflectionHelpers.setField(gatt, "mClientIf", 1);
        Link l = new Link(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(l);
        post(() -> pending = l, CONNECT_MS);
    }

    /** One GATT connection: the robot's side of it. Callbacks from the shadow are handed on from the robot's thread. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        final ByteArrayOutputStream message = new ByteArrayOutputStream(), shellCommand = new ByteArrayOutputStream(),
                data = new ByteArrayOutputStream();
        UUID control;
        String fileName = "";
        int interval = 20, expecting, destination, length, checksum, packets;
        boolean valid;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** The GATT table of the robot's mode, then the connection. */
        void up() {
            if (shadowOf(gatt).isClosed()) {
                return;
            }
            shadowOf(gatt).addDiscoverableService(bootloader ? service(DFU, DFU_CONTROL, DFU_PACKET)
                    : service(ROBOT, COMMAND, SENSOR_1, SENSOR_2, FT_CONTROL, FT_PACKET, SHELL_CONTROL, SHELL_PACKET));
            link = this;
            shadowOf(gatt).notifyConnection(mac);
        }

        private BluetoothGattService service(UUID id, UUID... uuids) {
            BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID u : uuids) {
                boolean notifies = NOTIFYING.contains(u);
                boolean written = !notifies || u.equals(FT_CONTROL) || u.equals(DFU_CONTROL);
                int properties = (written ? BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0)
                        | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(u, properties, written
                        ? BluetoothGattCharacteristic.PERMISSION_WRITE : BluetoothGattCharacteristic.PERMISSION_READ);
                if (notifies) {
                    BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                    cccd.setValue(new byte[2]);
                    ch.addDescriptor(cccd);
                    shadowOf(gatt).allowCharacteristicNotification(ch);
                }
                service.addCharacteristic(ch);
                characteristics.put(u, ch);
            }
            return service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            post(() -> {
                if (state == BluetoothProfile.STATE_DISCONNECTED && link == this) {   // the app hung up
                    link = null;
                    if (bootloader) {
                        reboot(false);   // a bootloader left without an image starts the app again
                    }
                }
                app.onConnectionStateChange(g, status, state);
            }, state == BluetoothProfile.STATE_CONNECTED ? CONNECT_MS : LATENCY_MS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status), CONNECT_MS);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(() -> app.onDescriptorRead(g, d, status), LATENCY_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(() -> app.onDescriptorWrite(g, d, status), LATENCY_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            post(() -> {
                if (link == this) {
                    app.onCharacteristicWrite(g, ch, status);
                    received(ch.getUuid(), value);
                }
            }, LATENCY_MS);
        }

        /** Notifies the app if it enabled notifications of the characteristic; false if not sent. */
        boolean notify(UUID u, byte[] value) {
            BluetoothGattCharacteristic ch = characteristics.get(u);
            if (link != this || ch == null || ch.getDescriptor(CCCD).getValue()[0] != 1) {
                return false;
            }
            ch.setValue(value);
            app.onCharacteristicChanged(gatt, ch);
            return true;
        }

        private void received(UUID u, byte[] v) {
            if (u.equals(COMMAND)) {
                command(v);
            } else if (u.equals(SHELL_CONTROL)) {
                shell(v);
            } else if (u.equals(FT_CONTROL) || u.equals(DFU_CONTROL)) {
                control(u, v);
            } else if (u.equals(FT_PACKET) || u.equals(DFU_PACKET)) {
                packet(v);
            }
        }

        // ---- commands (apicore-jni.c, 3)

        private void command(byte[] p) {
            if (p.length == 0 || (p[0] & 0x80) != 0) {
                return;   // no message packet: the app's raw connection interval
            }
            if ((p[0] & 0x3f) == 0) {
                message.reset();
            }
            message.write(p, 1, p.length - 1);
            if ((p[0] & 0x40) == 0) {
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            while (b.remaining() >= 3) {
                int id = b.getShort() & 0xffff, n = Math.min(b.get() & 255, b.remaining());
                ByteBuffer record = ByteBuffer.wrap(b.array(), b.position(), n).slice().order(ByteOrder.LITTLE_ENDIAN);
                b.position(b.position() + n);
                if (dash || DOT_COMMANDS.contains(id)) {
                    apply(id, record);
                }
            }
        }

        private void apply(int id, ByteBuffer r) {
            switch (id) {
                case 1:
                    setPower(r.get());
                    break;
                case 100:
                    eyeRingBrightness = r.get() & 255;
                    eyeRingLeds = r.getShort() & 0xffff;
                    eyeRingAnimation = text(r);
                    break;
                case 101: case 102: case 103: case 104:
                    lights.put(id, new int[]{r.get() & 255, r.get() & 255, r.get() & 255});
                    break;
                case 105: case 106:
                    lights.put(id, new int[]{r.get() & 255});
                    break;
                case 202: case 206:
                    headTilt = r.getFloat();
                    break;
                case 203: case 207:
                    headPan = r.getFloat();
                    break;
                case 204:
                    linear = r.getFloat();
                    angular = r.getFloat();
                    break;
                case 205:
                    x = r.getFloat();
                    y = r.getFloat();
                    heading = r.getFloat();
                    break;
                case 211:
                    double left = r.getFloat(), right = r.getFloat();
                    linear = (left + right) / 2;
                    angular = (right - left) / WHEELBASE_CM;
                    break;
                case 212:
                    linear = angular = 0;
                    break;
                case 300:
                    r.get();   // volume
                    String sound = text(r);
                    if (!sound.isEmpty()) {
                        sounds.add(sound);
                        LoggingHelper.i(TAG, "%s plays %s", name, sound);
                    }
                    break;
                case 5000:
                    int c = r.get() & 255, a = r.get() & 255;
                    String newName = text(r);
                    colour = c == 255 ? colour : c;
                    animation = a == 255 ? animation : a;
                    name = newName.isEmpty() ? name : newName;
                    break;
                default:
                    LoggingHelper.d(TAG, "%s keeps no state for command %d", name, id);
            }
        }

        private String text(ByteBuffer r) {
            byte[] s = new byte[r.remaining()];
            r.get(s);
            return new String(s, StandardCharsets.UTF_8);
        }

        private void setPower(int state) {
            switch (state) {
                case 0:
                    poweredOn = false;
                    dropLink();
                    break;
                case 1: case 2:
                    reboot(state == 1);
                    break;
                case 4:
                    resetPeripherals();
                    break;
                default:   // 3: the user disconnected, nothing to do
            }
        }

        // ---- shell (apicore-jni.c, 5)

        private void shell(byte[] p) {
            for (byte c : p) {
                if (c != 0) {
                    shellCommand.write(c);
                    continue;
                }
                String reply = answer(shellCommand.toString(StandardCharsets.UTF_8));
                shellCommand.reset();
                byte[] r = (reply == null ? "" : reply + "\0").getBytes(StandardCharsets.UTF_8);
                for (int off = 0; off < r.length; off += 20) {
                    notify(SHELL_PACKET, Arrays.copyOfRange(r, off, Math.min(off + 20, r.length)));
                }
            }
        }

        /** The reply to a shell command, null (no reply) for one the robot does not know. */
        private String answer(String cmd) {
            if (cmd.equals("SN GET")) {
                return serial;
            } else if (cmd.equals("PURGE_CRASHES")) {
                String dump = crashDump;
                crashDump = null;
                return dump == null ? "" : dump;
            } else if (cmd.equals("FS FORMAT")) {
                files.clear();
                return "OK";
            } else if (cmd.startsWith("RES SET ")) {
                resourceVersion = Integer.parseInt(cmd.substring(8).trim());
                return "OK";
            }
            LoggingHelper.w(TAG, "%s does not know the shell command %s", name, cmd);
            return null;
        }

        // ---- file transfer and DFU (FileTransfer's control point: OpCode, ResponseCode, PacketUtil)

        private void control(UUID u, byte[] v) {
            control = u;
            switch (v[0]) {
                case 8:   // REQUEST_RECEIPT every n packets
                    interval = v[1] & 255 | (v[2] & 255) << 8;
                    break;
                case 1: case 2:   // START_FILE, INITIALIZE_PARAMS: their packet comes next
                    expecting = v[0];
                    valid = false;
                    break;
                case 3:   // RECEIVE_FIRMWARE_IMAGE
                    expecting = 3;
                    data.reset();
                    packets = 0;
                    break;
                case 4:   // VALIDATE_FIRMWARE
                    respond(4, validate());
                    break;
                case 5:   // ACTIVATE_RESET
                    if (valid) {
                        activate();
                    }
                    break;
                default:   // 6 RESET
                    expecting = 0;
                    valid = false;
            }
        }

        private void packet(byte[] v) {
            ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            if (expecting == 2) {   // name, zero padded to 16, and its Fletcher-32
                fileName = new String(v, 0, 16, StandardCharsets.UTF_8).replace("\0", "");
                checksum = b.getInt(16);
            } else if (expecting == 1) {   // destination, length
                destination = b.getInt();
                length = b.getInt();
                respond(1, 1);
            } else if (expecting == 3) {
                data.write(v, 0, v.length);
                if (data.size() < length) {
                    if (++packets % interval == 0) {
                        notify(control, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 0x11).putInt(data.size()).array());   // RECEIPT: bytes so far
                    }
                    return;
                }
                respond(3, 1);
            }
            expecting = 0;
        }

        private void respond(int opCode, int code) {
            notify(control, new byte[]{0x10, (byte) opCode, (byte) code});
        }

        /** ResponseCode: 1 SUCCESS, 5 CRC_ERROR, 6 OPERATION_FAILED. */
        private int validate() {
            byte[] d = data.toByteArray();
            valid = !failTransfers && d.length == length
                    && (destination == 'd' ? image(d) != null : fletcher(d) == checksum);
            return valid ? 1 : destination == 'd' || failTransfers ? 6 : 5;
        }

        private void activate() {
            byte[] d = data.toByteArray();
            if (destination == 'd') {
                firmware = image(d);
                reboot(false);
            } else {
                files.put(fileName, d);
                LoggingHelper.i(TAG, "%s keeps the file %s (%d bytes)", name, fileName, d.length);
            }
        }

        /** The version a firmware image for this kind of robot carries ("WWFW DASH 1.2.0 2\n..."), else null. */
        private int[] image(byte[] d) {
            String[] f = new String(d, 0, Math.min(d.length, 64), StandardCharsets.US_ASCII).split("[ \n]");
            if (f.length < 3 || !f[0].equals("WWFW") || !f[1].equals(dash ? "DASH" : "DOT")
                    || !f[2].matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                return null;
            }
            String[] v = f[2].split("\\.");
            return new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])};
        }
    }

    static int fletcher(byte[] d) {
        int a = 0, b = 0;
        for (byte x : d) {
            a = (a + (x & 255)) % 65535;
            b = (b + a) % 65535;
        }
        return b << 16 | a;
    }
}
