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
    public static HandlerUI handlerUi;

    public final boolean deleteStore(String name) {
        return Platform.deleteStore(name);
    }

    public final String getProperty(String key) {
        String value = getAppProperty(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value;
    }

    public final void quit() {
        notifyDestroyed();
    }

    public final String getVersion() {
        return getProperty("MIDlet-Version");
    }

    public final InputStream[] getResourceStreams() {
        return new InputStream[]{runtimeClass.getResourceAsStream("/r.mf"), runtimeClass.getResourceAsStream("/rb.mf")};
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

    public final void requestCall(String number, Lifecycle lifecycle) {
        try {
            boolean accepted = platformRequest("tel:" + number);
            lifecycle.onCallResult(accepted, accepted, null);
        } catch (ConnectionNotFoundException error) {
            lifecycle.onCallResult(false, false, error);
        }
    }

    public final Config createConfig() {
        return new Config(logger);
    }

    public final Requester createRequester(ResourceSource resourceSource, FrameBuffer frameBuffer, ResourceCache cache) {
        Platform platform = new Platform(logger);
        if (platform.init()) {
            return new Requester(logger, resourceSource, platform, frameBuffer, cache);
        }
        return null;
    }

    public final ImageDecoder createUi(Lifecycle lifecycle, Session session) {
        return new DisplayCanvas(queue, logger, lifecycle, Display.getDisplay(this), session);
    }

    public final void requestUrl(String url, boolean exit, Lifecycle lifecycle) {
        try {
            boolean accepted = platformRequest(url);
            lifecycle.onUrlResult(accepted, accepted || exit, null);
        } catch (ConnectionNotFoundException error) {
            lifecycle.onUrlResult(false, false, error);
        }
    }

    public final byte[] loadRecord(String name) {
        try {
            byte[] data = null;
            RecordStore store = RecordStore.openRecordStore(name, false);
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
            Platform.deleteStore(name);
            return null;
        } catch (RecordStoreNotFoundException ex) {
            return null;
        } catch (RecordStoreException error) {
            logger.logError((short) 38, null, error);
            return null;
        }
    }

    public final boolean saveRecord(String name, PacketBuffer packet) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException error) {
            logger.logError((short) 75, null, error);
            return false;
        }

        byte[] data = packet.getData();
        int offset = packet.getOffset();
        int length = packet.getLength();
        boolean saved = false;
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, offset, length);
            } else {
                store.setRecord(1, data, offset, length);
            }
            saved = true;
        } catch (RecordStoreException error) {
            logger.logError((short) 75, null, error);
        }
        Platform.closeStore(logger, store);
        if (!saved) {
            Platform.deleteStore(name);
        }
        return saved;
    }

    /**
     * Destroys the midlet.
     * <p/>
     * This method calls {@link unnamed.Lifecycle#flushErrors()}.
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
     * This method calls {@link unnamed.Lifecycle#start()}.
     */
    public void startPoint() {
        if (controller == null) {
            controller = new Lifecycle(this, this, this);
        }
        controller.start();
    }

    public void startApp() {
        handlerUi = new HandlerUI(this);
    }
}
