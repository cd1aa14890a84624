/*
 * Wraps whichever converter comes after this factory for the same type and first checks each
 * response body for emptiness. The next converter is looked up eagerly, so if nothing after this
 * factory handles a type, the lookup throws when the service method is built.
 */
package com.bravetro.android.utils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Goes before Gson in the Retrofit builders: an answer without a body (such as the 202 of a
 * password recovery) converts to a null body instead of failing; any other body goes on to the
 * next converter.
 */
public class ConfigConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Converter<ResponseBody, ?> next = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                // exhausted() only buffers what it looks at, so the next converter still reads it all.
                if (body.source().exhausted()) {
                    // Closed here because no converter will read this body.
                    body.close();
                    return null;
                }
                return next.convert(body);
            }
        };
    }
}
