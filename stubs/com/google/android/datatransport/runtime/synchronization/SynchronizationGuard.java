// Stand-in for datatransport's SynchronizationGuard: its critical section is work run under the store's guard.
package com.google.android.datatransport.runtime.synchronization;

public interface SynchronizationGuard {
    interface CriticalSection {
        Object execute();
    }
}
