/*
 * Declares the asynchronous service calls for version update, login, device registration, ticket
 * checks, entry records, record queries, pad-specific ticket operations and a report upload. Every
 * method returns void and takes an xUtils CacheCallback<String>, so each result arrives as a
 * String through the callback and not as a return value.
 */
package com.dravevel.jx_check_new.http2;

import com.dravevel.jx_check_new.jmg.TicketBean;

import java.util.ArrayList;

import org.xutils.common.Callback;

public interface WebServiceCommon {

    void update(String versionName,Callback.CacheCallback<String> callback);

    void login(String name, String pw, Callback.CacheCallback<String> callback);

    void deviceRegist(String devInfo, Callback.CacheCallback<String> callback);

    void checkNumber(Callback.CacheCallback<String> callback);

    void inPark(String ticketType,String ticketCode,String ticketCount,String inType,Callback.CacheCallback<String> callback);

    void getDataRecord(String startT,String endT,Callback.CacheCallback<String> callback);

    void checkTicket(String type, String code, Callback.CacheCallback<String> callback);

    void test(Callback.CacheCallback<String> callback);

    /**
     * Sends a list of TicketBean entries together with the device id in one call.
     */
    void padInRecord(ArrayList<TicketBean> list,String deviceId, Callback.CacheCallback<String> callback);

    void padCheckTicket(String ticketType,String ticketCode,String deviceId,Callback.CacheCallback<String> callback);

    void padTicketQuery(String ticketCode, Callback.CacheCallback<String> callback);

    void padCheckTicketCount(Callback.CacheCallback<String> callback);

    void upTianbao(String paintbordName,Callback.CacheCallback<String> callback);
}
