/*
 * Mutable holder for the sorted contact list that the presenter builds and the host saves on
 * pause; when the presenter finds no list in it, it has the device scanned again.
 */
package com.drarodor.chapp.gui.search;

import java.util.List;

public class SearchContactInnerModelList {

    private List<SearchContactInnerModel> searchContactInnerModels;

    public SearchContactInnerModelList(List<SearchContactInnerModel> searchContactInnerModels) {
        this.searchContactInnerModels = searchContactInnerModels;
    }

    public List<SearchContactInnerModel> getSearchContactInnerModels() {
        return searchContactInnerModels;
    }

    public void setSearchContactInnerModels(List<SearchContactInnerModel> searchContactInnerModels) {
        this.searchContactInnerModels = searchContactInnerModels;
    }
}
