// Stand-in for the Adobe AIR runtime's FREObject: an ActionScript value holding an int or a String.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    /**
     * The AIR runtime throws FREWrongThreadException when an FREObject is created or read off the
     * thread it called the function on. This stub never checks the thread and never throws the
     * declared FREWrongThreadException or FREInvalidObjectException.
     */
    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public String getAsString()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (value != null && !(value instanceof String)) {
            throw new FRETypeMismatchException();
        }
        return (String) value;
    }

    public int getAsInt()
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (!(value instanceof Integer)) {
            throw new FRETypeMismatchException();
        }
        return (Integer) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
