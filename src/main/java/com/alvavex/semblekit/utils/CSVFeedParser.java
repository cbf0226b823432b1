/*
 * Feed parser that reads CSV text and returns one Article per data row. The constructor fixes the
 * delimiter and treats the first row as column headers. parse then copies each later row into an
 * article's extras, keyed by those headers. Empty input or an IOException gives an empty list, and
 * the parser and reader are closed whether parsing succeeds or fails.
 */
package com.alvavex.semblekit.utils;

import android.text.TextUtils;
import android.util.Log;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.parser.Parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;

public class CSVFeedParser extends Parser {
    public static final String TAG = "CSVFeedParser";
    public final CSVFormat mFormat;

    public CSVFeedParser(char delimiter) {
        // Because the first record is the header, a source with only a header line yields no
        // articles. For "title,link\nA,B" with ',' the result is one article with extras title=A
        // and link=B.
        mFormat = CSVFormat.DEFAULT.withDelimiter(delimiter).withFirstRecordAsHeader();
    }

    @Override
    public List<Article> parse(String source) {
        if (TextUtils.isEmpty(source)) {
            // Collections.emptyList is immutable, so callers must not add to the result on this
            // path.
            return Collections.emptyList();
        }
        StringReader reader = new StringReader(source);
        CSVParser parser = null;
        try {
            parser = new CSVParser(reader, mFormat);
            // getRecordNumber is 0 before any row is read, so this list starts with capacity 0 and
            // grows as rows are added.
            ArrayList<Article> articles = new ArrayList<>((int) parser.getRecordNumber());
            // Every column of a record becomes an extra of the article, keyed by its header
            for (CSVRecord record : parser) {
                Article article = new Article();
                for (Map.Entry<String, String> entry : record.toMap().entrySet()) {
                    article.putExtra(entry.getKey(), entry.getValue());
                }
                articles.add(article);
            }
            return articles;
        } catch (IOException e) {
            Log.e(TAG, "Unable to parse: " + e, e);
            return Collections.emptyList();
        } finally {
            IOUtils.closeQuietly(parser);
            IOUtils.closeQuietly(reader);
        }
    }
}
