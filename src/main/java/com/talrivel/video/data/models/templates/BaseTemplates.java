package com.talrivel.video.data.models.templates;

import java.util.ArrayList;

/**
 * A list of templates as read from a configuration.
 */
public class BaseTemplates<T> extends ArrayList<T> {
}
