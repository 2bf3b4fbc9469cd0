/*
 * Base for these fragments, giving each instance its own empty observers set.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.P4PFragment;

import java.util.HashSet;

public abstract class TMGSFragment extends P4PFragment
{
    protected HashSet<Object> observers;

    public TMGSFragment() {
        observers = new HashSet<>();
    }
}
