// Stand-in for the hosting platform's start-up: loads the host state and starts the monitor service.
package kd.bos.launcher;

import kd.bos.eye.service.EyeServerService;

public class Launcher {
    public static void main(String[] args) {
        HostState.get();
        new EyeServerService().start();
    }
}
