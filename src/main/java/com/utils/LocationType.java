package com.utils;

/**
 * The levels of a place name, from the widest stored one to the narrowest; WORLD groups every
 * place together.
 */
public enum LocationType {
    COUNTRY,
    ADMIN_AREA,
    CITY,
    PLACE,
    WORLD
}
