package deeplink;

/** Handles the app links that start with its prefix; handle gets the whole link. */
public abstract class DeeplinkHandler {

    /**
     * Set once in the constructor and fixed for the handler's life.
     */
    public final String prefix;

    protected DeeplinkHandler(String prefix) {
        this.prefix = prefix;
    }

    public abstract boolean handle(String uri);
}
