package ru.rallerel.gelios.gogpsme;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.rallerel.gelios.gogpsme.api.ApiModule;
import ru.rallerel.gelios.gogpsme.api.dto.request.QueryAddTokenParams;

import rx.Observer;

/**
 * Receives FCM token refreshes and registers each new token with the server.
 */
public class PushInstanceIDService extends FirebaseMessagingService {

    private static final Logger logger = LoggerFactory.getLogger(PushInstanceIDService.class);

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        logger.debug("PushInstanceIDService token: " + token);
        Log.i("Token", token);
        sendTokenToServer(token);

    }

    /**
     * Registers the FCM token on the server for the stored account and remembers it on success.
     *
     * @param token The new token.
     */
    private void sendTokenToServer(final String token) {
            final String login = MainPrefs.INSTANCE.getLogin();
            final String password = MainPrefs.INSTANCE.getPassword();

            // Only the login and password saved in MainPrefs are used. Without both, the token is
            // neither sent nor remembered.
            if (login != null && !login.equals("") && password != null && !password.equals("")) {
                ApiModule.getInstance().getApi()
                        .addToken(login, password, new QueryAddTokenParams(token, login))
                        .subscribe(new Observer<JsonObject>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(JsonObject response) {
                                boolean result;
                                // A "data_error" field counts as failure; otherwise the "result"
                                // field decides. The token is saved to MainPrefs only after the
                                // server accepts it. Errors from the call are dropped.
                                if (response.has("data_error")) {
                                    logger.debug("addToken error" + response.get("data_error").getAsString());
                                    result = false;
                                } else {
                                    result = response.get("result").getAsBoolean();
                                }
                                if (result) {
                                    MainPrefs.INSTANCE.setFirebaseToken(token);
                                }
                                logger.debug("PushInstanceIDService sent mTo server: " + result);
                            }
                        });
            }
    }
}
