package com.telsalix.search.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Set;

/**
 * A MIME type ({@code type/subtype}) as detected by Tika, with how much the detection can be trusted.
 * Serialised by Gson as its {@code type/subtype} string.
 */
@JsonAdapter(Mime.GsonAdapter.class)
public class Mime {

    /** Top level types that a file name alone identifies reliably. */
    private static final Set<String> STRONG_TYPES = Set.of("image", "video", "audio");
    /** Catch-all subtypes Tika falls back on when it does not know better. */
    private static final Set<String> WEAK_SUBTYPES = Set.of("octet-stream", "plain");

    private final String type;
    private final String subtype;

    private Mime(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    /**
     * @param mime base type {@code type/subtype}, as Tika gives it
     */
    public static Mime build(String mime) {
        // Splits at the first slash: "image/png" gives image and png, and "a/b/c" gives a and b/c.
        // With no slash, the whole string is the type and the subtype is empty. A null argument
        // throws NullPointerException.
        int i = mime.indexOf('/');
        return i < 0 ? new Mime(mime, "") : new Mime(mime.substring(0, i), mime.substring(i + 1));
    }

    /**
     * Picks between two weak detections: the first, unless it is the unknown binary type.
     */
    public static Mime pickOne(Mime first, Mime second) {
        // The second is returned even if it is unknown too. A null first throws.
        return first.isUnknown() ? second : first;
    }

    public String getType() {
        return type;
    }

    public boolean isStrongType() {
        return STRONG_TYPES.contains(type);
    }

    /**
     * text/plain and application/octet-stream are weak subtypes; application/pdf is strong.
     */
    public boolean isStrongSubtype() {
        return !WEAK_SUBTYPES.contains(subtype);
    }

    private boolean isUnknown() {
        return "application".equals(type) && "octet-stream".equals(subtype);
    }

    @Override
    public boolean equals(Object o) {
        // Case-sensitive: Image/PNG does not equal image/png.
        return o instanceof Mime m && type.equals(m.type) && subtype.equals(m.subtype);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, subtype);
    }

    @Override
    public String toString() {
        // A type built without a slash prints with a trailing one: "text" gives "text/".
        return type + "/" + subtype;
    }

    static class GsonAdapter implements JsonSerializer<Mime> {
        @Override
        public JsonElement serialize(Mime mime, Type type, JsonSerializationContext context) {
            // Gson writes the MIME type as a plain string, for example "image/png".
            return new JsonPrimitive(mime.toString());
        }
    }
}
