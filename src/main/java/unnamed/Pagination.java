/*
 * Tracks page number, page size and total rows, and derives the page count and neighbouring pages
 * from them. setTotal computes pageCount and clamps page into 1..pageCount, so it should run after
 * page and pageSize are set; getOffset then gives the row offset for a query.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 分页信息类
 */
public class Pagination implements Serializable {
    public static final int DEFAULT_PAGE = 1;
    public static final int DEFAULT_PAGE_SIZE = 20;

    @SerializedName("page")
    private int page = DEFAULT_PAGE; //第几页
    private int pageCount;           //页数
    private int pageSize = DEFAULT_PAGE_SIZE;     //每页数

    private int total;        //总记录数

    public Pagination() {
    }

    public Pagination(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        // Values below 1 become 1.
        this.page = page < 1 ? 1 : page;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        // Stored as an absolute value, so -10 becomes 10.
        this.pageSize = Math.abs(pageSize);
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        // A zero total changes nothing, leaving total and pageCount at their previous values,
        // which are 0 on a fresh object.
        if (total == 0) {
            //空数据
            return;
        }

        this.total = total;

        if (this.pageSize > 0) {
            // Integer division already rounds down, e.g. total 45 with pageSize 20 gives (44 / 20)
            // + 1 = 3 pages, and total 40 gives 1 + 1 = 2.
            this.pageCount = (int) Math.ceil((total - 1) / pageSize) + 1;
            if (this.page < 1) {
                this.page = 1;
            }

            if (this.page > this.pageCount) {
                this.page = this.pageCount;
            }
        }
    }

    public int getFirstPage() {
        return 1;
    }

    public int getPrevPage() {
        return this.page - 1 >= 1 ? this.page - 1 : 1;
    }

    public int getNextPage() {
        return this.page + 1 > this.pageCount ? this.pageCount : this.page + 1;
    }

    public boolean isFirstPage() {
        return this.page == 1;
    }

    public boolean isLastPage() {
        return this.page == this.pageCount;
    }

    public int getOffset() {
        // E.g. page 3 with pageSize 20 gives offset 40.
        return (this.page - 1) * this.pageSize;
    }

}
