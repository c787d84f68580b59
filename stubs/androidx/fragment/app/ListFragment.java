// Stand-in for AndroidX ListFragment (not served: AAR only): a fragment whose view holds a ListView
// (android.R.id.list) and an optional empty view (android.R.id.empty).
package androidx.fragment.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    /** The list view, found by S(). */
    public ListView j0;
    public ListAdapter adapter;

    /** Default view: a bare list. */
    @Override
    public View w(LayoutInflater inflater, ViewGroup container) {
        // AndroidX builds a layout with a progress container, a list container and an empty text
        // view around the list; this stub returns the bare ListView.
        final ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void G() {
        this.S();
    }

    /** ensureList(). */
    public final void S() {
        if (this.j0 != null) {
            return;
        }
        final View root = this.P;
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        if (root instanceof ListView) {
            this.j0 = (ListView) root;
        } else {
            final View list = root.findViewById(android.R.id.list);
            if (!(list instanceof ListView)) {
                throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
            }
            this.j0 = (ListView) list;
            final View empty = root.findViewById(android.R.id.empty);
            if (empty != null) {
                this.j0.setEmptyView(empty);
            }
        }
        if (this.adapter != null) {
            this.j0.setAdapter(this.adapter);
        }
    }

    /** setListAdapter. */
    public final void U(ListAdapter listAdapter) {
        this.adapter = listAdapter;
        if (this.j0 != null) {
            this.j0.setAdapter(listAdapter);
        }
    }

    @Override
    public void T() {
        this.j0 = null;
        super.T();
    }
}
