// Stand-in for an androidx component that EngineEventReceiver's other kinds notify through k().
package a3;

public interface o_2 {
    void k();
}
