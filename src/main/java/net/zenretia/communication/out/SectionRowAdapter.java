/*
 * Flattens sections of rows, each with an optional header and footer view, into the flat positions
 * of a BaseAdapter. getCount queries the subclass and caches each section's total row count along
 * with any header and footer views. indexPathFromPosition walks those totals to turn a position
 * into a section and row, using -2 for a header and -3 for a footer. getView then serves headers
 * and footers from the cache and reuses row views only when their holder's layout id matches.
 * Because getCount fills the caches, it must run before positions are mapped.
 */
package net.zenretia.communication.out;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 仿制Object-C中的SectionedListAdapter封装
 */
public abstract class SectionRowAdapter<V extends SectionRowViewHolder> extends BaseAdapter {

    protected static String DEFAULT_VIEW_IDENTIFIER = "default_view_identifier";

    private Context context;

    private int rowCount;

    /**
     * Total rows per section, in section order, counting the header and footer; getCount rebuilds
     * it on every call.
     */
    private List<Integer> sectionRows;

    /**
     * Keyed by section index, and present only for sections whose header is not null; the same
     * holds for footerViews.
     */
    private Map<Integer, View> headerViews;

    private Map<Integer, View> footerViews;

    protected Context getContext() {
        return context;
    }

    public SectionRowAdapter(Context context) {

        this.context = context;

        sectionRows = new ArrayList<Integer>();
        headerViews = new HashMap<Integer, View>();
        footerViews = new HashMap<Integer, View>();
    }

    /**
     * 当创建复合单元时调用
     *
     * @return
     */
    protected View checkFixedView(IndexPath indexPath) {
        // Returning null by default sends every row through the layout and holder path.
        return null;
    }

    /**
     * 统计所有SECTION的行数（含HEADER与FOOTER）
     */
    @Override
    public int getCount() {

        // Everything is cleared first, so a section that lost its header or footer no longer keeps
        // a stale entry.
        rowCount = 0;
        sectionRows.clear();
        headerViews.clear();
        footerViews.clear();

        int numberOfSections = numberOfSectionsInTableView();
        for (int i = 0; i < numberOfSections; i++) {

            int counts = numberOfRowsInSection(i);
            // HEADER
            View headerView = viewForHeaderInSection(i);
            if (headerView != null) {
                headerViews.put(i, headerView);
                counts += 1;
            }
            // FOOTER
            View footerView = viewForFooterInSection(i);
            if (footerView != null) {
                footerViews.put(i, footerView);
                counts += 1;
            }

            // Example: section 0 has 3 rows and a header, section 1 has 2 rows plus a header and
            // footer; both count 4, so rowCount is 8 and sectionRows is [4, 4].
            rowCount += counts;
            sectionRows.add(counts);
        }

        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * 当显示某一行时调用
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        IndexPath indexPath = indexPathFromPosition(position);
        // Row -2 marks a header and -3 a footer, as set by indexPathFromPosition.
        if (indexPath.getRow() == -2) {
            // HEADER
            view = headerViews.get(indexPath.getSection());
            // If the view is not cached, the subclass is asked again and its answer is stored for
            // later calls.
            if (view == null) {
                view = viewForHeaderInSection(indexPath.getSection());
                headerViews.put(indexPath.getSection(), view);
            }
        } else if (indexPath.getRow() == -3) {
            // FOOTER
            view = footerViews.get(indexPath.getSection());
            if (view == null) {
                view = viewForFooterInSection(indexPath.getSection());
                footerViews.put(indexPath.getSection(), view);
            }
        } else {
            // 创建复合单元
            view = checkFixedView(indexPath);
            // A fixed view is returned as it is, skipping holder reuse and fillViewHolder.
            if (view != null) {
                return view;
            }

            int resId = cellForRowAtIndexPath(indexPath);
            V viewHolder = null;
            // A recycled view is reused only if it carries a holder made for the same layout
            // resource; otherwise a fresh view is inflated, so mixed row layouts never share a
            // holder.
            if (convertView != null) {
                viewHolder = (V) convertView.getTag();
                if (viewHolder == null) {
                    convertView = null;
                } else {
                    if (viewHolder.resourceId != resId) {
                        convertView = null;
                    }
                }
            }

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(resId, null);
                viewHolder = initViewHolder(convertView, indexPath);
                viewHolder.resourceId = resId;

                convertView.setTag(viewHolder);
            }
            // Runs for both reused and new views, so the holder always shows the current row's
            // data.
            fillViewHolder(viewHolder, indexPath);
            view = convertView;
        }

        return view;
    }

    /**
     * 根据行数取得IndexPath
     *
     * @param position
     */
    public IndexPath indexPathFromPosition(int position) {

        // If the position lies past the last section, the loop ends without setting a section or
        // row.
        IndexPath indexPath = new IndexPath();

        int section = 0;
        int rowStart = 0;
        // With sectionRows [4, 4], position 5 skips section 0 (positions 0–3), sets rowStart to 4
        // and lands in section 1 at row 1, which becomes 0 after removing the header. Position 7
        // hits rows - 1 and becomes a footer.
        for (int rows : sectionRows) {

            int nextRowStart = rowStart + rows;
            if (position >= nextRowStart) {
                rowStart = nextRowStart;
                section++;
                continue;
            }

            indexPath.setSection(section);

            View headerView = headerViews.get(section);
            View footerView = footerViews.get(section);

            int row = position - rowStart;
            // The footer is checked first because it is the section's last slot, before the header
            // shift changes row.
            if (footerView != null) {
                // FOOTER
                if (row == rows - 1) {
                    indexPath.setRow(-3);
                    return indexPath;
                }
            }

            if (headerView != null) {
                // HEADER
                if (row == 0) {
                    indexPath.setRow(-2);
                    return indexPath;
                }

                // 去掉一行Header偏移量
                row -= 1;
            }

            indexPath.setRow(row);

            break;
        }

        return indexPath;
    }

    /**
     * SECTION个数
     *
     * @return
     */
    protected int numberOfSectionsInTableView() {
        // A single section by default, so a subclass with plain rows needs only
        // numberOfRowsInSection.
        return 1;
    }

    /**
     * 各SECTION下ROW个数
     *
     * @param section
     * @return
     */
    protected abstract int numberOfRowsInSection(int section);

    /**
     * SECTION HEADER
     *
     * @param section
     * @return
     */
    protected View viewForHeaderInSection(int section) {
        // Returning null means the section has no header and gets no extra row; the footer default
        // works the same way.
        return null;
    }

    /**
     * SECTION FOOTER
     *
     * @param section
     * @return
     */
    protected View viewForFooterInSection(int section) {
        return null;
    }

    /**
     * 获取指定INDEX_PATH对象绑定的当前资源ID
     *
     * @param indexPath
     * @return layout ID
     */
    protected abstract int cellForRowAtIndexPath(IndexPath indexPath);

    /**
     * 初始化VIEW_HOLDER
     *
     * @param convertView
     * @param indexPath
     * @return
     */
    protected abstract V initViewHolder(View convertView, IndexPath indexPath);

    /**
     * 填充VIEW_HOLDER对象
     *
     * @param viewHolder
     * @param indexPath
     */
    protected abstract void fillViewHolder(V viewHolder, IndexPath indexPath);
}
