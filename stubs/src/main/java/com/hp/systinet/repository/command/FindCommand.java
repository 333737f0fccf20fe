// Stand-in for the repository server's FindCommand: finds the artifacts of one SDM type, one page at a time.
package com.hp.systinet.repository.command;

import com.hp.systinet.persistence.dao.selection.Pagination;

public class FindCommand {

    private final String sdmName;

    private Pagination paging;

    public FindCommand(String sdmName) {
        this.sdmName = sdmName;
    }

    public String getSdmName() {
        return sdmName;
    }

    public Pagination getPaging() {
        return paging;
    }

    public void setPaging(Pagination paging) {
        this.paging = paging;
    }
}
