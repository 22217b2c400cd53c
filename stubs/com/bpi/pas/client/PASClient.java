/*
 * Stand-in for the outside licence/activation client, which can't be had here. It keeps the
 * licence check in force: the product is never activated, and every activation, status or
 * platform page says so on a plain MIDP screen, then returns to the displayable it was given.
 */
package com.bpi.pas.client;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PASClient {

    private MIDlet midlet;

    private Displayable base;

    /** native key code to client key, as given to mapKey */
    private final Hashtable keyMap = new Hashtable();

    public PASClient(int productCode) {
    }

    public boolean initPASClient(MIDlet app, Displayable base, PASListener listener) {
        this.midlet = app;
        this.base = base;
        return app != null;
    }

    /** Always false: this stand-in has no licence server and refuses activation. */
    public boolean productIsActivated() {
        return false;
    }

    public void mapKey(int keyCode, int clientKey) {
        keyMap.put(new Integer(keyCode), new Integer(clientKey));
    }

    /** The client's pages are plain MIDP screens with their own commands, so keys are unused. */
    public void keyPressed(int clientKey) {
    }

    public void showActivationMainMenu() {
        show("Activation", "Activation refused: no licence server is available.");
    }

    public void showProductStatus() {
        show("Product status", "The product is not activated.");
    }

    public void showPlatformRequest() {
        show("More games", "Not available: the product is not activated.");
    }

    public void PASClose() {
        keyMap.clear();
    }

    private void show(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, base);
    }
}
