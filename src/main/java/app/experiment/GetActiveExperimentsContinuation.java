/*
 * Holds the suspended state of ExperimentManager.getActiveExperiments between resumptions. L$0 and
 * L$1 keep the manager and state across the suspension point, and label records where to continue.
 */
package app.experiment;

@w8.e_2(c = "com.urbanairship.experiment.ExperimentManager", f = "ExperimentManager.kt", l = {138}, m = "getActiveExperiments")
final class GetActiveExperimentsContinuation extends w8.c_2 {
    ExperimentManager L$0;
    ExperimentState L$1;

    Object result;

    int label;
    final ExperimentManager outer;

    GetActiveExperimentsContinuation(ExperimentManager experimentManager, u8.d_2<? super GetActiveExperimentsContinuation> completion) {
        super((u8.d_2) completion);
        this.outer = experimentManager;
    }

    @Override
    public final Object t(Object obj) {
        this.result = obj;
        // Setting the top bit of label tells getActiveExperiments it is being resumed with this
        // continuation.
        this.label |= Integer.MIN_VALUE;
        return ExperimentManager.getActiveExperiments(this.outer, this);
    }
}
