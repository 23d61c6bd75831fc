// Stand-in for the hosting platform's service life cycle.
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    boolean isStarted();

    void start();

    void stop();
}
