package f5;

import java.util.ArrayList;
import java.util.logging.Logger;

import l5.h_2;
import l5.r_2;
import l5.v_2;

public final class b_2 {

    @Deprecated
    public b_2(v_2 httpTransport, r_2 httpRequestInitializer) {
        try {
            new h_2("https://www.googleapis.com/batch");
            a = new ArrayList();
            if (httpRequestInitializer == null) {

            } else {

            }
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * The constructor always assigns a fresh empty list, and nothing in this class adds to it.
     */
    public final ArrayList a;

    static {
        Logger.getLogger(b_2.class.getName());
    }

    public static final class a_2<T, E> {
    }
}
