/*
 * Subclasses PASClient with a fixed product code and a final initPASClient that passes its three
 * arguments straight to the superclass and returns its result.
 */
import com.bpi.pas.client.PASClient;
import com.bpi.pas.client.PASListener;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ActivationClient extends PASClient {

    /** the given product code is ignored; 101 is always used */
    public ActivationClient(int productCode) {
        super(101);
    }

    public final boolean initPASClient(MIDlet app, Displayable base, PASListener listener) {
        return super.initPASClient(app, base, listener);
    }
}
