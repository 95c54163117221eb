package com.mathworks.mvm;

/**
 * Stand-in for the host's virtual machine handle; the host stand-in owns one.
 */
public final class MVM
{
}
