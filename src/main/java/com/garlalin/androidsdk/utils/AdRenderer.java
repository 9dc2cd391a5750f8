/*
 * Static entry points that put ads on an activity. Interstitials open as a new dialog, either
 * full-screen translucent or pop-up, with the chosen animation. Sticky banners live in the
 * activity's content frame. The sticky methods first look in that frame for a header or footer
 * banner already present and reuse it, so repeated calls re-attach the existing view instead of
 * stacking new ones. Only a newly created banner receives the animation, colour, alpha and
 * adhesive list arguments. Shorter overloads fill in defaults and delegate to the longest one.
 */
package com.garlalin.androidsdk.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.garlalin.view.InterstitialBannerDialog;
import com.garlalin.view.ZedoStickyBanner;

public class AdRenderer {
    /**
     * These animation codes are passed as animType or animationType; DefaultManager makes
     * ANIMATION_FADE_IN the default for sticky banners.
     */
    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_SLIDE_FROM_BOTTOM = 1;
    public static final int ANIMATION_SLIDE_FROM_TOP = 2;
    public static final int ANIMATION_EXPAND_FROM_TOP = 3;
    public static final int ANIMATION_ZOOM_IN = 4;
    public static final int ANIMATION_FADE_IN = 5;

    private static final String TAG = "AdRenderer";

    public static final void showFullScreenInterstitial(Activity activity, String alias) {
        showFullScreenInterstitial(activity, alias, ANIMATION_NONE);
    }

    public static final void showFullScreenInterstitial(Activity activity, String alias, int animType) {
        // The full-screen overload differs from the pop-up one only by the translucent fullscreen
        // theme; each call builds its own dialog.
        InterstitialBannerDialog inter = new InterstitialBannerDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, alias);
        inter.animationType = animType;
        inter.loadAd();
    }

    public static final void showPopUpInterstitial(Activity activity, String alias) {
        showPopUpInterstitial(activity, alias, ANIMATION_NONE);
    }

    public static final void showPopUpInterstitial(Activity activity, String alias, int animType) {
        InterstitialBannerDialog inter = new InterstitialBannerDialog(activity, alias);
        inter.animationType = animType;
        inter.loadAd();
    }

    /**
     * Looks at the last child of android.R.id.content, or the one before it when the last is a
     * header shown after the footer (a header is brought to the front), and returns it when it is
     * a footer sticky banner, otherwise null.
     */
    private static ZedoStickyBanner getFooterBanner(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout rootView = (FrameLayout) decorView.findViewById(android.R.id.content);
        // With the layout, a footer and a header the count is 3, so index 2 is the header and
        // index 1, the footer, is tested instead. With only the layout, index 0 is tested and
        // gives null unless it is a footer.
        int lastIndex = rootView.getChildCount() - 1;
        View child = rootView.getChildAt(lastIndex);
        if (isSticky(child, ZedoStickyBanner.BANNER_TYPE_HEADER)) {
            child = rootView.getChildAt(lastIndex - 1);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("rootView.getChildCount() - 1 instanceof ").append(child.getClass().getCanonicalName());
        return isSticky(child, ZedoStickyBanner.BANNER_TYPE_FOOTER) ? (ZedoStickyBanner) child : null;
    }

    /**
     * Looks at index 1 of the content frame, the child after the activity's own layout, or at the
     * last child when index 1 holds a footer (a header shown after it is brought to the front).
     * Returns null when there are fewer than two children or that child is not a header sticky
     * banner.
     */
    private static ZedoStickyBanner getHeaderBanner(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout rootView = (FrameLayout) decorView.findViewById(android.R.id.content);
        // Index 0 is taken to be the activity's own layout. With layout, footer and header the
        // count is 3: index 1 is the footer, so index 2 is tested and the header returned.
        View child = rootView.getChildAt(1);
        if (isSticky(child, ZedoStickyBanner.BANNER_TYPE_FOOTER)) {
            child = rootView.getChildAt(rootView.getChildCount() - 1);
        }
        // getChildAt returns null for an index out of range, so a frame holding only the layout
        // ends here with null.
        if (child != null) {
            return isSticky(child, ZedoStickyBanner.BANNER_TYPE_HEADER) ? (ZedoStickyBanner) child : null;
        }
        return null;
    }

    private static boolean isSticky(View child, int bannerType) {
        // False for null, since instanceof fails on null, and false for a sticky banner of the
        // other type.
        return child instanceof ZedoStickyBanner && ((ZedoStickyBanner) child).getBannerType() == bannerType;
    }

    public static final void showStickyFooter(Activity activity, String alias) {
        showStickyFooter(activity,
                alias,
                DefaultManager.DEFAULT_BANNER_ANIMATION);
    }

    public static final void showStickyFooter(Activity activity,
                                              String alias,
                                              int animationType) {
        // A new footer gets background #CCCCCC and alpha 0 when no colour or alpha is given.
        showStickyFooter(activity, alias, animationType, "#CCCCCC", 0);
    }

    public static final void showStickyFooter(Activity activity,
                                              String alias,
                                              int animationType,
                                              String bgColor,
                                              int alpha) {
        showStickyFooter(activity, alias, animationType, bgColor, alpha, null);
    }

    public static final void showStickyFooter(Activity activity,
                                              String alias,
                                              int animationType,
                                              String bgColor,
                                              int alpha,
                                              AbsListView adhereTo) {
        // An existing footer keeps its original animation, colour, alpha and adhesive list; only
        // attach runs with the new alias.
        ZedoStickyBanner sticky = getFooterBanner(activity);
        if (sticky == null) {
            sticky = new ZedoStickyBanner(activity);
            sticky.setAnimationType(animationType);
            sticky.setBackgroundColor(bgColor);
            sticky.setAlpha(alpha);
            sticky.setAdhesive(adhereTo);
        }
        sticky.attach(alias, ZedoStickyBanner.BANNER_TYPE_FOOTER);
    }

    public static final void showStickyHeader(Activity activity, String alias) {
        showStickyHeader(activity, alias, DefaultManager.DEFAULT_BANNER_ANIMATION);
    }

    public static final void showStickyHeader(Activity activity, String alias, int animType) {
        showStickyHeader(activity, alias, animType, "#CCCCCC", 0);
    }

    public static final void showStickyHeader(Activity activity, String alias, int animType, String bgColor, int alpha) {
        showStickyHeader(activity, alias, animType, bgColor, alpha, null);
    }

    public static final void showStickyHeader(Activity activity, String alias, int animType, String bgColor, int alpha, AbsListView adhereTo) {
        // As with the footer, a reused header keeps its first settings and only re-attaches with
        // the given alias.
        ZedoStickyBanner sticky = getHeaderBanner(activity);
        if (sticky == null) {
            sticky = new ZedoStickyBanner(activity);
            sticky.setAnimationType(animType);
            sticky.setBackgroundColor(bgColor);
            sticky.setAlpha(alpha);
            sticky.setAdhesive(adhereTo);
        }
        sticky.attach(alias, ZedoStickyBanner.BANNER_TYPE_HEADER);
    }
}
