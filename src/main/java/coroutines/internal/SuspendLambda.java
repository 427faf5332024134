package coroutines.internal;

import coroutine.base.Continuation;
import runtime.FunctionBase;
import runtime.ReflectionFactory;

public abstract class SuspendLambda extends RestrictedContinuation implements FunctionBase<Object> {

    public SuspendLambda(Continuation completion) {
        super(completion);
    }

    @Override
    public final String toString() {
        String obj;
        // Without a completion, the lambda form comes from ReflectionFactory; otherwise the
        // inherited continuation text is used.
        if (this.completion == null) {
            String renderLambdaToString = ReflectionFactory.renderLambdaToString(this);
            obj = renderLambdaToString;
        } else {
            obj = super.toString();
        }
        return obj;
    }
}
