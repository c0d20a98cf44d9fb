/*
 * Stand-in for the editor framework's CallbackWithListeners (not served by any registry): hands each
 * call to every registered listener; one that fails is logged and the others still run.
 */
package org.norretro.liclipsetext.shared_core.callbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.norretro.liclipsetext.shared_core.log.Log;

public class CallbackWithListeners<X> {

    private final List<Consumer<X>> listeners = new CopyOnWriteArrayList<Consumer<X>>();

    public void registerListener(Consumer<X> listener) {
        listeners.add(listener);
    }

    public void call(X obj) {
        for (Consumer<X> listener : listeners) {
            try {
                listener.accept(obj);
            } catch (Exception e) {
                Log.log(e);
            }
        }
    }
}
