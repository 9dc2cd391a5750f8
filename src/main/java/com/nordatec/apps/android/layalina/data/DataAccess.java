/*
 * Acts as the app's single data layer: a lazily created singleton that sends GET and POST requests
 * under Configuration.apiHost, parses the JSON replies and turns their "docs" arrays into
 * LayalinaData objects. Home lists are cached in private files. The signed-in user, the terms text
 * and an event handed over for editing live in the prefOffline preferences, while events whose
 * photos still have to be uploaded live in prefEvents. Creating or editing an event packs the form
 * fields into one AES-encrypted Base64 "data" field; the first photo goes with createEvent, and
 * later photos go one at a time through AsyncPhotoUpload, which reports progress to an
 * OnAsyncUploadListener. Most methods catch every exception and return null, false or a partial
 * result, and the network calls block the thread that calls them.
 */
package com.nordatec.apps.android.layalina.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;
import com.nordatec.apps.android.layalina.data.objects.LayalinaUser;
import com.nordatec.apps.android.layalina.data.objects.NewEvent;
import com.nordatec.apps.android.layalina.data.objects.NewEventPhoto;
import com.nordatec.apps.android.layalina.data.upload.OnAsyncUploadListener;
import com.nordatec.apps.android.layalina.data.upload.UploadMultiPartEntity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All instance state is shared through the one object from getInstance, so the user fields,
 * preference editors and image options set up in initialize are seen by every caller.
 */
public class DataAccess {

    /**
     * Holds the one instance built by getInstance; initialize sets it back to null when setup
     * throws.
     */
    private static DataAccess dataAccess = null;
    /**
     * Static and shared by the display methods, which call initImageLoader again whenever this is
     * still null.
     */
    private static ImageLoader imageLoader = null;

    /**
     * AES key used to encrypt the post data sent to the backend
     */
    private static final String seed = "REPLACE_WITH_32_BYTE_AES_KEY_!!!";

    /**
     * Sixteen bytes, the AES block length that CBC needs for its initialization vector; every call
     * to getEncryptedPostData passes this same array unchanged.
     */
    public static final byte[] IV = new byte[16];

    /**
     * userId, user and loggedIn are always set together by saveLayalinaUser or
     * getSavedLayalinaUser and cleared together by removeSavedUser; user is later read for the
     * author name in getEvents, getUserEvents, createEvent, updateEventInfo and the photo upload,
     * and those throw and fail inside their catch blocks while it is null.
     */
    String userId = null;
    LayalinaUser user = null;

    boolean loggedIn = false;

    /**
     * Static and null until fetchCities gets a "200" reply, so getCities and getCitiesList try the
     * network again on each call until one fetch succeeds.
     */
    private static ArrayList<String> arrayCities;

    ArrayList<OnAsyncUploadListener> arrayUploadListener = null;

    /**
     * Keeps the upload that is running now; uploadPhoto cancels it before starting another, so
     * this field tracks at most one upload at a time.
     */
    AsyncPhotoUpload asyncUpload = null;

    /**
     * Stores one entry per created or edited event, keyed by event id, whose value is the NewEvent
     * JSON with each photo's upload status.
     */
    private SharedPreferences prefEvents;
    /**
     * Each editor is taken once in initialize and reused; every write below ends with commit, so
     * it is saved before the method returns.
     */
    private SharedPreferences.Editor prefEventsEditor;

    /**
     * Holds the saved user under Configuration.savedUser, the terms under Configuration.TAG_TERMS
     * and the event handed over for editing under "eventToEdit".
     */
    private SharedPreferences prefOffline;
    private SharedPreferences.Editor prefOfflineEditor;

    /**
     * optionsThumb shows the placeholder drawable while loading, for an empty URI and on failure;
     * optionsNormal shows no placeholder and delivers through the app handler from Configuration.
     */
    DisplayImageOptions optionsThumb;
    DisplayImageOptions optionsNormal;

    /**
     * An empty or null value means not fetched yet, and getDeviceId then asks Configuration again.
     */
    String deviceId = "";

    private final String TAG_ENCRYPTION = "ENCRYPTION";

    /**
     * Private so instances come only from getInstance; all setup happens in initialize.
     */
    private DataAccess() {
        initialize();
    }

    /**
     * The order of steps matters: both preference files must be open before getSavedLayalinaUser
     * reads prefOffline, and restoring the user last makes isLoggedIn correct from the first call.
     */
    void initialize() {
        try {
            prefEvents = Configuration.getAppContext().getSharedPreferences(Configuration.sharedPrefEvents, Context.MODE_PRIVATE);
            prefEventsEditor = prefEvents.edit();

            prefOffline = Configuration.getAppContext().getSharedPreferences(Configuration.sharedPrefOffline, Context.MODE_PRIVATE);
            prefOfflineEditor = prefOffline.edit();

            initImageLoader();

            // get saved user if any
            getSavedLayalinaUser();

        }catch (Exception ex){
            dataAccess = null;
        }

    }

    /**
     * Singleton method.
     * 
     * @return DataAccess Object
     */
    public static DataAccess getInstance() {
        // The first call builds the instance and runs initialize, which needs
        // Configuration.getAppContext to return a context already; later calls return the same
        // object.
        if (dataAccess == null) {
            dataAccess = new DataAccess();
        }
        return dataAccess;
    }

    /**
     * Asks Configuration only while the cached value is null or empty; if that call throws, the
     * empty string is returned and the next call tries again. The value goes out as the USER
     * header on GET requests and multipart uploads, but sendPostRequest does not add it.
     */
    public String getDeviceId(){
        try{
            if (deviceId == null || deviceId.equals("")){
                deviceId = Configuration.getDeviceId();
            }
        }catch (Exception ex){
        }
        return deviceId;
    }

