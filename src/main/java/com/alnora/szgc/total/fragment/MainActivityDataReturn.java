package com.alnora.szgc.total.fragment;

import java.util.List;

/**
 * What the home data request answers: a status and, when it is STATUS_OK, the countries.
 */
public class MainActivityDataReturn {
    public static final int STATUS_OK = 1;
    public static final int STATUS_FAILED = 0;

    private final int status;
    private final List<Object> lists;

    public MainActivityDataReturn(int status, List<Object> lists) {
        this.status = status;
        this.lists = lists;
    }

    public int getStatus() {
        return status;
    }

    public List<Object> getLists() {
        return lists;
    }
}
