/*
 * Builds the connection lazily. getServiceAsync creates an OkHttp client with an in-memory cookie
 * jar, a Retrofit for the stored url and a WebService, then signs in with the stored e-mail and
 * password. Only on success does it publish these and the user in the fields. Callers that arrive
 * during a sign-in are queued and each is answered when it ends, while callers after success are
 * answered at once. removeService clears the fields, so the next getServiceAsync signs in again.
 * From start it also answers MapFragment's login event with the push token once the session
 * exists.
 */
package br.com.galnomex.guara;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.Fragment.MapFragment;
import br.com.galnomex.guara.Model.User;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Holds the one signed-in connection to the tracking server (client, retrofit, service and user)
 * that every screen shares.
 */
public class MainApplication extends Application {

    /**
     * onServiceReady is called after a successful sign-in, and onFailure when WebServiceCallback
     * reports a failure through onFailure(call, throwable). The boolean onFailure returns is not
     * read here.
     */
    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        boolean onFailure();
    }

    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;
    /**
     * Callbacks waiting for the sign-in in progress; non-empty while it runs.
     */
    private List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // MapFragment asks for the push token at every start and puts it into the signed-in user,
        // so the answer waits for the sign-in (and is not sent when it fails).
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While a sign-in is still running, this request waits in the queue like any other
                // caller.
                getServiceAsync(new GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        // The token arrives asynchronously and is broadcast back under
                        // EVENT_TOKEN; if fetching it fails, nothing is sent.
                        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                                LocalBroadcastManager.getInstance(MainApplication.this)
                                        .sendBroadcast(new Intent(MapFragment.EVENT_TOKEN).putExtra(MapFragment.KEY_TOKEN, token)));
                    }

                    @Override
                    public boolean onFailure() {
                        return false;
                    }
                });
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    public void getServiceAsync(GetServiceCallback callback) {
        // A live session is answered synchronously, before this method returns.
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
            return;
        }
        callbacks.add(callback);
        // Only the first caller starts a sign-in; the rest wait in the list. For example, three
        // screens asking together cause one addSession call and three answers.
        if (callbacks.size() > 1) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        // Each attempt gets a fresh client and cookie jar, so cookies from an earlier session
        // never carry over.
        final OkHttpClient newClient = new OkHttpClient.Builder().cookieJar(new MemoryCookieJar()).build();
        final Retrofit newRetrofit = new Retrofit.Builder()
                .client(newClient)
                .baseUrl(preferences.getString("url", getString(R.string.url_plataforma)) + "/")
                // Android's default, named so that it holds on a plain JVM too.
                .callbackExecutor(ContextCompat.getMainExecutor(this))
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        final WebService newService = newRetrofit.create(WebService.class);

        newService.addSession(preferences.getString("email", null), preferences.getString("password", null))
                .enqueue(new WebServiceCallback<User>(this) {
                    @Override
                    public void onSuccess(Response<User> response) {
                        // The fields are set before the waiting callbacks run, so getService and
                        // getSignedInUser already work inside them. Until this point service stays
                        // null and new callers keep queuing.
                        client = newClient;
                        retrofit = newRetrofit;
                        service = newService;
                        user = response.body();
                        for (GetServiceCallback waiting : takeCallbacks()) {
                            waiting.onServiceReady(client, retrofit, service);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable throwable) {
                        // The base handling runs first, then each waiting caller is told. The
                        // fields stay null, so a later call tries again.
                        super.onFailure(call, throwable);
                        for (GetServiceCallback waiting : takeCallbacks()) {
                            waiting.onFailure();
                        }
                    }
                });
    }

    /**
     * Empties the waiting list first, so a callback may call getServiceAsync again.
     */
    private List<GetServiceCallback> takeCallbacks() {
        List<GetServiceCallback> waiting = callbacks;
        callbacks = new ArrayList<>();
        return waiting;
    }

    public WebService getService() {
        return service;
    }

    public User getSignedInUser() {
        return user;
    }

    /**
     * After this, the next getServiceAsync builds new objects and signs in with whatever
     * credentials are stored at that time.
     */
    public void removeService() {
        client = null;
        retrofit = null;
        service = null;
        user = null;
    }

    /**
     * Keeps the cookies of each host in memory, so the session cookie set at sign-in rides on
     * later calls and on the web socket.
     */
    private static class MemoryCookieJar implements CookieJar {
        private final Map<String, List<Cookie>> cookies = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
            // A response's cookies replace the host's whole stored list instead of being merged
            // into it.
            cookies.put(url.host(), list);
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> list = cookies.get(url.host());
            // A host with no saved cookies gets an empty list.
            return list != null ? list : Collections.<Cookie>emptyList();
        }
    }
}
