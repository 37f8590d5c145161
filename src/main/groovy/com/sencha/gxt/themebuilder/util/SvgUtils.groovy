/*
 * Loads SVG files with Batik, edits their DOM in place, and renders the result to a BufferedImage.
 * The usual path is for loadSvg to produce a Document, for applyStylesheet and updateGradients to
 * change it, and for transcode to render it. getElementStyle reads an element's inline style into
 * a map. Rendering goes through BufferedImageTranscoder, which keeps the rendered image in memory
 * instead of writing it to an output.
 */
package com.sencha.gxt.themebuilder.util

import com.sencha.gxt.themebuilder.slicer.graphics.Css3GradientInfo
import com.sencha.gxt.themebuilder.slicer.graphics.GraphicsUtil

import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicInteger

import org.apache.batik.bridge.BridgeContext
import org.apache.batik.dom.svg.SAXSVGDocumentFactory
import org.apache.batik.script.InterpreterPool
import org.apache.batik.transcoder.TranscoderException
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.ImageTranscoder
import org.apache.batik.util.XMLResourceDescriptor
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.w3c.dom.svg.SVGStyleElement

class SvgUtils {
    private static final AtomicInteger stopIndex = new AtomicInteger()

    /**
     * Batik's SAX factory parses the file from its URI, using the default XML parser class.
     */
    static Document loadSvg(File file) {
        String parser = XMLResourceDescriptor.getXMLParserClassName()
        def factory = new SAXSVGDocumentFactory(parser)
        String uri = file.toURI()
        return factory.createSVGDocument(uri)
    }

    /**
     * Returns the inserted style element. The stylesheet text is wrapped in blank lines, and the
     * cast relies on Batik creating SVG-typed elements in the root's namespace.
     */
    static applyStylesheet(Document doc, File stylesheetFile) {
        SVGStyleElement styleElement = doc.createElementNS(doc.documentElement.namespaceURI, "style")
        styleElement.type = "text/css"
        def textNode = doc.createTextNode("\n\n${stylesheetFile.text}\n\n")
        styleElement.appendChild(textNode)

        // place the new stylesheet right after the last existing style element
        NodeList styleElements = doc.getElementsByTagName("style")
        if (styleElements.length > 0) {
            def lastStyleElement = styleElements.item(styleElements.length - 1)
            // With no next sibling, appending to its parent places the new style at the parent's end.
            if (lastStyleElement.nextSibling) {
                return lastStyleElement.parentNode.insertBefore(styleElement, lastStyleElement.nextSibling)
            }
            return lastStyleElement.parentNode.appendChild(styleElement)
        } else {
            // no style elements found, so insert it as the first child
            return doc.documentElement.insertBefore(styleElement, doc.documentElement.firstChild)
        }
    }

    /**
     * Overwrites stops in document order, so the index-th entry sets the index-th stop's offset
     * and colour at full opacity. Stops beyond the list's length stay unchanged.
     */
    static updateGradients(Document doc, String elementId, List<Css3GradientInfo> gradientInfo) {
        def baseIconGradient = doc.getElementById(elementId)
        def allStops = baseIconGradient.getElementsByTagName("stop")
        gradientInfo.eachWithIndex { info, index ->
            Element stop = allStops.item(index)
            stop.setAttribute("offset", info.percent.toString())
            stop.setAttribute("style", "stop-color: ${GraphicsUtil.colorToHexString(info.color)}; stop-opacity: 1;")
        }
    }

    /**
     * Splits on semicolons and then colons, so "stop-color: #fff; stop-opacity: 1" becomes
     * [stop-color:'#fff', stop-opacity:'1']. Java's split drops the empty piece after a trailing
     * semicolon, and pieces without a colon, as in an absent style, are skipped.
     */
    static Map getElementStyle(Element element) {
        return element.getAttribute("style").split("\\s*;\\s*").findAll { it.contains(':') }.collectEntries {
            def part = it.split("\\s*:\\s*")
            [part[0], part[1]]
        }
    }

    static transcode(Document doc, File svgFile, List transcodingHints = null) {
        // Same as the fuller overload, with no bind variables.
        return transcode(doc, svgFile, null, transcodingHints)
    }

    static transcode(Document doc, File svgFile, Map bindVariables, List transcodingHints = null) {
        BufferedImageTranscoder converter = new BufferedImageTranscoder(bindVariables : bindVariables)

        // hints are given as a flat list of key/value pairs
        if (transcodingHints != null && transcodingHints.size() > 0) {
            // The hints must come in pairs. For example, [KEY_WIDTH, 32f, KEY_HEIGHT, 16f] adds
            // two hints.
            assert (transcodingHints.size() % 2) == 0
            for (int i = 0; i < transcodingHints.size(); i += 2) {
                def key = transcodingHints[i]
                def value = transcodingHints[i + 1]
                converter.addTranscodingHint(key, value)
            }
        }

        // This is added after the caller's hints, so onload execution is always enabled even if
        // the caller set it otherwise.
        converter.addTranscodingHint(ImageTranscoder.KEY_EXECUTE_ONLOAD, Boolean.TRUE)
        TranscoderInput input = new TranscoderInput(doc)
        // The file's URI becomes the document's base URI for resolving references during
        // rendering.
        input.setURI(svgFile.toURI().toString())
        // A null output is enough here, because writeImage only stores the image.
        converter.transcode(input, null)
        return converter.getBufferedImage()
    }

    /**
     * Produces premultiplied ARGB images and keeps the last one, which getBufferedImage returns
     * after transcode.
     */
    static class BufferedImageTranscoder extends ImageTranscoder {
        private BufferedImage img

        Map bindVariables

        @Override
        BufferedImage createImage(int w, int h) {
            return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE)
        }

        @Override
        void writeImage(BufferedImage img, TranscoderOutput output)
                throws TranscoderException {
            this.img = img
        }

        BufferedImage getBufferedImage() {
            return img
        }

        @Override
        protected BridgeContext createBridgeContext() {
            def ctx = super.createBridgeContext()
            def pool = new InterpreterPool()
            // Each render gets a new interpreter pool in its bridge context.
            ctx.interpreterPool = pool
            return ctx
        }
    }
}
