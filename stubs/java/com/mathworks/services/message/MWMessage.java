package com.mathworks.services.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's message: a message code and named values.
 */
public class MWMessage
{
    private final int fCode;
    private final Map<String, Object> fData = new HashMap<>();

    public MWMessage(int code)
    {
        fCode = code;
    }

    public int getCode()
    {
        return fCode;
    }

    public void addInteger(String name, int value)
    {
        fData.put(name, value);
    }

    public void addObject(String name, Object value)
    {
        fData.put(name, value);
    }

    public Object findData(String name)
    {
        return fData.get(name);
    }
}
