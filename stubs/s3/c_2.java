// Stand-in for datatransport's critical section: work run under the store's synchronization guard.
package s3;

public interface c_2 {
    Object execute();
}
