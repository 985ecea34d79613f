// Stand-in for the AmneziaWG backend's tunnel state enum (DOWN, UP, TOGGLE).
package u6;

public enum e_2 {
    DOWN,
    UP,
    TOGGLE
}
