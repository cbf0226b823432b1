/*
 * Gson-mapped description of one page: a map of links, a title, a PDF file name, a page-type
 * string taken from the JSON key "class", and tags. Setters allow instances to be built or changed
 * in code. equals and hashCode cover only page type, title and links, ignore the PDF name and
 * tags, and handle null in each field.
 */
package com.alvavex.semblekit.model.blocks;

import com.google.gson.annotations.SerializedName;
import com.alvavex.semblekit.model.Tags;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public class PageInfo {

    /**
     * Page-type strings named in code; getPageType returns whatever string mPageType holds,
     * matching these or not.
     */
    public static final String GECKO_PAGE = "GeckoPage";
    public static final String PDF_PAGE = "PDFPage";

    @SuppressWarnings("unused")
    @SerializedName(value = "links")
    public Map<String, String> mLinks;

    @SerializedName(value = "title")
    public String mTitle;

    @SuppressWarnings("unused")
    @SerializedName(value = "pdf")
    public String mPdfFileName;

    @SuppressWarnings("unused")
    @SerializedName(value = "class")
    public String mPageType;

    @SuppressWarnings("unused")
    @SerializedName(value = "tags")
    public Tags mTags;

    @SuppressWarnings ("unused")
    private String getTitle() {
        return mTitle;
    }

    public String getPdfFileName() {
        return mPdfFileName;
    }

    @SuppressWarnings("SameReturnValue")
    @PageType
    public String getPageType() {
        return mPageType;
    }

    public Map<String, String> getLinks() {
        return mLinks;
    }

    public Tags getTags() {
        return mTags;
    }

    public void setLinks(Map<String, String> links) {
        mLinks = links;
    }

    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setPdfFileName(String pdfFileName) {
        mPdfFileName = pdfFileName;
    }

    public void setTags(Tags tags) {
        mTags = tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PageInfo pageInfo = (PageInfo) o;

        // Each field is compared null-safely: two nulls match, and a null on only one side does
        // not.
        if (getPageType() != null ? !getPageType().equals(pageInfo.getPageType()) : pageInfo.getPageType() != null)
            return false;
        if (getTitle() != null ? !getTitle().equals(pageInfo.getTitle()) : pageInfo.getTitle() != null)
            return false;
        return getLinks() != null ? getLinks().equals(pageInfo.getLinks()) : pageInfo.getLinks() == null;

    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so objects that differ only in PDF name or tags
        // compare equal and hash alike. Example: all three null gives a hash of 0.
        int result = getPageType() != null ? getPageType().hashCode() : 0;
        result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
        result = 31 * result + (getLinks() != null ? getLinks().hashCode() : 0);
        return result;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PageType {}
}
