/*
 * A SimpleAdapter under its own name; the constructor passes every argument to SimpleAdapter
 * unchanged and adds no behaviour.
 */
package br.com.minetra.outloglogistica;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Adapter da lista de ordens de serviço
 */
public class Special extends SimpleAdapter {

    public Special(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
