/*
 * Builds a MIBIssue from the issue.xml file in an issue folder using Android SAX element
 * listeners. parse registers one listener per element before streaming the file, so values reach
 * the issue and its vertical, height and overlay lists in document order. Each vertical reference,
 * under toc, overlay or verticals, is resolved by pre-parsing verticals/<link>/vertical.xml
 * through VerticalParser, and entries whose pre-parse yields nothing are dropped. Overlay elements
 * must come before verticals in the file, because a vertical without its own overlay attribute may
 * fall back to the first overlay.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XML Parser for Issue-infos
 */
public class IssueParser {

	public static final String LOG_TAG = "IssueParser";

    /**
     * Any non-null text other than "0", ignoring case, counts as true, so "no" or "false" yields
     * true; only a missing attribute or "0" yields false.
     */
    public static boolean getBooleanFromString(String text) {
        if(text != null) {
            return !text.equalsIgnoreCase("0");
        } else {
            return false;
        }
    }

	/**
	 * Returns defaultvalue for null or non-integer text: ("12", -1) gives 12, while ("12px", -1)
	 * gives -1 because the NumberFormatException is swallowed.
	 */
	public static int getIntegerFromString(String text, int defaultvalue) {
		int retval = defaultvalue;

		if(text != null) {
			try {
				retval = Integer.valueOf(text).intValue();
			} catch(NumberFormatException nfe) {
			}
		}

		return retval;
	}

	public static final String ISSUE = "issue";

	/**
	 * Attribute names read from the root issue element.
	 */
	public static final String MIB_VERSION = "mib-version";
	public static final String ORIENTATION = "orientation";
	public static final String LONG_PRESS = "long-press-only";
    public static final String SEARCH_ENABLE = "search-enable";
    public static final String ISSUE_NAVIGATION_INDICATORS_DISABLED = "issue-navigation-indicators-disabled";
    public static final String DECK_SLIDE_INDICATORS_DISABLED = "deck-slide-indicators-disabled";
	public static final String NAVIGATION_TYPE = "navigation-type";
	public static final String DISABLE_JUMP_ANIMATION = "disable-jump-link-animations";
	public static final String COMPACT_VERTICALS = "compact-verticals";
    public static final String BOOKMARK_DISABLED = "bookmark-disabled";

	public static final String BRAND = "brand";

	/**
	 * Child elements of the root whose text bodies are read.
	 */
	public static final String ISSUE_GUID = "issue-guid";
	public static final String PUBLICATION_DATE = "publication-date";
	public static final String DESCRIPTION = "description";
	public static final String SHORT_DESCRIPTION = "short-description";
	public static final String DEVICE = "device";
	public static final String MIB_SIZE = "mib-size";

	/**
	 * toc element and its size attributes.
	 */
	public static final String TOC = "toc";
	public static final String TOC_WIDTH = "tocViewWidth";
	public static final String TOC_HEIGHT = "tocViewHeight";

	public static final String VERTICALS = "verticals";

	public static final String VERTICAL = "vertical";
	public static final String VERTICAL_NAME = "name";
    public static final String VERTICAL_LINK = "link";
	public static final String VERTICAL_ORIENTATION = "orientation";

	/**
	 * OVERLAY names an element, VERTICAL_OVERLAY the attribute of the same spelling on a verticals
	 * entry.
	 */
	public static final String OVERLAY = "overlay";
	public static final String VERTICAL_OVERLAY = "overlay";

	public static final String ISSUE_PREVIEWS = "issuepreviews";

