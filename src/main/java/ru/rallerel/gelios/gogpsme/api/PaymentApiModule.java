/*
 * Keeps one Retrofit service for the payment endpoints in a lazily created singleton. getApi
 * returns null until init has run, because creating the instance builds nothing; each later init
 * replaces the service.
 */
package ru.rallerel.gelios.gogpsme.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.rallerel.gelios.gogpsme.Config;

/**
 * Holds the Retrofit service of the registration token / payment info (PaymentApiInterface).
 */
public class PaymentApiModule {

    private static PaymentApiModule instance;

    private PaymentApiInterface api;

    /**
     * Synchronized so two threads cannot each create their own instance.
     */
    public static synchronized PaymentApiModule getInstance() {
        if (instance == null) {
            instance = new PaymentApiModule();
        }
        return instance;
    }

    /**
     * An empty baseUrl means the configured payment service (Config.PAYMENT_URL).
     */
    public void init(String baseUrl, ApiConfig config) {
        // Timeouts come from config and are in seconds; the loader timeouts of ApiConfig are not
        // used here.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.SECONDS)
                .build();
        // A null baseUrl throws on isEmpty. The converter uses a default Gson rather than
        // ApiModule's shared one, and Retrofit requires the base URL to end with '/', which
        // Config.PAYMENT_URL does.
        api = new Retrofit.Builder()
                .baseUrl(baseUrl.isEmpty() ? Config.PAYMENT_URL : baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(PaymentApiInterface.class);
    }

    public PaymentApiInterface getApi() {
        return api;
    }
}
