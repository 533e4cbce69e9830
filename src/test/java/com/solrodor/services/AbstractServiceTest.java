/*
 * Builds Retrofit HTTP errors for a 422 sign-in reply with different bodies and checks what
 * UserService.getErrorMessage makes of each. A JSON body that holds a message yields that message;
 * no body, an empty body or an HTML body yields the status code and reason instead.
 */
package com.solrodor.services;

import com.google.gson.Gson;
import com.solrodor.model.rest.RestError;
import com.solrodor.services.user.UserService;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;

public class AbstractServiceTest {
    private static final String URL = "http://127.0.0.1:8080/users/sign_in";

    /**
     * A null body produces a response with no body at all, while the reason is always
     * "Unprocessable Entity". The service is built with a null context, which these cases do not
     * need.
     */
    private static String messageFor(int status, String contentType, String body) {
        Response response = new Response(URL, status, "Unprocessable Entity", Collections.emptyList(),
                body == null ? null : new TypedByteArray(contentType, body.getBytes(StandardCharsets.UTF_8)));
        RetrofitError error = RetrofitError.httpError(URL, response, new GsonConverter(new Gson()), RestError.class);
        return new UserService(null).getErrorMessage(422, error);
    }

    @Test
    public void theServersMessageOnlyWhenItsBodyHoldsOne() {
        assertEquals("Invalid email or password", messageFor(422, "application/json", "{\"message\":\"Invalid email or password\"}"));
        assertEquals("422 Unprocessable Entity", messageFor(422, "application/json", null));
        assertEquals("422 Unprocessable Entity", messageFor(422, "application/json", ""));
        assertEquals("422 Unprocessable Entity", messageFor(422, "text/html", "<html>Bad gateway</html>"));
    }
}
