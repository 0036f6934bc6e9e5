/*
 * Gives ArrayAdapter a filter whose match test subclasses supply through matchesFilter. The
 * adapter displays its own copy of the items, while the caller's list is kept so that each notify
 * call refreshes the filter's source from it. A filter pass then rebuilds the displayed copy from
 * that source.
 */
package com.brivato.createTags;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class FilterableArrayAdapter<T> extends ArrayAdapter<T> {

    private Filter filter;
    /**
     * The caller's list, kept by reference as the filter's source; the displayed list is a
     * separate copy made in the constructor.
     */
    private List<T> items;

    public FilterableArrayAdapter(Context context, int resource, List<T> items) {
        this(context, resource, 0, items);
    }

    public FilterableArrayAdapter(Context context, int resource, int textColumnId,
                                  List<T> items) {
        super(context, resource, textColumnId, new ArrayList<>(items));
        this.items = items;
    }

    @Override
    public void notifyDataSetChanged() {
        ((ListFilter) getFilter()).updateItems(items);
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        ((ListFilter) getFilter()).updateItems(items);
        super.notifyDataSetInvalidated();
    }

    @Override
    public Filter getFilter() {
        // Created lazily on first use, from the caller's list as it stands at that moment.
        if (filter == null) {
            filter = new ListFilter(items);
        }
        return filter;
    }

    protected abstract boolean matchesFilter(T object, String searchString);

    private class ListFilter extends Filter {
        private ArrayList<T> sourceItems;

        public ListFilter(List<T> sourceItems) {
            updateItems(sourceItems);
        }

        public void updateItems(List<T> items) {
            synchronized (this) {
                sourceItems = new ArrayList<>(items);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence filterConstraint) {
            FilterResults filterResults = new FilterResults();

            // A null or empty constraint matches everything and returns the whole source.
            if (filterConstraint != null && filterConstraint.length() > 0) {
                String searchString = filterConstraint.toString();
                ArrayList<T> filteredItems = new ArrayList<T>();
                for (T item : sourceItems) {
                    if (matchesFilter(item, searchString)) {
                        filteredItems.add(item);
                    }
                }
                filterResults.count = filteredItems.size();
                filterResults.values = filteredItems;
            } else {
                filterResults.values = sourceItems;
                filterResults.count = sourceItems.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // clear and addAll replace the displayed copy; an empty result invalidates the list
            // instead of reporting a change.
            clear();
            if (results.count > 0) {
                addAll((Collection<T>) results.values);
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
