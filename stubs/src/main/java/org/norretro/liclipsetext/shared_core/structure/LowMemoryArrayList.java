/*
 * Stand-in for the editor framework's LowMemoryArrayList (not served by any registry): a list that
 * starts with no room and grows only as elements come.
 */
package org.norretro.liclipsetext.shared_core.structure;

import java.util.ArrayList;

public class LowMemoryArrayList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public LowMemoryArrayList() {
        super(0);
    }
}
