package com.mathworks.jmi.types;

import com.mathworks.jmi.MatlabLooper;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabMCRFactory;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.services.message.MWMessage;

import java.util.Vector;

/*
 * This class represents an array (or object) inside of MATLAB.
 *
 * All methods in this class are NOT thread safe. ie. serialization is NOT
 * performed between multiple threads. User must handle all serialization.
 */
public class MLArrayRef implements Runnable {
    /**
     * Indicates MATLAB classes.
     */
    public final static int mxUNKNOWN_CLASS = 0;
    /**
     * These codes must stay in step with the native code that builds refs via createMLArrayRef.
     */
    public final static int mxCELL_CLASS = 1;
    public final static int mxSTRUCT_CLASS = 2;
    public final static int mxLOGICAL_CLASS = 3;
    public final static int mxCHAR_CLASS = 4;
    private final static int mxSPARSE_CLASS = 5;
    public final static int mxDOUBLE_CLASS = 6;
    public final static int mxSINGLE_CLASS = 7;
    public final static int mxINT8_CLASS = 8;
    public final static int mxUINT8_CLASS = 9;
    public final static int mxINT16_CLASS = 10;
    public final static int mxUINT16_CLASS = 11;
    public final static int mxINT32_CLASS = 12;
    public final static int mxUINT32_CLASS = 13;
    public final static int mxINT64_CLASS = 14;
    public final static int mxUINT64_CLASS = 15;
    public final static int mxFUNCTION_CLASS = 16;
    public final static int mxOPAQUE_CLASS = 17;
    public final static int mxOBJECT_CLASS = 18;

    // Attribute flags of the array.
    public final static int COMPLEX = 0x00000001;

    public final static int SPARSE = 0x00000002;

    // Internal commands to execute on MATLAB object.
    private final static int REF_CMD = -15;

    private final static int DISPOSE = 0;

    private final static int GET_DATA = 1;

    private final static int CONVERT_IMAGEDATA = 2;

    private final static int CONVERT_CDATA = 3;

    private final static int CELL_AT = 4;

    private final static int CELL_INFO_AT = 5;

    private final static int IS_CELL_STR = 6;

    private final static int FIELD_AT = 7;

    private final static int FIELD_INFO_AT = 8;

    private final static int FIELD_NAMES = 9;

    // FIELDS

    /**
     * The JNI interface into C++
     */
    private long fRef;
    /**
     * The data attributes of the array itself.
     */
    private int fAttributes;
    /**
     * The type of the MATLAB array.
     */
    private int fType;
    /**
     * The dimensions of the MATLAB array.
     */
    private int fDims[];
    /**
     * Reference to the MatlabMCR which created this ref.
     */
    private MatlabMCR fMatlabMCR;

    // STATIC UTILITY FUNCTIONS

    /**
     * Creates an instance of MLArrayRef. Used by JNI to create
     * concrete instances of this class.
     */
    private static Object createMLArrayRef(long ref, int[] dims, int type,
        int attributes) {

        // The no-argument constructor binds to the current MCR. fDims may be null, which makes
        // getters return 0 or null.
        MLArrayRef r = new MLArrayRef();

        r.fRef = ref;
        r.fDims = dims;
        r.fType = type;
        r.fAttributes = attributes;

        return r;
    }

    /**
     * Creates an instance of MLArrayRef, without running in MATLAB thread.
     */
    private static Object createMLArrayRefInNonMatlabThread(long ref, int[] dims,
        int type, int attributes) {

        // Uses the MCR lookup that does not assume the MATLAB thread.
        MLArrayRef r = new MLArrayRef(false);

        r.fRef = ref;
        r.fDims = dims;
        r.fType = type;
        r.fAttributes = attributes;

        return r;
    }
    
    /**
     * Gets the reference data for this MLArrayRef.
     */
    private long getRef() {
        return fRef;
    }

    /**
     * Creates a reference bound to the current MCR.
     */
    public MLArrayRef() {
        fMatlabMCR = MatlabMCRFactory.getForCurrentMCR();
    }

    /**
     * A valid type code gets a 0x0 dimension array; any other code leaves the ref unknown with
     * null dimensions.
     */
    public MLArrayRef(int type) {
        fMatlabMCR = MatlabMCRFactory.getForCurrentMCR();
        if (type >= mxCELL_CLASS && type <= mxOBJECT_CLASS) {
            fType = type;
            fDims = new int[2];
        }
    }

    private MLArrayRef(boolean onMatlabThread) {
        fMatlabMCR = MatlabMCRFactory.getForCurrentMCR(onMatlabThread);
    }

