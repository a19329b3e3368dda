package com.vallevel.httpclient;

import com.vallevel.tools.IoUtils;

import java.io.InputStream;
import java.util.Map;

/**
 * HTTP client used by the request manager; each call returns the answer, or null when the
 * request could not be sent.
 */
public interface IHttpClient
{
    void setCredentials(String login, String password);

    void sendFirstBasicAuthentication(boolean bSend);

    void cancel();

    IHttpResponse doGet(String a_Url);

    IHttpResponse doGet(String a_Url, Map<String, String> a_Headers);

    IHttpResponse doPost(String a_Url, String a_Data);

    IHttpResponse doPost(String a_Url, Map<String, String> a_Headers, String a_Data);

    IHttpResponse doPost(String a_Url, Map<String, String> a_Headers, InputStream a_InputStream);

    IHttpResponse doPost(String a_Url, Map<String, String> a_Headers, InputStream a_InputStream, long a_DataLen, IoUtils.IStreamCopyListener a_ProgressNotifier);

    IHttpResponse doDelete(String a_Url);

    IHttpResponse doDelete(String a_Url, Map<String, String> a_Headers);

    IHttpResponse doPut(String a_Url, String a_Data);

    IHttpResponse doPut(String a_Url, Map<String, String> a_Headers, String a_Data);

    IHttpResponse doPut(String a_Url, Map<String, String> a_Headers, InputStream a_InputStream);

    IHttpResponse doPut(String a_Url, Map<String, String> a_Headers, InputStream a_InputStream, long a_DataLen, IoUtils.IStreamCopyListener a_ProgressNotifier);
}
