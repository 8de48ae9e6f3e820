package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brileza.client.ClientMain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void descriptorCheckFiresAndLaunchRunsBehindIt() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        ClientMain midlet;
        try {
            midlet = ClientHarness.start();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().startsWith("Piracy"));
        assertFalse("quit was requested", MIDletBridge.getCurrentMIDlet() == midlet);

        Lifecycle lifecycle = ClientHarness.lifecycle(midlet);
        MessageQueue queue = (MessageQueue) ClientHarness.field(lifecycle, "_scheduler");
        ResourceBundle bundle = (ResourceBundle) ClientHarness.field(lifecycle, "_bundle");
        assertEquals("localhost", bundle.getString(6));
        for (int i = 0; i < 50 && lifecycle.getConnection() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(Boolean.TRUE, ClientHarness.field(queue, "running"));
        assertNotNull("the queue ran the connect task", lifecycle.getConnection());
    }
}
