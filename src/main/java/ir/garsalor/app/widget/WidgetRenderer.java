/*
 * Turns a WidgetModel into RemoteViews for a small, medium or large home-screen layout. build
 * picks the layout resource and sets the background and content description. It then draws, in
 * order, the hero image, streak, words, clock and stale note, then the week row or bar chart, then
 * the bottom area or small button. Last, it attaches click intents for the card and, where one is
 * shown, the button. sizeFor and fitsButton turn a measured size in dp into these choices using
 * the WidgetRules thresholds. buildResponsive, on Android 12 and later, gives the launcher all
 * three builds keyed by size, and smallHasButton decides for the small card whether the button
 * replaces the text.
 */
package ir.garsalor.app.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import ir.garsalor.app.MainActivity;
import ir.garsalor.app.R;
import ir.garsalor.app.widget.WidgetModel.Backdrop;
import ir.garsalor.app.widget.WidgetModel.Cell;
import ir.garsalor.app.widget.WidgetModel.Clock;
import ir.garsalor.app.widget.WidgetModel.Kind;
import ir.garsalor.app.widget.WidgetModel.Mood;
import ir.garsalor.app.widget.WidgetModel.Target;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the widget's RemoteViews for its three layout sizes.
 */
final class WidgetRenderer {
    private WidgetRenderer() {
    }

    /**
     * Width is tested first, so a width under WIDE_MIN_WIDTH_DP is SMALL at any height. For
     * example, 300x220 dp gives LARGE, 300x150 gives MEDIUM and 200x400 gives SMALL.
     */
    public static Size sizeFor(int widthDp, int heightDp) {
        if (widthDp < WidgetRules.WIDE_MIN_WIDTH_DP) return Size.SMALL;
        if (heightDp >= WidgetRules.LARGE_MIN_HEIGHT_DP) return Size.LARGE;
        return Size.MEDIUM;
    }

    /** Whether the given height leaves room for the button. */
    public static boolean fitsButton(int heightDp) {
        // The bound is inclusive: 105 dp fits the button, 104 does not.
        return heightDp >= WidgetRules.BUTTON_MIN_HEIGHT_DP;
    }

    /**
     * The adaptive root: one layout per size, and the launcher picks the best fit.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    public static RemoteViews buildResponsive(Context context, WidgetModel model, long nowMs) {
        // The keys are in dp, and the platform chooses among these views by the widget's current
        // size. Every size here is built with includeButton true.
        Map<SizeF, RemoteViews> views = new HashMap<>();
        views.put(new SizeF(110, 110),
                build(context, model, Size.SMALL, true, nowMs));
        views.put(new SizeF(250, 110),
                build(context, model, Size.MEDIUM, true, nowMs));
        views.put(new SizeF(250, 250),
                build(context, model, Size.LARGE, true, nowMs));
        return new RemoteViews(views);
    }

    /**
     * @param includeButton whether the medium and large layouts show the button.
     */
    public static RemoteViews build(
            Context context, WidgetModel model, Size size, boolean includeButton, long nowMs) {
        // Any size that is neither SMALL nor MEDIUM gets the large layout.
        int layout;
        if (size == Size.SMALL) {
            layout = R.layout.widget_small;
        } else if (size == Size.MEDIUM) {
            layout = R.layout.widget_medium;
        } else {
            layout = R.layout.widget_large;
        }
        RemoteViews v = new RemoteViews(context.getPackageName(), layout);

        v.setInt(R.id.widget_root, "setBackgroundResource",
                backgroundFor(model.backdrop));
        v.setContentDescription(R.id.widget_root, model.description);

        drawHero(v, model);
        drawStreak(v, model, size);
        drawWords(v, model, size);
        drawClock(v, model, nowMs);

        // On the small card the stale note yields to the button and the clock.
        boolean staleShown = model.staleNote != null
                && (size != Size.SMALL
                || (!smallHasButton(model) && model.clock == Clock.NONE));
        // For example, a NEW_USER model with a stale note hides the note on the small card but
        // shows it on the medium card.
        v.setViewVisibility(R.id.widget_note, staleShown ? View.VISIBLE : View.GONE);
        if (staleShown) v.setTextViewText(R.id.widget_note, model.staleNote);

        // Medium draws the week row and large draws the bar chart; small draws neither.
        if (size == Size.MEDIUM) drawWeek(v, model);
        if (size == Size.LARGE) drawChart(v, model);

        if (size != Size.SMALL) {
            drawBottom(v, model, includeButton);
        } else {
            drawSmallButton(v, model);
        }

        // The card uses base 100 and the button base 200, each plus the target's ordinal. A card
        // and a button with the same target (ordinal 1) therefore get codes 101 and 201 and never
        // share one PendingIntent.
        v.setOnClickPendingIntent(R.id.widget_root, open(context, model.cardTarget, 100));

        // On the small card the model's kind decides the button, elsewhere the caller's flag does;
        // the click intent is attached only when the button is shown.
        boolean button = size == Size.SMALL ? smallHasButton(model) : includeButton;
        if (button) {
            v.setOnClickPendingIntent(R.id.widget_button, open(context, model.buttonTarget, 200));
        }
        return v;
    }

