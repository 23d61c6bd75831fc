package kd.bos.eye.api;

import com.sun.net.httpserver.HttpHandler;

/**
 * A handler that EyeExtendedHandlerRegister mounts at "/monitor" plus each of its paths.
 */
public interface EyeExtendedHandlerHolder {

    String[] getPaths();

    HttpHandler getHandler();
}
