/*
 * Lists software package and disk image formats and tells whether a MIME type is one of them,
 * judging by the MIME type alone.
 */
package com.telsalix.search.types;

/**
 * Software packages and disk images; recognised by MIME type.
 */
public enum PackageTypes implements EnumTypes {

    _JAR("jar", "application/java-archive"),
    /**
     * isPackage compares this subtype exactly, so a WAR file is recognised only when detection
     * reports this very string.
     */
    _WAR("war", "application/x-tika-java-web-archive"),
    _APK("apk", "application/vnd.android.package-archive"),
    _DEB("deb", "application/x-debian-package"),
    _RPM("rpm", "application/x-rpm"),
    _DMG("dmg", "application/x-apple-diskimage");

    private final String ext;
    private final Mime mime;

    PackageTypes(String ext, String mimeStr) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
    }

    @Override
    public Category getCategory() {
        return Category.PACKAGE;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public Mime getMime() {
        return mime;
    }

    /**
     * Compares type and subtype exactly; a null MIME type gives false.
     */
    public static boolean isPackage(Mime mime) {
        for (PackageTypes t : values()) {
            if (t.mime.equals(mime)) return true;
        }
        return false;
    }
}
