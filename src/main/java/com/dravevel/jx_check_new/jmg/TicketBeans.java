package com.dravevel.jx_check_new.jmg;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable wrapper that carries the submitted tickets to the result screen as one extra.
 */
public class TicketBeans implements Serializable {
    private ArrayList<TicketBean> beans = new ArrayList<>();

    public ArrayList<TicketBean> getBeans() {
        return beans;
    }

    public void setBeans(ArrayList<TicketBean> beans) {
        this.beans = beans;
    }
}
