// Stand-in: javax.comm.CommDriver (Java Communications API).
package javax.comm;

public interface CommDriver {
    void initialize();
}
