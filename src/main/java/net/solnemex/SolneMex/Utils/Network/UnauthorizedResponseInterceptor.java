package net.solnemex.SolneMex.Utils.Network;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

import net.solnemex.SolneMex.Events.Authentication.UnauthorizedResponseReceivedEvent;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Posts UnauthorizedResponseReceivedEvent when the backend answers 401 (the stored token is no
 * longer valid); the response itself goes on to the caller unchanged.
 */
public class UnauthorizedResponseInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 401) {
            EventBus.getDefault().post(new UnauthorizedResponseReceivedEvent());
        }
        return response;
    }
}
