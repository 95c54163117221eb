package com.mathworks.util;

/**
 * Stand-in for the host's exception for calls made off the host thread.
 */
public class MatlabThreadException extends Exception
{
    public MatlabThreadException(String message)
    {
        super(message);
    }
}
