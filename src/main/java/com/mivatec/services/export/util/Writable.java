/*
 * Single-method contract for objects that write themselves to an OutputStream, passing IOException
 * to the caller.
 */
package com.mivatec.services.export.util;

import java.io.IOException;
import java.io.OutputStream;

public interface Writable {

    void write(OutputStream out) throws IOException;

}
