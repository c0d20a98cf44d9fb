/*
 * Stand-in for the editor framework's GenerateMarkersErrorHandler (not served by any registry): a SAX
 * error handler that turns each reported problem into a marker map.
 */
package org.norretro.liclipsetext.editor.error_handling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class GenerateMarkersErrorHandler implements ErrorHandler {

    /** Marker severities as Eclipse's IMarker numbers them. */
    public static final int SEVERITY_WARNING = 1;
    public static final int SEVERITY_ERROR = 2;

    private final List<Map<String, Object>> markers = new ArrayList<Map<String, Object>>();

    @Override
    public void warning(SAXParseException exception) {
        addMarker(exception, SEVERITY_WARNING);
    }

    @Override
    public void error(SAXParseException exception) {
        addMarker(exception, SEVERITY_ERROR);
    }

    @Override
    public void fatalError(SAXParseException exception) {
        addMarker(exception, SEVERITY_ERROR);
    }

    private void addMarker(SAXParseException exception, int severity) {
        Map<String, Object> marker = new HashMap<String, Object>();
        marker.put("message", exception.getMessage());
        marker.put("severity", severity);
        marker.put("lineNumber", exception.getLineNumber());
        markers.add(marker);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object>[] getMarkers() {
        return markers.toArray(new Map[markers.size()]);
    }
}