    /**
     * The big logo and the widget_darsi image are exclusive, and the mood image is set only when
     * it is visible. The sparkles follow flameGlows, the same flag drawStreak uses to swap its
     * flame views.
     */
    private static void drawHero(RemoteViews v, WidgetModel model) {
        v.setViewVisibility(R.id.widget_logo, model.bigLogo ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_darsi, model.bigLogo ? View.GONE : View.VISIBLE);
        if (!model.bigLogo) v.setImageViewResource(R.id.widget_darsi, darsiFor(model.mood));
        v.setViewVisibility(R.id.widget_sparkles,
                model.flameGlows ? View.VISIBLE : View.GONE);
    }

    private static void drawStreak(RemoteViews v, WidgetModel model, Size size) {
        v.setViewVisibility(R.id.widget_streak_row,
                model.showStreak ? View.VISIBLE : View.GONE);
        // When the streak is hidden, the views inside the row are left as the layout declares
        // them.
        if (!model.showStreak) return;
        v.setTextViewText(R.id.widget_streak, FaText.digits(model.streak));
        // A glowing flame swaps the plain flame for the flip view.
        v.setViewVisibility(R.id.widget_flame,
                model.flameGlows ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.widget_flame_flip,
                model.flameGlows ? View.VISIBLE : View.GONE);
        // The plain flame image is chosen by flameLit even while the glow hides it.
        v.setImageViewResource(R.id.widget_flame, model.flameLit
                ? R.drawable.ic_widget_flame
                : R.drawable.ic_widget_flame_dim);
    }

    /**
     * The small card with a button shows no text. The flipper needs pages and is dropped on a
     * small card with a clock, and the title appears only when there is no flipper and either no
     * clock or the large size. For example, MEDIUM with a clock and no pages shows neither,
     * leaving the clock alone.
     */
    private static void drawWords(RemoteViews v, WidgetModel model, Size size) {
        boolean smallNoText = size == Size.SMALL && smallHasButton(model);
        boolean clockHere = model.clock != Clock.NONE;
        boolean flip = model.pages != null && !smallNoText
                && !(size == Size.SMALL && clockHere);
        boolean title = !smallNoText && !flip
                && (!clockHere || size == Size.LARGE);

        v.setViewVisibility(R.id.widget_title, title ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_flipper, flip ? View.VISIBLE : View.GONE);
        if (flip) {
            for (int i = 0; i < PAGES.length; i++) {
                // A non-null pages array needs at least one entry. With two pages, the third
                // flipper slot repeats the second page, and on small the first slot shows
                // shortTitle instead.
                String page = model.pages[Math.min(i, model.pages.length - 1)];
                v.setTextViewText(PAGES[i],
                        i == 0 && size == Size.SMALL ? model.shortTitle : page);
                // A freshness line rides under the small card; keep pages to one line
                // so it cannot be clipped out of view.
                if (size == Size.SMALL && model.staleNote != null) {
                    v.setInt(PAGES[i], "setMaxLines", 1);
                }
            }
            // Each rebuild restarts the flipper on its first page.
            v.setDisplayedChild(R.id.widget_flipper, 0);
        } else if (title) {
            v.setTextViewText(R.id.widget_title, size == Size.SMALL
                    ? model.shortTitle : model.title);
            if (size == Size.SMALL && model.staleNote != null) {
                v.setInt(R.id.widget_title, "setMaxLines", 1);
            }
        }

        // Only medium and large touch the subtitle, and it is hidden whenever the flipper or any
        // clock is shown.
        if (size != Size.SMALL) {
            boolean sub = model.subtitle != null && !flip
                    && model.clock == Clock.NONE;
            v.setViewVisibility(R.id.widget_subtitle, sub ? View.VISIBLE : View.GONE);
            if (sub) v.setTextViewText(R.id.widget_subtitle, model.subtitle);
        }
    }

