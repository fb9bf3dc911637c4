/*
 * Trims its own stack trace when the trace is filled in, so the recorded trace starts below the
 * Logger frames. Throwable's constructor calls fillInStackTrace, so the trimming already happens
 * during super(message).
 */
package com.brirotra.apps.speakeasyproto.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.brirotra.apps.speakeasyproto.core.log.Logger;

/**
 * An exception whose stack trace omits the frames up to and including the logger's frames.
 */
public class FilteredException extends Throwable {

    /**
     * Construct this log exception.
     */
    public FilteredException(String message) {
        super(message);
    }

    @Override
    public Throwable fillInStackTrace() {
        super.fillInStackTrace();

        // For example, frames [A, Logger, Logger, B, Logger, C] become [B, Logger, C]: Logger
        // frames after the first kept frame stay.
        Iterator<StackTraceElement> trace = Arrays.asList(this.getStackTrace()).iterator();
        List<StackTraceElement> result = new ArrayList<>();

        // Remove frames up to and including the first logger frame
        while (trace.hasNext() && !isLoggerFrame(trace.next())) { }

        // Skip any further logger frames, then copy the rest
        boolean hitFirst = false;

        // If no frame is a Logger frame, the first loop has already consumed them all and the
        // stored trace is empty.
        while (trace.hasNext()) {
            StackTraceElement frame = trace.next();

            if (hitFirst || !isLoggerFrame(frame)) {
                hitFirst = true;
                result.add(frame);
            }
        }

        setStackTrace(result.toArray(new StackTraceElement[result.size()]));

        return this;
    }

    private boolean isLoggerFrame(StackTraceElement frame) {
        return frame.getClassName().equals(Logger.class.getName());
    }
}
