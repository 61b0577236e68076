// Stand-in for Play Games sign-in (not served): it never signs in, and loads come back empty.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private final OnConnectionFailedListener failedListener;

    private GoogleApiClient(OnConnectionFailedListener failedListener)
    {
        this.failedListener = failedListener;
    }

    public static final class Builder
    {
        private OnConnectionFailedListener failedListener;

        public Builder(Context context)
        {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            this.failedListener = listener;
            return this;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(failedListener);
        }
    }

    public boolean isConnected()
    {
        return false;
    }

    /** Sign-in is not to be had here: every attempt fails, with no resolution. */
    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(() ->
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED)));
    }

    public void connect(int signInMode)
    {
        connect();
    }

    public void disconnect()
    {
    }
}
