package com.talrivel.video.data.models.custom;

/**
 * The role of a segment on the timeline. DEFAULT and EMPTY hold the user's media (EMPTY is a
 * removed clip shown as blank); the others are added around it by the app.
 */
public enum SegmentType {
    DEFAULT,
    EMPTY,
    FIRST_LOGO,
    FIRST_BLANK,
    END_LOGO;

    /**
     * True for the logo and blank segments that the app adds at the start and the end.
     */
    public boolean isSpecialType() {
        switch (this) {
            case FIRST_LOGO:
            case FIRST_BLANK:
            case END_LOGO:
                return true;
        }
        return false;
    }
}
