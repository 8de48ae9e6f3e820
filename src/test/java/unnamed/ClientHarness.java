package unnamed;

import com.brileza.client.ClientMain;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * Starts the client in the MicroEmulator context that org.microemu.app.Headless sets up, from the
 * project's descriptor, as the emulator would: the MIDlet is made in its own context and started.
 */
final class ClientHarness {
    // one emulator a test JVM: a second start is the next run, with the record stores of the first
    private static Common emulator;

    static ClientMain start() throws Exception {
        return start(null);
    }

    /** Starts the client with a settings record saved before (as ResourceBundle keeps it), or none. */
    static ClientMain start(byte[] savedSettings) throws Exception {
        if (emulator == null) {
            emulator = (Common) field(new Headless(), "emulator");
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            JadProperties jad = new JadProperties();
            InputStream in = new FileInputStream("target/client.jad");
            jad.read(in);
            in.close();
            Field descriptor = Common.class.getDeclaredField("jad");
            descriptor.setAccessible(true);
            descriptor.set(emulator, jad);
        }
        MIDletContext context = new MIDletContext();
        MIDletBridge.setThreadMIDletContext(context);
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        if (savedSettings != null) {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            store.addRecord(savedSettings, 0, savedSettings.length);
            store.closeRecordStore();
        }
        ClientMain midlet = new ClientMain();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        return midlet;
    }

    static Lifecycle lifecycle(ClientMain midlet) throws Exception {
        return (Lifecycle) field(midlet, "controller");
    }

    /** Runs the task on the client's message queue, as the client's own events run. */
    static void post(Lifecycle lifecycle, Runnable task) throws Exception {
        ((MessageQueue) field(lifecycle, "_scheduler")).post(task);
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting: " + what);
            }
        }
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
