package com.dravevel.jx_check_new.http;

import org.xutils.common.Callback;

/** The v1 server calls: the update check and the encrypted appinterface.aspx calls. */
public interface WebServiceCommon {

    void update(String versionName, Callback.CacheCallback<String> callback);

    void update(String versionName, String appID, Callback.CacheCallback<String> callback);

    void checkTicket(String type, String code, Callback.CacheCallback<String> callback);

    void inPark(String ticketType, String ticketCode, String ticketCount, Callback.CacheCallback<String> callback);
}
