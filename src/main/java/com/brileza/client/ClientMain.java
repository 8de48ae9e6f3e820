package com.brileza.client;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Config;
import unnamed.DisplayCanvas;
import unnamed.ErrorReporter;
import unnamed.FrameBuffer;
import unnamed.HandlerUI;
import unnamed.HandlerUIIFace;
import unnamed.ImageDecoder;
import unnamed.Lifecycle;
import unnamed.MessageQueue;
import unnamed.PacketBuffer;
import unnamed.Platform;
import unnamed.Requester;
import unnamed.ResourceCache;
import unnamed.ResourceSource;
import unnamed.Session;

public class ClientMain extends MIDlet implements HandlerUIIFace {
    private static final Class runtimeClass = Runtime.getRuntime().getClass();
    private Lifecycle controller = null;
    private ErrorReporter logger = null;
    private MessageQueue queue = null;
    public static HandlerUI H1;

    public final boolean hasFeature(String s) {
        return Platform.isSupported(s);
    }

    public final String getProperty(String s) {
        String s2;
        if ((s2 = getAppProperty(s)) == null) {
            s2 = System.getProperty(s);
        }
        return s2;
    }

    public final void quit() {
        notifyDestroyed();
    }

    public final String getVersion() {
        return getProperty("MIDlet-Version");
    }

    public final InputStream[] getResourceStreams() {
        InputStream[] inputStreams;
        return inputStreams = new InputStream[]{runtimeClass.getResourceAsStream("/r.mf"), runtimeClass.getResourceAsStream("/rb.mf")};
    }

    public final InputStream getLogoStream() {
        return runtimeClass.getResourceAsStream("/l.jpg");
    }

    public final InputStream getPageStream() {
        return runtimeClass.getResourceAsStream("/p");
    }

    public final void setServices(ErrorReporter logger, MessageQueue queue) {
        this.logger = logger;
        this.queue = queue;
    }

    public final void requestCall(String s, Lifecycle lifecycle) {
        try {
            boolean accepted = platformRequest("tel:" + s);
            lifecycle.onCallResult(accepted, accepted, null);
            return;
        } catch (ConnectionNotFoundException error) {
            lifecycle.onCallResult(false, false, error);
            return;
        }
    }

    public final Config createStats() {
        return new Config(logger);
    }

    public final Requester createSession(ResourceSource resourceSource, FrameBuffer frameBuffer, ResourceCache cache) {
        Platform platform;
        if ((platform = new Platform(logger)).init()) {
            return new Requester(logger, resourceSource, platform, frameBuffer, cache);
        }
        return null;
    }

    public final ImageDecoder createUi(Lifecycle listener, Session session) {
        return new DisplayCanvas(queue, logger, listener, Display.getDisplay(this), session);
    }

    public final void requestUrl(String s, boolean bl, Lifecycle lifecycle) {
        try {
            boolean accepted = platformRequest(s);
            lifecycle.onUrlResult(accepted, accepted || bl, null);
            return;
        } catch (ConnectionNotFoundException error) {
            lifecycle.onUrlResult(false, false, error);
            return;
        }
    }

    public final byte[] loadRecord(String s) {
        try {
            byte[] data = null;
            RecordStore store = RecordStore.openRecordStore(s, false);
            try {
                if (store.getNumRecords() > 0) {
                    data = store.getRecord(1);
                }
            } catch (RecordStoreException error) {
                logger.logError((short) 38, null, error);
            }
            Platform.closeStore(logger, store);
            if (data != null) {
                return data;
            }
            Platform.isSupported(s);
            return null;
        } catch (RecordStoreNotFoundException ex) {
            return null;
        } catch (RecordStoreException error) {
            logger.logError((short) 38, null, error);
            return null;
        }
    }

    public final boolean saveRecord(String s, PacketBuffer packet) {
        Object object = null;
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(s, true);
        } catch (RecordStoreException error) {
            logger.logError((short) 75, null, error);
            return false;
        }

        byte[] data = packet.getData();
        int offset = packet.getOffset();
        int length = packet.getLength();
        boolean flag = false;
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, offset, length);
            } else {
                store.setRecord(1, data, offset, length);
            }
            flag = true;
        } catch (RecordStoreException error) {
            logger.logError((short) 75, null, error);
        }
        Platform.closeStore(logger, store);
        if (!flag) {
            Platform.isSupported(s);
        }
        return flag;
    }

    /**
     * Destroys the midlet.
     * <p/>
     * This method calls {@link unnamed.Lifecycle#shutdown()}.
     *
     * @param forceDestroy a flag indicating whether a forced shutdown is required
     * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
     */
    protected void destroyApp(boolean forceDestroy) {
        controller.flushErrors();
    }

    /**
     * Pauses the midlet.
     * <p/>
     * This method calls {@link unnamed.Lifecycle#pause()}.
     *
     * @see javax.microedition.midlet.MIDlet#pauseApp()
     */
    protected void pauseApp() {
        controller.pause();
    }

    /**
     * Creates the controller if needed and starts it.
     * <p/>
     * This method calls {@link unnamed.Lifecycle#launch()}.
     */
    public void startPoint() {
        if (controller == null) {
            controller = new Lifecycle(this, this, this);
        }
        controller.start();
    }

    public void startApp() {
        H1 = new HandlerUI(this);
    }
}
