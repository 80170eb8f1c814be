package net.zenretia.communication.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aliyun.alink.linksdk.channel.core.persistent.PersistentNet;
import com.aliyun.alink.linksdk.channel.core.persistent.event.PersistentEventDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.out.CabinetTransaction;
import net.zenretia.communication.out.CabinetTransactionEventListener;

import org.greenrobot.eventbus.EventBus;

import unnamed.DeviceConfig;
import unnamed.LocationHelper;
import unnamed.TransactionManager;

/**
 * What the tests join the library to on this machine: the MQTT broker, the platform stand-in,
 * socat pty pairs and the board stand-in; and a clock that moves the main looper with real time.
 */
public final class Rig {

    /**
     * The product key used both by startCabinet and connectIot.
     */
    public static final String PRODUCT_KEY = "pkTest";

    /**
     * 0 until startServices picks it; startBroker reuses it, so clients reconnect to the same
     * address after a restart.
     */
    private static int brokerPort;

    private static Process broker;

    private static int platformPort;

    private static Process platform;

    /**
     * Processes started for a single test, killed and cleared by reset; the broker and platform
     * stay up across tests.
     */
    private static final List<Process> processes = Collections.synchronizedList(new ArrayList<>());

    static {
        // Kills every process when the JVM exits, even if a test aborted before reset. It iterates
        // a copy, so no other thread's add can disturb the loop.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (Process process : new ArrayList<>(processes)) {
                process.destroyForcibly();
            }
            if (broker != null) {
                broker.destroyForcibly();
            }
            if (platform != null) {
                platform.destroyForcibly();
            }
        }));
    }

    private Rig() {
    }

    /** Starts the broker and the platform stand-in once for the JVM and points the library at them. */
    public static synchronized void startServices() {
        // The broker field stays non-null after stopBroker, so a stopped broker is never restarted
        // here; tests call startBroker for that.
        if (broker == null) {
            brokerPort = freePort();
            startBroker();
            System.setProperty(PersistentNet.BROKER_PROPERTY, "tcp://localhost:" + brokerPort);
        }
        if (platformPort == 0) {
            platformPort = freePort();
            // The script gets its port and a fixed extra argument; waitForPort then blocks until
            // it accepts connections.
            platform = launch("python3", "stubs/platform_server.py", String.valueOf(platformPort), "net.zenretia.shop=12:1.2");
            waitForPort(platformPort);
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(platformPort));
        }
    }

    /** Starts the façade as an embedding app does, on a pty with the board stand-in serving answeringBoards. */
    public static Board startCabinet(String answeringBoards, int cellCount, int closeAfterSeconds,
                                     CabinetTransactionEventListener listener) throws IOException {
        // The pty is made first, so the board script and the library each have an end to open; the
        // board starts before the library so it is ready when writes come.
        Pty pty = new Pty();
        Board board = new Board(pty, answeringBoards, closeAfterSeconds);
        CabinetTransaction.getInstance().start(PRODUCT_KEY, pty.libraryEnd, false, cellCount, listener);
        return board;
    }

    /** Starts the MQTT link as CabinetTransaction does once the device is registered. */
    public static void connectIot() {
        // The config gets the test product key, the device name from getDeviceName and a fixed
        // secret before initMqtt is called.
        DeviceConfig config = new DeviceConfig(IotApplication.getInstance());
        config.setProductKey(PRODUCT_KEY);
        config.setDeviceName(CabinetTransaction.getDeviceName());
        config.setDeviceSecret("secret");
        IotApplication.getInstance().initMqtt();
    }

    /** Registers a device with the platform stand-in directly and returns the secret it answers. */
    public static String register(String productKey, String deviceName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + platformPort
                + "/device/register").openConnection(Proxy.NO_PROXY);
        // Enabling output turns the request into a POST carrying the JSON body.
        connection.setDoOutput(true);
        JsonObject body = new JsonObject();
        body.addProperty("ProductKey", productKey);
        body.addProperty("DeviceName", deviceName);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // Reads Data.DeviceSecret from the reply; a missing field throws.
            return JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("Data").get("DeviceSecret").getAsString();
        }
    }

    public static synchronized void startBroker() {
        // The same brokerPort is used every time, so a restart after stopBroker is reachable at
        // the old address.
        broker = launch("mosquitto", "-p", String.valueOf(brokerPort));
        waitForPort(brokerPort);
    }

    public static synchronized void stopBroker() throws InterruptedException {
        // destroy followed by waitFor ensures the broker has exited, and its port is free, before
        // startBroker runs again.
        broker.destroy();
        broker.waitFor();
    }

    public static int brokerPort() {
        return brokerPort;
    }

    /** Starts a process that the next reset stops; its output is read through the result. */
    public static Process start(String... command) {
        // Unlike launch, output is kept with stderr merged in, so the caller can read both from
        // the process's input stream. The process is added to the list reset kills.
        Process process = launch(new ProcessBuilder(command).redirectErrorStream(true));
        processes.add(process);
        return process;
    }

    private static Process launch(String... command) {
        // Output is discarded, so a child that writes a lot never blocks on an unread pipe.
        return launch(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD));
    }

    private static Process launch(ProcessBuilder builder) {
        try {
            return builder.start();
        } catch (IOException e) {
            // Wraps the failure with the command line, so the test report shows what could not
            // start.
            throw new IllegalStateException(String.join(" ", builder.command()), e);
        }
    }

    /** Stops whatever the last test started and forgets the library's singletons. */
    public static void reset() throws Exception {
        // The library stops first, before the ptys and board scripts it uses are killed.
        forgetLibrary();
        synchronized (processes) {
            for (Process process : processes) {
                process.destroyForcibly();
            }
            processes.clear();
        }
    }

    /** Stops the library and forgets its singletons, as when the app starts again. */
    public static void forgetLibrary() throws Exception {
        // Reads the private static instance by reflection and stops it only when one was created.
        TransactionManager manager = (TransactionManager) staticField(TransactionManager.class, "instance").get(null);
        if (manager != null) {
            manager.stop();
        }
        staticField(TransactionManager.class, "instance").set(null, null);
        staticField(CabinetTransaction.class, "instance").set(null, null);
        LocationHelper.instance = null;
        PersistentEventDispatcher.getInstance().clear();
        // Robolectric drops the main looper's messages after a test; a bus whose poster had one
        // queued then would never deliver to a MAIN subscriber again.
        staticField(EventBus.class, "defaultInstance").set(null, null);
    }

    /** The local reads waiting for their replies, from TransactionManager's private list. */
    public static int readsWaiting() throws Exception {
        // Reads the size of TransactionManager's private localReadRequests list; getInstance must
        // return the running manager.
        Field field = TransactionManager.class.getDeclaredField("localReadRequests");
        field.setAccessible(true);
        return ((List<?>) field.get(TransactionManager.getInstance())).size();
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Lets the main looper run for about ms, its clock moving with real time. */
    public static void idle(long ms) {
        // do-while, so even idle(0) sleeps and advances the looper once.
        long end = System.currentTimeMillis() + ms;
        do {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Each real 5 ms sleep moves the main looper's clock 5 ms, so idle(100) runs about 20
            // steps and posts due within 100 ms get run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        } while (System.currentTimeMillis() < end);
    }

    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any waiting, so one already true returns at once; fail
        // throws, which ends the loop.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(10);
        }
    }

    public static int freePort() {
        // Port 0 lets the OS choose a free port; the socket is closed at once so a child process
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitForPort(int port) {
        // Connecting succeeds once the process listens; this tries every 50 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                sleep(50);
            }
        }
        fail("nothing listens on port " + port);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A socat pty pair: the library opens one end as its serial port, a board the other. */
    public static final class Pty {
        public final String libraryEnd;
        public final String deviceEnd;

        public Pty() throws IOException {
            // A fresh temp directory holds the two links socat creates, so parallel pairs never
            // collide.
            File dir = Files.createTempDirectory("pty").toFile();
            libraryEnd = new File(dir, "library").getPath();
            deviceEnd = new File(dir, "device").getPath();
            // raw and echo=0 pass bytes unchanged and unechoed; socat goes in the process list so
            // reset kills it.
            processes.add(launch("socat", "pty,raw,echo=0,link=" + libraryEnd, "pty,raw,echo=0,link=" + deviceEnd));
            long end = System.currentTimeMillis() + 5000;
            // socat makes the links after it starts, so this polls every 20 ms for up to 5 s.
            while (!(new File(libraryEnd).exists() && new File(deviceEnd).exists())) {
                if (System.currentTimeMillis() > end) {
                    fail("socat made no pty pair");
                }
                sleep(20);
            }
        }
    }

    /** The protocol-3 board stand-in on a pty, with the frames it received, stamped with the main looper's clock. */
    public static final class Board {
        /**
         * One entry per line the board script prints. times is parallel to it, with entries added
         * together under the frames lock.
         */
        public final List<String> frames = Collections.synchronizedList(new ArrayList<>());
        public final List<Long> times = Collections.synchronizedList(new ArrayList<>());
        public final Pty pty;

        public Board(Pty pty, String boards, int closeAfterSeconds) {
            this.pty = pty;
            // Started through start, so reset kills it and its stdout can be read here.
            Process process = start("python3", "stubs/board.py", pty.deviceEnd, boards, String.valueOf(closeAfterSeconds));
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        synchronized (frames) {
                            // Under Robolectric this clock is the main looper's, which idle
                            // advances, so times compare with looper-scheduled work.
                            times.add(android.os.SystemClock.uptimeMillis());
                            frames.add(line);
                        }
                    }
                } catch (IOException e) {
                    // the board stopped
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public void awaitWrites(String... expected) {
            // Waits up to 10 s until every expected line has been seen, in any order and among any
            // others.
            Rig.await(Arrays.toString(expected), 10000, () -> writes().containsAll(Arrays.asList(expected)));
        }

        public List<String> writes() {
            List<String> result = new ArrayList<>();
            synchronized (frames) {
                for (String frame : frames) {
                    // Only lines containing "write" count as writes.
                    if (frame.contains("write")) {
                        result.add(frame);
                    }
                }
            }
            return result;
        }
    }
}
