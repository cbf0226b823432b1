/*
 * Binds a list of SearchText results to rows of a caller-supplied layout, showing each result's
 * name, searched text and page. getView inflates a new row for every position, looks up three
 * TextViews by id and fills them from the matching list entry. The searched text is parsed as HTML
 * so its markup appears as styled text. The row views and the current item are kept in fields that
 * each call overwrites.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.SearchText;

import java.util.ArrayList;

public class SearchTextAdapter extends ArrayAdapter<SearchText> {
	public Context mContext;
	public ArrayList<SearchText> mSearchList;
	public SearchText mSearchText;
	public TextView mName;
	public TextView mSearchedText;
	public TextView mSearchedPage;
	public int mResource;

	public SearchTextAdapter(Context context, int resource, ArrayList<SearchText> searchList) {
		// The same list goes to ArrayAdapter, which takes its item count from it, so positions
		// passed to getView index mSearchList directly.
		super(context, resource, searchList);
		mContext = context;
		mResource = resource;
		mSearchList = searchList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext).inflate(mResource, null, false);
		mName = (TextView) view.findViewById(R.id.name);
		mSearchedText = (TextView) view.findViewById(R.id.searched_text);
		mSearchedPage = (TextView) view.findViewById(R.id.searched_page);

		mSearchText = mSearchList.get(position);

		mName.setText(mSearchText.getName());
		mSearchedText.setText(Html.fromHtml(mSearchText.getSearchedText()));
		mSearchedPage.setText(mSearchText.getSearchedPage());

		return view;
	}

}
