package com.mathworks.jmi.bean;

/**
 * Posts an event to MATLAB when this object is finalized, so MATLAB learns that the bean at the
 * stored index is gone.
 */
class BeanFinalizeNotifier {
    // These constants can't change unless the constants in the code
    // that creates the event (currently only in MatlabCallbackInterface)
    // change correspondingly.
    private static final int BEAN_FINALIZE_EVENT = 0;

    // Each value corresponds to an index into the beanlist.
    private int fBeanIndex;

    BeanFinalizeNotifier(int index) {
        fBeanIndex = index;
    }

    int getIndex() {
        return fBeanIndex;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs on the finalizer thread; the index travels as the bean index of a CallbackData with
        // no event and no data.
        MatlabCallbackInterface.createMatlabEvent(BEAN_FINALIZE_EVENT, new CallbackData(null, fBeanIndex, 0, null));
    }
}
