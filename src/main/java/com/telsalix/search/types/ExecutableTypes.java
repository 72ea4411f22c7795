/*
 * Lists executable and native library formats and tells whether a MIME type is one of them,
 * judging by the MIME type only.
 */
package com.telsalix.search.types;

/**
 * Executables and native libraries; recognised by MIME type.
 */
public enum ExecutableTypes implements EnumTypes {

    _EXE("exe", "application/x-dosexec"),
    _DLL("dll", "application/x-msdownload"),
    _MSI("msi", "application/x-ms-installer"),
    /**
     * _ELF and _MACHO have an empty extension. isExecutable still finds them by MIME type, but
     * isMatch accepts them only for a file whose extension is also empty.
     */
    _ELF("", "application/x-executable"),
    _SO("so", "application/x-sharedlib"),
    _O("o", "application/x-object"),
    _MACHO("", "application/x-mach-o-executable"),
    _DYLIB("dylib", "application/x-mach-o-dylib");

    private final String ext;
    private final Mime mime;

    ExecutableTypes(String ext, String mimeStr) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
    }

    @Override
    public Category getCategory() {
        return Category.EXECUTABLE;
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
     * Scans every entry; a null or unlisted MIME type returns false.
     */
    public static boolean isExecutable(Mime mime) {
        for (ExecutableTypes t : values()) {
            if (t.mime.equals(mime)) return true;
        }
        return false;
    }
}
