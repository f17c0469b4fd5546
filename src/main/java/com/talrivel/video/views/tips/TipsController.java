/*
 * Defines the app's tips as factory methods and links some of them into sequences. Each call
 * builds new Tips objects. A later tip in a chain builds the earlier tips it depends on, and its
 * condition requires each of them to be shown already or no longer eligible, and the user not to
 * have done the action this tip points to. Shown state and click flags live in preferences, so
 * these conditions read the stored values again each time they run. The group 2 and 3 tips always
 * pass their condition, so only their shown flag limits them.
 */
package com.talrivel.video.views.tips;

import android.graphics.drawable.Drawable;

import com.talrivel.video.R;
import com.talrivel.video.photos.RepositoryProviders;

public class TipsController extends TipsBaseController {

    public static Tips tips1_1() {
        // Eligible until a genre click is recorded; no action drawable and the default delay.
        Tips tips = create(
                "tips1_1",
                R.string.tips1_1_title,
                R.string.tips1_1_desc,
                null,
                () -> !TipsUtils.isClickedToGenre());
        return tips;
    }

    public static Tips tips1_2() {
        Tips tips1_1 = tips1_1();
        // Eligible once tips1_1 has been shown or its condition is false, and until the
        // create-film click is recorded. Example: on first run tips1_1 is unshown and no genre
        // click is stored, so tips1_1 still qualifies and this tip waits.
        Tips tips = create(
                "tips1_2",
                R.string.tips1_2_title,
                R.string.tips1_2_desc,
                R.drawable.ic_done_2,
                () -> (tips1_1.isShowed(TipsUtils.getPrefs()) || !tips1_1.checkConditions()) && !TipsUtils.isClickedToCreateFilm()
                );
        return tips;
    }

    public static Tips tips1_3() {
        Tips tips1_1 = tips1_1();
        Tips tips1_2 = tips1_2();
        // Needs both tips1_1 and tips1_2 to be shown or ineligible, and no jam click recorded.
        Tips tips = create(
                "tips1_3",
                R.string.tips1_3_title,
                R.string.tips1_3_desc,
                R.drawable.ic_dice_3,
                () -> (tips1_1.isShowed(TipsUtils.getPrefs()) || !tips1_1.checkConditions()) && (tips1_2.isShowed(TipsUtils.getPrefs()) || !tips1_2.checkConditions())
                        && !TipsUtils.isClickedToJam()
        );
        return tips;
    }

    public static Tips tips1_4() {
        Tips tips1_1 = tips1_1();
        Tips tips1_2 = tips1_2();
        // Same chain as tips1_3 but also needs the was_show_create_film flag, and stops once the
        // add-content click is recorded.
        Tips tips = create(
                "tips1_4",
                R.string.tips1_4_title,
                R.string.tips1_4_desc,
                R.drawable.ic_plus,
                () -> TipsUtils.wasShowCreateFilm()
                        && (tips1_1.isShowed(TipsUtils.getPrefs()) || !tips1_1.checkConditions())
                        && (tips1_2.isShowed(TipsUtils.getPrefs()) || !tips1_2.checkConditions())
                        && !TipsUtils.isClickedToAddContent()
        );
        return tips;
    }

    public static Tips tips1_5() {
        Tips tips1_4 = tips1_4();
        // Delay of 200; it is linked only to tips1_4, whose own condition checks tips1_1 and
        // tips1_2 again every time it is evaluated.
        Tips tips = create(
                "tips1_5",
                R.string.tips1_5_title,
                R.string.tips1_5_desc,
                200,
                R.drawable.ic_trim,
                () -> (tips1_4.isShowed(TipsUtils.getPrefs()) || !tips1_4.checkConditions())
                        && !TipsUtils.isClickedToTrim()
        );
        return tips;
    }

    public static Tips tips1_6() {
        Tips tips1_5 = tips1_5();
        // Follows tips1_5 the same way, so evaluating it runs the whole chain back through
        // tips1_4, tips1_2 and tips1_1.
        Tips tips = create(
                "tips1_6",
                R.string.tips1_6_title,
                R.string.tips1_6_desc,
                200,
                R.drawable.ic_settings,
                () -> (tips1_5.isShowed(TipsUtils.getPrefs()) || !tips1_5.checkConditions())
                        && !TipsUtils.isClickedToSettings()
        );
        return tips;
    }


    public static Tips tips2_1() {
        return create(
                "tips2_1",
                R.string.tips2_1_title,
                R.string.tips2_1_desc,
                null,
                () -> true);
    }

    public static Tips tips2_2(Drawable actionDrawable) {
        return create(
                "tips2_2",
                R.string.tips2_2_title,
                R.string.tips2_2_desc,
                200,
                actionDrawable,
                () -> true);
    }

    public static Tips tips3_1() {
        return create(
                "tips3_1",
                R.string.tips3_1_title,
                R.string.tips3_1_desc,
                null,
                () -> true);
    }

    public static Tips tips3_2() {
        // The (Drawable) cast is needed because a bare null after a long delay would match both
        // the Integer and the Drawable overloads.
        return create(
                "tips3_2",
                R.string.tips3_2_title,
                R.string.tips3_2_desc,
                200,
                (Drawable) null,
                () -> true);
    }

    public static Tips tips3_3() {
        return create(
                "tips3_3",
                R.string.tips3_3_title,
                R.string.tips3_3_desc,
                200,
                (Drawable) null,
                () -> true);
    }


    public static Tips tips4_1() {
        // The condition is the selected_files flag, passed as a method reference.
        return create(
                "tips4_1",
                R.string.tips4_1_title,
                R.string.tips4_1_desc,
                500,
                R.drawable.shape_highlights_off,
                TipsUtils::selectedFiles);
    }

    public static Tips tips4_2() {
        Tips tips4_1 = tips4_1();
        // Needs tips4_1 to have actually been shown, not merely be ineligible, and the account
        // repository to have no auth token.
        return create(
                "tips4_2",
                R.string.tips4_2_title,
                R.string.tips4_2_desc,
                null,
                () -> tips4_1.isShowed(TipsUtils.getPrefs()) && !RepositoryProviders.getAccountRepository().hasAuthToken());
    }
}
