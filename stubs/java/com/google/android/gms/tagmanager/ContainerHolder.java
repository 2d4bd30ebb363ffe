package com.google.android.gms.tagmanager;

/**
 * Stand-in for the tag manager's container holder (analytics: no network, nothing sent).
 */
public class ContainerHolder {

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    /**
     * The stand-in never refreshes its container, so the listener is never called.
     */
    public void setContainerAvailableListener(ContainerAvailableListener listener) {
    }
}
