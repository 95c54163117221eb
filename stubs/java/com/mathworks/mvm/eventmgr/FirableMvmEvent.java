package com.mathworks.mvm.eventmgr;

/**
 * Stand-in for the host's marker of events that can be fired.
 */
public interface FirableMvmEvent
{
}
