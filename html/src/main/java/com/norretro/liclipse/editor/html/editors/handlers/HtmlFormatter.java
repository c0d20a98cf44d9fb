/*
 * Reformats an HTML document's text for the editor. format reads the text and the html config and
 * returns the text unchanged unless "enable_code_format" is set. Otherwise it runs two stages in
 * order: fixHtml can first re-serialize the markup through HtmlErrorCollector.parse when
 * "fix_html" is set, then formatJericho pretty-prints the result. Each stage writes bytes in the
 * editor's encoding and decodes them back with that same encoding.
 */
package com.norretro.liclipse.editor.html.editors.handlers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Map;

import net.htmlparser.jericho.MasonTagTypes;
import net.htmlparser.jericho.MicrosoftConditionalCommentTagTypes;
import net.htmlparser.jericho.PHPTagTypes;
import net.htmlparser.jericho.Source;
import net.htmlparser.jericho.SourceFormatter;

import nu.validator.htmlparser.sax.HtmlSerializer;

import org.norretro.liclipsetext.editor.config.ConfigFile;
import org.norretro.liclipsetext.editor.handlers.extensions.BaseLiClipseHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.ILiClipseFormatHandler;
import org.norretro.liclipsetext.editor.handlers.extensions.LiClipseActionContext;
import org.xml.sax.ContentHandler;

public class HtmlFormatter extends BaseLiClipseHandler implements ILiClipseFormatHandler {

    public HtmlFormatter() {
        super("html");
    }

    /**
     * Adds no behaviour to HtmlSerializer; it only forwards the writer to the base class.
     */
    private static class LiClipseHtmlSerializer extends HtmlSerializer {

        public LiClipseHtmlSerializer(OutputStreamWriter out) {
            super(out);
        }

    }

    /**
     * The buffer starts at twice the document length and grows if needed; for example, 1000 chars
     * gives an initial 2000 bytes. docLen matters only for this sizing.
     */
    private static String fixHtml(String contents, String encoding, int docLen, Map<String, Object> config)
            throws Exception {
        if (!ConfigFile.isTrue(config, "fix_html")) {
            return contents;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(docLen * 2);
        ContentHandler serializer = new LiClipseHtmlSerializer(new OutputStreamWriter(out, encoding));
        // Parsing drives the serializer, which writes the re-serialized markup into out as the
        // parse proceeds.
        HtmlErrorCollector.parse(serializer, contents);
        return out.toString(encoding);
    }

    private static String formatJericho(String contents, String encoding, Map<String, Object> config) throws IOException {
        // Registering these tag types makes Jericho treat conditional comments, PHP and Mason
        // blocks as tags rather than plain text while formatting.
        MicrosoftConditionalCommentTagTypes.register();
        PHPTagTypes.register();
        MasonTagTypes.register();
        Source source = new Source(new StringReader(contents));
        SourceFormatter sourceFormatter = new SourceFormatter(source);
        // A missing "indent_string" falls back to four spaces. Any other value is used through
        // toString, so a tab string, for example, indents with tabs.
        Object indentString = config.get("indent_string");
        if (indentString == null) {
            indentString = "    ";
        }
        sourceFormatter.setIndentString(indentString.toString());
        // Each of these three options is read through ConfigFile.isTrue on its own key.
        sourceFormatter.setTidyTags(ConfigFile.isTrue(config, "tidy_tags"));
        sourceFormatter.setCollapseWhiteSpace(ConfigFile.isTrue(config, "collapse_whitespace"));
        sourceFormatter.setIndentAllElements(ConfigFile.isTrue(config, "indent_all_elements"));

        ByteArrayOutputStream out = new ByteArrayOutputStream(contents.length() * 2);

        // Written with the same encoding used to decode the bytes below.
        sourceFormatter.writeTo(new OutputStreamWriter(out, encoding));
        return new String(out.toByteArray(), encoding);
    }

    @Override
    public String format(LiClipseActionContext liClipseActionContext) throws Exception {
        int docLen = liClipseActionContext.doc.getLength();
        Map<String, Object> config = ConfigFile.getHtmlConfig(liClipseActionContext.iEditorInput, liClipseActionContext.file);

        String initial = liClipseActionContext.doc.get();
        if (!ConfigFile.isTrue(config, "enable_code_format")) {
            return initial;
        }

        // When "fix_html" is off, fixHtml returns initial unchanged, so Jericho formats the
        // original text. Otherwise Jericho formats the repaired markup.
        String contents = fixHtml(initial, liClipseActionContext.encoding, docLen, config);

        contents = formatJericho(contents, liClipseActionContext.encoding, config);

        return contents;
    }

}