    // EXTERNAL INSTANCE METHODS

    // Take a MxNx3 array and return it flattened into a single array.
    // If the conversion fails a null value is returned, please check
    // against this.
    private static int[] convert2ImageData(MLArrayRef r, boolean cdata) {
        int[] iconData = null;

        if (r != null && r.fRef != 0) {
            // Only M x N x 3 arrays are converted, for example 16x16x3; anything else returns null
            // without asking MATLAB.
            if (r.getNDimensions() == 3 && r.fDims[2] == 3) {
                if (r.isDouble() || r.isUint8()) {
                    MWMessage msg = new MWMessage(REF_CMD);

                    // Choose appropriate conversion type.
                    if (cdata == true) {
                        msg.addInteger("cmd", CONVERT_CDATA);
                    } else {
                        msg.addInteger("cmd", CONVERT_IMAGEDATA);
                    }

                    msg.addObject("arguments", r);
                    MatlabLooper.postMatlabMessage(msg);
                    // Reads the result right after posting, so this works only when
                    // postMatlabMessage runs the command before it returns.
                    iconData = (int[]) msg.findData("result");
                }
            }
        }
        return iconData;
    }

    /**
     * Convert a MATLAB array to an integer ready for ImageIcon to parse for you.
     */
    public static int[] convertImageData(MLArrayRef r) {
        return convert2ImageData(r, false);
    }

    /**
     * Convert a MATLAB array to an integer ready for ImageIcon to parse for you,
     * using the CData conversion.
     */
    public static int[] convertCData(MLArrayRef r) {
        return convert2ImageData(r, true);
    }

    /**
     * Releases the MATLAB array and clears this reference.
     */
    private static void doDispose(MLArrayRef ref) {
        if (ref.fRef != 0) {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", DISPOSE);
            msg.addObject("arguments", ref);
            MatlabLooper.postMatlabMessage(msg);
            // Clearing the ref after posting makes a second dispose skip the MATLAB release.
            ref.fRef = 0;
        }
        ref.fDims = null;
        ref.fType = mxUNKNOWN_CLASS;
    }

    /**
     * Fetches the data of the MATLAB array.
     */
    private static Object doGetData(MLArrayRef ref) {
        Object data = null;
        if (ref.fRef != 0) {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", GET_DATA);
            msg.addObject("arguments", ref);
            MatlabLooper.postMatlabMessage(msg);
            data = msg.findData("result");
        }
        return data;
    }

    /**
     * True while a batched dispose is waiting to run, so only one whenMatlabReady request is
     * pending at a time.
     */
    private static boolean sDisposePending = false;

    private static Vector<MLArrayRef> sDispose;

    /**
     * Drains every reference queued before the MATLAB thread ran, and clears the flag under the
     * same lock. A dispose arriving afterwards schedules a new run.
     */
    private static void doRun() {
        synchronized (sDispose) {
            sDisposePending = false;
            while (sDispose.size() > 0) {
                MLArrayRef ref = sDispose.elementAt(0);
                sDispose.removeElementAt(0);
                doDispose(ref);
            }
        }
    }

    public void run() {
        doRun();
    }

    public void dispose() {
        // A ref that was never bound, or a call already on the MATLAB thread, is released at once;
        // other threads queue the ref for the MATLAB thread.
        if (fRef == 0)
            doDispose(this);
        else if (NativeMatlab.nativeIsMatlabThread())
            doDispose(this);
        else {
            // sDispose is created under the class lock, so threads disposing at once share one
            // vector.
            synchronized (MLArrayRef.class) {
                if (sDispose == null) {
                    sDispose = new Vector<>();
                }
            }
            synchronized (sDispose) {
                sDispose.addElement(this);
                if (sDisposePending == false) {
                    sDisposePending = true;
                    fMatlabMCR.whenMatlabReady(this);
                }
            }
        }
    }

    /**
     * Finalization usually runs off the MATLAB thread, so this normally queues the ref. That
     * re-reaches the object, and it stays alive until doRun releases it.
     */
    public void finalize() {
        dispose();
    }

    public Object getData() {
        Object data = null;
        if (fRef != 0) {
            // Off the MATLAB thread this returns null even for a valid ref.
            if(!NativeMatlab.nativeIsMatlabThread()) {
                // cannot read the data until we're running on
                // matlab thread
            }
            else {
                data = doGetData(this);
            }
        }
        return data;
    }

    /**
     * Get the dimensions for this MATLAB matrix.
     */
    public int[] getDimensions() {
        int[] ret = null;
        if (fDims != null) {
            ret = new int[fDims.length];
            System.arraycopy(fDims, 0, ret, 0, fDims.length);
        }
        return ret;
    }

