// Stand-in for the hosting platform's metadata request: one unit of work for a Statement.
package kd.bos.government.metadata;

public interface Request {
}
