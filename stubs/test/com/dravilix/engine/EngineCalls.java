// Part of the native engine stand-in: the calls that reached the engine, in order.
package com.dravilix.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class EngineCalls
{
    public static final class Call
    {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args)
        {
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString()
        {
            StringBuilder text = new StringBuilder(method).append('(');
            for (int i = 0; i < args.length; i++)
            {
                Object arg = args[i];
                if (i > 0)
                    text.append(", ");
                if (arg instanceof byte[])
                    text.append("byte[").append(((byte[]) arg).length).append(']');
                else if (arg instanceof Object[])
                    text.append(java.util.Arrays.toString((Object[]) arg));
                else
                    text.append(arg);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private EngineCalls()
    {
    }

    static synchronized void record(String method, Object... args)
    {
        Call call = new Call(method, args);
        calls.add(call);
        Log.d("Engine", call.toString());
    }

    public static synchronized List<Call> all()
    {
        return new ArrayList<>(calls);
    }

    /** The calls as text, "touchdown(1, 10, 20)", in order. */
    public static synchronized List<String> texts()
    {
        List<String> texts = new ArrayList<>();
        for (Call call : calls)
            texts.add(call.toString());
        return texts;
    }

    /** The last call of the method, or null. */
    public static synchronized Call last(String method)
    {
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i).method.equals(method))
                return calls.get(i);
        return null;
    }

    public static synchronized void clear()
    {
        calls.clear();
    }
}
