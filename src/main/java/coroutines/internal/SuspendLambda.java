package coroutines.internal;

import coroutine.base.Continuation;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Reflection;

public abstract class SuspendLambda extends RestrictedContinuation implements FunctionBase<Object> {

    public SuspendLambda(Continuation completion) {
        super(completion);
    }

    @Override
    public final String toString() {
        String obj;
        // Without a completion, the lambda form comes from Reflection; otherwise the
        // inherited continuation text is used.
        if (this.completion == null) {
            obj = Reflection.renderLambdaToString(this);
        } else {
            obj = super.toString();
        }
        return obj;
    }
}
