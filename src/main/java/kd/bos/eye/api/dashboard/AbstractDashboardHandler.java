package kd.bos.eye.api.dashboard;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * Base of the dashboard pages' handlers.
 */
public abstract class AbstractDashboardHandler extends AbstractHttpHandler {
}
