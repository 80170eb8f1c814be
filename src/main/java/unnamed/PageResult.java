/*
 * Pairs one page of items with its Pagination for serialization; items starts as an empty list, so
 * without a setItems call getItems returns an empty list rather than null.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageResult<E> implements Serializable {

    private Pagination pagination;
    private List<E> items = new ArrayList<E>();

    public Pagination getPagination() {
        return pagination;
    }

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public List<E> getItems() {
        return items;
    }

    public void setItems(List<E> items) {
        this.items = items;
    }
}