    /**
     * Get the rows for this MATLAB array.
     */
    public int getM() {
        int ret = 0;
        if (fDims != null) {
            ret = fDims[0];
        }
        return ret;
    }

    /**
     * Get the columns for this MATLAB array.
     */
    public int getN() {
        int ret = 0;
        if (fDims != null) {
            // With more than two dimensions the trailing ones are folded into columns; a 4x5x3
            // array gives N = 15.
            if (fDims.length > 2) {
                // more than two dimensions: product of all but the first
                ret = 1;
                for (int n = 1; n < fDims.length; n++)
                    ret = ret * fDims[n];
            } else {
                ret = fDims[1];
            }
        }
        return ret;
    }

    /**
     * Get the number of dimensions for this MATLAB array.
     */
    public int getNDimensions() {
        int ret = 0;
        if (fDims != null) {
            ret = fDims.length;
        }
        return ret;
    }

    /**
     * Get the actual data type of the array.
     */
    public int getType() {
        return fType;
    }

    public boolean isEmpty() {
        return getM() == 0 || getN() == 0;
    }

    public boolean isCell() {
        return fType == mxCELL_CLASS ? true : false;
    }

    public boolean isChar() {
        return fType == mxCHAR_CLASS ? true : false;
    }

    public boolean isComplex() {
        return (fAttributes & COMPLEX) != 0;
    }

    public boolean isSparse() {
        return (fAttributes & SPARSE) != 0;
    }

    public boolean isStruct() {
        return fType == mxSTRUCT_CLASS ? true : false;
    }

    public boolean isDouble() {
        return fType == mxDOUBLE_CLASS ? true : false;
    }

    public boolean isSingle() {
        return fType == mxSINGLE_CLASS ? true : false;
    }

    public boolean isInt8() {
        return fType == mxINT8_CLASS ? true : false;
    }

    public boolean isUint8() {
        return fType == mxUINT8_CLASS ? true : false;
    }

    public boolean isInt16() {
        return fType == mxINT16_CLASS ? true : false;
    }

    public boolean isUint16() {
        return fType == mxUINT16_CLASS ? true : false;
    }

    public boolean isInt32() {
        return fType == mxINT32_CLASS ? true : false;
    }

    public boolean isUint32() {
        return fType == mxUINT32_CLASS ? true : false;
    }

    public boolean isInt64() {
        return fType == mxINT64_CLASS ? true : false;
    }

    public boolean isUint64() {
        return fType == mxUINT64_CLASS ? true : false;
    }

    public boolean isObject() {
        return fType == mxOBJECT_CLASS ? true : false;
    }

    public boolean isOpaque() {
        return fType == mxOPAQUE_CLASS ? true : false;
    }

    public boolean isLogical() {
        return fType == mxLOGICAL_CLASS ? true : false;
    }

    public boolean isFunctionObject() {
        return fType == mxFUNCTION_CLASS ? true : false;
    }

    public boolean isUnknown() {
        return fType == mxUNKNOWN_CLASS ? true : false;
    }

    private final String typeToString(int type) {
        String ret;

        switch (type) {
            case mxUINT8_CLASS:
                ret = "uint8";
                break;
            case mxINT32_CLASS:
                ret = "int32";
                break;
            case mxLOGICAL_CLASS:
                ret = "logical";
                break;
            case mxCELL_CLASS:
                ret = "cell";
                break;
            case mxCHAR_CLASS:
                ret = "char";
                break;
            case mxUINT32_CLASS:
                ret = "uint32";
                break;
            case mxSTRUCT_CLASS:
                ret = "struct";
                break;
            case mxUINT16_CLASS:
                ret = "uint16";
                break;
            case mxFUNCTION_CLASS:
                ret = "function_handle";
                break;
            case mxINT16_CLASS:
                ret = "int16";
                break;
            case mxSINGLE_CLASS:
                ret = "single";
                break;
            case mxDOUBLE_CLASS:
                ret = "double";
                break;
            case mxINT64_CLASS:
                ret = "int64";
                break;
            case mxINT8_CLASS:
                ret = "int8";
                break;
            case mxOPAQUE_CLASS:
                ret = "opaque";
                break;
            case mxSPARSE_CLASS:
                ret = "sparse";
                break;
            case mxUINT64_CLASS:
                ret = "uint64";
                break;
            case mxOBJECT_CLASS:
            case mxUNKNOWN_CLASS:
            default:
                ret = "unknown";
                break;
        }
        return ret;
    }

