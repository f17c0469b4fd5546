package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrivel.video.R;
import com.talrivel.video.data.models.social.SocialAppType;
import com.talrivel.video.db.entyties.HistoryInfo;

import java.util.Locale;

/**
 * Button of the result screen that shares the film straight into one social app: the app's icon
 * over its name. ShareButton_ inflates view_share_button into it and binds icon and text.
 */
public class ShareButton extends LinearLayout {

    protected ImageView icon;
    protected TextView text;
    @Nullable
    private SocialAppType appType;

    public ShareButton(Context context) {
        super(context);
    }

    public ShareButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShareButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void onShareButtonInit() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        icon.setImageResource(R.drawable.ic_share);
    }

    /**
     * Shows the social app of a history entry (whose id is the app's type name). An unknown id
     * leaves the button without an app.
     */
    public void bind(@NonNull HistoryInfo info) {
        appType = null;
        for (SocialAppType type : SocialAppType.values()) {
            if (type.name().equals(info.getId())) {
                appType = type;
            }
        }
        text.setText(appType != null ? getAppName(appType) : null);
        setContentDescription(text.getText());
    }

    /**
     * The type's name in title case: INSTAGRAM gives "Instagram".
     */
    private static String getAppName(@NonNull SocialAppType type) {
        String name = type.name().toLowerCase(Locale.US);
        return name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
    }

    @Nullable
    public SocialAppType getAppType() {
        return appType;
    }

    /**
     * The Android package of the button's app, or null without one.
     */
    @Nullable
    public String getAppPackage() {
        if (appType == null) {
            return null;
        }
        switch (appType) {
            case INSTAGRAM:
                return "com.instagram.android";
            case TIKTOK:
                return "com.zhiliaoapp.musically";
            case YOUTUBE:
                return "com.google.android.youtube";
            case FACEBOOK:
                return "com.facebook.katana";
            case WHATSAPP:
                return "com.whatsapp";
            default:
                return null;
        }
    }
}
