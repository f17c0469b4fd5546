package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrivel.video.data.models.effects.SpeedInterpolator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * equals(self, other, comparator) as entity equals() bodies and UriUtils.equals use it (a stored
 * entity may come back as a subclass proxy, a Uri as another Uri subclass), and clone as
 * MediaSegment.copyFrom uses it for effects.
 */
public class ObjectUtilsTest {

    static class Entity {
        final String name;

        Entity(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return ObjectUtils.equals(this, o, (a, b) -> a.name.equals(b.name));
        }

        @Override
        public int hashCode() {
            return ObjectUtils.getHashCodeInt(name);
        }
    }

    static class EntityProxy extends Entity {
        EntityProxy(String name) {
            super(name);
        }
    }

    static class OtherEntityProxy extends Entity {
        OtherEntityProxy(String name) {
            super(name);
        }
    }

    @Test
    public void equalsComparesSubclassInstancesAndRejectsOthers() {
        Entity entity = new Entity("a.mp4");

        assertTrue(entity.equals(new EntityProxy("a.mp4")));
        assertTrue(new EntityProxy("a.mp4").equals(entity));
        // Sibling classes, as Uri.parse and Uri.fromFile give, compare by the comparator too.
        assertTrue(new EntityProxy("a.mp4").equals(new OtherEntityProxy("a.mp4")));
        assertFalse(entity.equals(new EntityProxy("b.mp4")));
        // Not an Entity: false without the comparator's cast.
        assertFalse(entity.equals("a.mp4"));
        assertFalse(entity.equals(null));
    }

    @Test
    public void cloneCopiesDeeply() {
        SpeedInterpolator speed = new SpeedInterpolator();
        speed.setBaseSpeed(2f);
        List<EffectInterpolator> list = new ArrayList<>();
        list.add(speed);

        List<EffectInterpolator> copy = ObjectUtils.clone(list);
        assertNotSame(list, copy);
        assertNotSame(speed, copy.get(0));
        assertEquals(2f, ((SpeedInterpolator) copy.get(0)).getBaseSpeed(), 0f);

        speed.setBaseSpeed(3f);
        assertEquals(2f, ((SpeedInterpolator) copy.get(0)).getBaseSpeed(), 0f);
        assertNull(ObjectUtils.clone(null));
    }
}
