package com.welbefen.kit;

import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Narrows the adapter's own contents in place. On its first run it snapshots the full list, so
 * later filters search everything rather than only the current narrowed results.
 */
public class FolderListFilter<T> extends Filter {

	private ArrayAdapter<T> adapter;
	private ArrayList<T> originalItems = null;

	public FolderListFilter(ArrayAdapter<T> adapter) {
		super();
		this.adapter = adapter;
	}

	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();

		/**
		 * If there's no original values that means it's the first time
		 * filtering was ran. Save a copy of the original values.
		 */
		if (originalItems == null) {
			// The snapshot is taken only when none exists; after the adapter's data changes,
			// invalidate must be called or stale items come back.
			int count = adapter.getCount();
			originalItems = new ArrayList<T>(count);

			for (int i = 0; i < count; i++) {
				originalItems.add(adapter.getItem(i));
			}
		}

		/**
		 * Only search through the given adapter's values if the constraint
		 * isn't null or empty. If it is then just re-set the filter.
		 */
		Locale loc = Locale.getDefault();
		if (constraint == null || constraint.length() == 0) {
			// A copy, so the results list is a separate object from the snapshot.
			ArrayList<T> items = new ArrayList<T>(originalItems);
			results.values = items;
			results.count = items.size();
		} else {
			// Space-separated words are matched case-insensitively in the default locale, and any
			// single word is enough. Example: "in sent" keeps both "Inbox" and "Sent". Repeated
			// spaces produce empty words, which match every item.
			String patterns[] = constraint.toString().toLowerCase(loc)
					.split(" ");
			int len = patterns.length;

			ArrayList<T> items = originalItems;
			ArrayList<T> tmp = new ArrayList<T>();

			for (T elem : items) {
				String str = elem.toString().toLowerCase(loc);
				for (int i = 0; i < len; ++i) {
					if (str.contains(patterns[i])) {
						tmp.add(elem);
						break;
					}
				}
			}

			results.count = tmp.size();
			results.values = tmp;
		}

		return results;
	}

	/**
	 * Puts the filtered items back into the adapter.
	 */
	@SuppressWarnings({ "unchecked" })
	protected void publishResults(CharSequence constraint,
			FilterResults results) {
		/**
		 * Prevent any change notifications on the adapter to be passed along to
		 * views until all the items have been added back into the adapter. A
		 * single notification at the end. This will ultimately improve the
		 * performance of re-syncing the adapter.
		 */
		adapter.setNotifyOnChange(false);

		try {
			List<T> items = (List<T>) results.values;

			// The adapter is emptied and refilled, skipping null items; an empty list is published
			// when no result list is given.
			adapter.clear();

			if (items != null) {
				for (T item : items) {
					if (item != null) {
						adapter.add(item);
					}
				}
			} else {
				Log.w("MXMail", "FolderListFilter.publishResults - null search-result ");
			}

			adapter.notifyDataSetChanged();
		} finally {
			adapter.setNotifyOnChange(true);
		}

	}

	/**
	 * Clears out the list of original values allowing them to be re-made on the
	 * next running of this filter.
	 */
	public void invalidate() {
		originalItems = null;
	}

}
