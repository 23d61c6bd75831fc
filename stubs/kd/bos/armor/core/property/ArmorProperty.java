// Stand-in for the hosting platform's rule property: hands each new value to its listeners.
package kd.bos.armor.core.property;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ArmorProperty<T> {

    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public void updateValue(T value) {
        for (Consumer<T> listener : listeners) {
            listener.accept(value);
        }
    }
}
