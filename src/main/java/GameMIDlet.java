import javax.microedition.midlet.MIDlet;

/**
 * Creates the engine on the first start and hands the licence check to PromptManager.
 */
public final class GameMIDlet extends MIDlet {

    private Engine engine;

    protected final void startApp() {
        if (engine == null) {
            engine = new Engine(this);
            PromptManager.init(this, engine, engine);
        }
    }

    protected final void pauseApp() {
        engine.pauseGame();
    }

    protected final void destroyApp(boolean unconditional) {
        engine.stopRunning();
    }
}