    /**
     * FROZEN shows the label with fixed text, COUNT_UP and COUNT_DOWN show the label with a
     * running chronometer, and NONE hides all three views.
     */
    private static void drawClock(RemoteViews v, WidgetModel model, long nowMs) {
        boolean chrono = model.clock == Clock.COUNT_UP || model.clock == Clock.COUNT_DOWN;
        boolean frozen = model.clock == Clock.FROZEN;

        v.setViewVisibility(R.id.widget_clock_label,
                chrono || frozen ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_chrono, chrono ? View.VISIBLE : View.GONE);
        v.setViewVisibility(R.id.widget_frozen, frozen ? View.VISIBLE : View.GONE);
        if (chrono || frozen) v.setTextViewText(R.id.widget_clock_label, model.clockLabel);
        if (frozen) v.setTextViewText(R.id.widget_frozen, model.frozenText);
        if (!chrono) return;

        boolean countdown = model.clock == Clock.COUNT_DOWN;
        long base;
        if (countdown) {
            // The chronometer base is in elapsed-realtime terms, so the wall-clock
            // distance to the anchor is carried over onto it.
            base = android.os.SystemClock.elapsedRealtime()
                    + Math.max(0L, model.clockAnchor - nowMs);
        } else {
            // For an anchor 90 s in the past, the base sits 90 000 ms before elapsedRealtime, so
            // the chronometer reads 1:30 and keeps counting. An anchor in the future clamps to 0
            // and the count starts at zero.
            base = android.os.SystemClock.elapsedRealtime()
                    - Math.max(0L, nowMs - model.clockAnchor);
        }
        // Set the direction every time: a RemoteViews may replay onto a live
        // chronometer.
        v.setChronometerCountDown(R.id.widget_chrono, countdown);
        // A null format uses the chronometer's default display, and true starts it ticking.
        v.setChronometer(R.id.widget_chrono, base, null, true);
    }

    private static void drawWeek(RemoteViews v, WidgetModel model) {
        boolean week = model.week != null;
        v.setViewVisibility(R.id.widget_week, week ? View.VISIBLE : View.GONE);
        if (!week) return;
        // The seven DAY_ICONS drive the loop, so a non-null week needs at least seven cells.
        for (int i = 0; i < DAY_ICONS.length; i++) {
            v.setImageViewResource(DAY_ICONS[i], cellIcon(model.week[i]));
        }
    }

    private static void drawChart(RemoteViews v, WidgetModel model) {
        for (int i = 0; i < BARS.length; i++) {
            // The bars run 0 to 100; with no bar data, each bar is empty and each letter is blank.
            v.setProgressBar(BARS[i], 100,
                    model.bars == null ? 0 : model.bars[i], false);
            v.setTextViewText(BAR_LETTERS[i],
                    model.barLetters == null ? "" : model.barLetters[i]);
        }
        v.setTextViewText(R.id.widget_week_total,
                model.weekTotalText == null ? "" : model.weekTotalText);
    }

    private static void drawBottom(RemoteViews v, WidgetModel model, boolean includeButton) {
        // INVISIBLE, not GONE: the progress block keeps its space when hidden.
        v.setViewVisibility(R.id.widget_progress_block,
                model.showProgress ? View.VISIBLE : View.INVISIBLE);
        if (model.showProgress) {
            v.setTextViewText(R.id.widget_progress_text, model.progressText);
            // With a maximum of 100, progressPercent is read as a percent.
            v.setProgressBar(R.id.widget_progress, 100, model.progressPercent, false);
        }
        v.setViewVisibility(R.id.widget_bottom, View.VISIBLE);
        v.setViewVisibility(R.id.widget_button, includeButton ? View.VISIBLE : View.GONE);
        // The button text is set even when includeButton hides it.
        v.setTextViewText(R.id.widget_button, model.buttonText);
    }

