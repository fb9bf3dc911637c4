/*
 * Makes a spinner start with no item chosen and show its prompt in the closed field until the user
 * picks one. setAdapter wraps the given adapter in a dynamic proxy and hands it to the base class.
 * It then calls AdapterView's private position setters through reflection to reset both the
 * pending and the current selection to -1. With nothing selected, the spinner asks the adapter for
 * the view at a negative position. The proxy's handler catches that call and builds a text view
 * holding the prompt; every other call goes to the wrapped adapter.
 */
package com.brirotra.apps.speakeasyproto.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A spinner that doesn't select any value by default.
 *
 * A prompt can be provided using the prompt tag from the xml or the <code>setPrompt</code> method.
 */
public class NoDefaultSpinner extends AppCompatSpinner {
    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(SpinnerAdapter orig) {
        final SpinnerAdapter adapter = wrapAdapter(orig);
        super.setAdapter(adapter);
        try {
            // Both the pending and the current position are cleared, because the base setAdapter
            // has already picked an initial one; any reflection failure is rethrown unchecked.
            final Method m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, -1);
            final Method n = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            n.setAccessible(true);
            n.invoke(this, -1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected SpinnerAdapter wrapAdapter(final SpinnerAdapter adapter) {
        // The proxy implements only SpinnerAdapter, so it handles that interface and its parents
        // plus Object's equals, hashCode and toString; a null adapter fails here on getClass.
        return (SpinnerAdapter) Proxy.newProxyInstance(adapter.getClass().getClassLoader(),
                new Class[]{SpinnerAdapter.class}, new SpinnerAdapterHandler(adapter));
    }

    protected class SpinnerAdapterHandler implements InvocationHandler {
        protected SpinnerAdapter adapter;
        protected Method getViewMethod;

        protected SpinnerAdapterHandler(SpinnerAdapter adapter) {
            this.adapter = adapter;
            try {
                // Looked up once so that invoke can match the getView call by equality.
                this.getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // The && short-circuits, so args is read only for getView, whose first argument is
                // the position; other methods may have no arguments at all.
                return method.equals(this.getViewMethod) && (Integer) (args[0]) < 0
                        ? (getDropdownView((Integer) args[0], (View) args[1], (ViewGroup) args[2]))
                        : (method.invoke(this.adapter, args));
            } catch (InvocationTargetException e) {
                // Unwraps the adapter's own exception so callers see it rather than a reflection
                // wrapper.
                throw e.getTargetException();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View getDropdownView(final int position, final View convertView, final ViewGroup parent) {
            if (position < 0) {
                // Inflates the platform's plain spinner item layout without attaching it to the
                // parent, then fills it with the current prompt.
                final TextView tv = (TextView) ((LayoutInflater) NoDefaultSpinner.this.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(android.R.layout.simple_spinner_item, parent, false);
                tv.setText(NoDefaultSpinner.this.getPrompt());
                return tv;
            } else {
                return adapter.getView(position, convertView, parent);
            }
        }
    }
}
