// Stand-in for the AmneziaWG backend's Tunnel: its state enum (DOWN, UP, TOGGLE).
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State {
        DOWN,
        UP,
        TOGGLE
    }
}
