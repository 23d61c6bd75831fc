// Stand-in for the hosting platform's readable rule source: reads the raw source, converts it and holds the rules in a property.
package kd.bos.armor.transport.datasource;

import kd.bos.armor.core.property.ArmorProperty;

public abstract class AbstractDataSource<S, T> {

    protected final Converter<S, T> parser;
    private final ArmorProperty<T> property = new ArmorProperty<>();

    public AbstractDataSource(Converter<S, T> parser) {
        this.parser = parser;
    }

    public abstract S readSource() throws Exception;

    public T loadConfig() throws Exception {
        return parser.convert(readSource());
    }

    public ArmorProperty<T> getProperty() {
        return property;
    }
}
