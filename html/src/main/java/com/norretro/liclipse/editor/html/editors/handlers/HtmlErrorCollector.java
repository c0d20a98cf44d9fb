/*
 * Turns HTML parse problems into editor marker maps. collectErrors reads the per-file html config
 * and, only when "collect_errors" is set, runs the static parse. In parse, the error handler
 * accumulates markers, which are then copied into the returned list. HtmlFormatter also calls
 * parse, passing a serializer so the same parse rewrites the document while errors are still
 * gathered.
 */
package com.norretro.liclipse.editor.html.editors.handlers;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.sax.HtmlParser;

import org.norretro.liclipsetext.editor.config.ConfigFile;
import org.norretro.liclipsetext.editor.error_handling.GenerateMarkersErrorHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.BaseLiClipseHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.ILiClipseErrorCollector;
import org.norretro.liclipsetext.shared_core.log.Log;
import org.norretro.liclipsetext.shared_core.structure.LowMemoryArrayList;
import org.eclipse.ui.IEditorInput;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class HtmlErrorCollector extends BaseLiClipseHandler implements ILiClipseErrorCollector {

    public HtmlErrorCollector() {
        super("html");
    }

    @Override
    public List<Map<String, Object>> collectErrors(IEditorInput iEditorInput, File file, String docContents) {
        Map<String, Object> config = ConfigFile.getHtmlConfig(iEditorInput, file);
        List<Map<String, Object>> lst = new LowMemoryArrayList<Map<String, Object>>();

        // With the flag off, no parsing happens and the empty list means no markers.
        if (!ConfigFile.isTrue(config, "collect_errors")) {
            return lst;
        }

        // Any failure is logged instead of thrown; because addAll runs only after parse succeeds,
        // a failed parse yields an empty list.
        try {
            GenerateMarkersErrorHandler errorsHandler = parse(null, docContents);
            Map<String, Object>[] markersInfo = errorsHandler.getMarkers();
            lst.addAll(Arrays.asList(markersInfo));
        } catch (Exception e) {
            Log.log(e);
        }
        return lst;
    }

    /**
     * A null serializer means only errors matter: content events then go to a DefaultHandler and
     * are discarded.
     */
    public static GenerateMarkersErrorHandler parse(ContentHandler serializer, String contents) throws SAXNotRecognizedException,
            SAXNotSupportedException, IOException, SAXException, UnsupportedEncodingException {
        GenerateMarkersErrorHandler errorsHandler = new GenerateMarkersErrorHandler();
        // ALLOW lets constructs that are not XML-compatible pass through as they are, instead of
        // being altered or made fatal.
        HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALLOW);
        if (serializer != null) {
            parser.setContentHandler(serializer);
        } else {
            parser.setContentHandler(new DefaultHandler());
        }
        parser.setErrorHandler(errorsHandler);
        // Lexical events such as comments are routed to the same serializer, so they are not lost
        // when formatting. With a null serializer this property is null.
        parser.setProperty("http://xml.org/sax/properties/lexical-handler", serializer);
        InputSource is = new InputSource(new StringReader(contents));
        parser.parse(is);
        // A fresh handler is created on each call, so markers from one parse never mix with
        // another.
        return errorsHandler;
    }

}
