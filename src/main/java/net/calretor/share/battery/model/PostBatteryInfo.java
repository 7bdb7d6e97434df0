/*
 * Sends battery data to a fixed HTTP endpoint as a URL-encoded UTF-8 form POST. Both post
 * overloads first check connectivity and throw NetworkErrorException when the device is offline.
 * They return true only for a 200 status, and I/O failures propagate as IOException. One overload
 * sends a single record's fields, built with the user passed in. The other sends a list with one
 * parameter per record.
 */
package net.calretor.share.battery.model;

import android.accounts.NetworkErrorException;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.calretor.framework.util.DeviceUtil;
import net.calretor.share.battery.dao.BatteryInfoDao;
import net.calretor.share.battery.dao.UserDao;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * バッテリー情報をサーバーへ送信する
 */
public class PostBatteryInfo {
    private static final String URI_POST = "http://sample-dev.example/sbattery/rest/post.php";

    Context _context = null;

    public PostBatteryInfo(Context context) {
        _context = context;
    }

    public boolean post(BatteryInfoDao batteryInfo, UserDao user) throws NetworkErrorException, IOException {
        boolean result = false;

        DeviceUtil device = new DeviceUtil(_context);
        if (!device.isConnect()) {
            throw new NetworkErrorException();
        }

        DefaultHttpClient httpClient = null;

        try {
            httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(URI_POST);
            // The form fields come from the record's getNameValuePair, which is given the user.
            post.setEntity(new UrlEncodedFormEntity(batteryInfo.getNameValuePair(user), HTTP.UTF_8));

            HttpResponse response = httpClient.execute(post);
            int sc = response.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, returns false.
            if (sc != HttpStatus.SC_OK) {
                result = false;
            } else {
                result = true;
            }
        } finally {
            // Shuts down the client's connection manager whether or not the request succeeded.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }


    public boolean post(ArrayList<BatteryInfoDao> sendDatas, UserDao user) throws NetworkErrorException, IOException {
        boolean result = false;

        DeviceUtil device = new DeviceUtil(_context);
        if (!device.isConnect()) {
            throw new NetworkErrorException();
        }

        DefaultHttpClient httpClient = null;

        try {

            List<NameValuePair> postParams = new ArrayList<NameValuePair>();

            for (BatteryInfoDao batteryInfo : sendDatas) {
                // The current list size is passed as each record's index, so the records are
                // numbered 0, 1, 2 in send order.
                BasicNameValuePair params = batteryInfo.getNameValueMultiPair(_context, batteryInfo, user, postParams.size());
                postParams.add(params);
            }

            httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost(URI_POST);
            post.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));

            HttpResponse response = httpClient.execute(post);
            int sc = response.getStatusLine().getStatusCode();
            if (sc != HttpStatus.SC_OK) {
                result = false;
            } else {
                result = true;
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
}
