/*
 * Listens to PlayFragment's logo flip animation and swaps in the new cover once, on the first
 * repeat or at the end, whichever comes first. The swap sets the logo and tags the view with the
 * bitmap, or with the fallback tag text. Unless turnFlag is set or the channel background is
 * "bgOnair", it also blurs the new image or the channel cover into the background view. When the
 * animation ends, the fragment is also asked to refresh its now-playing UI.
 */
package com.telvenia.radioxdevel.fragments;

// Swaps PlayFragment's logo to the new cover halfway through (or at the end of) the flip animation.

import android.graphics.Bitmap;
import android.view.animation.Animation;

import jp.wasabeef.blurry.Blurry;

public class LogoAnimationListener implements Animation.AnimationListener {

    private final PlayFragment fragment;
    private final Bitmap bitmap;
    private final Boolean turnFlag;
    /**
     * Prevents a second swap, since a repeating animation reaches both onAnimationRepeat and
     * onAnimationEnd.
     */
    private boolean swapped = false;

    public LogoAnimationListener(PlayFragment fragment, Bitmap bitmap, Boolean turnFlag, Animation animation) {
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.turnFlag = turnFlag;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        swapLogo();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        swapLogo();
        fragment.refreshNowPlayingUi();
    }

    private void swapLogo() {
        // When the fragment has no activity, nothing is swapped and swapped stays false, so a
        // later callback can still try.
        if (swapped || fragment.getActivity() == null) {
            return;
        }
        swapped = true;
        fragment.loadLogo(bitmap);
        // The tag records what the view shows: the bitmap, or the text "radioLogoTag" when no
        // bitmap was given.
        fragment.radioLogoView.setTag(bitmap != null ? bitmap : "radioLogoTag");
        if (!turnFlag && (fragment.currentChannel == null || !"bgOnair".equals(fragment.currentChannel.background))) {
            // Without a new bitmap, the blur falls back to the channel cover. With neither, the
            // background view is left unchanged.
            Bitmap background = bitmap != null ? bitmap : fragment.channelCover;
            if (background != null) {
                Blurry.with(fragment.getActivity()).radius(PlayFragment.blurRadius).sampling(PlayFragment.blurSampling)
                        .async().from(background).into(fragment.logoBackground);
            }
        }
    }
}
