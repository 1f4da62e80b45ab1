/*
 * Holds one fixed set of ARGB colours for light or dark mode, picked once in the constructor, and
 * maps request state strings to background and foreground pairs. All fields are final, so an
 * instance never changes after construction. of builds a new instance on every call.
 */
package com.zensario.app;

/**
 * The colour palette — light and dark — and the colours used for each
 * request state. Kept as literal ints so rendering does not depend on
 * theme resources.
 */
final class Pal {

    final boolean dark;

    // Structure
    final int bg, surface, pool, primary, onPrimary, accent;
    final int featured, onFeaturedSub;
    final int ink, muted, faint, line, line2;

    // Amber
    final int amber, onAmber, amberSoft, amberInk;

    // States
    final int blue,  blueSoft;
    final int green, greenSoft;
    final int grey,  greySoft;

    // Red
    final int red, redSoft;

    // App chrome
    final int scrim, toast, onToast, ripple;

    /**
     * Java requires every final field to be assigned on every path, so a new colour field must be
     * set in both branches.
     */
    private Pal(boolean dark) {
        this.dark = dark;
        if (!dark) {
            bg          = 0xFFF5F8F7;
            surface     = 0xFFFFFFFF;
            pool        = 0xFFE2F0EE;
            primary     = 0xFF0D5C63;
            onPrimary   = 0xFFFFFFFF;
            accent      = 0xFF0D5C63;
            featured    = 0xFF0D5C63;
            onFeaturedSub = 0xFFCFE6E3;
            ink         = 0xFF10282C;
            muted       = 0xFF576B6E;
            faint       = 0xFF8A9799;
            line        = 0xFFDCE7E5;
            line2       = 0xFFEDF3F2;

            // amber and onAmber are the same in both modes. Only the soft and ink variants change
            // with the theme.
            amber       = 0xFFF2A33A;
            onAmber     = 0xFF10282C;
            amberSoft   = 0xFFFDF0DC;
            amberInk    = 0xFF8A5300;

            blue        = 0xFF2F6FB0;
            blueSoft    = 0xFFE1ECF7;

            green       = 0xFF2E7D4F;
            greenSoft   = 0xFFE3F1E8;

            grey        = 0xFF66777A;
            greySoft    = 0xFFEEF2F2;

            red         = 0xFFB3261E;
            redSoft     = 0xFFFBEAE8;

            // The top byte is alpha: 0x99 is 153/255, about 60% opacity, and the dark scrim's 0xB3
            // is about 70%.
            scrim       = 0x99102528;
            toast       = 0xFF10282C;
            onToast     = 0xFFFFFFFF;
            // An alpha of 0x22 (about 13%) gives a faint tint. The dark ripple uses 0x33 (about
            // 20%).
            ripple      = 0x220D5C63;
        } else {
            bg          = 0xFF0B1A1C;
            surface     = 0xFF12282B;
            pool        = 0xFF173A3D;
            primary     = 0xFF3FB8AF;
            onPrimary   = 0xFF062224;
            accent      = 0xFF3FB8AF;
            featured    = 0xFF0F4E55;
            onFeaturedSub = 0xFFBFDCD9;
            ink         = 0xFFE6F0EF;
            muted       = 0xFF93AAAA;
            faint       = 0xFF6E8586;
            line        = 0xFF22403F;
            line2       = 0xFF1A3335;

            amber       = 0xFFF2A33A;
            onAmber     = 0xFF10282C;
            amberSoft   = 0xFF3A2E17;
            amberInk    = 0xFFF2C27A;

            blue        = 0xFF8DB8E6;
            blueSoft    = 0xFF17304A;

            green       = 0xFF7FD1A0;
            greenSoft   = 0xFF163A27;

            grey        = 0xFFA8B5B6;
            greySoft    = 0xFF22302F;

            red         = 0xFFF2A49E;
            redSoft     = 0xFF3B1E1C;

            scrim       = 0xB3000000;
            toast       = 0xFFE6F0EF;
            onToast     = 0xFF0B1A1C;
            ripple      = 0x333FB8AF;
        }
    }

    /**
     * Returns a new object on every call rather than a shared one.
     */
    static Pal of(boolean dark) { return new Pal(dark); }

    /** The {bg, fg} colours for a request state. */
    int[] status(String state) {
        // Index 0 is the background and index 1 the foreground. A new array is returned each call.
        // The literal-first equals handles a null state, which falls through to the grey pair, as
        // any unknown state does.
        if ("new".equals(state))       return new int[]{ blueSoft, blue };
        if ("confirmed".equals(state) || "progress".equals(state))
            return new int[]{ amberSoft, amberInk };
        if ("done".equals(state))      return new int[]{ greenSoft, green };
        if ("rejected".equals(state))  return new int[]{ redSoft, red };
        return new int[]{ greySoft, grey };
    }
}
