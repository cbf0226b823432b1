// Stand-in for the PkRSS library (com.pkmmte.pkrss, not served by the registry): a small working
// replacement holding one feed item, written from the calls the project makes.
package com.pkmmte.pkrss;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One feed item: the usual RSS fields plus every element of the item as a string extra keyed by
 * its element name.
 */
public class Article implements Parcelable {

    /**
     * These are fewer fields than PkRSS's Article, which also keeps tags, comments, an id and a
     * media URI. Only these fields and the extras go through the parcel.
     */
    private String title;
    private String description;
    private String content;
    private String author;
    private Uri source;
    private Uri image;
    private long date;
    private Bundle extras = new Bundle();

    public Article() {
    }

    protected Article(Parcel in) {
        title = in.readString();
        description = in.readString();
        content = in.readString();
        author = in.readString();
        String s = in.readString();
        source = s == null ? null : Uri.parse(s);
        String i = in.readString();
        image = i == null ? null : Uri.parse(i);
        date = in.readLong();
        extras = in.readBundle(Article.class.getClassLoader());
        if (extras == null) {
            extras = new Bundle();
        }
    }

    public Article putExtra(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public String getExtraString(String key) {
        return key == null ? null : extras.getString(key);
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getTitle() { return title; }
    public Article setTitle(String title) { this.title = title; return this; }
    public String getDescription() { return description; }
    public Article setDescription(String description) { this.description = description; return this; }
    public String getContent() { return content; }
    public Article setContent(String content) { this.content = content; return this; }
    /**
     * The author can be set but not read back here, unlike PkRSS's Article, which has getAuthor.
     */
    public Article setAuthor(String author) { this.author = author; return this; }
    public Uri getSource() { return source; }
    public Article setSource(Uri source) { this.source = source; return this; }
    public Uri getImage() { return image; }
    public Article setImage(Uri image) { this.image = image; return this; }
    public long getDate() { return date; }
    public Article setDate(long date) { this.date = date; return this; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(content);
        dest.writeString(author);
        dest.writeString(source == null ? null : source.toString());
        dest.writeString(image == null ? null : image.toString());
        dest.writeLong(date);
        dest.writeBundle(extras);
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    @Override
    public String toString() {
        return "Article{title='" + title + "', source=" + source + ", extras=" + extras + '}';
    }
}
