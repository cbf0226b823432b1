/*
 * Static helpers that read an issue XML file with the DOM parser. They check whether a vertical
 * link is declared in the file's toc, overlay or verticals section, collect such links and count
 * them, in one case against folders on disk. Every parsing method builds its own parser through
 * newDocumentBuilderFactory and parses the whole file again on each call. On a configuration,
 * parse or I/O error it prints the stack trace and returns false, 0 or whatever it had collected
 * so far. issueXmlParse runs the count check and then the toc, overlay and verticals lookups in
 * that order; on the first match it appends the link to the static verticalLinksList, which keeps
 * growing across calls until clearVerticalList empties it.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Cette classe contient des methodes statics utilisee pour valider la presence du respect de la structure du xml d'une edition
 */
public class IssueXmlParser {
    /**
     * Filled by addToVerticalLinks and emptied by clearVerticalList; getVerticalLinks returns this
     * same object, so a caller holding it sees later additions.
     */
    public static ArrayList<String> verticalLinksList = new ArrayList<>();
    public static final String LOG_TAG = "IssueXmlParser";

    /**
     * Appends without checking for duplicates, so a link accepted by two issueXmlParse calls
     * appears twice.
     */
    public static void addToVerticalLinks(String verticalLink){
        verticalLinksList.add(verticalLink);
    }

