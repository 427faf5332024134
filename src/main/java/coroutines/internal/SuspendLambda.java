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
        String text;
        // Without a completion, the lambda form comes from Reflection; otherwise the
        // inherited continuation text is used.
        if (this.completion == null) {
            text = Reflection.renderLambdaToString(this);
        } else {
            text = super.toString();
        }
        return text;
    }
}
