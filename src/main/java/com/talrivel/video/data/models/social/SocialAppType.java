package com.talrivel.video.data.models.social;

/**
 * The social apps offered as share buttons, in their default order.
 */
public enum SocialAppType {
    INSTAGRAM,
    TIKTOK,
    YOUTUBE,
    FACEBOOK,
    WHATSAPP
}
