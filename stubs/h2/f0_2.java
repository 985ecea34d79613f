// Stand-in for the key-event response callback: told whether the framework handled the key event.
package h2;

public interface f0_2 {
    void b(boolean handled);
}
