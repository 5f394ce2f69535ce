/*
 * Holds one ticket's data as strings, plus UI state that TicketAdapter flips in place while rows
 * are edited. Count-like fields are kept as text but parsed with Integer.valueOf where used, so
 * they must hold decimal digits. Serializable lets the object be serialized whole, UI flags
 * included.
 */
package com.dravevel.jx_check_new.jmg;

import java.io.Serializable;

public class TicketBean implements Serializable {
    private  String productid;
    private  String pname;
    private  String maincode;
    private  String code;
    private  String enmaincode;
    /**
     * count is the number chosen for checking and is bounded above by sycount, the remaining uses;
     * a state of "1" marks the ticket as usable in the row.
     */
    private  String ticketnum;
    private  String count;
    private  String sycount;
    private  String state;
    private String transaction;
    private String splitcode;
    //checkbox
    private boolean ismpcheck=false;
    /**
     * ismpcheck mirrors the row checkbox; when ispccheck is set, the row shows sycount in the
     * stepper instead of count.
     */
    private boolean ispccheck=false;
    private String dialogcount="0";
    private String selected="0";
    /**
     * cardid, state and sycount have no default, and the adapter calls equals on them, so they
     * must be set, even to "", before a row binds; message starts empty, which hides its line.
     */
    private String cardid;
    private String message="";
    /**
     * usecount may stay null; in that case the row label omits the checked count.
     */
    private String usecount;
    public String getUsecount() {
        return usecount;
    }

    public void setUsecount(String usecount) {
        this.usecount = usecount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCardid() {
        return cardid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }



    public String getDialogcount() {
        return dialogcount;
    }

    public void setDialogcount(String dialogcount) {
        this.dialogcount = dialogcount;
    }



    public String getSplitcode() {
        return splitcode;
    }

    public void setSplitcode(String splitcode) {
        this.splitcode = splitcode;
    }

    public boolean isIsmpcheck() {
        return ismpcheck;
    }

    public void setIsmpcheck(boolean ismpcheck) {
        this.ismpcheck = ismpcheck;
    }

    public boolean isIspccheck() {
        return ispccheck;
    }

    public void setIspccheck(boolean ispccheck) {
        this.ispccheck = ispccheck;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getMaincode() {
        return maincode;
    }

    public void setMaincode(String maincode) {
        this.maincode = maincode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEnmaincode() {
        return enmaincode;
    }

    public void setEnmaincode(String enmaincode) {
        this.enmaincode = enmaincode;
    }

    public String getTicketnum() {
        return ticketnum;
    }

    public void setTicketnum(String ticketnum) {
        this.ticketnum = ticketnum;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getSycount() {
        return sycount;
    }

    public void setSycount(String sycount) {
        this.sycount = sycount;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
