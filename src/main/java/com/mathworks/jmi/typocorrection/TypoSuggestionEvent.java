/*
 * Wraps a suggestion string as an event that native code can build and read back, with its type
 * name fetched lazily from a native library. Equality and hash code depend only on the suggestion
 * text.
 */
package com.mathworks.jmi.typocorrection;

import com.mathworks.mvm.eventmgr.FirableMvmEvent;

/**
 * Java representation of typo suggestion event, needed for interaction
 * between MATLAB and native parser to support mid-parse suggestions.
 */
public class TypoSuggestionEvent implements FirableMvmEvent {

    private final String theSuggestion;
    /**
     * Stays null until getStaticEventType first runs, then caches the native type name.
     */
    static volatile String sEventType;

    private static final native long nativeFactory(TypoSuggestionEvent inEvent);
    private static native TypoSuggestionEvent nativeFactory(long pEvent);
    private static native String getEventType();

    public TypoSuggestionEvent(String suggestion) {
        // A null suggestion throws NullPointerException here, so the field is never null.
        theSuggestion = new String(suggestion);
    }

    public TypoSuggestionEvent(TypoSuggestionEvent inEvent) {
        theSuggestion = new String(inEvent.getSuggestion());
    }

    public static String getStaticEventType() {
        // Callers racing before the first write may each load the library and query the type.
        if (sEventType == null) {
            System.loadLibrary("nativepa");
            sEventType = getEventType();
        }
        return sEventType;
    }
    
    public final String getSuggestion() {
        return new String(theSuggestion);
    }

    @Override
    public boolean equals (Object def) {
        if (def instanceof TypoSuggestionEvent) {
            TypoSuggestionEvent other = (TypoSuggestionEvent) def;
            return this.equals (other);
        } else {
            return false;
        }
    }

    /**
     * Reached directly for this type; a null argument gives false rather than throwing.
     */
    public boolean equals (TypoSuggestionEvent def) {
        return def != null &&
               this.getSuggestion ().equals(def.getSuggestion());
    }

    @Override
    public int hashCode () {
        return theSuggestion.hashCode();
    }

}
