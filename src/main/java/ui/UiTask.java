package ui;

import com.obnomex.p4p.P4PActivity;

/**
 * Work for the UI thread of the activity it is attached to: posted as a Runnable, it runs
 * perform there.
 */
public abstract class UiTask implements Runnable {

    protected P4PActivity activity;

    public final void attach(P4PActivity activity) {
        this.activity = activity;
    }

    protected abstract void perform();

    @Override
    public final void run() {
        // activity is null inside perform unless attach was called before posting.
        perform();
    }
}