    /**
     * Each call yields a new factory with external general entities, external parameter entities
     * and loading of an external DTD switched off. Where the parser supports these features,
     * entity and DTD content that the file references is therefore not fetched.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        return factory;
    }

    /**
     * An implementation that does not support a feature throws here. The exception is only
     * printed, so the factory is still used with that feature left at its default.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * check si les verticales declarees dans overlay
     */
    public static boolean checkOverlayVerticals(File overlayFile, String verticalLink) {

        // Returns true when any vertical element anywhere below the first overlay element has a
        // link attribute exactly equal to verticalLink, case-sensitive; getElementsByTagName
        // matches all descendants, not only direct children.
        DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document overlayDoc = documentBuilder.parse(overlayFile);

            NodeList overlayNodeList = overlayDoc.getElementsByTagName("overlay");

            if (overlayNodeList != null && overlayNodeList.getLength() > 0) {
                // Only the first overlay element in document order is searched; later ones are
                // ignored.
                Element overlayElement = (Element) overlayNodeList.item(0);
                NodeList verticalElementList = overlayElement.getElementsByTagName("vertical");

                if (verticalElementList != null && verticalElementList.getLength() > 0) {
                    for (int i=0; i<verticalElementList.getLength(); i++) {
                        Element verticalElement = (Element) verticalElementList.item(i);
                        String linkFromVertical = verticalElement.getAttribute("link");
                        // A null verticalLink never matches, since String.equals(null) is false,
                        // so the method then returns false.
                        if (linkFromVertical.equals(verticalLink)) {
                            return true;
                        }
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

        // Reached both when nothing matched and after a printed parse failure, so callers cannot
        // tell a missing link from an unreadable file.
        return false;
    }

    /**
     * check si les verticales declarees dans toc
     */
    public static boolean checkTocVerticals(File tocFile, String verticalLink) {
        // Same search as checkOverlayVerticals but below the first toc element: true only if one
        // of its vertical descendants has a link equal to verticalLink.
        DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document tocDoc = documentBuilder.parse(tocFile);

            NodeList tocNodeList = tocDoc.getElementsByTagName("toc");

            if (tocNodeList != null && tocNodeList.getLength() > 0) {
                Element tocElement = (Element) tocNodeList.item(0);
                NodeList verticalElementList = tocElement.getElementsByTagName("vertical");

                if (verticalElementList != null && verticalElementList.getLength() > 0) {
                    for (int i=0; i<verticalElementList.getLength(); i++) {
                        Element verticalElement = (Element) verticalElementList.item(i);
                        String linkFromVertical = verticalElement.getAttribute("link");
                        if (linkFromVertical.equals(verticalLink)) {
                            return true;
                        }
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
        return false;
    }

    /**
     * check si les verticales declarees
     */
    public static boolean checkVerticals(File issueXml, String verticalLink, int loopHelper) {

        // Compares verticalLink only against the first loopHelper vertical entries, indices 0 to
        // loopHelper - 1, under the first verticals element. Example: loopHelper 3 with five
        // verticals checks indices 0, 1 and 2, so a link that appears only at index 3 gives false;
        // loopHelper 0 or below always gives false.
        DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document issueDoc = documentBuilder.parse(issueXml);

            NodeList verticalsNodeList = issueDoc.getElementsByTagName("verticals");
            if (verticalsNodeList != null && verticalsNodeList.getLength() > 0) {
                Element verticalsElement = (Element) verticalsNodeList.item(0);
                NodeList verticalElementList = verticalsElement.getElementsByTagName("vertical");

                if (loopHelper >= 1) {
                    int helper = (loopHelper - 1);

                    if (verticalElementList != null && verticalElementList.getLength() > 0) {
                        for (int i = 0; i < verticalElementList.getLength(); i++) {
                            // The loop still walks the whole list but skips every index above
                            // helper; since helper is loopHelper - 1, the bound is inclusive.
                            if (i <= helper) {
                                Element verticalElement = (Element) verticalElementList.item(i);
                                String linkFromVertical = verticalElement.getAttribute("link");
                                if (linkFromVertical.equals(verticalLink)) {
                                    return true;
                                }
                            }
                        }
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
        return false;
    }

    /**
     * verifie si le nombre des verticales atteint countID
     */
    public static boolean checkVerticalsCount(File issueXml, int countID) {

        // True only when the first verticals element contains at least one vertical and at least
        // countID of them. Example: three verticals give true for countID 3 and false for 4; with
        // no vertical elements the result is false even for countID 0.
        DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document issueDoc = documentBuilder.parse(issueXml);

            NodeList verticalsNodeList = issueDoc.getElementsByTagName("verticals");
            if (verticalsNodeList != null && verticalsNodeList.getLength() > 0) {
                Element verticalsElement = (Element) verticalsNodeList.item(0);
                NodeList verticalElementList = verticalsElement.getElementsByTagName("vertical");

                int verticalElementListLenght = verticalElementList.getLength();
                if (verticalElementListLenght > 0 && verticalElementListLenght >= countID) { // le nombre des verticals ne doit pas etre inferieur a countID
                    return true;
                } else {
                    return false;
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Also returned when the document has no verticals element at all.
        return false;
    }

    /**
     * vide la liste
     */
    public static void clearVerticalList(){
        verticalLinksList.clear();
    }

    /**
     * return list
     */
    public static ArrayList<String> getVerticalLinks(){
        // Returns the shared list itself, not a copy, so clearing or adding through it changes
        // what every other caller sees.
        return verticalLinksList;
    }

    /**
     * Builds a new list, separate from verticalLinksList, from two sources in order: first the
     * vertical links under the first verticals element at indices 1 to loopHelper - 1, then every
     * vertical link under the first overlay element. Duplicates are kept. Example: loopHelper 3,
     * verticals [a, b, c, d] and overlay [x] give [b, c, x].
     */
    public static ArrayList<String> getVerticalLinksList(File issueXml, int loopHelper) {

        ArrayList<String> tempArrayList = new ArrayList<>();

        DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document issueDoc = documentBuilder.parse(issueXml);

            NodeList verticalsNodeList = issueDoc.getElementsByTagName("verticals");
            if (verticalsNodeList != null && verticalsNodeList.getLength() > 0) {
                Element verticalsElement = (Element) verticalsNodeList.item(0);
                NodeList verticalElementList = verticalsElement.getElementsByTagName("vertical");

                if (loopHelper >= 1) {
                    int helper = (loopHelper - 1);

                    if (verticalElementList != null && verticalElementList.getLength() > 0) {
                        // Unlike checkVerticals this loop starts at index 1, so the first vertical
                        // is never collected; with loopHelper 1 no vertical from this section is
                        // added.
                        for (int i = 1; i < verticalElementList.getLength(); i++) {
                            if (i <= helper) {
                                Element verticalElement = (Element) verticalElementList.item(i);
                                String linkFromVertical = verticalElement.getAttribute("link");
                                tempArrayList.add(linkFromVertical);
                            }
                        }
                    }
                }
            }

            // The overlay section is read regardless of loopHelper and of whether a verticals
            // element exists.
            NodeList overlayNodeList = issueDoc.getElementsByTagName("overlay");
            if (overlayNodeList != null && overlayNodeList.getLength() > 0) {
                Element overlayElement = (Element) overlayNodeList.item(0);
                NodeList overlayListVertical = overlayElement.getElementsByTagName("vertical");

                if (overlayListVertical != null && overlayListVertical.getLength() > 0) {
                    for (int i=0; i<overlayListVertical.getLength(); i++) {
                        Element item = (Element) overlayListVertical.item(i);
                        String verticalLink = item.getAttribute("link");
                        tempArrayList.add(verticalLink);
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
        // If parsing fails nothing has been added yet, so the result is an empty list rather than
        // null.
        return tempArrayList;
    }

    /**
     * retourne le nombre des verticales moins un
     */
    public static int getVerticalsCount(File issueXml) {

        // Returns the number of vertical elements under the first verticals element minus one:
        // four verticals give 3 and a single vertical gives 0. No verticals, no verticals element
        // or a parse failure also give 0, so 0 does not tell one vertical from none.
        DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document issueDoc = documentBuilder.parse(issueXml);

            NodeList verticalsNodeList = issueDoc.getElementsByTagName("verticals");
            if (verticalsNodeList != null && verticalsNodeList.getLength() > 0) {
                Element verticalsElement =  (Element) verticalsNodeList.item(0);
                NodeList verticalElementList = verticalsElement.getElementsByTagName("vertical");
                if (verticalElementList != null && verticalElementList.getLength() > 0) {
                    return verticalElementList.getLength() - 1;
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * ajoute verticalLink a la liste s'il est declare dans toc, overlay ou verticals
     */
    public static boolean issueXmlParse(File issueXml, String verticalLink, int loopHelper) {

        // The file is parsed up to four times here. checkVerticalsCount runs first and takes
        // loopHelper as the required minimum number of verticals. Because && short-circuits,
        // issueXml.exists() is evaluated only after that check passes, and a missing file already
        // fails it through the printed I/O error.
        if (checkVerticalsCount(issueXml, loopHelper) && issueXml.exists()) {
            // All three lookups read the same issueXml, so the toc and overlay elements are
            // expected inside the issue file, and the first match adds the link once and returns
            // true. Example: loopHelper 2, verticals [a, b, c] and no toc or overlay. For b the
            // count check passes (3 >= 2), toc and overlay fail, and checkVerticals finds b at
            // index 1, so b is added. For c the result is false because index 2 lies past the
            // limit.
            if (checkTocVerticals(issueXml, verticalLink)) {
                addToVerticalLinks(verticalLink);
                return true;
            } else if (checkOverlayVerticals(issueXml, verticalLink)) {
                addToVerticalLinks(verticalLink);
                return true;
            } else if (checkVerticals(issueXml, verticalLink, loopHelper)) {
                addToVerticalLinks(verticalLink);
                return true;
            }
        }

        return false;
    }

    /**
     * compte les verticales declarees qui existent comme dossier dans fileDirectory
     */
    public static int verticalsCountForPreview(File issueXml, File fileDirectory) {

        // Counts the vertical links under the first verticals element that equal the name of an
        // immediate subdirectory of fileDirectory. Since names inside one folder are unique, each
        // vertical adds at most one, while a link listed twice counts twice. Example: verticals
        // [a, b, a] with subfolders a and c give 2.
        DocumentBuilderFactory documentBuilderFactory = newDocumentBuilderFactory();
        int validVerticalsCount = 0;

        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document issueDoc = documentBuilder.parse(issueXml);

            NodeList verticalsNodeList = issueDoc.getElementsByTagName("verticals");
            if (verticalsNodeList != null && verticalsNodeList.getLength() > 0) {
                Element verticalsElement =  (Element) verticalsNodeList.item(0);
                NodeList verticalElementList = verticalsElement.getElementsByTagName("vertical");
                if (verticalElementList != null && verticalElementList.getLength() > 0) {
                    int verticalElementListLenght = verticalElementList.getLength();
                    for (int i=0; i<verticalElementListLenght; i++) {
                        Element verticalElement = (Element) verticalElementList.item(i);
                        String linkFromVertical = verticalElement.getAttribute("link");
                        // on verifie si le vertical existe comme fichier directory
                        final File[] verticalFiles = fileDirectory.listFiles(File::isDirectory);
                        // The listing is fetched again for every vertical, and the
                        // File::isDirectory filter keeps only folders, so a plain file named like
                        // a link does not count.
                        for(File verticalFile : verticalFiles) {
                            if (verticalFile.getName().equals(linkFromVertical)) {
                                validVerticalsCount++;
                            }
                        }

                    }
                    // Returned once all verticals were walked. The final return covers a missing
                    // verticals element, an empty list or a parse failure, all of which give 0.
                    return validVerticalsCount;
                }
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return validVerticalsCount;
    }
}
