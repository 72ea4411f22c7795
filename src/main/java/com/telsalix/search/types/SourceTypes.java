/*
 * Lists source code and text formats as extension plus MIME type pairs and tells whether a
 * detection matches one of them. Through isMatch, both the MIME type and the extension must agree.
 */
package com.telsalix.search.types;

/**
 * Source code and plain text files.
 */
public enum SourceTypes implements EnumTypes {

    _TXT("txt", "text/plain"),
    _MD("md", "text/markdown"),
    _CSV("csv", "text/csv"),
    _JAVA("java", "text/x-java-source"),
    _C("c", "text/x-csrc"),
    _H("h", "text/x-chdr"),
    _CPP("cpp", "text/x-c++src"),
    _HPP("hpp", "text/x-c++hdr"),
    _CS("cs", "text/x-csharp"),
    _PY("py", "text/x-python"),
    _JS("js", "text/javascript"),
    /**
     * _TS shares text/plain with _TXT, so the extension decides: notes.txt and app.ts detected as
     * text/plain both pass, but app.ts under any other MIME type does not.
     */
    _TS("ts", "text/plain"),
    _GO("go", "text/x-go"),
    _RB("rb", "text/x-ruby"),
    _PHP("php", "text/x-php"),
    _PL("pl", "text/x-perl"),
    _LUA("lua", "text/x-lua"),
    _SCALA("scala", "text/x-scala"),
    _GROOVY("groovy", "text/x-groovy"),
    _SH("sh", "application/x-sh"),
    _BAT("bat", "application/x-bat"),
    _SQL("sql", "text/x-sql"),
    _HTML("html", "text/html"),
    _CSS("css", "text/css"),
    _XML("xml", "application/xml"),
    _JSON("json", "application/json"),
    /**
     * yaml and yml share one MIME type, and each needs its own entry because the extension is
     * matched too.
     */
    _YAML("yaml", "text/x-yaml"),
    _YML("yml", "text/x-yaml");

    private final String ext;
    private final Mime mime;

    SourceTypes(String ext, String mimeStr) {
        this.ext = ext;
        this.mime = Mime.build(mimeStr);
    }

    @Override
    public Category getCategory() {
        return Category.SOURCE;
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
     * An extension listed under a different MIME type fails: script.sh detected as text/plain
     * returns false, since _SH expects application/x-sh and _TXT expects txt.
     */
    public static boolean isSource(Mime mime, String ext) {
        for (SourceTypes t : values()) {
            if (t.isMatch(mime, ext)) return true;
        }
        return false;
    }
}
