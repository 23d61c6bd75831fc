// Stand-in for the hosting platform's writable rule source: writes one value to where rules are kept.
package kd.bos.armor.transport.datasource;

public interface WritableDataSource<T> {

    void write(T value) throws Exception;

    void close() throws Exception;
}
