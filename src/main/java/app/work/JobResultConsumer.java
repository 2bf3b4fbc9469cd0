/*
 * Forwards each JobResult to a static method on the dispatcher's class, together with the
 * dispatcher, job info, run time and completer callback captured at construction.
 */
package app.work;

public final class JobResultConsumer implements androidx.core.util.Consumer {
    public final androidx.core.util.Consumer callback;
    public final com.urbanairship.job.a_2 dispatcher;
    public final com.urbanairship.job.b_2 jobInfo;
    public final long runTime;

    public JobResultConsumer(com.urbanairship.job.a_2 dispatcher, com.urbanairship.job.b_2 jobInfo, long runTime, CompleterResultConsumer completerResultConsumer) {
        this.dispatcher = dispatcher;
        this.jobInfo = jobInfo;
        this.runTime = runTime;
        // The callback is stored as a plain Consumer, so the forwarding call sees no
        // CompleterResultConsumer type.
        this.callback = completerResultConsumer;
    }

    @Override
    public final void accept(Object obj) {
        // The incoming object must be a JobResult. Anything else throws ClassCastException before
        // the call is made.
        com.urbanairship.job.a_2.b(this.dispatcher, this.jobInfo, this.runTime, this.callback, (JobResult) obj);
    }
}
