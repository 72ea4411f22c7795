// Stand-in for a Perforce server (p4d), read from a data folder; part of the p4java stand-in. Not the vendor's code.
package com.telsalix.p4java.standin;

import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.file.FileAction;
import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.mapapi.MapFlag;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.mapapi.MapTableT;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The depot of the Perforce stand-in: a data folder, read once per root, whose changes are replayed in
 * number order to derive revisions, sizes and digests (layout in the README / p4java.md §5). Writes
 * (attributes, keys, issued tickets) go to its {@code state/} subfolder.
 */
public final class DataFolder {
    /** Access levels, lowest first, as ranks of protections modes. */
    private static final Map<String, Integer> RANK = Map.of("list", 1, "read", 2, "branch", 3, "open", 3,
            "review", 3, "write", 4, "admin", 5, "owner", 5, "super", 6);
    private static final EnumSet<FileAction> NO_CONTENT =
            EnumSet.of(FileAction.DELETE, FileAction.MOVE_DELETE, FileAction.PURGE, FileAction.ARCHIVE);
    private static final long TICKET_LIFE = 43200;
    private static final Map<Path, DataFolder> OPEN = new ConcurrentHashMap<>();

    public final Path root;
    public final Properties server;
    public final boolean caseSensitive;
    /** login → email, full name, password. */
    public final Map<String, String[]> users = new LinkedHashMap<>();
    private final Map<String, List<String>> groups = new HashMap<>();
    /** mode, "user" or "group", name, host, path. */
    private final List<String[]> protects = new ArrayList<>();
    /** user → ticket, expiry (epoch s, 0 = none), from tickets.txt. */
    private final Map<String, String[]> tickets = new HashMap<>();
    public final List<String> streams;
    /** "ns::name", rev, uuid, version. */
    public final List<String[]> extensions = new ArrayList<>();
    public final Properties extensionConfig;
    public final TreeMap<Integer, Change> changes = new TreeMap<>();
    private final TreeMap<String, List<Rev>> files = new TreeMap<>();

    /** A submitted change. */
    public record Change(int id, String user, String client, Date date, boolean restricted, String description,
            List<Rev> revs) implements IChangelist {
        public int getId() {
            return id;
        }

        public Date getDate() {
            return date;
        }

        public String getUsername() {
            return user;
        }

        public String getClientId() {
            return client;
        }

        public String getDescription() {
            return description;
        }

        public Visibility getVisibility() {
            return restricted ? Visibility.RESTRICTED : Visibility.PUBLIC;
        }
    }

    /** A file revision; content is null for delete, move/delete, purge, archive. */
    public record Rev(String path, int rev, int change, FileAction action, String type, Path content, long size,
            String digest) {
    }