    /**
     * Fetch the list of articles from the backend
     * 
     * @param limit
     *            : number of articles to return (pagination purpose)
     * @param start
     *            : index of starting article (pagination purpose)
     * @return ArrayList of articles
     */
    public ArrayList<LayalinaData> getArticles(int start, int limit) {
        // Stays null on any failure, including a null response (the JSONObject constructor throws)
        // or a code other than "200"; an empty "docs" array gives an empty list instead, which
        // lets getHomeArticles tell "no reply" apart from "no articles".
        ArrayList<LayalinaData> articles = null;
        String response;
        try {
            // For example start 20 and limit 10 give apiHost + "articles?start=20&limit=10".
            String url = Configuration.apiHost + "articles?start="+start+"&limit="+limit;
            response = sendGetRequest(url);
            JSONObject object = new JSONObject(response);
            if (object.getString("code").equals("200")) {
                // "docs" is read as a string and parsed again, which works both when the server
                // sends an array and when it sends a string holding array JSON.
                JSONArray array = new JSONArray(object.getString("docs"));
                articles = new ArrayList<LayalinaData>();

                for (int i = 0; i < array.length(); i++){
                    JSONObject articleJson = array.getJSONObject(i);

                    LayalinaData article = new LayalinaData(Configuration.DATA_TYPE.article, articleJson);

                    articles.add(article);
                }

            }
        } catch (Exception ex) {
        }
        return articles;
    }


    /**
     * Fetch the list of events from the backend
     * 
     * @param country
     *            : country filter (optional)
     * @param limit
     *            : number of events to return (pagination purpose)
     * @param start
     *            : index of starting event (pagination purpose)
     * @return map with the events array and the total count
     */
    public HashMap<String, Object> getEvents(int start, int limit, String country) {
    	
    	// The map always gets the "array" key, whose value is null on failure; "count" is added
    	// only when the reply has code "200" and a numFound field.
    	HashMap<String, Object> mapResults = new HashMap<String, Object>();
    	
        ArrayList<LayalinaData> events = null;
        String response;
        try {
            String url = Configuration.apiHost + "events?start="+start+"&limit="+limit;

            // The filter is left out when country is null or equals the localized "all" label;
            // URLEncoder turns a space in a name into "+".
            if (country != null && !country.equals(Configuration.getAppContext().getString(R.string.events_filter_all))){
                url = url.concat("&country=" + URLEncoder.encode(country, "UTF-8"));
            }
            response = sendGetRequest(url);
            JSONObject object = new JSONObject(response);
            if (object.getString("code").equals("200")) {

                if (object.has("numFound")){
                	// parseInt runs before the list is built, so a numFound that is not a number
                	// throws and the result has neither count nor events.
                	mapResults.put("count", Integer.parseInt(object.getString("numFound")));
                }
                
                events = new ArrayList<LayalinaData>();
                JSONArray array = new JSONArray(object.getString("docs"));
                for (int i = 0; i < array.length(); i++) {
                    LayalinaData event = new LayalinaData(Configuration.DATA_TYPE.event, array.getJSONObject(i));

                    // Marks events written by the signed-in user by comparing the author with the
                    // username; without a saved user no event is marked.
                    if (event.getAuthor() != null && user != null && event.getAuthor().equals(user.getUsername())){
                        event.setUserAuthor(true);
                    }
                    events.add(event);
                }
            }
        } catch (Exception ex) {
        }

        mapResults.put("array", events);
        return mapResults;
    }

