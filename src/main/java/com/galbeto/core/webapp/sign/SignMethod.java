/*
 * Produces a script that hands the page a signature. sign serializes the params JSON, gets a token
 * for that string from CoreApp's signer and wraps it in the JS template with the callback id. The
 * lazily created instance keeps no per-call state.
 */
package com.galbeto.core.webapp.sign;

import com.galbeto.core.application.CoreApp;
import com.galbeto.core.webapp.WebAppInterface;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The page's "sign": signs the page's params with the app's request signer (the same one the OAPI
 * client uses) and gives the callback JS {'sign': '<token>'}.
 */
public class SignMethod {
    private static SignMethod instance;

    public static synchronized SignMethod getInstance() {
        if (instance == null) {
            instance = new SignMethod();
        }
        return instance;
    }

    public String sign(JsonObject params, int callbackId) {
        String token = CoreApp.getPndSign().getToken(params.toString());
        return String.format(Locale.ENGLISH, WebAppInterface.JS_TEMPLATE, callbackId,
                String.format("{'sign': '%s'}", token));
    }
}
