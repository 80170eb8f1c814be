/*
 * Drives SectionRowAdapter through a small subclass with two sections, under Robolectric. It
 * checks how flat list positions map to index paths, where a header is row -2 and a footer is row
 * -3. A null header or footer takes no position. Header and footer views come from the view
 * callbacks. A convert view is reused, and its holder filled again, only when it has the layout
 * the row asks for.
 */
package net.zenretia.communication.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SectionRowAdapterTest {

    /** An embedding app's adapter: two rows under a header, then three rows of another layout and a footer. */
    static class MenuAdapter extends SectionRowAdapter<SectionRowViewHolder> {
        MenuAdapter(Context context) {
            super(context);
        }

        @Override
        protected int numberOfSectionsInTableView() {
            // Two sections, so the positions run through section 0 and then section 1.
            return 2;
        }

        @Override
        protected int numberOfRowsInSection(int section) {
            return section == 0 ? 2 : 3;
        }

        @Override
        protected View viewForHeaderInSection(int section) {
            // Returning null for section 1 gives it no header row, as the count of 7 shows.
            return section == 0 ? label("热菜") : null;
        }

        @Override
        protected View viewForFooterInSection(int section) {
            return section == 1 ? label("共5份") : null;
        }

        private TextView label(String text) {
            TextView view = new TextView(getContext());
            view.setText(text);
            return view;
        }

        @Override
        protected int cellForRowAtIndexPath(IndexPath indexPath) {
            // The layout resource is the row's kind: section 0 rows use one layout and section 1
            // rows another, and the test shows rows never share convert views across kinds.
            return indexPath.getSection() == 0 ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2;
        }

        @Override
        protected SectionRowViewHolder initViewHolder(View convertView, IndexPath indexPath) {
            // The holder starts empty; the identifier is set only in fillViewHolder, so a reused
            // view proves that the fill step ran again.
            return new SectionRowViewHolder();
        }

        @Override
        protected void fillViewHolder(SectionRowViewHolder viewHolder, IndexPath indexPath) {
            // The identifier has the form section.row, such as 1.2, so the test can tell which row
            // last filled a view.
            viewHolder.identifier = indexPath.getSection() + "." + indexPath.getRow();
        }
    }

    @Test
    public void headersRowsAndFootersComeInOrderAndRowsRecycleOnlyTheirOwnLayout() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        MenuAdapter adapter = new MenuAdapter(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        // Section 0 has 1 header and 2 rows, and section 1 has 3 rows and 1 footer, giving 7. The
        // null footer of section 0 and the null header of section 1 add nothing.
        assertEquals(7, adapter.getCount());

        List<String> paths = new ArrayList<>();
        List<View> views = new ArrayList<>();
        for (int position = 0; position < 7; position++) {
            IndexPath path = adapter.indexPathFromPosition(position);
            paths.add(path.getSection() + "." + path.getRow());
            views.add(adapter.getView(position, null, list));
        }
        // Position 0 is section 0's header (row -2) and position 6 is section 1's footer (row -3);
        // the positions in between are the rows in order.
        assertEquals("[0.-2, 0.0, 0.1, 1.0, 1.1, 1.2, 1.-3]", paths.toString());
        assertEquals("热菜", ((TextView) views.get(0)).getText().toString());
        assertEquals("共5份", ((TextView) views.get(6)).getText().toString());
        // Position 2 is row 0.1, so its view carries a holder tag filled for that row.
        assertEquals("0.1", ((SectionRowViewHolder) views.get(2).getTag()).identifier);

        // The view made for position 1 (row 0.0) has the same layout as position 2, so it comes
        // back as the same object, refilled as 0.1.
        View recycled = adapter.getView(2, views.get(1), list);
        assertSame(views.get(1), recycled);
        assertEquals("0.1", ((SectionRowViewHolder) recycled.getTag()).identifier);
        // Position 4 is row 1.1, which has the other layout, so the section 0 view is not reused
        // and a new view is made.
        assertNotSame(views.get(1), adapter.getView(4, views.get(1), list));
        // Position 3 (1.0) and position 5 (1.2) share the section 1 layout, so the view is reused.
        assertSame(views.get(3), adapter.getView(5, views.get(3), list));
    }
}
