package com.obsadex.request;

import java.util.ArrayList;
import java.util.List;

/** The package names of a "pnlist" answer. */
public class PnList {
    private List<String> list = new ArrayList<>();

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }
}
