/*
 * Runs a pull loop over elements: it asks the ElementFactory for elements until one is null. For
 * each element it runs the instructions returned by onPush, then those returned by onPop, and
 * after the loop it runs the onEnd instructions once. Each instruction returns a status that can
 * skip the rest of the current element or stop the loop. count and last record progress for the
 * caller after execute returns.
 */
package com.galtenex.am.util;

public class StackProcessor {

    public static interface ElementFactory {

        Object next();
    }

    public static interface InstructionFactory {

        Instruction[] onStart();

        Instruction[] onEnd(Object last);

        Instruction[] onPush(Object element);

        Instruction[] onPop(Object element);
    }

    public static interface Instruction {

        int exec(Object element);
    }
    public final static int S_OK = 0;
    public final static int S_SKIP_CURRENT_ELEMENT = 1;
    public final static int S_TERMINATE = 2;
    /**
     * Counts only elements whose push and pop instructions all finished without returning
     * S_SKIP_CURRENT_ELEMENT or S_TERMINATE.
     */
    private long count;
    /**
     * Set before the push instructions run, so a skipped or terminating element is still reported
     * as last.
     */
    private Object last;

    public Object lastElementProcessed() {
        return last;
    }

    public long elementsProcessed() {
        return count;
    }

    // S_SKIP_CURRENT_ELEMENT stops processing of the **current** element
    // S_TERMINATE stops processing of **all** elements (onEnd still runs, except when returned from onStart)
    public void execute(ElementFactory elmf, InstructionFactory insf) {

        Object current = null;
        Instruction[] ins;

        count = 0;
        last = null;

        // start
        ins = insf.onStart();
        // A null instruction array means there is nothing to run. Here only S_TERMINATE matters;
        // any other status, including S_SKIP_CURRENT_ELEMENT, just moves on to the next start
        // instruction.
        for (int i = 0; ins != null && i < ins.length; i++) {
            int ret = ins[i].exec(null);
            switch (ret) {
                case S_TERMINATE: // terminate
                    return;
            }
        }

        elements:
        while ((current = elmf.next()) != null) {

            last = current;

            // push
            ins = insf.onPush(current);
            for (int i = 0; ins != null && i < ins.length; i++) {
                int ret = ins[i].exec(current);
                switch (ret) {
                    case S_SKIP_CURRENT_ELEMENT: // skip **current** element
                        // Skipping during push also skips every pop instruction for this element,
                        // and the element is not counted.
                        continue elements;
                    case S_TERMINATE: // terminate
                        break elements;
                }
            }

            // pop
            ins = insf.onPop(current);
            for (int i = 0; ins != null && i < ins.length; i++) {
                int ret = ins[i].exec(current);
                switch (ret) {
                    case S_SKIP_CURRENT_ELEMENT: // skip **current** element
                        continue elements;
                    case S_TERMINATE: // terminate
                        break elements;
                }
            }

            count++;
        }

        // end (call nevertheless)
        ins = insf.onEnd(last);
        for (int i = 0; ins != null && i < ins.length; i++) {
            // Statuses from end instructions are ignored. The instructions receive null; the last
            // element goes only to onEnd itself.
            ins[i].exec(null);
        }
    }
}