    private static void drawSmallButton(RemoteViews v, WidgetModel model) {
        boolean show = smallHasButton(model);
        v.setViewVisibility(R.id.widget_button, show ? View.VISIBLE : View.GONE);
        if (show) v.setTextViewText(R.id.widget_button, model.buttonText);
    }

    private static boolean smallHasButton(WidgetModel model) {
        // Only LOGGED_OUT and NEW_USER models put a button on the small card.
        return model.kind == Kind.LOGGED_OUT || model.kind == Kind.NEW_USER;
    }

    private static int backgroundFor(Backdrop backdrop) {
        switch (backdrop) {
            case HAPPY: return R.drawable.widget_bg_happy;
            case CELEBRATE: return R.drawable.widget_bg_proud;
            case WARM: return R.drawable.widget_bg_worried;
            case STALE: return R.drawable.widget_bg_stale;
            case FOCUS: return R.drawable.widget_bg_focus;
            case BREAK: return R.drawable.widget_bg_break;
            case ENCOURAGE: return R.drawable.widget_bg_encourage;
            case PAUSED: return R.drawable.widget_bg_paused;
            // Any backdrop not listed uses the normal background.
            default: return R.drawable.widget_bg_normal;
        }
    }

    private static int darsiFor(Mood mood) {
        switch (mood) {
            case HAPPY: return R.drawable.darsi_happy;
            case WORRIED: return R.drawable.darsi_worried;
            case ENCOURAGE: return R.drawable.darsi_encourage;
            case PROUD: return R.drawable.darsi_proud;
            // Any other mood uses the normal image.
            default: return R.drawable.darsi_normal;
        }
    }

    private static int cellIcon(Cell cell) {
        switch (cell) {
            case DONE: return R.drawable.ic_week_done;
            case TODAY_DONE: return R.drawable.ic_week_today_done;
            case TODAY_OPEN: return R.drawable.ic_week_today_open;
            case MISSED: return R.drawable.ic_week_missed;
            // Any cell not listed, such as a day still ahead, gets the future icon.
            default: return R.drawable.ic_week_future;
        }
    }

    /** A deep link into the app; each target gets its own request code. */
    public static PendingIntent open(Context context, Target target, int requestBase) {
        String path;
        switch (target) {
            case LIVE: path = "live"; break;
            case FOCUS: path = "focus"; break;
            default: path = "home"; break;
        }
        Uri uri = new Uri.Builder()
                .scheme(context.getString(R.string.custom_url_scheme))
                .authority("widget")
                .appendPath(path)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Naming MainActivity makes the intent explicit, whatever else handles the scheme.
        intent.setClass(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT lets a rebuild refresh an existing PendingIntent with the same code,
        // and Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        return PendingIntent.getActivity(
                context,
                requestBase + target.ordinal(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Responsive widgets only exist on Android 12+. */
    public static boolean responsiveSupported() {
        // Android 12 is API 31, the first level with the size-keyed RemoteViews constructor that
        // buildResponsive uses.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * DAY_ICONS and BARS each hold seven ids, matching WEEK_DAYS, and their lengths bound the
     * loops in drawWeek and drawChart.
     */
    private static final int[] DAY_ICONS = {
            R.id.widget_day_0, R.id.widget_day_1, R.id.widget_day_2, R.id.widget_day_3,
            R.id.widget_day_4, R.id.widget_day_5, R.id.widget_day_6,
    };
    private static final int[] BARS = {
            R.id.widget_bar_0, R.id.widget_bar_1, R.id.widget_bar_2, R.id.widget_bar_3,
            R.id.widget_bar_4, R.id.widget_bar_5, R.id.widget_bar_6,
    };
    private static final int[] BAR_LETTERS = {
            R.id.widget_bar_letter_0, R.id.widget_bar_letter_1, R.id.widget_bar_letter_2,
            R.id.widget_bar_letter_3, R.id.widget_bar_letter_4, R.id.widget_bar_letter_5,
            R.id.widget_bar_letter_6,
    };
    /**
     * PAGES sets the flipper to three slots.
     */
    private static final int[] PAGES = {
            R.id.widget_page_0, R.id.widget_page_1, R.id.widget_page_2,
    };

    /** The three layout sizes. */
    public enum Size {
        SMALL,
        MEDIUM,
        LARGE,
    }
}
