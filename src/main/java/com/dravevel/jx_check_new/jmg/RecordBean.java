package com.dravevel.jx_check_new.jmg;

/**
 * One row of the check records: product name, check count and ticket count, all as text.
 */
public class RecordBean {
    private String number;
    private String ticketNum;
    private String p_name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTicketNum() {
        return ticketNum;
    }

    public void setTicketNum(String ticketNum) {
        this.ticketNum = ticketNum;
    }

    public String getP_name() {
        return p_name;
    }

    public void setP_name(String p_name) {
        this.p_name = p_name;
    }
}
