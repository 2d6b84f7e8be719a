package br.com.galnomex.guara.Listener;

import android.view.View;

/**
 * Told which row of a RecyclerView was tapped.
 */
public interface RecyclerViewClickListener {

    void onClick(View view, int position);
}