    public String toString() {

        StringBuffer buf = new StringBuffer();

        if (fDims != null) {
            buf.append('[');

            // Arrays with more than three dimensions print as their dimension count, for example
            // "[4D  double array]".
            if(fDims.length>3) {
                buf.append(fDims.length);
                buf.append('D');
	    }
	    else {
                // Assumes at least two dimensions; a shorter fDims array throws here.
                buf.append(fDims[0]);
                buf.append('x');
                buf.append(fDims[1]);

                if (fDims.length == 3) {
                    buf.append('x');
                    buf.append(fDims[2]);
                }
	    }
            buf.append("  ");
            buf.append(typeToString(fType));
            buf.append(" array");
            if (isSparse()) {
                buf.append(" (sparse");
                if (isComplex()) {
                    buf.append(" complex");
                }
                buf.append(")");
            } else if (isComplex()) {
                buf.append(" (complex)");
	    }
            buf.append(']');
	} else {
            buf.append("[invalid]");
	}
        return buf.toString();
    }
    
    //----------------------------------- CELL support -----
    
    /**
     * Check whether this array is a cell array of strings
     */
    public boolean isCellStr() {
        Boolean result = null;
        if ( this.isCell() && this.fRef != 0 ) {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", IS_CELL_STR);
            msg.addObject("arguments", this);
            MatlabLooper.postMatlabMessage(msg);
            // A null result from MATLAB is treated as false.
            result = (Boolean) msg.findData("result");
        }
        if ( result != null ) {
            return result.booleanValue();
        }
        return false;
    }
    
    /**
     * Get information on array contained in the cell at index without
     * accessing the actual data
     * @return new instance of MLArrayRef, null if the cell contains no array
     */
    public MLArrayRef cellInfoAt(int index) {
        return doCellAt(CELL_INFO_AT, index); 
    }    
    
    /**
     * Get array contained in cell at index of cell
     * @return new instance of MLArrayRef, null if the cell contains no array
     */
    public MLArrayRef cellAt(int index) {
        return doCellAt(CELL_AT, index);
    }
    
    /**
     * Get information about the array contained in cell at index
     * @return new instance of MLArrayRef, null if the cell contains no array
     */
    private MLArrayRef doCellAt(int cmd, int index) {
        MLArrayRef result = null;
        // The info command may run on any thread; fetching the array itself needs the MATLAB
        // thread, otherwise this returns null.
        if ( isCell() && fRef != 0 
                && (cmd != CELL_AT
                || NativeMatlab.nativeIsMatlabThread()) )  {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", cmd);
            msg.addInteger("value", index);
            msg.addObject("arguments", this);
            MatlabLooper.postMatlabMessage(msg);
            result = (MLArrayRef) msg.findData("result");
        }
	
	return result;
    }
    
    //--------------------------------- STRUCT support ---
    
    /**
     * Get field names of struct
     * 
     */
    public String[] fieldNames() {
        String[] result = null;
        if ( isStruct() && fRef != 0 ) {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", FIELD_NAMES);
            msg.addObject("arguments", this);
            MatlabLooper.postMatlabMessage(msg);
            result = (String[]) msg.findData("result");
        }
        return result;
    }
    
    /**
     * Get information of array contained in struct at index without
     * accessing the actual data
     * @param name - field name 
     * @param index - index of struct array 
     * @return new instance of MLArrayRef, null if the field contains no array
     */
    public MLArrayRef fieldInfoAt(String name, int index) {
        return doFieldAt(FIELD_INFO_AT, name, index);
    }


    /**
     * Get array contained in struct at index
     * @param name - field name 
     * @param index - index of struct array
     * @return new instance of MLArrayRef, null if the field contains no array
     */
    public MLArrayRef fieldAt(String name, int index) {
        return doFieldAt(FIELD_AT, name, index);
    }
    
    private MLArrayRef doFieldAt(int cmd, String name, int index) {
        MLArrayRef result = null;
        // Same rule as for cells: FIELD_AT only on the MATLAB thread, FIELD_INFO_AT anywhere.
        if ( isStruct() && fRef != 0 
                && (cmd != FIELD_AT
                || NativeMatlab.nativeIsMatlabThread()) )  {
            MWMessage msg = new MWMessage(REF_CMD);
            msg.addInteger("cmd", cmd);
            msg.addInteger("value", index);
            msg.addObject("string", name);
            msg.addObject("arguments", this);
            MatlabLooper.postMatlabMessage(msg);
            result = (MLArrayRef) msg.findData("result");
        }
	return result;
    }

}
