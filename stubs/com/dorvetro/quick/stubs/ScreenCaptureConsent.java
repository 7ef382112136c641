package com.dorvetro.quick.stubs;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the device's screen-capture consent screen (a system UI activity that Robolectric
 * does not have). grant() is what that screen hands back when the user allows the capture: the
 * data intent carrying the system's projection token, so that the app's own calls to
 * getMediaProjection, createVirtualDisplay and the recorder run on it. The token allows video,
 * audio and secure video and stays valid.
 */
public final class ScreenCaptureConsent {
    private static final String EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION";
    private static final String DESCRIPTOR = "android.media.projection.IMediaProjection";

    public static Intent grant() throws ClassNotFoundException {
        Binder token = new Binder();
        Class<?> projection = Class.forName(DESCRIPTOR);
        Object system = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[]{projection},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) return token;
                    if (method.getName().equals("applyVirtualDisplayFlags")) return args[0];
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    return null;
                });
        token.attachInterface((android.os.IInterface) system, DESCRIPTOR);
        Intent data = new Intent();
        data.putExtra(EXTRA_MEDIA_PROJECTION, (IBinder) token);
        return data;
    }
}