    private DataFolder(Path root) throws IOException, ParseException {
        this.root = root;
        server = properties(root.resolve("server.properties"));
        caseSensitive = Boolean.parseBoolean(server.getProperty("caseSensitive", "true"));
        extensionConfig = properties(root.resolve("extension-config.properties"));
        streams = lines("streams.txt");
        for (String line : lines("users.txt")) {
            String[] f = (line + "\t\t\t").split("\t", -1);
            users.put(f[0], new String[]{f[1], f[2], f[3]});
        }
        for (String line : lines("groups.txt")) {
            String[] f = fields(line, line.split(":", 2), 2);
            groups.put(f[0].trim(), List.of(f[1].trim().split("\\s+")));
        }
        for (String line : lines("protect.txt")) {
            protects.add(fields(line, line.trim().split("\\s+", 5), 5));
        }
        for (String line : lines("tickets.txt")) {
            String[] f = fields(line, line.split("\t"), 2);
            tickets.put(f[0], new String[]{f[1], f.length > 2 ? f[2] : "0"});
        }
        for (String line : lines("extensions.txt")) {
            extensions.add((line + "\t\t\t").split("\t", -1));
        }
        Path dir = root.resolve("changes");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path p : list.filter(p -> p.getFileName().toString().matches("\\d+")).toList()) {
                    loadChange(Integer.parseInt(p.getFileName().toString()), p);
                }
            }
        }
        for (Change change : changes.values()) {
            replay(change);
        }
    }

    /** @return the data folder at root (read once, then shared). */
    public static DataFolder open(Path root) throws ConnectionException {
        Path key = root.toAbsolutePath().normalize();
        if (!Files.isDirectory(key)) {
            throw new ConnectionException("No Perforce data folder at " + key);
        }
        try {
            return OPEN.computeIfAbsent(key, k -> {
                try {
                    return new DataFolder(k);
                } catch (IOException | ParseException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            });
        } catch (IllegalStateException e) {
            throw new ConnectionException("Bad Perforce data folder " + key + ": " + e.getMessage());
        }
    }

    /** Reads a spec file: "Field: value" lines, each followed by its indented continuation lines. */
    public static Map<String, List<String>> spec(Path file) throws IOException {
        Map<String, List<String>> spec = new LinkedHashMap<>();
        List<String> current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !Character.isWhitespace(line.charAt(0)) && line.contains(":")) {
                current = new ArrayList<>();
                spec.put(line.substring(0, line.indexOf(':')).trim(), current);
                line = line.substring(line.indexOf(':') + 1);
            }
            if (current != null && !line.isBlank()) {
                current.add(line.trim());
            }
        }
        return spec;
    }

    private void loadChange(int id, Path dir) throws IOException, ParseException {
        Map<String, List<String>> spec = spec(dir.resolve("change.txt"));
        Date date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(field(spec, "Date"));
        List<Rev> revs = new ArrayList<>();
        for (String line : spec.getOrDefault("Files", List.of())) {
            String[] f = fields(line, line.split("\t"), 2);
            FileAction action = FileAction.fromString(f[1]);
            Path content = NO_CONTENT.contains(action) ? null : dir.resolve("files").resolve(f[0].substring(2));
            if (content != null && !Files.isRegularFile(content)) {
                throw new IOException("change " + id + ": no content for " + f[0]);
            }
            revs.add(new Rev(f[0], 0, id, action, f.length > 2 ? f[2] : "text", content, 0, null));
        }
        changes.put(id, new Change(id, field(spec, "User"), field(spec, "Client"), date,
                "restricted".equals(field(spec, "Type")), String.join("\n", spec.getOrDefault("Description",
                List.of())) + "\n", revs));
    }

    /** @return the line's fields, or an IOException if it has fewer than n. */
    private static String[] fields(String line, String[] f, int n) throws IOException {
        if (f.length < n) {
            throw new IOException("bad line: " + line);
        }
        return f;
    }

    private static String field(Map<String, List<String>> spec, String name) {
        List<String> value = spec.get(name);
        return value == null || value.isEmpty() ? null : value.get(0);
    }

    /** Numbers the change's revisions and computes their sizes and MD5 digests. */
    private void replay(Change change) throws IOException {
        List<Rev> revs = change.revs();
        for (int i = 0; i < revs.size(); i++) {
            Rev r = revs.get(i);
            List<Rev> history = files.computeIfAbsent(r.path(), k -> new ArrayList<>());
            long size = r.content() == null ? 0 : Files.size(r.content());
            Rev rev = new Rev(r.path(), history.size() + 1, change.id(), r.action(), r.type(), r.content(), size,
                    r.content() == null ? null : md5(Files.readAllBytes(r.content())));
            history.add(rev);
            revs.set(i, rev);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the non-blank, non-comment lines of a file in the data folder (none if it is absent). */
    private List<String> lines(String name) throws IOException {
        Path file = root.resolve(name);
        if (!Files.exists(file)) {
            return new ArrayList<>();
        }
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
    }

    private static Properties properties(Path file) throws IOException {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        }
        return props;
    }

    /** @return a test of whether the pattern (Perforce wildcards) matches a whole value. */
    public Predicate<String> wild(String pattern) {
        MapTable table = new MapTable(caseSensitive);
        table.insert(pattern, pattern, MapFlag.MfMap);
        return value -> value != null && table.check(MapTableT.LHS, value) != null;
    }

    // ---- revisions

    /**
     * @param revSpec "" (head), #head, #none, #N, #=N, #a,b, @N, @=N, @a,b, @now, @yyyy/MM/dd[:HH:mm:ss]
     * @param all     every revision in the range (else the last one of each file)
     * @return the matching revisions, by path then revision
     */
    public List<Rev> resolve(String path, String revSpec, boolean all) throws RequestException {
        char kind = revSpec.isEmpty() ? '#' : revSpec.charAt(0);
        String v = revSpec.isEmpty() ? "head" : revSpec.substring(1);
        long lo;
        long hi;
        if (v.contains(",")) {
            lo = bound(kind, v.substring(0, v.indexOf(',')), true);
            hi = bound(kind, v.substring(v.indexOf(',') + 1), false);
        } else if (v.startsWith("=")) {
            lo = bound(kind, v.substring(1), true);
            hi = bound(kind, v.substring(1), false);
        } else {
            hi = bound(kind, v, false);
            lo = kind == '#' && !all && hi != Integer.MAX_VALUE ? hi : 0;
        }
        List<Rev> list = new ArrayList<>();
        Predicate<String> match = wild(path);
        for (Map.Entry<String, List<Rev>> e : files.entrySet()) {
            if (!match.test(e.getKey())) {
                continue;
            }
            List<Rev> in = e.getValue().stream().filter(r -> {
                long at = kind == '#' ? r.rev() : r.change();
                return at >= lo && at <= hi;
            }).toList();
            list.addAll(all || in.isEmpty() ? in : in.subList(in.size() - 1, in.size()));
        }
        return list;
    }

    private long bound(char kind, String v, boolean lower) throws RequestException {
        v = v.replaceFirst("^[#@]", "");
        if (v.matches("\\d+")) {
            return Long.parseLong(v);
        }
        if (v.equals("head") || v.equals("now")) {
            return lower ? 0 : Integer.MAX_VALUE;
        }
        if (v.equals("none")) {
            return lower ? 1 : 0;
        }
        try {
            // A date without a time is read here as 00:00:00 when it is the low end of a range and
            // as 23:59:59 otherwise, so a bare @yyyy/MM/dd takes in every change made on that day.
            // A Perforce server reads a bare date as midnight at the start of the day, so there
            // the same spec stops before that day's changes.
            String date = v.length() == 10 ? v + (lower ? ":00:00:00" : ":23:59:59") : v.replace(' ', ':');
            long t = new SimpleDateFormat("yyyy/MM/dd:HH:mm:ss").parse(date).getTime();
            if (kind == '@') {
                return changes.values().stream().filter(c -> lower ? c.date().getTime() >= t : c.date().getTime() <= t)
                        .mapToLong(Change::id).reduce(lower ? Integer.MAX_VALUE : 0, lower ? Math::min : Math::max);
            }
        } catch (ParseException e) {
            // falls through
        }
        throw new RequestException("Invalid changelist/client/label/date '" + kind + v + "'.");
    }

    /** @return the number of files whose head revision is not deleted. */
    public long liveFiles() {
        return files.values().stream().filter(h -> h.get(h.size() - 1).content() != null).count();
    }

    // ---- protections

    /** @return the protections lines that apply to the user (directly or by group) from the host. */
    public List<String[]> protectsFor(String user, String host) {
        List<String[]> list = new ArrayList<>();
        for (String[] p : protects) {
            Predicate<String> name = wild(p[2]);
            boolean who = "group".equals(p[1])
                    ? groups.entrySet().stream().anyMatch(g -> name.test(g.getKey()) && g.getValue().contains(user))
                    : name.test(user);
            if (who && wild(p[3]).test(host)) {
                list.add(p);
            }
        }
        return list;
    }

    /** @return a test of whether the protections give the user the access level on a path (last matching line wins). */
    public Predicate<String> access(String user, String host, String level) {
        MapTable table = new MapTable(caseSensitive);
        int want = RANK.get(level);
        for (String[] p : protectsFor(user, host)) {
            boolean exclude = p[4].startsWith("-");
            boolean exact = p[0].startsWith("=");
            int rank = RANK.getOrDefault(p[0].replace("=", ""), 0);
            if (exact ? rank == want : exclude ? rank <= want : rank >= want) {
                String lhs = exclude ? p[4].substring(1) : p[4];
                table.insert(lhs, lhs, exclude ? MapFlag.MfUnmap : MapFlag.MfMap);
            }
        }
        return path -> table.check(MapTableT.LHS, path) != null;
    }

    /** @throws AccessException unless some protections line gives the user at least the level. */
    public void require(String user, String host, String level) throws AccessException {
        for (String[] p : protectsFor(user, host)) {
            if (!p[0].startsWith("=") && !p[4].startsWith("-") && RANK.getOrDefault(p[0], 0) >= RANK.get(level)) {
                return;
            }
        }
        throw new AccessException("You don't have permission for this operation.");
    }

    // ---- tickets (tickets.txt, then state/tickets.properties: user=ticket expiry)

    public synchronized long ticketExpiry(String user, String ticket) throws IOException {
        String[] fixed = tickets.get(user);
        if (fixed != null && fixed[0].equals(ticket)) {
            return Long.parseLong(fixed[1]);
        }
        String[] issued = state("tickets.properties").getProperty(user, "- -1").split(" ");
        return issued[0].equals(ticket) ? Long.parseLong(issued[1]) : -1;
    }

    /** Checks the password and issues a ticket (the user's unexpired one, extended, if any). */
    public synchronized String login(String user, String password) throws AccessException, IOException {
        String[] u = users.get(user);
        if (u == null || !u[2].equals(password)) {
            throw new AccessException("Password invalid.");
        }
        Properties state = state("tickets.properties");
        String[] issued = state.getProperty(user, "- 0").split(" ");
        long now = System.currentTimeMillis() / 1000;
        String ticket = Long.parseLong(issued[1]) > now ? issued[0] : UUID.randomUUID().toString()
                .replace("-", "").toUpperCase();
        state.setProperty(user, ticket + " " + (now + TICKET_LIFE));
        store("tickets.properties", state);
        return ticket;
    }

    // ---- state: keys and attributes

    public synchronized Properties state(String name) throws IOException {
        Properties props = properties(root.resolve(name)); // seeded in the data folder, e.g. keys.properties
        props.putAll(properties(root.resolve("state").resolve(name)));
        return props;
    }

    private synchronized void store(String name, Properties props) throws IOException {
        Path file = root.resolve("state").resolve(name);
        Files.createDirectories(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            props.store(writer, null);
        }
    }

    public synchronized void putKeys(Map<String, String> keys) throws IOException {
        Properties props = state("keys.properties");
        props.putAll(keys);
        store("keys.properties", props);
    }

    private Path attributeDir(Rev rev) {
        return root.resolve("state").resolve("attributes").resolve(rev.path().substring(2) + "#" + rev.rev());
    }

    /** @return the revision's attributes whose names match the pattern, by name. */
    public synchronized Map<String, byte[]> attributes(Rev rev, String pattern) throws IOException {
        Map<String, byte[]> map = new TreeMap<>();
        Path dir = attributeDir(rev);
        Predicate<String> match = wild(pattern);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path p : list.toList()) {
                    String name = p.getFileName().toString();
                    if (match.test(name)) {
                        map.put(name, Files.readAllBytes(p));
                    }
                }
            }
        }
        return map;
    }

    /** Sets (or, for a null value, removes) an attribute of the revision. */
    public synchronized void setAttribute(Rev rev, String name, byte[] value) throws IOException, RequestException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new RequestException("Invalid attribute name '" + name + "'.");
        }
        Path file = attributeDir(rev).resolve(name);
        if (value == null) {
            Files.deleteIfExists(file);
        } else {
            Files.createDirectories(file.getParent());
            Files.write(file, value);
        }
    }
}
