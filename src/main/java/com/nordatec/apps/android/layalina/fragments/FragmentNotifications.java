/*
 * Shows stored notifications in a list, rebuilds the list when the local broadcast
 * "notifications_post_msg" arrives while started, and when a row is tapped fetches the linked
 * event or article from the API and hands it to HomeActivity. initialize loads items from the
 * notifications store, builds a NotificationAdapter, stores it in Configuration and creates the
 * broadcast receiver that onStart registers and onStop unregisters. A tap starts an AsyncTask that
 * calls sendGetRequest and parses the JSON in the background, then on the main thread
 * displayNotificationData opens the item and refreshes the list.
 */
package com.nordatec.apps.android.layalina.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.awi.core.NotificationAdapter;
import com.awi.core.notifications;
import com.nordatec.apps.android.layalina.HomeActivity;
import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.base.BaseFragment;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentNotifications extends BaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener {

    ListView listView;
    /**
     * Store the list reads from, looks notifications up in and deletes them from.
     */
    notifications notificationsItems;
    ArrayList notificationsList;
    public NotificationAdapter notificationAdapter;
    LinearLayout emptyNotifications;
    LayoutInflater layoutInflater;
    /**
     * Created in initialize, which runs in onViewCreated before onStart registers it.
     */
    BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        layoutInflater = inflater;
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            initialize();
        } catch (Exception e) {}

    }

    private void initialize(){

        //set listview and its layout
        listView = (ListView)getView().findViewById(R.id.lvNotifications);
        emptyNotifications = (LinearLayout)getView().findViewById(R.id.llNotificationsEmpty);
        // Hidden by default and shown only when the store reports no items.
        emptyNotifications.setVisibility(View.GONE);

        //load notifications
        notificationsItems = new notifications();
        notificationsList =  notificationsItems.getAll(10);

        if(notificationsItems.getCount() <= 0)
            emptyNotifications.setVisibility(View.VISIBLE);

        //set notifications Adapter
        Log.e("Array",notificationsList.toString());
        notificationAdapter = new NotificationAdapter(Configuration.getAppContext(),notificationsList);
        // Configuration keeps the adapter; updateNotifications replaces the adapter and stores it
        // again, so Configuration holds the one the list shows.
        Configuration.setNotificationAdapter(notificationAdapter);
        listView.setAdapter(notificationAdapter);
        notificationAdapter.notifyDataSetChanged();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateNotifications();
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The adapter's item id, cast to int, is the notification's id in the store;
                    // its destination is the id to fetch, and a type of "event" picks the event
                    // endpoint while any other type picks articles.
                    Log.e("Notification Item", notificationsItems.getById((int)notificationAdapter.getItemId(position)).getDestination());
                    if(notificationsItems.getById((int)notificationAdapter.getItemId(position)).getType().equals("event"))
                        getEvent(String.valueOf(notificationsItems.getById((int)notificationAdapter.getItemId(position)).getDestination()));
                    else
                        getArticle(String.valueOf(notificationsItems.getById((int)notificationAdapter.getItemId(position)).getDestination()));
                    // The notification is deleted as soon as the fetch starts, not when it
                    // finishes; the list shows the removal after displayNotificationData refreshes
                    // it.
                    notificationsItems.deleteNotificationItem(notificationsItems.getById((int)notificationAdapter.getItemId(position)));
                } catch (Exception e) {
                    // Any failure in the lookup, fetch start or delete ends here as a short toast.
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.message_cant_load_more),Toast.LENGTH_SHORT);
                    toast.show();
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Reloads the items and builds a new adapter rather than changing the old one, sets the empty
     * view either way, then updates the action bar counter.
     */
    public void updateNotifications(){
        notificationsList =  notificationsItems.getAll(10);
        if(notificationsItems.getCount() <= 0)
            emptyNotifications.setVisibility(View.VISIBLE);
        else
            emptyNotifications.setVisibility(View.GONE);
        notificationAdapter = new NotificationAdapter(Configuration.getAppContext(),notificationsList);
        Configuration.setNotificationAdapter(notificationAdapter);
        listView.setAdapter(notificationAdapter);
        notificationAdapter.notifyDataSetChanged();
        HomeActivity.getLayalinaActionbar().updateNotificationsCounter();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so broadcasts reach the list only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, new IntentFilter("notifications_post_msg"));
    }


    private void getEvent(final String id) {


        Log.e("async", "will start on" + id);
        // The fetch runs in the background and onPostExecute runs on the main thread. A failed
        // request or parse delivers null to displayNotificationData.
        AsyncTask<String, Integer, LayalinaData> task =  new AsyncTask<String, Integer, LayalinaData>() {

            @Override
            protected LayalinaData doInBackground(String... params) {
                LayalinaData object = null;
                try {
                    // Requests apiHost + "events/" + id.
                    String url = Configuration.apiHost + "events/" + params[0];
                    String response = sendGetRequest(url);
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("code");
                    // Only a "code" field equal to the string "200" continues; otherwise the task
                    // returns null.
                    if (status == null || !status.equals("200")) return null;
                    // "docs" holds a JSON array, read from its string form; only its first element
                    // becomes the event.
                    json = new JSONArray(json.getString("docs")).getJSONObject(0);
                    object = new LayalinaData(Configuration.DATA_TYPE.event, json);
                } catch (Exception e) {
                    e.printStackTrace();
                    object = null;
                }
                return object;
            }

            @Override
            protected void onPostExecute(LayalinaData layalinaData) {
                displayNotificationData(layalinaData,"event");
            }
        };
        task.execute(id);
    }

    /**
     * Closes the notifications panel, then routes by type to the activity's event or article
     * handler with whatever the task returned, null included, and refreshes to show the deleted
     * item gone.
     */
    private void displayNotificationData(LayalinaData occasion,String type){
        try {
            HomeActivity.getLayalinaActionbar().closeNotifications();
            getFragmentManager().findFragmentByTag("home");
            HomeActivity activity = (HomeActivity) getActivity();

            if(type.equals("event"))
                activity.onEventSelected(occasion);
            else
                activity.onArticleSelected(occasion);

            updateNotifications();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getArticle(final String id) {

        Log.e("async", "will start on" + id);
        AsyncTask<String, Integer, LayalinaData> task =  new AsyncTask<String, Integer, LayalinaData>() {

            @Override
            protected LayalinaData doInBackground(String... params) {
                LayalinaData object = null;
                try {
                    // Same as the event fetch, but against the "articles/" endpoint and built as
                    // an article.
                    String url = Configuration.apiHost + "articles/" + params[0];
                    String response = sendGetRequest(url);
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("code");
                    if (status == null || !status.equals("200")) return null;
                    json = new JSONArray(json.getString("docs")).getJSONObject(0);
                    object = new LayalinaData(Configuration.DATA_TYPE.article, json);
                } catch (Exception e) {
                    e.printStackTrace();
                    object = null;
                }
                return object;
            }

            @Override
            protected void onPostExecute(LayalinaData layalinaData) {
                displayNotificationData(layalinaData,"article");
            }
        };
        task.execute(id);
    }

    /**
     * Sends a GET with a fixed User-Agent and a USER header holding the device id; returns the
     * body, or null if the request or the read fails.
     */
    private String sendGetRequest(String url) {
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        try {
            HttpGet request = new HttpGet(url);
            request.addHeader("User-Agent", "Layalina 1.0 LayalinaApi");
            request.addHeader("USER", getDeviceId());
            response = client.execute(request);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String line = ""; StringBuilder total = new StringBuilder();
            while ((line = reader.readLine()) != null)  total.append(line + "\n");
            reader.close();
            return total.toString();
        } catch (Exception e) {}
        finally {
            // Closes the response's connection, whether it was read to the end or not.
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    String deviceId = "";

    /**
     * Cached after the first non-empty value; an empty result or an exception leaves it empty, so
     * the next call asks Configuration again.
     */
    public String getDeviceId() {
        try {
            if(deviceId==null || deviceId.equals(""))
                deviceId = Configuration.getDeviceId();
        } catch (Exception e) {e.printStackTrace();}
        return deviceId;
    }

    @Override
    public void onClick(View view) {}

    /**
     * Row taps go to the anonymous listener set on the list in initialize, not to this method.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {}
}
