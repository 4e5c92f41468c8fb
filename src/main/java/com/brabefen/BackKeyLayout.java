/*
 * Makes a released back key collapse an expanded player panel instead of reaching normal handling;
 * all other key events, including the back press itself, go to the standard dispatch.
 */
package com.brabefen;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class BackKeyLayout extends RelativeLayout {
    public BackKeyLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { //Only override the back button release
            // Assumes this layout was created with a PlayerService as its context; the release is
            // consumed even when the panel is not expanded.
            if (((PlayerService) getContext()).getState() == PlayerService.PanelState.EXPANDED) {
                ((PlayerService) getContext()).collapse();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
