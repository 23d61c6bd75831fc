// Stand-in for the hosting platform's rule converter: turns a raw source value into rules.
package kd.bos.armor.transport.datasource;

public interface Converter<S, T> {

    T convert(S source);
}
