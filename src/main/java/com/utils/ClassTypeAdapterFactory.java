/*
 * Gson factory that writes an "@type" field holding the class name in front of the fields of any
 * object whose class or superclass carries StoreType. When reading, it uses that field to pick the
 * concrete class. create wraps every requested type. The wrapper's read and write go through
 * getDelegate, which caches adapters for annotated classes by name and by Class. The name cache
 * lets later reads skip the class lookup. Every other value passes through to the next adapter in
 * Gson's chain.
 */
package com.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class ClassTypeAdapterFactory implements TypeAdapterFactory {
    private static final String TYPE_FIELD_NAME = "@type";
    private final Map<String, TypeAdapter<?>> typeNameToDelegate = new ConcurrentHashMap<>();
    private final Map<Class<?>, TypeAdapter<?>> typeToDelegate = new ConcurrentHashMap<>();

    // This walks the superclass chain only, so interfaces are not checked, and it returns false
    // once it passes Object.
    private static <T> boolean hasStoreTypeAnnotation(Class<T> clz) {
        if (clz != null) {
            StoreType annotation = clz.getAnnotation(StoreType.class);
            if (annotation != null) {
                return true;
            }
            return hasStoreTypeAnnotation(clz.getSuperclass());
        }
        return false;
    }

    // Primitive types such as int.class are not assignable to Object, so they take Gson's normal
    // adapter. Annotated classes get a delegate that skips this factory, cached under both the
    // class and its name. Other classes get a fresh, uncached delegate on each call.
    private <T> TypeAdapter<T> getDelegate(Gson gson, TypeToken<T> type) {
        Class clazz = Object.class;
        final Class<? super T> rawType = type.getRawType();
        if (clazz.isAssignableFrom(rawType)) {
            boolean x = hasStoreTypeAnnotation(rawType);
            if (x) {
                TypeAdapter<T> adapter = (TypeAdapter<T>) typeToDelegate.get(rawType);
                if (adapter == null) {
                    adapter = gson.getDelegateAdapter(this, type);
                    // Registering by name is what lets read resolve a later "@type" string without
                    // Class.forName.
                    typeNameToDelegate.put(rawType.getName(), adapter);
                    typeToDelegate.put(rawType, adapter);
                }
                return adapter;
            } else {
                return gson.getDelegateAdapter(this, type);
            }
        }
        return gson.getAdapter(type);
    }

    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
        // nullSafe writes JSON null for a null value and returns null for a null token before the
        // wrapper's read or write runs.
        return new ClassTypeAdapter<>(gson, type).nullSafe();
    }

    private class ClassTypeAdapter<T> extends TypeAdapter<T> {
        private final Gson gson;
        private final TypeToken<T> type;

        ClassTypeAdapter(final Gson gson, final TypeToken<T> type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public T read(JsonReader in) throws IOException {
            // The whole value is parsed into a tree first, so the type field can be inspected and
            // removed before delegating.
            JsonElement jsonElement = Streams.parse(in);
            if (jsonElement.isJsonObject()) {
                // 取得 type 方法 ⬇
                final JsonElement labelJsonElement = jsonElement.getAsJsonObject().remove(TYPE_FIELD_NAME);
                if (labelJsonElement != null) {
                    String name = labelJsonElement.getAsString();
                    TypeAdapter<?> adapter = typeNameToDelegate.get(name);
                    if (adapter == null) {
                        Class cls;
                        try {
                            // initialize is false, so resolving the name does not run the class's
                            // static initialisers.
                            cls = Class.forName(name, false, ClassTypeAdapterFactory.class.getClassLoader());
                        } catch (ClassNotFoundException e) {
                            throw new JsonParseException("Cannot find class " + name, e);
                        }
                        // Reading a field declared as Base with "@type" naming Sub succeeds only
                        // if Sub extends or implements Base and Sub or one of its superclasses is
                        // annotated.
                        if (!hasStoreTypeAnnotation(cls) || !type.getRawType().isAssignableFrom(cls)) {
                            throw new JsonParseException("cannot deserialize subtype named " + name);
                        }
                        adapter = getDelegate(gson, TypeToken.get(cls));
                        if (adapter == null) {
                            throw new JsonParseException("cannot deserialize subtype named "
                                    + name + "; did you forget to register a subtype?");
                        }
                    }
                    // The adapter may come from the name cache, in which case the checks above are
                    // not repeated for this call. The cast is unchecked.
                    return (T) adapter.fromJsonTree(jsonElement);
                }
            } else {
                if (jsonElement.isJsonNull()) {
                    return null;
                }
            }
            // Objects without "@type", and elements that are neither objects nor null (arrays,
            // primitives), are read with the declared type's own delegate.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(ClassTypeAdapterFactory.this, type);
            if (delegate == null) {
                throw new JsonParseException("cannot deserialize subtype " + type);
            }
            return delegate.fromJsonTree(jsonElement);
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            // The runtime class is used, not the declared type, so subclass fields are written and
            // the name is the concrete class.
            final Class<?> clazz = value.getClass();
            TypeAdapter adapter = getDelegate(gson, TypeToken.get(clazz));
            if (adapter == null) {
                throw new JsonParseException("cannot serialize " + clazz
                        + "; did you forget to register a subtype?");
            }
            boolean x = hasStoreTypeAnnotation(clazz);
            JsonElement jsonElement = adapter.toJsonTree(value);
            // Only JSON objects from annotated classes get the tag. Arrays, primitives and
            // unannotated objects are written unchanged.
            if (jsonElement.isJsonObject() && x) {
                // A new object is built so that "@type" comes first, followed by the delegate's
                // fields in their original order.
                final JsonObject jsonObject = new JsonObject();
                jsonObject.add(TYPE_FIELD_NAME, new JsonPrimitive(clazz.getName()));
                for (final Map.Entry<String, JsonElement> e : jsonElement.getAsJsonObject().entrySet()) {
                    jsonObject.add(e.getKey(), e.getValue());
                }
                Streams.write(jsonObject, out);
            } else {
                Streams.write(jsonElement, out);
            }
        }

    }
}
