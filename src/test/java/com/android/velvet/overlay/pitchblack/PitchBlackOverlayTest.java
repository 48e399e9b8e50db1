/*
 * Checks the overlay package's resources through the Robolectric application. It confirms the
 * package is a codeless overlay of the expected target, and that each public constant of the R
 * attr, color, drawable and style classes resolves to a resource of the same type and entry name.
 * It also checks that colours, drawables and themes keep to dark rules. Every test reads the
 * shared Resources field through three small helpers, so the tests need no set order.
 */
package com.android.velvet.overlay.pitchblack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loads target/pitchblack.apk as a device would and checks it against R's ids and the design rules. */
@RunWith(RobolectricTestRunner.class)
public class PitchBlackOverlayTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** Every constant of the R class names a resource of that type and name at that id. */
    private void assertNamesMatch(Class<?> ids, String type) throws IllegalAccessException {
        Field[] fields = ids.getFields();
        // An R class with no constants would otherwise pass without checking anything.
        assertTrue(fields.length > 0);
        for (Field field : fields) {
            // R constants are static, so the field is read with a null receiver.
            int id = field.getInt(null);
            assertEquals(field.getName(), type, res.getResourceTypeName(id));
            // Entry names may hold dots, which Java field names cannot, so an entry such as
            // Theme.Gsa matches field Theme_Gsa.
            assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
        }
    }

    private int color(int id) {
        // A null theme means the colour is resolved without any theme.
        return res.getColor(id, null);
    }

    private static boolean isBlack(int c) {
        // Only opaque black, 0xff000000, passes; any lower alpha or nonzero channel fails.
        return c == Color.BLACK;
    }

    private static boolean isLight(int c) {
        // 0x61 is 97 of 255, about 38% opacity, and luminance runs from 0 to 1: opaque white
        // passes, while 0x1fffffff fails on alpha.
        return Color.alpha(c) >= 0x61 && Color.luminance(c) > 0.4f;
    }

    @Test
    public void manifestIsACodelessOverlay() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        PackageInfo pkg = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(info.packageName, 0);
        assertEquals("com.google.android.googlequicksearchbox", pkg.overlayTarget);
        assertEquals("com.android.velvet.overlay.pitchblack", info.packageName);
        // A clear FLAG_HAS_CODE bit means the package declares no code to load.
        assertEquals(0, info.flags & ApplicationInfo.FLAG_HAS_CODE);
    }

    @Test
    public void attrsStandAtRsIds() throws Exception {
        assertNamesMatch(R.attr.class, "attr");
    }

    @Test
    public void colorsStandAtRsIds() throws Exception {
        assertNamesMatch(R.color.class, "color");
    }

    @Test
    public void colorsFollowThePitchBlackRules() {
        // Palettes keep their published values; goog and vanilla hues are the palette's.
        assertEquals(0xfff44336, color(R.color.quantum_googred500));
        assertEquals(0xff2196f3, color(R.color.quantum_vanillablue500));
        // A red channel below 0x26 keeps the darkest blue-grey near black.
        assertTrue(Color.red(color(R.color.quantum_bluegrey950)) < 0x26);
        // Stated hues stay.
        assertEquals(color(R.color.quantum_googgreen500), color(R.color.google_green));
        // Surfaces are black.
        for (int id : new int[] {R.color.activity_background, R.color.card_bg, R.color.status_bar_background,
                R.color.qp_gray_module}) {
            assertTrue(res.getResourceEntryName(id), isBlack(color(id)));
        }
        // Scrims are translucent black, pressed colours translucent white.
        int scrim = color(R.color.photo_crop_dim_color);
        // Zero low 24 bits mean the RGB is black, while the alpha must lie strictly between clear
        // and opaque.
        assertTrue(Color.alpha(scrim) > 0 && Color.alpha(scrim) < 0xff && (scrim & 0xffffff) == 0);
        int pressed = color(R.color.card_pressed_bg);
        // Alpha below 0x80 keeps the white under half opacity.
        assertTrue(Color.alpha(pressed) < 0x80 && (pressed & 0xffffff) == 0xffffff);
        // Text and icons are light, inverse text dark; dividers are faint white.
        for (int id : new int[] {R.color.card_text, R.color.suggestion_secondary_text, R.color.search_plate_hint_text_color,
                R.color.done_text_color_disabled, R.color.ic_mic_color, R.color.link_text}) {
            assertTrue(res.getResourceEntryName(id), isLight(color(id)));
        }
        assertTrue(Color.luminance(color(R.color.suggest_text_inverse)) < 0.1f);
        // Alpha 0x1f on white is about 12% opacity.
        assertEquals(0x1fffffff, color(R.color.card_separator));
        // Greys come from grey 700 to 900, light names too.
        assertTrue(color(R.color.light_gray) <= color(R.color.quantum_grey700));
    }

    @Test
    public void drawablesStandAtRsIdsAndInflate() throws Exception {
        assertNamesMatch(R.drawable.class, "drawable");
        for (Field field : R.drawable.class.getFields()) {
            // A failed inflate throws before the null check, and either outcome fails the test by
            // field name.
            assertTrue(field.getName(), res.getDrawable(field.getInt(null), null) != null);
        }
        // The cast throws if card_bg does not inflate to a GradientDrawable.
        GradientDrawable card = (GradientDrawable) res.getDrawable(R.drawable.card_bg, null);
        assertEquals(Color.BLACK, card.getColor().getDefaultColor());
    }

    @Test
    public void stylesStandAtRsIdsAndApply() throws Exception {
        assertNamesMatch(R.style.class, "style");
        for (Field field : R.style.class.getFields()) {
            // Applying with force set passes as long as no style throws.
            res.newTheme().applyStyle(field.getInt(null), true);
        }
    }

    @Test
    public void everyThemeIsBlackWithLightText() throws Exception {
        int[] attrs = {android.R.attr.textColorPrimary, android.R.attr.windowBackground};
        for (Field field : R.style.class.getFields()) {
            String name = field.getName();
            // Only styles named like themes are checked; others such as widget styles are skipped.
            if (!name.startsWith("Theme") && !name.endsWith("Theme") && !name.equals("Gsa")) {
                continue;
            }
            Resources.Theme theme = res.newTheme();
            theme.applyStyle(field.getInt(null), true);
            TypedArray a = theme.obtainStyledAttributes(attrs);
            // A default of 0 has zero alpha, so a missing attribute fails both checks rather than
            // passing.
            assertTrue(name, isLight(a.getColor(0, 0)));
            assertTrue(name, isBlack(a.getColor(1, 0)));
            a.recycle();
        }
    }

    @Test
    public void pagerDotsStyleSetsAllSixAttrs() {
        int[] attrs = {R.attr.sidekickViewPagerDotRadius, R.attr.sidekickViewPagerDotPadding,
                R.attr.sidekickViewPagerDotColor, R.attr.sidekickViewPagerSelectionRadius,
                R.attr.sidekickViewPagerSelectionColor, R.attr.sidekickViewPagerSelectionAnimationDuration};
        // Reading from the style resource directly checks the values the style itself sets, not
        // inherited theme values.
        TypedArray a = res.newTheme().obtainStyledAttributes(R.style.DefaultPagerSelectionDotsView, attrs);
        // Indices follow the attrs order, and defaults of 0 make any unset attribute fail.
        assertTrue(a.getDimension(0, 0) > 0 && a.getDimension(1, 0) > 0 && a.getDimension(3, 0) > 0);
        assertTrue(isLight(a.getColor(2, 0)) && isLight(a.getColor(4, 0)));
        assertTrue(a.getInt(5, 0) > 0);
        a.recycle();
    }
}
