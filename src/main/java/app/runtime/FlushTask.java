/*
 * Runnable that calls flush on the ReportingService it was given.
 */
package app.runtime;

final class FlushTask implements Runnable {
    final ReportingService owner;

    FlushTask(ReportingService owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.flush();
    }
}
