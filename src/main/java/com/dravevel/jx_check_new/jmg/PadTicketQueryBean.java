/*
 * Holds one ticket row from the query reply. PadTicketQueryActivity fills a list of these from the
 * "data.result" array with fastjson2's toJavaList, which matches JSON keys to these properties
 * through the setters, and PadTicketQueryAdapter reads them back through the getters. Every field
 * is a String, and a key missing from the reply leaves its field null.
 */
package com.dravevel.jx_check_new.jmg;

public class PadTicketQueryBean {

    private String pname;// 票名称
    private String maincode;// 串票编号
    private String salestime;// 购票时间
    private String tradecode;// 交易编号
    /**
     * When this is empty, PadTicketQueryAdapter hides the row's whole use-time line.
     */
    private String usetime;//票使用时间
    private String  code;// 票码
    private String  cardid;// 身份证
    private String  name;// 姓名
    private String  statemsg;// 状态描述
    private String  playdate;// 有效期

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getMaincode() {
        return maincode;
    }

    public void setMaincode(String maincode) {
        this.maincode = maincode;
    }

    public String getSalestime() {
        return salestime;
    }

    public void setSalestime(String salestime) {
        this.salestime = salestime;
    }

    public String getTradecode() {
        return tradecode;
    }

    public void setTradecode(String tradecode) {
        this.tradecode = tradecode;
    }

    public String getUsetime() {
        return usetime;
    }

    public void setUsetime(String usetime) {
        this.usetime = usetime;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCardid() {
        return cardid;
    }

    public void setCardid(String cardid) {
        this.cardid = cardid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatemsg() {
        return statemsg;
    }

    public void setStatemsg(String statemsg) {
        this.statemsg = statemsg;
    }

    public String getPlaydate() {
        return playdate;
    }

    public void setPlaydate(String playdate) {
        this.playdate = playdate;
    }


}
