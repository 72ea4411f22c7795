// Stand-in for the vendor's p4java (com.telsalix.p4java): only the members P4Search calls. Not the vendor's code.
package com.telsalix.p4java.impl.mapbased.rpc;

import com.telsalix.p4java.admin.IProperty;
import com.telsalix.p4java.admin.IProtectionEntry;
import com.telsalix.p4java.admin.ServerConfigurationValue;
import com.telsalix.p4java.client.IClient;
import com.telsalix.p4java.core.IChangelist;
import com.telsalix.p4java.core.IDepot;
import com.telsalix.p4java.core.IStreamSummary;
import com.telsalix.p4java.core.IUserSummary;
import com.telsalix.p4java.core.file.FileSpecOpStatus;
import com.telsalix.p4java.core.file.IExtendedFileSpec;
import com.telsalix.p4java.core.file.IFileSize;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.AccessException;
import com.telsalix.p4java.exception.ConfigException;
import com.telsalix.p4java.exception.ConnectionException;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.p4java.graph.ICommit;
import com.telsalix.p4java.impl.generic.core.ExtensionSummary;
import com.telsalix.p4java.impl.generic.core.MapEntry;
import com.telsalix.p4java.impl.generic.core.TempFileInputStream;
import com.telsalix.p4java.impl.generic.core.UserSummary;
import com.telsalix.p4java.impl.generic.core.file.ExtendedFileSpec;
import com.telsalix.p4java.impl.generic.core.file.FileSpec;
import com.telsalix.p4java.impl.mapbased.client.Client;
import com.telsalix.p4java.mapapi.MapTable;
import com.telsalix.p4java.option.UsageOptions;
import com.telsalix.p4java.option.server.GetDepotFilesOptions;
import com.telsalix.p4java.option.server.GetDepotsOptions;
import com.telsalix.p4java.option.server.GetExtendedFilesOptions;
import com.telsalix.p4java.option.server.GetFileContentsOptions;
import com.telsalix.p4java.option.server.GetFileSizesOptions;
import com.telsalix.p4java.option.server.GetKeysOptions;
import com.telsalix.p4java.option.server.GetPropertyOptions;
import com.telsalix.p4java.option.server.GetProtectionEntriesOptions;
import com.telsalix.p4java.option.server.GetStreamsOptions;
import com.telsalix.p4java.option.server.GetUsersOptions;
import com.telsalix.p4java.option.server.GraphCommitLogOptions;
import com.telsalix.p4java.option.server.KeyOptions;
import com.telsalix.p4java.option.server.SetFileAttributesOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.p4java.server.IServerInfo;
import com.telsalix.p4java.server.callback.IStreamingCallback;
import com.telsalix.p4java.standin.DataFolder;
import com.telsalix.p4java.standin.DataFolder.Change;
import com.telsalix.p4java.standin.DataFolder.Rev;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to the in-process Perforce stand-in. Only the rsh port {@code rsh:p4d -r <root> -i} is served:
 * {@code <root>} names the data folder ({@link DataFolder}; in double quotes if it holds spaces). Every command
 * but login needs a valid ticket for the user ({@link #setAuthTicket}), else AccessException; file commands
 * see only what the user's protections allow (list for files, read for fstat/print/sizes, write for attribute).
 */
public class NtsServerImpl extends RpcServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(NtsServerImpl.class);
    private static final Pattern ROOT = Pattern.compile("-r\\s+(?:\"([^\"]*)\"|(\\S+))");
    private String address;
    private Path root;
    private DataFolder data;
    private boolean connected;
    private String user;
    private String ticket;
    private String host = "127.0.0.1";
    private IClient client;
    /** Access tests of the session's user by level. */
    private final Map<String, Predicate<String>> access = new HashMap<>();

    /** A protections line as returned by protects. */
    private static final class ProtectionEntry extends MapEntry implements IProtectionEntry {
        private final String mode;

        ProtectionEntry(int order, String[] line) {
            super(order, line[4]);
            this.mode = line[0];
        }

        @Override
        public String getMode() {
            return mode;
        }
    }

    private record Property(String getName, String getValue) implements IProperty {
    }

    private record FileSize(long getFileCount, long getFileSize) implements IFileSize {
    }

    /** An I/O step whose IOException becomes a ConnectionException. */
    private interface Io<T> {
        T call() throws IOException, P4JavaException;
    }

    protected void init(String host, int port, Properties props, UsageOptions opts, boolean secure, String rsh)
            throws ConnectionException, ConfigException {
        address = rsh != null ? "rsh:" + rsh : host + ":" + port;
        if (rsh != null) {
            Matcher m = ROOT.matcher(rsh);
            if (!m.find()) {
                throw new ConfigException("No '-r <root>' in the rsh command: " + rsh);
            }
            root = Path.of(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (props != null && props.getProperty("ipaddr") != null) {
            this.host = props.getProperty("ipaddr");
        }
    }

    public void connect() throws ConnectionException {
        if (root == null) {
            throw new ConnectionException("The Perforce stand-in serves only 'rsh:p4d -r <root> -i', not " + address);
        }
        data = DataFolder.open(root);
        MapTable.setDefaultCaseSensitive(data.caseSensitive);
        connected = true;
    }

    public void disconnect() throws ConnectionException, AccessException {
        // Only the flag is cleared and nothing is closed, whereas p4java ends its connection to
        // the server.
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserName() {
        return user;
    }

    public void setAuthTicket(String user, String ticket) {
        this.user = user;
        this.ticket = ticket;
        access.clear();
    }

    public String getAuthTicket() {
        return ticket;
    }

    /** p4 login: checks the user's password and takes the ticket it issues. */
    public void login(String password) throws P4JavaException {
        if (!connected) {
            throw new ConnectionException("Not connected to " + address);
        }
        ticket = io(() -> data.login(user, password));
    }

    /** p4 login -s. */
    public String getLoginStatus() throws P4JavaException {
        data();
        long left = ticketLife();
        return "User " + user + " ticket expires in " + left / 3600 + " hours " + left % 3600 / 60 + " minutes.";
    }

    public String addTrust(String fingerprint) {
        // Nothing is recorded, whereas p4java writes the fingerprint to its trust file.
        LOGGER.info("Trust for {} ignored by the stand-in: {}", address, fingerprint);
        return fingerprint;
    }

    public void setIgnoreFileName(String ignoreFileName) {
        // The name is only logged, whereas p4java uses it as the P4IGNORE file name.
        LOGGER.debug("Ignore file name: {}", ignoreFileName);
    }

    public int getServerVersion() {
        // Read from server.properties with a fixed default, whereas p4java takes the version from
        // the server's reply.
        return data == null ? 0 : Integer.parseInt(data.server.getProperty("serverVersion", "20241"));
    }

    public int getServerVersionNumber() {
        return getServerVersion();
    }

    public int getClientApiLevel() {
        return data == null ? 0 : Integer.parseInt(data.server.getProperty("clientApiLevel", "96"));
    }

    /** p4 info. */
    public IServerInfo getServerInfo() throws P4JavaException {
        String value = data().server.getProperty("serverAddress", address);
        // Only the server address is given, whereas p4java fills in every field that p4 info
        // returns.
        return () -> value;
    }

    @Override
    public IClient getCurrentClient() {
        return client;
    }

    public void setCurrentClient(IClient client) {
        this.client = client;
    }

    /** p4 client -o: the spec in clients/&lt;name&gt;.txt, or null if there is none. */
    public IClient getClient(String name) throws P4JavaException {
        Path file = data().root.resolve("clients").resolve(name + ".txt");
        if (name.contains("/") || !Files.isRegularFile(file)) {
            return null;
        }
        Map<String, List<String>> spec = io(() -> DataFolder.spec(file));
        return new Client(name, spec.getOrDefault("Root", List.of("")).get(0), spec.getOrDefault("View", List.of()));
    }

    public String createClient(IClient newClient) throws P4JavaException {
        throw new RequestException("Client specs are read-only in the Perforce stand-in.");
    }

    public String deleteClient(String name, boolean force) throws RequestException {
        throw new RequestException("Client specs are read-only in the Perforce stand-in.");
    }

    public List<IDepot> getDepots(GetDepotsOptions opts) throws P4JavaException {
        throw new RequestException("p4 depots is not served by the Perforce stand-in.");
    }

    public List<ICommit> getGraphCommitLogList(GraphCommitLogOptions opts) throws P4JavaException {
        throw new RequestException("p4 graph log is not served by the Perforce stand-in.");
    }

    // ---- commands by name

    public Map<String, Object>[] execMapCmd(String cmd, String[] args, Map<String, Object> in)
            throws P4JavaException {
        @SuppressWarnings("unchecked")
        Map<String, Object>[] maps = run(cmd, args).toArray(new Map[0]);
        return maps;
    }

    public List<Map<String, Object>> execMapCmdList(CmdSpec cmd, String[] args, Map<String, Object> in)
            throws P4JavaException {
        return run(cmd.toString(), args);
    }

    /** Runs the command and hands each result map to the callback; the stream is over when this returns. */
    public void execStreamingMapCommand(String cmd, String[] args, Map<String, Object> in,
            IStreamingCallback callback, int key) throws P4JavaException {
        // All result maps are built before the first callback, whereas p4java hands each one over
        // as the server sends it.
        List<Map<String, Object>> maps = run(cmd, args);
        callback.startResults(key);
        try {
            for (Map<String, Object> map : maps) {
                if (!callback.handleResult(map, key)) {
                    break;
                }
            }
        } finally {
            callback.endResults(key);
        }
    }

    /** Commands by name; a refused command gives one error map ("code" = "error", "data" = message). */
    private List<Map<String, Object>> run(String cmd, String[] args) throws P4JavaException {
        data();
        List<String> argList = new ArrayList<>(Arrays.asList(args));
        try {
            return switch (cmd) {
                case "changes" -> changes(argList);
                case "describe" -> describe(argList);
                case "license" -> List.of(license());
                case "ping" -> List.of(ping());
                case "key" -> List.of(key(argList));
                case "attribute" -> attribute(argList);
                case "login" -> List.of(map("User", user, "TicketExpiration", String.valueOf(ticketLife())));
                // Any other command is refused with an error map, whereas p4java sends every
                // command to the server.
                default -> throw new RequestException("Unknown command.  Try 'p4 help' for info.");
            };
        } catch (RequestException e) {
            return List.of(error(e.getMessage()));
        }
    }

    /** @return an error message map, as p4 gives for a refused command or file. */
    private static Map<String, Object> error(String message) {
        return map("code", "error", "data", message, "severity", "3");
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** p4 changes [-u user] [-e N] path[@range]..., newest first. */
    private List<Map<String, Object>> changes(List<String> args) throws P4JavaException {
        String byUser = flag(args, "-u");
        String min = flag(args, "-e");
        List<Integer> ids = new ArrayList<>();
        for (String arg : args) {
            FileSpec spec = new FileSpec(arg);
            String range = spec.getRevSpec().startsWith("@") ? spec.getRevSpec() : "";
            for (Rev r : data.resolve(depotPath(spec.getDepotPathString()), range, true)) {
                if (!ids.contains(r.change()) && can("list", r.path())) {
                    ids.add(r.change());
                }
            }
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Change c : data.changes.descendingMap().values()) {
            if (ids.contains(c.id()) && visible(c) && (byUser == null || byUser.equals(c.user()))
                    && (min == null || c.id() >= Integer.parseInt(min))) {
                list.add(changeMap(c));
            }
        }
        return list;
    }

    /** @return the fields p4 changes and p4 describe give for a change. */
    private static Map<String, Object> changeMap(Change c) {
        return map("change", String.valueOf(c.id()), "time", String.valueOf(c.date().getTime() / 1000),
                "user", c.user(), "client", c.client(), "status", "submitted",
                "changeType", c.restricted() ? "restricted" : "public", "desc", c.description());
    }

    /** Removes a flag and returns its value ("-uX" or "-u X"), or null if absent. */
    private static String flag(List<String> args, String name) throws RequestException {
        for (Iterator<String> it = args.iterator(); it.hasNext(); ) {
            String arg = it.next();
            if (arg.startsWith(name)) {
                it.remove();
                if (arg.length() > name.length()) {
                    return arg.substring(name.length());
                }
                if (!it.hasNext()) {
                    throw new RequestException("Missing argument for " + name + ".");
                }
                String value = it.next();
                it.remove();
                return value;
            }
        }
        return null;
    }

    /** @return true if the user's protections give the level on the path. */
    private boolean can(String level, String path) {
        return access.computeIfAbsent(level, l -> data.access(user, host, l)).test(path);
    }

    /** @return true unless the change is restricted and the user can read none of its files. */
    private boolean visible(Change c) {
        return !c.restricted() || c.revs().stream().anyMatch(r -> can("read", r.path()));
    }

    private Change change(int id) throws RequestException {
        Change c = data.changes.get(id);
        if (c == null || !visible(c)) {
            throw new RequestException("Change " + id + " unknown.");
        }
        return c;
    }

    /** p4 change -o N. */
    public IChangelist getChangelist(int id) throws P4JavaException {
        data();
        return change(id);
    }

    /** p4 describe -s N...: one map per change, files indexed (depotFileN, revN, ...), path = their common dir. */
    private List<Map<String, Object>> describe(List<String> args) throws RequestException {
        args.remove("-s");
        List<Map<String, Object>> list = new ArrayList<>();
        for (String arg : args) {
            Change c = change(Integer.parseInt(arg));
            Map<String, Object> map = changeMap(c);
            String dir = null;
            int i = 0;
            for (Rev r : c.revs()) {
                if (can("list", r.path())) {
                    String parent = r.path().substring(0, r.path().lastIndexOf('/') + 1);
                    dir = dir == null ? parent : commonDir(dir, parent);
                    map.putAll(map("depotFile" + i, r.path(), "action" + i, r.action().toString(), "type" + i, r.type(),
                            "rev" + i, String.valueOf(r.rev())));
                    if (r.content() != null) {
                        map.putAll(map("fileSize" + i, String.valueOf(r.size()), "digest" + i, r.digest()));
                    }
                    i++;
                }
            }
            if (dir != null) {
                map.put("path", dir + "...");
            }
            list.add(map);
        }
        return list;
    }

    private static String commonDir(String a, String b) {
        int n = 0;
        while (n < Math.min(a.length(), b.length()) && a.charAt(n) == b.charAt(n)) {
            n++;
        }
        return a.substring(0, a.lastIndexOf('/', n - 1) + 1);
    }

    /** p4 license -u: always an unlicensed server (there is no licence in the stand-in). */
    private Map<String, Object> license() throws P4JavaException {
        Properties p = data.server;
        long clients;
        try (var list = Files.list(data.root.resolve("clients"))) {
            clients = list.count();
        } catch (IOException e) {
            clients = 0;
        }
        return map("isLicensed", "no", "userCount", String.valueOf(data.users.size()),
                "userLimit", p.getProperty("license.userLimit", "5"), "clientCount", String.valueOf(clients),
                "clientLimit", p.getProperty("license.clientLimit", "20"),
                "fileCount", String.valueOf(data.liveFiles()), "fileLimit", p.getProperty("license.fileLimit", "1000"),
                "repoCount", "0", "repoLimit", p.getProperty("license.repoLimit", "3"));
    }

    /** The ping extension: a GET of the URL it is configured with; result "text:&lt;HTTP status&gt;". */
    private Map<String, Object> ping() throws RequestException {
        String name = "helix-core-search-ping";
        String url = data.extensionConfig.getProperty(name + ".url");
        if (url == null || data.extensions.stream().noneMatch(e -> e[0].endsWith("::" + name))) {
            throw new RequestException("Extension " + name + " is not installed or has no url.");
        }
        int code;
        try {
            HttpURLConnection http = (HttpURLConnection) URI.create(url).toURL().openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            code = http.getResponseCode();
            http.disconnect();
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("ping {} failed: {}", url, e.toString());
            code = 503;
        }
        return map("result", "text:" + code);
    }

    /** p4 key name value and p4 key -m name value...; values are stored as given. */
    private Map<String, Object> key(List<String> args) throws P4JavaException {
        boolean many = args.remove("-m");
        if (args.isEmpty() || args.size() % 2 != 0 || args.size() > 2 && !many) {
            throw new RequestException("Usage: key [-m] name value ...");
        }
        data.require(user, host, "review");
        Map<String, String> keys = new LinkedHashMap<>();
        for (int i = 0; i < args.size(); i += 2) {
            keys.put(args.get(i), args.get(i + 1));
        }
        io(() -> {
            data.putKeys(keys);
            return null;
        });
        return map("key", args.get(0), "value", args.get(1));
    }

    /** p4 attribute -f [-T1] -n name -I file file...: one map per file (an error map on failure). */
    private List<Map<String, Object>> attribute(List<String> args) throws P4JavaException {
        args.remove("-f");
        args.remove("-T1");
        String name = flag(args, "-n");
        String input = flag(args, "-I");
        if (name == null || input == null || args.isEmpty()) {
            throw new RequestException("Usage: attribute -f -n name -I file file...");
        }
        Map<String, byte[]> values = Map.of(name, io(() -> Files.readAllBytes(Path.of(input))));
        List<Map<String, Object>> list = new ArrayList<>();
        for (IFileSpec f : setAttributes(args.stream().map(a -> (IFileSpec) new FileSpec(a)).toList(), values)) {
            list.add(f.getOpStatus() == FileSpecOpStatus.VALID ? map("depotFile", f.getDepotPathString(),
                    "rev", String.valueOf(f.getEndRevision()), "attr", name)
                    : error(f.getStatusMessage()));
        }
        return list;
    }

    // ---- typed commands

    /** p4 files [-a]. */
    public List<IFileSpec> getDepotFiles(List<IFileSpec> files, GetDepotFilesOptions opts) throws P4JavaException {
        data();
        List<IFileSpec> list = new ArrayList<>();
        for (IFileSpec f : files) {
            // Of the options only -a is honoured; p4java passes all of them to p4 files.
            List<Rev> revs = revs(f, opts != null && opts.isAllRevs(), "list", list);
            revs.forEach(r -> list.add(new FileSpec(r.path(), r.rev(), r.change(), r.action(), r.type())));
        }
        return list;
    }

    /** p4 fstat [-Ol] [-Oa -A pattern]: head* fields describe the revision named (head by default). */
    public List<IExtendedFileSpec> getExtendedFiles(List<IFileSpec> files, GetExtendedFilesOptions opts)
            throws P4JavaException {
        data();
        List<IFileSpec> errors = new ArrayList<>();
        List<IExtendedFileSpec> list = new ArrayList<>();
        for (IFileSpec f : files) {
            for (Rev r : revs(f, false, "read", errors)) {
                ExtendedFileSpec spec = ExtendedFileSpec.fstat(r.path(), r.rev(), r.change(), r.action(), r.type());
                if (opts.getAncilliaryOptions().isFileSizeDigest()) {
                    spec.setSizeDigest(r.size(), r.digest());
                }
                if (opts.getAncilliaryOptions().isShowAttributes()) {
                    spec.getAttributes().putAll(io(() -> data.attributes(r, opts.getAttributePattern())));
                }
                list.add(spec);
            }
        }
        errors.forEach(e -> list.add(new ExtendedFileSpec(e.getOpStatus(), e.getStatusMessage())));
        return list;
    }

    /**
     * p4 print -q [offset/size] of one revision into a temporary file ({@link TempFileInputStream}), or with -T
     * one of its attributes; null if there is no such revision, content or attribute.
     */
    public InputStream getFileContents(List<IFileSpec> files, GetFileContentsOptions opts) throws P4JavaException {
        Rev r = printable(files);
        if (r == null) {
            return null;
        }
        if (opts.getAttribute() != null) {
            byte[] value = io(() -> data.attributes(r, opts.getAttribute()).get(opts.getAttribute()));
            return value == null ? null : new ByteArrayInputStream(value);
        }
        return io(() -> {
            Path tmp = Files.createTempFile("p4print-", ".tmp");
            try (FileChannel in = FileChannel.open(r.content());
                 FileChannel out = FileChannel.open(tmp, StandardOpenOption.WRITE)) {
                long end = opts.getSize() > 0 ? Math.min(in.size(), opts.getOffset() + opts.getSize()) : in.size();
                for (long pos = opts.getOffset(); pos < end; ) {
                    pos += in.transferTo(pos, end - pos, out);
                }
            }
            return new TempFileInputStream(tmp.toFile());
        });
    }

    /** p4 print into a buffer: from the offset, up to the size or the buffer's room. */
    public long getFileContents(ByteBuffer buffer, List<IFileSpec> files, GetFileContentsOptions opts)
            throws P4JavaException {
        Rev r = printable(files);
        if (r == null) {
            return 0;
        }
        return io(() -> {
            try (FileChannel in = FileChannel.open(r.content())) {
                in.position(opts.getOffset());
                int room = (int) Math.min(buffer.remaining(), opts.getSize() > 0 ? opts.getSize() : Long.MAX_VALUE);
                ByteBuffer slice = buffer.slice().limit(room);
                while (slice.hasRemaining() && in.read(slice) >= 0) {
                    // reads until full or end of file
                }
                buffer.position(buffer.position() + slice.position());
                return (long) slice.position();
            }
        });
    }

    /** @return the revision the first spec names, if it has content. */
    private Rev printable(List<IFileSpec> files) throws P4JavaException {
        data();
        List<Rev> revs = revs(files.get(0), false, "read", new ArrayList<>());
        return revs.isEmpty() || revs.get(0).content() == null ? null : revs.get(0);
    }

    /** p4 attribute -f -n name -i: sets the attribute from the stream. */
    public List<IFileSpec> setFileAttributes(List<IFileSpec> files, String name, InputStream in,
            SetFileAttributesOptions opts) throws P4JavaException {
        data();
        byte[] bytes = io(in::readAllBytes);
        return setAttributes(files, Map.of(name, bytes));
    }

    /** p4 attribute -f -n name -v value...; a null value removes the attribute. */
    public List<IFileSpec> setFileAttributes(List<IFileSpec> files, Map<String, String> values,
            SetFileAttributesOptions opts) throws P4JavaException {
        data();
        Map<String, byte[]> bytes = new LinkedHashMap<>();
        values.forEach((k, v) -> bytes.put(k, v == null ? null : v.getBytes(StandardCharsets.UTF_8)));
        return setAttributes(files, bytes);
    }

    /** p4 attribute -f -n name (no value): removes the attributes. */
    public List<IFileSpec> unsetFileAttributes(List<IFileSpec> files, List<String> names, SetFileAttributesOptions opts)
            throws P4JavaException {
        data();
        Map<String, byte[]> bytes = new LinkedHashMap<>();
        names.forEach(n -> bytes.put(n, null));
        return setAttributes(files, bytes);
    }

    /** Sets attributes on submitted revisions (needs write access); one result spec per revision. */
    private List<IFileSpec> setAttributes(List<IFileSpec> files, Map<String, byte[]> values) throws P4JavaException {
        List<IFileSpec> list = new ArrayList<>();
        for (IFileSpec f : files) {
            for (Rev r : revs(f, false, "write", list)) {
                for (Map.Entry<String, byte[]> e : values.entrySet()) {
                    io(() -> {
                        data.setAttribute(r, e.getKey(), e.getValue());
                        return null;
                    });
                }
                list.add(new FileSpec(r.path(), r.rev(), r.change(), r.action(), r.type()));
            }
        }
        return list;
    }

    /**
     * @param errors gets an ERROR spec if the spec names nothing
     * @return the revisions the spec names that the user may access at the level
     * @throws AccessException if it names revisions but the user may access none of them
     */
    private List<Rev> revs(IFileSpec f, boolean all, String level, List<IFileSpec> errors) throws P4JavaException {
        if (f.getOpStatus() != FileSpecOpStatus.VALID) {
            errors.add(f);
            return List.of();
        }
        FileSpec spec = new FileSpec(f.toString());
        List<Rev> found;
        try {
            found = data.resolve(depotPath(spec.getDepotPathString()), spec.getRevSpec(), all);
        } catch (RequestException e) {
            errors.add(new FileSpec(FileSpecOpStatus.ERROR, e.getMessage()));
            return List.of();
        }
        List<Rev> revs = found.stream().filter(r -> can(level, r.path())).toList();
        if (found.isEmpty()) {
            errors.add(new FileSpec(FileSpecOpStatus.ERROR, f + " - no such file(s)."));
        } else if (revs.isEmpty()) {
            throw new AccessException(f + " - protected namespace - access denied.");
        }
        return revs;
    }

    /** @return the depot path of a depot, client (//client/...) or local path (through the current client). */
    private String depotPath(String path) throws RequestException {
        if (path.startsWith("//") && (client == null || !path.startsWith("//" + client.getName() + "/"))) {
            return path;
        }
        String depot = client instanceof Client c ? c.toDepotPath(path) : null;
        if (depot == null) {
            throw new RequestException("Path '" + path + "' is not under client's root or not in its view.");
        }
        return depot;
    }

    /** p4 protects -u user [-h host]: the lines applying to the user from the host (another user: super only). */
    public List<IProtectionEntry> getProtectionEntries(List<IFileSpec> files, GetProtectionEntriesOptions opts)
            throws P4JavaException {
        data();
        String who = opts.getUserName();
        if (!who.equals(user)) {
            data.require(user, host, "super");
        }
        List<IProtectionEntry> list = new ArrayList<>();
        // The files argument is ignored, so lines are not narrowed to those paths as p4java's
        // protects would narrow them.
        for (String[] line : data.protectsFor(who, opts.getHostName() != null ? opts.getHostName() : host)) {
            list.add(new ProtectionEntry(list.size(), line));
        }
        return list;
    }

    /** p4 users (all of them: the caller names none). */
    public List<IUserSummary> getUsers(List<String> names, GetUsersOptions opts) throws P4JavaException {
        data();
        List<IUserSummary> list = new ArrayList<>();
        // Names and options are ignored, whereas p4java passes them to p4 users, which lists only
        // the named users.
        data.users.forEach((login, u) -> list.add(new UserSummary(login, u[0], u[1])));
        return list;
    }

    /** p4 keys -e pattern. */
    public Map<String, String> getKeys(GetKeysOptions opts) throws P4JavaException {
        Properties keys = io(() -> data().state("keys.properties"));
        Map<String, String> map = new TreeMap<>();
        Predicate<String> match = data.wild(opts.getNameFilter());
        for (String k : keys.stringPropertyNames()) {
            if (match.test(k)) {
                map.put(k, keys.getProperty(k));
            }
        }
        return map;
    }

    /** p4 key name value. */
    public String setKey(String name, String value, KeyOptions opts) throws P4JavaException {
        data();
        return (String) key(new ArrayList<>(List.of(name, value == null ? "" : value))).get("value");
    }

    /** p4 property -l -n name: the server.properties entry property.&lt;name&gt;, none if unset. */
    public List<IProperty> getProperty(GetPropertyOptions opts) throws P4JavaException {
        String value = data().server.getProperty("property." + opts.getName());
        return value == null ? List.of() : List.of(new Property(opts.getName(), value));
    }

    /** p4 configure show name (super only): server.properties entry configurable.&lt;name&gt;, none if unset. */
    public List<ServerConfigurationValue> showServerConfiguration(String serverName, String name)
            throws P4JavaException {
        data().require(user, host, "super");
        String value = data.server.getProperty("configurable." + name);
        return value == null ? List.of() : List.of(new ServerConfigurationValue(name, value));
    }

    /** p4 extension --list --type extensions (the type called). */
    public List<ExtensionSummary> listExtensions(String type) throws P4JavaException {
        data();
        List<ExtensionSummary> list = new ArrayList<>();
        for (String[] e : data.extensions) {
            String[] name = e[0].split("::", 2);
            list.add(new ExtensionSummary(name[0], name[name.length - 1], e[1], e[2], e[3]));
        }
        return list;
    }

    /** p4 streams --viewmatch path...: the streams whose view ({@code <stream>/...}) holds one of the paths. */
    public List<IStreamSummary> getStreams(List<String> paths, GetStreamsOptions opts) throws P4JavaException {
        data();
        List<IStreamSummary> list = new ArrayList<>();
        for (String stream : data.streams) {
            if (paths.stream().anyMatch(data.wild(stream + "/..."))) {
                list.add(() -> stream);
            }
        }
        return list;
    }

    /** p4 sizes -a -s: one summary line, the count and total bytes of all revisions with content. */
    public List<IFileSize> getFileSizes(List<IFileSpec> files, GetFileSizesOptions opts) throws P4JavaException {
        data();
        // Options are ignored and the result is always one -a -s summary, whereas p4java sends the
        // options it is given.
        long count = 0;
        long total = 0;
        for (IFileSpec f : files) {
            for (Rev r : revs(f, true, "read", new ArrayList<>())) {
                if (r.content() != null) {
                    count++;
                    total += r.size();
                }
            }
        }
        return List.of(new FileSize(count, total));
    }

    // ---- session

    /** @return the data folder, once the connection is up and the user's ticket is valid. */
    private DataFolder data() throws ConnectionException, AccessException {
        if (!connected) {
            throw new ConnectionException("Not connected to " + address);
        }
        if (ticketLife() < 0) {
            throw new AccessException("Perforce password (P4PASSWD) invalid or unset.");
        }
        return data;
    }

    /** @return seconds the ticket has left (Integer.MAX_VALUE if it never expires), or -1 if it is not valid. */
    private long ticketLife() throws ConnectionException {
        if (user == null || ticket == null) {
            return -1;
        }
        try {
            long expiry = data.ticketExpiry(user, ticket);
            return expiry == 0 ? Integer.MAX_VALUE : Math.max(-1, expiry - System.currentTimeMillis() / 1000);
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    private static <T> T io(Io<T> step) throws P4JavaException {
        try {
            return step.call();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }
}
