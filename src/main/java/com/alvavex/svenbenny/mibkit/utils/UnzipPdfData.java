/*
 * Walks an issue folder and writes plain-text files, one per block, paragraph or PDF, into its
 * verticalsText folder, apparently to feed text search. UnzipPdfData reads issue.xml, keeps each
 * vertical link that passes the path check in isVerticalIdInsideIssue, and passes its 1-based
 * position as the page number to extractTextForNative. Each extract method either writes text
 * itself or hands off to the next: native XML text, then PDFs in shared_assets, then a single PDF
 * in the vertical's assets, then several PDFs matched by name through vertical.xml. All methods
 * are static and share only the output folder and the file-name format built with regExSeparation.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds only static methods, so it is used without creating an instance; every failure is caught
 * and printed, never passed to the caller.
 */
public class UnzipPdfData {

    public static final String LOG_TAG = "UnzipPdfData";
    /**
     * Joined between the fields of every output file name, so anything reading verticalsText can
     * split a name back into its vertical id, coordinates, page and timestamp.
     */
    public static final String regExSeparation = "m@g+";

    /**
     * Entry point for one issue folder. Each listed vertical is tried in document order, and the
     * loop counter plus one is its page number. An error while parsing issue.xml stops the whole
     * issue, because the loop sits inside the single try.
     */
    public static void UnzipPdfData(Context context, String xmlChildPath) {

        // Takes the parent folder of xmlChildPath and then that folder's last segment; for
        // "/a/cache/issue1" this gives "/a/cache" and then "cache". The path must contain at least
        // one slash, since substring(0, -1) throws.
        String folderWherePDFIs = xmlChildPath.substring(0, xmlChildPath.lastIndexOf("/"));
        String folderName = folderWherePDFIs.substring(folderWherePDFIs.lastIndexOf("/") +1,folderWherePDFIs.length());
        String verticalID;

        // Issue folders whose parent is named cache are skipped entirely, so nothing is extracted
        // for them.
        if (!folderName.equals("cache")) {

            // issue.xml is looked up inside xmlChildPath, so xmlChildPath is the issue folder
            // itself.
            File issueXMLFile = new File(xmlChildPath, "issue.xml");

            if (issueXMLFile.exists()) {
                try {
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder();
                    Document xmlDoc = builder.parse(issueXMLFile);

                    // Only the first verticals element is read; vertical elements in any later
                    // verticals element are ignored.
                    NodeList verticalsNodeList = xmlDoc.getElementsByTagName("verticals");
                    if (verticalsNodeList != null && verticalsNodeList.getLength() > 0) {
                        Element verticalsNode = (Element) verticalsNodeList.item(0);

                        NodeList verticalNodeList = verticalsNode.getElementsByTagName("vertical");
                        if (verticalNodeList != null && verticalNodeList.getLength() > 0) {

                            for (int j = 0; j < verticalNodeList.getLength(); j++) {

                                Element verticalNode = (Element) verticalNodeList.item(j);
                                // The link attribute is used as a folder name under verticals and
                                // as the first field of each output file name.
                                verticalID = verticalNode.getAttribute("link");

                                // A link that would resolve outside verticals, or that would place
                                // a text file outside verticalsText, is skipped. The counter still
                                // advances, so later verticals keep their page numbers.
                                if (!isVerticalIdInsideIssue(xmlChildPath, verticalID)) {
                                    continue;
                                }

                                // j + 1 makes the page number 1-based, which matches the page
                                // numbering PDFTextStripper expects further down the chain.
                                extractTextForNative(context, xmlChildPath, verticalID, j + 1);
                            }
                        }
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses the given file and reports whether its first vertical_text element has any child
     * nodes at all, whitespace text included. Parse and read errors give false, which makes
     * extractTextForNative fall back to the PDF paths.
     */
    public static boolean checkVerticalTextXmlExists(File vertical_text_xml) {

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            Document xmlDoc = builder.parse(vertical_text_xml);
            // item(0) gives null when the file has no vertical_text element, and the next line
            // then throws outside the caught exception types.
            Element verticalTextNode = (Element)xmlDoc.getElementsByTagName("vertical_text").item(0);
            NodeList verticalTextChildNodeList = verticalTextNode.getChildNodes();

            if (verticalTextChildNodeList.getLength() > 0) {

                return true;
            }
            return false;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Native path for one vertical, reading verticals/<id>/vertical_text.xml. If that file is
     * missing, nothing at all is written for the vertical. If it exists but
     * checkVerticalTextXmlExists returns false, control passes to extractTextForSharedPDF with the
     * same arguments.
     */
    public static void extractTextForNative(Context context, String xmlChildPath, String verticalID, int pageNumber) {

        String uri = "verticals" + File.separator + verticalID;
        String xml = "vertical_text.xml";
        File vertical_text_xml = new File(xmlChildPath, uri + File.separator + xml);

        // The PDF fallbacks are reached only through the else branch below, so a vertical with no
        // vertical_text.xml never reaches them.
        if (vertical_text_xml.exists()) {

            if (checkVerticalTextXmlExists(vertical_text_xml)) {

                try {
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                            .newDocumentBuilder();
                    Document xmlDoc = builder.parse(vertical_text_xml);

                    // Block elements are collected from the whole document, not only from under
                    // vertical_text.
                    NodeList verticalTextNodeChild = xmlDoc.getElementsByTagName("block");

                    if (verticalTextNodeChild != null && verticalTextNodeChild.getLength() > 0) {

                        for (int j = 0; j < verticalTextNodeChild.getLength(); j++) {

                            Element blockElement = (Element) verticalTextNodeChild.item(j);

                            // hasAttribute only checks that the element has some attribute, not
                            // pixel in particular; a block with no attributes is skipped with all
                            // its paragraphs.
                            if (hasAttribute(blockElement)) {

                                String blockPixelAttr = blockElement.getAttribute("pixel");

                                if (blockPixelAttr != null) {

                                    // Each p element under the block, nested ones included,
                                    // becomes its own text file.
                                    NodeList pNodes = blockElement.getElementsByTagName("p");

                                    if (pNodes != null && pNodes.getLength() > 0) {

                                        for (int i = 0; i < pNodes.getLength(); i++) {

                                            // firstPElement is the current paragraph i, while
                                            // pElement is always the block's first paragraph. The
                                            // first paragraph is the reference for the offset
                                            // computed below.
                                            Element firstPElement = (Element) pNodes.item(i);
                                            Element pElement = (Element) pNodes.item(0);

                                            if (hasAttribute(firstPElement) && hasAttribute(pElement)) {

                                                String firstPixelAttr = firstPElement.getAttribute("pixel");
                                                String pixelAttr = pElement.getAttribute("pixel");

                                                if (firstPixelAttr != null && pixelAttr != null) {

                                                    // Created lazily on first write; if mkdirs fails,
                                                    // this paragraph is skipped silently and the next
                                                    // one tries again.
                                                    File resourceDir = new File(xmlChildPath + File.separator + "verticalsText");
                                                    boolean ok = true;
                                                    if (!resourceDir.exists()) {

                                                        ok = resourceDir.mkdirs();
                                                    }
                                                    if (ok) {

                                                        // The millisecond time goes at the end of the name,
                                                        // so a later run normally adds new files beside
                                                        // earlier ones instead of overwriting them.
                                                        long time = System.currentTimeMillis();

                                                        // Pixel attributes are whitespace-separated
                                                        // integers. Index 1 is read from all three, and
                                                        // index 3 from the block, so the block needs at
                                                        // least four values and the paragraphs at least two.
                                                        String[] blockPixelNumbers = blockPixelAttr.split("\\s+");
                                                        String[] pPixelNumbers = firstPixelAttr.split("\\s+");
                                                        String[] fPPixelNumbers = pixelAttr.split("\\s+");
                                                        // Vertical offset of the block's first paragraph
                                                        // from the block, from the values at index 1. Block
                                                        // "10 20 300 400" and first paragraph "10 30 …" give
                                                        // 30 - 20 = 10.
                                                        int heightOfZeroHRef = Integer.parseInt(fPPixelNumbers[1]) - Integer.parseInt(blockPixelNumbers[1]);

                                                        int width;
                                                        // For the last paragraph, width is the distance from
                                                        // the paragraph's index-1 value to the block's
                                                        // index-3 value, plus the offset. Block "10 20 300
                                                        // 400" and this paragraph "10 50 …", with offset 10,
                                                        // give 400 - 50 + 10 = 360. The else branch swaps
                                                        // the operands so the distance is never negative.
                                                        if (i == pNodes.getLength() - 1) {

                                                            if (Integer.parseInt(blockPixelNumbers[3]) > Integer.parseInt(pPixelNumbers[1])) {

                                                                width = Integer.parseInt(blockPixelNumbers[3]) - Integer.parseInt(pPixelNumbers[1]) + heightOfZeroHRef;
                                                            } else {

                                                                width = Integer.parseInt(pPixelNumbers[1]) - Integer.parseInt(blockPixelNumbers[3]) + heightOfZeroHRef;
                                                            }
                                                        } else {

                                                            // For any other paragraph, width is the gap to the
                                                            // next paragraph's index-1 value. "10 50 …" followed
                                                            // by "10 90 …" gives 90 - 50 = 40. A next paragraph
                                                            // with no attributes gives 0.
                                                            Element secondPElement = (Element) pNodes.item(i + 1);

                                                            if (hasAttribute(secondPElement)) {

                                                                String secondPixelAttr = secondPElement.getAttribute("pixel");

                                                                if (secondPixelAttr != null) {

                                                                    String[] sPPixelNumbers = secondPixelAttr.split("\\s+");

                                                                    width = Integer.parseInt(sPPixelNumbers[1]) - Integer.parseInt(pPixelNumbers[1]);
                                                                } else {

                                                                    width = 0;
                                                                }
                                                            } else {

                                                                width = 0;
                                                            }
                                                        }

                                                        // Name layout: id, separator, "p:" plus block values
                                                        // 0 and 2, paragraph value 1, offset and width
                                                        // joined by hyphens, separator, page number,
                                                        // separator, time, ".txt".
                                                        File file_index = new File(resourceDir, "" + verticalID + regExSeparation +
                                                                "p:" + blockPixelNumbers[0] + "-" + blockPixelNumbers[2] + "-" +
                                                                pPixelNumbers[1] + "-" + heightOfZeroHRef + "-" + width + regExSeparation +
                                                                pageNumber + regExSeparation + time +
                                                                ".txt");

                                                        FileOutputStream outputStream = new FileOutputStream(file_index);

                                                        try {
                                                            // The file holds only the paragraph's text content,
                                                            // encoded with the platform default charset; the
                                                            // close in the finally block runs even if the write
                                                            // fails.
                                                            byte[] indexBytes = firstPElement.getTextContent().getBytes();

                                                            outputStream.write(indexBytes);
                                                        } finally {
                                                            outputStream.close();
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Reached when the current paragraph or the block's
                                                // first paragraph has no attributes. The text is
                                                // still written, with the last three coordinate
                                                // fields fixed at 0-0-0 and only block values 0 and
                                                // 2 taken from the block.
                                                File resourceDir = new File(xmlChildPath + File.separator + "verticalsText");
                                                boolean ok = true;
                                                if (!resourceDir.exists()) {

                                                    ok = resourceDir.mkdirs();
                                                }
                                                if (ok) {

                                                    long time = System.currentTimeMillis();

                                                    String[] pixelAttributes = blockPixelAttr.split("\\s+");

                                                    File file_index = new File(resourceDir, "" + verticalID + regExSeparation +
                                                            "p:" + pixelAttributes[0] + "-" + pixelAttributes[2] + "-0-0-0" +
                                                            regExSeparation + pageNumber + regExSeparation + time +
                                                            ".txt");

                                                    FileOutputStream outputStream = new FileOutputStream(file_index);

                                                    try {
                                                        byte[] indexBytes = firstPElement.getTextContent().getBytes();

                                                        outputStream.write(indexBytes);
                                                    } finally {
                                                        outputStream.close();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (ParserConfigurationException e) {
                    // Parse or write errors end the whole vertical, leaving files already written
                    // for earlier paragraphs in place.
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                // vertical_text.xml exists but has no content, so the text comes from a PDF
                // instead.
                extractTextForSharedPDF(context, xmlChildPath, verticalID, pageNumber);
            }
        }
    }

    /**
     * Second fallback. Every PDF directly inside the issue's shared_assets folder gives one file
     * holding only page pageNumber. If several PDFs are present, each gets its own file, told
     * apart only by its timestamp. Without shared_assets, control passes to
     * extractTextForSlicedPDF.
     */
    public static void extractTextForSharedPDF(Context context, String xmlChildPath, String verticalID, int pageNumber) {

        String sharedAssets = "shared_assets";
        // Unlike the vertical paths, shared_assets sits directly under the issue folder and is
        // shared by all verticals.
        File asstesFolderOfShared = new File(xmlChildPath, sharedAssets);

        if (asstesFolderOfShared.exists()) {

            File[] files = asstesFolderOfShared.listFiles();

            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                if (file.isFile() && file.getName().endsWith(".pdf")) {

                    File textFolderObj = new File(xmlChildPath + File.separator + "verticalsText");
                    boolean ok = true;
                    if (!textFolderObj.exists()) {

                        ok = textFolderObj.mkdirs();
                    }
                    if (ok) {

                        long time = System.currentTimeMillis();
                        // The coordinate field is the single value "0", so names from the PDF
                        // paths can be told apart from native ones that carry "p:" coordinates.
                        File textFileObj = new File(textFolderObj, "" + verticalID + regExSeparation +
                                "0" + regExSeparation + pageNumber + regExSeparation + time +
                                ".txt");

                        try {
                            // PdfBox-Android needs its resource loader set up with a Context
                            // before a document is loaded, so this runs before every load.
                            PDFBoxResourceLoader.init(context);

                            PDDocument document;
                            document = PDDocument.load(file);
                            PDFTextStripper stripper = new PDFTextStripper();
                            // Start and end page are both pageNumber, so only that one page is
                            // stripped. A page number past the end of the PDF yields an empty or
                            // short text rather than an error.
                            stripper.setStartPage(pageNumber);
                            stripper.setEndPage(pageNumber);
                            String text = stripper.getText(document);

                            FileOutputStream outputStream = new FileOutputStream(textFileObj);
                            try {
                                byte[] indexBytesOfJSON = text.getBytes();
                                outputStream.write(indexBytesOfJSON);
                            } finally {
                                // The document and stream are closed in the finally block, so both
                                // are released even when the write throws.
                                document.close();
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            // A read or write failure for one PDF is printed and the loop moves on
                            // to the next file.
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {

            // No shared_assets folder, so the per-vertical assets folder is tried next.
            extractTextForSlicedPDF(context, xmlChildPath, verticalID, pageNumber);
        }
    }

    /**
     * Third fallback, for verticals/<id>/assets. When that folder holds exactly one entry and it
     * is a PDF, the PDF's whole text is written, not a single page. Any other count is handed to
     * extractTextForSlicedSinglePDF, and a missing folder ends the chain with nothing written.
     */
    public static void extractTextForSlicedPDF(Context context, String xmlChildPath, String verticalID, int pageNumber) {

        String uri = "verticals" + File.separator + verticalID;
        String xml = "assets";

        File assetsFolder = new File(xmlChildPath, uri + File.separator + xml);

        if (assetsFolder.exists()) {

            File[] pdfFiles = assetsFolder.listFiles();

            // The count covers every entry, not just PDFs; one non-PDF file alone produces no
            // output and no fallback.
            if (pdfFiles.length == 1) {

                for (int i = 0; i < pdfFiles.length; i++) {
                    File file = pdfFiles[i];

                    if (file.isFile() && file.getName().endsWith(".pdf")) {

                        File textFolderObj = new File(xmlChildPath + File.separator + "verticalsText");
                        boolean ok = true;
                        if (!textFolderObj.exists()) {

                            ok = textFolderObj.mkdirs();
                        }
                        if (ok) {

                            long time = System.currentTimeMillis();
                            File textFileObj = new File(textFolderObj, "" + verticalID + regExSeparation +
                                    "0" + regExSeparation + pageNumber + regExSeparation + time +
                                    ".txt");

                            try {
                                PDFBoxResourceLoader.init(context);

                                PDDocument document = PDDocument.load(file);
                                PDFTextStripper stripper = new PDFTextStripper();

                                // No page range is set, so the stripper returns the text of every
                                // page in the PDF.
                                String text = stripper.getText(document);

                                FileOutputStream outputStream = new FileOutputStream(textFileObj);
                                try {
                                    byte[] indexBytesOfJSON = text.getBytes();
                                    outputStream.write(indexBytesOfJSON);
                                } finally {
                                    document.close();
                                    outputStream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {

                extractTextForSlicedSinglePDF(context, xmlChildPath, verticalID, pageNumber);
            }
        }
    }

    /**
     * Last fallback, used when the assets folder holds more than one entry; zero entries ends here
     * with nothing written. Each PDF whose file name equals an img src in
     * verticals/<id>/vertical.xml gets a text file with its full text. The page field comes from
     * the slide's slide-id, or from the img's position when there are no slides.
     */
    public static void extractTextForSlicedSinglePDF(Context context, String xmlChildPath, String verticalID, int pageNumber) {

        String uri = "verticals" + File.separator + verticalID;
        String xml = "assets";

        File assetsFolder = new File(xmlChildPath, uri + File.separator + xml);

        if (assetsFolder.exists()) {

            File[] pdfFiles = assetsFolder.listFiles();

            if (pdfFiles.length > 1) {

                String vertical_text_path = "verticals" + File.separator + verticalID;
                String vertical_text_name = "vertical.xml";
                // vertical.xml, not vertical_text.xml; without it nothing is written for this
                // vertical.
                File vertical_text_xml = new File(xmlChildPath, vertical_text_path + File.separator + vertical_text_name);

                if (vertical_text_xml.exists()) {

                    try {
                        DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                                .newDocumentBuilder();
                        Document xmlDoc = builder.parse(vertical_text_xml);

                        NodeList slideNodeList = xmlDoc.getElementsByTagName("slide");

                        if (slideNodeList != null && slideNodeList.getLength() > 0) {

                            for (int i = 0; i < slideNodeList.getLength(); i++) {

                                Element slideElement = (Element) slideNodeList.item(i);
                                // The slide-id attribute text is used as is for the page field of
                                // the file name, so it is not checked to be a number.
                                String slideNumber = slideElement.getAttribute("slide-id");

                                NodeList imgNodes = slideElement.getElementsByTagName("img");
                                if (imgNodes != null && imgNodes.getLength() > 0) {

                                    for (int j = 0; j < imgNodes.getLength(); j++) {

                                        Element imgElement = (Element) imgNodes.item(j);
                                        String value = imgElement.getAttribute("src");

                                        // Every img src is compared with every PDF, so one PDF
                                        // named by several img elements is written once for each
                                        // of them.
                                        for (int k = 0; k < pdfFiles.length; k++) {

                                            File file = pdfFiles[k];

                                            if (file.isFile() && file.getName().endsWith(".pdf")) {

                                                // Compares the src with the part of the path after
                                                // the last slash, so a src holding any folder part
                                                // never matches.
                                                if (value.equals(file.toString().substring(file.toString().lastIndexOf("/") + 1))) {

                                                    File textFolderObj = new File(xmlChildPath + File.separator + "verticalsText");
                                                    boolean ok = true;
                                                    if (!textFolderObj.exists()) {

                                                        ok = textFolderObj.mkdirs();
                                                    }
                                                    if (ok) {

                                                        // The page field is slideNumber, so all PDFs of one
                                                        // slide share a page value and differ only by time.
                                                        File textFileObj = new File(textFolderObj, "" + verticalID + regExSeparation +
                                                                "0" + regExSeparation + slideNumber + regExSeparation + System.currentTimeMillis() +
                                                                ".txt");

                                                        // Skips the PDF when the canonical parent of the
                                                        // built file is not the canonical verticalsText
                                                        // folder, meaning a slide-id that would lead outside
                                                        // that folder.
                                                        if (!textFolderObj.getCanonicalFile().equals(textFileObj.getCanonicalFile().getParentFile())) {
                                                            continue;
                                                        }

                                                        // Unlike the other PDF paths, an IOException here is
                                                        // not caught per file; it leaves all loops and ends
                                                        // up in the outer catch, so later PDFs of this
                                                        // vertical are skipped.
                                                        PDFBoxResourceLoader.init(context);

                                                        PDDocument document = PDDocument.load(file);
                                                        PDFTextStripper stripper = new PDFTextStripper();

                                                        String text = stripper.getText(document);

                                                        FileOutputStream outputStream = new FileOutputStream(textFileObj);
                                                        try {
                                                            byte[] indexBytesOfJSON = text.getBytes();
                                                            outputStream.write(indexBytesOfJSON);
                                                        } finally {
                                                            document.close();
                                                            outputStream.close();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Used when vertical.xml has no slide elements; every img in the
                            // document is matched instead, with no slide numbers.
                            NodeList assetsNodes = xmlDoc.getElementsByTagName("img");

                            if (assetsNodes != null && assetsNodes.getLength() > 0) {

                                for (int j = 0; j < assetsNodes.getLength(); j++) {

                                    Element assetsElement = (Element) assetsNodes.item(j);
                                    String src = assetsElement.getAttribute("src");

                                    for (int k = 0; k < pdfFiles.length; k++) {

                                        File file = pdfFiles[k];

                                        if (file.isFile() && file.getName().endsWith(".pdf")) {

                                            if (src.equals(file.toString().substring(file.toString().lastIndexOf("/") + 1))) {

                                                File textFolderObj = new File(xmlChildPath + File.separator + "verticalsText");
                                                boolean ok = true;
                                                if (!textFolderObj.exists()) {

                                                    ok = textFolderObj.mkdirs();
                                                }
                                                if (ok) {

                                                    // The page field is the img element's 1-based
                                                    // position among all img elements, so a PDF named by
                                                    // the third img gets page 3.
                                                    File textFileObj = new File(textFolderObj, "" + verticalID + regExSeparation +
                                                            "0" + regExSeparation + (j + 1) + regExSeparation + System.currentTimeMillis() +
                                                            ".txt");

                                                    PDFBoxResourceLoader.init(context);

                                                    PDDocument document = PDDocument.load(file);
                                                    PDFTextStripper stripper = new PDFTextStripper();

                                                    String text = stripper.getText(document);

                                                    FileOutputStream outputStream = new FileOutputStream(textFileObj);
                                                    try {
                                                        byte[] indexBytesOfJSON = text.getBytes();
                                                        outputStream.write(indexBytesOfJSON);
                                                    } finally {
                                                        document.close();
                                                        outputStream.close();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (ParserConfigurationException e) {
                        // Parse or IO failures from either branch end the whole vertical here and
                        // are only printed.
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static boolean hasAttribute(Element element) {

        NamedNodeMap namedNodeMap = element.getAttributes();

        return namedNodeMap.getLength() > 0;
    }

    /**
     * Canonicalises both paths, resolving any "." or ".." in the id. The id must resolve to a
     * direct child of the verticals folder, and a name beginning with it must sit directly inside
     * verticalsText. An id with a path separator or ".." in it fails at least one of the two
     * checks.
     */
    private static boolean isVerticalIdInsideIssue(String xmlChildPath, String verticalID) throws IOException {
        File verticalsDir = new File(xmlChildPath, "verticals").getCanonicalFile();
        File verticalDir = new File(verticalsDir, verticalID).getCanonicalFile();
        // Built with string concatenation like the writers, so this check sees the same
        // verticalsText folder that the extract methods write into.
        File textDir = new File(xmlChildPath + File.separator + "verticalsText").getCanonicalFile();
        File textFile = new File(textDir, verticalID + regExSeparation).getCanonicalFile();
        return verticalsDir.equals(verticalDir.getParentFile()) && textDir.equals(textFile.getParentFile());
    }

    /**
     * Returns the search-enable attribute of the issue element as a string, not a boolean. The
     * result is null if issue.xml is missing, cannot be parsed or has no issue element, and empty
     * if the attribute is absent, as DOM getAttribute returns an empty string then.
     */
    public static String isSearchEnabled(String xmlChildPath){
        String search_enabled = null;
        File issueXMLFile = new File(xmlChildPath, "issue.xml");

        if (issueXMLFile.exists()) {

            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                        .newDocumentBuilder();
                Document xmlDoc = builder.parse(issueXMLFile);

                NodeList issueNode = xmlDoc.getElementsByTagName("issue");

                if (issueNode != null && issueNode.getLength() > 0) {

                    // Every issue element overwrites the value, so with several of them the last
                    // one decides the result.
                    for (int j = 0; j < issueNode.getLength(); j++) {

                        Element element = (Element) issueNode.item(j);
                        search_enabled = element.getAttribute("search-enable");
                    }
                }
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Parse errors are only printed, so a caller gets null for them, the same as when
        // issue.xml is missing.
        return search_enabled;
    }
}
