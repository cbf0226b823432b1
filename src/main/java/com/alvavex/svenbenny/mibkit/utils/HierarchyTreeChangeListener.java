/*
 * Wraps a hierarchy listener so it hears about additions and removals anywhere in a view subtree,
 * not only among one group's direct children. On each added ViewGroup it installs itself and
 * replays that group's existing children, recursively. On removal it walks the subtree first,
 * detaches itself, and only then tells the delegate.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;

public final class HierarchyTreeChangeListener implements OnHierarchyChangeListener {

    public final OnHierarchyChangeListener delegate;

    public HierarchyTreeChangeListener(final OnHierarchyChangeListener delegate) {
        if (delegate == null) {
            throw new NullPointerException("Delegate must not be null.");
        }
        this.delegate = delegate;
    }

    public static HierarchyTreeChangeListener wrap(final OnHierarchyChangeListener delegate) {
        return new HierarchyTreeChangeListener(delegate);
    }

    @Override
    public void onChildViewAdded(final View parent, final View child) {
        delegate.onChildViewAdded(parent, child);
        if (child instanceof ViewGroup) {
            final ViewGroup wrapped = (ViewGroup) child;
            // This replaces any listener the nested group already had.
            wrapped.setOnHierarchyChangeListener(this);
            for (int i = 0; i < wrapped.getChildCount(); i++) {
                onChildViewAdded(wrapped, wrapped.getChildAt(i));
            }
        }
    }

    @Override
    public void onChildViewRemoved(final View parent, final View child) {
        if (child instanceof ViewGroup) {
            final ViewGroup wrapped = (ViewGroup) child;

				for (int i = 0; i < wrapped.getChildCount(); i++) {
					onChildViewRemoved(wrapped, wrapped.getChildAt(i));
				}
			// Descendants are reported before their parent, the reverse of the order used when
			// views are added.
			wrapped.setOnHierarchyChangeListener(null);
		}
		delegate.onChildViewRemoved(parent, child);
	}

}
