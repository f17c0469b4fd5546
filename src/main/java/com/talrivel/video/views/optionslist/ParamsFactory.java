/*
 * Builds the parameter items for a media segment and the extra info each item shows.
 * getParamsForSegment picks the parameters by media type and reads their current values from the
 * segment's effects. createParamInfo turns one value into a wrapper whose call builds a
 * ParamAddInfoData, and OptionsListView.updateParamValue reuses it when a value changes.
 */
package com.talrivel.video.views.optionslist;

import com.talrivel.video.core.MediaSegment;
import com.talrivel.video.data.models.effects.ImageTransformEffect;
import com.talrivel.video.data.models.templates.SpeedMarker;
import com.utils.ArrayUtils;
import com.utils.Empty;

import java.util.List;

public class ParamsFactory
{
    /**
     * A null segment, or a media type other than VIDEO or IMAGE, gives an empty list. Video gets
     * SPEED then VOLUME, and image gets ROTATION, LAYOUT and RESET, in that display order.
     */
    public static List<ParamItem> getParamsForSegment(final MediaSegment segment)
    {
        if (segment != null)
        {
            switch (segment.getMediaInfo().getMediaType())
            {
                case VIDEO:
                    return ArrayUtils.toArrayList(new ParamItem[]{
                            new ParamItem(ParamType.SPEED,
                                    createParamInfo(ParamType.SPEED, segment.getSpeedEffect().getSpeedRate())),
                            new ParamItem(ParamType.VOLUME,
                                    createParamInfo(ParamType.VOLUME, segment.getVolumeEffect().getVolume()))});

                case IMAGE:
                    return ArrayUtils.toArrayList(new ParamItem[]{
                            new ParamItem(ParamType.ROTATION,
                                    createParamInfo(ParamType.ROTATION, segment.getImageTransformEffect().getFullRotationAngleInDegrees())),
                            new ParamItem(ParamType.LAYOUT,
                                    createParamInfo(ParamType.LAYOUT, segment.getImageTransformEffect().getLayoutType())),
                            new ParamItem(ParamType.RESET,
                                    createParamInfo(ParamType.RESET, Empty.EMPTY))});

                default:
                    break;
            }
        }

        return ArrayUtils.emptyList();
    }

    /**
     * The value is cast when this runs, but a new ParamAddInfoData is built from the captured
     * value on each call of the returned wrapper. SPEED and VOLUME need a Float, and a null or
     * another type throws here; LAYOUT needs a LayoutType.
     */
    public static ParamAddInfoWrapper createParamInfo(final ParamType type, final Object value)
    {
        switch (type)
        {
            case SPEED:
            {
                final float speed = (Float)value;

                // The label is the name of the SpeedMarker that findBySpeed returns for this rate.
                return () -> new ParamAddInfoData(type, SpeedMarker.findBySpeed(speed).getName());
            }

            case VOLUME:
            {
                final float volume = (Float)value;

                // Stored as a fraction and shown as a percent: 0.5f gives Math.round(50.0f) = 50,
                // so the label is "50%".
                return () -> new ParamAddInfoData(type, Math.round(volume * 100) + "%");
            }

            case LAYOUT:
            {
                final ImageTransformEffect.LayoutType layout = (ImageTransformEffect.LayoutType)value;

                return () -> new ParamAddInfoData(type, layout.getIconResId());
            }

            case ROTATION:
            case RESET:
                // These items show no value, so the value argument is ignored.
                return () -> new ParamAddInfoData(type);

            // Reached only by a constant that has no case here, so each new ParamType needs a
            // case.
            default:
                throw new IllegalArgumentException("Unknown param type: " + type.name());
        }
    }
}
