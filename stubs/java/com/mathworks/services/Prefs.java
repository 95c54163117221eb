package com.mathworks.services;

/**
 * Stand-in for the host's preferences: a preference is read from the system property of its name,
 * false when unset.
 */
public final class Prefs
{
    private Prefs()
    {
    }

    public static boolean getBooleanPref(String name)
    {
        return Boolean.getBoolean(name);
    }
}