    /**
     * Needs a saved user: with user null the username lookup throws, and the map holds only a null
     * "array".
     */
    public HashMap<String, Object> getUserEvents(int start, int limit) {

        HashMap<String, Object> mapResult = new HashMap<String, Object>();

        ArrayList<LayalinaData> events = null;
        String response;
        try {
            String username = URLEncoder.encode(user.getUsername(), "UTF-8");
            // The timestamp in "random" makes each URL unique, so a cached reply for the same page
            // is not reused after the user's events change.
            String url = Configuration.apiHost + "events/user/"+username+"?start="+start+"&limit="+limit + "&random=" + Configuration.getTimeStamp();
            response = sendGetRequest(url);
            JSONObject object = new JSONObject(response);
            if (object.getString("code").equals("200")) {
                events = new ArrayList<LayalinaData>();

                // A numFound of "0" skips the docs and gives an empty list with count 0; every
                // event is marked as authored by the user, since the query is per user.
                if (!object.getString("numFound").equals("0")) {
                    JSONArray array = new JSONArray(object.getString("docs"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject objectEvent = array.getJSONObject(i);
                        LayalinaData event = new LayalinaData(Configuration.DATA_TYPE.event, objectEvent);
                        event.setUserAuthor(true);
                        events.add(event);
                        Log.i("Event Id", "id="+event.getId());
                    }
                }

                // numFound is read with getString, so a reply missing it throws here, after the
                // list was built, and the catch leaves only that list in the map with no "count".
                mapResult.put("count", Integer.parseInt(object.getString("numFound")));

            }
        } catch (Exception ex) {
        }

        mapResult.put("array", events);
        return mapResult;
    }

    /**
     * Takes the first element of "docs"; an empty array throws and the method returns null.
     */
    public LayalinaData getEvent(String eventId) {
        LayalinaData event = null;
        String response;
        try {
            String url = Configuration.apiHost + "events/" + eventId;
            response = sendGetRequest(url);
            JSONObject object = new JSONObject(response);
            if (object.getString("code").equals("200")) {
                JSONArray arrayEvents = new JSONArray(object.getString("docs"));
                object = arrayEvents.getJSONObject(0);
                event = new LayalinaData(Configuration.DATA_TYPE.event, object);
            }
        } catch (Exception ex) {
        }
        return event;
    }

    /**
     * Same as getEvent, but the timestamp parameter forces a fresh reply, so edits the user just
     * made show up.
     */
    public LayalinaData getUserEvent(String eventId) {
        LayalinaData event = null;
        String response;
        try {
            String url = Configuration.apiHost + "events/" + eventId + "?random=" + Configuration.getTimeStamp();
            response = sendGetRequest(url);
            JSONObject object = new JSONObject(response);
            if (object.getString("code").equals("200")) {
                JSONArray arrayEvents = new JSONArray(object.getString("docs"));
                object = arrayEvents.getJSONObject(0);
                event = new LayalinaData(Configuration.DATA_TYPE.event, object);
            }
        } catch (Exception ex) {
        }
        return event;
    }

    /**
     * Loads the first count events with no country filter; when the network result is null it
     * falls back to the events file, and otherwise overwrites that file. For example, offline the
     * "array" entry is null, so the list from the last successful load is shown.
     */
    public ArrayList<LayalinaData> getHomeEvents(int count){
        ArrayList<LayalinaData> arrayEvents = null;

        arrayEvents = (ArrayList<LayalinaData>)(dataAccess.getEvents(0, count, null)).get("array");
        if (arrayEvents == null){
            // load stored data
            arrayEvents = getStoredHomeEvents();
        }else{
            storeHomeEvents(arrayEvents);
        }

        return arrayEvents;
    }

    /**
     * Same fallback as getHomeEvents, for articles, using the offlineArticles file.
     */
    public ArrayList<LayalinaData> getHomeArticles(int count){
        ArrayList<LayalinaData> arrayArticles = null;

        arrayArticles = dataAccess.getArticles(0, count);
        if (arrayArticles == null){
            // load stored data
            arrayArticles = getStoredHomeArticles();
        }else{
            storeHomeArticles(arrayArticles);
        }

        return arrayArticles;
    }

    /**
     * Sent as a form-encoded POST with keyword, start and limit; each result is built with a null
     * data type, unlike the article and event lists, and the list is null on any failure.
     */
    public ArrayList<LayalinaData> search(String keyword, int start, int limit) {
        ArrayList<LayalinaData> arrayData = null;
        String response;
        try {
            String url = Configuration.apiHost + "search";
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("keyword", keyword));
            pairs.add(new BasicNameValuePair("start", String.valueOf(start)));
            pairs.add(new BasicNameValuePair("limit", String.valueOf(limit)));
            response = sendPostRequest(url, pairs);
            JSONObject object = new JSONObject(response);
            if (object.getString("code").equals("200")) {
                JSONArray array = new JSONArray(object.getString("docs"));
                arrayData = new ArrayList<LayalinaData>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject dataJson = array.getJSONObject(i);
                    LayalinaData data = new LayalinaData(null, dataJson);
                    arrayData.add(data);
                }

            }
        } catch (Exception ex) {
        }
        return arrayData;
    }

    public boolean isLoggedIn(){
        return loggedIn;
    }

    /**
     * Ignores a null user or one with an empty cn, so the current login stays as it is. Otherwise
     * it saves the user's JSON under Configuration.savedUser, which getSavedLayalinaUser reads
     * back on the next start.
     */
    public void saveLayalinaUser(LayalinaUser user){
        try {
            if(user != null && user.getCn() != null && !user.getCn().isEmpty()) {
                this.user = user;

                // --- save user info
                userId = user.getCn();

                loggedIn = true;

                // save user object to preferences
                JSONObject json = user.getJson();
                String userStr = json.toString();

                prefOfflineEditor.putString(Configuration.savedUser, userStr);
                prefOfflineEditor.commit();
            }
        }catch (Exception ex){

        }
    }

    /**
     * user is cleared first, so a missing or unreadable saved entry returns null; userId and
     * loggedIn are only set here, never cleared.
     */
    public LayalinaUser getSavedLayalinaUser(){
        user = null;
        try{
            String userStr = prefOffline.getString(Configuration.savedUser, null);
            if (userStr != null){
                JSONObject json = new JSONObject(userStr);

                user = new LayalinaUser(json);

                userId = user.getCn();

                if (userId != null && !userId.isEmpty()){
                    loggedIn = true;
                }
            }
        }catch (Exception ex){

        }
        return user;
    }

    /**
     * Clears memory and the saved entry together, so a later getSavedLayalinaUser finds nothing.
     */
    public void removeSavedUser(){
        try {
            user = null;
            userId = null;
            loggedIn = false;

            prefOfflineEditor.remove(Configuration.savedUser);
            prefOfflineEditor.commit();

        }catch (Exception ex){
        }
    }

    /**
     * A report is type "2" with the photo's URL only when isPhoto is true and photoUrl is not
     * null; otherwise it is type "1" for the whole event. The toast and the true result both need
     * a "200" code.
     */
    public boolean report(String eventId, boolean isPhoto, String photoUrl){
        boolean res = false;
        String response = null;
        try{
            String url = Configuration.apiHost + "abuse";
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("event_id", eventId));

            if(isPhoto && photoUrl != null){
                pairs.add(new BasicNameValuePair("req_type", "2"));
                pairs.add(new BasicNameValuePair("file_url", photoUrl));
            }else{
                pairs.add(new BasicNameValuePair("req_type", "1"));
            }

            response = sendPostRequest(url, pairs);

            if (response != null){
                JSONObject object = new JSONObject(response);
                if (object.getString("code").equals("200")){
                    res = true;
                    if (isPhoto){
                        Configuration.displayToast(R.string.message_report_photo_success, Toast.LENGTH_SHORT);
                    }else{
                        Configuration.displayToast(R.string.message_report_event_success, Toast.LENGTH_SHORT);
                    }
                }
            }
        }catch (Exception ex){
        }
        return res;
    }

    /**
     * fetchTerms passes a String variable, so the compiler picks the String overload there.
     */
    public interface TermsListener {
        public void onTermsReceived(Spanned terms);
        public void onTermsReceived(String termsStr);
    }

    /**
     * Returns the cached terms at once (null before any successful fetch) and refreshes them on a
     * new thread; the listener is called on that thread, so a UI update has to be posted to the
     * main thread.
     */
    public String getTerms(final TermsListener listener){
        String terms = getStoredTerms();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchTerms(listener);
            }
        });
        t.start();
        return terms;
    }

    /**
     * Expects a JSON array whose first element is HTML and turns it into plain trimmed text; the
     * listener is called in every case, with null when the request or parsing failed.
     */
    public void fetchTerms(TermsListener listener){
        String response;
        String terms = null;
        try{
            String url = Configuration.apiHost + "page/3031";
            response = sendGetRequest(url);

            String temp = new JSONArray(response).getString(0);

            terms = Html.fromHtml(temp).toString().trim();

            if (terms != null) {
                storeTerms(terms);
            }

        }catch (Exception ex){
        }
        if (listener != null) {
            listener.onTermsReceived(terms);
        }
    }

    private String getStoredTerms(){
        String terms = null;
        try{
            terms = prefOffline.getString(Configuration.TAG_TERMS, null);
        }catch (Exception ex){

        }
        return terms;
    }

    /**
     * Skips null or empty text, so a blank reply never replaces terms that are already saved.
     */
    private void storeTerms(String terms){
        try {
            if (terms != null && terms.length() != 0){
                prefOfflineEditor.putString(Configuration.TAG_TERMS, terms);
                prefOfflineEditor.commit();
            }
        }catch (Exception ex){

        }
    }

    /**
     * Writes one JSON object per line, the format getStoredHomeArticles reads back line by line,
     * so each getJSONString result must hold no newline. MODE_PRIVATE replaces the file each time.
     */
    private void storeHomeArticles(ArrayList<LayalinaData> arrayArticles){
        try{

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < arrayArticles.size(); i++){
                builder.append(arrayArticles.get(i).getJSONString());
                builder.append("\n");
            }

            FileOutputStream fos = Configuration.getAppContext().openFileOutput(Configuration.offlineArticles, Context.MODE_PRIVATE);
            fos.write(builder.toString().getBytes());
            fos.close();

        }catch (Exception ex){
        }
    }

    /**
     * Same line-per-object format as storeHomeArticles, written to the offlineEvents file.
     */
    private void storeHomeEvents(ArrayList<LayalinaData> arrayEvents){
        try{

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < arrayEvents.size(); i++){
                builder.append(arrayEvents.get(i).getJSONString());
                builder.append("\n");
            }

            FileOutputStream fos = Configuration.getAppContext().openFileOutput(Configuration.offlineEvents, Context.MODE_PRIVATE);
            fos.write(builder.toString().getBytes());
            fos.close();

        }catch (Exception ex){
        }
    }

    /**
     * Returns null when the file does not exist yet; the list is created before the loop, so a bad
     * line stops reading and returns the events parsed up to that line.
     */
    private ArrayList<LayalinaData> getStoredHomeEvents(){
        ArrayList<LayalinaData> arrayEvents = null;
        try{
            FileInputStream fis = Configuration.getAppContext().openFileInput(Configuration.offlineEvents);
            arrayEvents = new ArrayList<LayalinaData>();

            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            LayalinaData object;
            JSONObject jObject;
            String line;
            while ((line = reader.readLine()) != null){
                jObject = new JSONObject(line);
                object = new LayalinaData(null, jObject);

                arrayEvents.add(object);
            }

            reader.close();
            fis.close();

        }catch (Exception ex){
        }

        return arrayEvents;
    }

    /**
     * Same as getStoredHomeEvents for the articles file: null when there is no file, a partial
     * list when a line fails to parse.
     */
    private ArrayList<LayalinaData> getStoredHomeArticles(){
        ArrayList<LayalinaData> arrayArticles = null;
        try{
            FileInputStream fis = Configuration.getAppContext().openFileInput(Configuration.offlineArticles);
            arrayArticles = new ArrayList<LayalinaData>();

            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            LayalinaData object;
            JSONObject jObject;
            String line;
            while ((line = reader.readLine()) != null){
                jObject = new JSONObject(line);
                object = new LayalinaData(null, jObject);

                arrayArticles.add(object);
            }

            reader.close();
            fis.close();

        }catch (Exception ex){
        }

        return arrayArticles;
    }

    /**
     * Replaces arrayCities only on a "200" reply; a failed call keeps the earlier list, or null if
     * none was ever loaded.
     */
    public void fetchCities() {
        String response;
        try {
            String url = Configuration.apiHost + "cities";
            response = sendGetRequest(url);
            JSONObject object = new JSONObject(response);
            if (object.getString("code").equals("200")) {
                JSONArray array = new JSONArray(object.getString("docs"));
                arrayCities = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    String city = array.getString(i);
                    arrayCities.add(city);
                }

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Can still return null when the fetch fails.
     */
    public ArrayList<String> getCities() {
        if (arrayCities == null) {
            fetchCities();
        }
        return arrayCities;
    }

    /**
     * Starts as an empty array, so when cities are not available the size call throws, the catch
     * keeps it, and callers get zero cities instead of null.
     */
    public String[] getCitiesList(){
        String[] cities = new String[0];
        if (arrayCities == null) {
            fetchCities();
        }
        try{
            cities = new String[arrayCities.size()];
            cities = arrayCities.toArray(cities);
        }catch (Exception ex){}
        return cities;
    }

    /**
     * Creates the event on the server with its fields and the first photo only, then saves the
     * other photos as pending for later uploads. Returns the server's "eventid", or null on any
     * failure.
     */
    public String createEvent(String title, String date, String place, String city, String information, ArrayList<String> arrayPhotos, HashMap<String, ArrayList<String>> mapPhotosTags) {
        String eventId = null;
        try {
            // arrayPhotos must not be empty: get(0) throws on an empty list and the method returns
            // null.
            String firstPhotoPath  = arrayPhotos.get(0);

            // --- create photo tags
            String strTags = null;

            Log.i("NEW EVENT", "JsonTags created emty");

            // Only the first photo's tags go with this request, joined by ", "; for example
            // ["beach", "night"] becomes "beach, night".
            if(mapPhotosTags.containsKey(firstPhotoPath)) {
                Log.i("NEW EVENT", "mapPhotosTags contains " + firstPhotoPath);
                ArrayList<String> tags = mapPhotosTags.get(firstPhotoPath);

                if (tags != null && !tags.isEmpty()) {
                    Log.i("NEW EVENT", "tags is not empty");
                    for (int i = 0; i < tags.size(); i++) {
                        if (strTags == null) {
                            strTags = tags.get(i);
                        } else {
                            strTags = strTags + ", " + tags.get(i);
                        }
                    }
                }
            }
            // ---

            File tempFile = new File(firstPhotoPath);
            InputStream in;
            int maxBufferSize = (int) Configuration.MAX_PHONE_PHOTO_SIZE;
            // Files of at least MAX_PHOTO_SIZE bytes are decoded and compressed again as JPEG at
            // quality 80; smaller files are sent as they are. A file that cannot be decoded throws
            // at compress and makes the method return null.
            if(tempFile.length() >= Configuration.MAX_PHOTO_SIZE) {
                Bitmap bmp = BitmapFactory.decodeFile(firstPhotoPath);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                in = new ByteArrayInputStream(bos.toByteArray());

                if (bmp != null){
                    bmp.recycle();
                }
            }else{
                in = new FileInputStream(tempFile);
            }

            // The stream's available count is used as its length and capped at
            // MAX_PHONE_PHOTO_SIZE, so a body longer than that cap is cut to its first
            // maxBufferSize bytes.
            int bytesAvailable = in.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] data = new byte[bufferSize];
            in.read(data, 0, bufferSize);
            ByteArrayBody bab = new ByteArrayBody(data, tempFile.getName());
            in.close();

            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("event_title", title));
            pairs.add(new BasicNameValuePair("event_description", information));
            pairs.add(new BasicNameValuePair("event_date", date));
            pairs.add(new BasicNameValuePair("event_place", place));
            pairs.add(new BasicNameValuePair("event_city", city));
            pairs.add(new BasicNameValuePair("event_author", user.getUsername()));


            // The fields are never sent in plain text: they are encrypted into the "data" part and
            // the list is then cleared, so the request carries only "files[]" and "data".
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("files[]", bab);
            if (strTags != null) {
                pairs.add(new BasicNameValuePair("img_tags", strTags));
                Log.i("NEW EVENT", "jsonTagsStr: " + strTags);
            }

            // get the list of pairs as an encrypted json string
            String postData = getEncryptedPostData(pairs);

            // clear pairs and send the json string instead
            pairs.clear();

            reqEntity.addPart("data", new StringBody(postData, Charset.forName("UTF-8")));

            // send the request
            HttpClient httpClient = new DefaultHttpClient();
            String url = Configuration.apiHost + "addEvent";
            HttpPost postRequest = new HttpPost(url);
            postRequest.addHeader("User-Agent", "EventsApp 1.0 EventsAppApi");
            postRequest.addHeader("USER", getDeviceId());
            postRequest.setEntity(reqEntity);

            HttpResponse response = httpClient.execute(postRequest);
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String sResponse;
            StringBuilder s = new StringBuilder();
            while ((sResponse = reader.readLine()) != null) {
                s = s.append(sResponse + "\n");
            }
            reader.close();
            String resStr = s.toString().trim();
            if (resStr != null) {
                Log.i("NEW EVENT", "response: " + resStr);
            }else{
                Log.i("NEW EVENT", "response: null");
            }
            // The reply must be JSON holding "eventid"; without it getString throws and the method
            // returns null.
            JSONObject object = new JSONObject(resStr);
            eventId = object.getString("eventid");

            // Only events with more than one photo are saved; the first photo is marked UPLOADED
            // and the rest PENDING.
            if (eventId != null && arrayPhotos.size() > 1) {
                // store the event in shared prefrences
                    /* event_id, title, first_photo_path, array_photos_path, map_photos_tags */
                storeNewEvent(eventId, title, firstPhotoPath, arrayPhotos, mapPhotosTags);
            }

        } catch (Exception ex) {
            if (ex != null) {
                Log.i("NEW EVENT", "error: " + ex.getMessage());
            }
        }
        return eventId;
    }

    /**
     * Sends only the fields that are non-empty, plus the author, all inside one encrypted "data"
     * form field. It counts as success only when the server echoes the same "eventid"; the event
     * is then saved with every photo pending, since no uploaded photo is passed.
     */
    public boolean updateEventInfo(String eventId, String title, String info, String date, String city, String place, ArrayList<String> arrayPhotos, HashMap<String, ArrayList<String>> mapPhotosTags){
        boolean res = false;
        String response;
        try{
            String url = Configuration.apiHost + "editEvent/" + eventId;
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                if (title != null && !title.isEmpty()) {
                    pairs.add(new BasicNameValuePair("event_title", title));
                }
                if (date != null && !date.isEmpty()) {
                    pairs.add(new BasicNameValuePair("event_date", date));
                }
                if (place != null && !place.isEmpty()) {
                    pairs.add(new BasicNameValuePair("event_place", place));
                }
                if (city != null && !city.isEmpty()) {
                    pairs.add(new BasicNameValuePair("event_city", city));
                }
                if (info != null && !info.isEmpty()) {
                    pairs.add(new BasicNameValuePair("event_description", info));
                }
                pairs.add(new BasicNameValuePair("event_author", user.getUsername()));

                // get the list of pairs as an encrypted json string
                String postData = getEncryptedPostData(pairs);

                // clear pairs and send the json string instead
                pairs.clear();

                pairs.add(new BasicNameValuePair("data", postData));

            response = sendPostRequest(url, pairs);

            if (response != null){
                JSONObject object = new JSONObject(response);
                if (object != null && object.has("eventid")){
                    String receivedId = object.getString("eventid");
                    if (receivedId.equals(eventId)){
                        res = true;
                        // save event in preferences
                        storeNewEvent(eventId, title, null, arrayPhotos, mapPhotosTags);
                    }
                }
            }

        }catch (Exception ex){

        }

        return res;
    }

    /**
     * Creates a NewEventPhoto for each path, looks up its tags by path and marks UPLOADED only the
     * path equal to uploadedPhoto. For example paths a, b and c with uploadedPhoto a give a
     * UPLOADED and b, c PENDING.
     */
    void storeNewEvent(String eventId, String eventName, String uploadedPhoto, ArrayList<String> arrayPhotos, HashMap<String, ArrayList<String>> mapPhotosTags){
        try{
            ArrayList<NewEventPhoto> photos = new ArrayList<NewEventPhoto>();
            for (int i = 0; i < arrayPhotos.size(); i++){
                String photoPath = arrayPhotos.get(i);
                ArrayList<String> tags = null;
                if (mapPhotosTags != null && mapPhotosTags.containsKey(photoPath)){
                    tags = mapPhotosTags.get(photoPath);
                }

                Configuration.UPLOAD_STATUS uploadStatus = Configuration.UPLOAD_STATUS.PENDING;
                if (uploadedPhoto != null && uploadedPhoto.equals(photoPath)){
                    uploadStatus = Configuration.UPLOAD_STATUS.UPLOADED;
                }

                NewEventPhoto photo = new NewEventPhoto(eventId, photoPath, tags, uploadStatus);
                photos.add(photo);
            }

            NewEvent newEvent = new NewEvent(eventName, eventId, photos);

            storeNewEvent(newEvent);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The key is the NewEvent's id, so saving an event with the same id replaces its earlier
     * entry.
     */
    public void storeNewEvent(NewEvent newEvent){
        try {
            String json = newEvent.getJsonString();

            prefEventsEditor.putString(newEvent.getId(), json);
            prefEventsEditor.commit();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void storeNewEvents(ArrayList<NewEvent> events){
        for (int i = 0; i < events.size(); i++){

            storeNewEvent(events.get(i));
        }
    }

    /**
     * Deletes every entry in prefEvents, including events whose photos are still pending.
     */
    public void removeAllStoredEvents(){
        prefEventsEditor.clear();
        prefEventsEditor.commit();
    }
	
	/**
	 * Returns null when no entry exists for the id or its JSON cannot be parsed.
	 */
	public NewEvent getStoredEvent(String eventId){
		NewEvent event = null;
		try{
			String json = prefEvents.getString(eventId, null);
			if (json != null){
                JSONObject object = new JSONObject(json);
                event = new NewEvent(object);
			}
		}catch (Exception ex){
            ex.printStackTrace();
		}
		return event;
	}
	
	/**
	 * Each key is read back as JSON; one unreadable entry ends the loop and the events parsed so
	 * far are returned. The order follows the map from getAll, which is not sorted.
	 */
	public ArrayList<NewEvent> getStoredEvents(){
        ArrayList<NewEvent> events = null;
		try{
			Map<String, ?> keys = prefEvents.getAll();

			NewEvent event;
			String id, json;
			events = new ArrayList<NewEvent>();
			for (Map.Entry<String, ?> entry : keys.entrySet()){
				id = entry.getKey();
				json = prefEvents.getString(id, "");

				event = new NewEvent(new JSONObject(json));

				events.add(event);
			}

			return events;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return events;
	}

    /**
     * Keeps one event in the "eventToEdit" slot so another screen can take it over; a new call
     * replaces the one stored before.
     */
    public void storeEditEventObject(LayalinaData eventToEdit){
        try{
            String json = eventToEdit.getJSONString();

            prefOfflineEditor.putString("eventToEdit", json);
            prefOfflineEditor.commit();
        }catch (Exception ex){

        }
    }

    /**
     * A successful read also removes the slot, so the hand-over works once and a second call
     * returns null.
     */
    public LayalinaData getStoredEditEventObject(){
        LayalinaData event = null;
        try{
            String jsonStr = prefOffline.getString("eventToEdit", null);
            if (jsonStr != null){
                JSONObject object = new JSONObject(jsonStr);
                event = new LayalinaData(Configuration.DATA_TYPE.event, object);
            }

            prefOfflineEditor.remove("eventToEdit");
            prefOfflineEditor.commit();

        }catch (Exception ex){

        }
        return event;
    }

	/**
	 * Cancels any running upload first, so only one upload runs through this field; the argument
	 * order eventId, photoPath, tags must match the casts in doInBackground.
	 */
	public void uploadPhoto(String eventId, String photoPath, ArrayList<String> tags, OnAsyncUploadListener asyncUploadListener){
		if (asyncUpload != null && ! asyncUpload.isCancelled()){
			asyncUpload.cancel(true);	
		}
		
		asyncUpload = new AsyncPhotoUpload(asyncUploadListener);
		asyncUpload.execute(eventId, photoPath, tags);
	}
	
	/**
	 * Sets the field back to null so a later uploadPhoto does not cancel the same task again.
	 */
	public void cancelUpload(){
		try{
			if (asyncUpload != null){
				asyncUpload.cancel(true);
				asyncUpload = null;
			}
		}catch (Exception ex){
		}
	}

    /**
     * The cache goes in an "EventsApp" folder inside the external cache directory, or the internal
     * one when external storage is missing.
     */
    void initImageLoader(){
        File cacheDir = Configuration.getAppContext().getExternalCacheDir();
        if (cacheDir == null){
            cacheDir = Configuration.getAppContext().getCacheDir();
        }
        File thisCacheDir = new File(cacheDir.getPath(), "EventsApp");

        // A plain file with the folder's name is deleted before mkdir, so the disk cache always
        // gets a real directory.
        if (!thisCacheDir.isDirectory() || thisCacheDir.isFile()){
            thisCacheDir.delete();
            thisCacheDir.mkdir();
        }

        try {
            // A ".nomedia" file keeps the Android media scanner from listing the cached images in
            // the gallery.
            File file = new File(thisCacheDir,".nomedia");
            file.createNewFile();
        } catch (IOException e) {
        }
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(Configuration.getAppContext());

        builder.denyCacheImageMultipleSizesInMemory();

        // For example a 64 MB heap limit gives 6,710,886 bytes for the memory cache; only one size
        // of each image is kept in memory.
        int limit = (int) (Runtime.getRuntime().maxMemory() / 10); // 1/10th of allocated memory

        builder.memoryCache(new UsingFreqLimitedMemoryCache(limit));

        builder.discCache(new UnlimitedDiscCache(thisCacheDir));

        try{
            L.disableLogging();
        }catch (Exception ex){}

        ImageLoaderConfiguration config = builder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // --- Options for the imageLoader - Thumbnail size
        optionsThumb = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo_placeholder)
                .showImageForEmptyUri(R.drawable.photo_placeholder)
                .showImageOnFail(R.drawable.photo_placeholder)
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // --- Options for the imageLoader - Normal size
        optionsNormal = new DisplayImageOptions.Builder()
                .handler(Configuration.getAppHandler())
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * The preset parameter is added with "&", so photoUrl must already have a query string.
     * PREVIEW and BIG use the same preset and optionsNormal, thumbnails use optionsThumb, and any
     * other size shows nothing.
     */
    public void displayPhoto(String photoUrl, Configuration.PHOTO_SIZE size, ImageView iv){
        if (imageLoader == null){
           initImageLoader();
        }
        switch (size) {
        case THUMBNAIL:
            imageLoader.displayImage(photoUrl + "&preset=mobile-api-thumbnail_v2", iv, optionsThumb);
            break;
        case PREVIEW:
            imageLoader.displayImage(photoUrl + "&preset=v3.0_520XDYN_WW", iv, optionsNormal);
            break;
        case BIG:
            imageLoader.displayImage(photoUrl + "&preset=v3.0_520XDYN_WW", iv, optionsNormal);
            break;
        default:
            break;
        }
    }

    /**
     * Uses the URL unchanged with the thumbnail options, including their placeholder.
     */
    public void displayPhoto(String photoUrl, ImageView iv){
        if (imageLoader == null){
           initImageLoader();
        }
        imageLoader.displayImage(photoUrl, iv, optionsThumb);
    }
    
    /**
     * Uses the URL unchanged with optionsNormal, which has no placeholder.
     */
    public void displayPhotoOriginal(String photoUrl, ImageView iv){
        if (imageLoader == null){
           initImageLoader();
        }
        imageLoader.displayImage(photoUrl, iv, optionsNormal);
    }

    /**
     * Reads the "main_image" key without checking a "code" field; returns null on failure.
     */
    public String getHomeImageUrl(){
        String imageUrl= null;
        String response;
        try{
            String url = Configuration.apiHost + "main_image";
            response = sendGetRequest(url);
            JSONObject jsonResponse = new JSONObject(response);
            imageUrl = jsonResponse.getString("main_image");
        }catch (Exception ex){

        }
        return imageUrl;
    }

    public interface OnGalleryPhotosListener {
        public void onGalleryPhotosReceived(ArrayList<String> arrayPhotos);
        public void onError(String msg);
    }

    /**
     * Queries MediaStore for external images, newest first by DATE_TAKEN, and calls the listener
     * on the calling thread. Any exception, such as a null cursor, goes to onError, and the cursor
     * is always closed.
     */
    public void requestGalleryPhotos(final OnGalleryPhotosListener listener){
        Cursor cursor = null;
        try {
            ContentResolver cr = Configuration.getAppContext().getContentResolver();
            Uri dirStorage = Uri.fromFile(Environment.getExternalStorageDirectory());
            cr.notifyChange(dirStorage, null);

            String[] projection = { Media.DATA, Media.SIZE};

            cursor = cr.query(Media.EXTERNAL_CONTENT_URI, projection, null, null, Media.DATE_TAKEN + " DESC");
            cursor.moveToFirst();

            int count = cursor.getCount();

            int index_data = cursor.getColumnIndex(Media.DATA);
            int index_size = cursor.getColumnIndex(Media.SIZE);

            String imagePath;
            long size;
            ArrayList<String> arrayPhotos = new ArrayList<String>(count);
            // Guarded by count because there is no row to read on an empty cursor.
            if (count > 0) do {
                imagePath = cursor.getString(index_data);
                size = cursor.getLong(index_size);
                // allow only jpg/png photos below the maximum size to be shown
                if (size < Configuration.MAX_PHONE_PHOTO_SIZE && imagePath != null && (imagePath.endsWith("jpg") || imagePath.endsWith("png"))) {
                    arrayPhotos.add(imagePath);
                }
            } while (cursor.moveToNext());

            listener.onGalleryPhotosReceived(arrayPhotos);

        } catch (Exception ex) {
            listener.onError(ex.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Returns the input URL when the request fails or the status is not 200; otherwise it returns
     * the first line of the reply, which is null for an empty body.
     */
    public String getShortenedUrl(String url) {

        String shortUrl = url;
        try {
            HttpClient client = new DefaultHttpClient();

            String urlTemplate = "http://tinyurl.com/api-create.php?url=%s";
            // Encoding the URL keeps its own "?" and "&" inside the single url parameter.
            String uri = String.format(urlTemplate,  URLEncoder.encode(url, "UTF-8"));

            HttpGet request = new HttpGet(uri);
            HttpResponse response = client.execute(request);

            InputStream in = response.getEntity().getContent();
            StatusLine statusLine = response.getStatusLine();

            int statusCode = statusLine.getStatusCode();

            if(statusCode == HttpStatus.SC_OK){
                String enc = "utf-8";
                Reader reader = new InputStreamReader(in, enc);
                BufferedReader bufferedReader = new BufferedReader(reader);
                shortUrl = bufferedReader.readLine();
            }
            in.close();

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return shortUrl;
    }


    //----------- REQUESTS -----------

    private String sendGetRequest(String url){
        // Uses a new client for each call and returns null when the request or the read fails. The
        // status code is not checked, so error bodies come back as text and callers depend on
        // their "code" field; unlike POST, the text keeps its trailing newline.
        HttpClient client = new DefaultHttpClient();
        HttpGet request;
        HttpResponse response;
        String result = null;
        try {
            request = new HttpGet(url);
            request.addHeader("User-Agent", "EventsApp 1.0 EventsAppApi");

            request.addHeader("USER", getDeviceId());

            response = client.execute(request);
        } catch (Exception ex) {
        	
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String sResponse;
            StringBuilder s = new StringBuilder();
            while ((sResponse = reader.readLine()) != null) {
                s = s.append(sResponse + "\n");
            }
            reader.close();
            result = s.toString();
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * Sends the pairs form-encoded as UTF-8 with no User-Agent or USER header; the reply text is
     * trimmed, and null means failure.
     */
    private String sendPostRequest(String url, List<NameValuePair> pairs){
        HttpClient client = new DefaultHttpClient();
        HttpPost post;
        HttpResponse response;
        String result = null;
        try {
            post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

            response = client.execute(post);
        } catch (Exception ex) {
        	ex.printStackTrace();
            return null;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            String sResponse;
            StringBuilder s = new StringBuilder();
            while ((sResponse = reader.readLine()) != null) {
                s = s.append(sResponse + "\n");
            }
            reader.close();
            result = s.toString().trim();
        } catch (Exception ex) {
            result = null;
        }
        return result;
    }

    /**
     * Builds a JSON object from the pairs, where a repeated name keeps its last value, and
     * encrypts it with AES/CBC/PKCS5Padding. Padding rounds up to whole 16-byte blocks, so 40
     * bytes of JSON give 48 bytes of ciphertext and 64 Base64 characters, and exactly 32 bytes
     * also give 48. Base64.DEFAULT adds line breaks. Returns null on failure.
     */
    private String getEncryptedPostData(List<NameValuePair> pairs){
        String dataStr = null;
        try{
            JSONObject jsonData = new JSONObject();
            for (NameValuePair pair : pairs) {
                jsonData.put(pair.getName(), pair.getValue());
            }
            String jsonStr = jsonData.toString();
            Log.i(TAG_ENCRYPTION, "json: " + jsonStr);

            byte[] rawKey = seed.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            IvParameterSpec iv = new IvParameterSpec(IV);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            String base64 = Base64.encodeToString(cipher.doFinal(jsonStr.getBytes()), Base64.DEFAULT);
            Log.i(TAG_ENCRYPTION, "base64: " + base64);
            byte[] data = base64.getBytes("UTF-8");
            dataStr = new String(data);
            Log.i(TAG_ENCRYPTION, "utf8: " + dataStr);

        }catch (Exception ex){
            Log.i(TAG_ENCRYPTION, "error: " + ex.getMessage());
        }
        return dataStr;
    }
    

    /**
     * Uploads one extra photo to an existing event through editEvent with progress reports. Every
     * listener call in doInBackground runs on the worker thread; only onCancelled runs on the main
     * thread.
     */
    class AsyncPhotoUpload extends AsyncTask<Object, Integer, Boolean>{
        
    	String photoPath = "";
    	String eventId 	 = "";
    	ArrayList<String> tags = null;
        ByteArrayBody bab;
        InputStream in;
        Bitmap bmp;
        OnAsyncUploadListener asyncUploadListener;
        
        public AsyncPhotoUpload(OnAsyncUploadListener asyncUploadListener){
            this.asyncUploadListener = asyncUploadListener;
        }
        
        @Override
        protected Boolean doInBackground(Object... params) {
        	
        	boolean res = false;
            String response;
            // execute must pass the event id, the photo path and the tag list in this order, or
            // these casts throw before the try block.
            eventId = (String) params[0];
            photoPath = (String) params[1];
            tags = (ArrayList<String>) params[2];

            Log.i("NEW EVENT", "AsyncPhotoUpload called, photo="+photoPath);
            try{
                String strTags = null;

                Log.i("NEW EVENT", "JsonTags created emty");

                if (tags != null && !tags.isEmpty()) {
                    Log.i("NEW EVENT", "tags is not empty");
                    for (int i = 0; i < tags.size(); i++) {
                        if (strTags == null) {
                            strTags = tags.get(i);
                        } else {
                            strTags = strTags + ", " + tags.get(i);
                        }
                    }
                }
        		File tempFile = new File(photoPath);
                // A file that no longer exists is reported through onPhotoUploadRemoved rather
                // than as an error, and the result is false.
                if(!tempFile.exists()) {
                    asyncUploadListener.onPhotoUploadRemoved(eventId, photoPath);
                    return res;
                }

        		int maxBufferSize = (int) Configuration.MAX_PHONE_PHOTO_SIZE;
                // Uses the same compression rule and size cap as createEvent.
                if(tempFile.length() >= Configuration.MAX_PHOTO_SIZE) {
                    bmp = BitmapFactory.decodeFile(photoPath);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    in = new ByteArrayInputStream(bos.toByteArray());
				    
				    if (bmp!=null){
				    	bmp.recycle();
                        bmp = null;
				    }
                }else{
                    in = new FileInputStream(tempFile);
                }
                int bytesAvailable = in.available();
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] data = new byte[bufferSize];
                in.read(data, 0, bufferSize);
                bab = new ByteArrayBody(data, tempFile.getName());
                in.close();
                in = null;

                // Passes the byte count from UploadMultiPartEntity to the listener; exceptions
                // from the listener are swallowed so they cannot stop the upload.
                UploadMultiPartEntity.ProgressListener progressListener = new UploadMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(int value) {
                        try{
                            asyncUploadListener.onPhotoUploadProgress(eventId, photoPath, value);
                        }catch (Exception ex){
                        }
                    }
                };

                // Only the author and the tags go in the encrypted data; the event's other fields
                // are not sent again.
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("event_author", user.getUsername()));

                if (strTags != null) {
                    pairs.add(new BasicNameValuePair("img_tags", strTags));
                    Log.i("NEW EVENT", "jsonTagsStr: " + strTags);
                }

                // get the list of pairs as an encrypted json string
                String postData = getEncryptedPostData(pairs);

                // clear pairs and send the json string instead
                pairs.clear();

                UploadMultiPartEntity reqEntity = new UploadMultiPartEntity(progressListener);
                reqEntity.addPart("files[]", bab);
                reqEntity.addPart("data", new StringBody(postData, Charset.forName("UTF-8")));

                HttpClient httpClient = new DefaultHttpClient();
                String url = Configuration.apiHost + "editEvent/" + eventId;
                HttpPost postRequest = new HttpPost(url);
                postRequest.addHeader("User-Agent", "EventsApp 1.0 EventsAppApi");
                postRequest.addHeader("USER", getDeviceId());
                postRequest.setEntity(reqEntity);

				HttpResponse httpResponse = httpClient.execute(postRequest);
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
                String sResponse;
                StringBuilder s = new StringBuilder();
                while ((sResponse = reader.readLine()) != null) {
                    s = s.append(sResponse + "\n");
                }
                reader.close();
                response = s.toString().trim();
                Log.i("NEW EVENT", "response="+response);
                JSONObject jsonResponse = new JSONObject(response);
                String receivedEventId = jsonResponse.getString("eventid");
                // Counts as success only when the server echoes the same event id; any other reply
                // is reported as the "eventId not returned" error.
                if (receivedEventId != null && eventId.equals(receivedEventId)){
                    res = true;
                    try{
                        asyncUploadListener.onPhotoUploadFinished(eventId, photoPath);
                    }catch (Exception e){
                    }
                }else{
                    res = false;
                    try{
                        asyncUploadListener.onPhotoUploadError(eventId, photoPath, "eventId not returned");
                    }catch (Exception e){
                    }
                }
            	
            }catch (Exception ex) {
                try{
                    asyncUploadListener.onPhotoUploadError(eventId, photoPath, ex.toString());
                }catch (Exception e){
                }
            }

        	// Releases the photo bytes once the request is done.
        	bab = null;
            return res;
        }
        
        /**
         * eventId and photoPath are set only inside doInBackground, so when the task is cancelled
         * before it starts the listener gets the empty-string defaults.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            try{
            	asyncUploadListener.onUploadCanceled(eventId, photoPath);
            }catch (Exception ex){
            }
        }
    }
}