	/**
	 * Parse the issue-xml
	 *
	 * @param issue_folder
	 *            Issue folder
	 * @param resources
	 *            Resources
	 *
	 * @return the parsed issue
	 *
	 * @throws SAXException
	 *             when a parse exception occurred
	 */
	public static MIBIssue parse(final String issue_folder, final Resources resources) throws SAXException {
		// The lists taken from the issue below are filled by the vertical listeners as the file
		// streams.
		final MIBIssue issue = new MIBIssue(issue_folder);
        // Vertical XML paths are built as <issue_folder>/verticals/<link>/vertical.xml.
        final String verticalsPath = issue_folder + File.separator + VERTICALS;
        final ArrayList<VerticalListElement> verticallist = issue.getVerticalList();
		final ArrayList<Float> verticalheightlist = issue.getVerticalHeightList();
		final ArrayList<VerticalListElement> overlay = issue.getOverlay();

		final RootElement root = new RootElement(ISSUE);

		// Runs at the root start tag, before any child listener, so the version and navigation
		// settings are already set when verticals are read.
		root.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                issue.setVersion(attributes.getValue(MIB_VERSION));

                final String orientation = attributes.getValue(ORIENTATION);
                // Orientation codes: "auto" or a missing attribute gives 0, "portrait" 1,
                // "landscape" 2; any other value skips setOrientation entirely.
                if (orientation != null) {
                    if (orientation.equalsIgnoreCase("auto")) {
                        issue.setOrientation(0);
                    } else if (orientation.equalsIgnoreCase("landscape")) {
                        issue.setOrientation(2);
                    } else if (orientation.equalsIgnoreCase("portrait")) {
                        issue.setOrientation(1);
                    }
                } else {
                    issue.setOrientation(0);
                }

                issue.setLongPressOnly(IssueParser.getBooleanFromString(attributes.getValue(LONG_PRESS)));
                issue.setIssueNavigationIndicatorsDisabled(IssueParser.getBooleanFromString(attributes.getValue(ISSUE_NAVIGATION_INDICATORS_DISABLED)));
                issue.setDeckViewSlideIndicatorsDisabled(IssueParser.getBooleanFromString(attributes.getValue(DECK_SLIDE_INDICATORS_DISABLED)));
                MIBIssue.NavigationType navigationType = MIBIssue.getNavigationTypeFromString(attributes.getValue(NAVIGATION_TYPE));
                // A null navigation type is replaced by Default, and the hot zone flag below is
                // chosen only after this fallback.
                if (navigationType == null) {
                    navigationType = MIBIssue.NavigationType.Default;
                }
                issue.setNavigationType(navigationType);
                issue.setJumpLinkAnimationDisabled(IssueParser.getBooleanFromString(attributes.getValue(DISABLE_JUMP_ANIMATION)));

                // Example: a missing navigation-type attribute becomes Default and sets flag 7;
                // any other resolved type sets flag 0.
                if (navigationType != MIBIssue.NavigationType.Default) {
                    issue.setHotZoneFlag(0);
                } else {
                    issue.setHotZoneFlag(7);
                }

                issue.setCompactVerticals(IssueParser.getBooleanFromString(attributes.getValue(COMPACT_VERTICALS)));
                // Inverted: bookmarks stay enabled when bookmark-disabled is missing or "0".
                issue.setBookmarksEnabled(!IssueParser.getBooleanFromString(attributes.getValue(BOOKMARK_DISABLED)));
                issue.setSearchEnable(IssueParser.getBooleanFromString(attributes.getValue(SEARCH_ENABLE)));
            }
        });

		root.getChild(BRAND).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				issue.setBrand(body);
			}
		});

		root.getChild(ISSUE_GUID).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				issue.setIssueGUID(body);
			}
		});

		// publication-date and mib-size are only logged and never stored on the issue.
		root.getChild(PUBLICATION_DATE).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				LogUtils.i(LOG_TAG, "publication-date = " + body);
			}
		});

		root.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				issue.setDescription(body);
			}
		});

		root.getChild(SHORT_DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				issue.setIssueShortDescription(body);
			}
		});

		root.getChild(DEVICE).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The device text is passed together with the current display metrics.
				issue.setDevice(body, resources.getDisplayMetrics());
			}
		});

		root.getChild(MIB_SIZE).setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				LogUtils.i(LOG_TAG, "mib-size = " + body);
			}
		});

		Element toc = root.getChild(TOC);
		toc.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Missing or non-numeric toc sizes become -1.
				int tocwitdth = getIntegerFromString(attributes.getValue(TOC_WIDTH), -1);
				int tocheight = getIntegerFromString(attributes.getValue(TOC_HEIGHT), -1);

				issue.setTocWidth(tocwitdth);
				issue.setTocHeight(tocheight);
			}
        });
        // Each toc vertical that pre-parses successfully is passed to setTOC as a list element
        // with its link, name and vertical id.
        toc.getChild(VERTICAL).setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                VerticalParser.VerticalInfo verticalInfo = null;
                try {
                    // Example: folder /x and link v1 give /x/verticals/v1/vertical.xml. A missing
                    // link attribute is concatenated as the text "null".
                    final String verticalXmlPath = verticalsPath + File.separator + attributes.getValue(VERTICAL_LINK) + File.separator + "vertical.xml";
                    verticalInfo = VerticalParser.preParseVertical(verticalXmlPath, resources.getConfiguration().orientation, issue_folder);
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                // A null result, whether from the caught SAXException or returned by the pre-parse
                // itself, silently skips this entry.
                if (verticalInfo == null) {
                    return;
                }

                VerticalListElement tocele = new VerticalListElement(attributes.getValue(VERTICAL_LINK), attributes.getValue(VERTICAL_NAME), verticalInfo.mVerticalId);

                issue.setTOC(tocele);
            }
        });

        // Overlay verticals are collected in file order, and the first one serves as the fallback
        // overlay for content verticals parsed after it.
        root.getChild(OVERLAY).getChild(VERTICAL).setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                VerticalParser.VerticalInfo verticalInfo = null;
                try {
                    final String verticalXmlPath = verticalsPath + File.separator + attributes.getValue(VERTICAL_LINK) + File.separator + "vertical.xml";
                    verticalInfo = VerticalParser.preParseVertical(verticalXmlPath, resources.getConfiguration().orientation, issue_folder);
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                if (verticalInfo == null) {
                    return;
                }

                VerticalListElement iel = new VerticalListElement(attributes.getValue(VERTICAL_LINK), attributes.getValue(VERTICAL_NAME), verticalInfo.mVerticalId);

                overlay.add(iel);
            }
        });

        // Each content vertical contributes its height, its playlist media and a list entry.
        root.getChild(VERTICALS).getChild(VERTICAL).setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                VerticalParser.VerticalInfo verticalInfo = null;
                try {
                    final String verticalXmlPath = verticalsPath + File.separator + attributes.getValue(VERTICAL_LINK) + File.separator + "vertical.xml";
                    verticalInfo = VerticalParser.preParseVertical(verticalXmlPath, resources.getConfiguration().orientation, issue_folder);
                } catch (SAXException e) {
                    e.printStackTrace();
                }
                // The height and the list entry are added only past this check, so
                // verticalheightlist and verticallist grow together.
                if (verticalInfo == null) {
                    return;
                }
                verticalheightlist.add(verticalInfo.mHeight);
                final List<PlaylistItem> playlist = verticalInfo.mPlaylistMedia;
                // Playlist media from every vertical accumulate on the issue in vertical order.
                if (playlist != null) {
                    for (PlaylistItem playlistItem : playlist) {
                        issue.addPlaylistMedia(playlistItem);
                    }
                }

                VerticalListElement iel;

                // Overlay choice: with no overlays parsed, the entry gets no overlay argument;
                // otherwise an explicit overlay attribute wins, and without one the issue's
                // mib-version decides.
                if (overlay != null && overlay.size() != 0) {
                    final String vertical_overlay = attributes.getValue(VERTICAL_OVERLAY);

                    if (vertical_overlay == null) {
                        // Float.compareTo gives a negative, zero or positive result, so the first
                        // branch below runs only when the version is below 6.70.
                        final int comparevalue = new Float(issue.getVersion()).compareTo(new Float("6.70"));

                        // Example: version "6.5" takes overlay.get(0).getId(), while "6.70" or
                        // "7.0" gets null.
                        if (comparevalue != 1 && comparevalue != 0) {
                            iel = new VerticalListElement(attributes.getValue(VERTICAL_LINK), attributes.getValue(VERTICAL_NAME), verticalInfo.mVerticalId, overlay.get(0).getId());
                        } else {
                            iel = new VerticalListElement(attributes.getValue(VERTICAL_LINK), attributes.getValue(VERTICAL_NAME), verticalInfo.mVerticalId, null);
                        }
                    } else {
                        iel = new VerticalListElement(attributes.getValue(VERTICAL_LINK), attributes.getValue(VERTICAL_NAME), verticalInfo.mVerticalId, vertical_overlay);
                    }
                } else {
                    iel = new VerticalListElement(attributes.getValue(VERTICAL_LINK), attributes.getValue(VERTICAL_NAME), verticalInfo.mVerticalId);
                }

                verticallist.add(iel);
            }
        });

        InputStream xmlfile = null;
        try {
            // issue.xml is read from the folder root and parsed as UTF-8, and all listeners above
            // fire during this call.
            xmlfile = new FileInputStream(issue_folder + File.separator + "issue.xml");

            android.util.Xml.parse(xmlfile, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (IOException ioEx) {
            // A missing or unreadable file returns null instead of an issue, while a SAXException
            // from malformed XML propagates to the caller.
            return null;
        } finally {
            if (xmlfile != null) {
                try {
                    // The stream is closed whether or not parsing succeeded, and close failures
                    // are ignored.
                    xmlfile.close();
                } catch (IOException ioEx) {
                }
            }
        }

		// Set after parsing from the hotZoneMargin dimension resource, so it applies to every
		// issue this method returns.
		issue.setHotZoneMargin(resources.getDimension(R.dimen.hotZoneMargin));

		return issue;
	}
}
