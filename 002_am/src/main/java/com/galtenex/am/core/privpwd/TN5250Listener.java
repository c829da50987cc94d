/*
 * Receives session, operator-information-area and screen callbacks from an Ohio terminal session
 * and turns them into a wait signal, a keyboard-lock flag and debug logs. A thread that shares the
 * signal object can wait on it and is notified when an OIA input-inhibited value of 0 arrives.
 * Screen changes are dumped row by row once setScreen has been called and setDebug has enabled it.
 */
package com.galtenex.am.core.privpwd;

import org.apache.log4j.Logger;
import org.ohio.iOhioOIA;
import org.ohio.iOhioOIAListener;
import org.ohio.iOhioPosition;
import org.ohio.iOhioScreenListener;
import org.ohio.iOhioSessionListener;
import org.osohio.OhioOIA;
import org.osohio.OhioScreen;

public class TN5250Listener implements iOhioSessionListener, iOhioOIAListener, iOhioScreenListener {

    static Logger logger = Logger.getLogger(TN5250Listener.class);
    /**
     * Monitor shared with the waiting thread; notify is called only while holding it, as
     * Object.notify requires.
     */
    private volatile Object signal;
    /**
     * Set from level-5 OIA events and false until the first such event.
     */
    private boolean isKeyboardLocked;
    private OhioScreen screen;
    private boolean isDebug = false;
    
    public TN5250Listener(Object signal) {
        this.signal = signal;
    }
    
    public boolean isKeyboardLocked() {
        return isKeyboardLocked;
    }
    
    public void setScreen(OhioScreen screen) {
        this.screen = screen;
    }

    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }
    
    @Override
    public void onSessionChanged(final int state) {
        switch (state) {
            case 0:
                debug("Received notification of disconnection ");
                break;
            case 1:
                debug("Received notification of connection ");
                break;
            default:
                debug("Received notification of invalid state ");
                break;
        }
    }

    @Override
    public synchronized void onOIAChanged(iOhioOIA oiac) {
        try {
            OhioOIA oia = (OhioOIA) oiac.getVendorObject();
            OhioScreen screen = (OhioScreen) oia.getSource().getVendorObject();
            String sourceName = screen.getSessionName();

            switch (oia.getLevel()) {
                case 0:
                    debug("Received input inhibited value of " + oia.getInputInhibited() + " from "
                                    + sourceName);
                    switch (oia.getInputInhibited()) {
                        case 3:
                            debug("X - II");
                            return;
                        case 1:
                            debug("X - System");
                            return;
                        case 0:
                            // input no longer inhibited: wake up the waiting thread
                            synchronized (signal) {
                                signal.notify();
                            }
                    }
                    debug("Screen is available");
                    break;
                case 5:
                    debug("Received keyboard change " + oia.isKeyBoardLocked() + " from "
                                    + sourceName);
                    this.isKeyboardLocked = oia.isKeyBoardLocked();
                    break;
                case 6:
                    debug("Received clear screen from " + sourceName);
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 7:
                    break;
                default:
                    debug("Received notification of invalid state ");
                    break;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            throw new RuntimeException(t);
        }
    }

    @Override
    public void onScreenChanged(int what, iOhioPosition start, iOhioPosition end) {

        if (screen == null) {
            return;
        }

        String screenDump = screen.getString();
        if (isDebug) {
            debug("=======================================");
            for (int i = 1; i <= screen.getRows(); i++) {
                String row = i < 10 ? "0" + i : "" + i;
                debug("Row " + row + " : "
                                + screenDump.substring((i - 1) * screen.getColumns(), i * screen.getColumns()));
            }
            debug("=======================================");
        }
    }

    private void debug(String log) {
       
        // Controlled only by the logger level; the isDebug field controls just the screen dump.
        if (logger.isDebugEnabled()) {
            logger.debug(log);
        }
    }
}
