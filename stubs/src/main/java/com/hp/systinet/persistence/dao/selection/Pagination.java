// Stand-in for the repository server's Pagination: a window of results, the index of the first one and how many.
package com.hp.systinet.persistence.dao.selection;

public class Pagination {

    private int first;

    private int count;

    public Pagination(int first, int count) {
        this.first = first;
        this.count = count;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getCount() {
        return count;
    }
}
